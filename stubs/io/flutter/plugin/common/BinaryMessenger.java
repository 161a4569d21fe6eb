// Stand-in for the Flutter embedding (not served by any registry): the messenger between the app
// and the Dart side. Messages travel as objects; no byte codec is needed here.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Registers the app's handler for messages that the Dart side sends on a channel (null removes it). */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message from the app to the Dart side of a channel. */
    void send(String channel, Object message);
}
