// Stand-in for the Flutter engine's result of an incoming call (a stand-in named in the README).
package H0;

import app.payment.parse.PaymentSourceHandler;
import reply.MethodResult;

/**
 * Stand-in for the Flutter engine's result of an incoming call: encodes the answer with the
 * channel's codec and hands it to the binary reply; not implemented is a null reply.
 */
public final class n_2 implements MethodResult {
    public final int a;
    public final PaymentSourceHandler b;
    public final A0.h_2 c;

    public n_2(int variant, PaymentSourceHandler handler, A0.h_2 reply) {
        this.a = variant;
        this.b = handler;
        this.c = reply;
    }

    private I0.l_2 codec() {
        return ((I0.g_2) b.verifiedKeys).c;
    }

    @Override
    public void success(Object result) {
        c.a(codec().encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        c.a(codec().encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        c.a(null);
    }
}
