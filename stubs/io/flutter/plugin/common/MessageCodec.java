// Stand-in for the Flutter embedding, which no registry serves: messages stay Java objects.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
