/*
 * Each public method here turns one driver action and its arguments into a full request URL; none
 * of them sends anything. All of them except getAppDownloadUrl go through build, which reads the
 * API base, token and client id from GlobalSettings at the moment of the call. Every argument
 * value passes through enc, so strings, doubles and nulls all become encoded text, while argument
 * names are added exactly as written. getAppDownloadUrl shares the base but uses a Download/ path
 * in place of the Driver/ action path.
 */
package cn.solrelix.driverapp;

import cn.solrelix.driverapp.utils.GlobalSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the driver API's URLs: base + "Driver/" + action + "?token=..&clientid=..", then each
 * argument as "&name=value", URL-encoded.
 */
public class ApiManager {

    public static String getLoginUrl(String username, String password) {
        return build("Login", "username", username, "password", password);
    }

    public static String getSendSMSUrl(String phone) {
        return build("SendSMS", "phone", phone);
    }

    public static String getSMSLoginUrl(String phone, String code) {
        return build("SMSLogin", "phone", phone, "code", code);
    }

    public static String getUserInfoUrl() {
        return build("UserInfo");
    }

    public static String getUpdateSettingsUrl(String orderStartTime, String orderEndTime,
            String serviceStartTime, String serviceEndTime) {
        return build("UpdateSettings", "orderstarttime", orderStartTime, "orderendtime", orderEndTime,
                "servicestarttime", serviceStartTime, "serviceendtime", serviceEndTime);
    }

    public static String getNewOrdersUrl() {
        return build("NewOrders");
    }

    public static String getQuotedOrdersUrl() {
        return build("QuotedOrders");
    }

    public static String getServicingOrdersUrl() {
        return build("ServicingOrders");
    }

    public static String getHistoryOrdersUrl() {
        return build("HistoryOrders");
    }

    public static String getDriverBillUrl(String startTime, String endTime, String status) {
        return build("DriverBill", "starttime", startTime, "endtime", endTime, "status", status);
    }

    public static String getSetOrderPriceUrl(String orderId, double price) {
        // A double is turned into text by String.valueOf, so a price of 12.5 gives "&price=12.5"
        // and a price of 100 gives "&price=100.0".
        return build("SetOrderPrice", "orderid", orderId, "price", price);
    }

    public static String getStartToGetInLocationUrl(String orderId, double lat, double lng) {
        return build("StartToGetInLocation", "orderid", orderId, "lat", lat, "lng", lng);
    }

    public static String getArriveGetInLocationUrl(String orderId, double lat, double lng) {
        return build("ArriveGetInLocation", "orderid", orderId, "lat", lat, "lng", lng);
    }

    public static String getTransferStartServiceUrl(String orderId, double lat, double lng) {
        return build("TransferStartService", "orderid", orderId, "lat", lat, "lng", lng);
    }

    public static String getTransferFinishServiceUrl(String orderId, double lat, double lng, double km) {
        return build("TransferFinishService", "orderid", orderId, "lat", lat, "lng", lng, "km", km);
    }

    public static String getDayRentStartServiceUrl(String orderId, double lat, double lng, String km,
            String dayDetailId) {
        // Here km is a String passed as given, while the transfer finish takes it as a double; a
        // null km still adds "&km=" with an empty value.
        return build("DayRentStartService", "orderid", orderId, "lat", lat, "lng", lng, "km", km,
                "daydetailid", dayDetailId);
    }

    public static String getDayRentFinishServiceUrl(String orderId, double lat, double lng, double appKm,
            String km, String distanceLength, String timeLength, String overDistance, String overTime,
            String overDistanceFee, String overTimeFee, String accommodationFee, String diningFee,
            String kongshiFee, String parkingFee, String highwayBridgeFee, String nightFee,
            String otherFee, String dayDetailId) {
        // Names and values alternate, 19 pairs or 38 varargs. Dropping one value shifts every
        // later value onto the wrong name and leaves an odd count, which makes build throw.
        return build("DayRentFinishService", "orderid", orderId, "lat", lat, "lng", lng,
                "appkm", appKm, "km", km, "distancelength", distanceLength, "timelength", timeLength,
                "overdistance", overDistance, "overtime", overTime,
                "overdistancefee", overDistanceFee, "overtimefee", overTimeFee,
                "accommodationfee", accommodationFee, "diningfee", diningFee,
                "kongshifee", kongshiFee, "parkingfee", parkingFee,
                "highwaybridgefee", highwayBridgeFee, "nightfee", nightFee, "otherfee", otherFee,
                "daydetailid", dayDetailId);
    }

    public static String getCancelOrderUrl(String orderId, double lat, double lng, String reason) {
        return build("CancelOrder", "orderid", orderId, "lat", lat, "lng", lng, "reason", reason);
    }

    public static String getDriverLocationUrl(String orderId, double lat, double lng) {
        return build("DriverLocation", "orderid", orderId, "lat", lat, "lng", lng);
    }

    public static String getMessageListUrl() {
        return build("MessageList");
    }

    public static String getMessageReadedUrl(String messageId) {
        return build("MessageReaded", "messageid", messageId);
    }

    public static String getAppVersionUrl(String version) {
        return build("AppVersion", "version", version);
    }

    /**
     * The only URL without token and client id.
     */
    public static String getAppDownloadUrl(String fileName) {
        // enc encodes the whole file name, so a "/" in it becomes %2F and a space becomes "+",
        // rather than adding a path step.
        return GlobalSettings.getInstance().mApiUrlBase + "Download/" + enc(fileName);
    }

    /**
     * @param nameValues argument names and values, alternating
     */
    private static String build(String action, Object... nameValues) {
        // Settings are read on every call, not cached, so a URL built before login carries the
        // token held then; a null token gives "token=" with nothing after it.
        GlobalSettings settings = GlobalSettings.getInstance();
        StringBuilder url = new StringBuilder(settings.mApiUrlBase);
        url.append("Driver/").append(action)
                .append("?token=").append(enc(settings.mToken))
                .append("&clientid=").append(enc(settings.mClientID));
        // Pairs are read two at a time, so nameValues must have even length, or nameValues[i + 1]
        // reads past the end and throws ArrayIndexOutOfBoundsException. Names are appended without
        // encoding, so they must already be URL-safe.
        for (int i = 0; i < nameValues.length; i += 2) {
            url.append('&').append(nameValues[i]).append('=').append(enc(nameValues[i + 1]));
        }
        return url.toString();
    }

    /**
     * URL-encodes the value as UTF-8; null becomes "".
     */
    private static String enc(Object value) {
        // A null value keeps its name in the URL with an empty value, e.g. "&reason=".
        if (value == null) {
            return "";
        }
        try {
            // Form encoding turns "a b&c" into "a+b%26c", so "&" and "=" inside a value cannot
            // split the query.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
