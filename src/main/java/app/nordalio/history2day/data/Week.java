/*
 * Builds the list of days from the backend's JSON: each object in the "days" array becomes a Day,
 * and the result is stored in reverse array order. JSON errors are printed rather than thrown.
 */
package app.nordalio.history2day.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Week} contains one or more {@link Day}s, parsed from a JSON string
 * with a "days" array. The days are stored in reverse order.
 */
public class Week {
	
	public final Day[] days;
	
	public Week(String data) {
		ArrayList<Day> tempWeek = new ArrayList<Day>();
		try {
			JSONObject obj = new JSONObject(data);
			JSONArray arrayWeek = obj.getJSONArray("days");
			for (int i = 0; i < arrayWeek.length(); i++) {
				tempWeek.add(this.createDay(arrayWeek.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// If the JSON breaks partway through, the days parsed before the error are kept.
			e.printStackTrace();
		}

		// Copy the temp list to an array in reverse order
		this.days = new Day[tempWeek.size()];
		for (int i = 0; i < this.days.length; i++) {
			// Reverses the order: a JSON array [a, b, c] becomes days [c, b, a].
			this.days[i] = tempWeek.get(this.days.length - i - 1);
		}
	}
	
	private Day createDay(JSONObject json) {
		Day day = null;
		try {
			String date = json.getString("date");
			String title = json.getString("title");
			String historic = json.getString("historic");
			String text = json.getString("text");
			day = new Day(date, title, historic, text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing key or a bad date leaves null here, and that null is added to days.
		return day;
	}
}
