/*
 * Gives every top-level screen the same options menu of eight entries. Seven of them start another
 * screen on top of the current one, and the last runs a version check. onCreate lets BaseActivity
 * finish its own setup first and then hands the Bundle to the subclass's initActivity. Menu items
 * this class does not recognise go on to BaseActivity.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.solrelix.driverapp.bill.DriverBillActivity;
import cn.solrelix.driverapp.order.HistoryOrderListActivity;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.VersionHelper;

/**
 * Base for the top-level screens. Subclasses build their content in initActivity; the options
 * menu leads to every other top-level screen and to a manual update check.
 */
public abstract class NavActivity extends BaseActivity {

    // Ids above the ones subclasses use for their own items (1).
    private static final int MENU_ID_ORDERS = 101;
    private static final int MENU_ID_HISTORY = 102;
    private static final int MENU_ID_BILL = 103;
    private static final int MENU_ID_MESSAGES = 104;
    private static final int MENU_ID_SETTINGS = 105;
    private static final int MENU_ID_HELP = 106;
    private static final int MENU_ID_INFO = 107;
    private static final int MENU_ID_CHECK_UPDATE = 108;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including recreation after a rotation; savedInstanceState is
        // null only on a first launch.
        initActivity(savedInstanceState);
    }

    /**
     * Sets up the screen; called from onCreate after the base checks.
     */
    public abstract void initActivity(Bundle savedInstanceState);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_ORDERS, Menu.NONE, R.string.nav_orders);
        menu.add(Menu.NONE, MENU_ID_HISTORY, Menu.NONE, R.string.nav_history);
        menu.add(Menu.NONE, MENU_ID_BILL, Menu.NONE, R.string.nav_bill);
        menu.add(Menu.NONE, MENU_ID_MESSAGES, Menu.NONE, R.string.nav_messages);
        menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, MENU_ID_HELP, Menu.NONE, R.string.nav_help);
        menu.add(Menu.NONE, MENU_ID_INFO, Menu.NONE, R.string.nav_info);
        menu.add(Menu.NONE, MENU_ID_CHECK_UPDATE, Menu.NONE, R.string.checkupdate);
        // The items are added before super is called, so any items BaseActivity adds come after
        // these eight.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_ORDERS:
                startActivity(new Intent(this, OrderListActivity.class));
                // Returning true marks the item as handled, so BaseActivity never sees it. The
                // current screen is not finished, so Back returns to it.
                return true;
            case MENU_ID_HISTORY:
                startActivity(new Intent(this, HistoryOrderListActivity.class));
                return true;
            case MENU_ID_BILL:
                startActivity(new Intent(this, DriverBillActivity.class));
                return true;
            case MENU_ID_MESSAGES:
                startActivity(new Intent(this, MessageListActivity.class));
                return true;
            case MENU_ID_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case MENU_ID_HELP:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case MENU_ID_INFO:
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            case MENU_ID_CHECK_UPDATE:
                // BaseActivity.checkApiResult hands "appversion" to mVersionHelper, so the manual
                // helper replaces the silent one.
                mVersionHelper = new VersionHelper(this, true);
                // The new helper is stored in mVersionHelper before checkVersion runs, so the
                // reply is handled by this helper and not by the one it replaces.
                mVersionHelper.checkVersion();
                return true;
        }
        // Ids other than the eight above, such as ones a subclass adds, reach BaseActivity here.
        return super.onOptionsItemSelected(item);
    }
}
