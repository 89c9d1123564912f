package consoleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the console's server, for tests and runs. It listens on 127.0.0.1 only, keeps one
 * location's state in memory (loaded from stubs/server/console-data.json or a given file) and
 * computes every answer from that state and the request. The app's uris are served over http at
 * baseUrl(); the Pushy SDK's enterprise API (/register, /devices/auth) over https at pushyUrl(),
 * since the SDK opens its connections as HttpsURLConnection. Its self-signed certificate is made
 * by the JDK's keytool; clients trust it through sslSocketFactory().
 */
public class ConsoleServer {

    private static SSLContext sslContext;

    private final JSONObject data;
    private final HttpServer http;
    private final HttpsServer https;
    /** Pushy device tokens issued here, with their auth keys. */
    private final Map<String, String> pushyDevices = new HashMap<>();
    private String deviceId = "";

    private ConsoleServer(int port, JSONObject data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        http.createContext("/", this::handleApp);
        https.createContext("/", this::handlePushy);
    }

    public static ConsoleServer start(int port, File dataFileOrNull) {
        try {
            File file = dataFileOrNull != null ? dataFileOrNull : new File("stubs/server/console-data.json");
            ConsoleServer server = new ConsoleServer(port, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            server.http.start();
            server.https.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Console server stand-in did not start", e);
        }
    }

    /** Starts the server: args are the port and, optionally, the data file. */
    public static void main(String[] args) {
        ConsoleServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println(server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** For Pushy.setEnterpriseConfig. */
    public String pushyUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Trusts this server's certificate, e.g. for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory sslSocketFactory() {
        return sslContext.getSocketFactory();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public synchronized JSONObject order(int id) {
        return find(data.optJSONArray("Orders"), String.valueOf(id));
    }

    public synchronized JSONObject store() {
        return data.optJSONObject("Store");
    }

    public synchronized JSONArray shutOffs(boolean delivery) {
        return data.optJSONArray(delivery ? "DeliveryShutOffs" : "ShutOffs");
    }

    public synchronized JSONArray menu() {
        return data.optJSONArray("categories");
    }

    /** The deviceId the last /App/LocationDetails carried, "" before any. */
    public synchronized String deviceId() {
        return deviceId;
    }

    private void handleApp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = "Basic " + Base64.getEncoder().encodeToString((data.optString("LocationId") + ":" + data.optString("LocationKey")).getBytes(StandardCharsets.UTF_8));
        if (path.equals("/Content/KitchenHub.apk")) {
            // AppUpdater downloads it without the Authorization header.
            reply(exchange, 200, "application/vnd.android.package-archive", apk());
        } else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 403, null, null);
        } else {
            Object answer;
            try {
                answer = answer(path, query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                answer = e;
            }
            if (answer instanceof JSONObject) {
                reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, answer == null ? 404 : 500, "text/plain", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * The uris of RequestRules. An order, menu entry or shut-off id comes as the last part of the
     * path (/App/AcknowledgeOrder/5001) or as the "id" parameter.
     */
    private synchronized JSONObject answer(String path, Map<String, String> q) throws JSONException {
        String[] parts = path.split("/");
        String name = path.startsWith("/App/") ? parts[2] : path;
        String id = parts.length > 3 ? parts[3] : q.get("id");
        JSONObject store = store();
        switch (name) {
            case "/version":
                return new JSONObject().put("Version", data.getString("Version"));
            case "LocationDetails":
                if (q.containsKey("deviceId")) {
                    deviceId = q.get("deviceId");
                }
                return new JSONObject(store.toString())
                        .put("IsAcceptingCarryOutOrdersNow", store.getBoolean("IsAcceptingCarryOutOrders") && !shutNow("ShutOffs"))
                        .put("IsAcceptingDeliveryOrdersNow", store.getBoolean("IsAcceptingDeliveryOrders") && !shutNow("ShutOffs") && !shutNow("DeliveryShutOffs"));
            case "HasNewOrders":
                JSONArray orders = data.getJSONArray("Orders");
                boolean hasNew = false;
                for (int i = 0; i < orders.length(); i++) {
                    hasNew |= !q.containsKey("lastOrderTicks") || orders.getJSONObject(i).getLong("OrderTicks") > Long.parseLong(q.get("lastOrderTicks"));
                }
                return new JSONObject().put("HasNewOrders", hasNew);
            case "Orders":
                // Without a date, every order; with date=M/d/yyyy (the launcher's order date), that day's.
                JSONArray all = data.getJSONArray("Orders");
                JSONArray day = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    String ordered = all.getJSONObject(i).getString("LocationOrderDate");
                    if (!q.containsKey("date") || sameDay(q.get("date"), ordered)) {
                        day.put(all.getJSONObject(i));
                    }
                }
                return new JSONObject().put("Orders", day);
            case "GetReceipt":
            case "AcknowledgeOrder":
            case "CompleteOrder":
            case "DropOffComplete":
            case "CustomerArrived":
            case "VoidOrder":
            case "UnvoidOrder":
            case "RefundOrder":
            case "Adjust":
            case "IssueCredit":
                JSONObject order = find(data.getJSONArray("Orders"), id);
                return order == null ? failure("Order " + id + " was not found.") : orderAction(name, order, q);
            case "GetCategoryItemList":
                return new JSONObject().put("categories", menu());
            case "ToggleCategory":
            case "ToggleItem":
                JSONArray menu = menu();
                JSONObject entry = null;
                for (int i = 0; i < menu.length() && entry == null; i++) {
                    entry = find(name.equals("ToggleCategory") ? menu : menu.getJSONObject(i).getJSONArray("Items"), id);
                }
                if (entry == null) {
                    return failure("Menu entry " + id + " was not found.");
                }
                entry.put("IsActive", !entry.getBoolean("IsActive"));
                return new JSONObject().put("id", entry.getInt("Id")).put("isActive", entry.getBoolean("IsActive"));
            case "GetShutOffs":
            case "GetDeliveryShutOffs":
                return new JSONObject().put("ShutOffTimes", data.getJSONArray(name.substring(3)));
            case "AddShutOff":
            case "AddDeliveryShutOff":
                if (date(q.get("startTime")) == null || date(q.get("stopTime")) == null) {
                    return failure("The start or stop time is not valid.");
                }
                int nextId = 1;
                for (String list : new String[] {"ShutOffs", "DeliveryShutOffs"}) {
                    for (int i = 0; i < data.getJSONArray(list).length(); i++) {
                        nextId = Math.max(nextId, data.getJSONArray(list).getJSONObject(i).getInt("Id") + 1);
                    }
                }
                data.getJSONArray(name.substring(3) + "s").put(new JSONObject().put("Id", nextId).put("StartTime", q.get("startTime")).put("StopTime", q.get("stopTime")));
                return success();
            case "DeleteShutOff":
            case "DeleteDeliveryShutOff":
                JSONArray shutOffs = data.getJSONArray(name.substring(6) + "s");
                for (int i = 0; i < shutOffs.length(); i++) {
                    if (shutOffs.getJSONObject(i).get("Id").toString().equals(id)) {
                        shutOffs.remove(i);
                        return success();
                    }
                }
                return failure("Shut-off " + id + " was not found.");
            case "SetManagerPIN":
                if (q.get("pin") == null || !q.get("pin").matches("\\d+")) {
                    return failure("The PIN must be digits.");
                }
                store.put("ManagerPIN", q.get("pin"));
                return success();
            case "ClearManagerPIN":
                store.put("ManagerPIN", "");
                return success();
            case "SetCurrentWaitTime":
                String[] waits = {"carryoutMinWait", "carryoutMaxWait", "deliveryMinWait", "deliveryMaxWait"};
                for (String wait : waits) {
                    if (q.get(wait) == null || !q.get(wait).matches("\\d+")) {
                        return failure("The wait times must be whole minutes.");
                    }
                }
                for (String wait : waits) {
                    store.put("Current" + Character.toUpperCase(wait.charAt(0)) + wait.substring(1), Integer.parseInt(q.get(wait)));
                }
                return success();
            case "GetBannerMessage":
                return new JSONObject().put("BannerMessage", data.optString("BannerMessage"));
            default:
                return null;
        }
    }

    private JSONObject orderAction(String name, JSONObject order, Map<String, String> q) throws JSONException {
        String now = new SimpleDateFormat("MM/dd/yy h:mma", Locale.US).format(new Date());
        switch (name) {
            case "GetReceipt":
                return new JSONObject().put("Receipt", receipt(order)).put("id", order.getInt("Id"));
            case "AcknowledgeOrder":
                order.put("Acknowledged", true);
                break;
            case "CompleteOrder":
                order.put("IsComplete", true);
                break;
            case "DropOffComplete":
                order.put("CurbsideDropoffTime", now);
                break;
            case "CustomerArrived":
                order.put("CurbsideArrivalTime", now);
                break;
            case "VoidOrder":
            case "UnvoidOrder":
                boolean voiding = name.equals("VoidOrder");
                if (!order.optBoolean(voiding ? "CanVoid" : "CanUnvoid")) {
                    return failure("Order " + order.getInt("Id") + " cannot be " + (voiding ? "voided." : "unvoided."));
                }
                order.put("IsVoided", voiding).put("CanVoid", !voiding).put("CanUnvoid", voiding);
                break;
            default:
                // RefundOrder, IssueCredit and Adjust (a tip with isTip=true, else a total increase)
                double amount = q.get("amount") != null && q.get("amount").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(q.get("amount")) : 0;
                double refundable = order.getDouble("Total") - order.optDouble("RefundAmount", 0);
                if (amount <= 0 || name.equals("RefundOrder") && amount > refundable + 0.001) {
                    return failure("The amount " + q.get("amount") + " is not valid.");
                }
                String key = name.equals("RefundOrder") ? "RefundAmount" : name.equals("IssueCredit") ? "Credit" : "true".equals(q.get("isTip")) ? "Tip" : "TotalIncrease";
                order.put(key, cents(order.optDouble(key, 0) + amount));
                if (name.equals("Adjust")) {
                    order.put("Total", cents(order.getDouble("Total") + amount));
                }
        }
        return success();
    }

    private String receipt(JSONObject order) throws JSONException {
        return store().getString("Name") + "\n"
                + "Order #" + order.getInt("Id") + " " + order.getString("OrderType") + "\n"
                + order.getString("LocationOrderDate") + "\n"
                + order.getString("ContactName") + "\n"
                + order.getString("OrderDetails") + "\n"
                + String.format(Locale.US, "Tip: %.2f\nTotal: %.2f\n", order.getDouble("Tip"), order.getDouble("Total"))
                + (order.optBoolean("IsVoided") ? "VOIDED\n" : "");
    }

    /** Whether a shut-off of the list covers this moment. */
    private boolean shutNow(String list) throws JSONException {
        Date now = new Date();
        JSONArray shutOffs = data.getJSONArray(list);
        for (int i = 0; i < shutOffs.length(); i++) {
            Date start = date(shutOffs.getJSONObject(i).getString("StartTime"));
            Date stop = date(shutOffs.getJSONObject(i).getString("StopTime"));
            if (start != null && stop != null && !now.before(start) && !now.after(stop)) {
                return true;
            }
        }
        return false;
    }

    /** The Pushy SDK's enterprise API: register() posts /register, or /devices/auth once it holds a token. */
    private void handlePushy(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                // Only these two paths are answered; any other Pushy API path, or a body that is
                // not JSON, gets a 404, and nothing is ever pushed to the devices registered here,
                // unlike the Pushy service.
                switch (exchange.getRequestURI().getPath()) {
                    case "/register":
                        // Tokens and auth keys live only in this object's map, so they are lost
                        // when the server stops, and the /register body is not checked; the Pushy
                        // service keeps its registrations.
                        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                        String authKey = UUID.randomUUID().toString().replace("-", "");
                        pushyDevices.put(token, authKey);
                        answer = new JSONObject().put("token", token).put("auth", authKey);
                        break;
                    case "/devices/auth":
                        answer = new JSONObject().put("success", request.optString("auth").equals(pushyDevices.get(request.optString("token"))));
                        break;
                    default:
                        answer = null;
                }
            }
        } catch (JSONException e) {
            answer = null;
        }
        if (answer == null) {
            reply(exchange, 404, null, null);
        } else {
            reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (String.valueOf(list.optJSONObject(i).opt("Id")).equals(id)) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String error) throws JSONException {
        return new JSONObject().put("success", false).put("Error", error);
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static boolean sameDay(String day, String orderDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            return format.format(new SimpleDateFormat("M/d/yyyy", Locale.US).parse(day))
                    .equals(format.format(new SimpleDateFormat("MM/dd/yy h:mma", Locale.US).parse(orderDate)));
        } catch (Exception e) {
            return false;
        }
    }

    /** A shut-off time as ShutOffDialog sends it; null when it is not one. */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("MM/dd/yy hh:mma", Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The download of AppUpdater: a small package that names the newest version. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(data.optString("Version").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** One self-signed certificate for 127.0.0.1 per JVM, made with the JDK's keytool. */
    private static synchronized SSLContext ssl() throws Exception {
        if (sslContext == null) {
            char[] password = "console".toCharArray();
            File keyFile = File.createTempFile("console-server", ".p12");
            keyFile.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyFile.getPath(), "-storetype", "PKCS12", "-storepass", "console", "-alias", "console",
                    "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            keytool.waitFor();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, password);
            } finally {
                keyFile.delete();
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            sslContext = context;
        }
        return sslContext;
    }
}
