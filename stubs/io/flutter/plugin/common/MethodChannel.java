// Stand-in for the Flutter engine's method channel (a stand-in named in the README).
package io.flutter.plugin.common;

import app.payment.parse.PaymentSourceHandler;
import channel.MethodChannelHandler;

/**
 * Stand-in for the Flutter engine's method channel: a name and a codec on a messenger.
 * setMethodCallHandler registers the handler through the incoming-call adapter,
 * PaymentSourceHandler(channel, handler).
 */
public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void setMethodCallHandler(MethodChannelHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new PaymentSourceHandler(this, handler));
    }
}
