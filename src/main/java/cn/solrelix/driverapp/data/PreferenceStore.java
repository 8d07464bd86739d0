/*
 * Binds the helper to the app's default SharedPreferences and exposes typed accessors for the
 * login token, client ID and last login time. Values that were never stored read back as an empty
 * string or 0.
 */
package cn.solrelix.driverapp.data;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceStore extends PreferenceHelper {

	private final static String KEY_TOKEN = "token";

	private final static String KEY_CLIENTID = "clientid";

	private final static String KEY_LAST_LOGIN_TIME = "last_login_time";

	public PreferenceStore(Context context) {
		super(context);

		// With a null context, mPrefs stays null, so reads return the defaults and writes are
		// dropped.
		if (mContext != null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
	}

	public String getToken() {
		return getStringKey(KEY_TOKEN, "");
	}

	public void setToken(String token) {
		setStringKey(KEY_TOKEN, token);
	}

	public String getClientID() {
		return getStringKey(KEY_CLIENTID, "");
	}

	public void setClientID(String clientID) {
		setStringKey(KEY_CLIENTID, clientID);
	}

	public long getLastLoginTime() {
		return getLongKey(KEY_LAST_LOGIN_TIME, 0);
	}

	public void setLastLoginTime(long lastTime) {
		setLongKey(KEY_LAST_LOGIN_TIME, lastTime);
	}
}
