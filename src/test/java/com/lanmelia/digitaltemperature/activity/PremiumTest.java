/*
 * Robolectric tests of the premium upgrade. Banners follow BillingHelper's answer, adding a place
 * once the free one is used goes through the buy intent, error answers start nothing, and each
 * screen sends an analytics screen view. Purchases are made by calling own() on a
 * BillingServiceStandIn bound with AppStart.bindBilling. A screen sees a purchase on resume or on
 * an activity result with request code 10. The class sits in the activity package, so it reads
 * MainActivity.serviceConnection directly.
 */
package com.lanmelia.digitaltemperature.activity;

import static com.lanmelia.digitaltemperature.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lanmelia.digitaltemperature.AppStart;
import com.lanmelia.digitaltemperature.AppTest;
import com.lanmelia.digitaltemperature.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The premium purchase, the banners and the screen views. */
public class PremiumTest extends AppTest {

    private static final String PACKAGE = "com.lanmelia.digitaltemperature";

    private static String banner(Activity activity) {
        TextView adView = (TextView) activity.findViewById(R.id.adView);
        return adView == null ? null : adView.getText().toString();
    }

    @Test
    public void bannersShowUntilThePurchaseCounts() {
        // Built directly rather than with launch(), so the test ends it itself and checks that it
        // unbinds.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Ad", banner(main.get()));
        assertEquals("Ad", banner(launch(LocationListActivity.class)));

        billing.own(LocationListActivity.PREMIUM_UPGRADE);
        // A pause and resume is enough for the screen to ask billing again and drop the banner.
        main.pause().resume();
        assertNull(banner(main.get()));

        main.pause().stop().destroy();
        // Destroy must unbind the same connection the activity bound with.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(main.get().serviceConnection));
    }

    @Test
    public void addWithTheFreePlaceUsedBuysPremiumFirst() {
        List<String> asked = new ArrayList<>();
        // The subclass records each buy request; both the field and the binding are replaced,
        // because host() bound the plain service.
        billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(apiVersion + " " + sku + " " + type);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        AppStart.bindBilling(billing);
        // One stored place uses the free place, so adding another one asks to buy.
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        LocationListActivity list = launch(LocationListActivity.class);

        shadowOf(list).clickMenuItem(R.id.add_location_task);
        assertEquals(List.of("3 " + LocationListActivity.PREMIUM_UPGRADE + " inapp"), asked);
        // The purchase starts as an intent sender for a result with code 10, not as an activity,
        // so started() sees nothing.
        assertEquals(10, shadowOf(list).getLastIntentSenderRequest().requestCode);
        assertNull(started(list));
        shadowOf(list).callOnActivityResult(10, Activity.RESULT_CANCELED, null);
        // A cancelled result keeps the banner.
        assertEquals("Ad", banner(list));

        billing.own(LocationListActivity.PREMIUM_UPGRADE);
        // With the product owned, an OK result for code 10 makes the screen check again and drop
        // the banner, and the add item then opens the search screen.
        shadowOf(list).callOnActivityResult(10, Activity.RESULT_OK, null);
        assertNull(banner(list));
        shadowOf(list).clickMenuItem(R.id.add_location_task);
        assertEquals(SearchLocationActivity.class.getName(), started(list));
    }

    @Test
    public void aBuyIntentErrorStartsNothing() {
        AppStart.bindBilling(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle answer = new Bundle();
                // A non-zero code must stop the flow, with no intent sender and no activity
                // started.
                answer.putInt("RESPONSE_CODE", 7);
                return answer;
            }
        });
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        LocationListActivity list = launch(LocationListActivity.class);

        shadowOf(list).clickMenuItem(R.id.add_location_task);
        assertNull(shadowOf(list).getLastIntentSenderRequest());
        assertNull(started(list));
        assertEquals("Ad", banner(list));
    }

    @Test
    public void onlyAnOkAnswerListingThePremiumProductIsAPurchase() {
        assertFalse(BillingHelper.hasPurchased(null, PACKAGE));
        assertFalse(BillingHelper.hasPurchased(billing, PACKAGE));
        // Owning some other product is not enough.
        billing.own(PACKAGE + ".other");
        assertFalse(BillingHelper.hasPurchased(billing, PACKAGE));
        billing.own(LocationListActivity.PREMIUM_UPGRADE);
        assertTrue(BillingHelper.hasPurchased(billing, PACKAGE));

        BillingServiceStandIn failing = new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
                // The list holds the premium product, but the code is non-zero, so the answer is
                // not counted.
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        };
        failing.own(LocationListActivity.PREMIUM_UPGRADE);
        assertFalse(BillingHelper.hasPurchased(failing, PACKAGE));
    }

    @Test
    public void eachScreenSendsItsScreenView() {
        // Dry run keeps hits from being sent; the loop below reads them from the GAv4 log instead.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        launch(MainActivity.class);
        launch(LocationListActivity.class);
        launch(SearchLocationActivity.class);

        for (String screen : List.of("Main", "List", "Search")) {
            // The comma after the name stops "Main" from matching a longer screen name that starts
            // with it.
            assertTrue(screen, await(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log ->
                    log.msg.contains("t=screenview") && log.msg.contains("cd=" + screen + ","))));
        }
    }
}
