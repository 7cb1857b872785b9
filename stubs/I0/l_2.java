// Stand-in for the Flutter engine's method codec (a stand-in named in the README).
package I0;

import core.MethodCallRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Flutter engine's method codec: d decodes a call, g encodes an error with its
 * stack trace; the others encode and decode the rest of the envelopes.
 */
public interface l_2 {
    MethodCallRequest d(ByteBuffer message);

    ByteBuffer g(String errorMessage, String stackTrace);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** The decoded result of a success envelope; an error envelope throws IllegalStateException. */
    Object decodeEnvelope(ByteBuffer envelope);
}
