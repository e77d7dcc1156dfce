// Stand-in for the Pushwoosh push-notification SDK (not served with this API): a set of tags for
// the device, made by Tags.
package com.pushwoosh.tags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagsBundle {

    private final Map<String, Object> tags;

    TagsBundle(Map<String, Object> tags) {
        this.tags = new LinkedHashMap<String, Object>(tags);
    }

    /** The tags, by name. */
    public Map<String, Object> getMap() {
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
