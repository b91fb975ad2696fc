// Stand-in for a Flutter plugin's pigeon error wrapper (the plugin is not served).
package errors;

import messages.PigeonError;

public interface ErrorWrapper {
    Object wrapError(PigeonError error);
}
