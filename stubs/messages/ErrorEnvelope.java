// Stand-in for a Flutter plugin's pigeon error envelope (the plugin is not served).
package messages;

public class ErrorEnvelope {
}
