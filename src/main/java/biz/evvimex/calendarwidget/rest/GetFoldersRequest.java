/*
 * Fetches calendar folders by posting view "appointment" to the getFolderList endpoint. It returns
 * the child folders and linked folders of the first root entry, each with folderColor filled in. A
 * 200 response is parsed and then cached as raw JSON under its own preference key. Error statuses,
 * other codes and exceptions fall back to reparsing that cache. The returned folders are what
 * FetchAppointmentsRequest uses to build its query and colors.
 */
package biz.evvimex.calendarwidget.rest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import biz.evvimex.calendarwidget.models.FolderModel;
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

public class GetFoldersRequest  extends BaseRequest<ArrayList<FolderModel>> {

    private final static  String TAG = "GetFoldersRequest";

    public GetFoldersRequest(Context context) {
        super(context, "/getFolderList");
    }

    @Override
    public ArrayList<FolderModel> getResult() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("view", "appointment");
            Log.i(TAG, "postData : " + postData);

            HttpURLConnection urlConnection = createUrlConnection();
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(postData.toString());
            wr.flush();

            int statusCode = urlConnection.getResponseCode();
            Log.i(TAG, "Server response, statusCode: " + statusCode);
            // Above 400, the error body is read only for logging, the request body is recorded as
            // a failed request, and the cached folders are returned.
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

                // getResultFromJson catches its own exceptions, so an unparsable body yields an
                // empty or partial list and is still written to the cache.
                ArrayList<FolderModel> result = new ArrayList<>(getResultFromJson(builder.toString()));
                saveOfflineResult(builder.toString());
                return result;
            }

            // Other statuses that are not 200, including exactly 400, skip both branches and use
            // the cache.
            return getOfflineResult();
        } catch (Exception ex) {
            // Connection and stream failures are recorded with the exception message and answered
            // from the cache.
            Log.i(TAG, "Request failed: " + ex.getLocalizedMessage());
            saveRequestError(getContext(), ex.getLocalizedMessage());
        }
        return getOfflineResult();
    }


    /**
     * Empty bodies are ignored, so the last non-empty response stays cached.
     */
    private void saveOfflineResult(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        SharedPrefsUtils.putString(getContext(), "offlineFoldersParam", response);
    }

    /**
     * Returns an empty list when nothing is cached; parse errors are handled inside
     * getResultFromJson.
     */
    private ArrayList<FolderModel> getOfflineResult() {
        final ArrayList<FolderModel> result = new ArrayList<>();
        String resultJson = SharedPrefsUtils.getString(getContext(), "offlineFoldersParam");
        if (TextUtils.isEmpty(resultJson)) return result;

        result.addAll(getResultFromJson(resultJson));
        return result;
    }

    /**
     * Reads only the first entry of the top-level "folder" array and flattens its children and
     * then its links into one list, without walking deeper levels. Any failure, such as a missing
     * or empty root array, is logged and returns whatever was collected so far, for example the
     * folders but not the links.
     */
    private  ArrayList<FolderModel> getResultFromJson(String json) {
        ArrayList<FolderModel> list = new ArrayList<>();
        try {
            Gson gson = new Gson();
            FoldersListResult folders = gson.fromJson(json, new TypeToken<FoldersListResult>() {
            }.getType());
            ArrayList<FolderModel> folderModels = folders.result.get(0).folders;
            if (folderModels != null && !folderModels.isEmpty()) {
                for (FolderModel folder : folderModels) {
                    folder.folderColor = FolderUtils.getColor(folder);
                }
                list.addAll(folderModels);
            }
            // Links are appended after the child folders, so callers see child folders first.
            ArrayList<FolderModel> links = folders.result.get(0).links;
            if (links != null && !links.isEmpty()) {
                for (FolderModel link : links) {
                    link.folderColor = FolderUtils.getColor(link);
                }
                list.addAll(links);
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }
}
