/*
 * Delivers lifecycle events to its observers, in the order they were added.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventRegistry {
    private final List<Consumer<LifecycleEvent>> observers = new CopyOnWriteArrayList<>();

    public final void addObserver(Consumer<LifecycleEvent> observer) {
        this.observers.add(observer);
    }

    public final void dispatch(LifecycleEvent event) {
        for (Consumer<LifecycleEvent> observer : this.observers) {
            observer.accept(event);
        }
    }
}
