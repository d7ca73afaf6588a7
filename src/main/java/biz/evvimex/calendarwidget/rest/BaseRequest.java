package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.util.Log;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Each request owns a single-thread executor, so getResult() runs off the caller's thread.
 */
public abstract class BaseRequest<T> {

    //region fields and params
    private static final String TAG = "BaseRequest";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private String mApiUrl;
    private String mToken;
    //endregion

    //region constructor and initializers

    BaseRequest(Context context, String apiPart) {
        // Context must be set first, because both initializers read preferences through it.
        this.context = context;
        // URL and token are read once here. Later preference changes do not reach an existing
        // request.
        initApiUrl(apiPart);
        initToken();
    }

    private void initApiUrl(String apiPart) {
        mApiUrl = baseApiUrl() + apiPart;
    }

    private void initToken() {
        mToken = SharedPrefsUtils.getString(getContext(), "auth-token");
    }

    private String baseApiUrl() {
        return SharedPrefsUtils.getString(context, "apiUrl");
    }
    //endregion

    //region interface methods

    public Future<T> submit() {
        // An exception thrown by getResult() reaches the caller as an ExecutionException from
        // Future.get().
        Future<T> future = executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                Log.i(TAG, "Api Url : " + mApiUrl);
                return getResult();
            }
        });
        // The worker thread ends once this one task is done.
        executor.shutdown();
        return future;
    }

    protected abstract T getResult();

    //endregion

    HttpURLConnection createUrlConnection() throws IOException {
        // Headers and method are set before any stream is opened, since HttpURLConnection rejects
        // them after connecting.
        HttpURLConnection connection = (HttpURLConnection) new URL(mApiUrl).openConnection();
        connection.setDoInput(true);
        // Enables the request body that subclasses write to getOutputStream().
        connection.setDoOutput(true);
        setRequestHeaders(connection);
        setRequestMethod(connection);
        return connection;
    }

    /**
     * Subclasses may override this and setRequestMethod to change headers or the default POST.
     */
    protected void setRequestHeaders(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        // The stored token is sent as-is as the whole Authorization value.
        urlConnection.setRequestProperty("Authorization", mToken);
    }

    protected void setRequestMethod(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setRequestMethod("POST");
    }

    protected Context getContext() {
        return context;
    }

//region Errors

    protected void saveRequestError(Context ctx, String options) {
        // Each call appends one entry to the stored list, so it grows with every failure.
        Log.i(TAG, "saveRequestError, options: " + options);

        // Create a Gson instance for JSON serialization and deserialization
        Gson gson = new Gson();

        // Initialize an empty ArrayList to store error entities
        ArrayList<ErrorEntity> list = new ArrayList<>();

        // Retrieve the current list of failed requests from SharedPreferences
        String currentEntities =
                SharedPrefsUtils.getString(ctx, "calendarWidgetFailedRequests");

        // If there are existing entities, deserialize them into the list
        if (currentEntities != null) {
            list = gson.fromJson(currentEntities,
                    new TypeToken<ArrayList<ErrorEntity>>() {
                    }.getType());
            // Gson returns null for empty JSON input, so an empty stored value starts a fresh
            // list.
            if (list == null) {
                list = new ArrayList<>();
            }
        }

        // Add a new ErrorEntity to the list using the provided options parameter
        list.add(new ErrorEntity(options));

        // Serialize the modified list back to a JSON string
        String itemsJson = gson.toJson(list);

        // Save the updated JSON string back to SharedPreferences
        SharedPrefsUtils.putString(ctx, "calendarWidgetFailedRequests", itemsJson);
    }

    // Inner class representing an error entity with a timestamp and options string
    private class ErrorEntity {
        // Timestamp of when the error occurred, set to the current time in milliseconds
        Long timeStamp = (new Date()).getTime();
        // Options related to the error, provided as a string
        String options;

        // Constructor to initialize the ErrorEntity with the given options string
        public ErrorEntity(String options) {
            this.options = options;
        }
    }

    //endregion
}
