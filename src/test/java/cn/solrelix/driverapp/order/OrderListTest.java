/*
 * Robolectric tests of the order list screen, run against the driver API server at api's base URL.
 * Each test goes through startLoaded, which logs in, starts OrderListActivity and waits until the
 * shared GlobalSettings lists hold the server's new, priced and servicing orders after one timer
 * tick. The tests then click rows and tabs, trigger refreshes, stop the server or advance the main
 * looper clock. They check both the GlobalSettings lists, compared by id through ids, and the
 * RecyclerView of each tab's fragment, found through tab. GlobalSettings is a singleton, so the
 * tests read the same lists the activity and its fragments fill.
 */
package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import cn.solrelix.driverapp.WaittingStartActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OrderListTest extends AppTestBase {

    @Test
    public void tabsLoadFromServerAndNewOrderOpensQuoteScreen() {
        OrderListActivity activity = startLoaded().get();

        // On the driver API server, NewOrders answers status 1 orders, QuotedOrders status 2, and
        // ServicingOrders statuses 3, 4, 5, 6 and 10, each in the server's stored order; that is
        // why six ids are expected for the servicing tab.
        assertEquals(Arrays.asList("1001", "1002", "1003"), ids(g().mNewOrderList));
        assertEquals(Arrays.asList("2001"), ids(g().mPricedOrderList));
        assertEquals(Arrays.asList("3001", "4001", "5001", "6001", "6002", "10001"), ids(g().mServicingOrderList));
        // tab only returns a fragment whose view exists, so the new tab has been laid out by now.
        RecyclerView newList = tab(activity, NewOrderListFragment.class).mRecyclerView;
        assertEquals(3, newList.getAdapter().getItemCount());
        assertEquals("上海虹桥国际机场T2航站楼", startAddress(newList, 0));
        assertEquals(1, tab(activity, PricedOrderListFragment.class).mRecyclerView.getAdapter().getItemCount());

        // The test clicks the second row. It must start NewOrderActivity and also make that very
        // Order object the current order; assertSame checks identity, not equal fields.
        newList.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOrderActivity.class.getName(), next.getComponent().getClassName());
        assertSame(g().mNewOrderList.get(1), g().mCurrentOrder);

        activity.findViewById(R.id.id_indicator_three).performClick();
        // Until the third tab's fragment has a view, tab gives null, so the count is read only
        // after the wait.
        waitFor("servicing tab", () -> tab(activity, ServicingOrderListFragment.class) != null);
        assertEquals(6, tab(activity, ServicingOrderListFragment.class).mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void startedOrderOpensOnceAndNotWhenTurnedOff() {
        ActivityController<OrderListActivity> list = startLoaded();
        // The plain start intent makes the list open WaittingStartActivity for order 6001 by
        // itself; the null on the second read shows it was started only once.
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(WaittingStartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("6001", g().mCurrentOrder.OrderID);
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // A pause and resume must not start it again.
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        // With EXTRA_CHECK_STARTED_ORDER set to false the same seeded state starts nothing.
        OrderListActivity reopened = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)
                        .putExtra(OrderListActivity.EXTRA_CHECK_STARTED_ORDER, false)).setup().get();
        assertNull(shadowOf(reopened).getNextStartedActivity());
    }

    @Test
    public void pullToRefreshRefetchesTabAndReportsNetworkFailure() throws Exception {
        OrderListActivity activity = startLoaded().get();
        OrderListFragment newTab = tab(activity, NewOrderListFragment.class);
        View noOrder = newTab.getView().findViewById(R.id.no_order);
        // SetOrderPrice on the server only accepts a status 1 order and moves it to status 2, so
        // the next NewOrders fetch drops 1001 and leaves 1002 and 1003.
        setOrderPriceOnServer("1001", 100);

        // Setting refreshing first imitates the swipe, so the false read after the fetch shows the
        // refresh end was handled.
        newTab.mSwipeRefreshWidget.setRefreshing(true);
        newTab.onRefresh();
        waitFor("new list refetched", () -> g().mNewOrderList.size() == 2);
        assertEquals(Arrays.asList("1002", "1003"), ids(g().mNewOrderList));
        // With 1001 gone, row 0 now shows 1002's start address.
        assertEquals("上海市徐汇区漕溪北路398号", startAddress(newTab.mRecyclerView, 0));
        assertFalse(newTab.mSwipeRefreshWidget.isRefreshing());
        assertEquals(View.GONE, noOrder.getVisibility());

        // Pricing the two remaining new orders empties NewOrders, which must turn the no_order
        // view visible.
        setOrderPriceOnServer("1002", 100);
        setOrderPriceOnServer("1003", 100);
        newTab.onRefresh();
        waitFor("empty new list", () -> g().mNewOrderList.isEmpty());
        assertEquals(View.VISIBLE, noOrder.getVisibility());

        // With the server stopped, the next fetch cannot connect; the test expects the network
        // error message in a dialog and the empty list left as it was.
        api.stop();
        newTab.onRefresh();
        String netError = activity.getString(R.string.net_error_msg);
        waitFor("network error", () -> netError.equals(dialogMessage()));
        assertTrue(g().mNewOrderList.isEmpty());
    }

    @Test
    public void timerDropsOrdersWhoseOfferDeadlinePassed() {
        OrderListActivity activity = startLoaded().get();
        // One second in the past, so the deadline has already passed whenever it is checked.
        Date past = new Date(System.currentTimeMillis() - 1000);
        g().mNewOrderList.get(0).OfferDeadLineDate = past;
        g().mPricedOrderList.get(0).OfferDeadLineDate = past;

        // Advancing the main looper clock by one second runs what the activity scheduled in that
        // second, which the test expects to include the deadline check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("1002", "1003"), ids(g().mNewOrderList));
        assertTrue(g().mPricedOrderList.isEmpty());
        RecyclerView newList = tab(activity, NewOrderListFragment.class).mRecyclerView;
        assertEquals(2, newList.getAdapter().getItemCount());
        assertEquals("上海市徐汇区漕溪北路398号", startAddress(newList, 0));
        assertEquals(0, tab(activity, PricedOrderListFragment.class).mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void orderQuotedOnItsScreenMovesToPricedTabOnReturn() {
        // The controller is kept so the list can be paused and resumed around the quote screen.
        ActivityController<OrderListActivity> list = startLoaded();
        RecyclerView newList = tab(list.get(), NewOrderListFragment.class).mRecyclerView;
        newList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused before the quote screen starts, as Android does when a new screen
        // covers it.
        list.pause();
        // The quote screen is built from the intent the list sent, so it gets the same extras.
        NewOrderActivity quote = Robolectric.buildActivity(NewOrderActivity.class, next).setup().get();
        quote.findViewById(R.id.btn_ok).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The quote screen finishing is taken as the confirmed quote having gone through.
        waitFor("quote sent", quote::isFinishing);

        // On resume the lists are expected to show 1001 moved from the new tab to the priced tab,
        // ahead of 2001 in the server's stored order.
        list.resume();

        assertEquals(Arrays.asList("1002", "1003"), ids(g().mNewOrderList));
        assertEquals(Arrays.asList("1001", "2001"), ids(g().mPricedOrderList));
        assertEquals(2, tab(list.get(), PricedOrderListFragment.class).mRecyclerView.getAdapter().getItemCount());
    }

    /** Starts the order tabs as login does and waits until the first timer tick has refetched all three lists. */
    private ActivityController<OrderListActivity> startLoaded() {
        // Runs before the activity is built, so a session exists when it starts fetching.
        loggedIn();
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)).setup();
        // The first wait covers the fetch made at start: three new orders and one priced order.
        waitFor("new and priced lists", () -> g().mNewOrderList.size() == 3 && g().mPricedOrderList.size() == 1);
        // The first-fetched objects are kept because a refetch returns orders with the same ids;
        // only new object identities show that the timer tick really fetched again.
        Order firstNew = g().mNewOrderList.get(0);
        Order firstPriced = g().mPricedOrderList.get(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("timer refresh", () -> g().mServicingOrderList.size() == 6
                && g().mNewOrderList.get(0) != firstNew && g().mPricedOrderList.get(0) != firstPriced);
        return controller;
    }

    private static GlobalSettings g() {
        return GlobalSettings.getInstance();
    }

    /**
     * Returns the first fragment of that class that has a view, or null; callers wait on the null
     * while a tab is still being created.
     */
    private static OrderListFragment tab(OrderListActivity activity, Class<? extends OrderListFragment> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) {
                return (OrderListFragment) f;
            }
        }
        return null;
    }

    /**
     * Only works for rows the RecyclerView has bound; for an unbound position
     * findViewHolderForAdapterPosition gives null and this throws.
     */
    private static String startAddress(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_start_address)).getText().toString();
    }

    /**
     * The list keeps order and duplicates, so comparing it with Arrays.asList checks both the
     * sequence and the count.
     */
    private static List<String> ids(List<Order> orders) {
        List<String> ids = new ArrayList<String>();
        for (Order order : orders) {
            ids.add(order.OrderID);
        }
        return ids;
    }

    /**
     * The reply body is never read, so only the request's effect on the server matters; the server
     * answers a refused price with HTTP 200 as well, so openStream does not throw then.
     */
    private void setOrderPriceOnServer(String orderId, int price) throws Exception {
        URL url = new URL(api.baseUrl() + "Driver/SetOrderPrice?token=" + g().mToken + "&orderid=" + orderId
                + "&price=" + price);
        InputStream in = url.openStream();
        in.close();
    }
}
