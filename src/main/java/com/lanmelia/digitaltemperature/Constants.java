/*
 * Two string constants: the SharedPreferences file name and the boolean key MainActivity uses for
 * its interstitial flag.
 */
package com.lanmelia.digitaltemperature;

public class Constants {
    public static final String DEFAULT_PREFERENCES = "default";
    public static final String SHOW_INTERSTITIAL = "show_interstitial";
}
