package in.wolet.wolet_mobile.detection;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.alert.DetectionBridge;
import app.notifications.NotificationProcessor;

/**
 * Android's notification listener: hands every posted or removed notification to the bridge's
 * NotificationProcessor, or to its own one while the bridge is not attached.
 */
public class WoletNotificationListenerService extends NotificationListenerService {
    private NotificationProcessor ownProcessor;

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
        boolean isUpdate = false;
        for (StatusBarNotification active : showing()) {
            isUpdate |= active.getKey().equals(sbn.getKey());
        }
        processor().onNotificationPosted(sbn, isUpdate, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        processor().onNotificationRemoved(sbn);
    }

    @Override
    public void onListenerConnected() {
        DetectionBridge.listenerConnected = true;
        for (StatusBarNotification active : showing()) {
            processor().onNotificationPosted(active, false, false);
        }
    }

    @Override
    public void onListenerDisconnected() {
        DetectionBridge.listenerConnected = false;
    }
}
