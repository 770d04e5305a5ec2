/*
 * Looks up an address for one event from the GPS of its first media of type 1 and stores it
 * through SLLib.UpdateLocationOfExistingEvent. It reads its Context from LocationResolver and, on
 * any exception, raises LocationResolver.blockCount, which geocodeIfNeeded uses to stop starting
 * tasks.
 */
package net.bradetec.util;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.bradetec.lib.SLLib;
import net.bradetec.model.MemEvent;
import net.bradetec.model.MemMedia;

class ReverseGeocodeTask extends AsyncTask<MemEvent, Void, Void> {
    private MemEvent event;

    @Override
    protected Void doInBackground(MemEvent... params) {

        try {
            // Without a Context from LocationResolver.initialize or an event argument, the task
            // does nothing.
            if (LocationResolver.context != null &&
                    params != null &&
                    params.length != 0) {
                event = params[0];
            } else {
                return null;
            }

            // An event that already has a location is left alone; an empty location is set to null
            // before the lookup.
            if (event.location == null || event.location.isEmpty()) {
                event.location = null;
                ArrayList<MemMedia> medias = event.medias;
                if (medias == null) {
                    return null;
                }

                // first media of type 1
                MemMedia media = null;
                for (int i = 0 ; i < medias.size(); i++) {
                    MemMedia m = medias.get(i);
                    if (m.type == 1) {
                        media = medias.get(i);
                        break;
                    }
                }

                // This media can differ from the major media LocationResolver checked, so GPS
                // validity is tested again here.
                if (media != null && media.hasValidGPS()) {
                    Geocoder geocoder = new Geocoder(LocationResolver.context);
                    // At most one result is requested, and an IOException from the geocoder
                    // reaches the catch below as a failure; the address goes only to SLLib, not
                    // into event.location.
                    List<Address> results = geocoder.getFromLocation(media.latitude, media.longitude, 1);
                    if (results != null) {
                        Address addr = null;
                        for (int i = 0; i < results.size(); i++) {
                            addr = results.get(i);
                            if (addr != null) break;
                        }
                        if (addr != null) {
                            String address = DateFormatter.formatAddress(addr);
                            SLLib.UpdateLocationOfExistingEvent(event.getTime(), event.getHash(), address);
                        }

                    }
                    else {
                        Logger.warn(LocationResolver.TAG, "get gps data failed");
                    }
                }
            }


        } catch (Exception e) {
            Logger.warn(LocationResolver.TAG, "get gps data failed exception :" + e.getMessage());
            LocationResolver.blockCount++;
            // Using == stamps the time only when the count first reaches 10; tasks already queued
            // can push the count higher without moving the stamp.
            if (LocationResolver.blockCount == 10) {
                //set time stamp
                long current = System.currentTimeMillis();
                LocationResolver.lastBlockTime = current;
                Logger.debug(LocationResolver.TAG, "set first block time :" + current);
            }
        }
        return null;
    }
}
