package in.wolet.wolet_mobile;

import android.app.Activity;
import android.os.Bundle;

import app.alert.AlertPackageFilter;
import app.alert.DetectionBridge;
import app.notifications.NotificationProcessor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;

/**
 * The start. Attaches the detection bridge as the Flutter host does: the bridge's state, the event
 * sink to the Dart side, and DetectionBridge.INSTANCE on a method channel of the host's messenger.
 */
public class MainActivity extends Activity {
    public static final String CHANNEL = "in.wolet/detection";
    public static final String EVENTS = "in.wolet/detection/events";

    /** The host's messenger, which the Dart side sends its calls through. */
    public final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DetectionBridge.appContext = getApplicationContext();
        DetectionBridge.prefs = new AlertPackageFilter(this);
        DetectionBridge.pipelineState = new NotificationProcessor(this);
        DetectionBridge.soundboxHolder = event -> messenger.send(EVENTS, JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(event), null);
        new MethodChannel(messenger, CHANNEL, JSONMethodCodec.INSTANCE).setMethodCallHandler(DetectionBridge.INSTANCE);
    }
}
