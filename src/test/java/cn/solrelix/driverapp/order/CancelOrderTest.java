package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.WaittingStartActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The order cancel that the waiting-to-start screen offers in its menu. */
public class CancelOrderTest extends AppTestBase {

    @Test
    public void cancelFromWaitingScreenCancelsTheOrder() throws Exception {
        loggedIn();
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab("3001")).setup().get();
        Order order = GlobalSettings.getInstance().mCurrentOrder;

        cancel(waiting);
        waitFor("the cancel", waiting::isFinishing);
        assertEquals(99, api.getOrder("3001").getInt("OrderStatus"));
        assertEquals(99, order.OrderStatus);
    }

    @Test
    public void refusedCancelShowsTheServerMessage() throws Exception {
        loggedIn();
        Intent intent = fromServicingTab("3001");
        WaittingStartActivity first = Robolectric.buildActivity(WaittingStartActivity.class, intent).setup().get();
        WaittingStartActivity stale = Robolectric.buildActivity(WaittingStartActivity.class, intent).setup().get();
        cancel(first);
        waitFor("the first cancel", first::isFinishing);

        cancel(stale);
        waitFor("the refusal", () -> dialogMessage() != null && dialogMessage().contains("已取消"));
        assertFalse(stale.isFinishing());
    }

    /** Picks the screen's own cancel menu item and confirms the dialog it opens. */
    private static void cancel(WaittingStartActivity waiting) {
        RoboMenu menu = new RoboMenu(waiting);
        waiting.onCreateOptionsMenu(menu);
        MenuItem cancelItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if (waiting.getString(R.string.cancel_order).equals(menu.getItem(i).getTitle().toString())) {
                cancelItem = menu.getItem(i);
            }
        }
        assertTrue(waiting.onOptionsItemSelected(cancelItem));
        assertEquals(waiting.getString(R.string.cancel_order_confirm), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the order's row on the servicing tab of the order list; returns the intent the tap started. */
    private Intent fromServicingTab(String orderId) {
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class).setup();
        OrderListActivity list = controller.get();
        list.findViewById(R.id.id_indicator_three).performClick();
        List<Order> orders = GlobalSettings.getInstance().mServicingOrderList;
        waitFor("the servicing orders", () -> position(orders, orderId) >= 0);
        RecyclerView recycler = null;
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServicingOrderListFragment) {
                recycler = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview_order);
            }
        }
        int position = position(orders, orderId);
        recycler.scrollToPosition(position);
        RecyclerView shown = recycler;
        waitFor("the order's row", () -> shown.findViewHolderForAdapterPosition(position) != null);
        shown.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller.pause();
        return intent;
    }

    private static int position(List<Order> orders, String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(orders.get(i).OrderID)) {
                return i;
            }
        }
        return -1;
    }
}
