/*
 * Stores a single on/off service flag in the app's private preferences, packs lists or arrays of
 * byte arrays into a Bundle and reads them back, and deletes files or whole directory trees. The
 * Bundle helpers share one layout: an "array_size" int plus one entry per element, keyed by its
 * index as a string. Because the layout is shared, either put method pairs with either get method.
 */
package com.samsung.magnet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MagnetUtils {

	private static final String TAG = "MagnetUtils";
	private static String PREFS_NAME = "Magnet";

	/**
	 * Uses commit(), so the flag is written before the method returns. getServiceStatus reads the
	 * same key and reports false until the flag is first set.
	 */
	public static void setServiceStatus(Context ctx, boolean status) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ServiceStatus", status);
		editor.commit();
	}

	public static boolean getServiceStatus(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("ServiceStatus", false);
	}

	/**
	 * Example: a two-element list stores array_size 2 under keys "0" and "1". A null list stores
	 * only array_size 0, so readers get nothing back.
	 */
	public static void putByteArrayListOnBundle(List<byte[]> payload,
			Bundle data) {
		if (payload == null) {
			data.putInt("array_size", 0);
		} else {
			data.putInt("array_size", payload.size());
			for (int i = 0; i < payload.size(); i++) {
				data.putByteArray(String.valueOf(i), payload.get(i));
			}
		}
	}

	public static void putArrayOfBytesOnBundle(byte[][] payload, Bundle data) {
		if (payload == null || payload.length == 0) {
			data.putInt("array_size", 0);
		} else {
			data.putInt("array_size", payload.length);
			for (int i = 0; i < payload.length; i++) {
				data.putByteArray(String.valueOf(i), payload[i]);
			}
		}
	}

	/**
	 * A Bundle without "array_size" reads as 0 and yields an empty list. An index key that is
	 * absent comes back as a null element.
	 */
	public static List<byte[]> getByteArrayList(Bundle data) {
		int size = data.getInt("array_size");
		List<byte[]> payload = new ArrayList<byte[]>();
		for (int i=0; i<size; i++) { 
			payload.add(data.getByteArray(String.valueOf(i)));
		}
		return payload;
	}
	
	public static byte [][] getArrayOfBytes(Bundle data){
		int size = data.getInt("array_size");
		byte[][] payload = new byte[size][];
		for(int i=0; i<size; i++){
			payload[i] = data.getByteArray(String.valueOf(i));
		}
		return payload;
	}
	

	// Deletes the contents of the referenced directory.
	public static void deleteAllContentsInDirectory(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				deleteAll(f);
			}
		} else
			Log.d(TAG,
					"Wrong File object given to deleteContentsInDirectory");
	}


	/**
	 * Children are removed first because File.delete fails on a non-empty directory. The log line
	 * is written whether or not delete succeeded.
	 */
	public static void deleteAll(File file) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				for (File f : file.listFiles())
					deleteAll(f);
			}
			file.delete();
			Log.d(TAG, "deleted: " + file.getAbsolutePath());
		}
	}
}
