// Stand-in for the Flutter engine's method channel (a stand-in named in the README).
package I0;

import app.payment.parse.PaymentSourceHandler;
import channel.MethodChannelHandler;

/**
 * Stand-in for the Flutter engine's method channel: a name and a codec on a messenger. b(handler)
 * registers the handler through the incoming-call adapter, PaymentSourceHandler(channel, handler).
 */
public final class g_2 {
    public final A0.d_2 a;
    public final String b;
    public final l_2 c;

    public g_2(A0.d_2 messenger, String name, l_2 codec) {
        this.a = messenger;
        this.b = name;
        this.c = codec;
    }

    public void b(MethodChannelHandler handler) {
        a.setMessageHandler(b, handler == null ? null : new PaymentSourceHandler(this, handler));
    }
}
