/*
 * Shared keys, a request code and URL patterns for the download and search code.
 */
package com.dorberix.data;

public interface Constants {
	int RESULT_START_DOWNLOAD = 999;

	String TAG_SONG_ITEM = "DownloadService.songItem";

	String TAG_SONG_POSITION = "DownloadService.songItem.position";

	String TAG_RECEIVER = "DownloadService.receiver";
	
	/**
	 * Both patterns below are built on this prefix, so they change with it.
	 */
	String WEBSITE_PREFIX = "http://mp3.sogou.com/";
	
	/** keyword, pageNum */
	String SEARCH_LIST_URL_MP3_FILTER = WEBSITE_PREFIX + "music.so?query=%s&pf=mp3&page=%d";
	
	/** id, verification code */
	String CAPTCHA_DOWNLOAD_MP3_PATTERN = WEBSITE_PREFIX + "chk_cd.php?id=%s&code=%s";
}
