/*
 * Stand-in for the calendar server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * holds the folders and appointments its caller adds and answers the two requests the widgets make
 * (POST /getFolderList and POST /searchRequest) from them. Used by the tests and the example only.
 */
package calendarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarServer {
    private final String token;
    private final JSONObject root = new JSONObject();
    private final List<JSONObject> appointments = new ArrayList<>();
    private HttpServer server;

    public CalendarServer(String token) throws JSONException {
        this.token = token;
        root.put("id", "1").put("name", "USER_ROOT").put("folder", new JSONArray()).put("link", new JSONArray());
    }

    /**
     * A calendar under the root. A null rgb leaves the colour to the numbered color.
     */
    public synchronized void addFolder(String id, String name, boolean checked, int color, String rgb) throws JSONException {
        root.getJSONArray("folder").put(folder(id, name, checked, color, rgb));
    }

    /**
     * A calendar shared by another account (zid) with its own id there (rid). Its appointments
     * name it as "zid:rid".
     */
    public synchronized void addLink(String id, String name, boolean checked, String rgb, String zid, int rid) throws JSONException {
        root.getJSONArray("link").put(folder(id, name, checked, 0, rgb).put("zid", zid).put("rid", rid).put("owner", zid));
    }

    /**
     * One appointment in folderId ("zid:rid" for a shared calendar), with one instance per start
     * time in epoch milliseconds.
     */
    public synchronized void addAppointment(String uid, String invId, String name, String folderId, long duration, boolean allDay, long... starts) throws JSONException {
        JSONArray instances = new JSONArray();
        for (long start : starts) {
            instances.put(new JSONObject().put("s", start));
        }
        appointments.add(new JSONObject().put("uid", uid).put("invId", invId).put("name", name).put("l", folderId)
                .put("dur", duration).put("allDay", allDay).put("inst", instances));
    }

    /**
     * Listens on a free port of 127.0.0.1 and returns the base URL to store as "apiUrl".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getFolderList", exchange -> handle(exchange, false));
        server.createContext("/searchRequest", exchange -> handle(exchange, true));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject folder(String id, String name, boolean checked, int color, String rgb) throws JSONException {
        JSONObject folder = new JSONObject().put("id", id).put("name", name).put("f", checked ? "#" : "").put("color", color);
        return rgb == null ? folder : folder.put("rgb", rgb);
    }

    private void handle(HttpExchange exchange, boolean search) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = "{\"error\":\"unauthorized\"}";
            } else if (search) {
                body = search(request).toString();
            } else {
                body = new JSONObject().put("folder", new JSONArray().put(root)).toString();
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The appointments of the folders named in "inid:A OR inid:B", each with only its instances
     * that start within calExpandInstStart..calExpandInstEnd, at most "limit" of them.
     */
    private synchronized JSONObject search(JSONObject request) throws JSONException {
        List<String> folderIds = new ArrayList<>();
        for (String term : Arrays.asList(request.getString("query").split(" OR "))) {
            String id = term.trim().replaceFirst("^inid:", "");
            folderIds.add(id);
            JSONObject link = findLink(id);
            if (link != null) {
                folderIds.add(link.getString("zid") + ":" + link.getInt("rid"));
            }
        }
        long start = Long.parseLong(request.getString("calExpandInstStart"));
        long end = Long.parseLong(request.getString("calExpandInstEnd"));
        int limit = request.optInt("limit", Integer.MAX_VALUE);
        JSONArray found = new JSONArray();
        for (JSONObject appointment : appointments) {
            if (found.length() >= limit || !folderIds.contains(appointment.getString("l"))) {
                continue;
            }
            JSONArray instances = new JSONArray();
            JSONArray all = appointment.getJSONArray("inst");
            for (int i = 0; i < all.length(); i++) {
                long s = all.getJSONObject(i).getLong("s");
                if (s >= start && s <= end) {
                    instances.put(all.getJSONObject(i));
                }
            }
            if (instances.length() > 0) {
                found.put(new JSONObject(appointment.toString()).put("inst", instances));
            }
        }
        return new JSONObject().put("appt", found);
    }

    private JSONObject findLink(String id) throws JSONException {
        JSONArray links = root.getJSONArray("link");
        for (int i = 0; i < links.length(); i++) {
            if (links.getJSONObject(i).getString("id").equals(id)) {
                return links.getJSONObject(i);
            }
        }
        return null;
    }
}
