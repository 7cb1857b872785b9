/*
 * A Runnable that turns one queued detection into a map and delivers it to a Flutter event sink
 * when it runs.
 */
package app.notifications;

import java.util.LinkedHashMap;
import java.util.Map;

import app.alert.DetectionBridge;
import app.detection.QueuedDetection;
import channel.EventCallback;

/** Sends a queued record to the Flutter side's sink as its diagnostics entry, "type": "detection". */
public final class DispatchTask implements Runnable {
    public final int variant;
    public final EventCallback sink;
    public final QueuedDetection record;

    public DispatchTask(int variant, EventCallback sink, QueuedDetection record) {
        this.variant = variant;
        this.sink = sink;
        this.record = record;
    }

    @Override
    public void run() {
        // The map is copied into a new LinkedHashMap, so adding the "type" key leaves the map from
        // recordToMap untouched and the keys keep their order.
        Map<String, Object> event = new LinkedHashMap<>(DetectionBridge.recordToMap(record));
        event.put("type", "detection");
        sink.success(event);
    }
}
