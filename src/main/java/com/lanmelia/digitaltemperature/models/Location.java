/*
 * Common contract for places whose temperature can be fetched, implemented by both the device's
 * current position and stored locations.
 */
package com.lanmelia.digitaltemperature.models;

/*
** Location is an interface that defines the shared methods that would need to be implemented for all
** location implementations.
 */
public interface Location{

    String getAreaName();

    String getCountry();

    String getRegion();

    double getLatitude();

    double getLongitude();

    Boolean getPermanent();

    String getTemperatureSearchParameter();

    String getCityStateLabel();
}
