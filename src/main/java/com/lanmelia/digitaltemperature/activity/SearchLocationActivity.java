/*
 * Searches for places by text and saves a chosen result as a stored location. Submitting a query
 * hides the keyboard, clears the list, shows the progress view as the list's empty view and runs a
 * FetchLocationsTask. The task's listener either fills the adapter or, on failure, only hides the
 * progress view. Tapping a result converts it to a RealmLocation, copies it into Realm in a write
 * transaction and finishes. The Realm is obtained lazily and closed in onDestroy.
 */
package com.lanmelia.digitaltemperature.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanmelia.digitaltemperature.MainApplication;
import com.lanmelia.digitaltemperature.R;
import com.lanmelia.digitaltemperature.activity.adapter.SearchLocationAdapter;
import com.lanmelia.digitaltemperature.models.RealmLocation;
import com.lanmelia.digitaltemperature.network.FetchLocationsTask;

import io.realm.Realm;

import java.io.IOException;
import java.util.List;

public class SearchLocationActivity extends ListActivity {

    private SearchView searchView;
    private SearchLocationAdapter adapter;
    private View progressView;
    /**
     * Opened lazily by getRealm or supplied through setRealm. onDestroy closes whichever instance
     * is held.
     */
    private Realm realm;

    @Override
    protected void onResume() {
        super.onResume();
        registerPageView();
    }

    /**
     * Sends a "Search" screen view to the application's analytics tracker on every resume.
     */
    private void registerPageView() {
        MainApplication application = (MainApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();

        tracker.setScreenName("Search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        adapter = new SearchLocationAdapter(this);
        setListAdapter(adapter);
        progressView = findViewById(R.id.progress_view);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the adapter's current search results.
                FetchLocationsTask.SearchLocation location = adapter.getItem(position);
                RealmLocation newLocation = RealmLocation.buildFromSearchLocation(location);
                // Realm accepts writes only inside a transaction, so the copy sits between begin
                // and commit.
                getRealm().beginTransaction();
                getRealm().copyToRealm(newLocation);
                getRealm().commitTransaction();
                // Finishing returns to the screen that opened search.
                finish();
            }
        });

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setSubmitButtonEnabled(true);
        // Keeps the field expanded and shows a submit button; searches start only from
        // onQueryTextSubmit.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard at once; SHOW_IMPLICIT is a request the system may decline.
        imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                Log.d("SearchLocationActivity", "Submit!Submit!Submit!");

                // The focused view supplies the window token needed to hide the keyboard. With no
                // focus, the keyboard is left as it is.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view
                            .getWindowToken(), 0);
                }

                // With the adapter cleared, the list shows progressView as its empty view until
                // results or a failure arrive.
                getListView().setEmptyView(progressView);
                adapter.clear();
                adapter.notifyDataSetChanged();
                FetchLocationsTask fetchTask = new FetchLocationsTask(
                        SearchLocationActivity.this,
                        query);
                fetchTask.execute(new FetchLocationsTask.FetchLocationsTaskListener() {
                    @Override
                    public void onFailure(IOException e) {
                        // On failure the list stays empty and shows neither progress nor results.
                        getListView().setEmptyView(null);
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(List<FetchLocationsTask.SearchLocation> locations) {
                        // Cleared again so that only this result set is shown.
                        adapter.clear();
                        adapter.addAll(locations);
                        adapter.notifyDataSetChanged();
                        getListView().setEmptyView(null);
                        progressView.setVisibility(View.GONE);
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the view's default handling; nothing is
                // searched until submit.
                return false;
            }
        });
    }

    public Realm getRealm() {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        return realm;
    }

    /**
     * Replaces the instance getRealm returns, including the one onDestroy closes.
     */
    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getRealm opens a Realm here even if no result was tapped, so there is always an instance
        // to close.
        getRealm().close();
    }
}
