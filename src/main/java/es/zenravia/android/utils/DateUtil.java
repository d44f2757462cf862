package es.zenravia.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
	
	private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm";
	private static final String DATE_FORMAT_DAY_MONTH_AND_HOUR = "dd/MM HH:mm";
	private static final String DATE_FORMAT_DAY_AND_MONTH = "dd/MM";
	
	
	private static final SimpleDateFormat DEFAULT_SDF = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

	/**
	 * Round-tripping through "dd/MM/yyyy HH:mm" in the default zone drops seconds and
	 * milliseconds, e.g. 10:15:42.500 becomes 10:15:00.000. If parsing fails, the current time is
	 * returned.
	 */
	public static Date longToDate(long milliseconds) {
		Date temp = new Date(milliseconds);		
		Date date = null;
		try {
			date = DEFAULT_SDF.parse(DEFAULT_SDF.format(temp));
		} catch (ParseException e) {
			date = new Date();
		}

		return date;
	}
	
	public static String getDayMonthAndHour(Date date){
		// Placeholder returned when date is null or formatting fails.
		String dateString = "00/00 00:00";
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DAY_MONTH_AND_HOUR);
			dateString = sdf.format(date);
		}catch(Exception e){/* ignore exception */}
		return dateString;
	}
	
	public static String getDayAndMonth(Date date){
		String dateString = "00/00";
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_DAY_AND_MONTH);
			dateString = sdf.format(date);
		}catch(Exception e){/* ignore exception */}
		return dateString;
	}
	
	/**
	 * Usuwa offset strefy czasowej z daty
	 * @param cal
	 */
	public static Calendar convertToGmt(final Calendar cal) {

		final Date date = cal.getTime();
		final TimeZone tz = cal.getTimeZone();

		// Returns the number of milliseconds since January 1, 1970, 00:00:00 GMT
		// represented by this Date object.
		long msFromEpochGmt = date.getTime();
		
		// gives you the offset in ms from GMT at this date
		int offsetFromUTC = tz.getOffset(msFromEpochGmt);
		
		// create a new calendar in GMT timezone, set to this date and subtract the offset
		Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmtCal.setTime(date);
		// Moves the instant back by the zone's offset at that moment; with an offset of +7200000
		// ms the result is two hours earlier.
		gmtCal.add(Calendar.MILLISECOND, -offsetFromUTC);

		return gmtCal;
	}
}
