/*
 * Cancels order 3001 through OrderCanCancelActivity's menu, after fromServicingTab has made it the
 * current order; the screen is built without an intent. The cancel helper selects the menu item
 * and confirms the dialog. A successful cancel finishes the screen and sets status 99 both on the
 * server and on the shared Order object.
 */
package cn.solrelix.driverapp.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The order cancel that OrderCanCancelActivity offers in its menu, started for the current order. */
public class CancelOrderTest extends AppTestBase {

    @Test
    public void cancelFromMenuCancelsTheOrder() throws Exception {
        loggedIn();
        fromServicingTab("3001");
        OrderCanCancelActivity screen = Robolectric.buildActivity(OrderCanCancelActivity.class).setup().get();
        Order order = GlobalSettings.getInstance().mCurrentOrder;

        cancel(screen);
        waitFor("the cancel", screen::isFinishing);
        assertEquals(99, api.getOrder("3001").getInt("OrderStatus"));
        assertEquals(99, order.OrderStatus);
    }

    @Test
    public void refusedCancelShowsTheServerMessage() throws Exception {
        loggedIn();
        fromServicingTab("3001");
        // Both screens open on the same order. Once the first has cancelled it, the second one's
        // cancel is refused by the server.
        OrderCanCancelActivity first = Robolectric.buildActivity(OrderCanCancelActivity.class).setup().get();
        OrderCanCancelActivity stale = Robolectric.buildActivity(OrderCanCancelActivity.class).setup().get();
        cancel(first);
        waitFor("the first cancel", first::isFinishing);

        cancel(stale);
        // The server's refusal appears in a dialog, and the stale screen stays open.
        waitFor("the refusal", () -> dialogMessage() != null && dialogMessage().contains("已取消"));
        assertFalse(stale.isFinishing());
    }

    /** Picks the screen's own cancel menu item and confirms the dialog it opens. */
    private static void cancel(OrderCanCancelActivity screen) {
        // onOptionsItemSelected must report the item as handled, and the confirmation dialog must
        // appear before its positive button is pressed.
        assertTrue(screen.onOptionsItemSelected(menuItem(screen, R.string.cancel_order)));
        assertEquals(screen.getString(R.string.cancel_order_confirm), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
