/*
 * Stores a searched location in Realm with area name as primary key, along with country, region
 * and coordinates. buildFromSearchLocation converts a search result by taking the first entry of
 * each name list. The search parameter and city/state label are computed from the stored fields on
 * every call.
 */
package com.lanmelia.digitaltemperature.models;

import com.lanmelia.digitaltemperature.network.FetchLocationsTask;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Locale;

/*
** RealmLocation is the location data class for use with the LocationService.  Each
** Location represents a place that we can search for a temperature.
 */

public class RealmLocation extends RealmObject implements Location{

    /**
     * As primary key, two search results whose first area name matches map to the same record key.
     */
    @PrimaryKey
    private String areaName;
    private String country;
    private String region;
    private double latitude;
    private double longitude;

    /**
     * Not persisted, and nothing in this class changes it, so getPermanent returns false.
     */
    @Ignore
    private boolean permanent = false;

    @Ignore
    private String temperatureSearchParameter;

    @Ignore
    private String cityStateLabel;

    public String getAreaName(){
        return areaName;
    }

    public void setAreaName(String areaName){
        this.areaName = areaName;
    }

    public String getCountry(){
        return country;
    }

    public void setCountry(String country){
        this.country = country;
    }

    public String getRegion(){
        return region;
    }

    public void setRegion(String region){
        this.region = region;
    }

    public double getLatitude(){
        return latitude;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }

    public double getLongitude(){
        return longitude;
    }

    public void setLongitude(double longitude){
        this.longitude = longitude;
    }

    @Override
    public Boolean getPermanent(){
        return permanent;
    }


    @Override
    public String getTemperatureSearchParameter(){
        // Coordinates with six decimals and a dot separator, e.g. 30.27 and -97.74 give
        // "30.270000,-97.740000".
        return String.format(Locale.US, "%1.6f,%1.6f", getLatitude(), getLongitude());
    }

    @Override
    public String getCityStateLabel() {
        // when area name and region name both have values, join them with a comma.
        StringBuilder sb = new StringBuilder();
        boolean hasValue = false;

        if (getAreaName().length() > 0){
            sb.append(getAreaName());
            hasValue = true;
        }

        // The separator is added only when both parts are present: "Austin" and "Texas" give
        // "Austin, Texas", an empty area gives "Texas", and an empty region gives "Austin".
        if (hasValue && getRegion().length() > 0){
            sb.append(", ");
        }

        if (getRegion().length() > 0){
            sb.append(getRegion());
        }

        return sb.toString();
    }

    public static RealmLocation buildFromSearchLocation(FetchLocationsTask.SearchLocation location){

        RealmLocation newLocation = new RealmLocation();
        // Each field takes the first entry of its list, or an empty string when the list is empty,
        // so the label logic above always sees non-null strings for built objects.
        newLocation.setAreaName(location.areaNames.size() > 0 ? location.areaNames.get(0).value : "");
        newLocation.setCountry(location.countries.size() > 0 ? location.countries.get(0).value : "");
        newLocation.setRegion(location.regions.size() > 0 ? location.regions.get(0).value : "");
        newLocation.setLatitude(location.latitude);
        newLocation.setLongitude(location.longitude);

        return newLocation;
    }
}
