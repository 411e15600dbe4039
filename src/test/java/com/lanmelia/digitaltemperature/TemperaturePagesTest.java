/*
 * Robolectric tests of the main screen's pager. They cover one page per place with its WeatherStub
 * temperature, refresh, and the Celsius/Fahrenheit switch kept in preferences. They also cover a
 * comma-decimal locale, failed or empty weather answers, and the in-flight state and cancel of
 * FetchWeatherTask. Most tests store places, launch MainActivity, wait with answeredPage and then
 * read the page's area, temperature and unit texts.
 */
package com.lanmelia.digitaltemperature;

import static com.lanmelia.digitaltemperature.AppStart.await;
import static com.lanmelia.digitaltemperature.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanmelia.digitaltemperature.activity.MainActivity;
import com.lanmelia.digitaltemperature.models.RealmLocation;
import com.lanmelia.digitaltemperature.network.FetchWeatherTask;
import com.lanmelia.digitaltemperature.network.WeatherData;
import com.squareup.okhttp.OkHttpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import weatherstub.WeatherStub;

/** The temperature pages, refresh and units. */
public class TemperaturePagesTest extends AppTest {

    private static void assertPage(View page, String area, String temperature, String unit) {
        assertEquals(area, text(page, R.id.area_text));
        assertEquals(temperature, text(page, R.id.temperature_text));
        assertEquals(unit, text(page, R.id.unit_text));
    }

    @Test
    public void startShowsTheCurrentLocationWithItsTemperature() {
        MainActivity activity = launch(MainActivity.class);

        // 11.0 is WeatherStub's Celsius value for host()'s location, shown with one decimal.
        assertPage(answeredPage(activity, 0), "Current Location", "11.0", "C");
    }

    @Test
    public void eachStoredPlaceHasAPageWithItsTemperature() {
        store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
        store("Sydney", "New South Wales", "Australia", -33.8688, 151.2093);
        MainActivity activity = launch(MainActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Three pages: the current location plus the two stored places, in stored order.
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

        // Changing WeatherStub's value after the first answer shows that the refresh asks again;
        // the finally puts 6 back, because LocationsTest also expects Berlin at 6.0.
        WeatherStub.setTemperature("Berlin", 8);
        try {
            page.findViewById(R.id.refreshButton).performClick();
            // The status text shows again right after the click and stays until the new answer
            // comes.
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
        // Both pages are answered before the switch, so both have a temperature to convert.
        View current = answeredPage(activity, 0);

        current.findViewById(R.id.unitsButton).performClick();
        // Fahrenheit is C × 9/5 + 32, so 11 gives 51.8 and 14 gives 57.2; one press converts every
        // page, not only the one pressed.
        assertPage(current, "Current Location", "51.8", "F");
        assertPage(tokyo, "Tokyo", "57.2", "F");
        // The choice is kept as USE_METRIC false in the "default" preferences and read with a
        // default of true, so only a stored false passes.
        assertFalse(activity.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("USE_METRIC", true));

        // A new MainActivity starts in Fahrenheit from the stored choice; a press on another
        // page's button then switches every page back.
        assertPage(answeredPage(launch(MainActivity.class), 0), "Current Location", "51.8", "F");
        tokyo.findViewById(R.id.unitsButton).performClick();
        assertPage(current, "Current Location", "11.0", "C");
    }

    @Test
    public void commaDecimalLocaleStillAsksForEachPlace() {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so it is changed for this test only and
        // restored in the finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            store("Tokyo", "Tokyo", "Japan", 35.6762, 139.6503);
            MainActivity activity = launch(MainActivity.class);
            // The display follows the locale (11,0), while answeredPage shows that each place
            // still got a weather answer.
            assertPage(answeredPage(activity, 0), "Current Location", "11,0", "C");
            assertPage(answeredPage(activity, 1), "Tokyo", "14,0", "C");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedOrEmptyWeatherAnswersCrashNothing() {
        store("Nowhere", "", "", Double.NaN, Double.NaN);
        store("Vostok", "Antarctica", "Antarctica", -78.4645, 106.8339);
        MainActivity activity = launch(MainActivity.class);
        // An error in place of the data (the stand-in's answer to a q that is no place): the page shows 0.
        assertPage(answeredPage(activity, 1), "Nowhere", "0.0", "C");
        // No current condition in the answer: the page shows 0.
        assertPage(answeredPage(activity, 2), "Vostok", "0.0", "C");
        // The stand-in stopped: a refresh fails and the page keeps its temperature.
        View current = answeredPage(activity, 0);
        WeatherStub.stop();
        current.findViewById(R.id.refreshButton).performClick();
        // The result of await is not asserted: the exact count below fails if no failure or more
        // than one was logged.
        await(() -> failures() >= 1);
        assertEquals(1, failures());
        assertPage(current, "Current Location", "11.0", "C");
    }

    @Test
    public void aFetchIsExecutingUntilItIsCancelled() throws IOException {
        // A server that takes the request and never answers keeps the fetch in flight.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            OkHttpClient client = new OkHttpClient();
            // Every request from this client goes to that proxy, whatever the task's URL.
            client.setProxy(new Proxy(Proxy.Type.HTTP, silent.getLocalSocketAddress()));
            // A bare RealmLocation is enough, because no answer ever comes.
            FetchWeatherTask task = new FetchWeatherTask(RuntimeEnvironment.getApplication(), new RealmLocation());
            task.setClient(client);
            List<IOException> failures = new ArrayList<>();
            task.execute(new FetchWeatherTask.FetchWeatherTaskListener() {
                @Override
                public void onSuccess(WeatherData.CurrentCondition payload) {
                }

                @Override
                public void onFailure(IOException e) {
                    failures.add(e);
                }
            });

            assertTrue(task.isExecuting());
            // cancel() must end executing at once, and the listener must still get exactly one
            // failure.
            task.cancel();
            assertFalse(task.isExecuting());
            // await keeps idling the main looper until the listener holds the one IOException.
            assertTrue(await(() -> failures.size() == 1));
        }
    }

    @Test
    public void aFetchThatStopCancelsRunsAgainOnStart() throws IOException {
        // Until the screen stops, the weather port is a server that takes the request and never answers.
        WeatherStub.stop();
        ActivityController<MainActivity> main;
        // The port comes from the weather.url property; WeatherStub was stopped first so the port
        // is free to bind.
        try (ServerSocket silent = new ServerSocket(URI.create(System.getProperty("weather.url")).getPort(), 1,
                InetAddress.getLoopbackAddress())) {
            main = controller(MainActivity.class, null);
            // The visible status text shows the fetch is still in flight when the screen pauses
            // and stops.
            assertEquals(View.VISIBLE, AppStart.page(main.get(), 0).findViewById(R.id.status_text).getVisibility());
            // Stopping inside the try, while the socket is still open, means stop cancels a
            // pending fetch rather than one that already failed.
            main.pause().stop();
        }
        WeatherStub.start();
        // On start the cancelled fetch must be made again, and the answer then comes from the
        // restarted WeatherStub.
        main.start().resume();
        assertPage(answeredPage(main.get(), 0), "Current Location", "11.0", "C");
    }

    private static int failures() {
        // Counts log lines under the fragment's tag; the failure test expects one line for one
        // failed refresh.
        return ShadowLog.getLogsForTag("LocationDisplayFragment").size();
    }
}
