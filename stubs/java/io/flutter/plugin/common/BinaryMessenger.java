// Stand-in for the Flutter embedding's BinaryMessenger, written from the project's callers: it
// carries method calls as they are, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands a call to the handler set on the other side of channel; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets (or, with null, removes) the handler of this side's channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
