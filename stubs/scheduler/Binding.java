// Stand-in for an unidentified scheduler binding (not served): the setup run before a client is
// bound, the handle of its task queue and the key it is registered under (null when it has none).
package scheduler;

import core.Handle;

public final class Binding {
    public final Runnable setup;
    public final Handle handle;
    private final Object key;

    public Binding(Runnable setup, Handle handle, Object key) {
        this.setup = setup;
        this.handle = handle;
        this.key = key;
    }

    public Object key() {
        return key;
    }
}
