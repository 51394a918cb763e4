/*
 * Looks up Persistable classes by string tag once they have been registered through chained
 * registerPersistable calls.
 */
package app.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps string keys to their {@link Persistable} classes.
 */
public final class PersistableRegistry {

    private final Map<String, Class<? extends Persistable>> persistableTypes = new HashMap<>();

    /**
     * Registering a tag that is already present replaces its earlier class.
     */
    public PersistableRegistry registerPersistable(String persistableTag, Class<? extends Persistable> persistableClass) {
        persistableTypes.put(persistableTag, persistableClass);
        return this;
    }

    public Class<? extends Persistable> getPersistableClass(String persistableTag) {

        // An unregistered tag raises an error instead of returning null, so every tag must be
        // registered before it is looked up.
        if (!persistableTypes.containsKey(persistableTag)) {
            throw new UnsupportedClassVersionError(
                    String.format("Cannot find Persistable type for '%s' key. Please, add it through 'registerPersistable' builder method.", persistableTag));
        }

        return persistableTypes.get(persistableTag);
    }
}
