// Stand-in for Google Analytics v3's MapBuilder under its minified name "ak" (not served).
// b() = createAppView, a(category, action, label, value) = createEvent, a(key, value) = set, a() = build.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class ak {
    private final Map<String, String> map = new HashMap<String, String>();

    public static ak b() {
        return new ak().a("&t", "appview");
    }

    public static ak a(String category, String action, String label, Long value) {
        return new ak().a("&t", "event").a("&ec", category).a("&ea", action).a("&el", label)
                .a("&ev", value == null ? null : value.toString());
    }

    public ak a(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(map);
    }
}
