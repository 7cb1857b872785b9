/*
 * Base for app-level Robolectric tests. Before each test it resets the static bridge and speaker
 * state, sets up MainActivity so that DetectionBridge is attached, collects every message sent on
 * the events channel, and creates the notification listener. The helpers play the Dart side by
 * sending JSON method calls as bytes through the activity's messenger and decoding the replies.
 * They play Android by posting notifications to the listener and finishing TTS initialization.
 * Every helper that can queue work idles the main looper before returning.
 */
package in.wolet.wolet_mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import app.alert.DetectionBridge;
import app.announce.SoundboxSpeaker;
import app.detection.QueuedDetection;
import detection.queue.DetectionQueue;
import io.flutter.plugin.common.JSONMethodCodec;
import in.wolet.wolet_mobile.detection.WoletNotificationListenerService;

/** Starts the app as MainActivity does and plays the Dart side and Android around it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected Application app;
    protected MainActivity activity;
    protected WoletNotificationListenerService listener;
    protected final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void startApp() {
        // These statics outlive a single test in the same JVM, so they are cleared before the
        // activity attaches new state.
        SoundboxSpeaker.instance = null;
        DetectionBridge.soundboxController = null;
        DetectionBridge.listenerConnected = false;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This catches what the bridge's soundboxHolder sends; each message is a success envelope
        // that decodes to one event map.
        activity.messenger.setMessageHandler(MainActivity.EVENTS, (message, reply) ->
                events.add((Map<String, Object>) JSONMethodCodec.INSTANCE.decodeEnvelope(message)));
        listener = Robolectric.buildService(WoletNotificationListenerService.class).create().get();
    }

    /** The encoded reply to a Dart-side call sent as bytes; null when not implemented. */
    protected ByteBuffer reply(String method, Object args) {
        // The call is the JSON object {"method", "args"}; null args become JSONObject.NULL, so the
        // "args" key is always present.
        byte[] call = new JSONObject(Map.of("method", method, "args", JSONObject.wrap(args == null ? JSONObject.NULL : args)))
                .toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer[] answer = new ByteBuffer[1];
        // flip sets the limit to the call's length and the position to zero, so the handler reads
        // the whole call. The reply lands in a one-element array because the lambda cannot assign
        // a local variable.
        activity.messenger.send(MainActivity.CHANNEL, ByteBuffer.allocateDirect(call.length).put(call).flip(), r -> answer[0] = r);
        // Idling runs any work the handler posted, so a reply that is sent later is in place
        // before it is read.
        idle();
        return answer[0];
    }

    protected Object ok(String method, Object args) {
        ByteBuffer answer = reply(method, args);
        assertNotNull(method + " not implemented", answer);
        return JSONMethodCodec.INSTANCE.decodeEnvelope(answer);
    }

    /** "code: message" of an error reply. */
    protected String error(String method, Object args) {
        // Only IllegalStateException is caught, which the decoder throws for an error envelope. A
        // success reply therefore ends in the AssertionError and fails the test.
        try {
            throw new AssertionError("success: " + ok(method, args));
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    protected static StatusBarNotification sbn(String pkg, String key, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // The key's hash code serves as the notification id, so distinct keys give distinct
        // notifications.
        return new StatusBarNotification(pkg, pkg, key.hashCode(), key, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    protected void post(String pkg, String key, String text) {
        listener.onNotificationPosted(sbn(pkg, key, "Payment", text));
        idle();
    }

    protected void acceptDisclosure() {
        ok("acceptNotificationDisclosure", null);
    }

    /** The phone's TTS engine finishes its start with these languages. */
    protected void ttsReady(String... locales) {
        // Languages must be registered before the speaker creates its TextToSpeech engine.
        for (String locale : locales) ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(locale));
        // The first call creates the speaker; the idle lets its setup run before the init listener
        // is fetched.
        DetectionBridge.soundbox();
        idle();
        // Firing the captured listener with SUCCESS stands in for the engine finishing its start.
        shadowOf(DetectionBridge.soundbox().tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    protected List<String> spoken() {
        TextToSpeech tts = DetectionBridge.soundbox().tts;
        // With no engine created nothing has been spoken, so the list is empty.
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    protected List<QueuedDetection> queue() {
        // Each call loads the queue from storage again, so it shows what the app has persisted.
        return new DetectionQueue(app).load();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
