/*
 * Sets up what every Robolectric test needs and gives helpers to drive the app. host() starts
 * WeatherStub, grants network permissions, binds a BillingServiceStandIn and fixes a network
 * location; AppTest calls it before any activity is built. page() picks a pager page, and
 * answered() waits through await() for that page's weather by running the main looper. The start
 * test asserts nothing and only prints what page 0 shows.
 */
package com.lanmelia.digitaltemperature;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.lanmelia.digitaltemperature.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import weatherstub.WeatherStub;

/**
 * The start: Robolectric is the app's host here, and this class does the phone's part. Run it
 * with mvn -q test -Dtest=AppStart; the tests use its host() and await() too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Runs the weather stand-in, binds the billing stand-in to the intent the app binds, and sets
     * the last known network location: Paris, 11 C in the stand-in's data.
     */
    public static BillingServiceStandIn host() throws IOException {
        // Started first, so fetches made as soon as an activity is set up have a server to reach.
        WeatherStub.start();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // A new service on each host() call owns nothing, so each test starts unpaid.
        BillingServiceStandIn billing = new BillingServiceStandIn(application);
        bindBilling(billing);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        // The fix is stored only under NETWORK_PROVIDER; a lookup for another provider gets
        // nothing from this.
        shadowOf(application.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        return billing;
    }

    /** Binds this billing service to the intent that the app binds. */
    public static void bindBilling(IInAppBillingService.Stub billing) {
        // This action and package must equal the intent the app binds with, because Robolectric
        // matches the bind by intent; a later call with the same intent makes later binds get the
        // new service, which PremiumTest uses.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean await(BooleanSupplier condition) {
        // The deadline is wall-clock time because WeatherStub answers from a real socket; an
        // answer after 300 ms is seen on about the 15th pass of 20 ms sleeps.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            // Tasks posted to the main looper run only when this test thread idles it, so the
            // views update here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and false is returned, so a caller's assertTrue
                // fails instead of the loop running on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Swipes the pager to position and returns the view of its page. */
    public static View page(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Passing false skips the scroll animation, so the page is current at once.
        pager.setCurrentItem(position, false);
        // The pager exposes no page views, so the fragment is reached through the adapter's
        // instantiateItem.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    /** Whether the page's weather answer came (its status text went) in the time await gives. */
    public static boolean answered(View page) {
        // Gives false after await's ten seconds if the status text is still visible.
        return await(() -> page.findViewById(R.id.status_text).getVisibility() != View.VISIBLE);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws IOException {
        host();
        // setup() takes the activity through create, start and resume before page() reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = page(activity, 0);
        // The prefix is printed instead of failing, so the run still shows what the page held when
        // no answer came within ten seconds.
        System.out.println((answered(page) ? "" : "(no weather answer yet) ") + "page 0 of "
                + ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount() + ": "
                + text(page, R.id.area_text) + " " + text(page, R.id.temperature_text) + " "
                + text(page, R.id.unit_text));
    }
}
