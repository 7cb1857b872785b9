package in.wolet.wolet_mobile;

import android.app.Activity;
import android.os.Bundle;

import app.alert.AlertPackageFilter;
import app.alert.DetectionBridge;
import app.notifications.NotificationProcessor;

/**
 * The start. Attaches the detection bridge as the Flutter host does: the bridge's state, the event
 * sink to the Dart side, and DetectionBridge.INSTANCE on a method channel of the host's messenger.
 */
public class MainActivity extends Activity {
    public static final String CHANNEL = "in.wolet/detection";
    public static final String EVENTS = "in.wolet/detection/events";

    /** The host's messenger, which the Dart side sends its calls through. */
    public final A0.d_2 messenger = new A0.d_2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DetectionBridge.appContext = getApplicationContext();
        DetectionBridge.prefs = new AlertPackageFilter(this);
        DetectionBridge.pipelineState = new NotificationProcessor(this);
        DetectionBridge.soundboxHolder = event -> messenger.send(EVENTS, I0.i_2.b.encodeSuccessEnvelope(event), null);
        new I0.g_2(messenger, CHANNEL, I0.i_2.b).b(DetectionBridge.INSTANCE);
    }
}
