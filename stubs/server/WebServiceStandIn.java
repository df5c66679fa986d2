// Stand-in for the app's web service (JsonServicePage.aspx?type=N), written from the app's callers:
// a small HTTP server on 127.0.0.1. The lists (types 3, 7, 4) come from web-service-data.json
// beside it; users (types 1, 2) and calls (type 6) live in memory. The registration code that the
// real service sends by SMS is printed on System.out.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceStandIn {
    private static String url;
    private static JSONObject data;
    private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private static final List<JSONObject> calls = new ArrayList<JSONObject>();
    private static final Random random = new Random();

    public static void main(String[] args) {
        System.out.println(start());
    }

    /** Starts the server once and returns the base URL the app appends the type value to. */
    public static synchronized String start() {
        if (url == null) {
            try {
                data = new JSONObject(new String(WebServiceStandIn.class.getResourceAsStream("/server/web-service-data.json").readAllBytes(), StandardCharsets.UTF_8));
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/JsonServicePage.aspx", WebServiceStandIn::handle);
                server.start();
                url = "http://127.0.0.1:" + server.getAddress().getPort() + "/JsonServicePage.aspx?type=";
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> query = new HashMap<String, String>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            answer(query.get("type"), query, body, reply);
        } catch (Exception e) {
            reply = new JSONObject();
            status(reply, false, e.toString());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void answer(String type, Map<String, String> query, JSONObject body, JSONObject reply) throws Exception {
        if ("3".equals(type) || "7".equals(type) || "4".equals(type)) {
            JSONArray list = "3".equals(type) ? data.getJSONArray("cellProviders")
                    : "7".equals(type) ? data.getJSONArray("providers")
                    : data.getJSONObject("packages").optJSONArray(query.get("CellProviderID"));
            reply.put("Data", new JSONObject().put("list", list == null ? new JSONArray() : list));
            status(reply, true, "");
        } else if ("1".equals(type)) {
            JSONObject user = users.get(query.get("UserId"));
            if (user == null) {
                status(reply, false, "Unknown user");
                return;
            }
            reply.put("Data", new JSONObject().put("UserId", user.getInt("UserId"))
                    .put("CoderRegister", user.getString("CoderRegister")).put("IsRegister", user.getBoolean("IsRegister")));
            status(reply, true, user.getBoolean("IsRegister") ? "" : "The code was not confirmed");
        } else if ("2".equals(type)) {
            int id = body.optInt("UserID");
            JSONObject user = users.get(String.valueOf(id));
            if (id <= 0) {
                id = users.size() + 1;
                user = new JSONObject().put("UserId", id).put("CoderRegister", String.format("%04d", random.nextInt(10000))).put("IsRegister", false);
                users.put(String.valueOf(id), user);
                System.out.println("SMS to " + body.optString("Phone") + ": registration code " + user.getString("CoderRegister") + " (UserId " + id + ")");
            } else if (user == null) {
                status(reply, false, "Unknown user");
                return;
            } else if (body.has("CodeRegister")) {
                if (!body.getString("CodeRegister").equals(user.getString("CoderRegister"))) {
                    status(reply, false, "Wrong code");
                    return;
                }
                user.put("IsRegister", true);
            }
            for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                String key = keys.next();
                user.put(key, body.get(key));
            }
            reply.put("Data", new JSONObject().put("UserId", id));
            status(reply, true, "");
        } else if ("6".equals(type)) {
            JSONArray collection = body.getJSONObject("Calls").getJSONArray("Collection");
            JSONArray ids = new JSONArray();
            for (int i = 0; i < collection.length(); i++) {
                calls.add(collection.getJSONObject(i));
                ids.put(calls.size());
            }
            reply.put("ServerIds", ids);
            status(reply, true, "");
        } else {
            status(reply, false, "Unknown type " + type);
        }
    }

    private static void status(JSONObject reply, boolean isSucceed, String errorMessage) {
        try {
            reply.put("Status", new JSONObject().put("IsSucceed", isSucceed).put("ErrorMessage", errorMessage));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
