/*
 * Stand-in for the Flutter embedding: the engine's messenger. The Dart side isn't there, so each
 * message sent is kept, in order, for it.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DartExecutor implements BinaryMessenger {

    private final List<String> channels = new CopyOnWriteArrayList<>();
    private final List<ByteBuffer> messages = new CopyOnWriteArrayList<>();

    @Override
    public void send(String channel, ByteBuffer message) {
        channels.add(channel);
        messages.add(message);
    }

    /** The messages kept for the Dart side, on the channel given. */
    public List<ByteBuffer> getSentMessages(String channel) {
        List<ByteBuffer> sent = new CopyOnWriteArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            if (channels.get(i).equals(channel)) {
                sent.add(messages.get(i));
            }
        }
        return sent;
    }
}
