// Stand-in for the Flutter engine's BasicMessageChannel: a named channel on a BinaryMessenger
// whose messages and replies pass through a MessageCodec.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null, taskQueue);
            return;
        }
        // A handler that throws lets the exception out here, whereas Flutter's channel catches it,
        // logs it and replies with null.
        messenger.setMessageHandler(name, (message, binaryReply) ->
                handler.onMessage(codec.decodeMessage(message), reply -> binaryReply.reply(codec.encodeMessage(reply))),
                taskQueue);
    }
}
