// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry):
// only the calls this plugin makes. The host that loads the plugin implements it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Marks the queue that a channel's handler runs on. */
    interface TaskQueue {}

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    TaskQueue makeBackgroundTaskQueue();

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);
}
