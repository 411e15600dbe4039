/*
 * Shows the current temperature for one stored location, found by the area name passed in the
 * fragment arguments. onAttach checks the host, onCreate loads the location through a lazily built
 * LocationService backed by Realm and the application's LocationManager, and onCreateView binds
 * the views, draws a placeholder and starts a FetchWeatherTask whose success callback stores the
 * condition and redraws. The Celsius/Fahrenheit choice lives in a shared preferences file that the
 * units button toggles and this fragment listens to. onStop cancels a running fetch, onStart
 * restarts a cancelled one, and onDestroy unregisters the listener and closes Realm.
 */
package com.lanmelia.digitaltemperature.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmelia.digitaltemperature.LocationService;
import com.lanmelia.digitaltemperature.MainApplication;
import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.activity.LocationLauncher;
import com.lanmelia.digitaltemperature.models.Location;
import com.lanmelia.digitaltemperature.network.FetchWeatherTask;
import com.lanmelia.digitaltemperature.network.WeatherData;

import io.realm.Realm;

import java.io.IOException;

/*
** A fragment representing a single temperature display for Location.
** <p/>
** Activities containing this fragment MUST implement OnFragmentInteractionListener
** to handle interaction events.
*/
public class LocationDisplayFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Private preferences file holding the unit choice; every instance of this fragment reads the
     * same file, so a toggle in one redraws all registered instances.
     */
    private static final String PREFS_NAME = "default";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String AREA_NAME = "areaName";
    private static final String USE_METRIC_KEY = "USE_METRIC";
    /**
     * With no stored choice the display starts in Celsius.
     */
    private static final boolean USE_METRIC_DEFAULT = true;

    /**
     * Built lazily by getLocationService; a service passed to setLocationService before onCreate
     * is the one used to look up the location.
     */
    private LocationService locationService;
    private OnFragmentInteractionListener mListener;

    /**
     * Resolved once in onCreate; it supplies the area label and is what each FetchWeatherTask
     * fetches for.
     */
    private Location location;
    /**
     * Null until the first successful fetch, during which the display shows 0.
     */
    private WeatherData.CurrentCondition currentCondition;
    private TextView areaView;
    private TextView temperatureView;
    private TextView statusView;
    private TextView unitsView;

    private SharedPreferences sharedPreferences;
    private Realm realm;
    private LocationManager locationManager;

    /*
    ** Asynchronous task for fetching temperature
     */
    private FetchWeatherTask task;

    /*
    ** Launcher used to show the locations screen
     */
    private LocationLauncher locationLauncher;

    /*
    ** Static constructor to create a new instance of LocationDisplayFragment for a Location
    */
    public static LocationDisplayFragment newInstance(String areaName){
        LocationDisplayFragment fragment = new LocationDisplayFragment();
        Bundle args = new Bundle();
        // Keeping the area name in the arguments bundle lets onCreate read it again when the
        // system recreates the fragment.
        args.putString(AREA_NAME, areaName);

        fragment.setArguments(args);
        return fragment;
    }

    /*
    ** Public constructor
     */
    public LocationDisplayFragment(){
    }

    /*
    ** Returns the handle to the shared preferences instance
     */
    public SharedPreferences getSharedPreferences(){

        if (sharedPreferences == null) {
            // Needs an attached activity; the first call happens in onCreate.
            sharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /*
    ** Simple helper method to refresh the current weather information on the screen
     */
    private void updateUIElements(){

        // Runs after the views are bound: from onCreateView, after a successful fetch, after a
        // unit toggle and on any preference change.
        areaView.setText(location.getAreaName());

        float temp = getCurrentTemperatureValue();
        if (! useMetricUnits()){
            // The raw value is shown as Celsius, so it is converted only for Fahrenheit, e.g. 20
            // becomes 9*20/5+32 = 68.0.
            temp = (((9f * temp) / 5) + 32);
        }

        // One decimal place, e.g. 68.0 or 20.0.
        temperatureView.setText(String.format("%1.1f", temp));
        unitsView.setText(getCurrentTemperatureUnit());
    }

    /*
    ** Method returns the current temperature unit in use by the display
     */
    private String getCurrentTemperatureUnit(){
        if (useMetricUnits()) return "C";
        return "F";
    }

    private boolean useMetricUnits(){
        // Read from preferences on every call, so the latest toggle is always used.
        return getSharedPreferences().getBoolean(USE_METRIC_KEY, USE_METRIC_DEFAULT);
    }

    /*
    ** Returns the current temperature value based on the state of the display.
    **
    ** @returns float - the current temperature, or 0 when no condition is loaded
     */
    private float getCurrentTemperatureValue(){

        // Before any fetch completes this yields 0, shown as 0.0 C or 32.0 F.
        if (currentCondition == null) return 0;
        return currentCondition.getTemperature();
    }

    /*
    ** Method to invoke when the fragment's view has been created
    */
    private void setupUIElementsFromView(View view){

        // Binds the fields that updateUIElements writes, so this must run before the first redraw.
        areaView = (TextView) view.findViewById(R.id.area_text);

        ImageButton fetchButton = (ImageButton) view.findViewById(R.id.refreshButton);
        fetchButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                fetchWeather();
            }
        });

        ImageButton unitsButton = (ImageButton) view.findViewById(R.id.unitsButton);
        unitsButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                boolean useMetric = useMetricUnits();

                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putBoolean(USE_METRIC_KEY, !useMetric);
                // commit writes synchronously and notifies registered listeners, including this
                // fragment, so onSharedPreferenceChanged redraws as well as the call below.
                editor.commit();

                updateUIElements();
            }
        });

        ImageButton locationButton = (ImageButton) view.findViewById(R.id.locationButton);
        locationButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // locationLauncher is the host activity, assigned in onAttach.
                locationLauncher.showLocation();
            }
        });

        temperatureView = (TextView) view.findViewById(R.id.temperature_text);
        statusView = (TextView) view.findViewById(R.id.status_text);
        unitsView = (TextView) view.findViewById(R.id.unit_text);

        TextView background = (TextView) view.findViewById(R.id.temperature_text_background);

        // The same asset font is applied to the temperature and the background text view so the
        // two line up.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"fonts/LED.Font.ttf");

        temperatureView.setTypeface(tf);
        background.setTypeface(tf);
    }

    /*
    ** Executes the call to the FetchWeatherTask asynchronous task class.  If the task is already executing,
    ** this method will simply return.
     */
    private void fetchWeather(){

        // verify if the task is already executing.
        if (task != null && task.isExecuting()) return;

        // The status text stays visible while the fetch runs and is hidden again in onSuccess.
        statusView.setVisibility(View.VISIBLE);

        // A fresh task is created per fetch; the guard above keeps at most one running for this
        // fragment.
        task = new FetchWeatherTask(getActivity(), location);
        task.execute(new FetchWeatherTask.FetchWeatherTaskListener() {
            @Override
            public void onFailure(IOException e) {
                // The failure is only logged; any previously loaded condition stays on screen.
                Log.e("LocationDisplayFragment", "fetch execution failure");
            }

            @Override
            public void onSuccess(WeatherData.CurrentCondition condition) {
                // The condition is stored before redrawing so getCurrentTemperatureValue reads the
                // new value.
                currentCondition = condition;
                statusView.setVisibility(View.INVISIBLE);
                updateUIElements();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.content.Context)
     *
     * Implementation of the onAttach() method to verify the Activity instance implementation
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if (!(context instanceof OnFragmentInteractionListener)){
            // A host that does not implement the interface is rejected at attach time.
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
        // The host must also be a LocationLauncher, or this cast throws ClassCastException.
        this.locationLauncher = (LocationLauncher) context;
    }

    /*
    ** (non-Javadoc)
    ** @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // evaluate the arguments passed to the fragment and load the location
        if (getArguments() != null){
            String areaName = getArguments().getString(AREA_NAME);
            // This first use of the service opens the Realm instance and fetches the
            // LocationManager.
            location = getLocationService().getLocationByAreaName(areaName);
        }

        // register for events related to shared preferences for unit of measurement
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /*
    ** (non-Javadoc)
    ** @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in onCreate; the Realm opened for the service is closed
        // here.
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getRealm().close();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     *
     * Implementation of the on create view method used to inflate the layout for this Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_location_display, container, false);
        setupUIElementsFromView(view);
        // Draws the placeholder temperature so the screen is filled before the fetch returns.
        updateUIElements();

        fetchWeather();
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // a fetch that onStop cancelled starts again
        if (task != null && task.isCanceled()) fetchWeather();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stops the fetch while the fragment is not visible; its cancelled state is what onStart
        // checks to restart it.
        if (task.isExecuting()) task.cancel();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*
    ** Returns the current location service for the Fragment instance
     */
    public LocationService getLocationService(){

        if (this.locationService == null){
            // Service and location lookups share this fragment's Realm instance.
            this.locationService = new LocationService(getRealm(), getLocationManager());
        }
        return locationService;
    }

    public void setLocationService(LocationService locationService){
        this.locationService = locationService;
    }

    /*
    ** Get the instance of the Realm database
     */
    private Realm getRealm(){

        if (realm == null){
            // Opened at most once per fragment and closed in onDestroy.
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    public LocationManager getLocationManager(){

        if (locationManager == null){
            MainApplication application = getMainApplication();
            locationManager = application.getLocationManager();
        }
        return locationManager;
    }

    private MainApplication getMainApplication(){
        // Assumes the application class is MainApplication; the cast fails otherwise.
        return (MainApplication) getActivity().getApplication();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Redraws on a change to any key in the file, not only the unit key.
        updateUIElements();
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
