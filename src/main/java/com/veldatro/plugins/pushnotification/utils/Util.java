package com.veldatro.plugins.pushnotification.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in's helpers: logs, JSON readers, objects serialized in the app's files, and its
 * shared preferences.
 */
public class Util {

	/**
	 * The tag is also prefixed to each message, so log lines show it twice.
	 */
	private static final String TAG = "RG_GCM: ";
	private static final String PREFS_NAME = "rg_push_notification";

	public static void showLog(String message) {
		Log.d(TAG, TAG + message);
	}

	public static void showErrorLog(String message) {
		Log.e(TAG, TAG + message);
	}

	/**
	 * @return the parsed object, or null when the text is null or not a JSON object
	 */
	public static JSONObject getJsonObject(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			showErrorLog("Invalid JSON: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the value as a string, or null when the object is null or has no such key
	 */
	public static String getStringFromJson(JSONObject jsonObject, String key) {
		// A JSON null counts as absent; optString would otherwise return the text "null".
		if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
			return null;
		}
		return jsonObject.optString(key);
	}

	/**
	 * @return true for a true boolean or the text "true"; false otherwise
	 */
	public static boolean getBooleanFromJson(JSONObject jsonObject, String key) {
		return jsonObject != null && jsonObject.optBoolean(key, false);
	}

	public static void serializeObject(Context context, Object object, String fileName) {
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file of that name. Failures are only logged, so
			// the caller cannot tell that a save failed.
			out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(object);
		} catch (Exception e) {
			showErrorLog("Could not save " + fileName + ": " + e.getMessage());
		} finally {
			NetworkUtil.closeStream(out);
		}
	}

	/**
	 * @return the object saved in the file, or null when there is none
	 */
	public static Object deserializeObject(Context context, String fileName) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
			// The caller casts the result and gets whatever serializeObject last wrote to the
			// file.
			return in.readObject();
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			showErrorLog("Could not read " + fileName + ": " + e.getMessage());
			return null;
		} finally {
			NetworkUtil.closeStream(in);
		}
	}

	public static void deleteSerializedObject(Context context, String fileName) {
		// A missing file is not an error; deleteFile then returns false, which is ignored here.
		context.deleteFile(fileName);
	}

	private static SharedPreferences getSharedPref(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void putStringInSharedPref(Context context, String key, String value) {
		// commit writes synchronously on the calling thread, and its result is ignored.
		getSharedPref(context).edit().putString(key, value).commit();
	}

	public static String getStringFromPref(Context context, String key) {
		// null when the key was never set.
		return getSharedPref(context).getString(key, null);
	}

	public static void putIntInSharedPref(Context context, String key, int value) {
		getSharedPref(context).edit().putInt(key, value).commit();
	}

	public static int getIntFromSharedPref(Context context, String key) {
		// 0 when the key was never set, so an unset value cannot be told apart from a stored 0.
		return getSharedPref(context).getInt(key, 0);
	}
}
