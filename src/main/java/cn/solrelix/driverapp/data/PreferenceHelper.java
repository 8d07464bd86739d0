/*
 * Wraps a SharedPreferences instance with typed get and set helpers for string, int, long,
 * boolean, float and string-set values, plus key removal. A subclass must assign mPrefs. Until it
 * does, every getter returns its default and every setter or removal does nothing. Writes go
 * through an Editor and apply(), which updates the in-memory values at once and saves to disk in
 * the background.
 */
package cn.solrelix.driverapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * SharedPreference存储的统一接口
 * 
 */
public abstract class PreferenceHelper {
	/**
	 * Kept for subclasses, which use it to open their SharedPreferences.
	 */
	protected Context mContext = null;

	/**
	 * Null until a subclass assigns it; every accessor below checks it first.
	 */
	public SharedPreferences mPrefs = null;

	public PreferenceHelper(Context context) {
		this.mContext = context;
	}

	public String getStringKey(String key, String defValue) {
		if (mPrefs != null) {
			// A missing key keeps the caller's default, so getStringKey("x", "") returns "" when
			// "x" was never written.
			defValue = mPrefs.getString(key, defValue);
		}
		return defValue;
	}

	public void setStringKey(String key, String value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	public int getIntKey(String key, int defValue) {
		if (mPrefs != null) {
			defValue = mPrefs.getInt(key, defValue);
		}
		return defValue;
	}

	public void setIntKey(String key, int value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}

	public long getLongKey(String key, long defValue) {
		if (mPrefs != null) {
			defValue = mPrefs.getLong(key, defValue);
		}
		return defValue;
	}

	public void setLongKey(String key, long value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

	public boolean getBooleanKey(String key, boolean defValue) {
		if (mPrefs != null) {
			defValue = mPrefs.getBoolean(key, defValue);
		}
		return defValue;
	}

	public void setBooleanKey(String key, boolean value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(key, value);
			editor.apply();
		}
	}

	public float getFloatKey(String key, float defValue) {
		if (mPrefs != null) {
			defValue = mPrefs.getFloat(key, defValue);
		}
		return defValue;
	}

	public void setFloatKey(String key, float value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putFloat(key, value);
			editor.apply();
		}
	}

	/**
	 * Reads an int that was stored as a string. "42" yields 42. A missing key gives null, which
	 * parseInt rejects, and any text that fails to parse, such as "12a", also falls back to
	 * defValue.
	 */
	public int getIntStringKey(String key, int defValue) {
		try {
			defValue = Integer.parseInt(getStringKey(key, null));
		} catch (Exception e) {
		}

		return defValue;
	}

	public Set<String> getStringSetKey(String key, Set<String> defValue) {
		if (mPrefs != null) {
			// By the SharedPreferences contract, the returned set must not be modified in place;
			// store a new set through setStringSetKey instead.
			defValue = mPrefs.getStringSet(key, defValue);
		}
		return defValue;
	}

	public void setStringSetKey(String key, Set<String> value) {
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putStringSet(key, value);
			editor.apply();
		}
	}
	
	/**
	 * Removing a key makes later reads return the caller's default again.
	 */
	public void removePreferenceKey(String key) {
        if (mPrefs != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
