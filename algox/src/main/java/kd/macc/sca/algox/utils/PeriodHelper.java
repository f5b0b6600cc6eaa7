package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Accounting periods (bd_period). Periods of one period type follow each other by begin date; the
 * previous period is the one of its type that begins last before a period, the next one the first
 * that begins after it.
 */
public class PeriodHelper {

    private static final String ENTITY = "bd_period";

    public static DynamicObject getPeriod(Object periodId) {
        Long id = toId(periodId);
        return id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * @return the previous period's id, 0 when the period or a previous one does not exist
     */
    public static Long getPrePeriodId(Object periodId) {
        return getNeighbourId(toId(periodId), "<");
    }

    /**
     * @return the next period's id, 0 when the period or a next one does not exist
     */
    public static Long getNextPeriodId(Long periodId) {
        return getNeighbourId(periodId == null ? 0L : periodId, ">");
    }

    /**
     * @return {begin date at 00:00:00, end date at 23:59:59.999}, or null when the period does
     *         not exist
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        if (periodId == null || periodId == 0L) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne(ENTITY, "begindate,enddate",
                new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        return new Date[] {dayStart(period.getDate("begindate")), dayEnd(period.getDate("enddate"))};
    }

    /**
     * @return "begindate": the earliest begin date (00:00:00) and "enddate": the latest end date
     *         (23:59:59.999) of the given periods; both absent when none of them exists
     */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> result = new HashMap<>(2);
        for (DynamicObject period : QueryServiceHelper.query(ENTITY, "begindate,enddate",
                new QFilter[] {new QFilter("id", "in", periodIds)})) {
            Date begin = period.getDate("begindate") == null ? null : dayStart(period.getDate("begindate"));
            Date end = period.getDate("enddate") == null ? null : dayEnd(period.getDate("enddate"));
            if (begin != null && (result.get("begindate") == null || begin.before(result.get("begindate")))) {
                result.put("begindate", begin);
            }
            if (end != null && (result.get("enddate") == null || end.after(result.get("enddate")))) {
                result.put("enddate", end);
            }
        }
        return result;
    }

    private static Long getNeighbourId(long periodId, String compare) {
        if (periodId == 0L) {
            return 0L;
        }
        DynamicObject period = QueryServiceHelper.queryOne(ENTITY, "begindate,periodtype",
                new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null || period.getDate("begindate") == null) {
            return 0L;
        }
        boolean before = "<".equals(compare);
        long found = 0L;
        Date foundBegin = null;
        for (DynamicObject other : QueryServiceHelper.query(ENTITY, "id,begindate",
                new QFilter[] {new QFilter("begindate", compare, period.getDate("begindate")),
                        new QFilter("periodtype", "=", period.getLong("periodtype"))})) {
            Date begin = other.getDate("begindate");
            if (foundBegin == null || (before ? begin.after(foundBegin) : begin.before(foundBegin))) {
                foundBegin = begin;
                found = other.getLong("id");
            }
        }
        return found;
    }

    private static long toId(Object periodId) {
        if (periodId == null || periodId.toString().trim().isEmpty()) {
            return 0L;
        }
        return periodId instanceof Number ? ((Number) periodId).longValue() : Long.parseLong(periodId.toString().trim());
    }

    private static Date dayStart(Date date) {
        return new Date(DateUtils.getDayStartTime(date).getTime());
    }

    private static Date dayEnd(Date date) {
        return new Date(dayStart(date).getTime() + 24L * 3600 * 1000 - 1);
    }
}
