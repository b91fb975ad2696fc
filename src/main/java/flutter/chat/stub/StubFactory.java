package flutter.chat.stub;

/**
 * The chat container's stub; the plugin does the set-up of the stub view itself.
 */
public final class StubFactory {
}
