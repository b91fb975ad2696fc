package hostapi

import bridge.ChatBottomContainerFlutterApi
import bridge.ChatBottomContainerHostApi
import flutter.chat.stub.StubFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * The chat container's host API: keeps the plugin binding, the Flutter API that gets the
 * keyboard heights, and the stub factory, made on first use.
 */
class HostApiImpl(
    @JvmField val binding: FlutterPlugin.FlutterPluginBinding,
    @JvmField val flutterApi: ChatBottomContainerFlutterApi,
) : ChatBottomContainerHostApi {
    @JvmField
    val factory: Lazy<StubFactory> = lazy { StubFactory() }
}
