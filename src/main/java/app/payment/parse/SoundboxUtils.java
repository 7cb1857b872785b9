package app.payment.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.alert.AlertPackageFilter;
import app.alert.DetectionBridge;
import app.detection.Disposition;
import app.detection.QueuedDetection;
import app.detection.SyncState;
import detection.queue.DetectionQueue;

/**
 * Range rules of the soundbox settings, hex for stored keysets, and the upload of queued credits
 * to the backend of the device session.
 */
public final class SoundboxUtils {
    /** One background thread: network work stays off the main thread and uploads never overlap. */
    public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "wolet-upload");
        thread.setDaemon(true);
        return thread;
    });

    /** value limited to 0..max. */
    public static int clampInt(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** An hour limited to 0..max; the same rule as clampInt. */
    public static int normalizeHour(int hour, int max) {
        return clampInt(hour, max);
    }

    /** A speech rate limited to 0.5..2.0. */
    public static float clampSpeed(float speed) {
        return Math.max(0.5f, Math.min(speed, 2.0f));
    }

    public static String encodeHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** Throws IllegalArgumentException for a string that is not hex. */
    public static byte[] decodeHex(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("Expected a string of even length");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("Illegal hex string");
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }

    /** Uploads the queued candidate credits on the background thread and returns when done. */
    public static void flush(Context context) {
        try {
            BACKGROUND.submit(() -> upload(context.getApplicationContext())).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** The queue changed: uploads in the background. */
    public static void notifyChanged(Context context) {
        Context appContext = context.getApplicationContext();
        BACKGROUND.execute(() -> upload(appContext));
    }

    /**
     * With a session, sends each CANDIDATE_CREDIT record once. A 2xx reply removes the record; any
     * other outcome keeps it with one more attempt, the error, FAILED and the retry time.
     */
    static void upload(Context context) {
        SharedPreferences session = new AlertPackageFilter(context).prefs;
        String token = session.getString("device_access", null);
        String deviceId = session.getString("device_id", null);
        if (token == null || deviceId == null) return;
        String url = session.getString("api_base", "") + "/v1/devices/" + deviceId + "/detections";
        DetectionQueue queue = new DetectionQueue(context);
        List<QueuedDetection> pending;
        queue.getLock().lock();
        try {
            pending = queue.load();
        } finally {
            queue.getLock().unlock();
        }
        Map<String, QueuedDetection> outcome = new HashMap<>();
        for (QueuedDetection record : pending) {
            if (record.parse.disposition != Disposition.CANDIDATE_CREDIT) continue;
            Map<String, Object> body = new LinkedHashMap<>(DetectionBridge.recordToMap(record));
            body.put("merchantId", session.getString("merchant_id", null));
            String error;
            try {
                int status = request("POST", url, token, new JSONObject(body).toString()).code;
                error = status / 100 == 2 ? null : "HTTP " + status;
            } catch (IOException e) {
                error = e.toString();
            }
            outcome.put(record.localId, error == null ? null : QueuedDetection.copy(record, null,
                    record.uploadAttempts + 1, error, SyncState.FAILED, System.currentTimeMillis(), 8));
        }
        if (outcome.isEmpty()) return;
        queue.getLock().lock();
        try {
            List<QueuedDetection> kept = new ArrayList<>();
            for (QueuedDetection record : queue.load()) {
                if (!outcome.containsKey(record.localId)) kept.add(record);
                else if (outcome.get(record.localId) != null) kept.add(outcome.get(record.localId));
            }
            queue.save(kept);
        } finally {
            queue.getLock().unlock();
        }
    }

    /** An HTTP reply: its status and body. */
    public static final class Reply {
        public final int code;
        public final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /** One request with the device's bearer token; a JSON body when body is not null. */
    public static Reply request(String method, String url, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Reply(code, text);
        } finally {
            connection.disconnect();
        }
    }
}
