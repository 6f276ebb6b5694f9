/*
 * Checks how DbManager splits rows by _progress. The downloading list holds progress up to 100,
 * oldest _date first. The uncompleted list holds progress below 100, newest first. The completed
 * list holds 100 and up. It also checks that replace, progress update and delete each touch one
 * row by id, and that an empty uncompleted list comes back null while the other lists come back
 * empty.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorberix.data.DbManager;
import com.galdetec.download.services.SongItem;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
	private final DbManager db = DbManager.getInstance(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() throws Exception {
		db.close();
	}

	/**
	 * Inserts the row at once and returns the item, so a test can change it and write it back.
	 */
	private SongItem song(int id, int progress, long date) {
		SongItem item = new SongItem();
		item._id = id;
		item._name = "Song " + id;
		item._progress = progress;
		item._date = date;
		db.insertOrReplaceItem(item);
		return item;
	}

	private static String ids(ArrayList<SongItem> items) {
		String ids = "";
		for (SongItem item : items) {
			ids += item._id + " ";
		}
		return ids.trim();
	}

	@Test
	public void listsSplitTheSongsByProgress() {
		song(1, 100, 4);
		song(2, -1, 1);
		song(3, 50, 2);
		song(4, 101, 3);
		// With dates 4, 1, 2, 3 for ids 1 to 4, id 4 (progress 101) is left out and the rest come
		// in date order: 2 3 1.
		assertEquals("2 3 1", ids(db.getDownloadingItemList()));
		assertEquals("3 2", ids(db.getUncompletedDownloadItemList()));
		assertEquals("1 4", ids(db.getCompletedDownloadItemList()));
	}

	@Test
	public void insertOrReplaceUpdateAndDeleteActOnOneRow() {
		SongItem item = song(1, 10, 1);
		item._name = "Renamed";
		db.insertOrReplaceItem(item);
		assertEquals("Renamed", db.getDownloadingItemList().get(0)._name);
		assertEquals(1, db.getDownloadingItemList().size());
		item._progress = 100;
		db.updateItemProgresss(item);
		assertNull(db.getUncompletedDownloadItemList());
		assertEquals("1", ids(db.getCompletedDownloadItemList()));
		song(2, 0, 2);
		db.deleteItem(item);
		assertEquals("2", ids(db.getDownloadingItemList()));
		db.clearSongData();
		assertEquals(0, db.getDownloadingItemList().size());
	}
}
