/*
 * Carries the fixed parameters of a difference-calculation request: organization, cost account,
 * periods, dates, currency, precisions, status, report and task IDs and feature switches. It is
 * Serializable, so it can be written out as one object. Two members compute values instead of
 * returning fields: isSpecifyMatCalc tells whether a material restriction was given, and
 * getLogUniqueKey builds a log key from the calculation report ID. Several fields start with
 * defaults, such as the element IDs, an empty check-item list and an empty cost-object set; the
 * rest stay null or zero until set.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.utils.CadEmptyUtils;

public class DiffCalcDataArgs implements Serializable{
	/**
	 * Kept at 1 so that serialized forms are matched by this fixed value and not by one computed
	 * from the class layout.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 控制检查的方式
	 * 0：允许计算提示
	 * 1：不允许计算提示
	 */
	private int checkWay;
	private Long orgId;//核算组织
	private Long costaccountId ;//成本域
	private Long periodId;//会计期间
	private Long prePeriodId;//上期间

	private Date startDate;//开始日期
	private Date endDate;//结束日期
	private Long currencyId;//本位币

	/**
	 * A primitive int, so it reads 0 until setAmtPrecision is called; the same holds for
	 * pricePrecision.
	 */
	private int amtPrecision;//金额精度
	private int pricePrecision ;//单价精度
	
	private String status;//单据状态  A：计算前检查，B：概况检查，C：计算，D：调整，E：报告
	
	private boolean validitycheck = false;//是否必须校验
	
	private boolean domatcoll;//是否采集组件数据
	private boolean parallel;//是否启用并行计算
	
	private Long checkResultId;//检查结果 id
	
	private Long checkReportId;//概况查看 id
	
	private Long calcReportId;//差异分配报告Id
	
	private Long taskRecordId;//差异分配启动任务Id(工作流)
	
	/**
	 * Starts as an empty list; the getter returns this list itself, so callers can add items in
	 * place, while the setter replaces it and may leave it null.
	 */
	private List<Long> checkItemList = new ArrayList<>(10);
	
	private String debugColName;
    private String debugColValue;
    
    private String appNum;
    
    //默认要素/默认子要素
    private Long defElementId = 773126985240072192L;//culaccounting costelement 原材料
    private Long defSubElementId = 773175233367685120L;//culaccounting costelementsub 原材料 两端都存在的数据	
    /**
     * Package-private and null until setManuorgToCosttypeMap stores a map.
     */
    Map<Long, Long> manuorgToCosttypeMap = null;//工厂对应的制造费用要素 缓存
    
    private boolean enableFactory = false;//启用了工厂
    
    /**
     * Reads 0 until setTaskEntryId is called.
     */
    private long taskEntryId = 0L;
    
    //只针对本组织物料进行后调
    private Set<String> specifyMatIds;
    
    // 产品类型分配失败成本对象ID，供联产品计算类型，规格分配逻辑使用
    private Set<Long> unAllocDiffCostobjectIds =Sets.newHashSet();

    /**
     * Adds no logic; the field initializers above supply all defaults.
     */
    public DiffCalcDataArgs() {
		super();
	}
	

	public boolean isSpecifyMatCalc() {
		// Returns the negation of CadEmptyUtils.isEmpty on specifyMatIds, so the result follows
		// that utility's rules for an empty or unset set.
		if (!CadEmptyUtils.isEmpty(this.specifyMatIds)) {
			return true;
		}
		return false;
	}

	public long getTaskEntryId() {
		return taskEntryId;
	}


	public void setTaskEntryId(long taskEntryId) {
		this.taskEntryId = taskEntryId;
	}


	public int getCheckWay() {
		return checkWay;
	}


	public void setCheckWay(int checkWay) {
		this.checkWay = checkWay;
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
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

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}


	public int getAmtPrecision() {
		return amtPrecision;
	}


	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}


	public int getPricePrecision() {
		return pricePrecision;
	}


	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}


	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public boolean getValiditycheck() {
		return validitycheck;
	}


	public void setValiditycheck(boolean validitycheck) {
		this.validitycheck = validitycheck;
	}


	public boolean getDomatcoll() {
		return domatcoll;
	}


	public void setDomatcoll(boolean domatcoll) {
		this.domatcoll = domatcoll;
	}


	public boolean getParallel() {
		return parallel;
	}


	public void setParallel(boolean parallel) {
		this.parallel = parallel;
	}
	
	
	public Long getCheckResultId() {
		return checkResultId;
	}


	public void setCheckResultId(Long checkResultId) {
		this.checkResultId = checkResultId;
	}


	public Long getCalcReportId() {
		return calcReportId;
	}


	public void setCalcReportId(Long calcReportId) {
		this.calcReportId = calcReportId;
	}


	public Long getTaskRecordId() {
		return taskRecordId;
	}


	public void setTaskRecordId(Long taskRecordId) {
		this.taskRecordId = taskRecordId;
	}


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


	public Long getCheckReportId() {
		return checkReportId;
	}


	public void setCheckReportId(Long checkReportId) {
		this.checkReportId = checkReportId;
	}


	/**
	 * The same list the field holds, not a copy.
	 */
	public List<Long> getCheckItemList() {
		return checkItemList;
	}


	public void setCheckItemList(List<Long> checkItemList) {
		this.checkItemList = checkItemList;
	}


	public String getAppNum() {
		return appNum;
	}


	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}


	public String getLogUniqueKey() {
		// Turns the calculation report ID into text, for example 123 gives "123"; with no report
		// ID it returns a single space, so the key is never null.
		if (this.getCalcReportId() != null) {
			return String.valueOf(this.getCalcReportId());
		}else {
			return " ";
		}
	}


	public Long getDefElementId() {
		return defElementId;
	}


	public void setDefElementId(Long defElementId) {
		this.defElementId = defElementId;
	}


	public Long getDefSubElementId() {
		return defSubElementId;
	}


	public void setDefSubElementId(Long defSubElementId) {
		this.defSubElementId = defSubElementId;
	}


	public boolean isEnableFactory() {
		return enableFactory;
	}


	public void setEnableFactory(boolean enableFactory) {
		this.enableFactory = enableFactory;
	}


	public Map<Long, Long> getManuorgToCosttypeMap() {
		return manuorgToCosttypeMap;
	}


	public void setManuorgToCosttypeMap(Map<Long, Long> manuorgToCosttypeMap) {
		this.manuorgToCosttypeMap = manuorgToCosttypeMap;
	}


	public Set<String> getSpecifyMatIds() {
		return specifyMatIds;
	}


	public void setSpecifyMatIds(Set<String> specifyMatIds) {
		this.specifyMatIds = specifyMatIds;
	}


	/**
	 * Starts as an empty HashSet from Guava's Sets.newHashSet; the getter returns that set itself
	 * so callers can add to it, while the setter may replace it, even with null.
	 */
	public Set<Long> getUnAllocDiffCostobjectIds() {
		return unAllocDiffCostobjectIds;
	}


	public void setUnAllocDiffCostobjectIds(Set<Long> unAllocDiffCostobjectIds) {
		this.unAllocDiffCostobjectIds = unAllocDiffCostobjectIds;
	}


}
