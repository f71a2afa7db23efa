/*
 * Stores SDK values in a private preferences file named by FPConstants and reads them back. For
 * keys absent from that file, reads fall back to the app's default shared preferences. init must
 * run first: it creates the single instance once and rebinds the static context and both
 * preference handles on every call. Every method except putValue dereferences those handles
 * without a null check.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * SDK에 필요한 데이터를 쉐어드에 저장
 */
public class FPPreferences {

	/**
	 * These fields are static, so every FPPreferences reference shares the handles set by the
	 * latest init call.
	 */
	public static SharedPreferences defaultPrefs;
	public static SharedPreferences appPrefs;
	public static FPPreferences instance;
	public static Context context;

	/**
	 * PreferenceManager, context.getSharedPreferences 2개 생성
	 */
	public static FPPreferences init(Context context) {
		if (instance == null) {
			instance = new FPPreferences();
		}

		FPPreferences.context = context;
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		appPrefs = context.getSharedPreferences(FPConstants.getInstance().pn(), Context.MODE_PRIVATE);
		return instance;
	}

	public SharedPreferences getDefaultPrefs() {
		return defaultPrefs;
	}

	/**
	 * Writes go only to the private file and use commit, which blocks until the value is written.
	 * An uninitialised store, an empty key or a null value is silently ignored. Integer, Long and
	 * Boolean keep their type; any other value goes through putString.
	 */
	public final void putValue(String key, Object value) {
		if (appPrefs == null) return;
		if (TextUtils.isEmpty(key)) return;
		if (value == null) return;

		if (value instanceof Integer) {
			appPrefs.edit().putInt(key, (int) value).commit();
		} else if (value instanceof Long) {
			appPrefs.edit().putLong(key, (long) value).commit();
		} else if (value instanceof Boolean) {
			appPrefs.edit().putBoolean(key, (boolean) value).commit();
		} else {
			appPrefs.edit().putString(key, (String) value).commit();
		}
	}

	/**
	 * 키가 앱 전용 프리퍼런스에 저장되어 있는지 확인한다.
	 */
	public final boolean containsKey(String key) {
		if (appPrefs.contains(key)) {
			return true;
		}
		return false;
	}

	public final int getInt(String key, int defValue) {
		// A key present in the private file is read from there. Otherwise the default preferences
		// answer, returning defValue when they lack the key too. The other getters below choose
		// their store the same way.
		SharedPreferences prefs = containsKey(key) ? appPrefs : defaultPrefs;
		return prefs.getInt(key, defValue);
	}

	public final long getLong(String key, long defValue) {
		SharedPreferences prefs = containsKey(key) ? appPrefs : defaultPrefs;
		return prefs.getLong(key, defValue);
	}

	public final String getString(String key, String defValue) {
		SharedPreferences prefs = containsKey(key) ? appPrefs : defaultPrefs;
		return prefs.getString(key, defValue);
	}

	public final boolean getBoolean(String key, boolean defValue) {
		SharedPreferences prefs = containsKey(key) ? appPrefs : defaultPrefs;
		return prefs.getBoolean(key, defValue);
	}

	public final String getStringOrEmpty(String key) {
		SharedPreferences prefs = containsKey(key) ? appPrefs : defaultPrefs;
		return prefs.getString(key, "");
	}

	/**
	 * 양쪽 프리퍼런스에서 모두 지운다
	 */
	public final void remove(String key) {
		// Clears the key from both stores, so a later read cannot fall back to an old value left
		// in the default preferences.
		defaultPrefs.edit().remove(key).commit();
		appPrefs.edit().remove(key).commit();
	}
}
