/*
 * Robolectric tests of the location list and search screens on AppTest's host. Places go straight
 * into the Realm with store(). The screens are driven through their listeners, menu items and
 * dialogs. Each check reads rows from a list adapter, the started-activity queue or the main
 * pager, so an addition or deletion is checked on both screens. Temperatures asserted here are
 * WeatherStub's values per place, such as Sydney 24.0 and Berlin 6.0.
 */
package com.lanmelia.digitaltemperature;

import static com.lanmelia.digitaltemperature.AppStart.await;
import static com.lanmelia.digitaltemperature.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.lanmelia.digitaltemperature.activity.LocationListActivity;
import com.lanmelia.digitaltemperature.activity.MainActivity;
import com.lanmelia.digitaltemperature.activity.SearchLocationActivity;
import com.lanmelia.digitaltemperature.models.CurrentLocation;
import com.lanmelia.digitaltemperature.models.Location;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import weatherstub.WeatherStub;

/** The location list: opening it, its rows, delete, and search and add. */
public class LocationsTest extends AppTest {

    /** Each row of the list as "label | country". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no convertView, so it reads what the
            // adapter gives rather than what the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            // The current location's row has an empty country, which gives "Current Location | ".
            rows.add(text(row, R.id.location_name) + " | " + text(row, R.id.country_text_view));
        }
        return rows;
    }

    private static AlertDialog longPress(ListView list, int position) {
        // Calls the listener directly with no row view; the position doubles as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper before the caller checks the
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SearchLocationActivity openSearch(LocationListActivity list) {
        shadowOf(list).clickMenuItem(R.id.add_location_task);
        // The search screen is only recorded as started, so it is built here from that same
        // intent; building it through controller() also puts it on the teardown list.
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchLocationActivity.class.getName(), search.getComponent().getClassName());
        return controller(SearchLocationActivity.class, search).get();
    }

    @Test
    public void locationButtonShowsTheInterstitialOnceThenTheList() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(Constants.SHOW_INTERSTITIAL, true).commit();
        MainActivity activity = launch(MainActivity.class);
        View button = AppStart.page(activity, 0).findViewById(R.id.locationButton);

        // Each press must open the list and leave the flag false; the second press checks that a
        // flag already cleared still starts the list.
        for (int press = 0; press < 2; press++) {
            button.performClick();
            // The flag is read with a default of true, so a removed key also fails the check.
            assertFalse(preferences.getBoolean(Constants.SHOW_INTERSTITIAL, true));
            assertEquals(LocationListActivity.class.getName(), started(activity));
        }
    }

    @Test
    public void locationButtonOpensTheListBeforeBillingConnects() {
        // The bind action is made unbindable, so the app never gets a billing connection.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(Constants.SHOW_INTERSTITIAL, true).commit();
        MainActivity activity = launch(MainActivity.class);

        AppStart.page(activity, 0).findViewById(R.id.locationButton).performClick();
        assertEquals(LocationListActivity.class.getName(), started(activity));
        // The flag is read with a default of false here, so only a stored true passes: a press
        // made without billing must leave the flag as it was.
        assertTrue(preferences.getBoolean(Constants.SHOW_INTERSTITIAL, false));
    }

    @Test
    public void listShowsTheCurrentLocationThenEachPlace() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        store("Sydney", "New South Wales", "Australia", -33.8688, 151.2093);

        // The current location comes first, then the places in stored order; each label joins area
        // and region with a comma.
        assertEquals(List.of("Current Location | ", "Tokyo, Tokyo | Japan",
                "Sydney, New South Wales | Australia"), rows(launch(LocationListActivity.class).getListView()));
    }

    @Test
    public void longPressDeletesAStoredPlaceOnlyAfterYes() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        store("Sydney", "New South Wales", "Australia", -33.8688, 151.2093);
        store("Berlin", "Berlin", "Germany", 52.52, 13.405);
        MainActivity main = launch(MainActivity.class);
        // Main is launched and its page 2 answered before the list opens, so the later checks can
        // see main's pager change after a deletion made on the other screen.
        assertEquals("Sydney", text(answeredPage(main, 2), R.id.area_text));
        ListView list = launch(LocationListActivity.class).getListView();

        // Row 0 is the current location, which gets a dialog saying it cannot be deleted instead
        // of a confirmation.
        AlertDialog permanent = longPress(list, 0);
        assertEquals("Unable to Delete", shadowOf(permanent).getTitle());
        press(permanent, AlertDialog.BUTTON_POSITIVE);
        press(longPress(list, 2), AlertDialog.BUTTON_NEGATIVE);
        // Pressing the positive button on that dialog and the negative button on Sydney's
        // confirmation must both leave all four rows.
        assertEquals(4, rows(list).size());

        // Row 2 is Sydney: the current location comes first, then Tokyo, Sydney and Berlin.
        AlertDialog confirm = longPress(list, 2);
        assertEquals("Confirm Delete", shadowOf(confirm).getTitle());
        // The confirmation quotes the row's label, which is area and region.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("\"Sydney, New South Wales\""));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Current Location | ", "Tokyo, Tokyo | Japan", "Berlin, Berlin | Germany"), rows(list));
        // Three pages (current, Tokyo, Berlin) show that the deletion reached main's pager, and
        // page 2 now holds Berlin.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Tokyo", text(answeredPage(main, 1), R.id.area_text));
        assertEquals("Berlin", text(answeredPage(main, 2), R.id.area_text));
        assertEquals("6.0", text(answeredPage(main, 2), R.id.temperature_text));
    }

    @Test
    public void searchedPlaceIsStoredWhenTapped() {
        MainActivity main = launch(MainActivity.class);
        LocationListActivity list = launch(LocationListActivity.class);
        SearchLocationActivity search = openSearch(list);

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("syd", true);
        // The search answer comes from WeatherStub's socket, so the adapter is polled; "syd"
        // matches one place.
        assertTrue(await(() -> search.getListAdapter().getCount() > 0));
        assertEquals(List.of("Sydney, New South Wales | Australia"), rows(search.getListView()));
        // A click with a null view and id 0 is enough for the activity's listener, which must
        // store Sydney and finish.
        search.getListView().performItemClick(null, 0, 0);

        assertTrue(search.isFinishing());
        assertEquals(List.of("Current Location | ", "Sydney, New South Wales | Australia"), rows(list.getListView()));
        // Main's pager gets the place stored from the search screen without being launched again.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("24.0", text(answeredPage(main, 1), R.id.temperature_text));
    }

    @Test
    public void emptyAndFailedSearchesLeaveNoSpinner() {
        SearchLocationActivity search = openSearch(launch(LocationListActivity.class));
        SearchView searchView = (SearchView) search.findViewById(R.id.searchView);
        View spinner = search.findViewById(R.id.progress_view);

        searchView.setQuery("zzz", true);
        // The spinner shows as soon as the query is submitted, before any answer.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(await(() -> spinner.getVisibility() != View.VISIBLE));
        // "zzz" finds nothing, so the spinner goes away and the list stays empty.
        assertEquals(0, search.getListAdapter().getCount());

        // With WeatherStub stopped the request fails, and the spinner must still go away; the next
        // test's host() starts WeatherStub again.
        WeatherStub.stop();
        searchView.setQuery("paris", true);
        assertTrue(await(() -> spinner.getVisibility() != View.VISIBLE));
        assertEquals(0, search.getListAdapter().getCount());
    }

    @Test
    public void locationServiceListsTheCurrentLocationFirstAndFindsByAreaName() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        store("Sydney", "New South Wales", "Australia", -33.8688, 151.2093);
        // LocationService is built directly on the Realm and the LocationManager, with no
        // activity.
        LocationService service = new LocationService(Realm.getDefaultInstance(),
                RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));

        List<Location> locations = service.getLocations();
        // Position 0 is the CurrentLocation and the stored places follow, so Sydney, stored
        // second, is at position 2.
        assertTrue(locations.get(0) instanceof CurrentLocation);
        assertEquals("Sydney", service.getLocation(2).getAreaName());
        // The name "Current Location" finds the CurrentLocation object itself, not a stored place;
        // an unknown name gives null.
        assertSame(CurrentLocation.class, service.getLocationByAreaName("Current Location").getClass());
        assertEquals("Japan", service.getLocationByAreaName("Tokyo").getCountry());
        assertNull(service.getLocationByAreaName("Berlin"));
        // removeLocation refuses the current location: it returns false and the count stays 3.
        assertFalse(service.removeLocation(locations.get(0)));
        assertEquals(3, service.getLocationCount());
    }
}
