/*
 * Holds the song folder path, built once from the external storage directory, plus checks on the
 * card's state: present accepts a read-only mount, while writable needs a read-write one. mkdir
 * creates the folder and its parents when missing, and throws IOException if that fails.
 */
package com.galdetec.download.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The song folder on the SD card and the checks on the card's state.
 */
public class StorageUtils {

	public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getPath() + "/Mp3Downloads/";

	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void mkdir() throws IOException {
		File dir = new File(FILE_ROOT);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + FILE_ROOT);
		}
	}
}
