// Stand-in for an unidentified scheduler client (not served): the binding it has, and what runs
// once it is bound.
package scheduler;

public final class Client {
    public Binding binding;
    public final Runnable onBound;

    public Client(Runnable onBound) {
        this.onBound = onBound;
    }
}
