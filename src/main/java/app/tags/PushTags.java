package app.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags to set on this device at the push service. A null value clears the tag.
 */
public class PushTags {

    private final Map<String, Object> tags = new HashMap<>();

    private PushTags() {
    }

    public static PushTags create(String key, String value) {
        PushTags pushTags = new PushTags();
        pushTags.tags.put(key, value);
        return pushTags;
    }

    public Map<String, Object> getTags() {
        return tags;
    }
}
