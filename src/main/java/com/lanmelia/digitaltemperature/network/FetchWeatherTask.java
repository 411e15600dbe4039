/*
 * Fetches the current temperature for one Location using the same enqueue-then-post pattern as the
 * location search, and tracks call state so callers can poll or cancel it. isExecuting, isCanceled
 * and cancel all work on the stored call, so they report false or do nothing until execute has
 * run. The volatile finished flag is written on the OkHttp thread and read by callers on other
 * threads. Replies parse into WeatherPayload, and the listener receives only the first current
 * condition.
 */
package com.lanmelia.digitaltemperature.network;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmelia.digitaltemperature.models.Location;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Fetches the weather for a given {@link com.lanmelia.digitaltemperature.models.Location}
 * object.  Only the current condition weather is fetched.  This is executed
 * asynchronously.  To use, construct a new instance of this task then
 * call {@link #execute(FetchWeatherTaskListener)}.
 *
 * @see com.lanmelia.digitaltemperature.models.Location
 */
public class FetchWeatherTask extends BaseNetworkTask {

    /**
     * Computed once when this class initializes, so it reflects whatever base URL ApiConstants
     * held at that moment.
     */
    public static final String WEATHER_URL = ApiConstants.BASE_WEATHER_URL + "weather.ashx";

    private final Location location;
    private final Handler handler;
    private final Gson gson;

    private Call call;
    private OkHttpClient client;
    // Set once the call has answered or failed; call.isExecuted() stays true from enqueue on.
    private volatile boolean finished;

    public FetchWeatherTask(Context context, Location location) {
        gson = new Gson();
        handler = new Handler(context.getMainLooper());
        this.location = location;
    }

    public OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * The client is read when execute calls getClient, so a replacement must be set before execute
     * to apply to that request.
     */
    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public void execute(final FetchWeatherTaskListener listener) {

        if (listener == null) {
            throw new InvalidParameterException("listener parameter cannot be null");
        }

        Request request = buildFetchRequest();
        call = getClient().newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, final IOException e) {
                // Set before posting, so isExecuting turns false as soon as the network side
                // finishes, even before the listener has run.
                finished = true;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // Any reply, successful or not, counts as finished.
                finished = true;

                if (!response.isSuccessful()) {
                    response.body().close();
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFailure(new IOException("Unexpected HTTP return value: " + response));
                        }
                    });
                    return;
                }

                final WeatherPayload payload = gson.fromJson(response.body().charStream(), WeatherPayload.class);
                response.body().close();

                handler.post(new Runnable() {
                    public void run() {
                        // getCurrentCondition yields null when current_condition is absent or
                        // empty, so the listener must accept a null payload.
                        listener.onSuccess(payload.getData().getCurrentCondition());
                    }
                });
            }
        });
    }

    private Request buildFetchRequest() {

        // The q value comes from the Location, and key and format match the search request's
        // parameters.
        HttpUrl httpURL = HttpUrl.parse(WEATHER_URL)
                .newBuilder()
                .addQueryParameter("format", "json")
                .addQueryParameter("fx", "no")
                .addQueryParameter("key", ApiConstants.API_KEY)
                .addQueryParameter("q", location.getTemperatureSearchParameter())
                .build();

        return new Request.Builder().url(httpURL).build();
    }

    /**
     * True from execute until a callback sets finished or the call is canceled; false before
     * execute because call is still null.
     */
    public boolean isExecuting() {
        if (call != null && !finished && !call.isCanceled()) {
            return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return call != null && call.isCanceled();
    }

    public void cancel() {
        // Cancels only while a call is in flight; after it has finished or was already canceled
        // this does nothing.
        if (call != null && isExecuting()) {
            call.cancel();
        }
    }

    /**
     * Listener for this async http task.  Will always operate on the UI thread.
     */
    public interface FetchWeatherTaskListener {
        public void onSuccess(WeatherData.CurrentCondition payload);
        public void onFailure(IOException e);
    }

    // INNER CLASSES

    private class WeatherPayload {
        /**
         * The reply's top-level data object, which wraps the current_condition list.
         */
        @SerializedName("data")
        private WeatherData data;

        public WeatherData getData() {
            return data;
        }
    }
}
