// Stand-in for media_kit_video's VideoOutput (the plugin is not served): deleteMethod is the static
// MediaKitAndroidHelper.deleteGlobalObjectRef(long), reference the JNI global ref it frees.
package mediakit;

import java.lang.reflect.Method;

public final class GlobalRefDeleter {
    public final Method deleteMethod;
    public final long reference;

    public GlobalRefDeleter(Method deleteMethod, long reference) {
        this.deleteMethod = deleteMethod;
        this.reference = reference;
    }
}
