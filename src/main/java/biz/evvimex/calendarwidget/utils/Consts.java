/*
 * Holds shared string keys for parameters, the API URL and the auth token, plus a numeric item
 * limit of 500.
 */
package biz.evvimex.calendarwidget.utils;

public class Consts {
    public static final String CONTENT_TYPE_PARAM = "contentTypeParam";
    public static final String SORT_BY_PARAM = "sortByParam";
    public static final String OFFLINE_FOLDERS_PARAM = "offlineFoldersParam";
    public static final String OFFLINE_APPOINTMENTS_PARAM = "offlineAppointmentsParam";
    public static final String API_URL = "apiUrl";
    public static final String AUTH_TOKEN = "auth-token";
    public static final int ITEMS_LIMIT = 500;
}
