package com.lanmelia.digitaltemperature.network;

public interface ApiConstants {
    String API_KEY = "YOUR_API_KEY";
    String BASE_WEATHER_URL = "http://api2.worldweatheronline.com/premium/v1/";
}
