/*
 * Contract for anything that can hand a location to a LocationFetcher.LocationListener.
 */
package de.norlalin.htd.android.lib.location;

public interface LocationRequester {
        void deliverLocation(LocationFetcher.LocationListener locationListener);
}
