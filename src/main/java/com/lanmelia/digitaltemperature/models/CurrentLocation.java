/*
 * Implements Location as the device's own position, reading coordinates from the network
 * provider's last known fix on every call instead of storing them. It reports fixed labels, empty
 * country and region, and counts as permanent.
 */
package com.lanmelia.digitaltemperature.models;

import android.location.LocationManager;

import java.util.Locale;

public class CurrentLocation implements Location{

    private LocationManager locationManager;

    public CurrentLocation(LocationManager locationManager){
        this.locationManager = locationManager;
    }

    @Override
    public String getAreaName(){
        return "Current Location";
    }

    @Override
    public String getCountry(){
        return "";
    }

    @Override
    public String getRegion(){
        return "";
    }

    @Override
    public double getLatitude(){

        android.location.Location latestLocation = getLatestLocation();
        // With no fix available the coordinate falls back to 0.0.
        return latestLocation == null? 0.0d : latestLocation.getLatitude();
    }

    private android.location.Location getLatestLocation(){
        // Returns a cached fix without requesting a new one, so the value may be stale.
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public double getLongitude(){

        android.location.Location latestLocation = getLatestLocation();
        return latestLocation == null? 0.0d : latestLocation.getLongitude();
    }

    @Override
    public Boolean getPermanent(){
        return true;
    }

    /*
     * Computes the search parameter that is used to execute the fetch temperature method, formatted as
     * latitude,longitude.
     * 
     * @return parameter for temperature search
     */
    @Override
    public String getTemperatureSearchParameter(){

        // Locale.US keeps the decimal point regardless of device locale, e.g. 51.5 and -0.12 give
        // "51.500000,-0.120000"; with no fix the result is "0.000000,0.000000".
        return String.format(Locale.US, "%1.6f,%1.6f", getLatitude(), getLongitude());
    }

    @Override
    public String getCityStateLabel(){
        return getAreaName();
    }

}
