/*
 * Formats timestamps and durations for display, using java.util.Calendar in the default time zone
 * and localized strings fetched by numeric id from LangResources. Date layouts depend on
 * isDayFirst, which reads the device date-format property once and caches the order in two static
 * fields. formatAgo uses coarser wording as elapsed time grows and, measuring with
 * TextBlock.getWidth, falls back to shorter text when a candidate is not narrower than maxWidth.
 * Calendar fields are read by raw constant: 1 year, 2 zero-based month, 5 day of month, 7 day of
 * week, 11 hour of day, 12 minute, 13 second, 14 millisecond.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;

public final class TimeFormatter2
{
	/**
	 * String ids indexed by Calendar's zero-based month.
	 */
	private static int[] monthNameIds = {
	    37, 38, 39, 40, 41, 42, 43, 44, 45, 46,
	    47, 48
	};
	/**
	 * String ids indexed by DAY_OF_WEEK minus 1; Calendar numbers Sunday as 1, so Sunday is at
	 * index 0.
	 */
	private static int[] weekdayNameIds = {
	    49, 50, 51, 52, 53, 54, 55
	};

	/**
	 * True when the device format names the month before the day, or names neither.
	 */
	private static boolean dayFirst = true;

	private static boolean dateOrderLoaded = false;

	public static boolean isSameDay(long time1, long time2)
	{
		return isSameDayAt(time1, time2, 5);
	}

	/**
	 * Compares year, month and day of month in the default time zone; the third parameter is not
	 * read.
	 */
	private static boolean isSameDayAt(long time1, long time2, int unused)
	{
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(new Date(time1));
		cal2.setTime(new Date(time2));
		if((cal1.get(1) == cal2.get(1)) && (cal1.get(2) == cal2.get(2)) && (cal1.get(5) == cal2.get(5)))
			return true;
		return false;
	}

	public static TextBlock formatAgo(long time, Font font, int maxWidth, boolean relative)
	{
		long now;
		long elapsed = (now = System.currentTimeMillis()) - time;
		if(relative)
		{
			// Elapsed times under one minute, including any up to a minute in the future, give the
			// fixed string 496.
			if(elapsed / 60000L == 0L)
				return new TextBlock(LangResources.getString(496));
			if(elapsed / 3600000L == 0L)
			{
				int minutes = (int)(elapsed / 60000L);
				TextBlock block1;
				// Tries the minute count with string 497, then with 498, keeping the first whose
				// width is strictly below maxWidth. If neither fits, it falls through to the
				// clock-time forms.
				if((block1 = new TextBlock(LangResources.getString(497, minutes))).getWidth(font) < maxWidth)
					return block1;
				TextBlock block2;
				if((block2 = new TextBlock(LangResources.getString(498, minutes))).getWidth(font) < maxWidth)
					return block2;
			}
		}
		String timeText = formatTime(time);
		if(elapsed / 86400000L == 0L)
			return new TextBlock(timeText);
		TextBlock weekBlock;
		// Under 7 days (for example, 3 days gives 259200000 / 604800000 = 0), weekday plus time is
		// tried first.
		if(elapsed / 604800000L == 0L)
		{
			if((weekBlock = new TextBlock(new StringBuffer().append(weekdayName(time)).append(" @ ").append(timeText).toString())).getWidth(font) < maxWidth)
				return weekBlock;
		}
		// The year is added only after more than 365 days, since 31536000000 ms is 365 × 86400000.
		boolean withYear = elapsed / 31536000000L > 0L;
		
		long timeCopy = time;String dateText = formatDateWithSeparator(timeCopy, withYear, '/');
		TextBlock dateTimeBlock;
		if((dateTimeBlock = new TextBlock(new StringBuffer().append(dateText).append(" @ ").append(timeText).toString())).getWidth(font) < maxWidth)
			return dateTimeBlock;
		return new TextBlock(dateText);
	}

	public static String formatDateTime(long time)
	{
		long now;
		long elapsed = (now = System.currentTimeMillis()) - time;
		StringBuffer buffer = new StringBuffer();
		boolean withYear = elapsed / 31536000000L > 0L;
		
		long timeCopy2 = time;
		return buffer.append(formatDateWithSeparator(timeCopy2, withYear, '/')).append(" ").append(formatTime(time)).toString();
	}

	public static String formatLongDate(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		String text;
		// When the format puts the month first, the text reads month name, space, day; otherwise
		// it reads day, AppConstants.space, month name. The year follows in both cases.
		if(isDayFirst())
			text = new StringBuffer().append(LangResources.getString(monthNameIds[cal.get(2)])).append(' ').append(cal.get(5)).toString();
		else
			text = new StringBuffer().append(cal.get(5)).append(AppConstants.space).append(LangResources.getString(monthNameIds[cal.get(2)])).toString();
		return new StringBuffer().append(text).append(AppConstants.space).append(cal.get(1)).toString();
	}

	public static String formatMonthDay(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		if(isDayFirst())
			return new StringBuffer().append(LangResources.getString(monthNameIds[cal.get(2)])).append(' ').append(cal.get(5)).toString();
		return new StringBuffer().append(cal.get(5)).append(AppConstants.space).append(LangResources.getString(monthNameIds[cal.get(2)])).toString();
	}

	public static String formatTime(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		int minute;
		String minutePad = ((minute = cal.get(12)) < 10) ? "0" : "";
		int hour;
		// Only hour 0 is padded, so 0:05 prints as "00:05" but 9:05 prints as "9:05". Minutes
		// always get two digits.
		String hourPad = ((hour = cal.get(11)) == 0) ? "0" : "";
		return new StringBuffer().append(hourPad).append(hour).append(":").append(minutePad).append(minute).toString();
	}

	public static String formatIsoDate(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		long month = cal.get(2) + 1;
		long day = cal.get(5);
		int year = cal.get(1);
		// Day and month are padded to two digits by string length, giving year-MM-DD; for example,
		// month 3 becomes "03". The year is not padded.
		String dayText = (Long.toString(day).length() == 1) ? new StringBuffer("0").append(Long.toString(day)).toString() : Long.toString(day);
		String monthText = (Long.toString(month).length() == 1) ? new StringBuffer("0").append(Long.toString(month)).toString() : Long.toString(month);
		String result;
		return result = new StringBuffer().append(year).append('-').append(monthText).append('-').append(dayText).toString();
	}

	public static String formatFullDateTime(long time)
	{
		return formatTimestamp(time, false);
	}

	public static String formatTimestamp(long time, boolean withYear)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		int year = cal.get(1);
		int month = cal.get(2) + 1;
		int day = cal.get(5);
		int hour;
		String hourPad = ((hour = cal.get(11)) == 0) ? "0" : "";
		int minute;
		String minutePad = ((minute = cal.get(12)) < 10) ? "0" : "";
		int second;
		String secondPad = ((second = cal.get(13)) < 10) ? "0" : "";
		int millis;
		String millisPad;
		if((millis = cal.get(14)) < 10)
			millisPad = "00";
		else if(millis < 100)
			millisPad = "0";
		else
			millisPad = "";
		// withYear controls both the leading "year/" and the trailing zone offset. Month, day and
		// seconds-level fields other than minutes, seconds and millis are not padded.
		String yearPrefix = withYear ? new StringBuffer().append(year).append("/").toString() : "";
		String zoneText = "";
		if(withYear)
		{
			String offsetText;
			try
			{
				int dayOfWeek = cal.get(7);
				long offsetMs;
				// Era 1 and the time of day in milliseconds let getOffset include daylight saving
				// at that instant. Whole hours are the absolute offset divided by 3600000.
				long offsetHours = Math.abs(offsetMs = cal.getTimeZone().getOffset(1, year, month - 1, day, dayOfWeek, (int)(hour * 3600000L + minute * 60000L + second * 1000 + millis))) / 3600000L;
				long offsetMinutes;
				String minText;
				for(minText = String.valueOf(offsetMinutes = Math.abs(offsetMs) % 3600000L / 60000L);minText.length() < 2;minText = new StringBuffer("0").append(minText).toString())
				{}
				String offsetStr;
				for(offsetStr = new StringBuffer().append(offsetHours).append(minText).toString();offsetStr.length() < 4;offsetStr = new StringBuffer("0").append(offsetStr).toString())
				{}
				// For example, an offset of 19800000 ms gives hours 5 and minutes "30", so "530",
				// padded to "0530", becomes "+0530"; -18000000 gives "-0500".
				offsetText = new StringBuffer().append((offsetMs >= 0L) ? '+' : '-').append(offsetStr).toString();
			}
			catch(Throwable e)
			{
				// Any failure in the offset calculation prints a placeholder instead of failing
				// the whole timestamp.
				offsetText = "+????";
			}
			zoneText = new StringBuffer(" ").append(offsetText).toString();
		}
		return new StringBuffer().append(yearPrefix).append(month).append("/").append(day).append(" ").append(hourPad).append(hour).append(":").append(minutePad).append(minute).append(":").append(secondPad).append(second).append(".").append(millisPad).append(millis).append(zoneText).toString();
	}

	public static String weekdayName(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		int dayOfWeek = cal.get(7);
		return LangResources.getString(weekdayNameIds[dayOfWeek - 1]);
	}

	public static String formatDuration(long millis)
	{
		return formatDurationSpan(millis, false);
	}

	public static String formatDurationSpan(long millis, boolean compact)
	{
		StringBuffer buffer = new StringBuffer();
		// Non-compact output is "[N days, ]H:MM:SS", dropping leading zero hours: 3723000 gives
		// "1:02:03", 65000 gives "1:05", and 5000 gives "0:05".
		long days = millis / 86400000L;
		if(compact)
		{
			// Compact output is "9+day" from 10 days up, "N day" for 1 to 9 days, and otherwise
			// two-digit "HH:MM"; for example, 3723000 gives "01:02".
			if(days >= 10L)
				return "9+day";
			if(days > 0L)
				return new StringBuffer().append(days).append(" day").toString();
		}
		if(days >= 2L)
		{
			buffer.append(days);
			buffer.append(" days, ");
		}
		else if(days == 1L)
			buffer.append("1 day, ");
		long rem;
		long hours = (rem = millis % 86400000L) / 3600000L;
		if((rem >= 3600000L) || compact)
		{
			if(compact && (hours < 10L))
				buffer.append('0');
			buffer.append(hours);
			buffer.append(':');
			rem %= 3600000L;
		}
		else if(days > 0L)
			buffer.append('0');
		if(rem >= 60000L)
		{
			long minutes = rem / 60000L;
			if(((hours > 0L) || compact) && (minutes < 10L))
				buffer.append('0');
			buffer.append(minutes);
			rem %= 60000L;
		}
		else if((hours > 0L) || (days > 0L) || compact)
			buffer.append("00");
		else
			buffer.append('0');
		if(compact)
			return buffer.toString();
		buffer.append(':');
		if(rem >= 1000L)
		{
			long seconds;
			if((seconds = rem / 1000L) < 10L)
				buffer.append("0");
			buffer.append(seconds);
		}
		else
			buffer.append("00");
		return buffer.toString();
	}

	public static String formatRoundedMinutes(long millis)
	{
		return formatSpan(millis, true, false, 60000L);
	}

	public static String formatSeconds(long millis)
	{
		return formatSpan(millis, false, false, 1000L);
	}

	public static String formatSpan(long millis, boolean emptyAsLabel, boolean stopAfterFirst, long unit)
	{
		// With seconds as the unit, spans under a minute use string 499 with the second count
		// raised to at least 1, so 400 ms counts as 1.
		if((millis < 60000L) && (unit == 1000L))
			return LangResources.getString(499, Math.max((int)(millis / 1000L), 1));
		StringBuffer buffer = new StringBuffer();
		int days;
		if((days = (int)(millis / 86400000L)) > 0)
			buffer.append(LangResources.getString(152, days));
		// Each unit check returns once the requested granularity is reached. It returns the text
		// built so far; if that is empty, it returns string 504, 502 or 500 when emptyAsLabel is
		// set, or else a count of 1 of that unit.
		if(unit == 86400000L)
		{
			if(buffer.length() > 0)
				return buffer.toString();
			if(emptyAsLabel)
				return LangResources.getString(504);
			return LangResources.getString(152, 1);
		}
		long afterDays;
		int hours = (int)((afterDays = millis % 86400000L) / 3600000L);
		if(buffer.length() > 0)
		{
			// stopAfterFirst returns as soon as a larger unit has produced text, so 1 day 3 hours
			// gives only the day part.
			if(stopAfterFirst)
				return buffer.toString();
			// The separator is added only when the next unit is nonzero. So 1 day, 0 hours and 5
			// minutes gives the day text, then ", ", then the minutes.
			if(hours > 0)
				buffer.append(", ");
		}
		if(hours > 0)
			buffer.append(LangResources.getString(503, hours));
		if(unit == 3600000L)
		{
			if(buffer.length() > 0)
				return buffer.toString();
			if(emptyAsLabel)
				return LangResources.getString(502);
			return LangResources.getString(503, 1);
		}
		long afterHours;
		int minutes = (int)((afterHours = afterDays % 3600000L) / 60000L);
		if(buffer.length() > 0)
		{
			if(stopAfterFirst)
				return buffer.toString();
			if(minutes > 0)
				buffer.append(", ");
		}
		if(minutes > 0)
			buffer.append(LangResources.getString(501, minutes));
		if(unit == 60000L)
		{
			if(buffer.length() > 0)
				return buffer.toString();
			if(emptyAsLabel)
				return LangResources.getString(500);
			return LangResources.getString(501, 1);
		}
		
		// A one-second unit with spans of a minute or more reaches here with no seconds appended;
		// for example, 90000 gives only the 1-minute text.
		return buffer.toString();
	}

	public static String formatCompactDate(long time)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		long year = cal.get(1);
		long month;
		String monthPad = ((month = cal.get(2) + 1) < 10L) ? "0" : "";
		long day;
		String dayPad = ((day = cal.get(5)) < 10L) ? "0" : "";
		// Produces yyyyMMdd with month and day zero-padded; for example, month 3 and day 7 give
		// "0307" after the year.
		return new StringBuffer().append(String.valueOf(year)).append(monthPad).append(String.valueOf(month)).append(dayPad).append(String.valueOf(day)).toString();
	}

	// Reads the date order once from the Nokia date format property; the first 'd' or 'm' decides
	private static synchronized boolean isDayFirst()
	{
		// Synchronized so concurrent first calls scan only once. A missing property, or one with
		// neither letter, keeps the initial true.
		if(!dateOrderLoaded)
		{
			String format;
			if((format = System.getProperty("com.nokia.mid.dateformat")) != null)
				for(int i = 0;i < format.length();i++)
				{
					if((format.charAt(i) != 'd') && (format.charAt(i) != 'D'))
					{
						if((format.charAt(i) == 'm') || (format.charAt(i) == 'M'))
						{
							dayFirst = true;
							break;
						}
						continue;
					}
					dayFirst = false;
					break;
				}
			dateOrderLoaded = true;
		}
		return dayFirst;
	}

	public static String formatDate(long time, boolean withYear)
	{
		return formatDateWithSeparator(time, withYear, '/');
	}

	public static String formatDateWithSeparator(long time, boolean withYear, char separator)
	{
		Calendar cal;
		(cal = Calendar.getInstance()).setTime(new Date(time));
		long month = cal.get(2) + 1;
		long day = cal.get(5);
		String text;
		// The month-first layout gives "M/D" and the other gives "D/M", using the given separator,
		// with neither field padded; withYear prefixes "Y/" the same way.
		if(isDayFirst())
			text = new StringBuffer().append(month).append(separator).append(Long.toString(day)).toString();
		else
			text = new StringBuffer().append(Long.toString(day)).append(separator).append(month).toString();
		if(withYear)
		{
			int year = cal.get(1);
			return new StringBuffer().append(year).append(separator).append(text).toString();
		}
		return text;
	}
}
