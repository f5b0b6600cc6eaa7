/*
 * Appends query conditions to a list the caller owns, scoping a query to an org, optionally a cost
 * account, and a period or a date range taken from CostCalcArgs. The methods add to the list in
 * place and return nothing, so calls can be chained on one list. buildQFilterLogString renders
 * such a list for logging.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 成本计算取数条件
 */
public class CostCalcFilterBuilder {

    /**
     * 核算组织、成本账簿（isCostAcct）、期间
     */
    public void warpQFilter4Period(List<QFilter> filters, String orgField, boolean isCostAcct, CostCalcArgs args) {
        warpQFilter4Org(filters, orgField, isCostAcct, args);
        // The org and optional cost account are added first, then the period id.
        filters.add(new QFilter("period", "=", args.getPeriodId()));
    }

    /**
     * 核算组织、成本账簿（isCostAcct）、业务日期在期间内
     */
    public void warpQFilter4BizDate(List<QFilter> filters, String orgField, boolean isCostAcct, CostCalcArgs args) {
        warpQFilter4Org(filters, orgField, isCostAcct, args);
        // Both date bounds are inclusive and the field is always "bizdate", whatever orgField is.
        filters.add(new QFilter("bizdate", ">=", args.getStartDate()));
        filters.add(new QFilter("bizdate", "<=", args.getEndDate()));
    }

    /**
     * 成本核算对象，没有指定时不过滤
     */
    public void wrapQFilter4CostObjects(List<QFilter> filters, String costObjectField, Set<Long> costObjectIds) {
        // A null or empty set adds nothing, so the query is not limited by cost object.
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            filters.add(new QFilter(costObjectField, "in", costObjectIds));
        }
    }

    public String buildQFilterLogString(List<QFilter> filters) {
        StringBuilder sb = new StringBuilder();
        for (QFilter filter : filters) {
            // Each filter's toString is followed by CRLF; an empty list gives an empty string.
            sb.append(filter).append("\r\n");
        }
        return sb.toString();
    }

    private void warpQFilter4Org(List<QFilter> filters, String orgField, boolean isCostAcct, CostCalcArgs args) {
        filters.add(new QFilter(orgField, "=", args.getOrgId()));
        if (isCostAcct) {
            // The cost account field name is fixed at "costaccount", while the org field name
            // comes from the caller.
            filters.add(new QFilter("costaccount", "=", args.getCostAccountId()));
        }
    }
}
