/*
 * Pages through every location, current location first, with one LocationDisplayFragment per page,
 * and rebuilds pages when Realm data changes. It owns a Realm and a LocationService built in
 * onCreate and binds to the Play Store billing service. Once the service connects, a banner and an
 * interstitial ad load unless BillingHelper reports the premium purchase. showLocation, the
 * LocationLauncher callback, shows the interstitial when a stored flag allows it and clears that
 * flag on close. Otherwise it opens the location list.
 */
package com.lanmelia.digitaltemperature.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanmelia.digitaltemperature.Constants;
import com.lanmelia.digitaltemperature.LocationService;
import com.lanmelia.digitaltemperature.MainApplication;
import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.layout.LocationDisplayFragment;
import com.lanmelia.digitaltemperature.models.Location;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class MainActivity extends FragmentActivity implements
        LocationDisplayFragment.OnFragmentInteractionListener,
        LocationLauncher {

    private LocationService locationService;
    private Realm realm;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private RealmChangeListener realmChangeListener;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Null until onServiceConnected runs and again after a disconnect. shouldShowAds passes it to
     * BillingHelper as it stands.
     */
    private IInAppBillingService billingService;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            setupAdvertising();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Opened here and closed in onDestroy. The change listener and LocationService share this
        // instance.
        realm = Realm.getDefaultInstance();

        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                // Because getItemPosition returns POSITION_NONE, every page is rebuilt on each
                // Realm change.
                pagerAdapter.notifyDataSetChanged();
            }
        };
        realm.addChangeListener(realmChangeListener);

        LocationManager locationManager = getLocationManager();
        locationService = new LocationService(realm, locationManager);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new LocationDisplayPagerAdapter(getSupportFragmentManager(), locationService);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // Bound with an explicit package, as service binding requires; the ads wait for
        // onServiceConnected.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs from onServiceConnected, so the purchase check goes through a connected billing service
     * before any ad loads.
     */
    private void setupAdvertising() {
        if (shouldShowAds()) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
                    .addTestDevice("BBBC1A63B7C58F4C17CBA6CC292263E0")
                    .build();
            adView.loadAd(adRequest);

            // The interstitial reuses the banner's request, test devices included.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    // Closing the ad stores false under the flag, then calls showLocation again.
                    // That call finds the flag false and opens LocationListActivity.
                    SharedPreferences sharedPreferences = getSharedPreferences(Constants.DEFAULT_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(Constants.SHOW_INTERSTITIAL, false);
                    // commit writes synchronously, so the showLocation call just below already
                    // reads false.
                    editor.commit();

                    showLocation();
                }
            });
            interstitialAd.loadAd(adRequest);
        }
    }

    private LocationManager getLocationManager() {
        MainApplication application = (MainApplication) getApplication();
        return application.getLocationManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a purchase made on the list screen removes the banner when the
        // user returns here.
        checkAdvertising();
        registerPageView();
    }

    private void registerPageView() {
        MainApplication application = (MainApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();

        tracker.setScreenName("Main");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void checkAdvertising() {
        if (adView != null & !shouldShowAds()) {
            ((ViewGroup)adView.getParent()).removeView(adView);
            adView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.removeChangeListener(realmChangeListener);
        realm.close();
        // Releases the billing binding made in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void showLocation() {

        // Shown only when the stored flag is true, the user has not purchased and the ad has loaded.
        if (shouldShowInterstitial() && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Also reached before ads are set up, because interstitialAd is still null then.
            Intent intent = new Intent(this, LocationListActivity.class);
            startActivity(intent);
        }
    }

    private boolean shouldShowInterstitial() {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.DEFAULT_PREFERENCES, MODE_PRIVATE);
        // A missing key reads as false, so the interstitial appears only after true has been
        // stored under this key.
        boolean showInterstitial = sharedPreferences.getBoolean(Constants.SHOW_INTERSTITIAL, false);
        return showInterstitial && shouldShowAds();
    }

    private boolean shouldShowAds() {
        return !BillingHelper.hasPurchased(billingService, getPackageName());
    }

    /**
     * Maps each pager position to the location at the same index in LocationService, so page 0 is
     * always the current location.
     */
    private class LocationDisplayPagerAdapter extends FragmentStatePagerAdapter {

        private final LocationService locationService;

        public LocationDisplayPagerAdapter(FragmentManager supportFragmentManager, LocationService service) {
            super(supportFragmentManager);
            locationService = service;
        }

        @Override
        public Fragment getItem(int position) {
            Location location = locationService.getLocation(position);
            // Only the area name is passed to the fragment.
            return LocationDisplayFragment.newInstance(location.getAreaName());
        }

        @Override
        public int getCount() {
            // Recomputed from Realm on each call, so additions and deletions change the page
            // count.
            return locationService.getLocationCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is made again on a change, so none keeps a removed location.
            return POSITION_NONE;
        }
    }
}
