/*
 * Adds a cancel action to the order screen inherited from OrderActivity. The menu item opens a
 * confirmation dialog, and OK sends an asynchronous request tagged "cancelorder" that carries the
 * order ID and the current location. The reply comes back through checkApiResult, which either
 * sends the user to login, sets the order status to 99 and closes the screen, or shows the
 * server's message.
 */
package cn.solrelix.driverapp.order;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.BaseActivity;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class OrderCanCancelActivity extends OrderActivity {

	private static final int MENU_ID_CANCEL = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The cancel item is added before the parent's call so that both the parent's items and
		// this one appear.
		menu.add(0, MENU_ID_CANCEL, 0, R.string.cancel_order).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case MENU_ID_CANCEL:
			new AlertDialog.Builder(this).setTitle(R.string.cancel_order).setMessage(R.string.cancel_order_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							cancelOrder();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create().show();
			// Returning true consumes the tap, so the parent never sees the cancel item.
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	private void cancelOrder() {
		// Latitude and longitude are read from the shared GlobalSettings location at the moment of
		// the tap, and the last argument is passed as an empty string.
		String api = ApiManager.getCancelOrderUrl(mOrder.OrderID,
				GlobalSettings.getInstance().mLocation.mLatitude, GlobalSettings.getInstance().mLocation.mLongitude, "");
		new BaseActivity.ApiTask("cancelorder", api).execute();
	}

	@Override
	protected void checkApiResult(String apiname, String result) {
		// The parent runs first so its own API names are still handled; this override only reacts
		// to "cancelorder".
		super.checkApiResult(apiname, result);
		if ("cancelorder".equals(apiname)) {
			ApiResult apiResult = new ApiResult(result);
			if (apiResult.needLogin()) {
				gotoLogin();
				return;
			}
			if (apiResult.isApiSuccess()) {
				mOrder.OrderStatus = Order.STATUS_CANCELED;
				finish();
			} else {
				showApiErrorDialog(apiResult.msg);
			}
		}
	}
}
