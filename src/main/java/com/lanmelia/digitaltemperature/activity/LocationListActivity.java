/*
 * Lists the current location and the stored locations, deletes stored ones after a long press and
 * confirmation, and opens search to add more. Realm, the location manager and the LocationService
 * are created lazily by getters and shared by the adapter, the dialogs and onDestroy. A Realm
 * change listener refreshes the list when stored data changes. onCreate binds to the Play Store
 * billing service. Once it connects, BillingHelper's purchase check decides whether the banner ad
 * loads and whether adding a location opens search or the premium purchase flow.
 */
package com.lanmelia.digitaltemperature.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanmelia.digitaltemperature.LocationService;
import com.lanmelia.digitaltemperature.MainApplication;
import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.activity.adapter.LocationListAdapter;
import com.lanmelia.digitaltemperature.models.Location;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class LocationListActivity extends ListActivity {

    private final static String BILLING_TAG = "BillingTag";

    /**
     * Product id sent to getBuyIntent when search is not allowed without a purchase.
     */
    static final String PREMIUM_UPGRADE = "com.lanmelia.digitaltemperature.premium_upgrade";
    /**
     * Matched in onActivityResult to recognise the return from the purchase flow started in
     * onOptionsItemSelected.
     */
    private static final int PURCHASE_REQUEST_CODE = 10;

    private Realm realm;
    private LocationService locationService;
    private LocationManager locationManager;
    private LocationListAdapter locationListAdapter;
    private RealmChangeListener realmChangeListener;

    private AdView adView;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. shouldShowAds and
     * canOpenLocationSearch pass it to BillingHelper as it stands.
     */
    private IInAppBillingService billingService;

    /**
     * Ad setup waits for this callback because the purchase check goes through the bound service.
     */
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

    /**
     * Built on first use from the lazily obtained Realm and location manager. The adapter, the
     * delete dialog and later calls all share this one instance.
     */
    public LocationService getLocationService() {
        if (locationService == null) {
            locationService = new LocationService(getRealm(), getLocationManager());
        }
        return locationService;
    }

    public LocationManager getLocationManager() {
        if (locationManager == null) {
            MainApplication application = (MainApplication) getApplication();
            locationManager = application.getLocationManager();
        }
        return locationManager;
    }

    /**
     * Opens the default Realm once and reuses it until onDestroy closes it.
     */
    public Realm getRealm() {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a "List" screen view to the application's analytics tracker on every resume.
        registerPageView();
    }

    private void registerPageView() {
        MainApplication application = (MainApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();

        tracker.setScreenName("List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. Whether the banner goes depends only on asking
        // BillingHelper again.
        if (requestCode == PURCHASE_REQUEST_CODE) {
            // adView is null when ads were never set up or were already removed, so the banner is
            // removed at most once.
            if (!shouldShowAds() && adView != null) {
                ((ViewGroup)adView.getParent()).removeView(adView);
                adView = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_list);

        // Kept in a field so onDestroy can remove this exact listener.
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                locationListAdapter.notifyDataSetChanged();
            }
        };
        getRealm().addChangeListener(realmChangeListener);
        locationListAdapter = new LocationListAdapter(this, getLocationService());
        setListAdapter(locationListAdapter);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Permanent locations get an information dialog; every other location gets a
                // delete confirmation.
                final Location location = locationListAdapter.getItem(position);
                if (location.getPermanent()) {
                    showPermanentLocationDialog(location);
                } else {
                    confirmDelete(location);
                }
                // Returning true consumes the long press.
                return true;
            }
        });

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package makes the intent explicit, which service binding requires on newer
        // Android versions.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs from onServiceConnected. It loads the banner only when no purchase is reported, with
     * the emulator and one listed device set to receive test ads.
     */
    private void setupAdvertising() {
        if (shouldShowAds()) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
                    .addTestDevice("BBBC1A63B7C58F4C17CBA6CC292263E0")
                    .build();
            adView.loadAd(adRequest);
        }
    }

    private boolean shouldShowAds() {
        return !BillingHelper.hasPurchased(billingService, getPackageName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_location_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false when the purchase flow is started or fails, so the menu item is reported as
        // unhandled in those cases.
        boolean result = false;
        if (item.getItemId() == R.id.add_location_task) {

            if (canOpenLocationSearch()) {
                Intent intent = new Intent(this, SearchLocationActivity.class);
                startActivity(intent);
                result = true;
            }
            else {
                try {
                    // Billing API version 3, product type "inapp" and an empty developer payload.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            PREMIUM_UPGRADE, "inapp", "");
                    int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    // A non-zero code means no buy intent came back. The method logs it and
                    // returns true without starting anything.
                    if (responseCode != 0) {
                        Log.e(BILLING_TAG, "Unable to get the BuyIntent");
                        return true;
                    }

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Opens the Play purchase screen; its result arrives in onActivityResult with
                    // PURCHASE_REQUEST_CODE.
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
                } catch (RemoteException e) {
                    Log.e(BILLING_TAG, e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    Log.e(BILLING_TAG, e.getLocalizedMessage());
                    e.printStackTrace();
                } catch (Exception e){

                }
            }
        }
        return result;
    }

    /**
     * Without a purchase, search opens only while the list has fewer than two rows. The current
     * location always fills row 0. With no stored locations the count is 1, so search opens. With
     * one stored location the count is 2, so the purchase flow starts instead.
     */
    private boolean canOpenLocationSearch(){
        return BillingHelper.hasPurchased(billingService, getPackageName()) ||
                locationListAdapter.getCount() < 2;
    }

    private void showPermanentLocationDialog(Location location) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Unable to Delete")
                .setMessage(String.format("\"%s\" is permanent and cannot be deleted", location.getCityStateLabel()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Only non-permanent locations reach this dialog. Nothing is deleted unless the user taps yes.
     */
    private void confirmDelete(final Location location) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Confirm Delete")
                .setMessage(String.format("Are you sure you want to delete \"%s\"", location.getCityStateLabel()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the field directly; onCreate already set it through
                        // getLocationService when it built the adapter.
                        locationService.removeLocation(location);
                        // Refreshes the list right away, besides any refresh from the Realm change
                        // listener.
                        locationListAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before the Realm is closed. Then the billing binding made in
        // onCreate is released.
        getRealm().removeChangeListener(realmChangeListener);
        getRealm().close();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }
}
