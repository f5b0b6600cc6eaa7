/*
 * Holds the settings of one work-in-process calculation run (org, cost book, period, currency,
 * period dates, cost centers, cost objects, price cache) together with the counts and timings
 * reported afterwards. Besides plain getters and setters, it offers QFilter helpers that append
 * org, cost book, period, business date and cost object conditions to a caller's list. The period
 * and business date helpers decide through warpQFilter4OrgAcct whether the cost book condition is
 * included. clearNotRequestData drops the cost object set and the price cache, after which the
 * cost object helpers no longer narrow any query.
 */
package kd.macc.sca.algox.wip.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 在产品计算（WIP）步骤的参数，也作为计算结果页面的跳转参数（JSON）
 */
public class CalcDataArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;// 核算组织
    private Long costAcctId;// 成本账簿
    /**
     * Kept as Object and handed to the period filter unchanged, so the query compares against
     * whatever type was set.
     */
    private Object periodId;// 会计期间（从 JSON 读入时可能是 Integer）
    private Long currencyId;// 本位币
    private Long calcReportId;// 计算报告
    /**
     * startDate and endDate are the bounds used by warpQFilter4BizDate.
     */
    private Date startDate;// 期间开始日期
    private Date endDate;// 期间结束日期
    private String matCalType;// 材料计算类型
    private String mfgCalType;// 制造费用计算类型
    private String entity = "sca_calcresult";// 计算结果实体
    /**
     * Always held as a List; see setCostCenterIds for how other collections are turned into one.
     */
    private List<Long> costCenterIds;// 成本中心
    private Set<Long> manuOrgIds;// 生产组织
    /**
     * Starts as an empty set, which wrapQFilter4CostObjects treats as no cost object condition.
     */
    private Set<Object> costObjects = new HashSet<>();// 成本核算对象
    private boolean includSettledObject;// 是否包含已结算的成本核算对象
    /**
     * The diff rate range defaults to minus 100 up to 100, and this class only stores it without
     * checking it.
     */
    private BigDecimal minDiffRate = BigDecimal.valueOf(-100);// 差异率下限
    private BigDecimal maxDiffRate = BigDecimal.valueOf(100);// 差异率上限
    private Map<String, Set<String>> cacheData;// 资源价目缓存：资源 -> 计算依据@要素@子要素@单价@标记@单位@生效日@失效日
    private String finishPageTitle;// 结果页面标题
    private Long checkResultId;// 检查结果
    private Long cusmTime;// 检查耗时
    private Long time;// 计算耗时
    private Long checkNoPassCount;// 检查不通过数
    private Long checkRemaindCount;// 检查提醒数
    /**
     * Stored separately from the two Long check counts, and nothing here derives it from them.
     */
    private int checkfailCount;// 检查失败数（不通过+提醒）
    private boolean calcError;// 是否有计算错误
    private int calcType;// 计算类型：2 期末计算
    private int successCcCount;// 成功的成本中心数
    private int failCcCount;// 失败的成本中心数
    private long successCoCount;// 成功的成本核算对象数
    private int unAbsorbCcCount;// 有未吸收费用的成本中心数
    /**
     * All the counters are filled by callers; this class only stores them.
     */
    private Long unAbsorbCoCount;// 有未吸收费用的成本核算对象数

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Long costAcctId) {
        this.costAcctId = costAcctId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
        this.periodId = periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Null stays null, and any collection that is not a List, such as a set, is copied into a new
     * ArrayList so the getter can return a List.
     */
    public void setCostCenterIds(Collection<Long> costCenterIds) {
        // A list handed in is kept as is, so ids the caller adds later are seen here.
        this.costCenterIds = costCenterIds == null || costCenterIds instanceof List ? (List<Long>) costCenterIds
                : new ArrayList<>(costCenterIds);
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Set<Object> getCostObjects() {
        return costObjects;
    }

    public void setCostObjects(Set<Object> costObjects) {
        this.costObjects = costObjects;
    }

    public boolean getIncludSettledObject() {
        return includSettledObject;
    }

    public void setIncludSettledObject(boolean includSettledObject) {
        this.includSettledObject = includSettledObject;
    }

    public BigDecimal getMinDiffRate() {
        return minDiffRate;
    }

    public void setMinDiffRate(BigDecimal minDiffRate) {
        this.minDiffRate = minDiffRate;
    }

    public BigDecimal getMaxDiffRate() {
        return maxDiffRate;
    }

    public void setMaxDiffRate(BigDecimal maxDiffRate) {
        this.maxDiffRate = maxDiffRate;
    }

    public Map<String, Set<String>> getCacheData() {
        return cacheData;
    }

    public void setCacheData(Map<String, Set<String>> cacheData) {
        this.cacheData = cacheData;
    }

    public String getFinishPageTitle() {
        return finishPageTitle;
    }

    public void setFinishPageTitle(String finishPageTitle) {
        this.finishPageTitle = finishPageTitle;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getCusmTime() {
        return cusmTime;
    }

    public void setCusmTime(Long cusmTime) {
        this.cusmTime = cusmTime;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Long checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Long getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Long checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public int getCheckfailCount() {
        return checkfailCount;
    }

    public void setCheckfailCount(int checkfailCount) {
        this.checkfailCount = checkfailCount;
    }

    public boolean isCalcError() {
        return calcError;
    }

    public void setCalcError(boolean calcError) {
        this.calcError = calcError;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    public int getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount) {
        this.failCcCount = failCcCount;
    }

    public long getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(long successCoCount) {
        this.successCoCount = successCoCount;
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCcCount;
    }

    public void setUnAbsorbCcCount(int unAbsorbCcCount) {
        this.unAbsorbCcCount = unAbsorbCcCount;
    }

    public Long getUnAbsorbCoCount() {
        return unAbsorbCoCount;
    }

    public void setUnAbsorbCoCount(Long unAbsorbCoCount) {
        this.unAbsorbCoCount = unAbsorbCoCount;
    }

    /**
     * Alias of getPeriodId that returns the same value.
     */
    public Object getPeriod() {
        return periodId;
    }

    /**
     * Alias of getCostAcctId.
     */
    public Long getCostAccount() {
        return costAcctId;
    }

    /**
     * 未吸收费用计算的成本核算对象，即本次计算的成本核算对象
     */
    public Set<Object> getUnAbCostObjects() {
        // Returns the same set object as getCostObjects, not a copy, so changes made through
        // either one show in both, and after clearNotRequestData it is null.
        return costObjects;
    }

    /**
     * 跳转结果页面前清除只在计算中使用的数据
     */
    public void clearNotRequestData() {
        // After this call, getCostObjects returns null and wrapQFilter4CostObjects adds no
        // condition, so later queries are not narrowed by cost object until setCostObjects is
        // called again.
        costObjects = null;
        cacheData = null;
    }

    /**
     * 核算组织（+ 成本账簿）
     */
    public void warpQFilter4Org(List<QFilter> filters, String orgField) {
        warpQFilter4OrgNoAcct(filters, orgField);
        // The cost book condition always uses the field name costaccount, whatever orgField is
        // passed.
        filters.add(new QFilter("costaccount", "=", costAcctId));
    }

    public void warpQFilter4OrgNoAcct(List<QFilter> filters, String orgField) {
        // Appends a single equality on the given org field, passing orgId through as it is.
        filters.add(new QFilter(orgField, "=", orgId));
    }

    /**
     * 核算组织、成本账簿（isCostAcct）、期间
     */
    public void warpQFilter4Period(List<QFilter> filters, String orgField, boolean isCostAcct) {
        // Conditions are appended in the order org, then cost book if isCostAcct is true, then
        // period on the fixed field name period.
        warpQFilter4OrgAcct(filters, orgField, isCostAcct);
        filters.add(new QFilter("period", "=", periodId));
    }

    /**
     * 核算组织、成本账簿（isCostAcct）、业务日期在期间内
     */
    public void warpQFilter4BizDate(List<QFilter> filters, String orgField, boolean isCostAcct) {
        warpQFilter4OrgAcct(filters, orgField, isCostAcct);
        // Both bounds are inclusive, so rows dated exactly on the start or the end date match.
        filters.add(new QFilter("bizdate", ">=", startDate));
        filters.add(new QFilter("bizdate", "<=", endDate));
    }

    /**
     * 成本核算对象，没有指定时不过滤
     */
    public void wrapQFilter4CostObjects(List<QFilter> filters, String costObjectField) {
        // A null or empty set adds nothing, so the query covers all cost objects; a non-empty set
        // becomes one in condition.
        if (costObjects != null && !costObjects.isEmpty()) {
            filters.add(new QFilter(costObjectField, "in", costObjects));
        }
    }

    private void warpQFilter4OrgAcct(List<QFilter> filters, String orgField, boolean isCostAcct) {
        // true goes through warpQFilter4Org and so adds the cost book equality; false adds the org
        // condition only.
        if (isCostAcct) {
            warpQFilter4Org(filters, orgField);
        } else {
            warpQFilter4OrgNoAcct(filters, orgField);
        }
    }
}
