/*
 * Holds the state that the steps of one cost calculation run share. That state covers the input
 * arguments, the task type and config id, the report type, legality-check counters and time, and
 * the batch position in concurrent mode. It also holds the result manager that batches hand their
 * results back to, plus per-run caches of resources and standard costs. filterBuilder and
 * logUniqueKey are fixed when the context is built, and the other fields are set by callers before
 * the steps read them. getOldVerInputArgs turns inputArgs into the older CalcDataArgs form, so
 * inputArgs must be set before it is called.
 */
package kd.macc.sca.mservice.costcalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 成本计算上下文：输入参数、任务类型及配置、检查结果计数、分批进度、缓存
 */
public class CostCalcContext {

    /**
     * Null until setInputArgs; getOldVerInputArgs dereferences it without a check.
     */
    private CostCalcArgs inputArgs;
    private CalcTaskType taskType;
    private Long taskConfigId;
    // 计算报告类型：1 期末计算，2 完工结算，3 自动完工结算
    private String reportType;

    /**
     * Counters start at 0 so the boxed getters return a number without any setter call;
     * calcCheckRemaindCount has no setter and only grows through setCalcCheckRemaindCountAdd.
     */
    private Integer checkNoPassCount = 0;
    private Integer checkRemaindCount = 0;
    private Integer calcCheckRemaindCount = 0;
    // 合法性检查耗时（秒）
    private Long cusmTimeForCheck = 0L;

    /**
     * Batch position for concurrent runs; both batch numbers stay 0 until set.
     */
    private boolean isConcurrency;
    private int currentBatch;
    private int totalBatch;
    private Set<Long> unAbsorbManuorgs = new HashSet<>();

    /**
     * Holds no state of its own, so one builder serves every step of the run.
     */
    private final CostCalcFilterBuilder filterBuilder = new CostCalcFilterBuilder();
    /**
     * Taken from System.nanoTime when the context is created and never changed, so all log lines
     * of one run share the key.
     */
    private final String logUniqueKey = "costcalc-" + System.nanoTime();

    // 按生产组织缓存的资源价目、材料标准成本
    private Map<String, Set<String>> allResMap;
    /**
     * Final and initially empty; callers fill it through getMatStdCosts instead of replacing it.
     */
    private final Map<String, Object> matStdCosts = new HashMap<>(16);
    // 本次计算的结果管理器，并行模式的各批把生成的计算结果交回这里
    private CostCalcResultManager resultManager;

    /**
     * 完工结算类（含自动结算、完工检查）返回 true，期末类返回 false
     */
    public boolean isFinishCalc() {
        // True for FinishCalc, RealtimeFinishCalc and FinishCalcCheck; false for both period-end
        // kinds and when taskType is still null.
        return taskType == CalcTaskType.FinishCalc || taskType == CalcTaskType.RealtimeFinishCalc
                || taskType == CalcTaskType.FinishCalcCheck;
    }

    /**
     * 旧版本的参数格式：在产品计算步骤的参数和结果页面参数
     */
    public CalcDataArgs getOldVerInputArgs() {
        // Builds a new CalcDataArgs on each call from inputArgs' current values, so later changes
        // to inputArgs don't reach a copy already handed out.
        CalcDataArgs args = new CalcDataArgs();
        args.setOrgId(inputArgs.getOrgId());
        args.setCostAcctId(inputArgs.getCostAccountId());
        args.setPeriodId(inputArgs.getPeriodId());
        args.setCurrencyId(inputArgs.getCurrencyId());
        args.setCalcReportId(inputArgs.getCalcReportId());
        args.setStartDate(inputArgs.getStartDate());
        args.setEndDate(inputArgs.getEndDate());
        args.setMatCalType(inputArgs.getMatCalType());
        args.setMfgCalType(inputArgs.getMfgCalType());
        args.setManuOrgIds(inputArgs.getManuOrgIds());
        // Cost centers are copied only when there are some, so an empty or null list leaves
        // CalcDataArgs' own default in place.
        if (inputArgs.getCostCenterIds() != null && !inputArgs.getCostCenterIds().isEmpty()) {
            args.setCostCenterIds(inputArgs.getCostCenterIds());
        }
        // The cost object ids go into a new HashSet, so changes to the returned args don't touch
        // inputArgs; a null id collection fails here with NullPointerException.
        args.setCostObjects(new HashSet<>(inputArgs.getCostObjectIds()));
        return args;
    }

    /**
     * Adds one through unboxing and reboxing of the Integer field.
     */
    public void setCalcCheckRemaindCountAdd() {
        calcCheckRemaindCount++;
    }

    public CostCalcResultManager getResultManager() {
        return resultManager;
    }

    public void setResultManager(CostCalcResultManager resultManager) {
        this.resultManager = resultManager;
    }

    public CostCalcArgs getInputArgs() {
        return inputArgs;
    }

    public void setInputArgs(CostCalcArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public CalcTaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(CalcTaskType taskType) {
        this.taskType = taskType;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public Integer getCalcCheckRemaindCount() {
        return calcCheckRemaindCount;
    }

    public Long getCusmTimeForCheck() {
        return cusmTimeForCheck;
    }

    public void setCusmTimeForCheck(Long cusmTimeForCheck) {
        this.cusmTimeForCheck = cusmTimeForCheck;
    }

    public boolean getIsConcurrency() {
        return isConcurrency;
    }

    public void setIsConcurrency(boolean isConcurrency) {
        this.isConcurrency = isConcurrency;
    }

    public int getCurrentBatch() {
        return currentBatch;
    }

    public void setCurrentBatch(int currentBatch) {
        this.currentBatch = currentBatch;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public void setUnAbsorbManuorgs(Set<Long> unAbsorbManuorgs) {
        this.unAbsorbManuorgs = unAbsorbManuorgs;
    }

    public CostCalcFilterBuilder getFilterBuilder() {
        return filterBuilder;
    }

    public String getLogUniqueKey() {
        return logUniqueKey;
    }

    public Map<String, Set<String>> getAllResMap() {
        return allResMap;
    }

    public void setAllResMap(Map<String, Set<String>> allResMap) {
        this.allResMap = allResMap;
    }

    public Map<String, Object> getMatStdCosts() {
        return matStdCosts;
    }
}
