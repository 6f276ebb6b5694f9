/*
 * Robolectric tests of how MainActivity starts and exits. With a writable card it builds three
 * tabs, starts DownloadService with type 2, opens RateActivity and registers a receiver for
 * DownloadService's broadcast action. Without a writable card it shows an alert and builds no
 * tabs. The menu's Share and About entries, RateActivity's store link and the back key are each
 * checked through the intents they start.
 */
package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import com.dorberix.player.PlayerService;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final AppHost host = new AppHost();

	@After
	public void tearDown() throws Exception {
		host.close();
	}

	@Test
	public void startOpensThreeTabsStartsDownloadServiceAndRateActivity() throws Exception {
		// AppHost's constructor marks the card as mounted read-write, so this is the normal start.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Library", pager.getAdapter().getPageTitle(2));
		assertTrue(activity.getFragment(0) instanceof SearchFragment);
		assertTrue(activity.getFragment(1) instanceof DownloadsFragment);
		assertTrue(activity.getFragment(2) instanceof LibraryFragment);

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(2, service.getIntExtra("type", -1));
		assertEquals(RateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The action matches DownloadService.ACTION_BROADCAST, so the activity receives download
		// updates.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent("com.galdetec.download.activities.DownloadService")));
	}

	@Test
	public void withoutWritableSdCardShowsAlertAndNoTabs() throws Exception {
		// Each case pairs a storage state with the message it must bring; a read-only card counts
		// as present but not writable.
		String[][] cases = { { Environment.MEDIA_REMOVED, "SD Card is not present!" },
				{ Environment.MEDIA_MOUNTED_READ_ONLY, "Cannot write SD Card" } };
		for (String[] sdCase : cases) {
			ShadowEnvironment.setExternalStorageState(sdCase[0]);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(host.waitFor(() -> AppHost.shows(activity, sdCase[1])));
			// A pager without an adapter means the tabs were never built.
			assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
			// Clearing the message keeps the first case's text from satisfying the second case's
			// check.
			Crouton.cancelAllCroutons();
		}
	}

	@Test
	public void menuShareSendsTheAppTextAndAboutShowsNameAndVersion() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the RateActivity start, so the next started activity is the share chooser.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).clickMenuItem(android.R.id.button1);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must name the app and link to its store page by package name.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Mp3 Downloader")
				&& share.getStringExtra(Intent.EXTRA_TEXT).contains(MainActivity.URL_GOOGLE_PLAY_WEB_APP_PREFIX + "mp3.downloader.lite"));

		shadowOf(activity).clickMenuItem(android.R.id.button2);
		Intent about = shadowOf(activity).getNextStartedActivity();
		// The About intent is built into a real activity to read its text, which must join the app
		// name and the versionName, here 1.0.
		About aboutActivity = Robolectric.buildActivity(About.class, about).setup().get();
		assertTrue(AppHost.shows(aboutActivity, "Mp3 Downloader\nVersion 1.0"));
	}

	@Test
	public void rateOpensTheStorePageAndCloses() {
		RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
		// Clicking btn_rate must reach onRate through the layout, which opens the store page and
		// finishes.
		rate.findViewById(R.id.btn_rate).performClick();
		Intent store = shadowOf(rate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(MainActivity.URL_GOOGLE_PLAY_WEB_APP_PREFIX + "mp3.downloader.lite", store.getDataString());
		assertTrue(rate.isFinishing());
	}

	@Test
	public void backStopsTheDownloadServiceAndPausesThePlayer() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the queued type-2 start first empties the started-service queue, so the next two
		// entries are the ones sent by back.
		host.runStartedServices();
		activity.onBackPressed();
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Back must send the stop command (type 7) to DownloadService before the pause sent to
		// PlayerService.
		assertEquals(7, stop.getIntExtra("type", -1));
		Intent pause = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PlayerService.class.getName(), pause.getComponent().getClassName());
		assertEquals(PlayerService.ACTION_PAUSE, pause.getIntExtra(PlayerService.EXTRA_ACTION, -1));
		assertTrue(activity.isFinishing());
	}
}
