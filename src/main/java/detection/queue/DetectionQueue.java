/*
 * Stores parsed notifications as one JSON array under the "records" key, newest first and capped
 * at CAPACITY entries. enqueue fingerprints the raw notification together with its parse, refuses
 * repeats, and prepends a new PENDING record. load and save convert the whole array to and from
 * QueuedDetection objects on every call. Callers that read, change and write back the list, such
 * as enqueue and the uploader, hold the shared static lock around load and save so that concurrent
 * edits are not lost.
 */
package detection.queue;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.detection.Direction;
import app.detection.Disposition;
import app.detection.EventKind;
import app.detection.ParseResult;
import app.detection.QueuedDetection;
import app.detection.RawNotification;
import app.detection.SyncState;
import app.payment.parse.SoundboxUtils;

/**
 * The persisted queue of detections, newest first, as JSON in the app's private preferences. One
 * lock serves every instance in the process.
 */
public final class DetectionQueue {
    /**
     * The lock is static, so every DetectionQueue in the process shares it, even though each
     * constructor call builds a new instance.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Applied in save, where records beyond the first 200 are dropped.
     */
    public static final int CAPACITY = 200;

    public final SharedPreferences prefs;

    public DetectionQueue(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("wolet_detection_queue", Context.MODE_PRIVATE);
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public int getCapacity() {
        return CAPACITY;
    }

    /**
     * Queues a new record first. Null for a result of an unsupported provider and for an exact
     * repeat of a record already queued (same fingerprint).
     */
    public QueuedDetection enqueue(RawNotification raw, ParseResult parse) {
        // Unsupported-provider results are neither stored nor fingerprinted.
        if (parse.disposition == Disposition.REJECTED_UNSUPPORTED_PROVIDER) return null;
        // Hashing needs no shared state, so it runs before the lock is taken.
        String fingerprint = fingerprint(raw, parse);
        lock.lock();
        try {
            // The list is reloaded under the lock so that the duplicate check and the prepend see
            // writes from other threads.
            List<QueuedDetection> records = load();
            for (QueuedDetection r : records) {
                if (fingerprint.equals(r.fingerprint)) return null;
            }
            // A new record starts with zero upload attempts, no error, PENDING state and no retry
            // time. Its id is "det_" followed by a random UUID.
            QueuedDetection record = new QueuedDetection("det_" + UUID.randomUUID(), fingerprint, raw, parse,
                    System.currentTimeMillis(), 0, null, SyncState.PENDING, null);
            records.add(0, record);
            // If 200 records were already stored, save keeps the new record and the 199 newest old
            // ones.
            save(records);
            return record;
        } finally {
            lock.unlock();
        }
    }

    /** The summary the UPI parsers write for a credit. */
    public static String describeSource(String amountDisplay, String payerHint, String utr) {
        // For example, ("₹500.00", null, null) gives "CREDIT ₹500.00 (no UTR in notification)". A
        // payer adds " from <payer>" before the UTR part.
        return "CREDIT " + amountDisplay + (payerHint != null ? " from " + payerHint : "")
                + (utr != null ? " UTR " + utr : " (no UTR in notification)");
    }

    /**
     * A stable digest of package, key, event kind, title, text and the parsed credit's amount and
     * reference, so each credit of one SMS is queued.
     */
    private static String fingerprint(RawNotification raw, ParseResult parse) {
        // Null fields join as the text "null". Two credits from one notification differ in amount
        // or reference, so they get different fingerprints.
        String source = raw.packageName + "|" + raw.notificationKey + "|" + raw.eventKind + "|" + raw.title + "|" + raw.text
                + "|" + parse.amountPaise + "|" + parse.utrOrRrn;
        try {
            // The source string is SHA-256 hashed and hex-encoded to 64 lowercase characters.
            return SoundboxUtils.encodeHex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes every stored record but does not take the lock itself, so callers that write the
     * list back hold the lock around this call.
     */
    public List<QueuedDetection> load() {
        List<QueuedDetection> records = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("records", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONObject n = o.getJSONObject("raw");
                JSONObject p = o.getJSONObject("parse");
                // Required fields use getString or getLong and throw when absent. Optional text
                // goes through text(), so a missing value reads as null.
                RawNotification raw = new RawNotification(n.getString("packageName"), n.getString("notificationKey"),
                        n.getLong("postedAtEpochMs"), text(n, "title"), text(n, "text"), text(n, "bigText"), text(n, "subText"),
                        n.getBoolean("isOngoing"), n.getBoolean("isClearable"), EventKind.valueOf(n.getString("eventKind")));
                ParseResult parse = new ParseResult(Disposition.valueOf(p.getString("disposition")),
                        Direction.valueOf(p.getString("direction")), p.isNull("amountPaise") ? null : p.getLong("amountPaise"),
                        text(p, "amountDisplay"), text(p, "utrOrRrn"), text(p, "payerHint"), p.getDouble("confidence"),
                        text(p, "parserId"), text(p, "parserVersion"), p.getString("reason"), text(p, "normalizedSummary"));
                records.add(new QueuedDetection(o.getString("localId"), text(o, "fingerprint"), raw, parse,
                        o.getLong("queuedAtEpochMs"), o.getInt("uploadAttempts"), text(o, "lastError"),
                        SyncState.valueOf(o.getString("syncState")), o.isNull("lastRetryAtEpochMs") ? null : o.getLong("lastRetryAtEpochMs")));
            }
        } catch (JSONException e) {
            // An unreadable record fails the whole load instead of being skipped. An unknown enum
            // name throws IllegalArgumentException from valueOf, which this catch does not handle.
            throw new IllegalStateException("Unreadable detection queue", e);
        }
        return records;
    }

    /** Stores the records, keeping the first CAPACITY of them (the newest). */
    public void save(List<QueuedDetection> records) {
        JSONArray array = new JSONArray();
        try {
            // Only the first CAPACITY records are written, and since the list is newest first, the
            // oldest are the ones dropped.
            for (QueuedDetection r : records.subList(0, Math.min(records.size(), CAPACITY))) {
                RawNotification n = r.raw;
                ParseResult p = r.parse;
                // org.json's put with a null value removes the key, so null fields are simply
                // absent, and load reads them back as null through isNull.
                array.put(new JSONObject()
                        .put("localId", r.localId).put("fingerprint", r.fingerprint)
                        .put("queuedAtEpochMs", r.queuedAtEpochMs).put("uploadAttempts", r.uploadAttempts)
                        .put("lastError", r.lastError).put("syncState", r.syncState.name())
                        .put("lastRetryAtEpochMs", r.lastRetryAtEpochMs)
                        .put("raw", new JSONObject().put("packageName", n.packageName)
                                .put("notificationKey", n.notificationKey).put("postedAtEpochMs", n.postedAtEpochMs)
                                .put("title", n.title).put("text", n.text).put("bigText", n.bigText).put("subText", n.subText)
                                .put("isOngoing", n.isOngoing).put("isClearable", n.isClearable)
                                .put("eventKind", n.eventKind.name()))
                        .put("parse", new JSONObject().put("disposition", p.disposition.name())
                                .put("direction", p.direction.name()).put("amountPaise", p.amountPaise)
                                .put("amountDisplay", p.amountDisplay).put("utrOrRrn", p.utrOrRrn)
                                .put("payerHint", p.payerHint).put("confidence", p.confidence)
                                .put("parserId", p.parserId).put("parserVersion", p.parserVersion)
                                .put("reason", p.reason).put("normalizedSummary", p.normalizedSummary)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // load sees the new list.
        prefs.edit().putString("records", array.toString()).apply();
    }

    /** A string value of the JSON object; null when it is missing or JSON null. */
    public static String text(JSONObject o, String key) {
        // isNull is also true for a missing key, and a non-string value comes back as its string
        // form.
        return o.isNull(key) ? null : o.optString(key);
    }
}
