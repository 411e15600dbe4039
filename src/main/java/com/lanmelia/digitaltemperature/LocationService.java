/*
 * Builds the ordered list of locations the screens page through. The device's current location
 * always comes first, then every RealmLocation stored in Realm, in the order Realm returns them.
 * Count and position lookups rebuild that list on each call, so index 0 is always the current
 * location. Lookup by area name checks the current location before querying Realm. Removal deletes
 * only stored locations.
 */
package com.lanmelia.digitaltemperature;

import android.location.LocationManager;

import com.lanmelia.digitaltemperature.models.CurrentLocation;
import com.lanmelia.digitaltemperature.models.Location;
import com.lanmelia.digitaltemperature.models.RealmLocation;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class LocationService {

    private final Realm realm;
    private final LocationManager locationManager;

    private CurrentLocation currentLocation;

    public LocationService(Realm realm, LocationManager locationManager) {
        this.realm = realm;
        this.locationManager = locationManager;
        // Created once per service, so every list built here shares this same current-location
        // object at index 0.
        this.currentLocation = new CurrentLocation(locationManager);
    }

    public int getLocationCount() {
        return getLocations().size();
    }

    public Location getLocation(int position) {
        return getLocations().get(position);
    }

    /**
     * A new list on each call, so a count taken before a Realm change can differ from a later get
     * by position.
     */
    public ArrayList<Location> getLocations() {
        ArrayList<Location> allLocations = new ArrayList<>();
        allLocations.add(getCurrentLocation());
        allLocations.addAll(getStoredLocations());
        return allLocations;
    }

    private RealmResults<RealmLocation> getStoredLocations() {
        return realm.allObjects(RealmLocation.class);
    }

    private CurrentLocation getCurrentLocation() {
        return currentLocation;
    }

    public Location getLocationByAreaName(String areaName){
        // The current location wins when a stored location has the same area name. An unmatched
        // name gives findFirst's result for no match.
        return areaName.equals(getCurrentLocation().getAreaName()) ?
                getCurrentLocation() :
                realm.where(RealmLocation.class)
                        .equalTo("areaName", areaName)
                        .findFirst();
    }

    /**
     * Returns false and changes nothing for the current location or any other non-Realm location.
     */
    public boolean removeLocation(Location location) {
        boolean result = false;
        if (location instanceof RealmLocation) {
            RealmLocation realmLocation = (RealmLocation) location;
            realm.beginTransaction();
            realmLocation.removeFromRealm();
            realm.commitTransaction();
            result = true;
        }
        return result;
    }
}
