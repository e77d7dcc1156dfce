// Stand-in for the Pushwoosh push-notification SDK (not served with this API): makes tag sets.
package com.pushwoosh.tags;

import java.util.Collections;

public final class Tags {

    private Tags() {
    }

    public static TagsBundle stringTag(String key, String value) {
        return new TagsBundle(Collections.<String, Object>singletonMap(key, value));
    }
}
