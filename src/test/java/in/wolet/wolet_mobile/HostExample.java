/*
 * Drives the app under Robolectric from a script file and prints every visible effect. run creates
 * the backend, printing each request it receives, then the activity, two payment-source handlers
 * on its messenger, a printer for the event channel and the notification listener. It then reads
 * the script one JSON line at a time, replacing $BACKEND with the backend's address. step carries
 * out each line as a method call, a notification post or removal, a listener connect, an access
 * grant, package installs, TTS setup, a backend event or a wait. settle then runs queued work and
 * prints new speech and activity or service starts and stops. The connected flag, the
 * printed-speech count and the relay controller are kept between steps.
 */
package in.wolet.wolet_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.alert.DetectionBridge;
import app.payment.parse.PaymentSourceHandler;
import backend.BackendStandIn;
import io.flutter.plugin.common.JSONMethodCodec;
import in.wolet.wolet_mobile.detection.MerchantAlertRelayService;
import in.wolet.wolet_mobile.detection.WoletNotificationListenerService;

/**
 * Plays the host around the start: the Flutter engine (method calls as bytes through the
 * messenger, the text-input and localization channels, the event sink), Android (notifications,
 * listener, access, installed apps, TTS engine, services, time) and the backend stand-in. Reads a
 * script of JSON lines (-Dscript=FILE) and prints what comes back. Not part of the default tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The only access token the backend accepts; it is printed at start so a script can use it in
     * syncDeviceSession.
     */
    public static final String TOKEN = "device-token";

    private Application app;
    private MainActivity activity;
    private WoletNotificationListenerService listener;
    /**
     * Created the first time settle sees the relay service start, and destroyed and cleared when a
     * service stops or the relay stops itself.
     */
    private ServiceController<MerchantAlertRelayService> relay;
    private BackendStandIn backend;
    /**
     * How many spoken texts have already been printed, so that settle prints only the new ones.
     */
    private int spoken;
    /** False after {"connect": false} until the next {"connect": true}: posts are only listed. */
    private boolean connected = true;

    @Test
    public void run() throws Exception {
        backend = new BackendStandIn(TOKEN);
        backend.onRequest = line -> System.out.println("backend: " + line);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new PaymentSourceHandler(activity.messenger, 2);
        new PaymentSourceHandler(activity.messenger, 0);
        activity.messenger.setMessageHandler(MainActivity.EVENTS, (message, reply) ->
                System.out.println("event: " + JSONObject.wrap(JSONMethodCodec.INSTANCE.decodeEnvelope(message))));
        listener = Robolectric.buildService(WoletNotificationListenerService.class).create().get();
        System.out.println("started; backend " + backend.baseUrl() + " takes token " + TOKEN);
        try {
            // The script path comes from the "script" system property; blank lines are skipped and
            // every other line is echoed before it runs.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                if (line.isBlank()) continue;
                System.out.println("> " + line);
                // $BACKEND is replaced with the backend's base URL, so a script can pass the
                // address, for example as apiBaseUrl.
                step(new JSONObject(line.replace("$BACKEND", backend.baseUrl())));
                // settle runs after every step, so replies, speech and service changes print under
                // the line that caused them.
                settle();
            }
        } finally {
            // Closing in finally shuts the backend down even when a script line throws.
            backend.close();
        }
    }

    /**
     * Only the first key that matches, in the order checked here, is acted on, so a line with
     * several keys does one thing; a line with none of these keys does nothing.
     */
    private void step(JSONObject step) throws Exception {
        if (step.has("call")) {
            // The call is encoded as a JSON object with method and args, the form JSONMethodCodec
            // reads; a missing args value is dropped, because org.json removes a key that is put
            // with null.
            byte[] call = new JSONObject().put("method", step.getString("call")).put("args", step.opt("args"))
                    .toString().getBytes(StandardCharsets.UTF_8);
            // A direct buffer is filled and then flipped, so that reading starts at position 0 and
            // stops at the end of the call.
            ByteBuffer message = ByteBuffer.allocateDirect(call.length).put(call).flip();
            // The channel defaults to MainActivity.CHANNEL unless the line names another.
            activity.messenger.send(step.optString("channel", MainActivity.CHANNEL), message, reply -> {
                // A null reply means no handler answered the call, or the handler answered
                // notImplemented.
                if (reply == null) {
                    System.out.println("reply: not implemented");
                    return;
                }
                // decodeEnvelope throws IllegalStateException for an error envelope, and its
                // message is printed as the error reply.
                try {
                    System.out.println("reply: success " + JSONObject.wrap(JSONMethodCodec.INSTANCE.decodeEnvelope(reply)));
                } catch (IllegalStateException error) {
                    System.out.println("reply: error " + error.getMessage());
                }
            });
        } else if (step.has("post")) {
            // Android lists a notification as active (replacing one under its key) before it hands it over.
            StatusBarNotification sbn = notification(step.getJSONObject("post"));
            // Cancelling first removes any active notification under the same key, so a repost
            // replaces it instead of being listed twice.
            listener.cancelNotification(sbn.getKey());
            shadowOf(listener).addActiveNotification(sbn);
            // While disconnected the notification is only listed as active, where a later
            // onListenerConnected can still find it.
            if (connected) listener.onNotificationPosted(sbn);
        } else if (step.has("remove")) {
            StatusBarNotification sbn = notification(step.getJSONObject("remove"));
            // The notification is taken off the active list either way; the removal callback is
            // only delivered while connected.
            listener.cancelNotification(sbn.getKey());
            if (connected) listener.onNotificationRemoved(sbn);
        } else if (step.has("connect")) {
            connected = step.getBoolean("connect");
            if (connected) listener.onListenerConnected();
            else listener.onListenerDisconnected();
        } else if (step.has("grant")) {
            // Granting writes the listener's flattened component name into the
            // enabled_notification_listeners secure setting; revoking writes an empty string.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", step.getBoolean("grant")
                    ? new ComponentName(app, WoletNotificationListenerService.class).flattenToString() : "");
        } else if (step.has("install")) {
            JSONArray packages = step.getJSONArray("install");
            for (int i = 0; i < packages.length(); i++) {
                // Each package is installed with only its name set.
                PackageInfo info = new PackageInfo();
                info.packageName = packages.getString(i);
                shadowOf(app.getPackageManager()).installPackage(info);
            }
        } else if (step.has("tts")) {
            JSONObject tts = step.getJSONObject("tts");
            JSONArray locales = tts.optJSONArray("locales");
            // The null checks make "locales" and "voices" optional parts of a tts step.
            for (int i = 0; locales != null && i < locales.length(); i++) {
                ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(locales.getString(i)));
            }
            JSONArray voices = tts.optJSONArray("voices");
            for (int i = 0; voices != null && i < voices.length(); i++) {
                JSONObject v = voices.getJSONObject(i);
                // Scripted voices get normal quality and latency, need no network and have no
                // features.
                ShadowTextToSpeech.addVoice(new Voice(v.getString("name"), Locale.forLanguageTag(v.getString("locale")),
                        Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()));
            }
            // The soundbox is fetched first so its TTS engine exists, the main looper is run, and
            // then the engine's init listener is fired with SUCCESS, after the locales and voices
            // above are registered.
            DetectionBridge.soundbox();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(DetectionBridge.soundbox().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        } else if (step.has("serverEvent")) {
            backend.addEvent(step.getJSONObject("serverEvent"));
        } else if (step.has("wait")) {
            // A wait is given in seconds and may be fractional. For example 2.5 becomes 2500 ms,
            // run in steps of 1000, 1000 and 500 with a settle after each, so a service started
            // during the wait is started and its polls run.
            long ms = (long) (step.getDouble("wait") * 1000);
            for (long done = 0; done < ms; done += 1000) {
                ShadowLooper.idleMainLooper(Math.min(1000, ms - done), java.util.concurrent.TimeUnit.MILLISECONDS);
                settle();
            }
        }
    }

    /** Runs what was posted, then prints spoken texts, started activities and started or stopped services. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // The engine is null until a soundbox exists, for example before any tts step, and then
        // nothing is printed.
        TextToSpeech engine = DetectionBridge.soundboxController != null ? DetectionBridge.soundboxController.tts : null;
        if (engine != null) {
            List<String> texts = shadowOf(engine).getSpokenTextList();
            for (; spoken < texts.size(); spoken++) System.out.println("spoken: " + texts.get(spoken));
        }
        // Each queue of started activities, started services and stopped services is drained until
        // empty; extras go into a TreeMap so they print in key order, and a missing bundle prints
        // as {}.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            Bundle bundle = started.getExtras();
            Map<String, Object> extras = new TreeMap<>();
            for (String key : bundle != null ? bundle.keySet() : Set.<String>of()) extras.put(key, bundle.get(key));
            System.out.println("activity started: " + started.getAction() + " " + extras);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + started.getComponent().getClassName());
            if (started.getComponent().getClassName().equals(MerchantAlertRelayService.class.getName())) {
                // The relay is built once from the intent that started it; a later start on the
                // same controller only delivers another startCommand.
                if (relay == null) relay = Robolectric.buildService(MerchantAlertRelayService.class, started).create();
                relay.startCommand(0, 1);
            }
        }
        // Every stopped service is printed and the relay controller is destroyed.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            System.out.println("service stopped: " + stopped.getComponent().getClassName());
            stopRelay();
        }
        // A relay that stopped itself is also destroyed, so the next start builds a new one.
        if (relay != null && shadowOf(relay.get()).isStoppedBySelf()) {
            System.out.println("service stopped itself: " + MerchantAlertRelayService.class.getName());
            stopRelay();
        }
    }

    private void stopRelay() {
        // Destroying runs the service's teardown; clearing the field lets the next relay start
        // build a fresh controller.
        if (relay != null) relay.destroy();
        relay = null;
    }

    /**
     * Title, text and bigText are optional and go in as null extras when absent. The key defaults
     * to "n1" and is used as the tag, with its hash code as the id, so lines with the same package
     * and key make notifications with the same key.
     */
    private static StatusBarNotification notification(JSONObject n) throws Exception {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, n.optString("title", null));
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, n.optString("text", null));
        notification.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, n.optString("bigText", null));
        String pkg = n.getString("package");
        String tag = n.optString("key", "n1");
        return new StatusBarNotification(pkg, pkg, tag.hashCode(), tag, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
