/*
 * Connects the app to a cloud push service and turns incoming encrypted push payloads into actions
 * the driver sees. initCloudChannel calls PushServiceFactory.init before it fetches the push
 * service, and the bind and unbind methods fetch that same service, so they rely on that
 * initialization having run. handleMessage decrypts a payload and reads its command. It then
 * updates the order lists and pending-order fields shared through the GlobalSettings singleton,
 * posts a notification, speaks the text and may launch the order list. The handle*Order helpers
 * keep mNewOrderList, mPricedOrderList and mServicingOrderList in step, matching orders by
 * OrderID.
 */
package cn.solrelix.driverapp.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.ShowMessageActivity;
import cn.solrelix.driverapp.entity.MessageEntity;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.tts.TTSRestApi;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getString("command"),
 *     neworder:新订单,
 *     bidding：报价中标，
 *     cancel：订单取消,
 *     notification:服务提醒 (接单成功后提醒司机开始服务）
 * getString("msg"),提示消息,
 * getString("title"),标题,
 * getObject("content")订单信息,
 */
public class PushHelper {

    private static final String TAG = "5Bus";

    /**
     * handleMessage compares these values with the payload's command field. newclient and message
     * are handled before any Order is built, and the other four each pick one handle*Order branch.
     */
    public static String COMMAND_NEWORDER = "neworder";
    public static String COMMAND_CANCEL = "cancel";
    public static String COMMAND_NEWCLIENT = "newclient";
    public static String COMMAND_BIDDING = "bidding";
    public static String COMMAND_NOTIFICATION = "notification";
    public static String COMMAND_MESSAGE= "message";


    /**
     * Initializes the push SDK with the given context and registers the device. Success and
     * failure are only logged, so the caller gets no signal either way.
     */
    public static void initCloudChannel(final Context applicationContext) {
        PushServiceFactory.init(applicationContext);
        PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * 绑定推送帐号
     */
    public static void bindAccount() {
        // Uses mClientID as the push account, so GlobalSettings must hold it before this runs.
        // Failures are only logged.
        PushServiceFactory.getCloudPushService().bindAccount(GlobalSettings.getInstance().mClientID, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "bindAccount success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "bindAccount failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * 解绑推送帐号
     */
    public static void unbindAccount() {
        // Detaches the account bound above. The outcome is only logged.
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "unbindAccount success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d(TAG, "unbindAccount failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    /**
     * Entry point for a received push: clientId is checked against the stored client ID only for
     * newclient, and content is the encrypted payload. A JSONException from parsing the decrypted
     * text, or from a missing command or content field, propagates to the caller.
     */
    public static void handleMessage(Context context, String clientId, String content) throws JSONException {
        DLog.d(TAG, "handleMessage:" + clientId + ", " + content);
        // Settings are loaded from the context before mToken is read. An empty token drops the
        // push before any decryption.
        GlobalSettings.getInstance().init(context);
        if(TextUtils.isEmpty(GlobalSettings.getInstance().mToken)){
            DLog.d(TAG, "token is empty");
            return;
        }
        String msg = EncryptHelper.getInstance().easyDecrypt(content);
        JSONObject jsonObject = new JSONObject(msg);
        String command = jsonObject.getString("command");
        // Another login under this same client ID clears the token, so later pushes stop at the
        // token check, and the visible activity is told to react. A newclient push for a different
        // client ID fails this test and continues down the order path.
        if (COMMAND_NEWCLIENT.equals(command) && clientId.equals(GlobalSettings.getInstance().mClientID)) {
            GlobalSettings.getInstance().newClientLogin = true;
            GlobalSettings.getInstance().mToken = "";
            if (GlobalSettings.getInstance().mCurrentActivity != null)
                GlobalSettings.getInstance().mCurrentActivity.checkNewClient();
            return;
        } else {
            if(COMMAND_MESSAGE.equals(command)){
                DLog.d(TAG, "notification is a message");
                // A message push opens ShowMessageActivity and stores the parsed message in
                // mCurrentMessage. The notification takes the content's Title and Message, and
                // optString yields empty text when either is absent.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(context, ShowMessageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(ShowMessageActivity.EXTRA_IS_PUSH, true);
                JSONObject jContent = jsonObject.getJSONObject("content");
                MessageEntity entity = new MessageEntity(jContent);
                GlobalSettings.getInstance().mCurrentMessage = entity;
                try {
                    // Request code 2 and notification id 2 are also used by the order notification
                    // below. FLAG_UPDATE_CURRENT refreshes the extras of a matching pending
                    // intent, and reusing id 2 replaces any earlier notification from this helper
                    // instead of stacking a new one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notify = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_logo)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND).setContentTitle(jContent.optString("Title")).setContentIntent(pendingIntent)
                            .setContentText(jContent.optString("Message")).build();
                    nm.notify(2, notify);
                } catch (Exception e) {
                    DLog.e(TAG, e.toString());
                }
                return;
            }

            // The order list is refreshed only when it is the visible activity. This happens
            // before the lists are changed below, and for any order command, including
            // unrecognized ones.
            if (GlobalSettings.getInstance().mCurrentActivity != null
                    && GlobalSettings.getInstance().mCurrentActivity instanceof OrderListActivity)
                ((OrderListActivity) GlobalSettings.getInstance().mCurrentActivity).RefreshAll();

            JSONObject obj = jsonObject.getJSONObject("content");
            Order order = new Order(obj);
            // msg and title default to empty, and each branch fills an empty one from order
            // fields. For example, a neworder with no title and a GuidePrice of 80 gets a title
            // ending in 80元.
            String msgContent = "";
            if (jsonObject.has("msg"))
                msgContent = jsonObject.getString("msg");

            String title = "";
            if (jsonObject.has("title"))
                title = jsonObject.getString("title");

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, OrderListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // handleNewOrder and handleNotifyOrder may return the already-stored instance, so the
            // text is then built from the list's copy. Each branch records the resulting order in
            // its matching mPush*Order field.
            if (COMMAND_NEWORDER.equals(command)) {
                //新订单推送；
                order = handleNewOrder(order);
                if (TextUtils.isEmpty(msgContent))
                    msgContent = "起点：" + order.StartAddr + ", 终点：" + order.EndAddr + "，指导价：" + order.GuidePrice + "元";

                if (TextUtils.isEmpty(title))
                    title = "新订单需报价，指导价：" + order.GuidePrice + "元";

                GlobalSettings.getInstance().mPushNewOrder = order;
            } else if (COMMAND_BIDDING.equals(command)) {
                //报价中标；
                order = handleBiddingOrder(order);
                if (TextUtils.isEmpty(msgContent))
                    msgContent = "起点：" + order.StartAddr + ", 终点：" + order.EndAddr + ", 请及时跟进。";

                if (TextUtils.isEmpty(title))
                    title = "接单成功，ID：" + order.OrderNO;

                GlobalSettings.getInstance().mPushServicingOrder = order;
            } else if (COMMAND_NOTIFICATION.equals(command)) {
                //服务提醒；
                order = handleNotifyOrder(order);
                if (TextUtils.isEmpty(msgContent))
                    msgContent = "起点：" + order.StartAddr + ", 终点：" + order.EndAddr + ", 请及时跟进。";

                if (TextUtils.isEmpty(title))
                    title = "用车服务提醒，时间：" + order.getUseTime(context);

                GlobalSettings.getInstance().mPushServicingOrder = order;
            } else if (COMMAND_CANCEL.equals(command)) {
                //订单取消；
                order = handleCanceledOrder(order);
                if (TextUtils.isEmpty(msgContent))
                    msgContent = "起点：" + order.StartAddr + ", 终点：" + order.EndAddr + "。";
                if (TextUtils.isEmpty(title))
                    title = "订单取消，ID：" + order.OrderNO;

                GlobalSettings.getInstance().mPushCancelOrder = order;
            }


            // title stays empty only for an unknown command whose payload has no title. In that
            // case there is no notification, speech or launch, though mNeedRefresh is still set.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(GlobalSettings.EXTRA_PUSH_ORDER, true);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The content text always shows the start and end addresses, never msgContent.
                // msgContent is used only for speech and for mPushText.
                Notification notify = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_logo)
                        .setAutoCancel(true)
                        .setContentTitle(title).setContentIntent(pendingIntent)
                        .setContentText("起点：" + order.StartAddr + ", 终点：" + order.EndAddr).build();
                nm.notify(2, notify);
                DLog.d("show notify successful");
                DLog.d("try wo speak with command:" + command + "  txt:" + msgContent);
                // Speech errors are caught, so a TTS failure does not stop the launch step below.
                try {
                    TTSRestApi.getInstance().speekWhenPush(command, msgContent);
                } catch (Exception e) {
                    DLog.e("speak error", e);
                }
                DLog.d("spaek complate");
                // With no activity in front, the command and text are stashed in GlobalSettings
                // and OrderListActivity is started directly. Starting it from a non-activity
                // context needs the FLAG_ACTIVITY_NEW_TASK set on the intent.
                if (GlobalSettings.getInstance().mCurrentActivity == null) {
                    GlobalSettings.getInstance().mPushCommand = command;
                    GlobalSettings.getInstance().mPushText = msgContent;
                    context.startActivity(intent);
                }
            }
        }

        // Newclient and message pushes return early, so only order pushes, including unknown
        // commands, set this flag.
        GlobalSettings.getInstance().mNeedRefresh = true;
    }

    /**
     * Looks up the order in mNewOrderList. A match replaces the pushed order with the stored
     * instance; if there is no match, the order is inserted at the head of mNewOrderList.
     */
    private static Order handleNewOrder(Order order) {
        boolean hasThisOrder = false;
        // The loop does not break, so when IDs repeat the last match wins. New orders go in at
        // index 0, so the newest order comes first.
        for (Order tempOrder : GlobalSettings.getInstance().mNewOrderList) {
            if (order.OrderID.equals(tempOrder.OrderID)) {
                hasThisOrder = true;
                order = tempOrder;
            }
        }
        if (!hasThisOrder)
            GlobalSettings.getInstance().mNewOrderList.add(0, order);

        return order;
    }

    /**
     * Moves a won order from the priced list to the servicing list, adding it only if that ID is
     * not already there. The pushed instance is returned, not any stored one.
     */
    private static Order handleBiddingOrder(Order order) {
        // Removing through the iterator lets every entry with this ID be dropped during the scan.
        // Calling the list's own remove inside a for-each would throw
        // ConcurrentModificationException.
        for (Iterator<Order> iter = GlobalSettings.getInstance().mPricedOrderList.iterator(); iter.hasNext(); ) {
            Order tempOrder = iter.next();
            if (order.OrderID.equals(tempOrder.OrderID)) {
                iter.remove();
            }
        }

        boolean hasThisOrder = false;
        for (Order tempOrder : GlobalSettings.getInstance().mServicingOrderList) {
            if (order.OrderID.equals(tempOrder.OrderID)) {
                hasThisOrder = true;
            }
        }

        if (!hasThisOrder)
            GlobalSettings.getInstance().mServicingOrderList.add(0, order);

        return order;
    }

    /**
     * Clears the working order ID when it is this order, then removes the order from the priced,
     * new and servicing lists.
     */
    private static Order handleCanceledOrder(Order order) {
        if (order.OrderID.equals(GlobalSettings.getInstance().mOrderId))
            GlobalSettings.getInstance().setWorkingOrderId(null);

        for (Iterator<Order> iter = GlobalSettings.getInstance().mPricedOrderList.iterator(); iter.hasNext(); ) {
            Order tempOrder = iter.next();
            if (order.OrderID.equals(tempOrder.OrderID)) {
                // The pushed status is copied onto the stored instance before removal, so any
                // other holder of that object sees the cancelled status.
                tempOrder.OrderStatus = order.OrderStatus;
                iter.remove();
            }
        }

        for (Iterator<Order> iter = GlobalSettings.getInstance().mNewOrderList.iterator(); iter.hasNext(); ) {
            Order tempOrder = iter.next();
            if (order.OrderID.equals(tempOrder.OrderID)) {
                tempOrder.OrderStatus = order.OrderStatus;
                iter.remove();
            }
        }

        for (Iterator<Order> iter = GlobalSettings.getInstance().mServicingOrderList.iterator(); iter.hasNext(); ) {
            Order tempOrder = iter.next();
            if (order.OrderID.equals(tempOrder.OrderID)) {
                tempOrder.OrderStatus = order.OrderStatus;
                iter.remove();
            }
        }
        return order;
    }

    /**
     * Does the same lookup-or-insert as handleNewOrder but against mServicingOrderList. A reminder
     * for an order not yet known locally therefore adds it, and the stored instance is returned
     * when one is found.
     */
    private static Order handleNotifyOrder(Order order) {
        boolean hasThisOrder = false;
        for (Order tempOrder : GlobalSettings.getInstance().mServicingOrderList) {
            if (order.OrderID.equals(tempOrder.OrderID)) {
                hasThisOrder = true;
                order = tempOrder;
            }
        }

        if (!hasThisOrder)
            GlobalSettings.getInstance().mServicingOrderList.add(0, order);

        return order;
    }

}
