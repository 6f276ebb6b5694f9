/*
 * Runs the download service, the main activity's list of stored downloads and the MP3 player
 * service under Robolectric, and checks what each leaves behind: saved files, DownloadReceiver log
 * lines, list rows and ShadowMediaPlayer states. The two download tests first hand host.startSite
 * a temp folder of songs, then point each song at its file.so URL. JUnit makes a new instance for
 * each test, so each test gets its own host, which tearDown closes afterwards.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import android.widget.ListView;

import com.dorberix.data.DbManager;
import com.dorberix.net.DownloadReceiver;
import com.dorberix.net.DownloadService;
import com.dorberix.player.Mp3PlayerService;
import com.galdetec.download.services.SongItem;
import com.galdetec.download.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	private final AppHost host = new AppHost();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void downloadServiceSavesTheFileAndReportsProgressUpTo100() throws Exception {
		File songs = Files.createTempDirectory("songs").toFile();
		FileOutputStream out = new FileOutputStream(new File(songs, "Hello.mp3"));
		// 500000 zero bytes; the same count is checked against the saved file below, so a short
		// copy fails.
		out.write(new byte[500000]);
		out.close();
		host.startSite(songs);
		SongItem song = new SongItem();
		song._id = 7;
		song._name = "Hello";
		song._urlDownloadDirect = "http://mp3.sogou.com/file.so?song=Hello.mp3";
		Intent intent = new Intent().putExtra("DownloadService.songItem", song)
				.putExtra("DownloadService.receiver", new DownloadReceiver(new Handler(Looper.getMainLooper())));
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);

		// Waits for a DownloadReceiver log line giving the song's name with its progress, here
		// "Hello: 100%".
		assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag("DownloadReceiver").toString().contains("Hello: 100%")));
		// More than one line means progress was reported before the end too, not only once at
		// 100%.
		assertTrue(ShadowLog.getLogsForTag("DownloadReceiver").size() > 1);
		// Saved as <name>_<id>.mp3 under Mp3Downloads: Hello with id 7 gives Hello_7.mp3.
		File saved = new File(Environment.getExternalStorageDirectory(), "Mp3Downloads/Hello_7.mp3");
		assertEquals(500000, saved.length());

		// a file that the site doesn't have is not reported done
		ShadowLog.clear();
		// Gone.mp3 is not in the folder, so the site's file.so handler answers 404.
		song._urlDownloadDirect = "http://mp3.sogou.com/file.so?song=Gone.mp3";
		// putExtra replaces the earlier songItem extra, and the same intent still carries the
		// receiver.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent.putExtra("DownloadService.songItem", song))
				.create().startCommand(0, 1).get();
		assertTrue(host.waitFor(() -> shadowOf(service).isStoppedBySelf()));
		// Runs whatever is still queued on the main looper, where the receiver's Handler lives, so
		// a late 100% line is logged before the check rather than missed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowLog.getLogsForTag("DownloadReceiver").toString().contains("100%"));
	}

	@Test
	public void startListsTheUnfinishedDownloadsAndResumesAllButTheCancelled() throws Exception {
		File songs = Files.createTempDirectory("songs").toFile();
		new FileOutputStream(new File(songs, "Hello.mp3")).close();
		host.startSite(songs);
		// Each value is both id and progress, so the two rows save to different files,
		// Hello_-1.mp3 and Hello_40.mp3, the names checked below.
		for (int progress : new int[] { -1, 40 }) {
			SongItem song = new SongItem();
			song._id = progress;
			song._name = "Hello";
			song._urlDownloadDirect = "http://mp3.sogou.com/file.so?song=Hello.mp3";
			song._progress = progress;
			DbManager.getInstance(RuntimeEnvironment.getApplication()).insertOrReplaceItem(song);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView downloads = (ListView) activity.findViewById(R.id.lvDownloads);
		// The checks expect the second row to show layout_03 with Hello_40.mp3 saved, and the
		// first row to show layout_02 with no Hello_-1.mp3.
		assertTrue(host.waitFor(() -> downloads.getChildAt(1).findViewById(R.id.layout_03).isShown()));
		assertTrue(new File(StorageUtils.FILE_ROOT, "Hello_40.mp3").exists());
		assertTrue(downloads.getChildAt(0).findViewById(R.id.layout_02).isShown());
		assertFalse(new File(StorageUtils.FILE_ROOT, "Hello_-1.mp3").exists());
	}

	@Test
	public void mp3PlayerServicePlaysPausesAndStopsItsFile() throws Exception {
		String path = Environment.getExternalStorageDirectory() + "/my_downloads/1343.mp3";
		// Setting this source now throws IOException, so the first playSong meets a missing file;
		// the test only needs that call to return.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no file"));
		Mp3PlayerService created = Robolectric.buildService(Mp3PlayerService.class).create().get();
		Mp3PlayerService service = ((Mp3PlayerService.LocalBinder) created.onBind(new Intent())).getService();
		service.playSong(service);
		// the file is there now: the next call prepares it and plays
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
		service.playSong(service);
		// mplayer is private, so reflection reads it to check the MediaPlayer the service is
		// using.
		Field field = Mp3PlayerService.class.getDeclaredField("mplayer");
		field.setAccessible(true);
		MediaPlayer player = (MediaPlayer) field.get(service);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		service.pauzeSong(service);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		service.playSong(service);
		assertTrue(player.isPlaying());
		service.stopSong(service);
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertFalse(player.isPlaying());
	}
}
