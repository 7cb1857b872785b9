/*
 * Polls the backend for this device's payment events and announces each one, running as a
 * foreground service with a low-importance ongoing notification. Each poll runs on the main
 * looper, reads the session from the AlertPackageFilter preferences, awaits the request on
 * SoundboxUtils.BACKGROUND and then queues the next poll POLL_MS later. The stored cursor
 * "last_payment_event_id" moves forward after each announced event, so the next request asks only
 * for later events. A session without an access token or device id ends the chain and stops the
 * service.
 */
package in.wolet.wolet_mobile.detection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

import app.alert.AlertPackageFilter;
import app.announce.AnnouncementLocales;
import app.announce.AnnouncementText;
import app.announce.SkipReason;
import app.announce.SoundboxLanguage;
import app.announce.SoundboxSpeaker;
import app.parser.ParserSupport;
import app.payment.parse.SoundboxUtils;

/**
 * Runs in the foreground while a device session exists: polls the backend's payment events and
 * announces each one, with the same settings rules as a detected payment.
 */
public class MerchantAlertRelayService extends Service {
    public static final String CHANNEL_ID = "wolet_relay";
    public static final long POLL_MS = 5_000L;

    /**
     * Bound to the main looper, so poll, announce and the preference writes all run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel exactly the poll that is queued.
     */
    private final Runnable poll = this::poll;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel has to exist before startForeground builds its notification on CHANNEL_ID.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Payment alerts", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Payment alerts on")
                .setContentText("Listening for payments")
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping any queued poll first keeps a single poll chain alive when the service is
        // started more than once.
        handler.removeCallbacks(poll);
        handler.post(poll);
        // START_STICKY has the system recreate the service after it is killed; the intent is not
        // read, so a null one does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    /** One poll, then the next in POLL_MS; without a session the service stops. */
    void poll() {
        SharedPreferences session = new AlertPackageFilter(this).prefs;
        String token = session.getString("device_access", null);
        String deviceId = session.getString("device_id", null);
        // Both values must be present; if either is missing the service stops itself and does not
        // reschedule.
        if (token == null || deviceId == null) {
            stopSelf();
            return;
        }
        String url = session.getString("api_base", "") + "/v1/devices/" + deviceId + "/payment-events?after="
                + session.getString("last_payment_event_id", "");
        try {
            SoundboxUtils.Reply reply = SoundboxUtils.BACKGROUND.submit(() -> SoundboxUtils.request("GET", url, token, null)).get();
            // Integer division accepts every status from 200 to 299.
            if (reply.code / 100 == 2) {
                JSONArray events = new JSONObject(reply.body).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    announce(event);
                    // The cursor is saved after each event, so if announce throws partway through,
                    // the failed event and those after it are asked for again on the next poll.
                    session.edit().putString("last_payment_event_id", event.getString("id")).apply();
                }
            } else {
                Log.w("MerchantAlertRelay", "payment events: HTTP " + reply.code);
            }
        } catch (Exception e) {
            Log.w("MerchantAlertRelay", "payment events failed", e);
        }
        handler.postDelayed(poll, POLL_MS);
    }

    private void announce(JSONObject event) throws Exception {
        SoundboxSpeaker speaker = SoundboxSpeaker.Companion.getInstance(this);
        SharedPreferences prefs = speaker.settings.prefs;
        String id = event.getString("id");
        long amountPaise = event.getLong("amountPaise");
        String payer = event.isNull("payerHint") ? null : event.getString("payerHint");
        String provider = event.optString("provider", "UPI");
        // The scale of 2 turns paise into rupees: 125050 becomes 1250.50 before formatting.
        String display = ParserSupport.display(BigDecimal.valueOf(amountPaise, 2));
        // The switch defaults to on. It is checked before quiet hours, so a disabled speaker
        // records DISABLED even during quiet hours.
        if (!prefs.getBoolean("enabled", true)) {
            speaker.recordSkipped(id, amountPaise, display, payer, provider, SkipReason.DISABLED, null);
        } else if (AnnouncementText.isInQuietHours(prefs.getBoolean("qh_on", false),
                speaker.settings.getQuietHoursStart(), speaker.settings.getQuietHoursEnd())) {
            speaker.recordSkipped(id, amountPaise, display, payer, provider, SkipReason.QUIET_HOURS, null);
        } else {
            SoundboxLanguage language = AnnouncementLocales.find(speaker.settings.getLanguageId());
            String text = AnnouncementText.buildSpokenText(language, amountPaise, payer, prefs.getBoolean("announce_name", false), provider);
            speaker.speakAnnouncement(text, language, id, null, amountPaise, display, payer, provider, "spoken", false, false);
        }
    }
}
