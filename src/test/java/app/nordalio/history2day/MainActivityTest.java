package app.nordalio.history2day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;

import app.nordalio.history2day.data.Manager;
import app.nordalio.history2day.data.Notification;
import app.nordalio.history2day.data.Week;
import app.nordalio.history2day.ui.HTML5WebView;

import backend.Backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static File data;
	private static ServerSocket backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		data = new File(Files.createTempDirectory("backend").toFile(), "days.tsv");
		Files.write(data.toPath(), ("2020-03-01\tDag een\t1 maart 1900\t<p>tekst een</p>\n"
				+ "2020-03-02\tDag twee\t2 maart 1900\t<p>tekst twee</p>\n"
				+ "2020-03-03\tDag drie\t3 maart 1900 <ca.>\t<p>tekst drie</p>\n").getBytes("UTF-8"));
		backend = Backend.start(0, data);
		HttpsURLConnection.setDefaultSSLSocketFactory(Backend.context(data).getSocketFactory());
	}

	@AfterClass
	public static void stopBackend() throws Exception {
		backend.close();
	}

	@Before
	public void reset() throws Exception {
		// The singletons outlive a test
		for (java.lang.reflect.Field f : new java.lang.reflect.Field[] { Manager.class.getDeclaredField("manager"),
				Notification.class.getDeclaredField("notification") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + backend.getLocalPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + backend.getLocalPort());
	}

	/** Starts the app and waits until the pager is filled **/
	static MainActivity start() throws Exception {
		return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	static MainActivity loaded(MainActivity a) throws Exception {
		for (int i = 0; i < 1000 && pager(a).getAdapter() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	static ViewPager pager(MainActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/** The view of the page at position, after showing it **/
	static View page(MainActivity a, int position) {
		pager(a).setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	@Test
	public void showsTheWeekNewestFirstThenTheInfoPage() throws Exception {
		MainActivity a = start();
		assertEquals(4, pager(a).getAdapter().getCount());
		assertEquals("Dinsdag 03 MAART", pager(a).getAdapter().getPageTitle(0));
		assertEquals("Zondag 01 MAART", pager(a).getAdapter().getPageTitle(2));
		assertEquals("Info", pager(a).getAdapter().getPageTitle(3));
		String html = shadowOf((HTML5WebView) page(a, 0).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Dag drie</h1>") && html.contains("3 maart 1900 &lt;ca.&gt;") && html.contains("<p>tekst drie</p>"));
		assertTrue(html.contains("href=\"facebook:\"") && html.contains("href=\"twitter:\"") && html.contains("href=\"email:\""));
	}

	@Test
	public void saysSoWhenTheBackendIsDown() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		MainActivity a = start();
		assertEquals("De dagen konden niet geladen worden.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager(a).getAdapter().getCount());
		assertNotNull(page(a, 0).findViewById(R.id.interval));
	}

	@Test
	public void weekTurnsTheDaysRound() {
		Week w = new Week("{\"days\":[{\"date\":\"2020-03-01\",\"title\":\"a\",\"historic\":\"\",\"text\":\"\"},"
				+ "{\"date\":\"2020-03-02\",\"title\":\"b\",\"historic\":\"\",\"text\":\"\"}]}");
		assertEquals("b", w.days[0].getTitle());
		assertEquals("Maandag", w.days[0].getWeekday());
		assertEquals("a", w.days[1].getTitle());
		assertEquals(0, new Week("geen json").days.length);
	}

	@Test
	public void shareLinksStartTheirIntents() throws Exception {
		MainActivity a = start();
		HTML5WebView w = (HTML5WebView) page(a, 0).findViewById(R.id.webView);
		WebViewClient catcher = shadowOf(w).getWebViewClient();

		assertTrue(catcher.shouldOverrideUrlLoading(w, "facebook:"));
		assertEquals("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup"
				+ "&link=http://www.pastdays.example/date.php?d=2020-03-03&redirect_uri=http://www.pastdays.example/redirect/",
				shadowOf(a).getNextStartedActivity().getDataString());

		assertTrue(catcher.shouldOverrideUrlLoading(w, "twitter:"));
		assertEquals("https://twitter.com/intent/tweet?text=Vandaag in het verleden: Dag%20drie"
				+ ".&url=http://www.pastdays.example/date.php?d=2020-03-03", shadowOf(a).getNextStartedActivity().getDataString());

		assertTrue(catcher.shouldOverrideUrlLoading(w, "email:"));
		Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Dag drie", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/html", email.getType());

		// With a Twitter client installed, the chooser is bound to it
		ResolveInfo client = new ResolveInfo();
		client.activityInfo = new ActivityInfo();
		client.activityInfo.packageName = "com.twitter.android";
		client.activityInfo.name = "PostActivity";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), client);
		assertTrue(catcher.shouldOverrideUrlLoading(w, "twitter:"));
		Intent tweet = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", tweet.getPackage());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("Vandaag in het verleden: Dag drie."));

		assertFalse(catcher.shouldOverrideUrlLoading(w, "http://www.pastdays.example/"));
	}

	@Test
	public void backLeavesAFullScreenVideo() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = loaded(controller.get());
		WebChromeClient chrome = shadowOf((HTML5WebView) page(a, 0).findViewById(R.id.webView)).getWebChromeClient();
		assertNotNull(chrome.getDefaultVideoPoster());
		assertNotNull(chrome.getVideoLoadingProgressView());
		View video = new View(a);
		final boolean[] hidden = { false };
		chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		View container = a.findViewById(R.id.video);
		assertSame(container, video.getParent());
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.content).getVisibility());

		a.onBackPressed();
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.content).getVisibility());
		assertFalse(a.isFinishing());

		// A page restored after the activity is recreated shows the video in the new activity
		a = loaded(controller.recreate().get());
		chrome = shadowOf((HTML5WebView) page(a, 0).findViewById(R.id.webView)).getWebChromeClient();
		chrome.onShowCustomView(video, null);
		assertSame(a.findViewById(R.id.video), video.getParent());
	}

	@Test
	public void settingsAreShownStoredAndPosted() throws Exception {
		MainActivity a = start();
		SharedPreferences prefs = a.getSharedPreferences(Notification.PREFERENCES, 0);
		String regid = prefs.getString(Notification.REG_ID, "");
		awaitPosted(regid, "interval=2&day=0&time=0");

		View info = page(a, 3);
		RadioGroup interval = (RadioGroup) info.findViewById(R.id.interval);
		RadioGroup day = (RadioGroup) info.findViewById(R.id.day);
		RadioGroup time = (RadioGroup) info.findViewById(R.id.time);
		assertEquals(R.id.geen, interval.getCheckedRadioButtonId());
		assertEquals(View.GONE, day.getVisibility());
		assertEquals(View.GONE, time.getVisibility());

		info.findViewById(R.id.week).performClick();
		assertEquals(View.VISIBLE, day.getVisibility());
		assertEquals(View.VISIBLE, time.getVisibility());
		awaitPosted(regid, "interval=1&day=0&time=0");
		day.getChildAt(2).performClick();
		awaitPosted(regid, "interval=1&day=2&time=0");
		time.getChildAt(1).performClick();
		awaitPosted(regid, "interval=1&day=2&time=1");
		assertEquals(1, prefs.getInt(Notification.INTERVAL, -1));
		assertEquals(2, prefs.getInt(Notification.DAY, -1));
		assertEquals(1, prefs.getInt(Notification.TIME, -1));

		interval.getChildAt(0).performClick();
		assertEquals(View.GONE, day.getVisibility());
		assertEquals(View.VISIBLE, time.getVisibility());
		info.findViewById(R.id.geen).performClick();
		assertEquals(View.GONE, time.getVisibility());
	}

	/** Waits until the backend holds these settings for the registration id **/
	private static void awaitPosted(String regid, String settings) throws Exception {
		File file = new File(data.getParentFile(), "registrations.properties");
		Properties stored = new Properties();
		for (int i = 0; i < 500 && !settings.equals(stored.getProperty(regid)); i++) {
			Thread.sleep(10);
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				stored.load(in);
				in.close();
			}
		}
		assertEquals(settings, stored.getProperty(regid));
	}

	@Test
	public void registersWhenNoIdIsStoredForThisVersion() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Notification.PREFERENCES, 0);
		start();
		String first = prefs.getString(Notification.REG_ID, "");
		assertFalse(first.isEmpty());
		assertEquals(1, prefs.getInt(Notification.APP_VERSION, 0));

		prefs.edit().putInt(Notification.APP_VERSION, 0).commit();
		start();
		String second = prefs.getString(Notification.REG_ID, "");
		assertNotEquals(first, second);
		assertEquals(1, prefs.getInt(Notification.APP_VERSION, 0));

		start();
		assertEquals(second, prefs.getString(Notification.REG_ID, ""));
	}
}
