/*
 * Walks an order through the waiting-to-start screen. fromServicingTab supplies the intent and
 * makes the order current in GlobalSettings. Each slide of the SlideButton moves the order one
 * step, both on the app's Order object and on the server. Three slides take order 3001 to status 4
 * (set off), 5 (arrived) and 6 (service started), and the slider's label changes at each step.
 * serverStatus reads the status back from the fake API.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.order.ServicingOrderActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The waiting-to-start screen opened from the servicing tab: set off, arrive and start service by sliding. */
public class WaitingStartTest extends AppTestBase {

    @Test
    public void transferOrderSetsOffArrivesAndStartsService() {
        loggedIn();
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab("3001")).setup().get();
        Order order = GlobalSettings.getInstance().mCurrentOrder;
        SlideButton slider = (SlideButton) waiting.findViewById(R.id.btn_ok);
        assertEquals(waiting.getString(R.string.driver_start), slider.getText().toString());

        slide(slider);
        // Setting off also records the order id in GlobalSettings and starts OrderLocationService.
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
        // Starting service finishes the screen and makes the same Order object the servicing
        // order. It also starts the location service again and opens ServicingOrderActivity.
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
        // Order 4001 is already on its way, so the screen opens at the arrive step and resumes
        // location reporting without any slide.
        loggedIn();
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab("4001")).setup().get();
        assertEquals(waiting.getString(R.string.ready_to_serve),
                ((SlideButton) waiting.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals("4001", GlobalSettings.getInstance().mOrderId);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(waiting).getNextStartedService().getComponent().getClassName());
    }

    private int serverStatus(String orderId) {
        // optInt gives 0 when the order has no OrderStatus field.
        return api.getOrder(orderId).optInt("OrderStatus");
    }
}
