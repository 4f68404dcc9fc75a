package endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app-wide string-keyed registry: one handler a name, answered by invoke; handlers may also
 * belong to a category, which lists them by their sort value, lowest first.
 */
public class EndpointManager {
    public interface Endpoint {
        Object invoke(Object param);
    }

    private static final class Entry {
        final String name;
        final String category;
        final int sort;
        final Endpoint endpoint;

        Entry(String name, String category, int sort, Endpoint endpoint) {
            this.name = name;
            this.category = category;
            this.sort = sort;
            this.endpoint = endpoint;
        }
    }

    private static final EndpointManager INSTANCE = new EndpointManager();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public static EndpointManager getInstance() {
        return INSTANCE;
    }

    public void register(String name, Endpoint endpoint) {
        registerInCategory(name, "", 0, endpoint);
    }

    public void registerInCategory(String name, String category, int sort, Endpoint endpoint) {
        entries.put(name, new Entry(name, category, sort, endpoint));
    }

    /** The named handler's answer, or null when none is registered. */
    public Object invoke(String name, Object param) {
        Entry entry = entries.get(name);
        return entry == null ? null : entry.endpoint.invoke(param);
    }

    /** The answers of the category's handlers, in sort order. */
    public List<Object> invokes(String category, Object param) {
        List<Entry> members = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.category.equals(category)) {
                members.add(entry);
            }
        }
        members.sort((a, b) -> a.sort != b.sort ? Integer.compare(a.sort, b.sort) : a.name.compareTo(b.name));
        List<Object> answers = new ArrayList<>();
        for (Entry entry : members) {
            answers.add(entry.endpoint.invoke(param));
        }
        return answers;
    }
}
