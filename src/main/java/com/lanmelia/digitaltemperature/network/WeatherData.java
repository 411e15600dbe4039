/*
 * Gson model of the weather reply's data object: a current_condition list, whose first entry
 * carries the Celsius temperature.
 */
package com.lanmelia.digitaltemperature.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WeatherData {
    @SerializedName("current_condition")
    private List<CurrentCondition> currentConditions;

    public List<CurrentCondition> getCurrentConditions() {
        return currentConditions;
    }

    public CurrentCondition getCurrentCondition() {
        // Returns null for a missing or empty list instead of throwing.
        return (currentConditions == null || currentConditions.size() == 0) ? null : currentConditions.get(0);
    }

    public class CurrentCondition {
        /**
         * A reply without temp_C leaves this at 0.
         */
        @SerializedName("temp_C")
        private int temperature;

        public int getTemperature() {
            return temperature;
        }
    }
}
