/*
 * Delivers encrypted push payloads as the push SDK would and checks how the app updates
 * GlobalSettings' order lists, notifications and screens. Most tests first load the order screen,
 * wait for its three lists, then stop it, so pushes arrive with no order screen in front. push()
 * encrypts the JSON with EncryptHelper, hands it to MessageDelivery and runs the main looper, so
 * handling completes before the asserts. A newclient push logs out only when the client id matches
 * settings.mClientID, and a push while logged out changes nothing.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.EncryptHelper;
import cn.solrelix.driverapp.utils.GlobalSettings;

import com.alibaba.sdk.android.push.MessageDelivery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {
    private Application app;
    private GlobalSettings settings;

    @Before
    public void useStartedApp() {
        app = RuntimeEnvironment.getApplication();
        settings = GlobalSettings.getInstance();
    }

    @Test
    public void newOrderPushListsOrderNotifiesAndOpensNewTab() throws Exception {
        loggedIn();
        // The loaded screen is stopped, so the push itself must start OrderListActivity.
        orderListLoaded().pause().stop();
        JSONObject order = api.getOrder("1001");
        // A copy of order 1001 under new ids stands for an order that the list doesn't have yet.
        order.put("OrderID", "1009");
        order.put("OrderNO", "T20001009");

        push(settings.mClientID, payload("neworder", order));

        // The new order goes to the front of the new-order list.
        assertEquals(Arrays.asList("1009", "1001", "1002", "1003"), ids(settings.mNewOrderList));
        // Each push notification asserted in these tests uses id 2; the 150.0 guide price in the
        // title comes from the copied order 1001.
        Notification shown = notifications().getNotification(2);
        assertEquals("新订单需报价，指导价：150.0元", shadowOf(shown).getContentTitle().toString());
        Intent fromNotification = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(OrderListActivity.class.getName(), fromNotification.getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), started.getComponent().getClassName());
        // mPushCommand records the push for the screen it starts; building that screen selects tab
        // 0 and clears the command.
        assertEquals("neworder", settings.mPushCommand);

        OrderListActivity opened = Robolectric.buildActivity(OrderListActivity.class, started).setup().get();
        assertEquals(0, ((ViewPager) opened.findViewById(R.id.id_viewpager)).getCurrentItem());
        assertNull(settings.mPushCommand);
    }

    @Test
    public void biddingPushMovesOrderFromPricedToServicing() throws Exception {
        loggedIn();
        orderListLoaded().pause().stop();
        JSONObject order = api.getOrder("2001");
        // Status 3 with the bidding command moves the priced order to the front of the servicing
        // list and reports it as accepted.
        order.put("OrderStatus", 3);

        push(settings.mClientID, payload("bidding", order));

        assertTrue(settings.mPricedOrderList.isEmpty());
        assertEquals(Arrays.asList("2001", "3001", "4001", "5001", "6001", "6002", "10001"),
                ids(settings.mServicingOrderList));
        assertEquals("接单成功，ID：T20002001",
                shadowOf(notifications().getNotification(2)).getContentTitle().toString());
    }

    @Test
    public void orderPushWithAHalfReadableDayIsDropped() throws Exception {
        loggedIn();
        orderListLoaded().pause().stop();
        JSONObject order = api.getOrder("10001");
        order.put("OrderID", "10009");
        // Removing one field from one day makes the whole order unreadable, so the list keeps only
        // its three loaded orders.
        order.getJSONArray("DayDetails").getJSONObject(0).remove("DistanceLength");

        push(settings.mClientID, payload("neworder", order));

        assertEquals(Arrays.asList("1001", "1002", "1003"), ids(settings.mNewOrderList));
    }

    @Test
    public void cancelPushDropsOrderFromEveryList() throws Exception {
        loggedIn();
        orderListLoaded().pause().stop();

        // One order from each list is pushed in turn as cancelled with status 99.
        for (String id : new String[] {"1002", "2001", "6001"}) {
            JSONObject order = api.getOrder(id);
            order.put("OrderStatus", 99);
            push(settings.mClientID, payload("cancel", order));
        }

        assertEquals(Arrays.asList("1001", "1003"), ids(settings.mNewOrderList));
        assertTrue(settings.mPricedOrderList.isEmpty());
        assertEquals(Arrays.asList("3001", "4001", "5001", "6002", "10001"), ids(settings.mServicingOrderList));
        // Notification 2 is replaced on each push, so it shows the last cancelled order.
        assertEquals("订单取消，ID：T20006001",
                shadowOf(notifications().getNotification(2)).getContentTitle().toString());
    }

    @Test
    public void messagePushNotificationOpensTheMessage() throws Exception {
        loggedIn();
        JSONObject message = new JSONObject();
        message.put("MessageID", "4");
        message.put("Title", "路况提醒");
        message.put("Message", "机场高速施工，请绕行。");
        message.put("CreateTime", "2026-12-18 09:00:00");
        message.put("CreateUserName", "调度中心");
        message.put("IsRead", false);

        // Robolectric's shadow media player needs media info for any data source it is given; this
        // supplies 500 ms for every source before the message push is handled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        push(settings.mClientID, payload("message", message));

        Notification shown = notifications().getNotification(2);
        assertEquals("路况提醒", shadowOf(shown).getContentTitle().toString());
        assertEquals("机场高速施工，请绕行。", shadowOf(shown).getContentText().toString());
        // The screen is built only from the notification's saved intent and must still show the
        // pushed message.
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ShowMessageActivity.class.getName(), intent.getComponent().getClassName());
        ShowMessageActivity screen = Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get();
        assertEquals("标题：路况提醒", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("机场高速施工，请绕行。", ((TextView) screen.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void newClientPushForThisClientSendsFrontScreenToLogin() throws Exception {
        loggedIn();
        String token = settings.mToken;
        OrderListActivity front = orderListLoaded().get();
        JSONObject newClient = new JSONObject();
        newClient.put("command", "newclient");

        // A newclient push for another client id leaves the token and the front screen alone.
        push("another-client", newClient.toString());
        assertEquals(token, settings.mToken);
        assertNull(shadowOf(front).getNextStartedActivity());

        // For this client, the push clears the token both in memory and in preferences. It then
        // sends the front screen to login with EXTRA_NEW_CLIENT set and finishes that screen. The
        // login screen then shows the new-client message.
        push(settings.mClientID, newClient.toString());
        assertEquals("", settings.mToken);
        assertEquals("", new PreferenceStore(app).getToken());
        Intent login = shadowOf(front).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_NEW_CLIENT, false));
        assertTrue(front.isFinishing());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(app.getString(R.string.login_new_client), dialogMessage());
    }

    @Test
    public void pushWhileLoggedOutIsIgnored() throws Exception {
        // With a null client id and no login, there is no list change, no notification and no
        // started activity.
        push(null, payload("neworder", api.getOrder("1001")));

        assertTrue(settings.mNewOrderList.isEmpty());
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The order screen as the servicing screen reopens it, once its first refresh has loaded the three lists. */
    private ActivityController<OrderListActivity> orderListLoaded() {
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(app, OrderListActivity.class).putExtra(OrderListActivity.EXTRA_CHECK_STARTED_ORDER, false))
                .setup();
        // The one-second idle lets the first refresh run. The wait then expects 3 new, 1 priced
        // and 6 servicing orders, the starting lists that the tests' asserts build on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("order lists", () -> settings.mNewOrderList.size() == 3 && settings.mPricedOrderList.size() == 1
                && settings.mServicingOrderList.size() == 6);
        return controller;
    }

    /**
     * Wraps the content as JSON text with command and content keys, the shape that push()
     * encrypts.
     */
    private static String payload(String command, JSONObject content) throws Exception {
        JSONObject push = new JSONObject();
        push.put("command", command);
        push.put("content", content);
        return push.toString();
    }

    private void push(String clientId, String json) {
        // Uses the app's own EncryptHelper so the app can read the payload back, and idles the
        // main looper afterwards so any posted handling runs before the caller asserts.
        MessageDelivery.deliver(app, clientId, EncryptHelper.getInstance().easyEncrypt(json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns order ids in list order, so the equality asserts also check ordering.
     */
    private static List<String> ids(List<Order> orders) {
        List<String> ids = new ArrayList<String>();
        for (Order order : orders) {
            ids.add(order.OrderID);
        }
        return ids;
    }
}
