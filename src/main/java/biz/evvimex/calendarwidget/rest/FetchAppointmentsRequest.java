/*
 * Posts a search for appointment instances in a date range, limited to checked folders, and
 * returns the parsed list. getQuery builds the filter from existFolders, and getResult sends it
 * through BaseRequest's POST connection. On HTTP 200 it parses the body with getResultFromJson and
 * caches the raw JSON in shared preferences. On other statuses or any exception it falls back to
 * getOfflineResult, which reparses that cache. Each appointment's colorHash comes from the folder
 * in existFolders whose id matches its folderId.
 */
package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.utils.Consts;
import biz.evvimex.calendarwidget.utils.FolderUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class FetchAppointmentsRequest extends BaseRequest<ArrayList<Appointment>> {
    private final static  String TAG = "FetchAppointmentsRequest";
    /**
     * Used both to build the query and to color appointments; a null list makes getQuery throw,
     * which sends getResult into its catch and then to the cache.
     */
    private final ArrayList<FolderModel> existFolders;
    private final long startDate;
    private final long endDate;

    public FetchAppointmentsRequest(Context context, long startDate, long endDate, ArrayList<FolderModel> existFolders) {
        super(context, "/searchRequest");
        this.startDate = startDate;
        this.endDate = endDate;
        this.existFolders = existFolders;
    }

    @Override
    public ArrayList<Appointment> getResult() {
        try {
            String query = getQuery();
            // With no checked folder there is nothing to search: the cache is overwritten with an
            // empty string, so later offline reads give an empty list rather than old
            // appointments.
            if (TextUtils.isEmpty(query)) {
                saveOfflineResult("");
                return new ArrayList<>();
            }

            // Both bounds are sent as strings; for example, startDate 0 and endDate 0 send
            // calExpandInstStart "0" and calExpandInstEnd "86399999".
            JSONObject postData = new JSONObject();
            // end of range extended to the last millisecond of the end day
            postData.put("calExpandInstEnd", String.valueOf(endDate + 86399999L));
            postData.put("calExpandInstStart", String.valueOf(startDate));
            // Only the first ITEMS_LIMIT matches from offset 0 are requested, and no further pages
            // are fetched.
            postData.put("limit", Consts.ITEMS_LIMIT);
            postData.put("offset", 0);
            postData.put("query", query);
            postData.put("sortBy", "none");
            postData.put("types", "appointment");
            Log.i(TAG, "postData : " + postData);


            // Writing the body and then asking for the status code sends the request with the JSON
            // and Authorization headers that BaseRequest sets.
            HttpURLConnection urlConnection = createUrlConnection();
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(postData.toString());
            wr.flush();

            int statusCode = urlConnection.getResponseCode();
            Log.i(TAG, "Server response, statusCode: " + statusCode);
            // Above 400, the error body is read only for logging and the request body is recorded
            // through saveRequestError. A status of exactly 400, or any other code that is not
            // 200, skips both branches.
            if (statusCode > 400) {
                Log.i(TAG, "Server errorResponse: " + urlConnection.getResponseMessage());
                String s;
                BufferedReader errorBreader = new BufferedReader(
                        new InputStreamReader(urlConnection.getErrorStream())
                );
                StringBuffer errorResponse = new StringBuffer();
                while ((s = errorBreader.readLine()) != null) errorResponse.append(s);
                errorBreader.close();
                Log.i(TAG, "Server error errorResponse: " + errorResponse.toString());
                saveRequestError(getContext(), postData.toString());
            }
            else if (HttpURLConnection.HTTP_OK == statusCode) {
                StringBuilder builder = new StringBuilder();
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }
                is.close();
                Log.i(TAG, "Server RESPONCE: " + builder.toString());

                // Parsing comes before caching, so a body that Gson cannot parse throws into the
                // catch and is not cached, and the earlier copy stays.
                ArrayList<Appointment> appointments = new ArrayList<>(getResultFromJson(builder.toString()));
                saveOfflineResult(builder.toString());
                return appointments;
            }

            // Reached after an error status or an unhandled code; the cached appointments are
            // returned instead of an empty list.
            return getOfflineResult();
        } catch (Exception ex) {
            // Network, stream and parse failures are recorded with the exception message and
            // answered from the cache.
            Log.i(TAG, "Request failed: " + ex.getLocalizedMessage());
            saveRequestError(getContext(), ex.getLocalizedMessage());
        }
        return getOfflineResult();
    }

    /**
     * Joins the ids of checked folders with " OR ", so checked ids 10 and 12 give "inid:10 OR
     * inid:12". The trailing four-character separator is cut off, and no checked folder gives an
     * empty string.
     */
    private String getQuery() {
        StringBuilder result = new StringBuilder();
        for (FolderModel folder : existFolders) {
            if (folder.isChecked()) {
                result.append("inid:").append(folder.id).append(" OR ");
            }
        }

        return TextUtils.isEmpty(result.toString()) ? "" : result.substring(0, result.length() - 4);
    }

    /**
     * Unlike the folder cache, an empty string is stored here, which clears the cached
     * appointments; only null is skipped.
     */
    private void saveOfflineResult(String response) {
        if (response == null) return;
        SharedPrefsUtils.putString(getContext(), "offlineAppointmentsParam", response);
    }

    /**
     * Returns an empty list when nothing is cached or when the cached JSON fails to parse.
     */
    private ArrayList<Appointment> getOfflineResult() {
        final ArrayList<Appointment> result = new ArrayList<>();
        String resultJson = SharedPrefsUtils.getString(getContext(), "offlineAppointmentsParam");
        if (TextUtils.isEmpty(resultJson)) return result;

        try {
            result.addAll(getResultFromJson(resultJson));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the "appt" array; a missing or empty array gives an empty list. Colors are looked up
     * in the current existFolders, so cached appointments are recolored on every read.
     */
    private ArrayList<Appointment> getResultFromJson(String json) {
        ArrayList<Appointment> result = new ArrayList<>();
        Gson gson = new Gson();
        AppointmentsResult appointmentsResult = gson.fromJson(json, new TypeToken<AppointmentsResult>() {
        }.getType());

        ArrayList<Appointment> appointments = appointmentsResult.appointments;
        if (appointments == null || appointments.isEmpty()) return result;

        for (Appointment appointment : appointments) {
            appointment.colorHash = FolderUtils.getFolderColorById(appointment.folderId, existFolders);
        }
        result.addAll(appointments);

        return result;
    }
}
