/*
 * Starts the service day of a day-rent order. The driver enters the starting odometer reading, and
 * OK parses it and records it, with the start time, on the order's current day detail. These
 * values and the current location are then sent to the server. The "dayrent.startservice" reply
 * either sends the user to login, calls startOrderService from OrderActivity, or shows the error.
 * mOrder comes from the base class and is dereferenced at once in onCreate.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.solrelix.driverapp.order.OrderActivity;
import cn.solrelix.driverapp.order.OrderDayDetail;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class StartDayRentActivity extends OrderActivity implements View.OnClickListener
{
    EditText car_km;
    Button btnok, btncancel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dayrent_start);
        setTitle(mOrder.OrderNO);

        car_km=(EditText)findViewById(R.id.car_km);
        btnok=(Button)findViewById(R.id.ok);
        btnok.setOnClickListener(this);
        btncancel=(Button)findViewById(R.id.cancel);
        btncancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        if(v.equals(btnok))
        {
            startService();
        }
        else if(v.equals(btncancel))
        {
            finish();
        }
    }

    private void startService()
    {
        String strKm=car_km.getText().toString();
        float km=0;
        boolean invalidKm=false;
        try
        {
            // Accepts text such as "12345.6"; empty or non-numeric input throws and shows the km
            // error dialog instead of sending.
            km=Float.parseFloat(strKm);
        }
        catch(Exception e)
        {
            invalidKm=true;
        }
        if(invalidKm)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.input_km_error)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
        else
        {
            // Hiding OK prevents a second start request; nothing here shows it again if the call
            // fails.
            btnok.setVisibility(View.GONE);
            OrderDayDetail detail=mOrder.getCurrentDayDetail();
            // The local day detail is updated before the server replies and keeps these values
            // whatever the outcome.
            detail.lServiceStartTime=System.currentTimeMillis();
            detail.CarKMStart=km;
            // The raw typed text is sent rather than the parsed float, so "12345.60" goes as
            // typed.
            String url=ApiManager.getDayRentStartServiceUrl(mOrder.OrderID, GlobalSettings.getInstance().mLocation.mLatitude, GlobalSettings.getInstance().mLocation.mLongitude, strKm, detail.DayDetailID);
            new ApiTask("dayrent.startservice", url).execute();
        }
    }

    @Override
    protected boolean showBackIcon()
    {
        return false;
    }

    @Override
    protected void checkApiResult(String cmd, String jsonStr)
    {
        super.checkApiResult(cmd, jsonStr);
        if("dayrent.startservice".equals(cmd))
        {
            startServiceResult(jsonStr);
            return;
        }
    }

    private void startServiceResult(String jsonStr)
    {
        ApiResult result=new ApiResult(jsonStr);
        // The login check comes before the success check, so a reply asking for login never
        // reaches startOrderService.
        if(result.needLogin())
        {
            gotoLogin();
        }
        else if(result.isApiSuccess())
        {
            startOrderService();
        }
        else
        {
            showApiErrorDialog(result.msg);
        }
    }
}
