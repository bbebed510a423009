/*
 * Reads and writes string settings in the private lovedance preferences of AutoUpdate.activity,
 * which must be set first. get returns null for an unknown key, and save commits synchronously.
 */
package com.alterio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterio.autoupdate.AutoUpdate;

/**
 * 应用的偏好设置.
 */
public class PreferencesUtil {
	private static SharedPreferences preferences() {
		return AutoUpdate.activity.getSharedPreferences("lovedance", Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		return preferences().getString(key, null);
	}

	public static void save(String key, String value) {
		preferences().edit().putString(key, value).commit();
	}
}
