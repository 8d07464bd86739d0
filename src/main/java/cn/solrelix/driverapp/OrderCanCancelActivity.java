/*
 * Adds a cancel action to order screens. Choosing the menu item opens a confirmation dialog.
 * Confirming sends a cancel request through ApiTask, and the reply comes back through
 * checkApiResult. On success the shared order is marked canceled and the screen closes; a login
 * demand opens the login screen; any other failure shows the API error message.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

public class OrderCanCancelActivity extends OrderActivity {
    private static final int MENU_ID_CANCEL = Menu.FIRST;
    // UI
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The item is shown in the action bar with its text when there is room, otherwise in the
    	// overflow menu.
    	menu.add(Menu.NONE, MENU_ID_CANCEL, Menu.NONE, R.string.cancel_order).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret;
        switch (item.getItemId()) 
        {	        
	        case MENU_ID_CANCEL:
	            ret = true;
	            // The menu choice itself does nothing to the order; only the dialog's OK button
	            // calls cancelOrder.
	            AlertDialog dialog = new AlertDialog.Builder(this)                
					.setTitle(R.string.cancel_order)
					.setMessage(R.string.cancel_order_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
					        	 cancelOrder();
					         }
					     }
					 )
					 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int whichButton) {
					             dialog.cancel();
					         }
					     }
					 )
					 .create();
				dialog.show();            
	            break;	        
            default:
                ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }
    
    /**
     * The current global latitude and longitude are sent with the request, along with an empty
     * string as the last argument.
     */
    private void cancelOrder(){
    	String url = ApiManager.getCancelOrderUrl(mOrder.OrderID, 
    			GlobalSettings.getInstance().mLocation.mLatitude, 
    			GlobalSettings.getInstance().mLocation.mLongitude, 
    			"");    	
    	// The "cancelorder" tag is the command that checkApiResult matches to recognize this
    	// reply.
    	ApiTask task = new ApiTask("cancelorder", url);
    	task.execute();
    }
    
    @Override
    protected void checkApiResult(String command, String jsonStr){
        // The parent handles its own commands first; this method then reacts only to
        // "cancelorder".
        super.checkApiResult(command, jsonStr);

        if("cancelorder".equals(command)){
            ApiResult result = new ApiResult(jsonStr);

            if(result.needLogin()){
                gotoLogin();
                return;
            }

            // Only OrderStatus on the shared order changes here. The global order lists are not
            // updated and StatusChanged is not set.
            if(result.isApiSuccess()){
                mOrder.OrderStatus = Order.STATUS_CANCELED;
                finish();
            }
            else{
                showApiErrorDialog(result.msg);
            }

        }

    }
}
