package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The servicing screen of a transfer order: elapsed time and traced km, then a slide to finish. */
public class ServicingOrderTest extends AppTestBase {

    private long mFixTime;

    @Test
    public void showsTimeAndTracedKmAndFinishesWithThatKm() throws Exception {
        loggedIn();
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab("6001")).setup().get();
        Intent locationService = shadowOf(waiting).getNextStartedService();
        assertEquals(OrderLocationService.class.getName(), locationService.getComponent().getClassName());
        Robolectric.buildService(OrderLocationService.class, locationService).create().startCommand(0, 0);
        fix(31.2304, 121.4553);
        fix(31.2404, 121.4553);

        ServicingOrderActivity servicing = Robolectric.buildActivity(ServicingOrderActivity.class,
                shadowOf(waiting).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(servicing, R.id.travel_time).matches("00:2\\d:\\d\\d"));
        assertEquals("1.11", text(servicing, R.id.travel_long));

        slide((SlideButton) servicing.findViewById(R.id.btn_confirm));
        waitFor("the order finished", servicing::isFinishing);
        JSONObject order = api.getOrder("6001");
        assertEquals(7, order.getInt("OrderStatus"));
        assertEquals(1.11, order.getDouble("ServiceKM"), 0.005);
        assertNull(GlobalSettings.getInstance().mOrderId);
        assertNull(GlobalSettings.getInstance().mServicingOrder);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(servicing).getNextStoppedService().getComponent().getClassName());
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
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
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

    /** One GPS fix, a minute after the last so the location request interval lets it through. */
    private void fix(double latitude, double longitude) {
        mFixTime += 61000L;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(mFixTime);
        location.setElapsedRealtimeNanos(mFixTime * 1000000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the block from its rest place at the left to the far right end and lets go. */
    private static void slide(SlideButton slider) {
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
