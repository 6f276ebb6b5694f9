/*
 * Names the song table, its columns and the row cap used by DbManager's queries.
 */
package com.dorberix.data;

public interface SongDbTag {

	/**
	 * Limit applied by DbManager to the downloading-list query.
	 */
	public static final int MAX_COUNT_ITEM = 200;

	public static final String C_TABLE = "AbstractItem";
	
	public static final String C_ID = "_id";
	public static final String C_GID = "_gid";
	public static final String C_NAME = "_name";
	public static final String C_SINGER = "_singer";
	public static final String C_ALBUM = "_album";
	public static final String C_SIZE = "_sizeMB";

	public static final String C_URL_DOWNLOAD_WINDOW = "_urlDownloadWindow";
	public static final String C_URL_DOWNLOAD_DIRECT = "_urlDownloadDirect";
	public static final String C_PROGRESS = "_progress";
	public static final String C_DATE = "_date";
	public static final String C_FORMAT = "_format";
	/**
	 * Same name as the SongItem field that SearchAdapter checks for 1 to gray a row.
	 */
	public static final String C_HAVE_VIEWD = "_hasView";

}
