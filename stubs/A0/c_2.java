// Stand-in for the Flutter engine's channel-side handlers, chosen by variant (a stand-in named in the README).
package A0;

import channel.MethodChannelHandler;
import core.MethodCallRequest;
import reply.MethodResult;

/**
 * Stand-in for the Flutter engine's channel-side handlers, chosen by variant: 20 answers the
 * text-input channel ("TextInput." methods), 4 the localization channel ("Localization." methods),
 * any other variant is only a holder. Field e holds the platform-side handler that is set on it.
 */
public final class c_2 implements MethodChannelHandler {
    public final int variant;
    public final Object owner;
    public Object e;

    public c_2(int variant, Object owner) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCallRequest call, MethodResult result) {
        String prefix = variant == 20 ? "TextInput." : variant == 4 ? "Localization." : null;
        if (prefix != null && call.method() != null && call.method().startsWith(prefix)) {
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
