package messaging;

import io.socket.emitter.Emitter;

/**
 * Callback types for handlers attached to the signalling socket.
 */
public final class SocketEmitter {

    private SocketEmitter() {
    }

    public interface MessageCallback extends Emitter.Listener {
    }
}
