/*
 * Shared base for the app's Robolectric test classes. The billing field holds the service host()
 * bound, so a test can own() products on it. The helpers build activities, read which activity was
 * started, put places into the Realm and wait for a page's answer. Activities built with
 * Robolectric.buildActivity directly are not on the teardown list and must be ended by the test
 * itself.
 */
package com.lanmelia.digitaltemperature;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.lanmelia.digitaltemperature.activity.MainActivity;
import com.lanmelia.digitaltemperature.models.RealmLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Each test starts from an empty Realm on the host of AppStart and ends the activities it launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BillingServiceStandIn billing;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        Realm realm = Realm.getDefaultInstance();
        // The rows are removed in one write transaction before host(), so a test's first launch
        // sees only the places it stores.
        realm.beginTransaction();
        for (RealmLocation location : realm.allObjects(RealmLocation.class)) {
            location.removeFromRealm();
        }
        realm.commitTransaction();
        billing = AppStart.host();
    }

    @After
    public void endActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Inserted at the front, so @After ends activities in reverse launch order; a search
        // screen is ended before the list that opened it.
        controllers.add(0, controller);
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> type) {
        // With a null intent, Robolectric supplies the default launch intent.
        return controller(type, null).get();
    }

    /** The class of the activity started next, or null for none (or the Play Store's buy flow). */
    protected static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next start;
        // LocationsTest relies on this when it presses the button twice.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    protected static void store(String areaName, String region, String country, double latitude, double longitude) {
        RealmLocation location = new RealmLocation();
        location.setAreaName(areaName);
        location.setRegion(region);
        location.setCountry(country);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Each call commits its own transaction, so places are stored in call order, which the
        // tests expect as the order of rows and pages.
        realm.copyToRealm(location);
        realm.commitTransaction();
    }

    /** The page's view once its weather answer came. */
    protected static View answeredPage(MainActivity activity, int position) {
        View page = AppStart.page(activity, position);
        // Fails the test here when no answer came within ten seconds, instead of later on a page
        // that still shows old text.
        assertTrue(AppStart.answered(page));
        return page;
    }
}
