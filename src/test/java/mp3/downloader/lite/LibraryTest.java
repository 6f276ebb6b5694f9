/*
 * Robolectric tests of the Library tab, fragment 2 of MainActivity, set up with three finished
 * songs whose files exist on the card. Only two of those files are registered with
 * ShadowMediaPlayer, so the third fails to play. The tests cover tap-to-play with the pause and
 * resume button, the notification and seek bar, and PlayerService releasing its player when
 * stopped. They also cover the messages for no choice and a broken file, and the long-press menu's
 * Share and Delete. host.waitFor(() -> true) runs the started services and the main looper exactly
 * once.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorberix.data.DbManager;
import com.dorberix.player.PlayerService;
import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final AppHost host = new AppHost();
	private MainActivity activity;
	private View library;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		StorageUtils.mkdir();
		song(1, "Old Song", 100, true);
		song(2, "New Song", 101, true);
		// Id 0 gets _date 0 and no media info. The list shows newest first, so the order is New
		// Song, Old Song, Broken Song.
		song(0, "Broken Song", 100, false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The Library tab's view holds both the song list and the player controls read below.
		library = activity.getSupportFragmentManager().getFragments().get(2).getView();
		list = (ListView) library.findViewById(R.id.listview);
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	/** A finished song in the database, with its file on the card; a playable one is known to the player. */
	private SongItem song(int id, String name, int progress, boolean playable) throws Exception {
		SongItem item = new SongItem();
		item._id = id;
		item._name = name;
		item._singer = "Singer";
		item._album = "Album";
		item._date = id;
		item._progress = progress;
		DbManager.getInstance(RuntimeEnvironment.getApplication()).insertOrReplaceItem(item);
		File file = new File(StorageUtils.FILE_ROOT, item.getUniqueFilename());
		file.createNewFile();
		if (playable) {
			// MediaInfo(10000, 0) gives a 10-second duration with no preparation delay, so
			// playback starts at once and the seek bar can move.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
		return item;
	}

	private int playIcon() {
		// Reads the resource id the play button's drawable came from, to tell the play icon from
		// the pause icon.
		return shadowOf(((ImageButton) library.findViewById(R.id.button_play)).getDrawable()).getCreatedFromResId();
	}

	private AlertDialog longPress(int position) {
		// Calls the long-click listener directly, passing the position as the row id too, and
		// returns the dialog it opened.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tapPlaysTheSongAndThePlayButtonPausesAndResumes() throws Exception {
		assertEquals("New Song", ((SongItem) list.getItemAtPosition(0))._name);
		assertEquals("Old Song", ((SongItem) list.getItemAtPosition(1))._name);
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.waitFor(() -> true);
		assertEquals("New Song", ((TextView) library.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Singer - Album", ((TextView) library.findViewById(R.id.textView2)).getText().toString());
		assertEquals(R.drawable.ic_pause, playIcon());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification while playing; the pause below must remove it.
		assertEquals(1, shadowOf(notifications).size());
		// Advancing the clock by one second lets a progress update reach the seek bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.waitFor(() -> true);
		assertTrue(((SeekBar) library.findViewById(R.id.progressBar1)).getProgress() > 0);

		library.findViewById(R.id.button_play).performClick();
		host.waitFor(() -> true);
		assertEquals(R.drawable.ic_play, playIcon());
		assertEquals(0, shadowOf(notifications).size());
		library.findViewById(R.id.button_play).performClick();
		host.waitFor(() -> true);
		assertEquals(R.drawable.ic_pause, playIcon());

		// stopped, the service frees its player and reports no more progress
		PlayerService service = (PlayerService) host.stopService(PlayerService.class);
		// mPlayer is private, so reflection reads it to check that destroying the service released
		// the MediaPlayer (state END).
		Field player = PlayerService.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(service)).getState());
		ShadowLog.clear();
		// Two more seconds of clock must bring no RESULT_PLAY_PROGRESS log from MainActivity,
		// which shows the progress updates ended with the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.contains("RESULT_PLAY_PROGRESS")));
	}

	@Test
	public void playButtonWithNothingChosenAndAnUnplayableFileSayWhy() throws Exception {
		library.findViewById(R.id.button_play).performClick();
		assertTrue(host.waitFor(() -> AppHost.shows(activity, "Please choose a song to play")));
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(host.waitFor(() -> AppHost.shows(activity, "There is error when play \"Broken Song\"")));
		assertEquals(R.drawable.ic_play, playIcon());

		// tapped again, it is tried anew and fails the same way
		Crouton.cancelAllCroutons();
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(host.waitFor(() -> AppHost.shows(activity, "There is error when play \"Broken Song\"")));
	}

	@Test
	public void longPressOffersPlayStopShareAndDelete() throws Exception {
		AlertDialog menu = longPress(0);
		assertArrayEquals(new String[] { "Play", "Stop", "Share", "Delete" }, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(2);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File newSong = new File(StorageUtils.FILE_ROOT, "New_Song_2.mp3");
		assertEquals(Uri.parse("file:///" + newSong.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("audio/*", share.getType());

		// With Old Song's file gone, Share must report the song missing instead of sharing it.
		new File(StorageUtils.FILE_ROOT, "Old_Song_1.mp3").delete();
		shadowOf(longPress(1)).clickOnItem(2);
		assertTrue(host.waitFor(() -> AppHost.shows(activity, "Sorry, \"Old Song\" doesn't exist.")));

		// Item 3 is Delete. The looper is advanced in ten 100 ms steps, so the deletion finishes
		// before the checks.
		shadowOf(longPress(0)).clickOnItem(3);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertFalse(newSong.exists());
		assertEquals(2, list.getCount());
		// Delete removes the file, the list row and the database record: three completed records
		// become two.
		assertEquals(2, DbManager.getInstance(activity).getCompletedDownloadItemList().size());
	}
}
