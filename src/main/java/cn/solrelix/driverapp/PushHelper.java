/*
 * Connects the app to the Alibaba cloud push service and turns incoming pushes into app state,
 * notifications and spoken prompts. initCloudChannel initialises the factory that bindAccount and
 * unbindAccount later fetch the same CloudPushService from; binding uses GlobalSettings.mClientID.
 * handleMessage decrypts each payload and then does one of three things: it ends the session,
 * opens a message screen, or updates the shared order lists through the handle*Order helpers
 * before notifying. All state is kept in the GlobalSettings singleton, which the list fragments
 * also read.
 */
package cn.solrelix.driverapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {
    private static final String TAG = "5Bus";
    /**
     * Values of the JSON "command" field that handleMessage dispatches on.
     */
    static String COMMAND_MESSAGE = "message";
    static String COMMAND_NEWCLIENT = "newclient";
    static String COMMAND_NEWORDER = "neworder";
    static String COMMAND_BIDDING = "bidding";
    static String COMMAND_CANCEL = "cancel";
    static String COMMAND_NOTIFICATION = "notification";

    /**
     * 初始化云推送通道
     */
    public static void initCloudChannel(Context applicationContext) {
        // init has to come before getCloudPushService. Registration finishes asynchronously, and
        // its result is only logged.
        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(applicationContext, new CommonCallback() {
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

    public static void bindAccount() {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.bindAccount(GlobalSettings.getInstance().mClientID, new CommonCallback() {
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

    public static void unbindAccount() {
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.unbindAccount(new CommonCallback() {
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
     * Entry point for a received push. For newclient commands the title is compared with the
     * client ID. The body must decrypt to a JSON object with "command", "content" and optional
     * "msg" and "title". A missing command, or a missing content field outside the message branch,
     * throws JSONException to the caller.
     */
    public static void handleMessage(Context context, String mesasgeTitle, String body) throws JSONException {
        Log.d(TAG, "handleMessage:"+mesasgeTitle+", "+body);
        // Pushes are dropped while there is no session token, which also stops all handling once a
        // newclient push has cleared it.
        if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
            return;
        }

        String jsonStr = EncryptHelper.getInstance().easyDecrypt(body);
        JSONObject json = new JSONObject(jsonStr);
        String command = json.getString("command");

        // A newclient command whose title does not match this client ID is not handled here and
        // falls through to the order branch below.
        if (COMMAND_NEWCLIENT.equals(command) && mesasgeTitle.equals(GlobalSettings.getInstance().mClientID)) {
            //帐户在别处登录
            GlobalSettings.getInstance().newClientLogin = true;
            // An empty token makes handleMessage drop every later push until a new token is set.
            GlobalSettings.getInstance().mToken = "";
            if (GlobalSettings.getInstance().mCurrentActivity != null) {
                GlobalSettings.getInstance().mCurrentActivity.checkNewClient();
            }

            return;
        } else if (COMMAND_MESSAGE.equals(command)) {
            try {
                JSONObject content = json.getJSONObject("content");
                MessageEntity o = new MessageEntity(content);

                GlobalSettings.getInstance().mCurrentMessage = o;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(context, ShowMessageActivity.class);
                intent.putExtra(ShowMessageActivity.EXTRA_IS_PUSH, true);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            return;
        } else {
            // This runs for every command other than the two above, and it runs before the content
            // is parsed or the lists below change.
            if (GlobalSettings.getInstance().mCurrentActivity != null
                && GlobalSettings.getInstance().mCurrentActivity instanceof OrderListActivity) {
                //如果前台正在显示订单列表画面，立即刷新列表
                OrderListActivity olact = (OrderListActivity)GlobalSettings.getInstance().mCurrentActivity;
                olact.RefreshAll();
            }

            JSONObject content = json.getJSONObject("content");
            // Built from content for any command that reaches this branch, including unknown ones;
            // only the four known commands run a list helper and fill default texts.
            Order o = new Order(content);

            //语音提示文字和通知标题，优先使用json的字段，若无则使用代码生成默认文字
            String txt = "";
            if (json.has("msg")) {
                txt = json.getString("msg");
            }
            String title = "";
            if (json.has("title")) {
                title = json.getString("title");
            }

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(context, OrderListActivity.class);

            if (COMMAND_NEWORDER.equals(command)) {
                // This may return the stored instance with the same OrderID, so the default texts
                // and mPushNewOrder use the list's object rather than the freshly parsed one.
                o = handleNewOrder(o);

                //生成默认内容
                if (TextUtils.isEmpty(txt)) {
                    txt = "起点："+o.StartAddr+", 终点："+o.EndAddr+"，指导价："+o.GuidePrice+"元";
                }
                if (TextUtils.isEmpty(title)) {
                    title = "新订单需报价，指导价：" + o.GuidePrice + "元";
                }
                GlobalSettings.getInstance().mPushNewOrder = o;

            } else if (COMMAND_BIDDING.equals(command)) {
                o = handleBiddingOrder(o);

                if (TextUtils.isEmpty(txt)) {
                    txt = "起点："+o.StartAddr+", 终点："+o.EndAddr+", 请及时跟进。";
                }
                if (TextUtils.isEmpty(title)) {
                    title = "接单成功，ID："+o.OrderNO;
                }
                GlobalSettings.getInstance().mPushServicingOrder= o;

            } else if (COMMAND_NOTIFICATION.equals(command)) {
                o = handleNotifyOrder(o);

                if (TextUtils.isEmpty(txt)) {
                    txt = "起点："+o.StartAddr+", 终点："+o.EndAddr+", 请及时跟进。";
                }
                if (TextUtils.isEmpty(title)) {
                    title =  "用车服务提醒，时间："+o.getUseTime(context);
                }
                GlobalSettings.getInstance().mPushServicingOrder = o;

            } else if (COMMAND_CANCEL.equals(command)) {
                o = handleCanceledOrder(o);

                if (TextUtils.isEmpty(txt)) {
                    txt = "起点："+o.StartAddr+", 终点："+o.EndAddr+"。";
                }
                if (TextUtils.isEmpty(title)) {
                    title = "订单取消，ID："+o.OrderNO;
                }
                GlobalSettings.getInstance().mPushCancelOrder = o;
            }

            // An unknown command without a JSON title leaves title empty. Then no notification,
            // speech or launch happens, and only mNeedRefresh is set.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(GlobalSettings.EXTRA_PUSH_ORDER, true);
                // 通知
                int notifyId = 2;
                // The fixed id 2 is both the request code and the notification id. Each push
                // therefore replaces the previous notification, and FLAG_UPDATE_CURRENT refreshes
                // the pending intent's extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setContentText("起点："+o.StartAddr+", 终点："+o.EndAddr)
                    .build();
                notifyManager.notify(notifyId, notification);

                //语音提示
                TTSRestApi.getInstance().speekWhenPush(command, txt);

                //没有前台画面时，把当前推送信息保存到global，然后弹出OrderListActivity
                if (GlobalSettings.getInstance().mCurrentActivity == null) {
                    GlobalSettings.getInstance().mPushCommand = command;
                    GlobalSettings.getInstance().mPushText = txt;
                    context.startActivity(intent);
                }
            }

            // Set for every push in the order branch, even when no notification was shown, to mark
            // the lists as stale.
            GlobalSettings.getInstance().mNeedRefresh = true;
        }
    }

    /**
     * Deduplicates by OrderID against mNewOrderList. An existing entry is returned in place of o;
     * otherwise o is inserted at index 0, so the newest orders come first. If the list already
     * holds duplicates, the last match wins.
     */
    private static Order handleNewOrder(Order o) {
        boolean hasThisOrder = false;
        Iterator<Order> it = GlobalSettings.getInstance().mNewOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                hasThisOrder = true;
                o = order;
            }
        }
        if (!hasThisOrder) GlobalSettings.getInstance().mNewOrderList.add(0, o);

        return o;
    }

    /**
     * Moves an accepted order into service. Every entry with the same OrderID is removed from
     * mPricedOrderList, and o is prepended to mServicingOrderList unless that id is already there.
     * Unlike handleNewOrder, it returns the pushed instance even when a stored one exists.
     */
    private static Order handleBiddingOrder(Order o) {
        //从已报价列表中去掉本单，加入进行中列表
        Iterator<Order> it = GlobalSettings.getInstance().mPricedOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                it.remove();
            }
        }

        boolean hasThisOrder = false;
        it = GlobalSettings.getInstance().mServicingOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                hasThisOrder = true;
            }
        }
        if (!hasThisOrder) GlobalSettings.getInstance().mServicingOrderList.add(0, o);

        return o;
    }

    /**
     * Clears the working order id if the cancelled order is the one in progress. It then removes
     * every matching entry from the priced, new and servicing lists and returns the pushed order,
     * not a stored copy.
     */
    private static Order handleCanceledOrder(Order o) {
        if (o.OrderID.equals(GlobalSettings.getInstance().mOrderId)) {
            GlobalSettings.getInstance().setWorkingOrderId(null);
        }

        Iterator<Order> it = GlobalSettings.getInstance().mPricedOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                // Status is copied before removal, so any other reference to this same object sees
                // the cancelled status.
                order.OrderStatus = o.OrderStatus;
                it.remove();
            }
        }

        it = GlobalSettings.getInstance().mNewOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                order.OrderStatus = o.OrderStatus;
                it.remove();
            }
        }

        it = GlobalSettings.getInstance().mServicingOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                order.OrderStatus = o.OrderStatus;
                it.remove();
            }
        }

        return o;
    }

    /**
     * Same lookup as handleNewOrder, but on mServicingOrderList. A reminder for an unknown order
     * adds it to the front of that list; a known order returns the stored instance.
     */
    private static Order handleNotifyOrder(Order o) {
        boolean hasThisOrder = false;
        Iterator<Order> it = GlobalSettings.getInstance().mServicingOrderList.iterator();
        while(it.hasNext()) {
            Order order = it.next();
            if (o.OrderID.equals(order.OrderID)) {
                hasThisOrder = true;
                o = order;
            }
        }
        if (!hasThisOrder) GlobalSettings.getInstance().mServicingOrderList.add(0, o);

        return o;
    }
}
