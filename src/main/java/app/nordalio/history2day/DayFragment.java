/*
 * Shows one day of the week in a WebView and lets the user share that day. newInstance stores the
 * day index as an argument, and onCreateView uses it to fetch the Day from the Manager singleton.
 * It then fills the asset template.html with the day's fields and loads the page. Taps on the
 * page's facebook:, twitter: and email: links are caught by urlCatcher and routed to the matching
 * share method. The video and content containers are static, so all instances share them, and they
 * are handed to the HTML5WebView so it can show video full screen.
 */
package app.nordalio.history2day;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.nordalio.history2day.data.Day;
import app.nordalio.history2day.data.Manager;
import app.nordalio.history2day.ui.HTML5WebView;

import com.facebook.widget.FacebookDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

public class DayFragment extends Fragment {

	public static final String DAY_ID = "DAY_ID";
	private final static String TAG = "DayFragment";

	private Day day;
	/**
	 * Static, so the latest assignment is shared by all DayFragment instances; onCreateView
	 * replaces the values from newInstance with the current activity's views.
	 */
	private static FrameLayout fullscreen_video;
	private static FrameLayout content_container;

	// WebView
	private HTML5WebView webView;

	// URL catcher
	private WebViewClient urlCatcher = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlCaught = true;
			Log.i(TAG, "URL caught: " + url);
			// contentEquals needs an exact match, so "facebook:x" is not caught and the WebView
			// loads it itself.
			if (url.contentEquals("facebook:"))
				shareFacebook();
			else if (url.contentEquals("twitter:"))
				shareTwitter();
			else if (url.contentEquals("email:"))
				shareEmail();
			else
				urlCaught = false;
			// True stops the WebView from navigating to the pseudo-URL; false lets it load any
			// other URL normally.
			return urlCaught;
		}
	};

	public static final DayFragment newInstance(int day, FrameLayout video, FrameLayout content) {
		// Save the video container
		fullscreen_video = video;
		// Save the main content container
		content_container = content;
		// create fragment
		DayFragment df = new DayFragment();
		// add day id in Bundle
		Bundle bdl = new Bundle(1);
		bdl.putInt(DAY_ID, day);
		df.setArguments(bdl);
		return df;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get id
		int dayId = getArguments().getInt(DAY_ID);
		// get data day
		Manager m  = Manager.getManager();
		// The index must fit the array built by Week, so Manager.loadData must have succeeded
		// before this fragment is created.
		this.day = m.getWeek().days[dayId];
		// Inflate the layout
		View v = inflater.inflate(R.layout.fragment_day, container, false);
		// Load the webview (html5)
		this.webView = (HTML5WebView) v.findViewById(R.id.webView);
		// Take the containers of the activity this view is created in, also when it was recreated
		fullscreen_video = (FrameLayout) getActivity().findViewById(R.id.video);
		// Looked up again on every view creation so that a fragment recreated with a new activity
		// attaches to that activity's containers and not stale ones.
		content_container = (FrameLayout) getActivity().findViewById(R.id.content);
		this.webView.setContainers(fullscreen_video, content_container);
		this.webView.setWebViewClient(urlCatcher);
		this.webView.setBackgroundColor(Color.TRANSPARENT);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Guarded because setLayerType only exists from Honeycomb onward, which is why NewApi
			// is suppressed.
			this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// Load the webpage
		String content = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("template.html")));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined without line breaks, so the template must not rely on newlines.
				content = content + line;
			}
			br.close();
			// Title and historic are plain text; the text is the backend's own markup
			content = content.replace("%title%", TextUtils.htmlEncode(this.day.getTitle()));
			content = content.replace("%historic%", TextUtils.htmlEncode(this.day.getHistoric()));
			// If reading the asset fails, content stays empty or only partly replaced, and that
			// result is still loaded below.
			content = content.replace("%text%", this.day.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The asset base URL lets relative links in the template resolve to files in the assets
		// folder.
		this.webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF8", null);
		return v;
	}

	/*
	 * View management
	 */
	public boolean inVideoView() {
		return this.webView.inVideoView();
	}

	public void hideVideoView() {
		this.webView.hideVideoView();
	}


	/*
	 * Intents for sharing
	 */
	private void shareFacebook() {
		// Check for components
		if (FacebookDialog.canPresentShareDialog(getActivity())) {
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(getActivity());
			builder.setApplicationName("History2day");
			builder.setLink("http://www.pastdays.example/date.php?d=" + this.day.getDate());
			FacebookDialog shareDialog = builder.build();
			((MainActivity)getActivity()).getUIHelper().trackPendingDialogCall(shareDialog.present());
		} else {
			// Used when the native share dialog can't be shown; the web feed dialog opens in
			// whatever app handles ACTION_VIEW.
			String postUrl = "https://www.facebook.com/dialog/feed?app_id="
					+ "YOUR_FACEBOOK_APP_ID"
					+ "&display=popup&link=http://www.pastdays.example/date.php?d="
					+ this.day.getDate()
					+ "&redirect_uri=http://www.pastdays.example/redirect/";
			Uri uri = Uri.parse(postUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	private void shareTwitter() {
		// Check for other clients
		Intent twitter = findTwitterClient();
		if (twitter != null) {
			// A client was found, use it
			String content = "Vandaag in het verleden: " + this.day.getTitle()
					+ ".\nhttp://www.pastdays.example/date.php?d=" + this.day.getDate();
			twitter.putExtra(Intent.EXTRA_TEXT, content);
			// Start intent
			startActivity(Intent.createChooser(twitter, "Post Tweet"));
		} else {
			// No client found, fall back to the web intent
			String tweetUrl = "https://twitter.com/intent/tweet?text=Vandaag in het verleden: "
					+ Uri.encode(this.day.getTitle())
					+ ".&url=http://www.pastdays.example/date.php?d=" + this.day.getDate();
			Uri uri = Uri.parse(tweetUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/** Returns a send intent bound to the first known Twitter client found, or null */
	private Intent findTwitterClient() {
		final String[] twitterApps = {
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" };

		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		tweetIntent.setAction(Intent.ACTION_SEND);
		final PackageManager packageManager = getActivity().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// The outer loop runs over the preference list, so order in twitterApps decides the
		// winner: if both com.twidroid and com.twitter.android are installed, com.twitter.android
		// is chosen even if it resolves later.
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				// Matching is by prefix, so a package such as com.twidroidpro also matches
				// com.twidroid.
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}

	private void shareEmail() {
		// create html content
		String content = "Vandaag in het verleden:" + "<br><br>";
		content = content + "<a href=\"http://www.pastdays.example/date.php?d=" + this.day.getDate() + "\">";
		content = content + TextUtils.htmlEncode(this.day.getTitle()) + "</a>";
		// create intent
		Intent email = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto","", null));
		email.setType("text/html");
		email.putExtra(Intent.EXTRA_SUBJECT, this.day.getTitle());
		// Html.fromHtml turns the markup into styled text, so mail clients receive a clickable
		// link rather than raw tags.
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		startActivity(Intent.createChooser(email, "Send email"));
	}
}
