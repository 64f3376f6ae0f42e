/*
 * Holds one day's entry from the backend. The date is parsed once from yyyy-MM-dd and then
 * formatted on demand with a Dutch locale for display and for share links.
 */
package app.nordalio.history2day.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * {@link Day} contains the data of one day.
 */
public class Day {

	/*
	 * Fields
	 */
	
	private final Date date;
	private final String title;
	private final String historic;
	private final String text;
	
	/*
	 * Constructor
	 */
	public Day(String date, String title, String historic, String text) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("nl", "NL"));
		// A date not in yyyy-MM-dd form throws ParseException to the caller, so no Day is built.
		this.date = sdf.parse(date);
		this.title = title;
		this.historic = historic;
		this.text = text;
	}
	
	/*
	 * Getters
	 */
	public String getTitle() {
		return this.title;
	}
	
	public String getHistoric() {
		return this.historic;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getMonth() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM", new Locale("nl", "NL"));
		// Gives the full Dutch month name in capitals, e.g. "2014-03-05" yields "MAART".
		return sdf.format(this.date).toUpperCase(new Locale("nl", "NL"));
	}
	
	public String getDay() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd", new Locale("nl", "NL"));
		// Always two digits: the 5th becomes "05".
		return sdf.format(this.date);
	}
	
	public String getWeekday() {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE", new Locale("nl", "NL"));
		String weekday = sdf.format(this.date);
		// Capitalises only the first letter, e.g. "woensdag" becomes "Woensdag"; the other letters
		// keep the formatter's case.
		return weekday.substring(0,1).toUpperCase(new Locale("nl", "NL")) + weekday.substring(1);
	}
	
	public String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("nl", "NL"));
		// Gives back the same pattern the constructor parses, so it can be put straight into a
		// query parameter.
		return sdf.format(this.date);
	}
}
