// Stand-in for the Flutter engine's binary messenger (a stand-in named in the README).
package A0;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Flutter engine's binary messenger: one handler per channel name. A message sent
 * on a channel goes to its handler, whichever side registered it; a channel without a handler
 * answers with a null reply, as the engine does.
 */
public final class d_2 {
    public final Map<String, I0.c_2> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, I0.c_2 handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, ByteBuffer message, h_2 reply) {
        I0.c_2 handler = handlers.get(channel);
        h_2 callback = reply != null ? reply : r -> { };
        if (handler == null) {
            callback.a(null);
            return;
        }
        try {
            handler.d(message, callback);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
