package mp3.downloader.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;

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
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent("com.galdetec.download.activities.DownloadService")));
	}

	@Test
	public void withoutSdCardShowsAlertAndNoTabs() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.waitFor(() -> AppHost.shows(activity, "SD Card is not present!"));
		assertTrue(AppHost.shows(activity, "SD Card is not present!"));
		assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
	}
}
