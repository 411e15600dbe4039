/*
 * Declares one no-argument callback for opening the location screen.
 */
package com.lanmelia.digitaltemperature.activity;

public interface LocationLauncher {
    void showLocation();
}
