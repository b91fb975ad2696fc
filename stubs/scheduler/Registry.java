// Stand-in for an unidentified scheduler registry (not served): clients waiting to become active,
// active clients, and clients by key. Dispatching to a client runs its queue's waiting tasks.
package scheduler;

import app.tasks.TaskRunner;

import java.util.HashMap;
import java.util.HashSet;

public final class Registry {
    public final HashSet<Client> pending = new HashSet<>();
    public final HashSet<Client> active = new HashSet<>();
    public final HashMap<Object, Client> byKey = new HashMap<>();

    public void dispatch(Client client) {
        Binding binding = client.binding;
        if (binding != null && binding.handle != null) {
            new TaskRunner(binding.handle.queue, 10).run();
        }
    }
}
