/*
 * Checks that BusService sends queued API URLs in order after a single start. The queue holds a
 * URL the server can't answer, then location reports for orders 6001 and 7001; after 7001's report
 * goes out, the working order id is cleared to empty. A URL queued later must still go out without
 * a new start.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;

import cn.solrelix.driverapp.utils.GlobalSettings;

import driverapi.DriverApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusServiceTest extends AppTestBase {

    @Test
    public void sendsQueueInTurnKeepsFailedUrlAndDropsOrderNoLongerInService() {
        loggedIn();
        GlobalSettings settings = GlobalSettings.getInstance();
        settings.setWorkingOrderId("7001");
        settings.mApiQueue.addToQueue(api.baseUrl() + "Driver/NoSuchAction");
        settings.mApiQueue.addToQueue(ApiManager.getDriverLocationUrl("6001", 31.20, 121.40));
        settings.mApiQueue.addToQueue(ApiManager.getDriverLocationUrl("7001", 31.21, 121.41));
        Robolectric.buildService(BusService.class).create().startCommand(0, 0);

        waitFor("the working order to be dropped", () -> "".equals(settings.mOrderId));
        assertEquals(Arrays.asList("6001", "7001"), reportedOrderIds());

        // Only a failed URL put back keeps the queue running, so this one is sent without a new start.
        settings.mApiQueue.addToQueue(ApiManager.getDriverLocationUrl("0", 31.22, 121.42));
        waitFor("the later report", () -> api.getLocations().size() == 3);
        assertEquals(Arrays.asList("6001", "7001", "0"), reportedOrderIds());
    }

    /**
     * Returns the reported order ids in the order the fake server received them, so the equality
     * asserts also check the sending order.
     */
    private List<String> reportedOrderIds() {
        List<String> ids = new ArrayList<String>();
        for (DriverApiServer.Location location : api.getLocations()) {
            ids.add(location.orderId);
        }
        return ids;
    }
}
