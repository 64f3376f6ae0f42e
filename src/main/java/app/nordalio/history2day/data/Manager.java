/*
 * Lazily created singleton that downloads the week's JSON and keeps the parsed Week. loadData
 * blocks its calling thread on the network, then always notifies the listener. Other classes read
 * the cached Week through getWeek, and getLastUpdate reports when the last download succeeded.
 */
package app.nordalio.history2day.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class Manager {
	
	/*
	 * Interface used for callbacks
	 */
	public interface ManagerListener {
		/** Called when loading the data has finished **/
		public void finishedLoading();
	}
	
	// instance of manager
	private static Manager manager;
	
	private Week week;
	private int lastUpdate;
	
	private Manager() {
	}
	
	/**
	 * Gets a thread-safe manager service
	 */
	public static synchronized Manager getManager() {
		// The method is synchronized, so concurrent first calls can't create two instances.
		if (manager == null) { 
			manager = new Manager();
		}
		return manager;
	}
	
	/** Prevents cloning of the singleton **/
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Loads the json data from the backend
	 * @param l the listener that is notified when loading has finished
	 */
	public void loadData(ManagerListener l) {
		try {
			URL url = new URL("http://www.pastdays.example/api/load.php");
			InputStream is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			// Reads one character at a time until end of stream; the whole body is kept in memory.
			while (true) {
				int cp = br.read();
				if (cp == -1) {
					break;
				} else {
					sb.append((char) cp);
				}
			}
			br.close();
			this.week = new Week(sb.toString());
			// Seconds since the epoch, set only after a successful download.
			this.lastUpdate = (int) (System.currentTimeMillis() / 1000l);
		} catch (IOException e) {
			// On a network error, week and lastUpdate keep their previous values, which is null
			// and 0 if no load has succeeded yet.
			e.printStackTrace();
		}

		// notify the listener
		l.finishedLoading();
	}
	
	// GETTERS
	public Week getWeek() {
		return this.week;
	}
	public int countDays() {
		// Requires a Week to be loaded; with week still null this throws NullPointerException.
		return this.week.days.length;
	}
	public int getLastUpdate() {
		return this.lastUpdate;
	}
}
