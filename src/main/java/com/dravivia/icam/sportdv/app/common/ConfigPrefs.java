/*
 * Stores and reads string settings in the private shared-preferences file named config; putConfig
 * writes synchronously with commit, so a following getConfig sees the value.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.Context;

public class ConfigPrefs {
	public static void putConfig(Context context, String key, String value) {
		context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getConfig(Context context, String key, String defValue) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, defValue);
	}
}
