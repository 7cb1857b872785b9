// Stand-in for the Flutter engine's result of an incoming call (a stand-in named in the README).
package io.flutter.plugin.common;

import app.payment.parse.PaymentSourceHandler;
import reply.MethodResult;

/**
 * Stand-in for the Flutter engine's result of an incoming call: encodes the answer with the
 * channel's codec and hands it to the binary reply; not implemented is a null reply.
 */
public final class IncomingResult implements MethodResult {
    public final int variant;
    public final PaymentSourceHandler handler;
    public final BinaryMessenger.BinaryReply reply;

    public IncomingResult(int variant, PaymentSourceHandler handler, BinaryMessenger.BinaryReply reply) {
        this.variant = variant;
        this.handler = handler;
        this.reply = reply;
    }

    private MethodCodec codec() {
        return ((MethodChannel) handler.verifiedKeys).codec;
    }

    @Override
    public void success(Object result) {
        reply.reply(codec().encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.reply(codec().encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        reply.reply(null);
    }
}
