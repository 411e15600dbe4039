package com.lanmelia.digitaltemperature;

import static com.lanmelia.digitaltemperature.AppStart.await;
import static com.lanmelia.digitaltemperature.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanmelia.digitaltemperature.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;

import weatherstub.WeatherStub;

/** Jobs J1 to J3: the temperature pages, refresh and units. */
public class TemperaturePagesTest extends AppTest {

    private static void assertPage(View page, String area, String temperature, String unit) {
        assertEquals(area, text(page, R.id.area_text));
        assertEquals(temperature, text(page, R.id.temperature_text));
        assertEquals(unit, text(page, R.id.unit_text));
    }

    @Test
    public void startShowsTheCurrentLocationWithItsTemperature() {
        MainActivity activity = launch(MainActivity.class);

        assertPage(answeredPage(activity, 0), "Current Location", "11.0", "C");
    }

    @Test
    public void eachStoredPlaceHasAPageWithItsTemperature() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        store("Sydney", "New South Wales", "Australia", -33.8688, 151.2093);
        MainActivity activity = launch(MainActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        assertEquals(3, pager.getAdapter().getCount());
        assertPage(answeredPage(activity, 1), "Tokyo", "14.0", "C");
        assertPage(answeredPage(activity, 2), "Sydney", "24.0", "C");
    }

    @Test
    public void refreshShowsTheNewTemperature() {
        store("Berlin", "Berlin", "Germany", 52.52, 13.405);
        MainActivity activity = launch(MainActivity.class);
        View page = answeredPage(activity, 1);
        assertEquals("6.0", text(page, R.id.temperature_text));

        WeatherStub.setTemperature("Berlin", 8);
        try {
            page.findViewById(R.id.refreshButton).performClick();
            assertEquals(View.VISIBLE, page.findViewById(R.id.status_text).getVisibility());
            assertPage(answeredPage(activity, 1), "Berlin", "8.0", "C");
        } finally {
            WeatherStub.setTemperature("Berlin", 6);
        }
    }

    @Test
    public void unitsSwitchEveryPageAndAreKept() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        MainActivity activity = launch(MainActivity.class);
        View tokyo = answeredPage(activity, 1);
        View current = answeredPage(activity, 0);

        current.findViewById(R.id.unitsButton).performClick();
        assertPage(current, "Current Location", "51.8", "F");
        assertPage(tokyo, "Tokyo", "57.2", "F");
        assertFalse(activity.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("USE_METRIC", true));

        assertPage(answeredPage(launch(MainActivity.class), 0), "Current Location", "51.8", "F");
        tokyo.findViewById(R.id.unitsButton).performClick();
        assertPage(current, "Current Location", "11.0", "C");
    }

    @Test
    public void failedOrEmptyWeatherAnswersCrashNothing() throws IOException {
        store("Nowhere", "", "", Double.NaN, Double.NaN);
        store("Vostok", "Antarctica", "Antarctica", -78.4645, 106.8339);
        MainActivity activity = launch(MainActivity.class);
        // An HTTP error (the stand-in answers 400 to a q that is no place) leaves the page waiting.
        await(() -> failures() >= 1);
        assertEquals(1, failures());
        View nowhere = AppStart.page(activity, 1);
        assertEquals("0.0", text(nowhere, R.id.temperature_text));
        assertEquals(View.VISIBLE, nowhere.findViewById(R.id.status_text).getVisibility());
        // No current condition in the answer: the page shows 0.
        assertPage(answeredPage(activity, 2), "Vostok", "0.0", "C");
        // The stand-in stopped: a refresh fails and the page keeps its temperature.
        View current = answeredPage(activity, 0);
        WeatherStub.stop();
        current.findViewById(R.id.refreshButton).performClick();
        await(() -> failures() >= 2);
        assertEquals(2, failures());
        assertPage(current, "Current Location", "11.0", "C");
    }

    private static int failures() {
        return ShadowLog.getLogsForTag("LocationDisplayFragment").size();
    }
}
