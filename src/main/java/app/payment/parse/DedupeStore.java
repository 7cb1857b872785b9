package app.payment.parse;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.announce.EntryMatcher;
import app.announce.StaleEntryFilter;
import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;

/**
 * What the soundbox has announced, on the preferences file SoundboxSpeaker opens: record ids
 * ("fingerprints"), notification keys ("notification_keys") and the payment fingerprints spoken
 * in the last 45 seconds ("recent_speech", as "<ms>|<fingerprint>").
 */
public final class DedupeStore {
    public SharedPreferences prefs;
    public LinkedHashSet<String> fingerprints;
    public LinkedHashSet<String> notificationKeys;
    /** Pair(fingerprint, reserved at ms). */
    public ArrayDeque<Pair<String, Long>> recentSpeech;

    /** A stored JSON array of strings; empty when missing or unreadable. */
    public List<String> readList(String key) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException ignored) {
            // an unreadable list counts as empty
        }
        return list;
    }

    /**
     * Refuses a record or notification key already announced and a fingerprint reserved in the
     * last 45 s; otherwise reserves all three and returns true.
     */
    public synchronized boolean markIfNew(String recordId, String notificationKey, String fingerprint, long nowMs) {
        CollectionsKt.removeAll(recentSpeech, new StaleEntryFilter(nowMs));
        if (fingerprints.contains(recordId) || (notificationKey != null && notificationKeys.contains(notificationKey))) {
            return false;
        }
        for (Pair<String, Long> entry : recentSpeech) {
            if (entry.getFirst().equals(fingerprint)) return false;
        }
        fingerprints.add(recordId);
        if (notificationKey != null && !notificationKey.isBlank()) notificationKeys.add(notificationKey);
        recentSpeech.addLast(new Pair<>(fingerprint, nowMs));
        return true;
    }

    /** Undoes the reservation of markIfNew after speech failed. */
    public synchronized void release(String recordId, String notificationKey, String fingerprint, long nowMs) {
        fingerprints.remove(recordId);
        if (notificationKey != null) notificationKeys.remove(notificationKey);
        CollectionsKt.removeAll(recentSpeech, new EntryMatcher(fingerprint, nowMs));
    }

    /** Persists the three lists. */
    public synchronized void flush() {
        List<String> speech = new ArrayList<>();
        for (Pair<String, Long> entry : recentSpeech) speech.add(entry.getSecond() + "|" + entry.getFirst());
        prefs.edit()
                .putString("fingerprints", new JSONArray(fingerprints).toString())
                .putString("notification_keys", new JSONArray(notificationKeys).toString())
                .putString("recent_speech", new JSONArray(speech).toString())
                .apply();
    }
}
