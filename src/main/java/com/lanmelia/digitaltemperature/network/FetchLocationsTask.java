/*
 * Runs a location search against the weather service's search endpoint on an OkHttp worker thread
 * and hands the result to a listener on the main thread. execute builds the query URL, enqueues
 * the call, and each callback path posts its listener call through a Handler bound to the main
 * looper. Successful bodies are parsed by Gson into nested payload classes, whose result list
 * becomes the listener's SearchLocation list. Non-2xx responses and I/O errors become onFailure,
 * and each SearchLocation formats its own display labels from the first entry of each name list.
 */
package com.lanmelia.digitaltemperature.network;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.List;

/**
 * Searches for locations based on a query string.  This is executed asynchronously.
 * To use, construct a new instance of this task,
 * then call {@link #execute(FetchLocationsTask.FetchLocationsTaskListener)}
 */
public class FetchLocationsTask {

    private final String query;
    private final Handler handler;
    private final Gson gson = new Gson();

    private Call call;
    private OkHttpClient client;


    public FetchLocationsTask(Context context, String query) {
        // Bound to the context's main looper, so every posted Runnable runs on the UI thread
        // whichever thread OkHttp calls back on.
        this.handler = new Handler(context.getMainLooper());
        this.query = query;
    }

    public void execute(final FetchLocationsTaskListener listener) {

        if (listener == null) {
            throw new InvalidParameterException("listener parameter cannot be null");
        }

        Request request = buildFetchRequest();
        call = getClient().newCall(request);
        // enqueue returns at once and the callbacks run on an OkHttp thread, which is why every
        // listener call below is wrapped in handler.post.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, final IOException e) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {

                if (!response.isSuccessful()) {
                    // Nothing reads this body, so it is closed here to release the connection
                    // before reporting failure.
                    response.body().close();
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFailure(new IOException("Unexpected HTTP return value: " + response));
                        }
                    });
                    return;
                }

                // Gson reads straight from the stream, and the body is closed only after parsing
                // ends; JSON keys absent from the reply leave the matching fields null.
                final LocationSearchPayload payload = gson.fromJson(response.body().charStream(), LocationSearchPayload.class);
                response.body().close();

                handler.post(new Runnable() {
                    public void run() {
                        // With no match the service sends an error and no search_api section.
                        listener.onSuccess(payload.searchApi == null
                                ? Collections.<SearchLocation>emptyList() : payload.searchApi.locations);
                    }
                });
            }
        });
    }

    private Request buildFetchRequest() {

        // The path is joined by plain concatenation, so the base URL must end with a slash: a base
        // ending in v1/ gives v1/search.ashx.
        String endpoint = String.format("%s%s", ApiConstants.BASE_WEATHER_URL, "search.ashx");
        // addQueryParameter percent-encodes the user's query, so spaces or commas in it stay
        // inside the query value.
        HttpUrl httpURL = HttpUrl.parse(endpoint)
                .newBuilder()
                .addQueryParameter("format", "json")
                .addQueryParameter("key", ApiConstants.API_KEY)
                .addQueryParameter("query", query)
                .build();

        return new Request.Builder().url(httpURL).build();
    }

    /**
     * Created lazily on first use and then reused for later calls on this task.
     */
    public OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }


    /**
     * Listener for this async http task.  Will always operate on the UI thread.
     */
    public interface FetchLocationsTaskListener {
        public void onSuccess(List<SearchLocation> locations);
        public void onFailure(IOException e);
    }

    /**
     * Mirrors the reply's shape, a search_api object holding a result array; Gson fills these
     * private inner classes by reflection.
     */
    private class LocationSearchPayload {
        @SerializedName("search_api")
        SearchApi searchApi;

        private class SearchApi {
            @SerializedName("result")
            List<SearchLocation> locations;
        }
    }

    /**
     * Each name field is a JSON array of objects carrying one value string, so only the first
     * entry is used for labels.
     */
    public class SearchLocation {
        @SerializedName("areaName")
        public List<Value> areaNames;
        @SerializedName("country")
        public List<Value> countries;
        @SerializedName("region")
        public List<Value> regions;

        public double latitude;
        public double longitude;

        /**
         * Joins the first area name and first region with ", " only when both exist, e.g. area
         * Springfield and region Ohio give "Springfield, Ohio", region alone gives "Ohio", and
         * neither gives "". Both lists must be non-null.
         */
        public String getCityStateLabel() {
            StringBuilder stringBuilder = new StringBuilder();
            boolean hasAreaName = false;
            if (areaNames.size() > 0) {
                stringBuilder.append(areaNames.get(0).value);
                hasAreaName = true;
            }
            if (hasAreaName && regions.size() > 0) {
                stringBuilder.append(", ");
            }
            if (regions.size() > 0) {
                stringBuilder.append(regions.get(0).value);
            }
            return stringBuilder.toString();
        }

        /**
         * Returns the first country's value, or "" when the list is empty; the list itself must be
         * non-null.
         */
        public String getCountryLabel() {
            return (countries.size() > 0) ? countries.get(0).value : "";
        }
    }

    public class Value {
        public String value;
    }
}
