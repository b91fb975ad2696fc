// Stand-in for a Flutter plugin's pigeon error (the plugin is not served).
package messages;

public class PigeonError extends RuntimeException {
}
