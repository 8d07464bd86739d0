/*
 * Feeds simulated fixes to the driver and order location services and checks what gets reported or
 * recorded. DriverLocationService keeps non-zero fixes in GlobalSettings.mLocation and reports the
 * fifth, under order id 0 when no order is working. OrderLocationService queues the third fix of
 * the working order and starts BusService to send it. For the servicing order it also adds track
 * points and service distance.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.utils.GlobalSettings;

import driverapi.DriverApiServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class LocationServicesTest extends AppTestBase {

    @Test
    public void driverServiceReportsEveryFifthFixAndDropsZeroFix() {
        loggedIn();
        Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 0);
        LocationInfo location = GlobalSettings.getInstance().mLocation;

        for (int i = 1; i <= 4; i++) {
            fix(31.20 + i * 0.01, 121.40);
        }
        // A 0,0 fix is ignored: the stored location stays at the fourth fix, 31.24. It also
        // doesn't count, since the report below comes only with the next fix.
        fix(0, 0);
        assertEquals(31.24, location.mLatitude, 1e-9);
        assertEquals(121.40, location.mLongitude, 1e-9);

        fix(31.25, 121.41);
        waitFor("a location report", () -> api.getLocations().size() == 1);
        DriverApiServer.Location report = api.getLocations().get(0);
        assertEquals("0", report.orderId);
        assertEquals(31.25, report.lat, 1e-9);
        assertEquals(121.41, report.lng, 1e-9);
    }

    @Test
    public void orderServiceQueuesEveryThirdFixOfWorkingOrderAndAddsDistance() {
        loggedIn();
        Robolectric.buildActivity(OrderListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("servicing orders", () -> servicingOrder("5001") != null);
        Order order = servicingOrder("5001");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears services started by the order screen, so the next started service seen is the one
        // the third fix triggers.
        app.clearStartedServices();
        GlobalSettings settings = GlobalSettings.getInstance();
        Robolectric.buildService(OrderLocationService.class).create().startCommand(0, 0);

        // Three fixes while 7001 is the working order queue nothing; 7001 is not among the
        // servicing orders loaded here.
        settings.setWorkingOrderId("7001");
        for (int i = 0; i < 3; i++) {
            fix(31.2000, 121.4000);
        }
        assertNull(settings.mApiQueue.getFromQueue());

        settings.setWorkingOrderId(order.OrderID);
        fix(31.2000, 121.4000);
        fix(31.2000, 121.4000);
        // Two fixes are not enough: BusService starts only on the third.
        assertNull(app.peekNextStartedService());
        fix(31.2100, 121.4000);
        Intent bus = app.getNextStartedService();
        assertEquals(BusService.class.getName(), bus.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is run by hand to send
        // the queue.
        Robolectric.buildService(BusService.class, bus).create().startCommand(0, 0);
        waitFor("the order's location report", () -> api.getLocations().size() == 1);
        DriverApiServer.Location report = api.getLocations().get(0);
        assertEquals("5001", report.orderId);
        assertEquals(31.21, report.lat, 1e-9);

        // The driver starts the service: OrderActivity.startOrderService records the first track point.
        settings.mServicingOrder = order;
        order.mLatestLocation = settings.mLocation.clone();
        order.mLocations.add(order.mLatestLocation);
        // The 121.40006 step is about 6 m and adds no track point, while the 0.009° step north is
        // about 1.0 km (0.009 × 111.2). Had the short step counted, the distance would be about
        // 1.006, outside the 0.003 tolerance.
        fix(31.2100, 121.40006);
        fix(31.2190, 121.4000);
        assertEquals(1.0, order.ServiceDistance, 0.003);
        assertEquals(2, order.mLocations.size());
    }

    @Test
    public void orderServiceAnchorsFirstFixOfOrderWithNoTrackPoint() {
        loggedIn();
        GlobalSettings settings = GlobalSettings.getInstance();
        Order order = new Order();
        settings.mServicingOrder = order;
        settings.setWorkingOrderId(order.OrderID);
        Robolectric.buildService(OrderLocationService.class).create().startCommand(0, 0);

        // With no track point yet, the first fix only anchors the track, and the second adds the
        // same 1.0 km.
        fix(31.2100, 121.4000);
        fix(31.2190, 121.4000);

        assertEquals(1.0, order.ServiceDistance, 0.003);
        assertEquals(2, order.mLocations.size());
    }

    /**
     * Finds an order in the loaded servicing list; returns null while the list is still empty.
     */
    private static Order servicingOrder(String orderId) {
        for (Order order : GlobalSettings.getInstance().mServicingOrderList) {
            if (orderId.equals(order.OrderID)) {
                return order;
            }
        }
        return null;
    }
}
