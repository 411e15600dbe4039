/*
 * Holds the API key and base URL that both fetch tasks build their request URLs from.
 */
package com.lanmelia.digitaltemperature.network;

public interface ApiConstants {
    String API_KEY = "YOUR_API_KEY";
    // The weather.url system property points the app at another server, such as the stand-in.
    String BASE_WEATHER_URL = System.getProperty("weather.url", "http://api2.worldweatheronline.com/premium/v1/");
}
