/*
 * Builds the options menu on the help screen and selects each item by its title string. Each
 * selection must start the matching top-level activity, and that activity must get through setup
 * without finishing.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.solrelix.driverapp.bill.DriverBillActivity;
import cn.solrelix.driverapp.order.HistoryOrderListActivity;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** The options menu of the top-level screens. */
public class NavigationTest extends AppTestBase {

    @Test
    public void menuOpensEveryTopLevelScreen() {
        loggedIn();
        // The day's silent version check has already run, so no update dialog comes up.
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // RoboMenu collects the items so that findMenuItem can look them up by title.
        RoboMenu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);

        // titles and screens are parallel lists: entry i of one must match entry i of the other,
        // so adding a menu item means adding to both at the same position.
        int[] titles = {R.string.nav_orders, R.string.nav_history, R.string.nav_bill, R.string.nav_messages,
                R.string.settings, R.string.nav_help, R.string.nav_info};
        List<Class<? extends Activity>> screens = Arrays.<Class<? extends Activity>>asList(
                OrderListActivity.class, HistoryOrderListActivity.class, DriverBillActivity.class,
                MessageListActivity.class, SettingsActivity.class, HelpActivity.class, InfoActivity.class);
        for (int i = 0; i < titles.length; i++) {
            help.onOptionsItemSelected(menu.findMenuItem(help.getString(titles[i])));
            Intent intent = shadowOf(help).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // A screen that finishes during its own setup fails here.
            assertFalse(Robolectric.buildActivity(screens.get(i), intent).setup().get().isFinishing());
        }
    }
}
