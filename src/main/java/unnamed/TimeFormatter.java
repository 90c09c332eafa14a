/*
 * Formats how long ago a timestamp was as a localized label that may include the time of day, and
 * shortens it with an ellipsis to fit a pixel width.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TimeFormatter
{
    public static String formatAge(long time, Font font, int limit) {        
    	long delta;
    	// A time at or after now gets resource string 310 instead of a relative label.
    	if((delta = System.currentTimeMillis() - time) <= 0L)
            return LangResources.getString(310);
        // The width left for the relative part is the limit minus the width of template 357
        // itself.
        return LangResources.getStringWithArg(357, formatRelative(time, font, limit - font.stringWidth(LangResources.getString(357))));
    }

    private static String formatRelative(long time, Font font, int limit)
    {
        long now;
        // 518400000 ms is six days, so times within the last six days other than today and
        // yesterday get a weekday name; 0x5265c00 is one day.
        long limit_7d = (now = System.currentTimeMillis()) - 518400000L;
        String result = null;
        boolean input_hint_truncated = false;
        String input_hint = null;
        if(TimeFormatter2.isSameDay(time, now)) {
            result = LangResources.getString(376);
        } else 
        if(TimeFormatter2.isSameDay(time, now - 0x5265c00L)) {
            result = LangResources.getString(398);
        } else 
            if(time > limit_7d) {
            result = TimeFormatter2.weekdayName(time);
        } else {
            result = TimeFormatter2.formatMonthDay(time);
        }
        // Within 30 days: try the label with the time of day, then the shorter date form
        if((now - time) / 0x9a7ec800L == 0L) {
            String clock = TimeFormatter2.formatTime(time);
            String withClock = LangResources.getStringWith(374, result, clock);
            // A limit of zero or less means no width limit, so the first candidate is returned.
            if(limit <= 0 || font.stringWidth(withClock) < limit) {
                return withClock;
            }
            input_hint = TimeFormatter2.formatDate(time, false);
            String shortened = (new StringBuffer()).append(LangResources.getStringWith(374, input_hint, clock)).append(AppConstants.ellipsis).toString();
            if(limit <= 0 || font.stringWidth(shortened) < limit) {
                return shortened;
            }
            // Neither form with the clock fits, so the code falls through to the bare label marked
            // with an ellipsis.
            input_hint_truncated = true;
        }
        if(input_hint_truncated)
            result = (new StringBuffer()).append(result).append(AppConstants.ellipsis).toString();
        // If that is still too wide, returns the short date plus an ellipsis, reusing the date
        // computed above when there is one.
        if(limit > 0 && font.stringWidth(result) >= limit) {
            if(input_hint == null) {
                input_hint = TimeFormatter2.formatDate(time, false);
            }
            return (new StringBuffer()).append(input_hint).append(AppConstants.ellipsis).toString();
        } else {
            return result;
        }
    }
}
