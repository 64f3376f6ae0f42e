/*
 * Shows the info page and the notification settings. onCreateView loads the asset info.html into a
 * WebView and wires three radio groups, for interval, day and time, to the Notification singleton.
 * Each group starts on the option whose child index equals the stored setting. Each listener then
 * writes the chosen index back and recolours the buttons. The interval listener also shows or
 * hides the day and time groups.
 */
package app.nordalio.history2day;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.nordalio.history2day.data.Notification;
import app.nordalio.history2day.ui.SegmentedRadioGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Fragment containing the intro and the notification settings
 */
public class InfoFragment extends Fragment {

	/**
	 * Kept so the interval listener can find the sibling day and time groups after onCreateView
	 * returns.
	 */
	private View v;
	
	/** Create a new info fragment **/
	public static final InfoFragment newInstance() {
		return new InfoFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout
		v = inflater.inflate(R.layout.fragment_info, container, false);
		// Load the info webpage
		WebView w = (WebView) v.findViewById(R.id.webView);
		w.setWebChromeClient(new WebChromeClient());
		w.setBackgroundColor(Color.TRANSPARENT);
		
		// Load webpage
		String content = "";
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("info.html")));
			String line;
			while ((line = br.readLine()) != null) {
				content = content + line;
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Load content
		 w.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF8", null);

		// Set checkedChangeListeners for notification settings for interval, day and time
		SegmentedRadioGroup srgInterval = (SegmentedRadioGroup) v.findViewById(R.id.interval);
		// Each listener is set before its group's check call below, so the initial selection
		// already gets its colours and the matching day and time visibility. Because the
		// Notification setters ignore unchanged values, this first check stores nothing and sends
		// nothing.
		srgInterval.setOnCheckedChangeListener(intervalListener);
		// Set state to the current interval setting
		srgInterval.check(srgInterval.getChildAt(Notification.getNotification(getActivity()).interval).getId());

		RadioGroup rgDay = (RadioGroup) v.findViewById(R.id.day);
		// The stored day index is used as a child position, so it must be lower than the group's
		// child count, or getChildAt returns null.
		rgDay.setOnCheckedChangeListener(dayListener);
		// Set state to the current day setting
		rgDay.check(rgDay.getChildAt(Notification.getNotification(getActivity()).day).getId());

		SegmentedRadioGroup srgTime = (SegmentedRadioGroup) v.findViewById(R.id.time);
		srgTime.setOnCheckedChangeListener(timeListener);
		// Set state to the current time setting
		srgTime.check(srgTime.getChildAt(Notification.getNotification(getActivity()).time).getId());

		return v;
	}
	
	/*
	 * Settings
	 *
	 * The interface changes dynamically to prevent people from selecting
	 * options that are not applicable
	 */
	RadioGroup.OnCheckedChangeListener intervalListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Store the change & update radiobuttons'
			for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton rb = (RadioButton) group.getChildAt(i);
				// The child's position, not its view id, is stored, so reordering the buttons in
				// the layout changes the meaning of saved settings.
				if (group.getChildAt(i).getId() == checkedId) {
					Notification.getNotification(getActivity()).setInterval(i);
					// Set text color white
					rb.setTextColor(getResources().getColor(R.color.h2dWhite));
				} else {
					// Set text color blue
					rb.setTextColor(getResources().getColor(R.color.h2dBlue));
				}
			}
			// Enable / disable the other settings, based on the selected interval
			RadioGroup rgDay = (RadioGroup) v.findViewById(R.id.day);
			// The day choice only matters for the option with id R.id.week; for every other
			// interval it is hidden.
			if (R.id.week == checkedId) {
				// use day setting
				rgDay.setVisibility(View.VISIBLE);
			} else {
				// Disable day setting
				rgDay.setVisibility(View.GONE);
			}
			SegmentedRadioGroup srgTime = (SegmentedRadioGroup) v.findViewById(R.id.time);
			// Choosing R.id.geen hides the time choice; every other interval shows it.
			if (R.id.geen == checkedId) {
				// Disable time setting
				srgTime.setVisibility(View.GONE);
			} else {
				// Use time setting
				srgTime.setVisibility(View.VISIBLE);
			}
		}
	};
	
	RadioGroup.OnCheckedChangeListener dayListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Store the change & update radiobuttons'
			for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton rb = (RadioButton) group.getChildAt(i);
				if (group.getChildAt(i).getId() == checkedId) {
					// The day group uses a different scheme from the other two: blue for the
					// checked button and grey for the rest.
					Notification.getNotification(getActivity()).setDay(i);
					// Set text color blue
					rb.setTextColor(getResources().getColor(R.color.h2dBlue));
				} else {
					// Set text color grey
					rb.setTextColor(getResources().getColor(R.color.h2dGrey));
				}
			}
		}
	};
	
	RadioGroup.OnCheckedChangeListener timeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Store the change & update radiobuttons'
			for (int i = 0; i < group.getChildCount(); i++) {
				RadioButton rb = (RadioButton) group.getChildAt(i);
				if (group.getChildAt(i).getId() == checkedId) {
					Notification.getNotification(getActivity()).setTime(i);
					// Set text color white
					rb.setTextColor(getResources().getColor(R.color.h2dWhite));
				} else {
					// Set text color blue
					rb.setTextColor(getResources().getColor(R.color.h2dBlue));
				}
			}
		}
	};
}
