/*
 * Static helpers read and write typed values in the app's default shared preferences. Every getter
 * returns the given default when reading fails. Every setter commits synchronously and returns
 * whether the write succeeded, and returns false on any exception. Doubles are kept as the long
 * bit pattern of the value, so they must be read back through getDouble.
 */
package com.cyratro.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PreferenceStore {
	public static final String LATITUDE_KEY = "location_latitude";
    public static final String LONGITUDE_KEY = "location_longitude";
    public static final String ACCURACY_KEY = "location_accuracy";
    public static final String LOCATION_CHANGE_KEY = "location_change";

	public static final long getLong(Context paramContext, String sKey, long defaultValue) {
		// On an exception, including the ClassCastException from a key stored with another type,
		// the trace is printed and the default is returned.
		long sVal = defaultValue;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			sVal = sPrefs.getLong(sKey, defaultValue);
		} catch (Exception e) {
			sVal = defaultValue;
			e.printStackTrace();
		}

		return sVal;
	}

	public static final float getFloat(Context paramContext, String sKey, float defaultValue) {
		float sVal = defaultValue;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			sVal = sPrefs.getFloat(sKey, defaultValue);
		} catch (Exception e) {
			sVal = defaultValue;
			e.printStackTrace();
		}

		return sVal;
	}

	public static final String getString(Context paramContext, String sKey, String defaultValue) {
		String sVal = defaultValue;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			sVal = sPrefs.getString(sKey, defaultValue);
		} catch (Exception e) {
			sVal = defaultValue;
			e.printStackTrace();
		}

		return sVal;
	}

	public static final double getDouble(Context paramContext, String sKey, double defaultValue) {
		double sVal = defaultValue;
		try {
			// The default is passed as its bit pattern, so a missing key decodes back to exactly
			// that default; a default of 1.5 returns 1.5.
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			// Reading a key written by putFloat or putString throws ClassCastException and
			// yields the default.
			sVal = Double.longBitsToDouble(sPrefs.getLong(sKey, Double.doubleToLongBits(defaultValue)));
		} catch (Exception e) {
			sVal = defaultValue;
			e.printStackTrace();
		}

		return sVal;
	}

	public static final boolean putLong(Context paramContext, String sKey, long sVal) {
		// result starts true but is always replaced, either by commit's result or by false in the
		// catch.
		boolean result = true;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			SharedPreferences.Editor localEditor = sPrefs.edit();
			localEditor.putLong(sKey, sVal);
			// commit blocks until the write is persisted and returns false if it failed.
			result = localEditor.commit();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	public static final boolean putFloat(Context paramContext, String sKey, float sVal) {
		boolean result = true;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			SharedPreferences.Editor localEditor = sPrefs.edit();
			localEditor.putFloat(sKey, sVal);
			result = localEditor.commit();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	public static final boolean putString(Context paramContext, String sKey, String sVal) {
		boolean result = true;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			SharedPreferences.Editor localEditor = sPrefs.edit();
			localEditor.putString(sKey, sVal);
			result = localEditor.commit();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	public static final boolean putDouble(Context paramContext, String sKey, double sVal) {
		boolean result = true;
		try {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(paramContext);
			SharedPreferences.Editor localEditor = sPrefs.edit();
			// Stores the raw bits via putLong, so getLong on this key returns the bit pattern, not
			// the number. doubleToLongBits in getDouble differs from this only for NaN, which
			// doesn't affect reading back a stored value.
			localEditor.putLong(sKey, Double.doubleToRawLongBits(sVal));
			result = localEditor.commit();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}
}
