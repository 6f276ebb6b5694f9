/*
 * End-to-end Robolectric tests of searching and downloading, run against a local music site served
 * from a temp folder. The folder holds zero-filled mp3 files laid out as singer/album/title. The
 * tests drive the Search tab (fragment 0), the Downloads tab (fragment 1) and the Library tab
 * (fragment 2) of MainActivity. They poll with host.waitFor, so started services, the main looper
 * and background requests all get to run. File sizes are compared byte for byte, so a finished
 * download must have written the whole file.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorberix.data.DbManager;
import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchDownloadTest {
	private final AppHost host = new AppHost();
	private File songs;
	private MainActivity activity;
	private View search;
	private ListView results;

	@Before
	public void setUp() throws Exception {
		songs = Files.createTempDirectory("songs").toFile();
		// Sizes are in bytes. Example: 300000 bytes shows as 0.29 MB, since 300000 / 1048576 is
		// about 0.286.
		song("Adele/21/Rolling in the Deep.mp3", 300000);
		song("Adele/25/Hello.mp3", 200000);
		song("Queen/Jazz/Mustapha.mp3", 100000);
		host.startSite(songs);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		search = activity.getSupportFragmentManager().getFragments().get(0).getView();
		results = (ListView) search.findViewById(R.id.listview);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	private File song(String path, int size) throws Exception {
		File file = new File(songs, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	private void search(String keyword) throws Exception {
		((EditText) search.findViewById(R.id.edt_search)).setText(keyword);
		search.findViewById(R.id.btn_search).performClick();
		// Waits until the results list has rows or the empty view shows, since either one ends a
		// search.
		host.waitFor(() -> results.getCount() > 0 || search.findViewById(android.R.id.empty).isShown());
	}

	private void tap(int position) {
		// Passes the position as the row id too.
		results.performItemClick(results.getChildAt(position), position, position);
	}

	private ListView list(int tab) {
		View view = activity.getSupportFragmentManager().getFragments().get(tab).getView();
		// The Downloads tab's list has its own id; the Search and Library tabs both use listview.
		return (ListView) view.findViewById(tab == 1 ? R.id.lvDownloads : R.id.listview);
	}

	private boolean shows(String text) throws Exception {
		return host.waitFor(() -> AppHost.shows(activity, text));
	}

	@Test
	public void searchListsTheMatchingSongsOnceEach() throws Exception {
		View searchButton = search.findViewById(R.id.btn_search);
		// The search button starts disabled with an empty field, and a keyword of only spaces
		// keeps it and the clear button disabled.
		assertFalse(searchButton.isEnabled());
		((EditText) search.findViewById(R.id.edt_search)).setText("  ");
		assertFalse(searchButton.isEnabled() || search.findViewById(R.id.btn_clear).isEnabled());
		search("adele");
		assertTrue(searchButton.isEnabled());
		// "adele" matches two of the three songs, and each one is listed once.
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Rolling in the Deep", ((SongItem) results.getItemAtPosition(0))._name);
		// A row's second line joins the singer and album taken from the folder names.
		assertEquals("Adele - 21", AppHost.find(results.getChildAt(0), "Adele").getText().toString());
		assertTrue(AppHost.find(results.getChildAt(0), "0.29 MB") != null);

		// a keyword with a reserved character reaches the site whole
		song("Queen/Jazz/Rock & Roll.mp3", 10);
		song("Queen/Jazz/Rock Lobster.mp3", 10);
		((EditText) search.findViewById(R.id.edt_search)).setText("rock & roll");
		searchButton.performClick();
		assertTrue(host.waitFor(() -> ((SongItem) results.getItemAtPosition(0))._name.startsWith("Rock")));
		// Only Rock & Roll may match; Rock Lobster would also match if the & had cut the keyword
		// short at "rock".
		assertEquals(1, results.getAdapter().getCount());
	}

	@Test
	public void blankKeywordShowsTheAlertAndNoMatchShowsTheEmptyView() throws Exception {
		((EditText) search.findViewById(R.id.edt_search)).setText("   ");
		((EditText) search.findViewById(R.id.edt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action with a blank keyword must show the alert without searching.
		assertTrue(shows("You provide an invalid keyword. Please try again"));
		search("beatles");
		assertEquals(0, results.getAdapter().getCount());
		assertTrue(search.findViewById(android.R.id.empty).isShown());

		// an unreachable site ends the search too
		host.dropConnections();
		search("adele");
		// The progress dialog must close after the failed request, leaving the empty view shown.
		assertTrue(host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(search.findViewById(android.R.id.empty).isShown());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() throws Exception {
		// Tracks 10 to 70 make 61 matches. Pages hold 30, so the first scroll to the end reaches
		// 60, the next reaches 61, and the last loads nothing more.
		for (int i = 10; i < 71; i++) {
			song("Band/Album/Track " + i + ".mp3", 10);
		}
		search("band track");
		assertEquals(30, results.getCount());
		for (int expected : new int[] { 60, 61, 61 }) {
			results.setSelection(results.getCount() - 1);
			// Each step waits both for the new count and for the loading footer to be gone.
			host.waitFor(() -> results.getCount() == expected && results.getFooterViewsCount() == 0);
			assertEquals(expected, results.getCount());
			assertEquals(0, results.getFooterViewsCount());
		}
		// Position 60 is the 61st row, Track 70, so pages are appended in order.
		assertEquals("Track 70", ((SongItem) results.getItemAtPosition(60))._name);
	}

	@Test
	public void tappingASongDownloadsItIntoTheLibrary() throws Exception {
		search("rolling");
		tap(0);
		// Tapping a result must announce the download with the song, singer and album.
		assertTrue(shows("Start downloading \"Rolling in the Deep\" (Adele - 21)"));
		assertTrue(host.waitFor(() -> list(2).getCount() == 1));
		SongItem song = (SongItem) list(2).getItemAtPosition(0);
		File file = new File(StorageUtils.FILE_ROOT, song.getUniqueFilename());
		// All 300000 bytes must be on the card once the song reaches the library.
		assertEquals(300000, file.length());
		View row = list(1).getChildAt(0);
		// The finished row shows layout_03 and 100%.
		assertTrue(row.findViewById(R.id.layout_03).isShown());
		assertEquals("100%", ((TextView) row.findViewById(R.id.tv_percent)).getText().toString());

		tap(0);
		// A second tap on the same song must report it as queued instead of starting it again.
		assertTrue(shows("\"Rolling in the Deep\" is in download queue. Please wait..."));
	}

	@Test
	public void aDownloadPageWithoutLinkShowsTheAlert() throws Exception {
		search("mustapha");
		// Deleting the file after the search keeps the song listed, but leaves its download page
		// with no link.
		new File(songs, "Queen/Jazz/Mustapha.mp3").delete();
		tap(0);
		assertTrue(shows("Canot get direct download link for \"Mustapha\". Please try others song."));
		// No row reaches the Downloads tab when there is no link.
		assertEquals(0, list(1).getCount());

		// so does an unreachable download page
		Crouton.cancelAllCroutons();
		// With every connection dropped, the download page cannot be reached, and the same alert
		// must show.
		host.dropConnections();
		tap(0);
		assertTrue(shows("Canot get direct download link for \"Mustapha\". Please try others song."));
	}

	@Test
	public void cancelRestartDoneAndDeleteActOnTheDownloadRow() throws Exception {
		search("adele");
		tap(0);
		// Waits for the row view itself, not just the count, because its buttons are clicked next.
		host.waitFor(() -> list(1).getCount() == 1 && list(1).getChildAt(0) != null);
		// cancel: the row offers Delete and Restart, the partial file is gone
		list(1).getChildAt(0).findViewById(R.id.button_cancel).performClick();
		assertTrue(host.waitFor(() -> list(1).getChildAt(0).findViewById(R.id.layout_02).isShown()));
		SongItem song = (SongItem) list(1).getItemAtPosition(0);
		File file = new File(StorageUtils.FILE_ROOT, song.getUniqueFilename());
		assertFalse(file.exists());
		// Cancel stores progress -1, which keeps the song out of the downloads DownloadService
		// resumes at start, since only progress 0 or more is restarted.
		assertEquals(-1, DbManager.getInstance(activity).getUncompletedDownloadItemList().get(0)._progress);
		// restart: downloaded again
		list(1).getChildAt(0).findViewById(R.id.button_Redownload).performClick();
		assertTrue(host.waitFor(() -> list(1).getChildAt(0).findViewById(R.id.layout_03).isShown()));
		// Restart writes the whole file again.
		assertEquals(300000, file.length());
		// done: the row leaves, the song stays in the library
		list(1).getChildAt(0).findViewById(R.id.button_ok).performClick();
		assertTrue(host.waitFor(() -> list(1).getCount() == 0));
		// Done stores progress 101, which DbManagerTest shows is left out of the downloading list
		// but kept in the completed one.
		assertEquals(101, DbManager.getInstance(activity).getCompletedDownloadItemList().get(0)._progress);
		assertEquals("Rolling in the Deep", ((SongItem) list(2).getItemAtPosition(0))._name);

		// delete: the row and its record go; the file on the card brings "already downloaded"
		tap(1);
		// Waits until Hello has finished into the library while its row is still in the Downloads
		// tab.
		assertTrue(host.waitFor(() -> list(1).getCount() == 1 && list(2).getCount() == 2));
		list(1).getChildAt(0).findViewById(R.id.button_Delete).performClick();
		assertTrue(host.waitFor(() -> list(1).getCount() == 0));
		// Delete drops Hello's record, leaving only Rolling in the Deep as completed, while
		// Hello's file stays on the card.
		assertEquals(1, DbManager.getInstance(activity).getCompletedDownloadItemList().size());
		tap(1);
		// With the file still there, DownloadService's add broadcasts type 10 instead of
		// downloading, and the app must report the song as already downloaded.
		assertTrue(shows("\"Hello\" is already downloaded"));
	}
}
