/*
 * Carries one song's record between Android components as a Parcelable and to and from a database
 * through ContentValues, positional SQL arguments or a Cursor. writeToParcel and the Parcel
 * constructor must handle the twelve fields in the same order. createSqlInsertOrReplace and
 * createSqlInsertOrReplaceArgs also pair up by position. The two filename helpers build names from
 * _name and _id.
 */
package com.galdetec.download.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorberix.data.SongDbTag;

public class SongItem implements Parcelable, SongDbTag {

	public int _id;
	public String _gid;
	public String _name;
	public String _singer;
	public String _album;
	public String _urlDownloadWindow;
	public String _urlDownloadDirect;
	public String _sizeMB;
	public String _format;
	public int _hasView;
	public long _date;
	public int _progress;

	public SongItem() {
	}

	@Override
	public String toString() {
		return "SongItem " + _id + "/" + _gid + ": " + _name + ", " + _singer
				+ ", " + _album + " (" + _sizeMB + ", " + _format + ")  > "
				+ _urlDownloadWindow + " > " + _urlDownloadDirect;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so adding or moving a field means changing
	 * both methods together.
	 */
	public SongItem(Parcel in) {
		_id = in.readInt();
		_gid = in.readString();
		_name = in.readString();
		_singer = in.readString();
		_album = in.readString();
		_urlDownloadWindow = in.readString();
		_urlDownloadDirect = in.readString();
		_sizeMB = in.readString();
		_format = in.readString();
		_hasView = in.readInt();
		_date = in.readLong();
		_progress = in.readInt();
	}

	/**
	 * The cursor must already sit on a row and hold every column createItemFromCursor asks for.
	 */
	public SongItem(Cursor cursor) {
		createItemFromCursor(cursor);
	}

	/**
	 * Spaces become underscores and the id is appended, so name "My Song" with id 7 gives
	 * "My_Song_7.mp3"; a null _name throws.
	 */
	public String getUniqueFilename() {
		return _name.replace(' ', '_') + "_" + _id + ".mp3";
	}

	/**
	 * Unlike getUniqueFilename, spaces are kept: "My Song" with id 7 gives "My Song_7.mp3", so the
	 * two names differ whenever the name has a space.
	 */
	public String getFileSaved() {
		return _name + "_" + _id + ".mp3";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_gid);
		dest.writeString(_name);
		dest.writeString(_singer);
		dest.writeString(_album);
		dest.writeString(_urlDownloadWindow);
		dest.writeString(_urlDownloadDirect);
		dest.writeString(_sizeMB);
		dest.writeString(_format);
		dest.writeInt(_hasView);
		dest.writeLong(_date);
		dest.writeInt(_progress);
	}

	/**
	 * Keys come from the column constants of SongDbTag, unlike createSqlInsertOrReplace, which
	 * spells its column names out.
	 */
	public ContentValues createItemCV() {
		ContentValues cv = new ContentValues();
		cv.put(C_ID, _id);
		cv.put(C_GID, _gid);
		cv.put(C_NAME, _name);
		cv.put(C_SINGER, _singer);
		cv.put(C_ALBUM, _album);
		cv.put(C_URL_DOWNLOAD_WINDOW, _urlDownloadWindow);
		cv.put(C_URL_DOWNLOAD_DIRECT, _urlDownloadDirect);
		cv.put(C_SIZE, _sizeMB);
		cv.put(C_FORMAT, _format);
		cv.put(C_HAVE_VIEWD, _hasView);
		cv.put(C_DATE, _date);
		cv.put(C_PROGRESS, _progress);
		return cv;
	}


	/**
	 * The twelve placeholders are bound by position, so createSqlInsertOrReplaceArgs must list
	 * values in this column order; a row with a conflicting key is replaced rather than rejected.
	 */
	public static String createSqlInsertOrReplace() {
		final String SQL_INSERT_OR_REPLACE_QUERY = "INSERT OR REPLACE INTO "
				+ "AbstractItem"
				+ " ("
				+ "_id"
				+ ","
				+ "_gid"
				+ ","
				+ "_name"
				+ ","
				+ "_singer"
				+ ","
				+ "_album"
				+ ","
				+ "_urlDownloadWindow"
				+ ","
				+ "_urlDownloadDirect"
				+ ","
				+ "_sizeMB"
				+ ","
				+ "_format"
				+ ","
				+ "_hasView"
				+ ","
				+ "_date"
				+ ","
				+ "_progress"
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		return SQL_INSERT_OR_REPLACE_QUERY;
	}

	/**
	 * Numeric fields are turned into strings, for example _hasView 1 becomes "1", while null
	 * string fields stay null in the array.
	 */
	public String[] createSqlInsertOrReplaceArgs() {
		return new String[] {"" + _id, _gid, _name, _singer, _album,
				_urlDownloadWindow, _urlDownloadDirect, _sizeMB, _format, _hasView + "", _date + "", _progress + ""};
	}

	/**
	 * Each column is found by name, so the order of columns in the query does not matter.
	 */
	public void createItemFromCursor(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex(C_ID));
		_gid = cursor.getString(cursor.getColumnIndex(C_GID));
		_name = cursor.getString(cursor.getColumnIndex(C_NAME));
		_singer = cursor.getString(cursor.getColumnIndex(C_SINGER));
		_album = cursor.getString(cursor.getColumnIndex(C_ALBUM));
		_urlDownloadWindow = cursor.getString(cursor
				.getColumnIndex(C_URL_DOWNLOAD_WINDOW));
		_urlDownloadDirect = cursor.getString(cursor
				.getColumnIndex(C_URL_DOWNLOAD_DIRECT));
		_sizeMB = cursor.getString(cursor.getColumnIndex(C_SIZE));
		_format = cursor.getString(cursor.getColumnIndex(C_FORMAT));
		_hasView = cursor.getInt(cursor.getColumnIndex(C_HAVE_VIEWD));
		_date = cursor.getLong(cursor.getColumnIndex(C_DATE));
		_progress = cursor.getInt(cursor.getColumnIndex(C_PROGRESS));
	}

	/**
	 * Used by Parcel and getParcelableExtra to rebuild a SongItem through the Parcel constructor.
	 */
	public static final Parcelable.Creator<SongItem> CREATOR = new Parcelable.Creator<SongItem>() {
		public SongItem createFromParcel(Parcel in) {
			return new SongItem(in);
		}

		public SongItem[] newArray(int size) {
			return new SongItem[size];
		}
	};
}
