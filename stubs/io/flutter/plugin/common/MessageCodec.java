// Stand-in for the Flutter embedding: a channel's codec. Messages stay objects here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
