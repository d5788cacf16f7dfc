// Stand-in for Flutter's embedding (not served by Maven Central): a channel's messenger, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler of a channel's method calls; null takes it off. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The Dart side's way in: sends a method call on a channel to its handler, which answers reply. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
