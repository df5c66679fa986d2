/*
 * Writes a JSONObject as UTF-8 text to a private file and reads it back, and reads asset text
 * through the same loop. Failures never reach the caller: a save logs the error and stops, getFile
 * falls back to an empty object, and getFileFromAsset to an empty string.
 */
package com.tornezo.tornezo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps JSON replies in the app's private storage and reads text assets.
 */
public class FileHelper {

	public static void saveFile(JSONObject json, Context context, String name) {
		try {
			// MODE_PRIVATE overwrites the whole file, so each save keeps only the latest object
			// under that name.
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty JSONObject when nothing was saved under the name.
	 */
	public static JSONObject getFile(Context context, String name) {
		try {
			return new JSONObject(read(context.openFileInput(name)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	public static String getFileFromAsset(Context context, String name) {
		try {
			return read(context.getAssets().open(name));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies up to 4096 bytes at a time until read returns -1, then decodes all the bytes at
		// once, so a multi-byte character split across two chunks still decodes.
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
