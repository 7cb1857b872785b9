// Stand-in for the Flutter engine's method codec (a stand-in named in the README).
package io.flutter.plugin.common;

import core.MethodCallRequest;

import java.nio.ByteBuffer;

/** Stand-in for the Flutter engine's method codec: decodes calls and encodes their envelopes. */
public interface MethodCodec {
    MethodCallRequest decodeMethodCall(ByteBuffer message);

    /** An "error" envelope with the message and the stack trace. */
    ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorMessage, String stackTrace);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** The decoded result of a success envelope; an error envelope throws IllegalStateException. */
    Object decodeEnvelope(ByteBuffer envelope);
}
