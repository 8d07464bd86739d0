/*
 * Stands in for the driver API server that ApiManager's URLs name (GlobalSettings.mApiUrlBase):
 * GET base + "Driver/" + Action + "?token=..&clientid=..&name=value..." answered with
 * {"code": int, "msg": string, "content": object or array}, and GET base + "Download/" + fileName.
 * State is kept in memory and seeded from stubs/driverapi/seed.json; every reply is computed from
 * the request and that state.
 */
package driverapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverApiServer implements HttpHandler {

    public static final String DEFAULT_SEED = "stubs/driverapi/seed.json";

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern OFFSET = Pattern.compile("([+-])(\\d+)([mhd])");
    private static final List<String> TOKEN_ACTIONS = Arrays.asList("UserInfo", "UpdateSettings", "NewOrders",
            "QuotedOrders", "ServicingOrders", "HistoryOrders", "DriverBill", "SetOrderPrice", "StartToGetInLocation",
            "ArriveGetInLocation", "TransferStartService", "TransferFinishService", "DayRentStartService",
            "DayRentFinishService", "CancelOrder", "DriverLocation", "MessageList", "MessageReaded");

    /** One DriverLocation report as received. orderId is "0" when the driver had no order. */
    public static class Location {
        public final String orderId;
        public final double lat;
        public final double lng;

        Location(String orderId, double lat, double lng) {
            this.orderId = orderId;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private JSONObject mDriver;
    private String mVersionCode;
    private String mFileName;
    private final List<JSONObject> mOrders = new ArrayList<JSONObject>();
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    private final Set<String> mTokens = new HashSet<String>();
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();
    private final List<Location> mLocations = new ArrayList<Location>();

    public static DriverApiServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts answering. */
    public static DriverApiServer start(int port, String seedPath) throws IOException {
        DriverApiServer server = new DriverApiServer(port, seedPath);
        server.mServer.start();
        return server;
    }

    private DriverApiServer(int port, String seedPath) throws IOException {
        loadSeed(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1980;
        DriverApiServer server = start(port);
        System.out.println("Driver API stand-in at " + server.baseUrl());
    }

    /** "http://127.0.0.1:PORT/", the value for GlobalSettings.mApiUrlBase. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The code the last SendSMS made for this phone (null when none is pending). */
    public synchronized String getSmsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    public synchronized List<Location> getLocations() {
        return new ArrayList<Location>(mLocations);
    }

    /** A copy of the order as the server holds it (null for an unknown id). */
    public synchronized JSONObject getOrder(String orderId) {
        JSONObject order = findOrder(orderId);
        return order == null ? null : copy(order);
    }

    public synchronized boolean isMessageRead(String messageId) {
        JSONObject message = findMessage(messageId);
        return message != null && message.optBoolean("IsRead");
    }

    /** A valid token without a Login request, for tests that start logged in. */
    public synchronized String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        return token;
    }

    // ---- seed ----

    private void loadSeed(String text) {
        try {
            JSONObject seed = new JSONObject(text);
            mDriver = seed.getJSONObject("driver");
            JSONObject version = seed.getJSONObject("appVersion");
            mVersionCode = version.getString("versionCode");
            mFileName = version.getString("fileName");

            JSONObject orderDefaults = seed.getJSONObject("orderDefaults");
            JSONObject dayDefaults = seed.getJSONObject("dayDetailDefaults");
            JSONArray orders = seed.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = merge(orderDefaults, orders.getJSONObject(i));
                resolveTime(order, "UseTime");
                resolveTime(order, "OfferDeadLine");
                resolveTime(order, "StartServiceTime");
                JSONArray days = order.optJSONArray("DayDetails");
                if (days != null) {
                    JSONArray merged = new JSONArray();
                    for (int d = 0; d < days.length(); d++) {
                        JSONObject day = merge(dayDefaults, days.getJSONObject(d));
                        resolveTime(day, "ServiceStartTime");
                        resolveTime(day, "ServiceEndTime");
                        merged.put(day);
                    }
                    order.put("DayDetails", merged);
                }
                mOrders.add(order);
            }

            JSONArray messages = seed.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                resolveTime(message, "CreateTime");
                mMessages.add(message);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed: " + e.getMessage(), e);
        }
    }

    private static JSONObject merge(JSONObject defaults, JSONObject own) throws JSONException {
        JSONObject result = copy(defaults);
        Iterator<String> keys = own.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, own.get(key));
        }
        return result;
    }

    /** Turns an offset such as "+3h", "-2d" or "+20m" into a date relative to now. */
    private static void resolveTime(JSONObject obj, String key) throws JSONException {
        Object value = obj.opt(key);
        if (!(value instanceof String)) {
            return;
        }
        Matcher m = OFFSET.matcher((String) value);
        if (!m.matches()) {
            return;
        }
        long unit = "m".equals(m.group(3)) ? 60000L : "h".equals(m.group(3)) ? 3600000L : 86400000L;
        long offset = Long.parseLong(m.group(2)) * unit;
        obj.put(key, now(System.currentTimeMillis() + ("-".equals(m.group(1)) ? -offset : offset)));
    }

    private static String now(long time) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(time));
    }

    private static JSONObject copy(JSONObject obj) {
        try {
            return new JSONObject(obj.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/Download/")) {
                String fileName = path.substring("/Download/".length());
                if (fileName.equals(mFileName)) {
                    // The body from packageBytes is only 4 header bytes plus some text, not a
                    // package Android can install. The server this imitates answers a download
                    // with the actual app file.
                    send(exchange, 200, "application/vnd.android.package-archive", packageBytes());
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JSONObject reply = null;
            if (path.startsWith("/Driver/")) {
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = host != null ? "http://" + host + "/" : baseUrl();
                try {
                    reply = answer(path.substring("/Driver/".length()), params, base);
                } catch (MissingParam e) {
                    reply = fail("缺少参数：" + e.getMessage());
                } catch (NumberFormatException e) {
                    reply = fail("参数格式错误");
                }
            }
            if (reply == null) {
                send(exchange, 404, "application/json; charset=utf-8",
                        fail("接口不存在").toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Decodes name=value pairs of a query or a form-encoded body. */
    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /** Some bytes for the app package: a zip-like header followed by the file name and version. */
    private byte[] packageBytes() {
        byte[] tail = (mFileName + " versionCode=" + mVersionCode).getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[4 + tail.length];
        body[0] = 'P';
        body[1] = 'K';
        body[2] = 3;
        body[3] = 4;
        System.arraycopy(tail, 0, body, 4, tail.length);
        return body;
    }

    private static class MissingParam extends RuntimeException {
        MissingParam(String name) {
            super(name);
        }
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new MissingParam(name);
        }
        return value;
    }

    private static double number(Map<String, String> params, String name) {
        return Double.parseDouble(param(params, name).trim());
    }

    private static int integer(Map<String, String> params, String name) {
        return (int) Double.parseDouble(param(params, name).trim());
    }

    private static JSONObject reply(int code, String msg, Object content) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("content", content);
        return reply;
    }

    private static JSONObject ok(Object content) throws JSONException {
        return reply(0, "", content);
    }

    private static JSONObject fail(String msg) {
        try {
            return reply(1, msg, new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- actions ----

    private JSONObject answer(String action, Map<String, String> p, String base) throws JSONException {
        if ("Login".equals(action)) {
            if (param(p, "username").equals(mDriver.getString("UserName"))
                    && param(p, "password").equals(mDriver.getString("Password"))) {
                return loginReply();
            }
            return fail("用户名或密码错误");
        }
        if ("SendSMS".equals(action)) {
            String phone = param(p, "phone");
            if (!phone.equals(mDriver.getString("PhoneNumber"))) {
                return fail("该手机号未注册");
            }
            // No text message is sent here: the code is only printed to standard output and kept
            // in mSmsCodes, where getSmsCode can read it. The server this imitates sends the code
            // to the phone, as the reply "验证码已发送" (code sent) says.
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mSmsCodes.put(phone, code);
            System.out.println("[SMS] " + phone + " 验证码：" + code);
            return reply(0, "验证码已发送", new JSONObject());
        }
        if ("SMSLogin".equals(action)) {
            String phone = param(p, "phone");
            String code = mSmsCodes.get(phone);
            if (code != null && code.equals(param(p, "code"))) {
                mSmsCodes.remove(phone);
                return loginReply();
            }
            return fail("验证码错误");
        }
        if ("AppVersion".equals(action)) {
            JSONObject content = new JSONObject();
            content.put("versionCode", mVersionCode);
            content.put("fileName", mFileName);
            content.put("url", base + "Download/" + mFileName);
            return ok(content);
        }
        if (!TOKEN_ACTIONS.contains(action)) {
            return null;
        }
        if (!mTokens.contains(p.get("token"))) {
            return reply(401, "need login", new JSONObject());
        }

        if ("UserInfo".equals(action)) {
            return ok(userInfo());
        }
        if ("UpdateSettings".equals(action)) {
            String orderStart = param(p, "orderstarttime");
            String orderEnd = param(p, "orderendtime");
            String serviceStart = param(p, "servicestarttime");
            String serviceEnd = param(p, "serviceendtime");
            mDriver.put("OrderStartTime", orderStart);
            mDriver.put("OrderEndTime", orderEnd);
            mDriver.put("ServiceStartTime", serviceStart);
            mDriver.put("ServiceEndTime", serviceEnd);
            return ok(userInfo());
        }
        if ("NewOrders".equals(action)) {
            return ok(ordersWithStatus(1));
        }
        if ("QuotedOrders".equals(action)) {
            return ok(ordersWithStatus(2));
        }
        if ("ServicingOrders".equals(action)) {
            return ok(ordersWithStatus(3, 4, 5, 6, 10));
        }
        if ("HistoryOrders".equals(action)) {
            return ok(ordersWithStatus(7, 99));
        }
        if ("DriverBill".equals(action)) {
            return driverBill(p);
        }
        if ("MessageList".equals(action)) {
            JSONArray list = new JSONArray();
            for (JSONObject message : mMessages) {
                list.put(message);
            }
            return ok(list);
        }
        if ("MessageReaded".equals(action)) {
            JSONObject message = findMessage(param(p, "messageid"));
            if (message == null) {
                return fail("消息不存在");
            }
            message.put("IsRead", true);
            return ok(message);
        }
        if ("DriverLocation".equals(action)) {
            String orderId = param(p, "orderid");
            mLocations.add(new Location(orderId, number(p, "lat"), number(p, "lng")));
            if (!"0".equals(orderId) && !orderId.isEmpty()) {
                JSONObject order = findOrder(orderId);
                if (order == null || !isServicing(order.getInt("OrderStatus"))) {
                    return reply(0, "location_not_need：订单不在服务中", new JSONObject());
                }
            }
            return ok(new JSONObject());
        }

        // Every remaining action works on one order.
        JSONObject order = findOrder(param(p, "orderid"));
        if (order == null) {
            return fail("订单不存在");
        }
        int status = order.getInt("OrderStatus");
        if ("SetOrderPrice".equals(action)) {
            double price = number(p, "price");
            if (status != 1) {
                return wrongStatus(status, "报价");
            }
            order.put("QuotedPrice", order.getBoolean("NeedQuote") ? price : 0);
            order.put("OrderStatus", 2);
            return ok(order);
        }
        if ("StartToGetInLocation".equals(action)) {
            return step(order, status, 3, 4, "出车");
        }
        if ("ArriveGetInLocation".equals(action)) {
            return step(order, status, 4, 5, "到达上车地点");
        }
        if ("TransferStartService".equals(action)) {
            JSONObject reply = step(order, status, 5, 6, "开始服务");
            if (reply.getInt("code") == 0) {
                order.put("StartServiceTime", now(System.currentTimeMillis()));
            }
            return reply;
        }
        if ("TransferFinishService".equals(action)) {
            double km = number(p, "km");
            JSONObject reply = step(order, status, 6, 7, "结束服务");
            if (reply.getInt("code") == 0) {
                order.put("ServiceKM", km);
            }
            return reply;
        }
        if ("DayRentStartService".equals(action)) {
            return dayRentStart(order, status, p);
        }
        if ("DayRentFinishService".equals(action)) {
            return dayRentFinish(order, status, p);
        }
        // CancelOrder
        String reason = param(p, "reason");
        if (status == 7 || status == 99) {
            return wrongStatus(status, "取消订单");
        }
        order.put("OrderStatus", 99);
        order.put("CancelReason", reason);
        return ok(order);
    }

    private JSONObject loginReply() throws JSONException {
        String token = newToken();
        JSONObject content = new JSONObject();
        content.put("Token", token);
        content.put("UserInfo", userInfo());
        return ok(content);
    }

    private JSONObject userInfo() throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"UserName", "RealName", "PhoneNumber", "CityID", "OrderStartTime",
                "OrderEndTime", "ServiceStartTime", "ServiceEndTime"}) {
            info.put(key, mDriver.getString(key));
        }
        return info;
    }

    private JSONArray ordersWithStatus(int... statuses) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject order : mOrders) {
            int status = order.getInt("OrderStatus");
            for (int s : statuses) {
                if (s == status) {
                    list.put(order);
                }
            }
        }
        return list;
    }

    /** Orders with the given status whose UseTime lies from starttime to the end of endtime's day. */
    private JSONObject driverBill(Map<String, String> p) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
        Date start;
        Date end;
        try {
            start = format.parse(param(p, "starttime"));
            end = new Date(format.parse(param(p, "endtime")).getTime() + 86400000L);
        } catch (ParseException e) {
            return fail("日期格式错误");
        }
        int status = integer(p, "status");
        JSONArray list = new JSONArray();
        for (JSONObject order : mOrders) {
            if (order.getInt("OrderStatus") != status) {
                continue;
            }
            try {
                Date useTime = format.parse(order.getString("UseTime"));
                if (!useTime.before(start) && useTime.before(end)) {
                    list.put(order);
                }
            } catch (ParseException e) {
                // an order without a parseable use time is in no period
            }
        }
        return ok(list);
    }

    private JSONObject step(JSONObject order, int status, int from, int to, String stepName) throws JSONException {
        if (status != from) {
            return wrongStatus(status, stepName);
        }
        order.put("OrderStatus", to);
        return ok(order);
    }

    private JSONObject dayRentStart(JSONObject order, int status, Map<String, String> p) throws JSONException {
        double km = number(p, "km");
        JSONObject day = findDay(order, param(p, "daydetailid"));
        if (status != 5 && status != 10) {
            return wrongStatus(status, "开始服务");
        }
        if (day == null) {
            return fail("日租明细不存在");
        }
        if (day.getBoolean("IsFinished")) {
            return fail("当天服务已结束");
        }
        String time = now(System.currentTimeMillis());
        day.put("CarKMStart", km);
        day.put("ServiceStartTime", time);
        if (order.optString("StartServiceTime").isEmpty()) {
            order.put("StartServiceTime", time);
        }
        order.put("OrderStatus", 6);
        return ok(order);
    }

    private JSONObject dayRentFinish(JSONObject order, int status, Map<String, String> p) throws JSONException {
        JSONObject day = findDay(order, param(p, "daydetailid"));
        if (status != 6) {
            return wrongStatus(status, "结束当天服务");
        }
        if (day == null) {
            return fail("日租明细不存在");
        }
        if (day.getBoolean("IsFinished")) {
            return fail("当天服务已结束");
        }
        JSONObject values = new JSONObject();
        values.put("AppKM", number(p, "appkm"));
        values.put("CarKMEnd", number(p, "km"));
        values.put("DistanceLength", integer(p, "distancelength"));
        values.put("TimeLength", integer(p, "timelength"));
        values.put("OverDistanceLength", integer(p, "overdistance"));
        values.put("OverTimeLength", integer(p, "overtime"));
        values.put("OverDistanceFee", number(p, "overdistancefee"));
        values.put("OverTimeFee", number(p, "overtimefee"));
        values.put("AccommodationFee", number(p, "accommodationfee"));
        values.put("DiningFee", number(p, "diningfee"));
        values.put("KongshiFee", number(p, "kongshifee"));
        values.put("ParkingFee", number(p, "parkingfee"));
        values.put("HighwayBridgeFee", number(p, "highwaybridgefee"));
        values.put("NightFee", number(p, "nightfee"));
        values.put("OtherFee", number(p, "otherfee"));
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            day.put(key, values.get(key));
        }
        day.put("ServiceEndTime", now(System.currentTimeMillis()));
        day.put("IsFinished", true);

        boolean allFinished = true;
        JSONArray days = order.getJSONArray("DayDetails");
        for (int i = 0; i < days.length(); i++) {
            if (!days.getJSONObject(i).getBoolean("IsFinished")) {
                allFinished = false;
            }
        }
        order.put("OrderStatus", allFinished ? 7 : 10);
        return ok(order);
    }

    private static JSONObject wrongStatus(int status, String stepName) {
        return fail("订单当前状态为“" + statusName(status) + "”，不能" + stepName);
    }

    private static String statusName(int status) {
        switch (status) {
            case 1: return "待报价";
            case 2: return "已报价";
            case 3: return "待出车";
            case 4: return "已出车";
            case 5: return "待服务";
            case 6: return "服务中";
            case 7: return "服务结束";
            case 10: return "服务暂停";
            case 99: return "已取消";
            default: return String.valueOf(status);
        }
    }

    private static boolean isServicing(int status) {
        return status == 3 || status == 4 || status == 5 || status == 6 || status == 10;
    }

    private JSONObject findOrder(String orderId) {
        for (JSONObject order : mOrders) {
            if (order.optString("OrderID").equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private static JSONObject findDay(JSONObject order, String dayDetailId) throws JSONException {
        JSONArray days = order.optJSONArray("DayDetails");
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                if (days.getJSONObject(i).optString("DayDetailID").equals(dayDetailId)) {
                    return days.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private JSONObject findMessage(String messageId) {
        for (JSONObject message : mMessages) {
            if (message.optString("MessageID").equals(messageId)) {
                return message;
            }
        }
        return null;
    }
}
