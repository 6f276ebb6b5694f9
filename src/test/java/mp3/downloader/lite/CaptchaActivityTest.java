/*
 * Robolectric tests of CaptchaActivity, which needs a SongItem under the
 * "DownloadService.songItem" extra. The activity shows the song's name, answers two menu items
 * with toasts, and finishes with result code 999 and the same song once its page starts a
 * download. That download start can come from the WebView's download listener or from a
 * CheckingSongCaptcha run against the local music site. Without the extra, setup throws.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.galdetec.download.services.SongItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptchaActivityTest {
	private final AppHost host = new AppHost();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void showsTheSongAndReturnsItWhenItsPageStartsADownload() throws Exception {
		SongItem song = new SongItem();
		song._name = "Hello";
		Intent intent = new Intent().putExtra("DownloadService.songItem", song);
		CaptchaActivity activity = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
		assertEquals("Hello", ((TextView) activity.findViewById(R.id.tvSongName)).getText().toString());

		shadowOf(activity).clickMenuItem(android.R.id.button1);
		assertEquals("Refresh", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(android.R.id.button2);
		assertEquals("Share", ShadowToast.getTextOfLatestToast());
		AppHost.find(activity.getWindow().getDecorView(), "Enter").performClick();
		// waitFor runs the main looper, so the message raised by the Enter click gets the chance
		// to appear.
		assertTrue(host.waitFor(() -> AppHost.shows(activity, "Please enter captcha to download this song")));

		WebView page = (WebView) activity.findViewById(R.id.webview2);
		// Loading the go_r.php link in the page must bring up a dialog, which the later download
		// start must dismiss.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://m.beemp3.com/go_r.php?url=hello");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(page).getDownloadListener().onDownloadStart("http://mp3.sogou.com/hello.mp3", "", "", "audio/mpeg", 1);
		assertEquals(999, shadowOf(activity).getResultCode());
		assertEquals("Hello", ((SongItem) shadowOf(activity).getResultIntent().getParcelableExtra("DownloadService.songItem"))._name);
		assertTrue(activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a check whose answer says done with a link queues the song
		File songs = Files.createTempDirectory("songs").toFile();
		new File(songs, "Done.mp3").createNewFile();
		// startSite sends the app's HTTP through a local server for this folder, so the check's
		// request for Done.mp3 is answered from it.
		host.startSite(songs);
		CaptchaActivity checking = Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
		checking.new CheckingSongCaptcha().execute("http://mp3.sogou.com/down.so?song=Done.mp3");
		// The result arrives only after the request and the looper have run, so it is polled with
		// waitFor rather than asserted at once.
		assertTrue(host.waitFor(() -> shadowOf(checking).getResultCode() == 999));
		assertEquals("Hello", ((SongItem) shadowOf(checking).getResultIntent().getParcelableExtra("DownloadService.songItem"))._name);
	}

	@Test
	public void throwsWithoutASong() {
		// buildActivity without an intent gives the activity no song extra.
		assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(CaptchaActivity.class).setup());
	}
}
