package app.alert;

import channel.EventCallback;

/** Hands one event to the Flutter side's sink; posted on the main handler. */
public final class ResultDispatcher implements Runnable {
    public final EventCallback sink;
    public final Object event;
    public final int variant;

    public ResultDispatcher(EventCallback sink, Object event, int variant) {
        this.sink = sink;
        this.event = event;
        this.variant = variant;
    }

    @Override
    public void run() {
        sink.success(event);
    }
}
