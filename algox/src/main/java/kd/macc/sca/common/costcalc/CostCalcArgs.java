/*
 * Holds the input of a cost calculation run as a serializable bean with no logic of its own: the
 * scope ids (org, cost account, cost type, current and previous period, currency, production org),
 * the period dates, the calculation type codes, the ids of the task record and reports, and the
 * cost object, cost center and production org id sets to work on. Every field is read and written
 * only through its getter and setter, and no setter checks or copies what it is given.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 成本计算（完工结算、期末计算及其检查）的输入参数
 */
public class CostCalcArgs implements Serializable {

    /**
     * Fixed at 1 so Java serialization does not derive the version from the class shape; adding a
     * field keeps earlier serialized forms readable, while changing this number makes them fail
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The two primitives default to 0 and false, so an instance whose setters were never called
     * asks for check way 0 and a check only.
     */
    private int checkWay;// 控制检查的方式 0：允许计算提示 1：不允许计算提示
    private boolean calc;// 是否计算（false 只做检查）
    /**
     * The ids are boxed Longs that stay null until set; unboxing one that was never set throws
     * NullPointerException.
     */
    private Long orgId;// 核算组织
    private Long costAccountId;// 成本账簿
    private Long costTypeId;// 成本类型
    private Long periodId;// 会计期间
    private Long prePeriodId;// 上期间
    private Long currencyId;// 本位币
    private Long manuOrgId;// 生产组织
    private Date startDate;// 期间开始日期
    private Date endDate;// 期间结束日期
    private Date startTime;// 检查开始时间
    private String matCalType;// 材料计算类型
    private String mfgCalType;// 制造费用计算类型
    private Long taskRecordId;// 任务执行记录
    private Long calcReportId;// 计算报告
    private Long checkReportId;// 检查报告
    private Long checkResultId;// 检查结果
    /**
     * The three id sets start empty instead of null, so callers can add to them at once; their
     * setters can still replace them with null.
     */
    private Set<Long> costObjectIds = new HashSet<>();// 成本核算对象
    private Set<Long> costCenterIds = new HashSet<>();// 成本中心
    private Set<Long> manuOrgIds = new HashSet<>();// 生产组织
    /**
     * This map has no initial value and stays null until setCcAndCoInfos is called, so readers
     * have to allow for null.
     */
    private Map<Long, Integer> ccAndCoInfos;// 成本中心 -> 成本核算对象数量

    public int getCheckWay() {
        return checkWay;
    }

    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    public boolean isCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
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

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    /**
     * Hands out the live set, not a copy: ids added to the result become part of these arguments.
     */
    public Set<Long> getCostObjectIds() {
        return costObjectIds;
    }

    /**
     * Keeps the caller's set itself, so later changes the caller makes to it show here.
     */
    public void setCostObjectIds(Set<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Map<Long, Integer> getCcAndCoInfos() {
        return ccAndCoInfos;
    }

    public void setCcAndCoInfos(Map<Long, Integer> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }
}
