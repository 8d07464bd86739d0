/*
 * Logs a driver in with an SMS code. The send button checks the phone field, starts a 60-second
 * countdown on itself and requests a code. The login button checks both fields and submits them.
 * Replies arrive in checkApiResult under "sendsms" and "smslogin". A successful login stores the
 * token and user data in GlobalSettings and PreferenceStore, fetches the profile, starts the
 * location service and replaces this screen with the order list.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.json.JSONObject;

public class SmsLogin extends SubActivity
{

    private TextView txt_phone, txt_code;
    Button btn_sendsms;

    @Override
    protected boolean keepScreenOn()
    {
        return false;
    }

    @Override
    protected boolean needLogin()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smslogin);
        txt_phone=(TextView)findViewById(R.id.txt_phone);
        txt_code=(TextView)findViewById(R.id.txt_code);
        btn_sendsms=(Button)findViewById(R.id.btn_sendsms);
        // Each run decrements before showing, so starting from 60 the button reads 59 after the
        // first second; at 0 it re-enables with the resend label and stops rescheduling.
        mTimerRunnable=new Runnable()
        {
            @Override
            public void run()
            {
                mTimerN--;
                if(mTimerN<=0)
                {
                    SmsLogin.this.btn_sendsms.setText(R.string.resend_sms);
                    SmsLogin.this.btn_sendsms.setEnabled(true);
                }
                else
                {
                    SmsLogin.this.btn_sendsms.setText(String.valueOf(mTimerN));
                    mHandler.postDelayed(this, 1000);
                }
            }
        };
    }

    public void onClickSendSms(View view)
    {
        String phone=txt_phone.getText().toString();
        if(!checkPhone(phone))
        {
            return;
        }
        // Disabled before the request, so the countdown cannot be started twice; it stays disabled
        // for the full 60 s, whatever the reply.
        btn_sendsms.setEnabled(false);
        mTimerN=60;
        btn_sendsms.setText(String.valueOf(mTimerN));
        // The countdown runs independently of the request, so a failed send shows an error dialog
        // but does not re-enable the button early.
        mHandler.postDelayed(mTimerRunnable, 1000);
        String url=ApiManager.getSendSMSUrl(phone);
        new ApiTask("sendsms", url).execute();
    }

    /**
     * Any non-empty text passes; an empty field shows a dialog and returns false so the caller
     * stops.
     */
    private boolean checkPhone(String str)
    {
        if(!TextUtils.isEmpty(str))
        {
            return true;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.login)
                .setMessage(R.string.input_phonenumber)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        }).create().show();
        return false;
    }

    /**
     * Same rule as checkPhone, applied to the code field with its own prompt.
     */
    private boolean checkCode(String str)
    {
        if(!TextUtils.isEmpty(str))
        {
            return true;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.login)
                .setMessage(R.string.input_smscode)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        }).create().show();
        return false;
    }

    public void onClickLogin(View view)
    {
        String phone=txt_phone.getText().toString();
        if(!checkPhone(phone))
        {
            return;
        }
        String code=txt_code.getText().toString();
        if(!checkCode(code))
        {
            return;
        }
        String url=ApiManager.getSMSLoginUrl(phone, code);
        new ApiTask("smslogin", url).execute();
    }

    private int mTimerN;
    Runnable mTimerRunnable;
    Handler mHandler=new Handler();

    @Override
    protected void onDestroy()
    {
        // Removing the pending tick stops the Runnable from touching the button after the screen
        // is destroyed.
        mHandler.removeCallbacks(mTimerRunnable);
        super.onDestroy();
    }

    @Override
    protected void checkApiResult(String cmd, String jsonStr)
    {
        super.checkApiResult(cmd, jsonStr);
        if("sendsms".equals(cmd))
        {
            ApiResult result=new ApiResult(jsonStr);
            if(!result.isApiSuccess())
            {
                showApiErrorDialog(result.msg);
            }
        }
        else if("smslogin".equals(cmd))
        {
            ApiResult result=new ApiResult(jsonStr);
            if(result.isApiSuccess())
            {
                try
                {
                    JSONObject obj=result.getContent();
                    // A missing "Token" or "UserInfo" key throws here; the catch below shows the
                    // exception message in a login dialog, and nothing is stored.
                    GlobalSettings.getInstance().mToken=obj.getString("Token");
                    GlobalSettings.getInstance().mUserInfo.UpdateInfo(obj.getJSONObject("UserInfo"));

                    PreferenceStore store=new PreferenceStore(this);
                    // Token and login time are persisted, so they survive beyond the in-memory
                    // GlobalSettings values.
                    store.setToken(GlobalSettings.getInstance().mToken);
                    store.setLastLoginTime(System.currentTimeMillis());
                    // An asynchronous fetch, so mUserInfo is refreshed later, after the order list
                    // has started.
                    GlobalSettings.getInstance().mUserInfo.GetInfo();
                    startService(new Intent(this, DriverLocationService.class));
                    Intent intent=new Intent();
                    intent.setClass(this, OrderListActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen, so Back from the order list does not
                    // return here.
                    finish();
                }
                catch(Exception e)
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.login)
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            dialog.cancel();
                                        }
                                    }).create().show();
                }
            }
            else
            {
                showApiErrorDialog(result.msg);
            }
        }
    }
}
