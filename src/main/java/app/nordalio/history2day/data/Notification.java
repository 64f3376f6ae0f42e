/*
 * Keeps the notification settings, interval, day and time, as option indices. It reads them from
 * SharedPreferences when the singleton is first created and writes them back whenever a setter
 * changes a value. Each write is followed by a background POST that sends the stored registration
 * id and the three indices to the server. InfoFragment reads the public fields to preselect its
 * buttons and calls the setters from its listeners.
 */
package app.nordalio.history2day.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to handle the notification settings. Stores the settings locally,
 * and updates the server if necessary.
 */
public class Notification {
	
	public static final String PREFERENCES = "app.nordalio.history2day.preferences";
	public static final String REG_ID = "app.nordalio.history2day.regid";
	public static final String APP_VERSION = "app.nordalio.history2day.version";
	public static final String INTERVAL = "app.nordalio.history2day.interval";
	public static final String DAY = "app.nordalio.history2day.day";
	public static final String TIME = "app.nordalio.history2day.time";
	
	private static Notification notification;
	/**
	 * The singleton keeps the Context passed on its first creation and reuses it for every later
	 * preference access.
	 */
	private Context c;
	public int interval;
	public int day;
	public int time;
	
	private Notification(Context c) {
		this.c = c;
		SharedPreferences settings = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// With nothing stored, interval defaults to option index 2, and day and time to index 0.
		this.interval = settings.getInt(INTERVAL, 2);
		this.day = settings.getInt(DAY, 0);
		this.time = settings.getInt(TIME, 0);
	}
	
	/*
	 * Get Singleton
	 */
	public static synchronized Notification getNotification(Context context) {
		if (notification == null) {
			// Later calls ignore their context argument once the instance exists.
			notification = new Notification(context);
		}
		return notification;
	}
	
	/** Prevents cloning of the singleton **/
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Update the server with new settings
	 */
	public void update() {
		// Run the network activity in a new thread
		Thread updateThread = new Thread() {
			@Override
			public void run() {
				// Get regid from sharedPreferences
				SharedPreferences settings = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
				// With no registration id stored, an empty regid is sent.
				String regid = settings.getString(REG_ID, "");
				try {
					// Create a connection
					URL url = new URL("https://www.pastdays.example/api/reg_android.php");
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// Set properties
					connection.setDoOutput(true);
					connection.setUseCaches(false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					// Set the data
					String format = "regid=%s&interval=%d&day=%d&time=%d";
					// The fields are read when the thread runs, not when update is called, so
					// changes made between the two are included in this request.
					String params = String.format(format, regid, interval, day, time);
					// Send the data
					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes());
					out.close();
					// Log the response code
					Log.i("Notification", "response: " + connection.getResponseCode());
					// Close the connection
					connection.disconnect();
				} catch (Exception e) {
					// Failures are only printed; there is no retry, and the local preferences stay
					// saved.
					e.printStackTrace();
				}
			}
		};
		// A new thread is started for every call, so quick changes can send several requests that
		// may reach the server in any order.
		updateThread.start();
	}

	/**
	 * Update the preferences so they will be saved
	 */
	private void updatePreferences() {
		// Store values locally to prevent loading them next time
		SharedPreferences settings = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(INTERVAL, this.interval);
		editor.putInt(DAY, this.day);
		editor.putInt(TIME, this.time);
		// Commit the changes in the file
		editor.commit();
		// Send the new settings to the server
		this.update();
	}
	
	/**
	 * Set the notification interval
	 * @param interval index of the selected interval option
	 */
	public void setInterval(int interval) {
		// Only change if the interval is different
		if (this.interval != interval) {
			// Reached only when the value differs, so calling a setter again with the same index
			// neither writes nor sends anything.
			this.interval = interval;
			// Update the file and the server
			this.updatePreferences();
		}
	}
	
	/**
	 * Set the day of the notification
	 * @param day index of the selected day option
	 */
	public void setDay(int day) {
		// Only change if the day is different
		if (this.day != day) {
			this.day = day;
			// Update the file and the server
			this.updatePreferences();
		}
	}
	
	/**
	 * Set the time of the notification
	 * @param time index of the selected time option
	 */
	public void setTime(int time) {
		// Only change if the time is different
		if (this.time != time) {
			this.time = time;
			// Update the file and the server
			this.updatePreferences();
		}
	}
	
}
