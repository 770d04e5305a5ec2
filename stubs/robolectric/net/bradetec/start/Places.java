package net.bradetec.start;

import android.location.Address;
import android.location.Geocoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoding service (an on-line one, out of reach here; Robolectric's answers each Geocoder
 * only what a test told that very instance): reverse geocoding answers with the known address nearest to
 * the point, within about 50 km. Use with {@code @Config(shadows = Places.class)}; a test adds the addresses.
 */
@Implements(Geocoder.class)
public class Places {
    private static final List<Address> known = new ArrayList<>();

    public static void add(Address address) {
        known.add(address);
    }

    @Resetter
    public static void reset() {
        known.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address nearest = null;
        double best = 0.5 * 0.5; // degrees squared
        for (Address a : known) {
            double d = (a.getLatitude() - latitude) * (a.getLatitude() - latitude)
                    + (a.getLongitude() - longitude) * (a.getLongitude() - longitude);
            if (d <= best) {
                best = d;
                nearest = a;
            }
        }
        return nearest == null || maxResults < 1 ? new ArrayList<Address>() : Collections.singletonList(nearest);
    }
}
