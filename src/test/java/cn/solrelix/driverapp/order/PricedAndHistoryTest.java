/*
 * Robolectric tests of the priced order tab and the history list, run against the driver API
 * server at api's base URL. Each test logs in and starts OrderListActivity. It opens rows through
 * openItem, which clicks a row, checks which activity the list asked for and builds that activity
 * from the same intent. The opened screen's texts and view visibility are then checked. One test
 * prices an order on the server before the list starts; the other reaches the history through the
 * options menu.
 */
package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PricedAndHistoryTest extends AppTestBase {

    @Test
    public void pricedTabOpensPricedOrderScreen() throws Exception {
        loggedIn();
        // The price is set before the list starts, so the first QuotedOrders fetch already has two
        // orders. The server stores the price only when the order's NeedQuote is true and 0
        // otherwise, and the checks on 1002 below expect a screen that shows no price.
        setOrderPriceOnServer("1002", 200);
        OrderListActivity list = startOrderList();
        waitFor("priced orders", () -> GlobalSettings.getInstance().mPricedOrderList.size() == 2);
        RecyclerView pricedList = null;
        // No view check is made here, and the last PricedOrderListFragment found is used.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof PricedOrderListFragment) {
                pricedList = ((PricedOrderListFragment) f).mRecyclerView;
            }
        }
        // Row 0 is 1002, whose screen is opened at position 0 below.
        assertEquals(list.getString(R.string.yiyingdan), text(pricedList.findViewHolderForAdapterPosition(0).itemView, R.id.tv_price));

        PricedOrderActivity quoted = openItem(list, pricedList, 1, PricedOrderActivity.class);
        assertEquals("T20002001", quoted.getTitle().toString());
        assertEquals("120", text(quoted.getWindow().getDecorView(), R.id.tv_price));
        assertEquals("指导价：130元", text(quoted.getWindow().getDecorView(), R.id.tv_guide_price));

        PricedOrderActivity taken = openItem(list, pricedList, 0, PricedOrderActivity.class);
        assertEquals("T20001002", taken.getTitle().toString());
        assertEquals(View.GONE, taken.findViewById(R.id.tv_price).getVisibility());
        assertEquals(View.VISIBLE, taken.findViewById(R.id.do_not_need_quote).getVisibility());
    }

    @Test
    public void historyFromMenuListsFinishedAndCancelledAndShowsDayRentDetails() {
        loggedIn();
        OrderListActivity list = startOrderList();
        // Calls the menu handler directly with the item found by menuItem instead of tapping the
        // overflow menu.
        list.onOptionsItemSelected(menuItem(list, R.string.nav_history));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(HistoryOrderListActivity.class.getName(), next.getComponent().getClassName());
        HistoryOrderListActivity historyList = Robolectric.buildActivity(HistoryOrderListActivity.class, next).setup().get();
        // The count is waited for because the history is fetched after the screen starts;
        // HistoryOrders returns status 7 and 99 orders.
        waitFor("history", () -> historyList.mOrderAdapter.getItemCount() == 3);
        assertEquals(View.GONE, historyList.findViewById(R.id.no_order).getVisibility());
        assertEquals("7002", historyList.mOrderAdapter.list.get(1).OrderID);
        assertEquals("99001", historyList.mOrderAdapter.list.get(2).OrderID);

        // Row 1 is order 7002.
        HistoryOrderActivity detail = openItem(historyList, historyList.mRecyclerView, 1, HistoryOrderActivity.class);

        View root = detail.getWindow().getDecorView();
        assertEquals(detail.getString(R.string.status_service_finished), text(root, R.id.tv_status));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.dayrent_details).getVisibility());
        String days = text(root, R.id.dayrent_details_text);
        // The text itself is the assertion message, so a failure prints the whole day rent text.
        assertTrue(days, days.contains("第1天（收取15.0元）"));
        assertTrue(days, days.contains("停车费：15.0元"));
        assertTrue(days, days.endsWith("收费总计：15.0元"));
    }

    private static OrderListActivity startOrderList() {
        return Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)).setup().get();
    }

    /**
     * Checks the target class before building it, so a row that opens the wrong screen fails on
     * that assert rather than later.
     */
    private static <T extends Activity> T openItem(Activity from, RecyclerView list, int position, Class<T> expected) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the request's effect on the server matters here; the reply is not read.
     */
    private void setOrderPriceOnServer(String orderId, int price) throws Exception {
        URL url = new URL(api.baseUrl() + "Driver/SetOrderPrice?token=" + GlobalSettings.getInstance().mToken
                + "&orderid=" + orderId + "&price=" + price);
        InputStream in = url.openStream();
        in.close();
    }
}
