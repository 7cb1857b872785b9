// Stand-in for the Flutter engine's binary message handler (a stand-in named in the README).
package I0;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Stand-in for the Flutter engine's binary message handler. */
public interface c_2 {
    void d(ByteBuffer message, A0.h_2 reply) throws IOException;
}
