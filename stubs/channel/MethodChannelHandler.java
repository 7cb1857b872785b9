// Stand-in for the Flutter engine's method-call handler type (the host can't be had here; a stand-in named in the README).
package channel;

import core.MethodCallRequest;
import reply.MethodResult;

/** Stand-in for the Flutter engine's method-call handler type (the host can't be had here). */
public interface MethodChannelHandler {
    void onMethodCall(MethodCallRequest call, MethodResult result);
}
