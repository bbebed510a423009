/*
 * Looks up resource ids by type and name in the calling app's package. An unknown name yields 0,
 * which is passed back to the caller as is.
 */
package com.alterio.autoupdate;

import android.content.Context;

/**
 * 按名字查找资源id.
 */
public class ResourceUtil {
	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getStyleId(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
