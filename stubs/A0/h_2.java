// Stand-in for the Flutter engine's binary reply (a stand-in named in the README).
package A0;

import java.nio.ByteBuffer;

/** Stand-in for the Flutter engine's binary reply: receives the encoded reply, or null. */
public interface h_2 {
    void a(ByteBuffer reply);
}
