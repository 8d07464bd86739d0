/*
 * Runs a transfer order from the waiting screen to the end of service. The waiting screen starts
 * OrderLocationService, and two fixes build the track. The servicing screen then shows elapsed
 * time and traced km before a slide finishes the order with that km.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.order.ServicingOrderActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The servicing screen of a transfer order: elapsed time and traced km, then a slide to finish. */
public class ServicingOrderTest extends AppTestBase {

    @Test
    public void showsTimeAndTracedKmAndFinishesWithThatKm() throws Exception {
        loggedIn();
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab("6001")).setup().get();
        Intent locationService = shadowOf(waiting).getNextStartedService();
        assertEquals(OrderLocationService.class.getName(), locationService.getComponent().getClassName());
        Robolectric.buildService(OrderLocationService.class, locationService).create().startCommand(0, 0);
        // The two fixes are 0.01° of latitude apart, about 1.11 km (0.01 × 111.2), which the
        // screen shows as 1.11.
        fix(31.2304, 121.4553);
        fix(31.2404, 121.4553);

        ServicingOrderActivity servicing = Robolectric.buildActivity(ServicingOrderActivity.class,
                shadowOf(waiting).getNextStartedActivity()).setup().get();
        // Two seconds of idle let the screen's timer update the labels; the elapsed time is fixed
        // only to the twenty-odd minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(text(servicing, R.id.travel_time).matches("00:2\\d:\\d\\d"));
        assertEquals("1.11", text(servicing, R.id.travel_long));

        slide((SlideButton) servicing.findViewById(R.id.btn_confirm));
        // Unlike a day-rent order, this slide ends the order directly. The server then holds
        // status 7 and the traced km, and the working order, the servicing order and the location
        // service are all cleared.
        waitFor("the order finished", servicing::isFinishing);
        JSONObject order = api.getOrder("6001");
        assertEquals(7, order.getInt("OrderStatus"));
        assertEquals(1.11, order.getDouble("ServiceKM"), 0.005);
        assertNull(GlobalSettings.getInstance().mOrderId);
        assertNull(GlobalSettings.getInstance().mServicingOrder);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(servicing).getNextStoppedService().getComponent().getClassName());
    }
}
