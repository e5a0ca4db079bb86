package de.evrizo.im.history;

import de.evrizo.im.base.IMplusApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wrapper, that stores some bunch data about a history fragment.
 */
public class HistoryDate {
	
	private String mDateString;
	private int mCount;
	private String mPhrase;
	private char mTr;
	private Date mDate;
	
	
	/* One day in millis */
	private static final long mSeconds = 86400000;

	/**
	 * Creates new {@link HistoryDate} object
	 * 
	 * @param count
	 *            number of found messages
	 * @param time
	 *            date in format dd-MM-yyyy
	 * @param phrase
	 *            searched phrase
	 */
	public HistoryDate(int count, String time, String phrase, char tr ) {
		this.mDateString = time;
		this.mCount = count;
		this.mPhrase = phrase;
		this.mTr = tr;
		// If parsing fails, the raw input is kept as the date string and mDate stays null, so the
		// start and end times may only be used for dates that parsed.
		try {
			// Input must be dd-MM-yyyy and parses to local midnight. On success the display string
			// is replaced with the device's date format.
			mDate = new SimpleDateFormat("dd-MM-yyyy").parse(mDateString);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(IMplusApp.getInstance().getApplicationContext());
			mDateString = dateFormat.format(mDate);
		} catch (ParseException e) {
		}
		
	}

	public String getDateString() {
		return mDateString;
	}
	
	public int getCount() {
		return mCount;
	}

	public String getPhrase() {
		return mPhrase;

	}
	
	public long getStartTime(){
		return mDate.getTime();
	}
	
	public long getEndTime(){
		// One fixed 24-hour step after getStartTime.
		return mDate.getTime() + mSeconds;
	}
	
	public char getTr( ){
		return mTr;
	}
	
}
