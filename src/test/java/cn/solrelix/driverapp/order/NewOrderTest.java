/*
 * Covers the new-order screen reached by tapping an entry in the order list's new-order tab.
 * openFromNewTab logs in, waits for three new orders, clicks one row and builds NewOrderActivity
 * from the started intent, and the tapped order becomes GlobalSettings.mCurrentOrder. The tests
 * step the price with the add and subtract buttons, confirm with clickPositive and check the order
 * on the fake API. They cover the normal quote, a refusal after the price was set directly on the
 * server, an offer deadline passing, and an order that needs no quote.
 */
package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NewOrderTest extends AppTestBase {

    @Test
    public void priceButtonsChangeShownPriceAndConfirmQuotesOnServer() throws Exception {
        NewOrderActivity activity = openFromNewTab(0);
        TextView price = (TextView) activity.findViewById(R.id.tv_price);
        assertEquals("150", price.getText().toString());
        // Each pair is a button and the price expected after pressing it. Traced from 150: +1
        // gives 151, +5 gives 156, +10 gives 166, −1 gives 165, −5 gives 160, −10 gives 150 and +5
        // gives 155, the quote the server must end up with.
        int[][] steps = {{R.id.btn_add1yuan, 151}, {R.id.btn_add5yuan, 156}, {R.id.btn_add10yuan, 166},
                {R.id.btn_sub1yuan, 165}, {R.id.btn_sub5yuan, 160}, {R.id.btn_sub10yuan, 150}, {R.id.btn_add5yuan, 155}};
        for (int[] step : steps) {
            activity.findViewById(step[0]).performClick();
            assertEquals(String.valueOf(step[1]), price.getText().toString());
        }

        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.jiedan_confirm), dialogMessage());
        clickPositive();
        waitFor("quote accepted", activity::isFinishing);

        JSONObject order = api.getOrder("1001");
        // Status 2 on the server marks the quote as accepted.
        assertEquals(2, order.getInt("OrderStatus"));
        assertEquals(155.0, order.getDouble("QuotedPrice"), 0);
    }

    @Test
    public void priceThatWouldReachZeroIsRefused() {
        NewOrderActivity activity = openFromNewTab(0);
        TextView price = (TextView) activity.findViewById(R.id.tv_price);
        // Fourteen cuts of 10 take 150 down to 10.
        for (int i = 0; i < 14; i++) {
            activity.findViewById(R.id.btn_sub10yuan).performClick();
        }
        assertEquals("10", price.getText().toString());

        // One more cut would reach 0, so a prompt appears and the price stays at 10.
        activity.findViewById(R.id.btn_sub10yuan).performClick();

        assertEquals(activity.getString(R.string.jiage_bixu_zhengshu), dialogMessage());
        assertEquals("10", price.getText().toString());
    }

    @Test
    public void quoteRefusedByServerShowsItsMessageAndKeepsScreen() throws Exception {
        NewOrderActivity activity = openFromNewTab(0);
        // Quoting 100 directly through the API changes the order's state before the app confirms,
        // so the app's own quote is refused.
        setOrderPriceOnServer("1001", 100);

        activity.findViewById(R.id.btn_ok).performClick();
        clickPositive();
        waitFor("refusal", () -> dialogMessage() != null && dialogMessage().startsWith("订单当前状态为"));

        assertEquals("订单当前状态为“已报价”，不能报价", dialogMessage());
        assertFalse(activity.isFinishing());
        // The refused quote leaves the server's price at the 100 set directly.
        assertEquals(100.0, api.getOrder("1001").getDouble("QuotedPrice"), 0);
    }

    @Test
    public void deadlinePassingWhileOpenShowsExpiryNoticeThatCloses() {
        NewOrderActivity activity = openFromNewTab(0);
        String expired = activity.getString(R.string.order_expired);
        assertNotEquals(expired, dialogMessage());

        // Moving the deadline one second into the past and idling the main looper for a second
        // lets the open screen notice the expiry.
        GlobalSettings.getInstance().mCurrentOrder.OfferDeadLineDate = new Date(System.currentTimeMillis() - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(expired, dialogMessage());
        clickPositive();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orderNeedingNoQuoteHidesPriceAndIsTakenAtZero() throws Exception {
        // Position 1 holds order 1002, which needs no quote, so the price views are hidden and
        // taking it leaves QuotedPrice at 0.
        NewOrderActivity activity = openFromNewTab(1);
        Order order = GlobalSettings.getInstance().mCurrentOrder;
        assertEquals("1002", order.OrderID);
        assertEquals(View.GONE, activity.findViewById(R.id.quote_views).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.do_not_need_quote).getVisibility());

        activity.findViewById(R.id.btn_ok).performClick();
        clickPositive();
        waitFor("order taken", activity::isFinishing);

        assertEquals(2, api.getOrder("1002").getInt("OrderStatus"));
        assertEquals(2, order.OrderStatus);
        assertEquals(0.0, order.QuotedPrice, 0);
    }

    /** Logs in, opens the order tabs, taps the new order at position and opens the screen it starts. */
    private NewOrderActivity openFromNewTab(int position) {
        loggedIn();
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)).setup();
        // The server must have delivered all three new orders before a row is tapped.
        waitFor("new orders", () -> GlobalSettings.getInstance().mNewOrderList.size() == 3);
        RecyclerView newList = null;
        // The recycler view comes from the attached NewOrderListFragment. If none is attached,
        // newList stays null and the click throws.
        for (Fragment f : list.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof NewOrderListFragment) {
                newList = ((NewOrderListFragment) f).mRecyclerView;
            }
        }
        newList.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused before the new screen is built, as happens when another activity
        // comes to the front.
        list.pause();
        return Robolectric.buildActivity(NewOrderActivity.class, next).setup().get();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOrderPriceOnServer(String orderId, int price) throws Exception {
        URL url = new URL(api.baseUrl() + "Driver/SetOrderPrice?token=" + GlobalSettings.getInstance().mToken
                + "&orderid=" + orderId + "&price=" + price);
        // Opening the stream sends the GET request, and the reply body is not read.
        InputStream in = url.openStream();
        in.close();
    }
}
