// Stand-in for LiteBans' litebans.api.Events: listeners told of punishments added and removed.
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Events {
    private static final Events INSTANCE = new Events();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private Events() { }

    public static Events get() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    /** Called by the stand-in plug-in after it has written the entry. */
    public void added(Entry entry) {
        for (Listener listener : listeners) listener.entryAdded(entry);
    }

    /** Called by the stand-in plug-in after it has lifted the entry. */
    public void removed(Entry entry) {
        for (Listener listener : listeners) listener.entryRemoved(entry);
    }

    /** Forgets every listener, when LiteBans disables. */
    public void clear() {
        listeners.clear();
    }

    /** Override the events wanted. */
    public abstract static class Listener {
        public void entryAdded(Entry entry) { }
        public void entryRemoved(Entry entry) { }
    }
}
