package in.wolet.wolet_mobile.detection;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import app.alert.DetectionBridge;
import app.notifications.NotificationProcessor;

/**
 * Android's notification listener: hands every posted or removed notification to the bridge's
 * NotificationProcessor, or to its own one while the bridge is not attached.
 */
public class WoletNotificationListenerService extends NotificationListenerService {
    private NotificationProcessor ownProcessor;
    /** Keys handed on (posted or caught up on connect) and not removed since. */
    private final Set<String> handedOver = new HashSet<>();

    private NotificationProcessor processor() {
        NotificationProcessor attached = DetectionBridge.pipelineState;
        if (attached != null) return attached;
        if (ownProcessor == null) ownProcessor = new NotificationProcessor(this);
        return ownProcessor;
    }

    /** The notifications showing now; none when the system won't tell. */
    private StatusBarNotification[] showing() {
        StatusBarNotification[] active = null;
        try {
            active = getActiveNotifications();
        } catch (RuntimeException ignored) {
            // not bound yet
        }
        return active != null ? active : new StatusBarNotification[0];
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Android lists a new notification as active before this call, so the list can't tell
        // a first post from an update; a key already handed on can.
        boolean isUpdate = !handedOver.add(sbn.getKey());
        processor().onNotificationPosted(sbn, isUpdate, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        handedOver.remove(sbn.getKey());
        processor().onNotificationRemoved(sbn);
    }

    @Override
    public void onListenerConnected() {
        DetectionBridge.listenerConnected = true;
        // Removals while disconnected never arrive: the keys showing now are the ones handed on.
        handedOver.clear();
        for (StatusBarNotification active : showing()) {
            handedOver.add(active.getKey());
            processor().onNotificationPosted(active, false, false);
        }
    }

    @Override
    public void onListenerDisconnected() {
        DetectionBridge.listenerConnected = false;
    }
}
