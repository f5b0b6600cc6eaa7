/*
 * Holds the mutable state of one difference-calculation run, shared by reference between the steps
 * that read and update it. It carries the input arguments, the check and cost-object counters, the
 * current round's material levels and caches, and the batch-size and switch settings, each with a
 * default. costobjectDiffCalcResultIdMap and matAuxptysMap are created with the context and have
 * getters only, so callers fill them in place. The other collections stay null until a setter
 * supplies them, so their readers depend on the setters having been called first.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.restore.DiffCalcTaskType;

public class DiffCalcContext {
	public static final int DEFAULT_AMT_PRECISION = 23;

	public static final int DEFAULT_AMT_SCALE = 10;
	/**
	 * Run parameters for the calculation; null until setInputArgs is called, and the getter
	 * returns the same object, so changes made through it are seen by every holder of this
	 * context.
	 */
	private DiffCalcDataArgs inputArgs;

	// 本回合处理的分层
	private List<List<MaterialCodeDto>> matLvlList = null;
	// 校验未通过个数
	private int checkNoPassCount;
	// 校验警告个数
	private int checkRemaindCount;
	// 成本对象个数
	private int totalCcCount;
	//失败成本对象个数
	private int failCcCount;
	// 校验规则
	private boolean calc = true;
	// 计算任务类型
	private DiffCalcTaskType taskType = DiffCalcTaskType.DiffCalc;
	// 计算方案id
	private Long taskConfigId;
	/**
	 * Loaded scheme record kept beside taskConfigId; the two setters are independent and do not
	 * keep the ID and the record in step, so callers set both.
	 */
	private DynamicObject taskConfig;
	//本回合缓存物料维度数据
	private DataSet cacheMaterialDs = null;
	//本回合允许分配的标准成本<成本中心+物料+核算维度, 组成部件标准成本>
	private Map<String, String> diffProAllocStdMap = null;
	//成本对象差异计算结果ID<成本对象ID,差异计算结果ID>
	private Map<Long, Long> costobjectDiffCalcResultIdMap = Maps.newHashMapWithExpectedSize(16);
	/**
	 * Each inner list is one group of component codes; null until setNestMatGroups is called.
	 */
	private List<List<String>> nestMatGroups;//本批次处理的组件分组列表
	//本回合检查、分配涉及的维度
	private Set<LevelMatCode> legalCheckLvlMats = null;
	// 本回合包含的层级辅助属性
	private Set<String> diffMatLvlDim = null;
	// <物料，辅助属性>
	private Map<Long, Set<Long>> matAuxptysMap = Maps.newHashMapWithExpectedSize(16);
	// 物料信息缓存
	private Map<String, MaterialCodeDto> materialCodeMap = null;
	// 计算执行分批大小
	private int batchExecuteSize = 5000;
	// 分配分批大小
	private int diffallocBatchSize = 40000;
	// 校验是否针对未审核单据
	private boolean diffCheckNotAudit = true;
	// 差异计算结果保存入库量阈值
	private int diffCalcResultBatchSize = 10000;
	// 是否添加分层  例外处理
	private boolean isAddSpecialLevel= false;
	// 是否启用差异校验
	private boolean isDiffCheck = false;
	// 查询amtEntryByCcId，qtyEntryByCcId(inQtyEntryByCcId) 生产订单用量限制
	private int diffAllocMatQuSize = 1000;
	// 默认不分批处理 false
	private boolean diffCostadjBatch = false;

	public DiffCalcDataArgs getInputArgs() {
		return inputArgs;
	}

	public void setInputArgs(DiffCalcDataArgs inputArgs) {
		this.inputArgs = inputArgs;
	}

	/**
	 * Returns DiffCalcTaskType.DiffCalc unless setTaskType has replaced it.
	 */
	public DiffCalcTaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(DiffCalcTaskType taskType) {
		this.taskType = taskType;
	}

	public int getCheckNoPassCount() {
		return checkNoPassCount;
	}

	public void setCheckNoPassCount(int checkNoPassCount) {
		this.checkNoPassCount = checkNoPassCount;
	}

	public int getCheckRemaindCount() {
		return checkRemaindCount;
	}

	public void setCheckRemaindCount(int checkRemaindCount) {
		this.checkRemaindCount = checkRemaindCount;
	}

	public Long getTaskConfigId() {
		return taskConfigId;
	}

	public void setTaskConfigId(Long taskConfigId) {
		this.taskConfigId = taskConfigId;
	}

	public DynamicObject getTaskConfig() {
		return taskConfig;
	}

	public void setTaskConfig(DynamicObject taskConfig) {
		this.taskConfig = taskConfig;
	}

	public int getTotalCcCount() {
		return totalCcCount;
	}

	public void setTotalCcCount(int totalCcCount) {
		this.totalCcCount = totalCcCount;
	}

	public int getFailCcCount() {
		return failCcCount;
	}

	public void setFailCcCount(int failCcCount) {
		this.failCcCount = failCcCount;
	}

	/**
	 * Starts true, so a context that never calls setCalc reports that calculation is on.
	 */
	public boolean isCalc() {
		return calc;
	}

	public void setCalc(boolean calc) {
		this.calc = calc;
	}

	public List<List<MaterialCodeDto>> getMatLvlList() {
		return matLvlList;
	}

	public void setMatLvlList(List<List<MaterialCodeDto>> matLvlList) {
		this.matLvlList = matLvlList;
	}

	public DataSet getCacheMaterialDs() {
		return cacheMaterialDs;
	}

	public void setCacheMaterialDs(DataSet cacheMaterialDs) {
		this.cacheMaterialDs = cacheMaterialDs;
	}

	public Map<String, String> getDiffProAllocStdMap() {
		return diffProAllocStdMap;
	}

	public void setDiffProAllocStdMap(Map<String, String> diffProAllocStdMap) {
		this.diffProAllocStdMap = diffProAllocStdMap;
	}

	/**
	 * Hands out the map itself, not a copy; callers record cost object ID to result ID pairs by
	 * putting into it, and because there is no setter the same map lasts for the context's
	 * lifetime.
	 */
	public Map<Long, Long> getCostobjectDiffCalcResultIdMap() {
		return costobjectDiffCalcResultIdMap;
	}

	public List<List<String>> getNestMatGroups() {
		return nestMatGroups;
	}

	public void setNestMatGroups(List<List<String>> nestMatGroups) {
		this.nestMatGroups = nestMatGroups;
	}

	public Set<LevelMatCode> getLegalCheckLvlMats() {
		return legalCheckLvlMats;
	}

	public void setLegalCheckLvlMats(Set<LevelMatCode> legalCheckLvlMats) {
		this.legalCheckLvlMats = legalCheckLvlMats;
	}

	/**
	 * 本回合分层中是否包含多个维度
	 */
	public boolean isContainsMaterialOtherDim() {
		// Needs setDiffMatLvlDim to have supplied a non-null set first, or size() throws
		// NullPointerException. Only two or more distinct dimensions count: an empty set or {"A"}
		// gives false, {"A","B"} gives true.
		if (diffMatLvlDim.size() > 1) {
			return true;
		}
		return false;
	}
	
	public Set<String> getDiffMatLvlDim() {
		return diffMatLvlDim;
	}

	public void setDiffMatLvlDim(Set<String> diffMatLvlDim) {
		// Any non-TreeSet is copied into a TreeSet, so dimensions iterate in natural string order
		// and later changes to the caller's set are not seen here; a TreeSet or null is stored as
		// given, so a passed TreeSet stays shared with the caller.
		if (diffMatLvlDim != null && !(diffMatLvlDim instanceof TreeSet)) {
			this.diffMatLvlDim = new TreeSet<String>(diffMatLvlDim);
		} else {
			this.diffMatLvlDim = diffMatLvlDim;
		}
	}

	/**
	 * Live map with no setter; callers add material ID to auxiliary-property ID sets directly.
	 */
	public Map<Long, Set<Long>> getMatAuxptysMap() {
		return matAuxptysMap;
	}

	public Map<String, MaterialCodeDto> getMaterialCodeMap() {
		return materialCodeMap;
	}

	public void setMaterialCodeMap(Map<String, MaterialCodeDto> materialCodeMap) {
		this.materialCodeMap = materialCodeMap;
	}

	/**
	 * Defaults to 5000 unless setBatchExecuteSize replaces it.
	 */
	public int getBatchExecuteSize() {
		return batchExecuteSize;
	}

	public void setBatchExecuteSize(int batchExecuteSize) {
		this.batchExecuteSize = batchExecuteSize;
	}

	/**
	 * Defaults to 40000, eight times the execution batch size.
	 */
	public int getDiffallocBatchSize() {
		return diffallocBatchSize;
	}

	public void setDiffallocBatchSize(int diffallocBatchSize) {
		this.diffallocBatchSize = diffallocBatchSize;
	}

	public boolean isDiffCheckNotAudit() {
		return diffCheckNotAudit;
	}

	public void setDiffCheckNotAudit(boolean diffCheckNotAudit) {
		this.diffCheckNotAudit = diffCheckNotAudit;
	}

	public int getDiffCalcResultBatchSize() {
		return diffCalcResultBatchSize;
	}

	public void setDiffCalcResultBatchSize(int diffCalcResultBatchSize) {
		this.diffCalcResultBatchSize = diffCalcResultBatchSize;
	}

	public boolean isAddSpecialLevel() {
		return isAddSpecialLevel;
	}

	public void setAddSpecialLevel(boolean isAddSpecialLevel) {
		this.isAddSpecialLevel = isAddSpecialLevel;
	}

	public boolean isDiffCheck() {
		return isDiffCheck;
	}

	public void setDiffCheck(boolean isDiffCheck) {
		this.isDiffCheck = isDiffCheck;
	}

	/**
	 * Defaults to 1000 unless setDiffAllocMatQuSize replaces it.
	 */
	public int getDiffAllocMatQuSize() {
		return diffAllocMatQuSize;
	}

	public void setDiffAllocMatQuSize(int diffAllocMatQuSize) {
		this.diffAllocMatQuSize = diffAllocMatQuSize;
	}

	/**
	 * Starts false, so unbatched handling is the default.
	 */
	public boolean isDiffCostadjBatch() {
		return diffCostadjBatch;
	}

	public void setDiffCostadjBatch(boolean diffCostadjBatch) {
		this.diffCostadjBatch = diffCostadjBatch;
	}

}
