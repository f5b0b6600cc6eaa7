package kd.macc.sca.algox.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    /**
     * Seconds from start to end; 0 when either is missing.
     */
    public static long getSecond(Date start, Date end) {
        return getMilliSecond(start, end) / 1000;
    }

    /**
     * Like getSecond, but at least 1, so a step that ended within its first second does not
     * show as 0.
     */
    public static Long getSecondTime(Date start, Date end) {
        // A negative span, where end is before start, also becomes 1.
        return Math.max(1L, getSecond(start, end));
    }

    /**
     * Milliseconds from start to end; 0 when either is missing.
     */
    public static long getMilliSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        // This is negative when end is before start. getSecond then truncates toward zero, e.g.
        // -1500 ms gives -1 s.
        return end.getTime() - start.getTime();
    }

    /**
     * The expiry date of cost data that has no end: 2999-12-31 00:00:00.
     */
    public static Date getDeFaultExpDate() {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time of day and milliseconds, so the result is exactly
        // midnight.
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /**
     * The business date of a result of a period: now, but not later than the period's end date.
     */
    public static Date compareToEndDate(Date endDate) {
        Date now = new Date();
        return endDate != null && endDate.before(now) ? endDate : now;
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
