/*
 * Opens the app's SQLite database, which SQLiteAssetHelper creates from a copy packaged in the
 * app's assets.
 */
package com.dorberix.data;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DbHelper extends SQLiteAssetHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "AppDb";

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		setForcedUpgradeVersion(DATABASE_VERSION);
	}
}
