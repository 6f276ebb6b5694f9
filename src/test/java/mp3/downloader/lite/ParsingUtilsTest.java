/*
 * Checks ParsingUtils.parseSearchList on hand-built search pages. Singer links are joined with ",
 * ", the download link's id becomes an absolute down.so URL with the globalId part dropped, and
 * the size cell is kept as text.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;

import com.dorberix.data.SearchList;
import com.dorberix.net.ParsingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsingUtilsTest {

	/**
	 * Builds one table row that has the song, singers, album, download link and size in the cells
	 * the parser reads.
	 */
	private static String row(String singers) {
		return "<tr><td></td><td><a title='Song'>Song</a></td><td>" + singers + "</td><td><a>Album</a></td><td></td><td></td>"
				+ "<td><a onClick=\"open('/down.so?id=1&globalId=2')\">Down</a></td><td></td><td>3.1 MB</td><td></td><td></td></tr>";
	}

	@Test
	public void pageCountComesFromTheStatTextAndSingersAreJoined() {
		SearchList list = ParsingUtils.parseSearchList("<div class='rststat'>Found 1,234 songs</div><table id='songlist'>"
				+ row("<a>Ann</a><a>Bob</a>") + row("") + "</table>");
		// A stat text of "Found 1,234 songs" must give 42 pages. The page below, whose stat text
		// is "61 songs", must give 1.
		assertEquals(42, list.mTotalPage);
		assertEquals(2, list.mSongList.size());
		assertEquals("Ann, Bob", list.mSongList.get(0)._singer);
		assertEquals("", list.mSongList.get(1)._singer);
		assertEquals("http://mp3.sogou.com/down.so?id=1", list.mSongList.get(0)._urlDownloadWindow);
		assertEquals("3.1 MB", list.mSongList.get(0)._sizeMB);

		list = ParsingUtils.parseSearchList("<div class='rststat'>61 songs</div><table id='songlist'></table>");
		assertEquals(1, list.mTotalPage);
	}
}
