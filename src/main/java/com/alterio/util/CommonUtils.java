/*
 * Static helpers: only null or zero length counts as empty, so a single space does not; the
 * network check defers to ResourceLoader.
 */
package com.alterio.util;

import android.content.Context;

import com.alterio.autoupdate.ResourceLoader;

public class CommonUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean connectedToNetwork(Context context) {
		return ResourceLoader.isNetworkAvailable(context);
	}
}
