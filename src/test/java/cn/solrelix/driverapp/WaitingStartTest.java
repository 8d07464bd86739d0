package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.order.ServicingOrderActivity;
import cn.solrelix.driverapp.order.ServicingOrderListFragment;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The waiting-to-start screen opened from the servicing tab: set off, arrive and start service by sliding. */
public class WaitingStartTest extends AppTestBase {

    @Test
    public void transferOrderSetsOffArrivesAndStartsService() {
        loggedIn();
        WaittingStartActivity waiting = openFromServicingTab("3001");
        Order order = GlobalSettings.getInstance().mCurrentOrder;
        SlideButton slider = (SlideButton) waiting.findViewById(R.id.btn_ok);
        assertEquals(waiting.getString(R.string.driver_start), slider.getText().toString());

        slide(slider);
        waitFor("set off", () -> order.OrderStatus == 4);
        assertEquals(4, serverStatus("3001"));
        assertEquals(waiting.getString(R.string.ready_to_serve), slider.getText().toString());
        assertEquals(waiting.getString(R.string.status_driver_started), text(waiting, R.id.tv_status));
        assertEquals("3001", GlobalSettings.getInstance().mOrderId);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(waiting).getNextStartedService().getComponent().getClassName());

        slide(slider);
        waitFor("arrived", () -> order.OrderStatus == 5);
        assertEquals(5, serverStatus("3001"));
        assertEquals(waiting.getString(R.string.start_service), slider.getText().toString());

        slide(slider);
        waitFor("service started", waiting::isFinishing);
        assertEquals(6, serverStatus("3001"));
        assertSame(order, GlobalSettings.getInstance().mServicingOrder);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(waiting).getNextStartedService().getComponent().getClassName());
        assertEquals(ServicingOrderActivity.class.getName(),
                shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopeningAnOrderOnItsWayResumesLocationReporting() {
        loggedIn();
        WaittingStartActivity waiting = openFromServicingTab("4001");
        assertEquals(waiting.getString(R.string.ready_to_serve),
                ((SlideButton) waiting.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals("4001", GlobalSettings.getInstance().mOrderId);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(waiting).getNextStartedService().getComponent().getClassName());
    }

    /** Opens the order as the driver does: the servicing tab of the order list, then a tap on its row. */
    private WaittingStartActivity openFromServicingTab(String orderId) {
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
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return Robolectric.buildActivity(WaittingStartActivity.class, intent).setup().get();
    }

    private static int position(List<Order> orders, String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(orders.get(i).OrderID)) {
                return i;
            }
        }
        return -1;
    }

    /** Drags the block from its rest place at the left to the far right end and lets go. */
    private static void slide(SlideButton slider) {
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }

    private int serverStatus(String orderId) {
        return api.getOrder(orderId).optInt("OrderStatus");
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
