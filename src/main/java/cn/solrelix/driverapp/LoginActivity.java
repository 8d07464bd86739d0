/*
 * Signs a driver in with a username and password, or hands off to an SMS login screen or an
 * external registration page. The login button checks both fields, each failure showing its own
 * prompt, then fires an ApiTask named "login". checkApiResult picks up that name, stores the
 * returned token in GlobalSettings and preferences, refreshes user info, starts the location
 * service and replaces this screen with the order list. A launching intent can set
 * EXTRA_NEW_CLIENT to show a notice when the screen opens.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Boolean intent extra key; when it is true, onCreate shows the login_new_client notice
	 * dialog.
	 */
	public static final String EXTRA_NEW_CLIENT="NEW_CLIENT";
	Button btLogin;
	Button sms_login;
	Button btn_join;
	private TextView txt_username;
	private TextView txt_password;
	
	@Override
	protected boolean needLogin(){
		return false;
	}
	
	@Override
	protected boolean keepScreenOn() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Debug builds replace the title with a warning not to release them.
		if(GlobalSettings.getInstance().isDebug)
			setTitle("测试版本，请勿发布！！！！！！");
		
		btLogin=(Button)this.findViewById(R.id.btn_login);
		btLogin.setOnClickListener(this);
		
		sms_login=(Button)this.findViewById(R.id.btn_sms_login_id);
		sms_login.setOnClickListener(this);
        
		btn_join=(Button)this.findViewById(R.id.btn_join);
		btn_join.setOnClickListener(this);
		txt_username=(TextView)this.findViewById(R.id.txt_username);
		txt_password=(TextView)this.findViewById(R.id.txt_password);
		
		if(getIntent().getBooleanExtra(EXTRA_NEW_CLIENT, false)){
			new AlertDialog.Builder(this)
	        	.setTitle(R.string.login)
	        	.setMessage(R.string.login_new_client)
	        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            	@Override
		            public void onClick(DialogInterface dialog, int which) {
	            		dialog.cancel();
		            }
	        	}).create().show();
		}
	}

	@Override
	public void onClick(View v) {
		// Picks the action by comparing the clicked view with the three buttons kept from
		// onCreate; any other view is ignored.
		if(v.equals(btLogin)){
			login();
		}
		else if(v.equals(sms_login)){
			Intent intent=new Intent();
			intent.setClass(this, SmsLogin.class);
			startActivity(intent);
		}
		else if(v.equals(btn_join)){
			// The registration page opens in whatever app handles ACTION_VIEW for this URL, not
			// inside this app.
			Uri uri = Uri.parse(GlobalSettings.getInstance().mRegisterUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}
	}
	
	private boolean checkUsername(String username){
		// Null or empty input fails and shows a prompt, but whitespace-only input passes.
		if(TextUtils.isEmpty(username)){
			new AlertDialog.Builder(this)
        	.setTitle(R.string.login)
        	.setMessage(R.string.input_username)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
	            public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
	            }
        	}).create().show();
			return false;
		}
		return true;
	}
	
	private boolean checkPassword(String password){
		if(TextUtils.isEmpty(password)){
			new AlertDialog.Builder(this)
        	.setTitle(R.string.login)
        	.setMessage(R.string.input_password)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
	            public void onClick(DialogInterface dialog, int which) {
            		dialog.cancel();
	            }
        	}).create().show();
			return false;
		}
		return true;
	}
	
	private void login(){
		String username=txt_username.getText().toString();
		// The username is checked before the password is read, so at most one prompt appears per
		// tap, and the request is sent only when both pass.
		if(!checkUsername(username))
			return;
		
		String password=txt_password.getText().toString();
		if(!checkPassword(password))
			return;
		
		String url=ApiManager.getLoginUrl(username, password);
		ApiTask api=new ApiTask("login", url);
		api.execute();
	}

	@Override
	protected void checkApiResult(String taskName,String result){
		// The base class sees every result first; this override acts only on the "login" task.
		super.checkApiResult(taskName,result);
		if ("login".equals(taskName)) {
			ApiResult ret = new ApiResult(result);
			if (ret.isApiSuccess()){
				try {
					JSONObject content=ret.getContent();
					GlobalSettings.getInstance().mToken=content.getString("Token");
					GlobalSettings.getInstance().mUserInfo.UpdateInfo(content.getJSONObject("UserInfo"));
					// The token reaches preferences only after both Token and UserInfo have
					// parsed, so a malformed reply never leaves a saved token behind.
					PreferenceStore pref=new PreferenceStore(this);
					pref.setToken(GlobalSettings.getInstance().mToken);
					//记录刷新token的时间
					pref.setLastLoginTime(System.currentTimeMillis());
					// 登录成功,立刻在后台更新一下参数
					GlobalSettings.getInstance().mUserInfo.GetInfo();
					// 并启动位置后台服务
					startService(new Intent(this,DriverLocationService.class));
					Intent intent = new Intent();
					intent.setClass(this, OrderListActivity.class);
					startActivity(intent);
					// Finishing removes the login screen from the back stack, so Back from the
					// order list does not return here.
					finish();
				} 
				catch (Exception e){
					new AlertDialog.Builder(this)
		        	.setTitle(R.string.login)
		        	.setMessage(e.getMessage())
		        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            @Override
			            public void onClick(DialogInterface dialog, int which) {
		            		dialog.cancel();
			            }
		        	}).create().show();
				}
			} 
			else {
				// A rejection from the server shows the message the API returned.
				showApiErrorDialog(ret.msg);
			}
		}
	}
}
