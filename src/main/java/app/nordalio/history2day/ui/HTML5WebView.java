/*
 * Plays HTML5 video fullscreen inside a WebView with JavaScript and DOM storage on, by swapping
 * visibility between two host-supplied FrameLayouts. The inner chrome client moves the page's
 * player view into the video container and hides the content container, then reverses this on
 * hide. Both sides share the videoView and videoViewCallback fields. setContainers must be called
 * before a page shows a video, and the context must be an Activity, because orientation and window
 * progress are set through a cast.
 */
package app.nordalio.history2day.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.nordalio.history2day.R;

@SuppressWarnings("deprecation")
public class HTML5WebView extends WebView {

	static final String TAG = "HTML5WebView";

	private MyWebChromeClient myWebChromeClient;

	private Context context;

	public HTML5WebView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public HTML5WebView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init(ctx);
	}

	public HTML5WebView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context ctx) {
		this.context = ctx;

		myWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(myWebChromeClient);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}

	private FrameLayout videoViewContainer;
	private FrameLayout contentContainer;
	private View videoView;
	private WebChromeClient.CustomViewCallback videoViewCallback;

	public void setContainers(FrameLayout videoViewContainer, FrameLayout contentContainer) {
		this.videoViewContainer = videoViewContainer;
		this.contentContainer = contentContainer;
	}

	/**
	 * True from a successful show until the next hide, since only those two callbacks set or clear
	 * videoView.
	 */
	public boolean inVideoView() {
		return (videoView != null);
	}

	/**
	 * Routes through the chrome client so a host-triggered exit, such as a back press, runs the
	 * same teardown as the page's own.
	 */
	public void hideVideoView() {
		myWebChromeClient.onHideCustomView();
	}

	private class MyWebChromeClient extends WebChromeClient {

		private Bitmap defaultVideoPoster;
		private View videoProgressView;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.i(TAG, "Entered onShowCustomView");

			contentContainer.setVisibility(View.GONE);

			// While a video is already showing, a second request is declined at once through its
			// own callback and the current player stays.
			if (videoView != null) {
				callback.onCustomViewHidden();
				return;
			}

			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			videoViewContainer.addView(view);
			videoView = view;
			videoViewCallback = callback;

			videoViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			Log.i(TAG, "Entered onHideCustomView");

			// With no video showing, a hide does nothing, so calling hideVideoView twice is
			// harmless.
			if (videoView == null) {
				return;
			}

			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			videoView.setVisibility(View.GONE);
			videoViewContainer.removeView(videoView);

			videoView = null;
			videoViewContainer.setVisibility(View.GONE);
			// Tells WebView the player is gone so the page can leave its fullscreen state.
			videoViewCallback.onCustomViewHidden();

			contentContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// Decoded on first request and cached, so later calls reuse the same Bitmap.
			if (defaultVideoPoster == null) {
				defaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
			}
			return defaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (videoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				videoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
			}
			return videoProgressView;
		}

		/**
		 * Scales page progress (0 to 100) to the window progress range (0 to 10000), e.g. 50
		 * becomes 5000.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back steps through page history only when no video is showing and there is a page to
		// return to; otherwise default key handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (videoView == null)
				&& canGoBack()) {
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
