package app.nordalio.history2day;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.nordalio.history2day.data.Day;
import app.nordalio.history2day.data.Manager;
import app.nordalio.history2day.data.Notification;

import com.facebook.UiLifecycleHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Shows one page per day of the week, newest first, followed by the info page
 */
public class MainActivity extends FragmentActivity {

	// Placeholder sender id for push messages
	private static final String SENDER_ID = "YOUR_SENDER_ID";

	private UiLifecycleHelper uiHelper;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pager = (ViewPager) findViewById(R.id.pager);

		// Register and load the week off the UI thread
		new Thread() {
			@Override
			public void run() {
				register();
				Manager.getManager().loadData(new Manager.ManagerListener() {
					@Override
					public void finishedLoading() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showWeek();
							}
						});
					}
				});
			}
		}.start();
	}

	/** Fills the pager with the days of the loaded week and the info page **/
	private void showWeek() {
		final Manager m = Manager.getManager();
		if (m.getWeek() == null) {
			Toast.makeText(this, R.string.no_week, Toast.LENGTH_LONG).show();
		}
		final int days = (m.getWeek() == null) ? 0 : m.countDays();
		final FrameLayout video = (FrameLayout) findViewById(R.id.video);
		final FrameLayout content = (FrameLayout) findViewById(R.id.content);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return days + 1;
			}

			@Override
			public Fragment getItem(int position) {
				if (position < days) {
					return DayFragment.newInstance(position, video, content);
				}
				return InfoFragment.newInstance();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				if (position < days) {
					Day d = m.getWeek().days[position];
					return d.getWeekday() + " " + d.getDay() + " " + d.getMonth();
				}
				return getString(R.string.info);
			}
		});
	}

	/** Registers for push messages when no id is stored for this app version **/
	private void register() {
		SharedPreferences settings = getSharedPreferences(Notification.PREFERENCES, MODE_PRIVATE);
		try {
			int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (settings.getString(Notification.REG_ID, "").length() == 0
					|| settings.getInt(Notification.APP_VERSION, -1) != version) {
				String regid = GoogleCloudMessaging.getInstance(this).register(SENDER_ID);
				settings.edit().putString(Notification.REG_ID, regid).putInt(Notification.APP_VERSION, version).commit();
				// Send the settings with the new id
				Notification.getNotification(getApplicationContext()).update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public UiLifecycleHelper getUIHelper() {
		return uiHelper;
	}

	/** Back leaves a full screen video first **/
	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
		if (f instanceof DayFragment && ((DayFragment) f).inVideoView()) {
			((DayFragment) f).hideVideoView();
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * Lifecycle calls for the Facebook helper
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
