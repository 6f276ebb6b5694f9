/*
 * Turns search-result HTML into a SearchList of songs and pulls download links out of pages, using
 * jsoup selectors plus plain substring cuts. parseSearchList reads the result count from the
 * "div.rststat" text to set the page total. It then fills one SongItem for each row of the
 * "songlist" element that has more than ten cells. parseDirectDownloadLink returns the href of the
 * first link under "div.dl". A page lacking "songlist" yields an empty list.
 */
package com.dorberix.net;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dorberix.data.Constants;
import com.dorberix.data.SearchList;
import com.galdetec.download.services.SongItem;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParsingUtils implements Constants{
	//tag
	private static final String TAG = "Parsing";
	
	@SuppressLint("DefaultLocale")
	public static SearchList parseSearchList(String contentHtml) {
		SearchList searchList = new SearchList();
		Document doc = Jsoup.parse(contentHtml);
		if (doc == null) {
			Log.e(TAG, "Cannot parse empty html content. RETURN");
		} else {
			//check not-null
			Element eTableSong = doc.getElementById("songlist");
			if (eTableSong != null) {
				//get total page
				Element eStat = doc.select("div.rststat").first();
				// eStat is null when no "div.rststat" exists, and this call then throws.
				String strNumOfSongs = eStat.text();
				String statSongData[] = strNumOfSongs.split(" ");
				// Only a three-word text is used, with the middle word as the count: "a 1,234 b"
				// parses with US grouping to 1234, and ceil(1234 / 30.0) gives 42 pages of 30.
				if (statSongData.length == 3) {
					String strNumOfSong = statSongData[1].trim();
					NumberFormat format = NumberFormat.getInstance(Locale.US);
					Number number;
					try {
						number = format.parse(strNumOfSong);
						double d = number.doubleValue();
						searchList.mTotalPage = (int) Math.ceil(d / 30.0);
					} catch (ParseException e) {
						// On a bad number, the page total is left as it was.
						e.printStackTrace();
					}
				}
				//parsing html to extract songlist data
				Elements eSongList = eTableSong.select("tr");
				Iterator<Element> itemSongList = eSongList.iterator();
				while (itemSongList.hasNext()) {
					Element listItem = itemSongList.next();
					SongItem item = new SongItem();
					// Short rows such as headers fail this filter; the cells read are 1 name, 2
					// singers, 3 album, 6 download and 8 size.
					Elements eTD = listItem.select("td");
					//filter td list
					if (eTD.size() > 10) {
						//1. get song name
						Element eTDSong = eTD.get(1);
						Element eSongLink = eTDSong.select("a").first();
						String title = eSongLink.attr("title");
						item._name = title;
						//2. get singer
						Element eTDSinger = eTD.get(2);
						Elements eSingerLink = eTDSinger.select("a");
						String singer = "";
						int numOfSing = eSingerLink.size();
						if (numOfSing == 0) {
							singer = eSingerLink.text();
						} else {
							// Links are joined with ", ", so singers "A" and "B" give "A, B".
							for (int i = 0; i < numOfSing; i++) {
								if (i < numOfSing - 1) {
									singer += eSingerLink.get(i).text() + ", ";
								} else {
									singer += eSingerLink.get(i).text();
								}
							}
						}
						item._singer = singer;
						//3. get album
						Element eTDAlbum = eTD.get(3);
						Elements eAlbumLink = eTDAlbum.select("a");
						item._album = eAlbumLink.text();
						//4. get link download
						Element eTDDownload = eTD.get(6);
						Element eDownloadLink = eTDDownload.select("a").first();
						String onDownloadClick = eDownloadLink.attr("onClick");
						String downloadLink = parsePopupWindowDownload(onDownloadClick);
						item._urlDownloadWindow = downloadLink;
						//5. get size
						Element eTDSize = eTD.get(8);
						item._sizeMB = eTDSize.text();
						//6. make artificial id
						int id = downloadLink.hashCode();
						id = (id < 0) ? -id : id;
						item._id = id;
						//add to list items
						searchList.addSongItem(item);
					}
				}
				//log number of page
				Log.d(TAG, "Search with \"" + searchList.mKeyword + "\" has " + searchList.mTotalPage + " pages");
			} else {
				Log.e(TAG, "Cannot find id=songlist. RETURN");
			}
		}
		return searchList;
	}
	
	/**
	 * Returns "" unless a "div.dl" element with at least one link exists.
	 */
	public static String parseDirectDownloadLink(String contentHtml) {
		String directLink = "";
		Document doc = Jsoup.parse(contentHtml);
		if (doc == null) {
			Log.e(TAG, "Cannot parse empty html content. RETURN");
		} else {
			Element eDlLink = doc.select("div.dl").first();
			if (eDlLink != null) {
				Elements eDlLinkA = eDlLink.select("a");
				if (eDlLinkA != null && !eDlLinkA.isEmpty()) {
					directLink = eDlLinkA.first().attr("href");
				}
			}
		}
		return directLink;
	}
	
	/**
	 * Both markers are searched from the start of the text, and the part between them, without the
	 * leading "'/", gets WEBSITE_PREFIX: "x('/song?a=1&globalId=9')" gives WEBSITE_PREFIX +
	 * "song?a=1", while a missing or misordered marker returns "".
	 */
	private static String parsePopupWindowDownload(String htmlContent) {
		String out = "";
		String PATTERN_START = "\'/";
		String PATTERN_END = "&globalId";
		int start = htmlContent.indexOf(PATTERN_START);
		if (start == -1) {
			return out;
		}
		int end = htmlContent.indexOf(PATTERN_END);
		if (end == -1 || end <= start) {
			return out;
		}
		out = htmlContent.substring(start + PATTERN_START.length(), end);
		return WEBSITE_PREFIX + out;
	}

	/**
	 * Same cut, between "&gid=" and "&s=" with no prefix: "...&gid=42&s=7" gives "42".
	 */
	private static String parseGID(String htmlContent) {
		String out = "";
		String PATTERN_START = "&gid=";
		String PATTERN_END = "&s=";
		int start = htmlContent.indexOf(PATTERN_START);
		if (start == -1) {
			return out;
		}
		int end = htmlContent.indexOf(PATTERN_END);
		if (end == -1 || end <= start) {
			return out;
		}
		out = htmlContent.substring(start + PATTERN_START.length(), end);
		return out;
	}
}
