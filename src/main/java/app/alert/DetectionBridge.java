/*
 * Answers method-channel calls from the app's UI layer by reading and writing the detection and
 * soundbox settings, starting or stopping the relay service, and reporting status and diagnostics.
 * State lives in static fields that other code sets before calls arrive: onMethodCall answers
 * "not_ready" until appContext, prefs and pipelineState are all non-null. Settings go through
 * SharedPreferences editors with apply(). Queue access takes the DetectionQueue lock. Soundbox
 * calls share one speaker that soundbox() creates on first use and caches.
 */
package app.alert;

import reply.MethodResult;

import channel.EventCallback;
import channel.MethodChannelHandler;

import app.notifications.NotificationProcessor;

import core.MethodCallRequest;
import app.payment.parse.PaymentSourceHandler;
import app.payment.parse.SoundboxUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextUtils;

import in.wolet.wolet_mobile.detection.MerchantAlertRelayService;
import in.wolet.wolet_mobile.detection.WoletNotificationListenerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import app.detection.QueuedDetection;

import app.parser.ParserVersion;

import detection.queue.DetectionQueue;

import app.announce.AnnouncementRecord;
import app.announce.SoundboxSpeaker;
import app.announce.SoundboxLanguage;
import app.announce.AnnouncementLocales;
import app.announce.VoiceResolution;

/**
 * Method-call handler of the detection bridge. Holds the process-wide bridge
 * state that the rest of the app attaches.
 */
public final class DetectionBridge implements MethodChannelHandler {

    /** True while this process holds the notification-listener binding. */
    public static volatile boolean listenerConnected;
    /**
     * Set from outside this class. onMethodCall checks it, and soundbox() needs it to build the
     * speaker.
     */
    public static Context appContext;
    public static EventCallback soundboxHolder;
    public static NotificationProcessor pipelineState;
    /**
     * Gives the SharedPreferences that hold the disclosure, package, detection and session keys,
     * and reads back the enabled package set.
     */
    public static AlertPackageFilter prefs;
    /**
     * Cache for soundbox(). Nothing in this class clears it, so the first speaker built is reused
     * for the rest of the process.
     */
    public static SoundboxSpeaker soundboxController;

    /**
     * Shared handler instance that the rest of the app can register on the channel.
     */
    public static final DetectionBridge INSTANCE = new DetectionBridge();

    /**
     * Handler bound to the main looper, so work posted to it runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Serialize one queued detection record for the diagnostics view.
     *
     * @param r one queued record.
     * @return the diagnostics entry map.
     */
    public static Map<String, Object> recordToMap(QueuedDetection r) {
        // Flattens the record's own fields, its raw notification fields and its parse result into
        // one map. Enum values go out as their name() strings so the receiving side gets plain
        // text.
        return MapsKt.mapOf(
            new Pair<String, Object>("localId", r.getLocalId()),
            new Pair<String, Object>("fingerprint", r.getFingerprint()),
            new Pair<String, Object>("packageName", r.getRaw().getPackageName()),
            new Pair<String, Object>("notificationKey", r.getRaw().getNotificationKey()),
            new Pair<String, Object>("postedAtEpochMs", r.getRaw().getPostedAtEpochMs()),
            new Pair<String, Object>("queuedAtEpochMs", r.getQueuedAtEpochMs()),
            new Pair<String, Object>("title", r.getRaw().getTitle()),
            new Pair<String, Object>("text", r.getRaw().getText()),
            new Pair<String, Object>("eventKind", r.getRaw().getEventKind().name()),
            new Pair<String, Object>("disposition", r.getParse().getDisposition().name()),
            new Pair<String, Object>("direction", r.getParse().getDirection().name()),
            new Pair<String, Object>("amountDisplay", r.getParse().getAmountDisplay()),
            new Pair<String, Object>("amountPaise", r.getParse().getAmountPaise()),
            new Pair<String, Object>("utrOrRrn", r.getParse().getUtrOrRrn()),
            new Pair<String, Object>("payerHint", r.getParse().getPayerHint()),
            new Pair<String, Object>("confidence", r.getParse().getConfidence()),
            new Pair<String, Object>("parserId", r.getParse().getParserId()),
            new Pair<String, Object>("parserVersion", r.getParse().getParserVersion()),
            new Pair<String, Object>("normalizedSummary", r.getParse().getNormalizedSummary()),
            new Pair<String, Object>("reason", r.getParse().getReason()),
            new Pair<String, Object>("bankVerified", false),
            new Pair<String, Object>("uploadAttempts", r.getUploadAttempts()),
            new Pair<String, Object>("lastError", r.getLastError())
        );
    }

    /** Lazily creates the soundbox controller on first use. */
    public static SoundboxSpeaker soundbox() {
        // Reads the field once into a local so the null check and the return use the same value.
        // Once the field is set, the context is no longer consulted.
        SoundboxSpeaker c = soundboxController;
        if (c != null) {
            return c;
        }
        Context ctx = appContext;
        // Without an attached context no speaker can be built, so the call fails with
        // IllegalStateException instead of returning null.
        if (ctx == null) throw new IllegalStateException("not attached");
        SoundboxSpeaker created = SoundboxSpeaker.Companion.getInstance(ctx);
        soundboxController = created;
        return created;
    }

    @Override
    public final void onMethodCall(MethodCallRequest call, MethodResult result) {
        // The three shared fields are copied into locals once, so every branch of this call works
        // on the same objects.
        Context ctx = appContext;
        AlertPackageFilter p = prefs;
        NotificationProcessor state = pipelineState;
        if (ctx == null || p == null || state == null) {
            result.error("not_ready", "Detection bridge not attached", null);
            return;
        }
        // A null method name gets notImplemented, the same answer as an unknown name in the
        // default branch.
        String method = call.method();
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "acceptNotificationDisclosure":
                // This flag gates openNotificationAccessSettings and is echoed back as
                // disclosureAccepted by getPermissionStatus.
                p.getPrefs().edit().putBoolean("disclosure_accepted", true).apply();
                result.success(true);
                return;
            case "setEnabledPackages": {
                @SuppressWarnings("unchecked")
                List<String> packages = (List<String>) call.argument("packages");
                // A missing argument becomes an empty set. Duplicates in the list collapse here.
                Set<String> set = CollectionsKt.toSet(
                        packages == null ? CollectionsKt.<String>emptyList() : packages);
                // Keep only supported packages; an empty choice falls back to all of them.
                Set<String> enabled = AlertPackageFilter.DEFAULT_PACKAGES;
                // Example: with ["a", "zz"] sent and "a" in DEFAULT_PACKAGES, the stored set is
                // {"a"}. With only ["zz"], or nothing, the intersection is empty and every default
                // package is stored.
                Set<String> selected = CollectionsKt.intersect(set, enabled);
                if (!selected.isEmpty()) {
                    enabled = selected;
                }
                p.getPrefs().edit().putStringSet("enabled_packages", enabled).apply();
                // Replies with the set read back through the filter rather than the input, so the
                // caller sees what actually took effect.
                result.success(CollectionsKt.toList(p.getEnabledPackages()));
                return;
            }
            case "setDetectionEnabled": {
                Boolean enabledArg = (Boolean) call.argument("enabled");
                // An absent argument counts as enabling detection. The reply is read back from the
                // prefs with the same default of true.
                boolean enabled = enabledArg != null ? enabledArg : true;
                p.getPrefs().edit().putBoolean("detection_enabled", enabled).apply();
                result.success(p.getPrefs().getBoolean("detection_enabled", true));
                return;
            }
            case "openNotificationAccessSettings": {
                // Settings cannot be opened until acceptNotificationDisclosure has stored its
                // flag. Until then the caller gets a "disclosure_required" error and no activity
                // is started.
                if (!p.getPrefs().getBoolean("disclosure_accepted", false)) {
                    result.error(
                        "disclosure_required",
                        "Accept the notification-access disclosure before opening Android settings",
                        null
                    );
                    return;
                }
                ComponentName component =
                        new ComponentName(ctx, WoletNotificationListenerService.class);
                boolean opened = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Single-app notification-access detail page (API 30+).
                    Intent direct = new Intent(
                        "android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                    direct.putExtra(
                        "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        component.flattenToString()
                    );
                    // NEW_TASK is required when an activity is started from a context that is not
                    // an activity.
                    direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(direct);
                        opened = true;
                    } catch (Exception ignored) {
                        // Fall through to the generic list.
                    }
                }
                // Reached on API levels below 30, or when the detail page could not be started.
                if (!opened) {
                    Intent list = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(list);
                }
                result.success(true);
                return;
            }
            case "deviceFacts":
                // Each Build value falls back to a fixed label when null. A missing model gives
                // different fallbacks for deviceName and model.
                result.success(MapsKt.mapOf(
                    new Pair<String, Object>(
                        "deviceName",
                        Build.MODEL == null ? "This phone" : Build.MODEL
                    ),
                    new Pair<String, Object>(
                        "manufacturer",
                        Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER
                    ),
                    new Pair<String, Object>(
                        "model",
                        Build.MODEL == null ? "Android" : Build.MODEL
                    ),
                    new Pair<String, Object>(
                        "androidVersion",
                        Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE
                    ),
                    new Pair<String, Object>("platform", "ANDROID")
                ));
                return;
            case "syncDeviceSession": {
                // No base URL in the call: reuse the stored one, or the emulator loopback.
                String base = (String) call.argument("apiBaseUrl");
                if (base == null) {
                    // The stored value is checked for null again because getString can return null
                    // if the key holds an explicit null.
                    base = p.getPrefs().getString("api_base", "http://10.0.2.2:8080");
                    if (base == null) {
                        base = "http://10.0.2.2:8080";
                    }
                }
                // Trailing slashes are stripped, so a base ending in "//" is stored without them.
                // Callers can then append paths that start with '/'.
                p.getPrefs().edit().putString("api_base", StringsKt.trimEnd(base, '/')).apply();
                // Each key is written with its own editor. A null token, device id or merchant id
                // removes that key, because SharedPreferences treats a null string value as a
                // remove.
                p.getPrefs().edit().putString("device_access", (String) call.argument("accessToken")).apply();
                p.getPrefs().edit().putString("device_id", (String) call.argument("deviceId")).apply();
                p.getPrefs().edit().putString("merchant_id", (String) call.argument("merchantId")).apply();
                // Pending queue work is flushed with the new session values in place. Only after
                // that is the relay service started in the foreground.
                SoundboxUtils.flush(state.getAppContext());
                ctx.startForegroundService(new Intent(ctx, MerchantAlertRelayService.class));
                result.success(true);
                return;
            }
            case "clearDeviceSession": {
                // Drop the session keys and stop the relay service.
                p.getPrefs().edit()
                    .remove("device_access").remove("device_id").remove("merchant_id")
                    .remove("last_payment_event_id")
                    .apply();
                // api_base is left in place, so a later syncDeviceSession with no URL reuses it.
                ctx.stopService(new Intent(ctx, MerchantAlertRelayService.class));
                result.success(true);
                return;
            }
            case "getPermissionStatus": {
                ComponentName componentName =
                        new ComponentName(ctx, WoletNotificationListenerService.class);
                boolean granted;
                // An unset or empty setting means notification access has not been granted.
                String list = Settings.Secure.getString(
                    ctx.getContentResolver(), "enabled_notification_listeners");
                if (list == null || list.length() == 0) {
                    granted = false;
                } else {
                    // The setting holds ':'-separated flattened component names.
                    String separator = String.valueOf(':');
                    List<String> componentNames;
                    // Splits by hand on ':'. Example: "p/.A:q/.B" gives ["p/.A", "q/.B"], and text
                    // with no ':' becomes a one-element list. The split always yields at least one
                    // entry.
                    int index = list.indexOf(separator);
                    if (index != -1) {
                        componentNames = new ArrayList<>(10);
                        int start = 0;
                        do {
                            componentNames.add(list.substring(start, index));
                            start = index + separator.length();
                            index = list.indexOf(separator, start);
                        } while (index != -1);
                        componentNames.add(list.substring(start));
                    } else {
                        componentNames = CollectionsKt.listOf(list);
                    }
                    if (!componentNames.isEmpty()) {
                        Iterator<String> it = componentNames.iterator();
                        boolean matched = false;
                        while (it.hasNext()) {
                            // Entries that cannot be parsed give null and count as non-matching. A
                            // match needs both the package and the class name to be equal to the
                            // listener service's component.
                            ComponentName cn = ComponentName.unflattenFromString(it.next());
                            matched = cn != null
                                    && TextUtils.equals(componentName.getPackageName(), cn.getPackageName())
                                    && TextUtils.equals(componentName.getClassName(), cn.getClassName());
                            if (matched) break;
                        }
                        granted = matched;
                    } else {
                        granted = false;
                    }
                }
                PackageManager packageManager = ctx.getPackageManager();
                List<String> installed = new ArrayList<>();
                // A default package counts as installed only if getPackageInfo does not throw. A
                // missing package throws, and the loop skips to the next one.
                for (String packageName : AlertPackageFilter.DEFAULT_PACKAGES) {
                    try {
                        // From API 33 the flags are passed as a PackageInfoFlags object instead of
                        // a plain int.
                        if (Build.VERSION.SDK_INT >= 33) {
                            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                        } else {
                            packageManager.getPackageInfo(packageName, 0);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                    installed.add(packageName);
                }
                PaymentSourceHandler registry = (PaymentSourceHandler) state.getRegistry();
                // One entry per parser id, first registration wins.
                HashSet<String> seenIds = new HashSet<>();
                List<ParserVersion> distinctParsers = new ArrayList<>();
                for (ParserVersion parser : registry.getParsers().values()) {
                    // HashSet.add returns false for an id already seen, so later parsers with the
                    // same id are dropped.
                    if (seenIds.add(parser.getParserId())) {
                        distinctParsers.add(parser);
                    }
                }
                // Sizes the map for the distinct parser count with a minimum capacity of 16. The
                // LinkedHashMap keeps the ids in first-registration order.
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(distinctParsers, 10));
                Map<String, String> parserVersions = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                for (ParserVersion parser : distinctParsers) {
                    parserVersions.put(parser.getParserId(), parser.getParserVersion());
                }
                // listenerConnected is the static volatile flag, kept apart from granted. Access
                // can be granted while the listener is not yet bound.
                result.success(MapsKt.mapOf(
                    new Pair<String, Object>("notificationAccessGranted", granted),
                    new Pair<String, Object>("listenerConnected", listenerConnected),
                    new Pair<String, Object>("detectionEnabled", p.getPrefs().getBoolean("detection_enabled", true)),
                    new Pair<String, Object>("pendingUploads", state.countCandidateCredits()),
                    new Pair<String, Object>("enabledPackages", CollectionsKt.toList(p.getEnabledPackages())),
                    new Pair<String, Object>("verifiedPackages", CollectionsKt.toList(registry.getPackageNames())),
                    new Pair<String, Object>("installedPackages", installed),
                    new Pair<String, Object>("parserVersions", parserVersions),
                    new Pair<String, Object>("disclosureAccepted", p.getPrefs().getBoolean("disclosure_accepted", false))
                ));
                return;
            }
            case "flushQueue":
                // The reply is the candidate count read right after the flush call returns.
                SoundboxUtils.flush(state.getAppContext());
                result.success(state.countCandidateCredits());
                return;
            case "clearQueue": {
                // Builds its own DetectionQueue on the context. Saving an empty list while holding
                // that queue's lock wipes the stored records.
                DetectionQueue queue = new DetectionQueue(ctx);
                ReentrantLock lock = queue.getLock();
                lock.lock();
                try {
                    queue.save(CollectionsKt.emptyList());
                } finally {
                    lock.unlock();
                }
                result.success(true);
                return;
            }
            case "getDiagnostics": {
                Integer limitArg = (Integer) call.argument("limit");
                // The default limit is 20, capped at the store capacity. Example: limit 50 with
                // capacity 30 takes the first 30 records. A negative limit makes Kotlin's take
                // throw IllegalArgumentException.
                int limit = limitArg != null ? limitArg : 20;
                // Read-model snapshot under the store lock.
                DetectionQueue store = (DetectionQueue) state.getStore();
                ReentrantLock lock = store.getLock();
                // The lock is taken before the try, so the finally block only ever unlocks a lock
                // this thread holds.
                lock.lock();
                List<QueuedDetection> records;
                try {
                    List<QueuedDetection> all = store.load();
                    int capacity = store.getCapacity();
                    records = CollectionsKt.take(all, limit > capacity ? capacity : limit);
                } finally {
                    lock.unlock();
                }
                // The records are turned into maps after the lock is released, so the lock covers
                // only the load.
                Iterable<?> diagnostics = CollectionsKt.map(records,
                    DetectionBridge::recordToMap);
                result.success(diagnostics);
                return;
            }
            case "getSoundboxPrefs":
                result.success(soundbox().settingsSnapshot());
                return;
            case "setSoundboxPrefs": {
                Object args = call.arguments();
                // Arguments that are not a map are treated as an empty map. Nothing is changed,
                // and the current snapshot is still returned.
                Map<?, ?> changes = (args instanceof Map) ? (Map<?, ?>) args : MapsKt.emptyMap();
                PaymentPrefsStore sp = soundbox().getSettings();
                SharedPreferences store = sp.getPrefs();
                // Only keys present with a non-null value are written, each through its own
                // editor. Boolean fields are cast directly, so a non-Boolean value throws
                // ClassCastException.
                if (changes.get("enabled") != null) store.edit()
                        .putBoolean("enabled", (Boolean) changes.get("enabled")).apply();
                if (changes.get("languageId") != null) { String v = changes.get("languageId").toString(); store.edit().putString("language_id", v).apply(); }
                if (changes.get("voiceGender") != null) { String v = changes.get("voiceGender").toString(); store.edit().putString("voice_gender", v).apply(); }
                // Accepts a Number or a numeric string. Example: "abc" does not parse, so the
                // current stored volume is written back. The result goes through clampInt with 100
                // before it is stored.
                if (changes.get("volumePercent") != null) {
                    Object v = changes.get("volumePercent");
                    int n;
                    if (v instanceof Number) {
                        n = ((Number) v).intValue();
                    } else {
                        Integer parsed = StringsKt.toIntOrNull(v.toString());
                        n = parsed != null ? parsed : sp.getVolumePercent();
                    }
                    store.edit().putInt("volume_pct", SoundboxUtils.clampInt(n, 100)).apply();
                }
                // Parsed like volume. An unparseable string keeps the current speed, and the value
                // goes through clampSpeed before it is stored.
                if (changes.get("speed") != null) {
                    Object v = changes.get("speed");
                    float f;
                    if (v instanceof Number) {
                        f = ((Number) v).floatValue();
                    } else {
                        Float parsed = StringsKt.toFloatOrNull(v.toString());
                        f = parsed != null ? parsed : sp.getSpeed();
                    }
                    store.edit().putFloat("speed", SoundboxUtils.clampSpeed(f)).apply();
                }
                if (changes.get("announcePayerName") != null) store.edit()
                        .putBoolean("announce_name", (Boolean) changes.get("announcePayerName")).apply();
                if (changes.get("quietHoursEnabled") != null) store.edit()
                        .putBoolean("qh_on", (Boolean) changes.get("quietHoursEnabled")).apply();
                // Quiet-hour bounds accept the same input forms as volume and go through clampInt
                // with 23 before being stored under qh_start and qh_end.
                if (changes.get("quietHoursStart") != null) {
                    Object v = changes.get("quietHoursStart");
                    int n;
                    if (v instanceof Number) {
                        n = ((Number) v).intValue();
                    } else {
                        Integer parsed = StringsKt.toIntOrNull(v.toString());
                        n = parsed != null ? parsed : sp.getQuietHoursStart();
                    }
                    store.edit().putInt("qh_start", SoundboxUtils.clampInt(n, 23)).apply();
                }
                if (changes.get("quietHoursEnd") != null) {
                    Object v = changes.get("quietHoursEnd");
                    int n;
                    if (v instanceof Number) {
                        n = ((Number) v).intValue();
                    } else {
                        Integer parsed = StringsKt.toIntOrNull(v.toString());
                        n = parsed != null ? parsed : sp.getQuietHoursEnd();
                    }
                    store.edit().putInt("qh_end", SoundboxUtils.clampInt(n, 23)).apply();
                }
                // The snapshot is taken after every write, so it reflects this call's changes.
                result.success(soundbox().settingsSnapshot());
                return;
            }
            case "getSoundboxStatus": {
                SoundboxSpeaker sb = soundbox();
                // The speaker is initialized before its readiness, voices and errors are read, so
                // the status reflects a started engine.
                sb.ensureInitialized();
                List<SoundboxLanguage> l = AnnouncementLocales.locales;
                PaymentPrefsStore settings = sb.getSettings();
                SoundboxLanguage lang = AnnouncementLocales.find(settings.getLanguageId());
                // The voice is resolved for the language stored in the settings.
                VoiceResolution choice = sb.selectVoice(lang);
                Voice voice = choice.getVoice();
                String warning = sb.getVoiceWarning();
                AnnouncementRecord last = sb.getEventLog().findSpokenItem();
                // voiceAvailable is true if a concrete voice was found or the resolution reports
                // the locale as usable. The speaker's own warning takes precedence over the one
                // from voice selection.
                result.success(MapsKt.mapOf(
                    new Pair<String, Object>("ttsReady", sb.getReady().get()),
                    new Pair<String, Object>("lastInitError", sb.getLastError()),
                    new Pair<String, Object>("voiceAvailable", voice != null || choice.getLocaleOk()),
                    new Pair<String, Object>("voiceWarning", warning != null ? warning : choice.getWarning()),
                    new Pair<String, Object>(
                            "selectedVoiceName",
                            (voice != null) ? voice.getName() : null),
                    new Pair<String, Object>("language", lang.getDisplayName()),
                    new Pair<String, Object>("bcp47", lang.getBcp47()),
                    new Pair<String, Object>("enabled", settings.getPrefs().getBoolean("enabled", true)),
                    new Pair<String, Object>("disclaimer", lang.getDisclaimerHint()),
                    new Pair<String, Object>("lastAnnouncement", last != null ? last.toMap() : null)
                ));
                return;
            }
            case "announceTest": {
                SoundboxSpeaker sb = soundbox();
                List<SoundboxLanguage> l = AnnouncementLocales.locales;
                SoundboxLanguage lang = AnnouncementLocales.find(sb.getSettings().getLanguageId());
                // Speaks the language's test template with fixed sample values: 10000 paise, which
                // matches the display string of 100.00 rupees, and "Test" in the slot where the
                // repeat call passes the record's provider.
                String text = lang.getTestTemplate();
                boolean ok = sb.speakAnnouncement(text, lang,
                    null, null, 10000L, "\u20b9100.00", null, "Test", "test", true, true);
                result.success(MapsKt.mapOf(
                    new Pair<String, Object>("ok", ok), new Pair<String, Object>("spokenText", text),
                    new Pair<String, Object>("voiceWarning", sb.getVoiceWarning()),
                    new Pair<String, Object>("error", sb.getLastError()),
                    new Pair<String, Object>("disclaimer", lang.getDisclaimerHint())
                ));
                return;
            }
            case "repeatLastAnnouncement": {
                SoundboxSpeaker sb = soundbox();
                AnnouncementRecord rec = sb.getEventLog().findSpokenItem();
                // Prefers the text of the last spoken record and falls back to the speaker's
                // current utterance.
                String text = (rec != null && rec.getSpokenText() != null)
                        ? rec.getSpokenText() : sb.getCurrentUtterance();
                // Blank or missing text returns ok false with an error, and nothing is spoken.
                if (text == null || StringsKt.isBlank(text)) {
                    result.success(MapsKt.mapOf(new Pair<String, Object>("ok", false), new Pair<String, Object>("error", "No previous announcement")));
                } else {
                    List<SoundboxLanguage> l = AnnouncementLocales.locales;
                    // Speaks in the record's language when it has one, otherwise in the currently
                    // configured language.
                    SoundboxLanguage lang = AnnouncementLocales.find(
                            (rec != null && rec.getLanguageId() != null)
                                    ? rec.getLanguageId() : sb.getSettings().getLanguageId());
                    // Passes the record's fingerprint, amount, payer hint and provider. All of
                    // them are null when no record exists, and the call is tagged "repeat".
                    boolean ok = sb.speakAnnouncement(text, lang,
                        (rec != null) ? rec.getFingerprint() : null, null,
                        (rec != null) ? rec.getAmountPaise() : null,
                        (rec != null) ? rec.getAmountDisplay() : null,
                        (rec != null) ? rec.getPayerHint() : null, (rec != null) ? rec.getProvider() : null, "repeat", true, false);
                    result.success(MapsKt.mapOf(
                        new Pair<String, Object>("ok", ok), new Pair<String, Object>("spokenText", text),
                        new Pair<String, Object>("voiceWarning", sb.getVoiceWarning()),
                        new Pair<String, Object>("error", sb.getLastError())
                    ));
                }
                return;
            }
            case "getAnnouncementHistory": {
                Integer limitArg = (Integer) call.argument("limit");
                // The default limit is 40. The value is passed as-is to the event log's loadItems.
                int limit = limitArg != null ? limitArg : 40;
                List<AnnouncementRecord> records = soundbox().getEventLog().loadItems(limit);
                Iterable<?> out = CollectionsKt.map(records, AnnouncementRecord::toMap);
                result.success(out);
                return;
            }
            case "listSoundboxLanguages": {
                // Returns every configured language in list order, including ids and BCP 47 tags
                // for later languageId and voice calls.
                Iterable<?> languages = CollectionsKt.map(AnnouncementLocales.locales, lang ->
                        MapsKt.mapOf(new Pair<String, Object>("id", lang.getId()), new Pair<String, Object>("displayName", lang.getDisplayName()), new Pair<String, Object>("nativeName", lang.getNativeName()),
                                new Pair<String, Object>("bcp47", lang.getBcp47()), new Pair<String, Object>("disclaimerHint", lang.getDisclaimerHint())));
                result.success(languages);
                return;
            }
            case "listSoundboxVoices": {
                // An explicit languageId argument overrides the stored setting, but only for this
                // listing.
                String langId = (String) call.argument("languageId");
                SoundboxSpeaker sb = soundbox();
                sb.ensureInitialized();
                List<SoundboxLanguage> l = AnnouncementLocales.locales;
                SoundboxLanguage lang = AnnouncementLocales.find(
                        langId != null ? langId : sb.getSettings().getLanguageId());
                TextToSpeech tts = sb.getTts();
                List<?> voices;
                // Without a TextToSpeech engine the reply is an empty list rather than an error.
                if (tts == null) {
                    voices = CollectionsKt.emptyList();
                } else {
                    // Voices are kept only where localeMatches accepts the voice locale against
                    // the one built from the language's BCP 47 tag. Each kept voice is reported
                    // with its quality, latency, network need and a gender hint.
                    Locale locale = Locale.forLanguageTag(lang.getBcp47());
                    Set<Voice> available = tts.getVoices();
                    voices = CollectionsKt.map(
                            CollectionsKt.filter(
                                    available != null ? available : SetsKt.<Voice>emptySet(),
                                    v -> SoundboxSpeaker.localeMatches(v.getLocale(), locale)
                            ), v -> MapsKt.mapOf(new Pair<String, Object>("name", v.getName()), new Pair<String, Object>("locale", v.getLocale().toLanguageTag()), new Pair<String, Object>("quality", v.getQuality()), new Pair<String, Object>("latency", v.getLatency()),
                            new Pair<String, Object>("networkRequired", v.isNetworkConnectionRequired()),
                            new Pair<String, Object>("genderHint", SoundboxSpeaker.voiceGenderOf(v))));
                }
                result.success(voices);
                return;
            }
            default:
                // Any method name not handled above gets notImplemented.
                result.notImplemented();
        }
    }
}
