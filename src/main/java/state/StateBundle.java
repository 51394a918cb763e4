package state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Named values a {@link app.persistence.Persistable} restores its state from.
 */
public class StateBundle implements Serializable {

    private final Map<String, Serializable> values = new HashMap<>();

    public void put(String key, Serializable value) {
        values.put(key, value);
    }

    public Serializable get(String key) {
        return values.get(key);
    }

}
