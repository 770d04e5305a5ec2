package net.bradetec.model;

import android.text.TextUtils;
import android.util.Pair;

/**
 * A stored address split into city, state and country; any part may be null.
 */
public class LocationInfo {
    public final String city, state, country;

    public LocationInfo(String city, String state, String country) {
        this.city = city;
        this.state = state;
        this.country = country;
    }

    /**
     * first = city (the state when no city is known), second = country, else the state; both
     * null when nothing is known.
     */
    public Pair<String, String> parseToShortNames() {
        String first = !TextUtils.isEmpty(city) ? city : emptyToNull(state);
        String second = !TextUtils.isEmpty(country) ? country : emptyToNull(state);
        if (first == null || first.equals(second)) {
            second = null;
        }
        return new Pair<String, String>(first, second);
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }
}
