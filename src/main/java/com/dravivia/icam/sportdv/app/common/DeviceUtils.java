/*
 * Builds device identifiers and a device name on first request, caches each in the config
 * preferences through ConfigPrefs, and returns the cached value on later calls. md5 turns text
 * into a lowercase hex digest, which ensureUuid6 applies to a random UUID before storing it.
 */
package com.dravivia.icam.sportdv.app.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceUtils {
	public static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	public static String getDeviceUuid(Context context) {
		String uuid = ConfigPrefs.getConfig(context, "devices_uuid", "");
		if (TextUtils.isEmpty(uuid)) {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;

			// Prefixing with an empty string turns a null result into the text "null", so the
			// hashCode calls below never get null.
			androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();

			// The Android ID hash fills the high 64 bits; the device ID hash sits in the upper 32
			// bits of the low half, OR-ed with the SIM serial hash, whose sign extension sets all
			// of those upper bits when it is negative.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			uuid = deviceUuid.toString();
			ConfigPrefs.putConfig(context, "devices_uuid", uuid);
		}
		return uuid;
	}

	public static String md5(String text) {
		MessageDigest md;
		String resultString = "";
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}
		// Each char is cast to a byte, keeping only its low 8 bits, so only characters up to
		// U+00FF hash the same as their Latin-1 bytes.
		char[] charArray = text.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++) {
			byteArray[i] = (byte) charArray[i];
		}
		byte[] md5Bytes = md.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking with 0xff makes the byte unsigned, and values under 16 get a leading zero,
			// so 0x0a becomes "0a" and the 16-byte digest always yields 32 characters.
			int val = ((int) md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		resultString = hexValue.toString();
		return resultString;
	}

	public static String getDeviceName(Context context) {
		String devicesName = ConfigPrefs.getConfig(context, "devices_name", "");
		if (TextUtils.isEmpty(devicesName)) {
			final String brand = Build.BRAND;
			final String model = Build.MODEL;
			// An empty brand or model is replaced by unknown, so brand X with an empty model gives
			// X_unknown.
			devicesName = (TextUtils.isEmpty(brand) ? "unknown" : brand) + "_"
					+ (TextUtils.isEmpty(model) ? "unknown" : model);
			ConfigPrefs.putConfig(context, "devices_name", devicesName);
		}
		return devicesName;
	}

	public static String ensureUuid6(Context context) {
		String uuidMd5Six = ConfigPrefs.getConfig(context, "devices_uuid_6", "");
		if (TextUtils.isEmpty(uuidMd5Six)) {
			String uuid = DeviceUtils.randomUuid();
			uuidMd5Six = DeviceUtils.md5(uuid);
			ConfigPrefs.putConfig(context, "devices_uuid_6", uuidMd5Six);
		}
		return uuidMd5Six;
	}
}
