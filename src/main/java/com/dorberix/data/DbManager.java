/*
 * Keeps one shared writable SQLite database and maps rows of the song table to SongItem objects.
 * getInstance builds and opens the instance on first use. Every other method uses the db field, so
 * it needs an open instance and fails after close until getInstance runs again. Queries are built
 * from SongDbTag names and split songs by _progress: below 100 is unfinished, 100 or more is
 * finished. The transaction methods are meant to run in the order start, setSuccessfull, end, and
 * each logs and swallows its own errors.
 */
package com.dorberix.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

public class DbManager {
	/**
	 * Static and written by every instance, so it describes whichever instance was last created,
	 * initialized or closed.
	 */
	public static boolean isInitialized = false;

	private static DbManager sInstance;

	private DbHelper dbHelper = null;
	private SQLiteDatabase db = null;
	public static final String TAG = "DbManager";

	public synchronized void initDbManager(Context context) {
		if (dbHelper == null) {
			dbHelper = new DbHelper(context);
		}

		if (db == null) {
			db = dbHelper.getWritableDatabase();
			db.setLockingEnabled(false);
		}
		isInitialized = true;
	}

	/**
	 * Any new instance replaces the shared one, even when built without getInstance.
	 */
	public DbManager() {
		sInstance = this;
		isInitialized = false;
	}

	public static synchronized DbManager getInstance(Context context) {
		// Synchronized, so a thread racing another here waits until the database is open.
		if (sInstance == null) {
			sInstance = new DbManager();
			sInstance.initDbManager(context);
		}
		return sInstance;
	}

	/**
	 * Clears the shared instance so that the next getInstance opens the database again.
	 */
	public void close() throws Exception {
		if (db != null) {
			db.close();
			db = null;
		}

		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		sInstance = null;
		isInitialized = false;
	}

	public void startTransaction() {
		try {
			if (db.inTransaction())
				Log.d(TAG, "db in transaction");
			db.beginTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Without this call before endTransaction, Android rolls the transaction back.
	 */
	public void setSuccessfullTransaction() {
		try {

			db.setTransactionSuccessful();
			Log.d(TAG, "sucess");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void endTransaction() {
		try {
			db.endTransaction();
			Log.d(TAG, "end");
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * 
	 * @param item
	 *            the song to store
	 * @return rowid of insert songItem
	 */
	public long insertItem(SongItem item) {
		ContentValues cv = item.createItemCV();
		return db.insert(SongDbTag.C_TABLE, null, cv);
	}

	/**
	 * Includes finished rows (progress 100) and sorts by progress ascending, so rows at -1, 40 and
	 * 100 come out in that order. The result is capped at MAX_COUNT_ITEM rows, and the list is
	 * empty when nothing matches.
	 */
	public ArrayList<SongItem> getDownloadingItemList() {
		String sql = "Select * from " + SongDbTag.C_TABLE + " WHERE "
				+ SongDbTag.C_PROGRESS + "<=100 ORDER BY "
				+ SongDbTag.C_PROGRESS + " LIMIT " + SongDbTag.MAX_COUNT_ITEM;
		ArrayList<SongItem> list = new ArrayList<SongItem>();
		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			list = new ArrayList<SongItem>();
			do {
				SongItem item = new SongItem(c);
				list.add(item);

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		return list;
	}

	/**
	 * Negative progress counts as unfinished, and the newest date comes first. Returns null, not
	 * an empty list, when no row matches.
	 */
	public ArrayList<SongItem> getUncompletedDownloadItemList() {
		String sql = "Select * from " + SongDbTag.C_TABLE + " WHERE "
				+ SongDbTag.C_PROGRESS + "<100 ORDER BY " + SongDbTag.C_DATE
				+ " DESC";
		ArrayList<SongItem> list = null;
		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			list = new ArrayList<SongItem>();
			do {
				SongItem item = new SongItem(c);
				list.add(item);

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		return list;
	}

	public ArrayList<SongItem> getCompletedDownloadItemList() {
		String sql = "Select * from " + SongDbTag.C_TABLE + " WHERE "
				+ SongDbTag.C_PROGRESS + ">=100 ORDER BY " + SongDbTag.C_DATE
				+ " DESC";

		ArrayList<SongItem> list = new ArrayList<SongItem>();
		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			list = new ArrayList<SongItem>();
			do {
				SongItem item = new SongItem(c);
				list.add(item);

			} while (c.moveToNext());
		}

		if (c != null && !c.isClosed()) {
			c.close();
		}

		return list;
	}

	/**
	 * The SQL and its arguments both come from SongItem, so their column order must agree.
	 */
	public void insertOrReplaceItem(SongItem item) {
		String sql = SongItem.createSqlInsertOrReplace();
		String[] args = item.createSqlInsertOrReplaceArgs();
		db.execSQL(sql, args);
	}

	/**
	 * Runs one statement per item; outside a transaction each one commits separately.
	 */
	public void insertOrReplaceAbstractItemList(ArrayList<SongItem> items) {
		for (SongItem item : items) {
			insertOrReplaceItem(item);
		}
	}

	public void clearSongData() {
		db.delete(SongDbTag.C_TABLE, null, null);
	}

	/**
	 * Writes only the progress column of the row with the item's _id.
	 */
	public void updateItemProgresss(SongItem item) {
		ContentValues cv = new ContentValues();
		cv.put(SongDbTag.C_PROGRESS, item._progress);

		db.update(SongDbTag.C_TABLE, cv, SongDbTag.C_ID + "=?",
				new String[] { Integer.toString(item._id) });

	}

	public void deleteItem(SongItem item) {
		db.delete(SongDbTag.C_TABLE, SongDbTag.C_ID + "=" + item._id, null);
	}

}
