/*
 * Wraps one of three private preferences files, chosen by the constructor's variant index into
 * FILES, and reads or writes plain values or JSON on it. The settings getters clamp stored values
 * into fixed ranges. loadRecentItems decodes the SMS payment list. saveItems, loadItems and
 * findSpokenItem keep and read the announcement log, with the newest record at index 0. Each
 * method only makes sense on the matching variant, because the keys live in different files.
 */
package app.alert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.announce.AnnouncementRecord;
import app.payment.parse.SoundboxUtils;

import static detection.queue.DetectionQueue.text;

/**
 * One preferences file per variant: 0 the recent SMS payments ("recent"), 1 the announcement log
 * ("items", newest first), 2 the soundbox settings on the keys DetectionBridge writes.
 */
public final class PaymentPrefsStore {
    /**
     * Caps the stored announcement log, and findSpokenItem scans at most this many records.
     */
    public static final int LOG_CAPACITY = 200;
    private static final String[] FILES = {"wolet_recent_sms", "wolet_soundbox_log", "wolet_soundbox_prefs"};

    public final SharedPreferences prefs;

    public PaymentPrefsStore(Context context, int variant) {
        // A variant outside 0..2 throws ArrayIndexOutOfBoundsException.
        this.prefs = context.getApplicationContext().getSharedPreferences(FILES[variant], Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String getLanguageId() {
        return prefs.getString("language_id", "en");
    }

    public int getVolumePercent() {
        // A stored 150 reads back as 100, and a stored -5 reads back as 0.
        return SoundboxUtils.clampInt(prefs.getInt("volume_pct", 100), 100);
    }

    public float getSpeed() {
        // A stored 3.0 reads back as 2.0, and a stored 0.2 reads back as 0.5.
        return SoundboxUtils.clampSpeed(prefs.getFloat("speed", 1.0f));
    }

    public int getQuietHoursStart() {
        // Hours outside 0..23 are clamped, so a stored 25 becomes 23.
        return SoundboxUtils.normalizeHour(prefs.getInt("qh_start", 22), 23);
    }

    public int getQuietHoursEnd() {
        return SoundboxUtils.normalizeHour(prefs.getInt("qh_end", 7), 23);
    }

    /** The recent SMS payments NotificationProcessor writes under "recent". */
    public List<PaymentDetail> loadRecentItems() {
        List<PaymentDetail> items = new ArrayList<>();
        try {
            // One malformed entry or one missing required field discards the whole list, not just
            // that entry.
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new PaymentDetail(o.getLong("amountPaise"), o.optString("utr", null), o.optString("payer", null), o.getLong("at")));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return items;
    }

    /** Puts the record first in the log, which keeps the newest LOG_CAPACITY records. */
    public synchronized void saveItems(AnnouncementRecord record) {
        JSONArray items = new JSONArray();
        items.put(new JSONObject(record.toMap()));
        try {
            // With 200 records already stored, the new record and the first 199 old ones are kept,
            // so the oldest drops off.
            JSONArray old = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < old.length() && items.length() < LOG_CAPACITY; i++) {
                items.put(old.get(i));
            }
        } catch (JSONException ignored) {
            // an unreadable log starts again with this record
        }
        prefs.edit().putString("items", items.toString()).apply();
    }

    /** The newest records first, at most limit of them. */
    public List<AnnouncementRecord> loadItems(int limit) {
        List<AnnouncementRecord> records = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < items.length() && records.size() < limit; i++) {
                JSONObject o = items.getJSONObject(i);
                records.add(new AnnouncementRecord(o.getString("id"), text(o, "fingerprint"),
                        o.isNull("amountPaise") ? null : o.getLong("amountPaise"), text(o, "amountDisplay"),
                        text(o, "payerHint"), text(o, "provider"), text(o, "spokenText"), text(o, "languageId"),
                        o.getString("status"), text(o, "skipReason"), o.getBoolean("offline"), o.getLong("tsEpochMs")));
            }
        } catch (JSONException e) {
            // A bad entry ends the read, but the records decoded before it are still returned,
            // unlike loadRecentItems.
            return records;
        }
        return records;
    }

    /** The newest record that was spoken, not skipped; null when there is none. */
    public AnnouncementRecord findSpokenItem() {
        for (AnnouncementRecord record : loadItems(LOG_CAPACITY)) {
            // Any status other than "skipped" counts as spoken.
            if (!"skipped".equals(record.status)) return record;
        }
        return null;
    }
}
