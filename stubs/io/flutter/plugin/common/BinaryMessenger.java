// Stand-in for the Flutter engine's binary messenger (a stand-in named in the README).
package io.flutter.plugin.common;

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
public final class BinaryMessenger {
    /** Receives the messages sent on one channel. */
    public interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply) throws IOException;
    }

    /** Receives the encoded reply, or null. */
    public interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    public final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void send(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        BinaryReply callback = reply != null ? reply : r -> { };
        if (handler == null) {
            callback.reply(null);
            return;
        }
        try {
            handler.onMessage(message, callback);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
