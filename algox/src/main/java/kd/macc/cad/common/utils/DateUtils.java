package kd.macc.cad.common.utils;

import java.util.Date;

import kd.macc.sca.algox.alloc.MatAllocDataHelper;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * The start (00:00) of the day of the given date, as MatAllocDataHelper computes it.
     */
    public static Date getDayStartTime(Date date) {
        // A null date gives the start of today.
        return MatAllocDataHelper.getDayStartTime(date);
    }
}
