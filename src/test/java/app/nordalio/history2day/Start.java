package app.nordalio.history2day;

import static org.robolectric.Shadows.shadowOf;

import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does (Robolectric) and prints what the screen shows: each page's title
 * and text, then the info page with its settings. -Dtap=label,... taps those settings first.
 * Not a test: run it with mvn test -Dtest=Start, see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void show() throws Exception {
		MainActivity a = MainActivityTest.start();
		int pages = MainActivityTest.pager(a).getAdapter().getCount();
		View page = null;
		for (int i = 0; i < pages; i++) {
			page = MainActivityTest.page(a, i);
			WebView w = (WebView) page.findViewById(R.id.webView);
			System.out.println("== " + MainActivityTest.pager(a).getAdapter().getPageTitle(i));
			System.out.println(Html.fromHtml(shadowOf(w).getLastLoadDataWithBaseURL().data).toString().replaceAll("\\s+", " ").trim());
		}
		// The last page shown is the info page
		View info = page;
		List<String> tap = Arrays.asList(System.getProperty("tap", "").split(","));
		for (int id : new int[] { R.id.interval, R.id.day, R.id.time }) {
			RadioGroup g = (RadioGroup) info.findViewById(id);
			for (int i = 0; i < g.getChildCount(); i++) {
				if (tap.contains(((RadioButton) g.getChildAt(i)).getText().toString())) {
					g.getChildAt(i).performClick();
				}
			}
			if (g.getVisibility() == View.VISIBLE) {
				System.out.println("[x] " + ((RadioButton) info.findViewById(g.getCheckedRadioButtonId())).getText());
			}
		}
		// Give the posts to the backend time to arrive
		Thread.sleep(1000);
	}
}
