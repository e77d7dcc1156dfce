// Stand-in for the Pushwoosh push-notification SDK (not served with this API). Plain: the one
// instance records that the app asked to register for push notifications and the tags it set,
// so both can be read back (isRegistered(), getTags()). Nothing is sent anywhere.
package com.pushwoosh;

import com.pushwoosh.tags.TagsBundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Pushwoosh {

    private static Pushwoosh instance;

    private boolean registered = false;
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();

    private Pushwoosh() {
    }

    public static synchronized Pushwoosh getInstance() {
        if (instance == null) {
            instance = new Pushwoosh();
        }
        return instance;
    }

    public synchronized void registerForPushNotifications() {
        registered = true;
    }

    /** Sets the given tags; tags not in the bundle keep their values. */
    public synchronized void setTags(TagsBundle bundle) {
        tags.putAll(bundle.getMap());
    }

    /** Stand-in accessor: whether registerForPushNotifications was called. */
    public synchronized boolean isRegistered() {
        return registered;
    }

    /** Stand-in accessor: the tags set so far, by name (the last value set for each). */
    public synchronized Map<String, Object> getTags() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(tags));
    }
}
