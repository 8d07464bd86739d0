package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.WaittingStartActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        assertTrue(waiting.onOptionsItemSelected(menuItem(waiting, R.string.cancel_order)));
        assertEquals(waiting.getString(R.string.cancel_order_confirm), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
