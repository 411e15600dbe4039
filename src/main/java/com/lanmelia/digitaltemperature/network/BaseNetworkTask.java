/*
 * An empty base type: FetchWeatherTask extends it, FetchLocationsTask does not.
 */
package com.lanmelia.digitaltemperature.network;

public class BaseNetworkTask {
}
