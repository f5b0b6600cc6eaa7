/*
 * Bundles ids, a start and end date, flags, scale settings and counters into one Serializable
 * object that callers fill through setters and read through getters. No member validates or
 * derives anything: each getter returns what the matching setter last stored, or the Java default
 * if that setter was never called. Primitive fields start at 0 or false, while the boxed Long ids,
 * successCoCount and matPricise start as null, so any caller that unboxes them must check for null
 * first. Sets, lists, maps and dates are kept by reference, so a caller that changes one after
 * setting it changes what every holder of this object sees.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CostRecoveryParams implements Serializable {

	/**
	 * Fixed value, so serialized instances stay readable after compatible field changes; changing
	 * it makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = -8141190398416053209L;
	private long costAccountId;
	private Set<Long> relationCostAccountIds;
	private long calOrgId;
	private Set<Long> relationCalOrgIds;
	/**
	 * Held exactly as given; nothing here checks it against relationCalOrgIds or
	 * relationCostAccountIds, so keeping the three consistent is up to the caller.
	 */
	private Map<Long, Long> relaOrgCostAccountMap;
	private String calRange;
	private String calDimension;
	private long periodId;
	private long nextPeriodId;
	/**
	 * Date is mutable and is stored by reference, so later changes to the passed Date move this
	 * range too; nothing checks that startDate precedes endDate.
	 */
	private Date startDate;
	private Date endDate;
	private long manuOrgId;
	private long currencyId;
	private long taskId;
	private boolean isDebug;
	private boolean isUsePreConstr;
	private boolean checkMaterial;
	private int amtScale; 
	private int priceScale;
	private long defaultElementId;
	private long defaultSubElementId;
	/**
	 * These boxed ids stay null until set; assigning a getter result to a long unboxes it and
	 * throws NullPointerException while it is still null.
	 */
	private Long checkResultId;
	private Long checkConfigId; 
	private Long calcReportId;
	private Long checkReportId; 
	private Long taskRecordId;
	private long time;
	private int totalCcCount;
	private int totalCoCount;
	private int successCcCount;
	/**
	 * Unlike the other counters this is a Long, so it starts null; for example,
	 * getSuccessCoCount() + 1 throws NullPointerException on a fresh instance.
	 */
	private Long successCoCount;
	private int checkfailCount;
	private int checkNoPassCount;
	private int checkRemindCount; 

	private Set<Long> leafMatIdsSet; 
	private String periodIsCurrent;
	private String appnum; 
	private String debugColName;
	private String debugColValue; 
	private List<Long> calcManuOrgIds;
	/**
	 * Boxed, so it can hold null as a value distinct from 0; readers must test for null before
	 * unboxing.
	 */
	private Integer matPricise = null; 
	/**
	 * These two maps have no access modifier, so any class in this package can read or replace
	 * them directly without going through the setters.
	 */
	Map<Long, Long> keyCalOrgIdValCostAccountIdMap = null; 
	Map<Long, Long> keyInvOrgIdValCalOrgIdMap = null; 
	
	public String getDebugColName() {
		return debugColName;
	}

	public void setDebugColName(String debugColName) {
		this.debugColName = debugColName;
	}

	public String getDebugColValue() {
		return debugColValue;
	}

	public void setDebugColValue(String debugColValue) {
		this.debugColValue = debugColValue;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public String getPeriodIsCurrent() {
		return periodIsCurrent;
	}

	public void setPeriodIsCurrent(String periodIsCurrent) {
		this.periodIsCurrent = periodIsCurrent;
	}

	public Long getCalcReportId() {
		return calcReportId;
	}

	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getTotalCcCount() {
		return totalCcCount;
	}

	public void setTotalCcCount(int totalCcCount) {
		this.totalCcCount = totalCcCount;
	}

	public int getTotalCoCount() {
		return totalCoCount;
	}

	public void setTotalCoCount(int totalCoCount) {
		this.totalCoCount = totalCoCount;
	}

	public int getSuccessCcCount() {
		return successCcCount;
	}

	public void setSuccessCcCount(int successCcCount) {
		this.successCcCount = successCcCount;
	}

	public Long getSuccessCoCount() {
		return successCoCount;
	}

	public void setSuccessCoCount(Long successCoCount) {
		this.successCoCount = successCoCount;
	}

	public long getCostAccountId() {
		return costAccountId;
	}

	public Long getCheckResultId() {
		return checkResultId;
	}

	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}

	public Long getCheckConfigId() {
		return checkConfigId;
	}

	public void setCheckConfigId(Long checkConfigId) {
		this.checkConfigId = checkConfigId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getNextPeriodId() {
		return nextPeriodId;
	}

	public void setNextPeriodId(long nextPeriodId) {
		this.nextPeriodId = nextPeriodId;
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

	public long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}

	public long getManuOrgId() {
		return manuOrgId;
	}

	public void setManuOrgId(long manuOrgId) {
		this.manuOrgId = manuOrgId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * The isX/setX pairing follows the JavaBeans boolean form, so bean tools see the property as
	 * debug rather than isDebug; renaming either method breaks that pairing.
	 */
	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * Same JavaBeans pairing as isDebug, so the bean property name is usePreConstr.
	 */
	public boolean isUsePreConstr() {
		return isUsePreConstr;
	}

	public void setUsePreConstr(boolean isUsePreConstr) {
		this.isUsePreConstr = isUsePreConstr;
	}

	public int getAmtScale() {
		return amtScale;
	}

	public void setAmtScale(int amtScale) {
		this.amtScale = amtScale;
	}

	public int getPriceScale() {
		return priceScale;
	}

	public void setPriceScale(int priceScale) {
		this.priceScale = priceScale;
	}

	public long getDefaultElementId() {
		return defaultElementId;
	}

	public void setDefaultElementId(long defaultElementId) {
		this.defaultElementId = defaultElementId;
	}

	public long getDefaultSubElementId() {
		return defaultSubElementId;
	}

	public void setDefaultSubElementId(long defaultSubElementId) {
		this.defaultSubElementId = defaultSubElementId;
	}

	/**
	 * Returns the stored Set itself, not a copy, or null if it was never set; adding to the
	 * returned set changes this object.
	 */
	public Set<Long> getLeafMatIdsSet() {
		return leafMatIdsSet;
	}

	public void setLeafMatIdsSet(Set<Long> leafMatIdsSet) {
		this.leafMatIdsSet = leafMatIdsSet;
	}

	public Long getTaskRecordId() {
		return taskRecordId;
	}

	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}

	public Set<Long> getRelationCostAccountIds() {
		return relationCostAccountIds;
	}

	public void setRelationCostAccountIds(Set<Long> relationCostAccountIds) {
		this.relationCostAccountIds = relationCostAccountIds;
	}

	public Set<Long> getRelationCalOrgIds() {
		return relationCalOrgIds;
	}

	public void setRelationCalOrgIds(Set<Long> relationCalOrgIds) {
		this.relationCalOrgIds = relationCalOrgIds;
	}

	public String getCalRange() {
		return calRange;
	}

	public void setCalRange(String calRange) {
		this.calRange = calRange;
	}

	public String getCalDimension() {
		return calDimension;
	}

	public void setCalDimension(String calDimension) {
		this.calDimension = calDimension;
	}

	public Map<Long, Long> getRelaOrgCostAccountMap() {
		return relaOrgCostAccountMap;
	}

	public void setRelaOrgCostAccountMap(Map<Long, Long> relaOrgCostAccountMap) {
		this.relaOrgCostAccountMap = relaOrgCostAccountMap;
	}

	public boolean isCheckMaterial() {
		return checkMaterial;
	}

	public void setCheckMaterial(boolean checkMaterial) {
		this.checkMaterial = checkMaterial;
	}

	/**
	 * A List, so unlike the id sets it keeps order and can hold the same id twice.
	 */
	public List<Long> getCalcManuOrgIds() {
		return calcManuOrgIds;
	}

	public void setCalcManuOrgIds(List<Long> calcManuOrgIds) {
		this.calcManuOrgIds = calcManuOrgIds;
	}

	public Long getCheckReportId() {
		return checkReportId;
	}

	public void setCheckReportId(Long checkReportId) {
		this.checkReportId = checkReportId;
	}

	public int getCheckfailCount() {
		return checkfailCount;
	}

	public void setCheckfailCount(int checkfailCount) {
		this.checkfailCount = checkfailCount;
	}

	public int getCheckNoPassCount() {
		return checkNoPassCount;
	}

	public void setCheckNoPassCount(int checkNoPassCount) {
		this.checkNoPassCount = checkNoPassCount;
	}

	public int getCheckRemindCount() {
		return checkRemindCount;
	}

	public void setCheckRemindCount(int checkRemindCount) {
		this.checkRemindCount = checkRemindCount;
	}

	public Integer getMatPricise() {
		return matPricise;
	}

	public void setMatPricise(Integer matPricise) {
		this.matPricise = matPricise;
	}

	public Map<Long, Long> getKeyCalOrgIdValCostAccountIdMap() {
		return keyCalOrgIdValCostAccountIdMap;
	}

	public void setKeyCalOrgIdValCostAccountIdMap(Map<Long, Long> keyCalOrgIdValCostAccountIdMap) {
		this.keyCalOrgIdValCostAccountIdMap = keyCalOrgIdValCostAccountIdMap;
	}

	public Map<Long, Long> getKeyInvOrgIdValCalOrgIdMap() {
		return keyInvOrgIdValCalOrgIdMap;
	}

	public void setKeyInvOrgIdValCalOrgIdMap(Map<Long, Long> keyInvOrgIdValCalOrgIdMap) {
		this.keyInvOrgIdValCalOrgIdMap = keyInvOrgIdValCalOrgIdMap;
	}
	
	
	
}
