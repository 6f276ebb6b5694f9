package com.dorberix.net;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.dorberix.data.Constants;

public class UrlBuilder implements Constants {
	
	@SuppressLint("DefaultLocale")
	public static String buildSearchListUrl(String keyword, int pageNumber) {
		String formatKeyword = "";
		// Joins space-separated words with "+" for the query string, each word URL-encoded. Repeated
		// spaces leave empty words, which produce "++".
		String arrKeyword[] = keyword.split(" ");
		int len = arrKeyword.length;
		
		for (int i = 0; i < len; i++) {
			if (i < len - 1) {
				formatKeyword += Uri.encode(arrKeyword[i].trim()) + "+";
			} else {
				formatKeyword += Uri.encode(arrKeyword[i].trim());
			}
		}
		return String.format(SEARCH_LIST_URL_MP3_FILTER, formatKeyword, pageNumber);
	}

	public static String buildCaptchaDownloadMp3(String id, String captcha) {
		return String.format(CAPTCHA_DOWNLOAD_MP3_PATTERN, id, captcha);
	}
}
