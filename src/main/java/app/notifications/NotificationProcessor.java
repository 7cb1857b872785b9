/*
 * Turns posted, updated and removed status-bar notifications into RawNotification snapshots,
 * parses them as payment-app or bank-SMS credits, and stores the results in a DetectionQueue,
 * optionally speaking a payment announcement through SoundboxSpeaker. Payment-app candidates and
 * SMS credits of the same amount are matched within a 10-minute window, so each side fills the
 * other's blank UTR and payer fields and one payment is not queued twice. A separate
 * keyset-manager routine reads a hex-encoded Tink keyset from SharedPreferences, decrypting it
 * with an Android Keystore master key when a URI is set, or generates a new keyset, makes its key
 * primary and stores it. The same Object fields hold different types depending on which
 * constructor or initializer filled them. The notification methods therefore need the Context
 * constructor, while the keyset methods need initialize, plus setMasterKeyUri and a keysetTemplate
 * where encryption or generation is wanted.
 */
package app.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.alert.AlertPackageFilter;
import app.alert.DetectionBridge;
import app.alert.PaymentDetail;
import app.alert.PaymentPrefsStore;
import app.announce.AnnouncementLocales;
import app.announce.AnnouncementText;
import app.announce.SkipReason;
import app.announce.SoundboxLanguage;
import app.announce.SoundboxSpeaker;
import kotlin.collections.CollectionsKt;
import app.crypto.KeystoreClient;
import app.crypto.ManagedKeyset;
import com.google.crypto.tink.Aead;
import app.detection.Direction;
import app.detection.Disposition;
import app.detection.EventKind;
import app.detection.ParseResult;
import app.detection.QueuedDetection;
import app.detection.RawNotification;
import channel.EventCallback;
import app.keyset.KeysetAccess;
import app.keyset.KeysetInfoUtil;
import app.keyset.KeysetTemplate;
import kotlin.jvm.internal.Intrinsics;
import app.parser.BankSmsParser;
import app.payment.parse.DedupeStore;
import app.payment.parse.KeysetHolder;
import app.payment.parse.PaymentSourceHandler;
import app.payment.parse.SoundboxUtils;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.KeysetInfo;
import com.google.crypto.tink.proto.Keyset;
import kotlin.text.StringsKt;
import detection.queue.DetectionQueue;

import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.ProviderException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationProcessor {
    // The fields serve two roles: keyset-manager settings, or (when built from a Context)
    // the package filter, detection queue, payment parser, speaker, recent-payment store and SMS parser.
    public Context appContext;
    /**
     * Keyset role: the String preference key under which the keyset is stored. Context role: the
     * AlertPackageFilter whose prefs hold the disclosure and detection gates and the
     * enabled-package list.
     */
    public Object keysetName;
    /**
     * Keyset role: an optional preference file name, where null selects the default shared
     * preferences. Context role: the DetectionQueue that holds pending detections.
     */
    public Object prefFileName;
    public Object masterKeyUri;
    /**
     * Keyset role: the Aead from the Android Keystore, which is null when encryption is off or
     * unavailable. Context role: the shared SoundboxSpeaker.
     */
    public Object delegateAead;
    /**
     * Keyset role: the KeysetTemplate used to generate a new key. Context role: the
     * PaymentPrefsStore that keeps recent SMS payments.
     */
    public Object keysetTemplate;
    /**
     * Keyset role: the KeysetAccess produced by getKeysetManager. Context role: the BankSmsParser.
     */
    public Object keysetHandle;

    /**
     * Returns the stored keyset bytes decoded from hex, or null when the key is absent. A
     * ClassCastException or IllegalArgumentException raised while reading or decoding is turned
     * into a CharConversionException, which sneakyThrow rethrows unchecked.
     */
    public static byte[] readKeysetBytes(Context context, String keysetName, String prefFileName) {
        try {
            if (keysetName == null) {
                throw new IllegalArgumentException("keysetName cannot be null");
            }

            Context applicationContext = context.getApplicationContext();

            SharedPreferences prefs;
            if (prefFileName == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            } else {
                // Mode 0 is Context.MODE_PRIVATE. createPrimaryKeyset writes to the same file
                // choice, so reads and writes stay paired.
                prefs = applicationContext.getSharedPreferences(prefFileName, 0);
            }

            try {
                String str = prefs.getString(keysetName, null);
                if (str != null) {
                    return SoundboxUtils.decodeHex(str);
                }
                return null;
            } catch (ClassCastException | IllegalArgumentException e) {
                throw new CharConversionException("can't read keyset; the pref value " + keysetName + " is not a valid hex string");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Parses plaintext Keyset proto bytes and validates them through KeysetHolder.fromKeyset. It
     * returns an editable KeysetAccess built on the keyset's builder. Malformed bytes surface as
     * the protobuf parse exception, rethrown unchecked.
     */
    public static KeysetAccess parseKeyset(byte[] bArr) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bArr);
            Keyset keyset;
            try {
                keyset = Keyset.parseFrom(inputStream, ExtensionRegistryLite.getEmptyRegistry());
            } finally {
                inputStream.close();
            }
            KeysetHolder holder = KeysetHolder.fromKeyset(keyset);
            return new KeysetAccess(3, ((Keyset) holder.keyset).toBuilder());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies the live notification into an immutable RawNotification so that later steps do not
     * depend on the StatusBarNotification. Every text field is null when extras are missing or
     * empty.
     */
    public static RawNotification toNotificationEvent(
            StatusBarNotification notification,
            EventKind kind) {
        Notification androidNotification = notification.getNotification();
        Bundle extras = androidNotification.extras;

        String packageName = notification.getPackageName();
        // An empty package name stands in for null, so the package-list lookups later never
        // receive null.
        if (packageName == null) packageName = "";

        String notificationKey = notification.getKey();
        if (notificationKey == null)
            notificationKey = notification.getPackageName() + ":" + notification.getId();

        long postedAt = notification.getPostTime();

        // 1. Title
        String title = null;
        if (extras != null) {
            CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null) title = t.toString();
        }

        // 2. Text — collect from all possible fields, deduplicate
        String text = null;
        if (extras != null) {
            // Pick up EXTRA_TEXT, EXTRA_SUMMARY_TEXT, EXTRA_TEXT_LINES
            ArrayList<String> allParts = new ArrayList<>();

            // The order of the calls below sets the order of the joined text, with the first
            // occurrence winning. For example, EXTRA_TEXT "Rs 100 received" and a text line " Rs
            // 100 received " collapse into one entry after trimming.
            addUniqueText(allParts, extras.getCharSequence(Notification.EXTRA_TEXT));

            addUniqueText(allParts, extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));

            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                for (CharSequence line : lines) {
                    addUniqueText(allParts, line);
                }
            }

            // Pick up EXTRA_MESSAGES (messaging style)
            Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (messages != null) {
                for (Parcelable msg : messages) {
                    // Entries of the messages array that are not Bundles are skipped. Only each
                    // bundle's "text" value is used.
                    Bundle msgBundle = msg instanceof Bundle ? (Bundle) msg : null;
                    if (msgBundle != null) {
                        CharSequence msgText = msgBundle.getCharSequence("text");
                        addUniqueText(allParts, msgText);
                    }
                }
            }

            // Join all parts with newline
            String joined = CollectionsKt.joinToString(allParts, "\n", "", "", -1, "...", null);

            // Blank joined text becomes null, so callers can tell "no text" apart from an empty
            // string.
            text = StringsKt.isBlank(joined) ? null : joined;
        }

        // 3. Big text
        String bigTextValue = null;
        if (extras != null) {
            CharSequence bt = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (bt != null) bigTextValue = bt.toString();
        }

        // 4. Subtext
        String subTextValue = null;
        if (extras != null) {
            CharSequence st = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            if (st != null) subTextValue = st.toString();
        }

        // 5. Flags
        boolean isOngoing = (androidNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
        boolean isClearable = (androidNotification.flags & Notification.FLAG_NO_CLEAR) == 0;

        return new RawNotification(
                packageName,
                notificationKey,
                postedAt,
                title,
                text,
                bigTextValue,
                subTextValue,
                isOngoing,
                isClearable,
                kind
        );
    }

    /**
     * Appends the trimmed value unless it is null, blank after trimming, or already present. The
     * duplicate check is a linear, case-sensitive exact match, which is cheap for the handful of
     * text parts a notification has.
     */
    public static final void addUniqueText(ArrayList<String> target, CharSequence value) {
        String normalized;
        if (value == null) {
            normalized = null;
        } else {
            String raw = value.toString();
            if (raw == null) {
                normalized = null;
            } else {
                normalized = StringsKt.trim(raw).toString();
            }
        }

        if (normalized == null) {
            normalized = "";
        }

        if (normalized.length() > 0) {
            for (int i = 0; i < target.size(); i++) {
                if (Intrinsics.areEqual(target.get(i), normalized)) {
                    return;
                }
            }

            target.add(normalized);
        }

    }

    /**
     * Loads or creates the keyset under both the instance monitor and the global
     * ManagedKeyset.lock, so two managers cannot create the same stored keyset at once. It
     * requires initialize to have set a non-null keysetName.
     */
    public synchronized ManagedKeyset getKeysetManager() {
        if (this.keysetName == null) {
            throw new IllegalArgumentException("keysetName cannot be null");
        }
        ManagedKeyset manager;
        synchronized (ManagedKeyset.lock) {
            byte[] serializedKeyset = readKeysetBytes(this.appContext, (String) this.keysetName, (String) this.prefFileName);
            if (serializedKeyset == null) {
                // keyset doesn't exist, create the master key if configured and generate a new keyset.
                if (this.masterKeyUri != null) {
                    this.delegateAead = this.getOrCreateMasterKey();
                }
                this.keysetHandle = createPrimaryKeyset();
            } else if (this.masterKeyUri != null) {
                // keyset is stored encrypted with the master key.
                this.keysetHandle = this.decryptKeyset(serializedKeyset);
            } else {
                this.keysetHandle = parseKeyset(serializedKeyset);
            }

            // The manager is built only after keysetHandle has been assigned on every path.
            manager = new ManagedKeyset(this);
        }
        return manager;
    }

    /**
     * Builds a one-key keyset from keysetTemplate, makes that key primary, writes it to
     * preferences (encrypted when delegateAead is set) and returns the editable KeysetAccess.
     * Without a template it fails with GeneralSecurityException.
     */
    public KeysetAccess createPrimaryKeyset() {
        try {
            // try to create the keyset from templates.
            if (keysetTemplate == null) {
                throw new GeneralSecurityException("cannot read or generate keyset");
            }
            final KeysetAccess keysetManager = new KeysetAccess(3, Keyset.newBuilder());
            final KeysetTemplate template = (KeysetTemplate) this.keysetTemplate;
            synchronized (keysetManager) {
                keysetManager.add(template.template);
            }
            // The builder started empty, so key index 0 is the key just added from the template.
            final int keyId = KeysetInfoUtil.getInfo((Keyset) keysetManager.getHandle().keyset).getKeyInfo(0).getKeyId();
            // make the new key the primary key
            synchronized (keysetManager) {
                boolean records = false;
                // Looks up the new key by id. A key that is not ENABLED cannot become primary, and
                // a missing id is an error. Either case aborts before anything is written.
                for (int i = 0; i < ((Keyset.Builder) keysetManager.builder).getKeyCount(); ++i) {
                    final Keyset.Key key = ((Keyset.Builder) keysetManager.builder).getKey(i);
                    if (key.getKeyId() == keyId) {
                        if (!key.getStatus().equals(KeyStatusType.ENABLED)) {
                            throw new GeneralSecurityException("cannot set key as primary because it's not enabled: " + keyId);
                        }
                        final Keyset.Builder keysetBuilder = (Keyset.Builder) keysetManager.builder;
                        keysetBuilder.setPrimaryKeyId(keyId);
                        records = true;
                        break;
                    }
                }
                if (!records) {
                    throw new GeneralSecurityException("key not found: " + keyId);
                }
            }
            // store the keyset
            final Context context = this.appContext;
            final String name = (String) this.keysetName;
            final String prefFileName = (String) this.prefFileName;
            if (name == null) {
                throw new IllegalArgumentException("keysetName cannot be null");
            }
            final Context applicationContext = context.getApplicationContext();
            SharedPreferences.Editor editor;
            if (prefFileName == null) {
                editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
            }
            else {
                editor = applicationContext.getSharedPreferences(prefFileName, 0).edit();
            }
            // Encrypted path. The keyset is encrypted with empty associated data, then decrypted
            // and parsed back and compared with the original. A mismatch stops the write, so only
            // a keyset that round-trips is stored.
            if (this.delegateAead != null) {
                final KeysetHolder handle = keysetManager.getHandle();
                final Aead aead = (Aead) this.delegateAead;
                final byte[] associatedData = new byte[0];
                final Keyset p1 = handle.keyset;
                final byte[] encrypt = aead.encrypt(p1.toByteArray(), associatedData);
                try {
                    if (!Keyset.parseFrom(aead.decrypt(encrypt, associatedData), ExtensionRegistryLite.getEmptyRegistry()).equals(p1)) {
                        throw new GeneralSecurityException("cannot encrypt keyset");
                    }
                } catch (Exception ex) {
                    // a corrupted keyset shows up as a protobuf parse failure
                    if (ex instanceof InvalidProtocolBufferException) {
                        throw new GeneralSecurityException("invalid keyset, corrupted key material");
                    }
                    // Any other exception, including the "cannot encrypt keyset" error from the
                    // comparison, propagates unchanged.
                    throw ex;
                }
                // The stored value is an EncryptedKeyset proto holding the ciphertext and the
                // KeysetInfo metadata (key ids and statuses), encoded as hex.
                final EncryptedKeyset.Builder builder = EncryptedKeyset.newBuilder();
                final ByteString h = ByteString.copyFrom(encrypt, 0, encrypt.length);
                builder.setEncryptedKeyset(h);
                final KeysetInfo a = KeysetInfoUtil.getInfo(p1);
                builder.setKeysetInfo(a);
                // commit writes synchronously and returns false on failure. That result becomes an
                // IOException, so the caller never gets a keyset that was not persisted.
                if (!editor.putString(name, SoundboxUtils.encodeHex(builder.build().toByteArray())).commit()) {
                    throw new IOException("Failed to write to SharedPreferences");
                }
            }
            else {
                if (!editor.putString(name, SoundboxUtils.encodeHex(keysetManager.getHandle().keyset.toByteArray())).commit()) {
                    throw new IOException("Failed to write to SharedPreferences");
                }
            }
            return keysetManager;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles a posted or updated notification. SMS packages go to the credit-matching branch and
     * all others to the payment parser. Results are queued, and an announcement is attempted only
     * when announce is true. Checked failures are rethrown unchecked.
     */
    public void onNotificationPosted(
            StatusBarNotification sbn,
            boolean isUpdate,
            boolean announce) {
        try {
            // This method relies on the Context constructor. Here keysetName is the
            // AlertPackageFilter, and the other fields are read as their Context-role types below.
            AlertPackageFilter allowlist = (AlertPackageFilter) this.keysetName;

            // ── Step A: Check disclosure_accepted gate ────────────────────────────────
            if (!allowlist.prefs.getBoolean("disclosure_accepted", false)) {
                return;
            }

            // ── Step B: Check detection_enabled kill-switch ───────────────────────────
            if (!allowlist.prefs.getBoolean("detection_enabled", true)) {
                return;
            }
            EventKind listenerEventKind;
            // ── Step 1: Convert live notification → immutable RawNotification ─────────
            if (isUpdate) {
                listenerEventKind = EventKind.UPDATED;
            } else {
                listenerEventKind = EventKind.POSTED;
            }
            RawNotification notification = toNotificationEvent(sbn, listenerEventKind);

            PaymentPrefsStore recentPayments = (PaymentPrefsStore) this.keysetTemplate;
            Context appContext = this.appContext;
            SoundboxSpeaker soundboxSpeaker = (SoundboxSpeaker) this.delegateAead;
            DetectionQueue pendingStore = (DetectionQueue) this.prefFileName;

            String notificationKey = notification.notificationKey;

            // A messaging-app notification is handled only when its package is also enabled.
            // Otherwise it is dropped and never reaches the payment parser.
            if (AlertPackageFilter.messagingPackages.contains(notification.packageName)) {
                // ── Banking SMS branch ─────────────────────────────────────────────
                // Credits found in a message remember the payment and enrich a matching app candidate.
                if (allowlist.getEnabledPackages().contains(notification.packageName)) {
                    BankSmsParser smsParser = (BankSmsParser) this.keysetHandle;
                    List<ParseResult> credits = smsParser.parseCredits(notification);

                    if (!credits.isEmpty()) {
                        for (ParseResult result : credits) {
                            Long amountL = result.amountPaise;

                            // Credits without a parsed amount cannot be matched by amount, so they
                            // are skipped.
                            if (amountL == null) continue;

                            long satisfyHintAmount = amountL;
                            String satisfyHintUtr = result.utrOrRrn;
                            String payerName = result.payerHint;

                            // Remember the payment among the recent ones (last 10 minutes, unique, at most 12)
                            long nowMs = System.currentTimeMillis();
                            // The new payment is placed first so that it wins the duplicate check
                            // below over older entries with the same key.
                            List merged = CollectionsKt.listOf(new PaymentDetail(
                                    satisfyHintAmount,
                                    satisfyHintUtr,
                                    payerName,
                                    nowMs
                            ));
                            ArrayList<Object> recent = new ArrayList<>();
                            for (Object item : recentPayments.loadRecentItems()) {
                                // 600000 ms is 10 minutes. Older stored payments are discarded
                                // before the list is rewritten.
                                if (nowMs - ((PaymentDetail) item).receivedAt <= 600000L) {
                                    recent.add(item);
                                }
                            }

                            ArrayList combined = (ArrayList) CollectionsKt.plus((java.util.Collection) merged, (Iterable) recent);
                            HashSet<String> seenKeys = new HashSet<>();
                            ArrayList<Object> unique = new ArrayList<>();
                            for (int i = 0; i < combined.size(); i++) {
                                Object item = combined.get(i);
                                PaymentDetail it = (PaymentDetail) item;
                                // The dedupe key is amount|utr|payer. For example, two credits of
                                // 10000 paise with a null UTR and payer collapse into one, and the
                                // newest receivedAt is kept.
                                if (seenKeys.add(it.amountPaise + "|" + it.utr + "|" + it.payerName)) {
                                    unique.add(item);
                                }
                            }

                            // At most 12 entries are kept. The list is serialized to JSON and
                            // replaces the "recent" preference as a whole via apply, which writes
                            // asynchronously.
                            Iterable normalizedSnapshot = CollectionsKt.take(unique, 12);
                            JSONArray jsonArray = new JSONArray();
                            for (PaymentDetail d : (Iterable<PaymentDetail>) normalizedSnapshot) {
                                jsonArray.put(new JSONObject()
                                        .put("amountPaise", d.amountPaise)
                                        .put("utr", d.utr)
                                        .put("payer", d.payerName)
                                        .put("at", d.receivedAt));
                            }
                            recentPayments.prefs.edit()
                                    .putString("recent", jsonArray.toString())
                                    .apply();

                            String utr = result.utrOrRrn;
                            String payer = result.payerHint;

                            // The queue lock is held across load, modify and save, so no other
                            // user of this lock can change the queue between the read and the
                            // write.
                            ReentrantLock queueLock = pendingStore.lock;
                            queueLock.lock();
                            boolean handled;
                            try {
                                long nowMs2 = System.currentTimeMillis();
                                List<QueuedDetection> currentRecords = pendingStore.load();
                                // Find a non-SMS candidate with the same amount within 10 min
                                int matchedIdx = -1;
                                int idx = 0;
                                for (QueuedDetection qd : currentRecords) {
                                    // Only queued payment-app candidates can match: the entry must
                                    // not come from bank_sms and must still be CANDIDATE_CREDIT.
                                    // The first entry in queue order with the same amount, posted
                                    // within 10 minutes of now, is taken. For example, one posted
                                    // 9 minutes ago matches and one posted 11 minutes ago does
                                    // not.
                                    boolean appCandidate = !qd.parse.parserId.equals("bank_sms") &&
                                            qd.parse.disposition == Disposition.CANDIDATE_CREDIT;
                                    if (appCandidate) {
                                        Long detAmt = qd.parse.amountPaise;
                                        if (detAmt != null && detAmt.longValue() == satisfyHintAmount
                                                && nowMs2 - qd.raw.postedAtEpochMs <= 600000L) {
                                            matchedIdx = idx;
                                            break;
                                        }
                                    }
                                    idx++;
                                }

                                if (matchedIdx < 0) {
                                    handled = false;
                                } else {
                                    QueuedDetection found = currentRecords.get(matchedIdx);
                                    ParseResult dr = found.parse;

                                    // Keep the candidate's own values; fill blanks from the message
                                    String newUtr = dr.utrOrRrn;
                                    if (newUtr == null || StringsKt.isBlank(newUtr)) {
                                        newUtr = utr;
                                    }

                                    String newPayer = dr.payerHint;
                                    if (newPayer == null || StringsKt.isBlank(newPayer)) {
                                        newPayer = payer;
                                    }

                                    boolean changed = !Intrinsics.areEqual(newUtr, dr.utrOrRrn)
                                            || !Intrinsics.areEqual(newPayer, dr.payerHint);

                                    if (changed) {
                                        ParseResult enriched = ParseResult.copy(
                                                dr,
                                                null,
                                                newUtr,
                                                newPayer,
                                                0.0,
                                                null,
                                                DetectionQueue.describeSource(dr.amountDisplay, newPayer, newUtr),
                                                975
                                        );
                                        // The enriched record replaces the old one at the same
                                        // index, so the queue order is preserved.
                                        QueuedDetection enrichedRecord = QueuedDetection.copy(found, enriched, 0, null, null, null, 503);
                                        // Replace in list and save
                                        List<QueuedDetection> newList = new ArrayList<>(currentRecords);
                                        newList.set(matchedIdx, enrichedRecord);
                                        pendingStore.save(newList);
                                    }
                                    handled = true;
                                }
                            } finally {
                                queueLock.unlock();
                            }
                            // When an existing candidate absorbed the SMS, only the change signal
                            // is sent. No new record is queued and no callback is posted.
                            if (handled) {
                                // An existing candidate was matched; just signal the change
                                SoundboxUtils.notifyChanged(appContext);

                            } else {
                                // No matching candidate → enqueue the credit itself
                                QueuedDetection queued = pendingStore.enqueue(notification, result);
                                // A null return from enqueue means nothing was queued, and then
                                // neither the change signal nor the callback fires.
                                if (queued != null) {
                                    SoundboxUtils.notifyChanged(appContext);
                                    EventCallback cb = DetectionBridge.soundboxHolder;
                                    if (cb != null) {
                                        // The callback is posted to the main-thread handler, not
                                        // run on the listener's thread.
                                        DetectionBridge.mainHandler.post(
                                                new DispatchTask(7, cb, queued));
                                    }
                                }

                            }
                        }
                    }
                }
                // ── End banking SMS branch ───────────────────────────────────────────
            } else {
                // ── Step 2: Parse the payment app notification ─────────────────────────
                PaymentSourceHandler paymentParser = (PaymentSourceHandler) this.masterKeyUri;
                ParseResult parseResult = paymentParser.verifyProvider(
                        notification,
                        allowlist.getEnabledPackages()
                );
                // Only credit candidates are matched against the recent SMS payments. For any
                // other disposition, parseResult is queued as parsed.
                if (parseResult.disposition == Disposition.CANDIDATE_CREDIT) {
                    Number amount = parseResult.amountPaise;

                    PaymentDetail paymentDetail = null;

                    if (amount != null) {
                        long satisfyHintAmount = amount.longValue();
                        long nowMs = System.currentTimeMillis();

                        for (Object item : recentPayments.loadRecentItems()) {
                            PaymentDetail it = (PaymentDetail) item;
                            // Takes the first stored SMS payment with exactly the same amount
                            // received within the last 10 minutes.
                            if (it.amountPaise == satisfyHintAmount && nowMs - it.receivedAt <= 600000L) {
                                paymentDetail = it;
                                break;
                            }
                        }

                    }

                    if (paymentDetail != null) {
                        // Fill blank fields from the recent SMS payment
                        String utr = parseResult.utrOrRrn;
                        if (utr == null || StringsKt.isBlank(utr)) {
                            utr = paymentDetail.utr;
                        }

                        String payer = parseResult.payerHint;
                        if (payer == null || StringsKt.isBlank(payer)) {
                            payer = paymentDetail.payerName;
                        }

                        // The app result keeps its own UTR and payer when present and takes the
                        // SMS values only for blank fields.
                        parseResult = ParseResult.copy(parseResult, null, utr, payer, 0.0, null, null, 1999);

                        long satisfyHintAmountf = paymentDetail.amountPaise;

                        // Drop the SMS-only candidates for the same payment
                        ReentrantLock queueLock = pendingStore.lock;
                        queueLock.lock();
                        try {
                            long nowMs = System.currentTimeMillis();
                            List<QueuedDetection> records = pendingStore.load();
                            ArrayList<QueuedDetection> kept = new ArrayList<>();

                            for (QueuedDetection it : records) {
                                Long detAmt;
                                boolean remove = it.parse.parserId.equals("bank_sms")
                                        && (detAmt = it.parse.amountPaise) != null
                                        && detAmt.longValue() == satisfyHintAmountf
                                        && nowMs - it.raw.postedAtEpochMs <= 600000L;

                                if (!remove) kept.add(it);
                            }
                            pendingStore.save(kept);
                        } finally {
                            queueLock.unlock();
                        }


                    }
                }

                // Save result to pending store (DetectionQueue).
                QueuedDetection record = pendingStore.enqueue(notification, parseResult);

                if (record == null) {
                    // Without an announcement, the key is still remembered in the dedupe set. A
                    // non-blank key that is new is added, and the whole set is written back as a
                    // JSON array.
                    if (!announce) {
                        DedupeStore dedupeStore = soundboxSpeaker.dedupeStore;
                        AbstractCollection keys = (LinkedHashSet) dedupeStore.notificationKeys;
                        if (!StringsKt.isBlank(notificationKey) && keys.add(notificationKey)) {
                            ((SharedPreferences) dedupeStore.prefs).edit()
                                    .putString("notification_keys", new JSONArray(CollectionsKt.toList(keys)).toString())
                                    .apply();
                        }
                    }
                } else {
                    String recordId = record.localId;
                    ParseResult detection = record.parse;
                    Disposition disposition = detection.disposition;
                    // Only credit candidates signal a change and may be announced. Records with
                    // other dispositions skip straight to the callback.
                    if (disposition == Disposition.CANDIDATE_CREDIT) {
                        SoundboxUtils.notifyChanged(appContext);
                        if (announce) {
                            PaymentPrefsStore announcePrefs = soundboxSpeaker.settings;
                            RawNotification source = record.raw;
                            String service = source.packageName;
                            Long amountPaise = detection.amountPaise;

                            // Determine skip reason or speak
                            SkipReason skipReason;
                            if (disposition != Disposition.CANDIDATE_CREDIT) {
                                skipReason = SkipReason.NOT_CREDIT_CANDIDATE;
                            } else if (detection.direction != Direction.CREDIT) {
                                skipReason = SkipReason.AMBIGUOUS_DIRECTION;
                            } else if (amountPaise != null && amountPaise > 0L) {
                                if (detection.confidence < 0.55) {
                                    skipReason = SkipReason.LOW_CONFIDENCE;
                                } else {
                                    skipReason = null;
                                }
                            } else {
                                skipReason = SkipReason.MISSING_AMOUNT;
                            }

                            if (skipReason != null) {
                                soundboxSpeaker.recordSkipped(recordId, detection.amountPaise, detection.amountDisplay,
                                        detection.payerHint, AnnouncementText.providerName(service), skipReason, null);
                            } else {
                                SharedPreferences prefs = announcePrefs.prefs;
                                // The enabled preference defaults to true. The quiet-hours check
                                // gets the qh_on flag, default false, together with the stored
                                // start and end hours.
                                if (!prefs.getBoolean("enabled", true)) {
                                    soundboxSpeaker.recordSkipped(recordId, detection.amountPaise, detection.amountDisplay,
                                            detection.payerHint, AnnouncementText.providerName(service), SkipReason.DISABLED, null);
                                } else if (AnnouncementText.isInQuietHours(prefs.getBoolean("qh_on", false),
                                        announcePrefs.getQuietHoursStart(), announcePrefs.getQuietHoursEnd())) {
                                    soundboxSpeaker.recordSkipped(recordId, detection.amountPaise, detection.amountDisplay,
                                            detection.payerHint, AnnouncementText.providerName(service), SkipReason.QUIET_HOURS, null);
                                } else {
                                    // The fingerprint combines provider, amount and payer.
                                    // markIfNew then rejects a repeat by record id, notification
                                    // key or fingerprint, which lets an updated notification avoid
                                    // a second announcement.
                                    String fingerprint = AnnouncementText.buildFingerprint(service, amountPaise, detection.payerHint);
                                    long nowMs = System.currentTimeMillis();

                                    if (!soundboxSpeaker.dedupeStore.markIfNew(recordId, source.notificationKey, fingerprint, nowMs)) {
                                        soundboxSpeaker.recordSkipped(recordId, detection.amountPaise, detection.amountDisplay,
                                                detection.payerHint, AnnouncementText.providerName(service), SkipReason.DUPLICATE, null);
                                    } else {
                                        SoundboxLanguage language = AnnouncementLocales.find(announcePrefs.getLanguageId());
                                        boolean spoken = soundboxSpeaker.speakAnnouncement(
                                                AnnouncementText.buildSpokenText(
                                                        language,
                                                        amountPaise,
                                                        detection.payerHint,
                                                        prefs.getBoolean("announce_name", false),
                                                        AnnouncementText.providerName(service)),
                                                language,
                                                recordId,
                                                source.notificationKey,
                                                detection.amountPaise,
                                                detection.amountDisplay,
                                                detection.payerHint,
                                                AnnouncementText.providerName(service),
                                                "spoken",
                                                true,
                                                false
                                        );

                                        // A successful announcement keeps the dedupe marks and
                                        // flushes them. A failed one releases the marks, so a
                                        // later event for the same payment can still be spoken.
                                        if (spoken) {
                                            soundboxSpeaker.dedupeStore.flush();
                                        } else {
                                            soundboxSpeaker.dedupeStore.release(recordId, source.notificationKey, fingerprint, nowMs);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Candidates that are not announced have their notification key
                            // recorded, the same way as the null-record case above.
                            DedupeStore dedupeStore = soundboxSpeaker.dedupeStore;
                            AbstractCollection keys = (LinkedHashSet) dedupeStore.notificationKeys;
                            if (!StringsKt.isBlank(notificationKey) && keys.add(notificationKey)) {
                                ((SharedPreferences) dedupeStore.prefs).edit()
                                        .putString("notification_keys", new JSONArray(CollectionsKt.toList(keys)).toString())
                                        .apply();
                            }
                        }
                    }
                    // The callback is posted for every queued record, credit or not.
                    EventCallback cb = DetectionBridge.soundboxHolder;
                    if (cb != null) {
                        DetectionBridge.mainHandler.post(new DispatchTask(7, cb, record));
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Handles a removed notification. It uses the same gates and parser as onNotificationPosted
     * but does no SMS matching, no announcement and no callback.
     */
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // ── Step A: Check disclosure_accepted gate ────────────────────────────────
        AlertPackageFilter allowlist = (AlertPackageFilter) this.keysetName;

        if (!allowlist.prefs.getBoolean("disclosure_accepted", false)) {
            return;
        }

        // ── Step B: Check detection_enabled kill-switch ───────────────────────────
        if (!(allowlist.prefs.getBoolean("detection_enabled", true))) {
            return;
        }

        // ── Step 1: Convert sbn → RawNotification ────────────────────────────────
        RawNotification notification = toNotificationEvent(sbn, EventKind.REMOVED);

        // ── Step 2: Parse ─────────────────────────────────────────────────────────
        PaymentSourceHandler paymentParser = (PaymentSourceHandler) this.masterKeyUri;

        ParseResult parseResult = paymentParser.verifyProvider(
                notification,
                allowlist.getEnabledPackages()
        );

        Disposition disposition = parseResult.disposition;
        // A removed notification can no longer be a credit candidate, so CANDIDATE_CREDIT becomes
        // REJECTED_UNRELATED. Other dispositions are kept.
        Disposition newDisposition = (disposition == Disposition.CANDIDATE_CREDIT)
                ? Disposition.REJECTED_UNRELATED
                : disposition;

        String reason = ("Notification removed: " + parseResult.reason);
        double halved = (parseResult.confidence * 0.5);
        // Confidence is halved and capped at 0.4. For example, 0.9 becomes 0.45 and then 0.4,
        // while 0.6 becomes 0.3.
        double confidence = (halved > 0.4) ? 0.4 : halved;

        ParseResult removedResult = ParseResult.copy(
                parseResult,
                newDisposition,
                null,           // utr unchanged
                null,           // payer unchanged
                confidence,
                reason,
                null,           // label unchanged
                1470            // default-argument mask
        );

        DetectionQueue pendingStore = (DetectionQueue) this.prefFileName;
        pendingStore.enqueue(notification, removedResult);
    }

    /**
     * Counts queued CANDIDATE_CREDIT entries under the queue lock, so the count matches one
     * consistent snapshot of the queue.
     */
    public int countCandidateCredits() {
        DetectionQueue detectionQueue = (DetectionQueue) this.prefFileName;
        ReentrantLock queueLock = detectionQueue.lock;
        queueLock.lock();

        int count;
        try {
            List entries = detectionQueue.load();
            count = 0;
            if (entries == null || !entries.isEmpty()) {
                Iterator iterator = entries.iterator();
                while (iterator.hasNext()) {
                    // Once count passes Integer.MAX_VALUE it wraps negative, and the
                    // ArithmeticException is thrown instead of returning a wrong count.
                    if (((QueuedDetection) iterator.next()).parse.disposition == Disposition.CANDIDATE_CREDIT && ++count < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
        } finally {
            queueLock.unlock();
        }
        return count;
    }

    /**
     * Obtains the master-key Aead and decrypts the stored EncryptedKeyset. If either step fails
     * with a Keystore or decryption error, the bytes are parsed as a plaintext keyset instead.
     * When that plaintext parse fails with an IOException, the original error is thrown instead,
     * so the caller sees the root cause.
     */
    public KeysetAccess decryptKeyset(byte[] encryptedKeyset) {
        try {
            try {
                // Sets delegateAead as a side effect, so later use of this instance encrypts with
                // the same master key.
                this.delegateAead = new KeystoreClient().getAead((String) this.masterKeyUri);
            } catch (Exception e) {
                if (!(e instanceof GeneralSecurityException) && !(e instanceof ProviderException)) {
                    throw e;
                }
                // without the Android Keystore the keyset can only be read unencrypted
                try {
                    final KeysetAccess keyset = parseKeyset(encryptedKeyset);
                    Log.w("a", "cannot use Android Keystore, it'll be disabled", e);
                    return keyset;
                } catch (Exception parseError) {
                    if (parseError instanceof IOException) {
                        throw e;
                    }
                    throw parseError;
                }
            }
            try {
                // Decrypts the stored bytes with the Aead and wraps the keyset's builder in an
                // editable KeysetAccess.
                final KeysetHolder n = KeysetHolder.read(new KeysetAccess(1, new ByteArrayInputStream(encryptedKeyset)), (Aead) this.delegateAead);
                return new KeysetAccess(3, n.keyset.toBuilder());
            } catch (Exception ex) {
                if (!(ex instanceof IOException) && !(ex instanceof GeneralSecurityException)) {
                    throw ex;
                }
                // the stored keyset may be unencrypted
                try {
                    return parseKeyset(encryptedKeyset);
                } catch (Exception parseError) {
                    if (parseError instanceof IOException) {
                        throw ex;
                    }
                    throw parseError;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Ensures the Keystore key named by masterKeyUri exists and returns its Aead. It returns null,
     * which disables encryption, when the Keystore cannot generate the key, or when a key it just
     * generated cannot be used.
     */
    public Aead getOrCreateMasterKey() {
        try {
            // try to get the master key from Android Keystore
            final KeystoreClient c = new KeystoreClient();
            final String keyUri = (String) this.masterKeyUri;
            boolean generated;
            try {
                generated = KeystoreClient.generateKeyIfNotExist(keyUri);
            }
            catch (Exception ex) {
                if (ex instanceof GeneralSecurityException || ex instanceof ProviderException) {
                    Log.w("a", "cannot use Android Keystore, it'll be disabled", ex);
                    return null;
                }
                throw ex;
            }
            try {
                return c.getAead(keyUri);
            }
            catch (Exception ex) {
                if (ex instanceof GeneralSecurityException || ex instanceof ProviderException) {
                    // A key that already existed but cannot be used raises KeyStoreException
                    // rather than falling back. Falling back would leave a keyset encrypted under
                    // that key unreadable.
                    if (!generated) {
                        throw new KeyStoreException("the master key " + keyUri + " exists but is unusable", ex);
                    }
                    Log.w("a", "cannot use Android Keystore, it'll be disabled", ex);
                    return null;
                }
                throw ex;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void setMasterKeyUri(final String masterKeyUri) {
        if (!masterKeyUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        this.masterKeyUri = masterKeyUri;
    }

    /**
     * Puts the instance into the keyset role. A null keysetName is accepted here but later
     * rejected by getKeysetManager and createPrimaryKeyset.
     */
    public void initialize(final Context appContext, final String keysetName, final String prefFileName) {
        if (appContext == null) {
            throw new IllegalArgumentException("need an Android context");
        }
        this.appContext = appContext;
        this.keysetName = keysetName;
        this.prefFileName = prefFileName;
    }

    /**
     * Puts the instance into the notification role by filling every Object field with its
     * collaborator, as onNotificationPosted, onNotificationRemoved and countCandidateCredits
     * expect.
     */
    public NotificationProcessor(final Context context) {
        AlertPackageFilter detectStore = new AlertPackageFilter(context);

        DetectionQueue pendingStore = new DetectionQueue(context);
        PaymentSourceHandler paymentParser = new PaymentSourceHandler();

        SoundboxSpeaker soundboxSpeaker = SoundboxSpeaker.Companion.getInstance(context);
        PaymentPrefsStore recentStore = new PaymentPrefsStore(context, 0);
        BankSmsParser smsParser = new BankSmsParser();

        this.keysetName = detectStore;
        this.prefFileName = pendingStore;
        this.masterKeyUri = paymentParser;
        this.delegateAead = soundboxSpeaker;
        this.keysetTemplate = recentStore;
        this.keysetHandle = smsParser;

        // Only the application context is kept.
        this.appContext = context.getApplicationContext();
    }

    public Context getAppContext() { return appContext; }
    /**
     * In the Context role this is the DetectionQueue.
     */
    public Object getStore() { return prefFileName; }
    /**
     * In the Context role this is the PaymentSourceHandler.
     */
    public Object getRegistry() { return masterKeyUri; }

    /**
     * All fields are null, keysetHandle by default, so initialize must run before any keyset
     * method.
     */
    public NotificationProcessor() {
        this.appContext = null;
        this.keysetName = null;
        this.prefFileName = null;
        this.masterKeyUri = null;
        this.delegateAead = null;
        this.keysetTemplate = null;
    }

    /**
     * The argument is ignored, and every field keeps its default null.
     */
    public NotificationProcessor(int variant) {}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and
        // this never returns. Callers write throw sneakyThrow(x) only to satisfy the compiler.
        throw (T) thrown;
    }
}
