/* Stand-in for the ad listener (see AdView.java). */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
