/*
 * Connects the difference allocation run to the inventory accounting remote services and to local
 * bill data. Before a rerun it deletes earlier standard cost difference bills, either through
 * unaudit and delete operations or by direct SQL. It then asks the remote side to recompute
 * balances and purchase differences. It sends allocation parameters to the remote DiffAllocService
 * and writes difference bills out. The write-out runs either in one call or as background jobs,
 * whose inputs are staged in sca_parparam and polled in sch_task until every job reaches a
 * terminal status. It also derives the material dimension columns for allocation from an org
 * parameter and builds aliased select fields from entity metadata.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CommonUtils;

/**
 * Static helper with no instance state; each method works only from its arguments, the constants
 * below and remote or database calls.
 */
public class CalServiceHelper {

    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);
    /**
     * Prefix for the algo keys passed to queryDataSet; each query appends its own suffix, e.g.
     * "DiffCalc-costadjustbill1", so the keys stay distinct.
     */
    private static final String ALGOKEY_PRE = "DiffCalc-";
    /**
     * Fallback used by getDiffAllocDimConfig when the org parameter is empty; "calorg" is not in
     * DIFFMATERIAL_DIM_COLS, so with this default getDiffMaterialCalcDim yields only {material}.
     */
    public static final String DEFAULT_DIFFCOL = "calorg";
    /**
     * Entity number of the accounting run parameter table, whose rows are read by matching the key
     * and value columns.
     */
    public static final String CAL_DBPARAM = "cal_dbparam";
    /**
     * Whitelist applied by getDiffMaterialCalcDim through retainAll; any configured dimension not
     * listed here is dropped.
     */
    public static final String DIFFMATERIAL_DIM_COLS[] = new String[]{"material", "auxpty", "configuredcode", "tracknumber", "project", "lot"};
    /**
     * Same material columns as DIFFMATERIAL_DIM_COLS with matversion added after material.
     */
    public static final String DIFFMATERIAL_COLS[] = new String[]{"material", "matversion", "auxpty", "configuredcode", "tracknumber", "project", "lot"};
    /**
     * Terminal sch_task statuses; transOutBillByTask treats a job in any of these states as
     * finished, whether it succeeded or not. The set is filled by an instance initializer of an
     * anonymous subclass, which is why it declares its own serialVersionUID.
     */
    private static final Set<String> completedTaskStatus = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
    };

    /**
     * Reads the enable_bizgroup_model row from the cache and uses only the first entry of the
     * returned map. It returns true only when the value text parses as true, ignoring case; a
     * missing row, an empty map or a null object gives false.
     */
    public static boolean isBizGroupModel() {
        // 获取成本核算组织运行参数
        QFilter filter = new QFilter("key", "=", "enable_bizgroup_model");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(CAL_DBPARAM, filter.toArray());
        if (null != map && !map.isEmpty()) {
            DynamicObject paramInfo = map.values().iterator().next();
            if (paramInfo == null)
                return false;
            return Boolean.parseBoolean(paramInfo.getString("value"));
        }
        return false;
    }

    // 检查是否生成集团调整单
    public static boolean isGroupDiffBill() {
        // Unlike isBizGroupModel, this queries the table directly and matches the stored text
        // "true" inside the filter instead of parsing it, so it answers with a plain existence
        // check.
        QFilter filter = new QFilter("key", "=", "isgroupdiffbill");
        filter.and("value", "=", "true");
        return QueryServiceHelper.exists(CAL_DBPARAM, filter.toArray());
    }


    /**
     * 中间表差异分摊结果写入核算系统调整单后，删除核算系统的调整单
     *
     * @param args 所有计算参数
     */
    public static void deleteCalDiffBillsV2(DiffCalcDataArgs args, Set<Long> allCalcMat) {
        // The account is always sent. The materials key is added only for specified-material
        // calculation, so otherwise the remote deleteDiffBill receives the account alone.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(10);
        param.put("costaccount", args.getCostaccountId());
        if (args.isSpecifyMatCalc()) {
            param.put("materials", allCalcMat);
        }

        try {
            // On any failure the cause is wrapped in a KDBizException with code "cal". The message
            // of a KDBizException cause is kept; other causes get the localized generic text.
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "deleteDiffBill", new Object[]{param});
        } catch (Exception e) {
            String errorMsg = (ResManager.loadKDString("调用存货核算微服务deleteDiffBill的deleteDiffBill方法失败。", "CalServiceHelper_8", "macc-sca-algox", new Object[0]));
            if (e instanceof KDBizException) {
                errorMsg = e.getMessage();
            }
            logger.error("调用存货核算微服务DiffAllocService的deleteDiffBill方法失败。", e);
            ErrorCode errorCode = new ErrorCode("cal", errorMsg);
            throw new KDBizException(e, errorCode);
        }
    }

    /**
     * 中间表差异分摊结果写入核算系统调整单后，删除核算系统的调整单
     *
     * @param args 所有计算参数
     */
    public static void deleteCalDiffBills(DiffCalcDataArgs args, Collection<MaterialCodeDto> allmats, Set<Long> allCalcMat, Set<String> diffMatLvlDim, Map<Long, Set<Long>> matAuxptysMap) {
        // Deletes the difference bills produced earlier for this period and account, then restores
        // balances. Direct cost adjustment bills always go through unaudit and delete. Material
        // adjustment bills take one of two paths, chosen by the remote isNewPeriodBal flag.
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();
        // 删除中间表生成的调整单，以及调整单后续单据
        Set<Long> materialids = new HashSet<>(16);
        // 0L is seeded so the material set is never empty; the recalc methods return early on an
        // empty set, so this keeps their calls from being skipped.
        materialids.add(0L);
        materialids.addAll(allCalcMat);
        // Only bills of source type D, booked between the run's start and end dates, that are not
        // vouchered and are neither charge-off bills nor charged off, qualify.
        QFilter filter = new QFilter("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        filter.and("isvoucher", "=", "0");
        filter.and("ischargeoffed", "=", Boolean.FALSE);
        filter.and("ischargeoff", "=", Boolean.FALSE);
        if (args.isSpecifyMatCalc()) {
            // 删除编辑部分物料对应的调整单
            filter.and("entryentity.material.id", "in", allCalcMat);
        }
        String selectField = "id,entryentity.material.id as material,entryentity.accounttype as accounttype";
        if (args.isSpecifyMatCalc()) {
            // The extra entry dimension columns are needed by joinDimMatDsToFilterDs below to keep
            // only rows whose dimension combination belongs to the selected materials.
            selectField = selectField + ",entryentity.assist auxpty,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.lot lot,entryentity.project project ";
        }
        // The select reads entry fields, so the DataSet has one row per bill entry; a bill with
        // several entries adds its id to the lists below more than once.
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill", "cal_stdcostdiffbill", selectField, new QFilter[]{filter}, null);
        if (args.isSpecifyMatCalc()) {
            DataSet matDimDs = null;
            // When auxpty is an allocation dimension, the auxiliary property values from
            // matAuxptysMap are folded into the material dimension set used for the join.
            if (diffMatLvlDim.contains("auxpty")) {
                matDimDs = DiffCalcHelper.getDimMatAndDealAuxptyDsFromLvl(allmats, matAuxptysMap);
            } else {
                matDimDs = DiffCalcHelper.getDimMatDsFromLvl(allmats);
            }
            bills = DiffCalcHelper.joinDimMatDsToFilterDs(bills, matDimDs, diffMatLvlDim);
        }
        // 物料金额调整单
        List<Long> billids = new ArrayList<>(16);
        // 成本直接调整单
        List<Long> actCostBillIds = new ArrayList<>(16);
        for (Row bill : bills) {
            // Entries with account type D are material amount adjustments; every other value, null
            // included, is treated as a direct cost adjustment.
            if ("D".equals(bill.getString("accounttype"))) {
                //物料调整
                billids.add(bill.getLong("id"));
                materialids.add(bill.getLong("material"));
            } else {
                //成本直接调整
                actCostBillIds.add(bill.getLong("id"));
            }
        }

        // Direct cost adjustment bills are handled the same way in both balance modes, before the
        // mode is checked.
        deleteActAdjustBill(actCostBillIds);

        // 删除存货核算的问题
        boolean isNewPeriodBal = (boolean) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBalanceService", "isNewPeriodBal", null);
        if (isNewPeriodBal) {
            // New balance mode removes the material bills through operations, and this method
            // makes no recalc call on that path.
            deleteNewBalaActAdjustBill(billids);
        } else {
            // 删除存货核算的问题
            deleteAdjBillBySql(billids);

            // 重算科目余额表业务结余数据
            if (args.isSpecifyMatCalc()) {
                // 指定物料核算时只重算指定物料
                recalPurDiffBatch(costAccountId, periodId, allCalcMat);
                recalCalcBalanceBatch(costAccountId, periodId, allCalcMat, args.getParallel());
            } else {
                // Here the set holds 0L, allCalcMat and every material found on a type D bill,
                // e.g. {0, 11, 12} when bills touch material 12 and allCalcMat is {11}.
                recalPurDiffBatch(costAccountId, periodId, materialids);
                recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());
            }

        }
    }

    /**
     * 批量删除成本直接调整单
     *
     * @param auditBillIds 待删除的单据id
     */
    private static void deleteActAdjustBill(List<Long> auditBillIds) {
        // Audited bills (status C) must be unaudited before they can be deleted, so audited and
        // other bills are queried and handled separately.
        if (CadEmptyUtils.isEmpty(auditBillIds)) {
            return;
        }

        // 处理已审核单据
        QFilter filter = new QFilter("id", "in", auditBillIds);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill1", "cal_stdcostdiffbill", "id", new QFilter[]{filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }

        //反审核
        OperateOption option = OperateOption.create();
        // These option variables are set once and shared by every unaudit batch below.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");

        // Unaudit runs in batches of at most 2000 ids, e.g. 4500 audited bills make three calls of
        // 2000, 2000 and 500.
        Lists.partition(auditBills, 2000).forEach(list -> {
            long beginTime = System.currentTimeMillis();

            OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", list.toArray(), option);
            List<Object> idList = operResult.getSuccessPkIds();
            // Bills are deleted only when the whole batch reports success. If any bill in the
            // batch fails, none of its ids are deleted here; the errors are logged and the loop
            // goes on without throwing.
            if (operResult.isSuccess()) {
                QFilter deleFilter1 = new QFilter("id", "in", idList);
                DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter1.toArray());
            } else {
                if (operResult.getAllErrorOrValidateInfo() != null && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                    List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                    for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                        errors.add(operatorInfo.getMessage());
                    }
                    logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:" + errors.toString());
                }
            }
            long endTime = System.currentTimeMillis();
            logger.info("--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList size:" + list.size());
            logger.info("--------------ServiceHelper.deleteActAdjustBill->delete lot adjBillList time:" + (endTime - beginTime));
        });


        // 处理未审核的单据
        QFilter filter11 = new QFilter("id", "in", auditBillIds);
        filter11.and("billstatus", "!=", "C");
        DataSet deleteBills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill2", "cal_stdcostdiffbill", "id", new QFilter[]{filter11}, null);
        List<Long> deleteBillIds = new ArrayList<>(16);
        for (Row deletebill : deleteBills) {
            deleteBillIds.add(deletebill.getLong("id"));
        }
        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
    }

    /**
     * Deletes bills, entries and entry details with SQL on the accounting database route, in
     * batches of 5000 ids. An empty list makes no batches and runs no statement.
     */
    public static void deleteAdjBillBySql(List<Long> adjBillIds) {
        logger.info("--------------ServiceHelper.deleteAdjBillBySql >delete all adjBillsList size:{}", adjBillIds.size());
        // One builder is shared by the sequential batches and cleared at the start of each.
        StringBuilder billIds = new StringBuilder();

        Lists.partition(adjBillIds, 5000).forEach(list -> {
            long beginTime = System.currentTimeMillis();
            billIds.setLength(0);
            for (Long billId : list) {
                // Each id is written with a leading comma, and substring(1) drops the first one,
                // e.g. ids 5 and 7 give ",5,7" and then "5,7". The ids are Long values, so the
                // text holds only numbers.
                billIds.append(",").append(billId);
            }

            // 删除
            String deleBillDetailSql = "delete from t_cal_costadjust_detail where fentryid in ( select fentryid from t_cal_costadjustbillentry where fid in ( " + billIds.substring(1) + "))";
            String deleBillEntrySql = " delete from t_cal_costadjustbillentry where fid in (" + billIds.substring(1) + ")";
            String deleBillSql = "delete from t_cal_costadjustbill where fid in (" + billIds.substring(1) + ")";
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillDetailSql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillEntrySql);
            DB.execute(CommonUtils.getCalDBRouteKey(), deleBillSql);

            long endTime = System.currentTimeMillis();
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList size:{}", list.size());
            logger.info("--------------ServiceHelper.deleteAdjBillBySql ->delete lot adjBillList time:{}", endTime - beginTime);
        });
    }

    /**
     * 新科目余额表模式删除生成的物料调整单
     *
     * @param billids 待删除的单据id
     */
    private static void deleteNewBalaActAdjustBill(List<Long> billids) {
        // 处理已审核单据
        QFilter filter = new QFilter("id", "in", billids);
        filter.and("billstatus", "=", "C");
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill3", "cal_stdcostdiffbill", "id", new QFilter[]{filter}, null);
        List<Long> auditBills = new ArrayList<>(16);
        for (Row bill : bills) {
            auditBills.add(bill.getLong("id"));
        }

        //反审核
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");

        // Bills are only unaudited here. Removal comes from the later query, which selects the ids
        // whose status is no longer C; a failing batch is only logged.
        Lists.partition(auditBills, 2000).forEach(list -> {
            OperationResult operResult = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", list.toArray(), option);
            if (!operResult.isSuccess()) {
                if (operResult.getAllErrorOrValidateInfo() != null && !operResult.getAllErrorOrValidateInfo().isEmpty()) {
                    List<String> errors = new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                    for (IOperateInfo operatorInfo : operResult.getAllErrorOrValidateInfo()) {
                        errors.add(operatorInfo.getMessage());
                    }
                    logger.error("----------ServiceHelper.deleteActAdjustBill->delete fail:{}", errors.toString());
                }
            }
        });

        // 处理未审核的单据
        QFilter filter11 = new QFilter("id", "in", billids);
        filter11.and("billstatus", "!=", "C");
        DataSet deleteBills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjustbill4", "cal_stdcostdiffbill", "id", new QFilter[]{filter11}, null);
        List<Long> deleteBillIds = new ArrayList<>(16);
        for (Row deletebill : deleteBills) {
            deleteBillIds.add(deletebill.getLong("id"));
        }
        // The gap between the two logged counts is the number of bills still audited after the
        // unaudit step.
        logger.info("----------ServiceHelper.deleteActAdjustBill->billSize:{},delete Size:{}", billids.size(), deleteBillIds.size());

        QFilter deleFilter = new QFilter("id", "in", deleteBillIds);
        DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
    }

    /**
     * 刷新账簿组关系
     *
     * @param args 所有计算参数
     */
    public static void refreshGroupRecord(DiffCalcDataArgs args) {
        // Sends a one-element set holding the current account. Errors are logged at info and
        // swallowed, except the "refresActGroupRunning" code, which is rethrown with a localized
        // message asking the user to run the calculation later.
        try {
            HashSet<Long> costAccounts = new HashSet<Long>();
            costAccounts.add(args.getCostaccountId());
            DispatchServiceHelper.invokeBizService("fi", "calx", "RefreshGroupRecordService", "refreshGroupRecord", new Object[]{costAccounts});

        } catch (Exception e) {
            logger.info("差异分摊调用刷新账簿级成组关系错误:", e);
            if (e instanceof KDBizException && "refresActGroupRunning".equals(((KDBizException) e).getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("正在刷新账簿级成组关系，请稍后执行计算。", "CalServiceHelper_0", "macc-sca-algox", new Object[0]));
            }
        }

    }

    /**
     * 重算采购差异
     *
     * @param costAccountId 成本账簿
     * @param periodId      期间
     * @param matIds        物料范围
     */
    public static void recalPurDiffBatch(Long costAccountId, Long periodId, Set<Long> matIds) {
        // Returns without a call for a zero account or period id or an empty or null material set.
        // A null id would instead fail on unboxing in the == 0L comparison.
        if (costAccountId == 0L || periodId == 0L || matIds == null || matIds.isEmpty()) {
            return;
        }

        // 指定物料重算采购订单入库差异
        try {
            // Remote failures are logged and rethrown as a KDBizException with code "cal" and
            // localized text.
            DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalPurDiffBatch", new Object[]{costAccountId, periodId, matIds});
        } catch (Exception e) {
            logger.error("调用存货核算微服务ReCalcBalance的recalPurDiffBatch方法失败。", e);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务recalPurDiffBatch的recalPurDiffBatch方法失败。", "CalServiceHelper_1", "macc-sca-algox", new Object[0]));
            throw new KDBizException(e, errorCode);
        }
    }

    /**
     * 重算科目余额表
     *
     * @param costAccountId 成本账簿
     * @param periodId      期间
     * @param matIds        物料范围
     * @param parallel      是否并行
     */
    public static void recalCalcBalanceBatch(Long costAccountId, Long periodId, Set<Long> matIds, boolean parallel) {
        // Same guard as recalPurDiffBatch. The parallel flag chooses the remote
        // recalCalcBalanceByTask method or recalCalcBalanceBatch, with identical arguments.
        if (costAccountId == 0L || periodId == 0L || matIds == null || matIds.isEmpty()) {
            return;
        }
        try {
            if (parallel) {
                DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalCalcBalanceByTask", new Object[]{costAccountId, periodId, matIds});
            } else {
                DispatchServiceHelper.invokeBizService("fi", "calx", "ReCalcBalance", "recalCalcBalanceBatch", new Object[]{costAccountId, periodId, matIds});
            }
        } catch (Exception e) {
            logger.error("调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。", e);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务ReCalcBalance的recalCalcBalanceBatch方法失败。", "CalServiceHelper_2", "macc-sca-algox", new Object[0]));
            throw new KDBizException(e, errorCode);
        }
    }

    /**
     * 传递全部物料分摊参数到cal中的差异分摊微服务。指定物料核算中一次性写入全部物料
     * @param args 所有计算参数
     * @param allMatIds 要从计算结果表读取数据的物料
     * @param isLastLevel 是否是分摊的最后一层
     */
    @SuppressWarnings("unchecked")
    public static void putAllMatAllocToCal(DiffCalcDataArgs args, Set<Long> allMatIds, boolean isLastLevel) {

        //通用参数
        Map<String, Object> commonParam = new HashMap<>();
        // Matconditiontype B together with isFirstStep true distinguishes this call from the
        // current-material calls, which send A and false.
        commonParam.put("allocmodel", "A"); //分摊模式A数量分摊
        commonParam.put("carryrule", "A"); // 进位规则
        commonParam.put("iswriterpt", true); // 写入报表
        commonParam.put("iswriteerrrpt", false); // 写入错误报表
        commonParam.put("matconditiontype", "B"); // 分摊物料类型,全部物料B，非编辑物料A
        commonParam.put("runjob", false); // 提交job
        commonParam.put("isFirstStep", true); // 写入中间表
        // isParallel mirrors the run's parallel flag.
        if(args.getParallel()){
            commonParam.put("isParallel", true); // 异步并行
        } else {
            commonParam.put("isParallel", false);
        }
        commonParam.put("isLastLevel", isLastLevel);
        //个性化参数，核算组织与物料id
        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        // A single business parameter entry is sent, carrying the account and every material id.
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", allMatIds);
        bizParamList.add(bizParam);

        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[]{commonParam, bizParamList});
            // Only the common parameters are logged on success, not the material list.
            logger.info("调用存货核算微服务DiffAllocService的diffAlloc方法成功。{}", commonParam.toString());

        } catch (Exception ex) {
            logger.error("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode);
        }

    }

    /**
     * 传递全部物料分摊参数到cal中的差异分摊微服务。指定物料核算中一次性写入全部物料
     * @param args 所有计算参数
     * @param allMatIds 要从计算结果表读取数据的物料
     * @param isLastLevel 是否是分摊的最后一层
     */
    @SuppressWarnings("unchecked")
    public static void putAllMatAllocToCalV2(DiffCalcDataArgs args, List<Map<String, Object>> allMatIds, boolean isLastLevel) {

        //通用参数
        Map<String, Object> commonParam = new HashMap<>();
        // Same parameters as putAllMatAllocToCal. This version sends materials as a list of maps
        // and calls diffAllocForCal, with its own error text key.
        commonParam.put("allocmodel", "A"); //分摊模式A数量分摊
        commonParam.put("carryrule", "A"); // 进位规则
        commonParam.put("iswriterpt", true); // 写入报表
        commonParam.put("iswriteerrrpt", false); // 写入错误报表
        commonParam.put("matconditiontype", "B"); // 分摊物料类型,全部物料B，非编辑物料A
        commonParam.put("runjob", false); // 提交job
        commonParam.put("isFirstStep", true); // 写入中间表
        if(args.getParallel()){
            commonParam.put("isParallel", true); // 异步并行
        } else {
            commonParam.put("isParallel", false);
        }
        commonParam.put("isLastLevel", isLastLevel);
        //个性化参数，核算组织与物料id
        List<Map<String, Object>> bizParamList = new ArrayList<>(16);
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        // The list of maps goes under the same "materials" key used for the id set in
        // putAllMatAllocToCal.
        bizParam.put("materials", allMatIds);
        bizParamList.add(bizParam);

        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAllocForCal", new Object[]{commonParam, bizParamList});
            logger.info("调用存货核算微服务DiffAllocService的diffAllocForCal方法成功。{}", commonParam.toString());

        } catch (Exception ex) {
            logger.error("调用存货核算微服务DiffAllocService的diffAllocForCal方法失败。", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAllocForCal方法失败。", "CalServiceHelper_9", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode);
        }

    }


    /**
     * 传递非编辑物料分摊参数到cal中的差异分摊微服务
     * @param args 所有计算参数
     * @param curMatIds 非编辑物料
     * @param nestMatGroups 套件物料组:嵌套物料id集合分组列表，如[[1,2],[1,4,5],[4,6]]
     * @param isLastLevel 是否是分摊的最后一层
     * @param reworkAndNestMatFactMap 重工与套件物料产量数据
     */
    @SuppressWarnings("unchecked")
    public static void putCurrMatAllocToCal(DiffCalcDataArgs args, Set<Long> curMatIds, List<List<Long>> nestMatGroups, boolean isLastLevel, List<Map<String, Object>> reworkAndNestMatFactMap) {

        // With no materials this method makes no remote call at all; putCurrMatAllocToCalV2
        // instead sends a placeholder.
        if(CadEmptyUtils.isEmpty(curMatIds)){
            return;
        }

        //通用参数
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A"); //分摊模式A数量分摊
        commonParam.put("carryrule", "A"); // 进位规则
        commonParam.put("iswriterpt", true); // 写入报表
        commonParam.put("iswriteerrrpt", false); // 写入错误报表
        // Type A and isFirstStep false mark a pass over the current materials' calculation
        // results, as opposed to the all-material pass.
        commonParam.put("matconditiontype", "A"); // 分摊物料类型,全部物料B，非编辑物料A
        commonParam.put("runjob", false); // 提交job
        commonParam.put("isFirstStep", false); // 计算结果
        if(args.getParallel()  ){
            commonParam.put("isParallel", true); // 异步并行
        } else {
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel", isLastLevel);
        logger.info("ServiceHelper传递的isLastLevel：" + isLastLevel);

        //个性化参数，核算组织与物料id
        List<Map<String, Object>> bizParamList =new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", curMatIds);
        // Tells the remote side whether the run is a specified-material calculation.
        bizParam.put("isDesignatedMat", args.isSpecifyMatCalc());
        bizParam.put("finishedQtyInfoList", reworkAndNestMatFactMap);

        // Each non-empty group is turned into a set, which drops duplicates, and empty groups are
        // skipped, e.g. [[1,2,2],[],[4]] becomes [{1,2},{4}]. With null or empty input an empty
        // list is still sent under circlemats.
        List<Set<Long>> nestMatGroupParams = new ArrayList<>();
        if(!CadEmptyUtils.isEmpty(nestMatGroups) ){
            for(List<Long> nestMatGroup : nestMatGroups){
                if(!nestMatGroup.isEmpty()) {
                    Set<Long> nestMatGroupParam = Sets.newHashSetWithExpectedSize(nestMatGroup.size());
                    nestMatGroupParam.addAll(nestMatGroup);
                    nestMatGroupParams.add(nestMatGroupParam);
                }
            }
        }
        bizParam.put("circlemats", nestMatGroupParams);
        bizParamList.add(bizParam);

        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[]{commonParam, bizParamList});
        } catch (Exception ex) {
            logger.error("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode);
        }

    }

    /**
     * 传递非编辑物料分摊参数到cal中的差异分摊微服务
     * @param args 所有计算参数
     * @param curMatIds 非编辑物料
     * @param nestMatGroups 套件物料组
     * @param isLastLevel 是否是分摊的最后一层
     * @param reworkAndNestMatFactMap 重工与套件物料产量数据
     */
    @SuppressWarnings("unchecked")
    public static void putCurrMatAllocToCalV2(DiffCalcDataArgs args, List<Map<String, Object>> curMatIds,
                                              List<List<Map<String, Object>>> nestMatGroups, boolean isLastLevel,
                                              List<Map<String, Object>> reworkAndNestMatFactMap) {

        // 没有物料时放入占位物料
        if (CadEmptyUtils.isEmpty(curMatIds)) {
            // An empty material list gets one placeholder entry with material 1 so the remote call
            // still runs. This adds to the caller's list in place.
            Map<String, Object> matParamMap = Maps.newHashMapWithExpectedSize(2);
            matParamMap.put("material", 1L);
            curMatIds.add(matParamMap);
        }


        //通用参数
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("allocmodel", "A"); //分摊模式A数量分摊
        commonParam.put("carryrule", "A"); // 进位规则
        commonParam.put("iswriterpt", true); // 写入报表
        commonParam.put("iswriteerrrpt", false); // 写入错误报表
        commonParam.put("matconditiontype", "A"); // 分摊物料类型,全部物料B，非编辑物料A
        commonParam.put("runjob", false); // 提交job
        commonParam.put("isFirstStep", false); // 计算结果
        if (args.getParallel()) {
            commonParam.put("isParallel", true); // 异步并行
        } else {
            commonParam.put("isParallel", false);
        }

        commonParam.put("isLastLevel", isLastLevel);
        logger.info("ServiceHelper传递的isLastLevel：" + isLastLevel);

        //个性化参数，核算组织与物料id
        List<Map<String, Object>> bizParamList = new ArrayList<>();
        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostaccountId());
        bizParam.put("materials", curMatIds);
        bizParam.put("isDesignatedMat", args.isSpecifyMatCalc());
        bizParam.put("finishedQtyInfoList", reworkAndNestMatFactMap);
        // Nested groups are passed exactly as given, without the set conversion and empty-group
        // filter of putCurrMatAllocToCal.
        bizParam.put("circlemats", nestMatGroups);
        bizParamList.add(bizParam);

        try {
            DispatchServiceHelper.invokeBizService("fi", "calx", "DiffAllocService", "diffAlloc", new Object[]{commonParam, bizParamList});
        } catch (Exception ex) {
            logger.error("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务DiffAllocService的diffAlloc方法失败。", "CalServiceHelper_4", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode);
        }

    }

    /**
     * 分摊后处理
     * 物料会计期间日结
     * 销售订单与采购订单重算
     *
     * @param args      所有计算参数
     * @param allmatIds 本次计算参与计算的全部物料
     */
    @SuppressWarnings("unchecked")
    public static void recalCalcBalance(DiffCalcDataArgs args, Set<Long> allmatIds) {
        // Post-allocation recalc. Bills are selected by period id and source type D only, without
        // the date, voucher and charge-off conditions used in deleteCalDiffBills.
        Long periodId = args.getPeriodId();
        Long costAccountId = args.getCostaccountId();
        QFilter filter = new QFilter("period.id", "=", periodId);
        filter.and("costaccount.id", "=", costAccountId);
        filter.and("billsrctype", "=", "D");
        if (args.isSpecifyMatCalc()) {
            // 只查询编辑部分物料对应的调整单
            filter.and("entryentity.material.id", "in", allmatIds);
        }
        DataSet bills = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costadjust", "cal_stdcostdiffbill", "id,entryentity.material.id as materialid", new QFilter[]{filter}, null);
        Set<Long> materialids = new HashSet<>(16);
        // 0L is seeded so the recalc calls below never see an empty set and are not skipped.
        materialids.add(0L);
        for (Row bill : bills) {
            materialids.add(bill.getLong("materialid"));
        }

        //	计算科目余额表
        recalCalcBalanceBatch(costAccountId, periodId, materialids, args.getParallel());


        // 调整单后续单据删除或生成，采购订单和销售订单入库的重算
        recalPurDiffBatch(costAccountId, periodId, materialids);

    }

    /**
     * 计算结果写入核算系统生成调整单，并行时通过后台任务生成
     *
     * @param args               所有计算参数
     * @param stdCostDiffBillSet 生成单据所需内容
     */
    public static void transOutCostDiffInfoToCalSystem(DiffCalcDataArgs args, Set<Map<String, Object>> stdCostDiffBillSet) {

        // A null or empty bill set makes no remote call and starts no job.
        if ((stdCostDiffBillSet == null || stdCostDiffBillSet.isEmpty())) {
            return;
        }
        if (args.getParallel()) {
            transOutBillByTask(stdCostDiffBillSet);
        } else {
            transOutBill(stdCostDiffBillSet);
        }
    }

    /**
     * 差异能力调用存货核算微服务，生成成本差异调整单
     *
     * @param stdCostDiffBillSet 生成单据所需内容
     */

    private static void transOutBill(Set<Map<String, Object>> stdCostDiffBillSet) {

        try {
            long start = System.currentTimeMillis();
            if (!stdCostDiffBillSet.isEmpty()) {
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill", new Object[]{stdCostDiffBillSet});
            }
            // Elapsed time is logged only after a successful call; failures are rethrown as
            // KDBizException with code "cal".
            logger.info("差异转出调用存货标准成本差异单生成接口成功,耗时{}", System.currentTimeMillis() - start);
        } catch (Exception ex) {
            logger.error("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。", ex);
            ErrorCode errorCode = new ErrorCode("cal", ResManager.loadKDString("调用存货核算微服务标准成本差异单生成接口CalStandardCostDiffBillService.buildDiffBill失败。", "CalServiceHelper_5", "macc-sca-algox", new Object[0]));
            throw new KDBizException(ex, errorCode);
        }

    }

    /**
     * 使用后台任务的方式生成，实际是切分提交异步任务
     */
    @SuppressWarnings("unchecked")
    private static void transOutBillByTask(Set<Map<String, Object>> stdCostDiffBillSet) {
        // Splits the bill set into batches and stages each batch as an sca_parparam record. It
        // dispatches one background job per batch and then blocks until every job finishes.
        List<Set<Map<String, Object>>> batchList = spritBatch(stdCostDiffBillSet);
        logger.info("CalServiceHelper_transOutBillByTask_batchList.size:{}", batchList.size());
        List<Long> paramIds = new ArrayList<>(10);
        List<DynamicObject> paramDyns = new ArrayList<>(10);
        for (Set<Map<String, Object>> currBatchDm : batchList) {
            // Each batch is serialized to JSON inside an unsaved parameter object collected in
            // paramDyns.
            paramIds.add(genParParamDynId("diffout", currBatchDm, paramDyns));
        }
        // All parameter records are saved in one call before any job is dispatched, so each job
        // can load its input by id.
        SaveServiceHelper.save(paramDyns.toArray(new DynamicObject[0]));//保存传递给task的参数

        int batchIndex = 1;
        Set<String> taskIds = new HashSet<>(16);
        // taskIds starts with one fixed entry before any job is added, so the size logged below is
        // the batch count plus one.
        taskIds.add("12321412");//init
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("status", "=", "BEGIN");//BEGIN运行中
        taskFilter.and("runtime", ">=", calendar.getTime());//近一小时以内

        for (Long paramId : paramIds) {
            // batchIndex is 1-based, e.g. three batches give the labels "1/3", "2/3" and "3/3".
            taskIds.add(sendTask(paramId, batchList.size(), batchIndex++));
        }
        logger.info("CalServiceHelper_transOutBillByTask_taskIds.size:{}", taskIds.size());
        try {
            // Polls sch_task for jobs in a terminal status and returns once their count equals the
            // batch count. The loop has no bound of its own, so it keeps polling while any job
            // stays in a non-terminal status.
            while (true) {
                QFilter completedFilter = new QFilter("id", "in", taskIds);
                completedFilter.and("status", "in", completedTaskStatus);
                DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
                if (runningTasks.size() == batchList.size()) {
                    //全量执行完 如果存在失败任务 抛异常
                    QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
                    // These are the terminal statuses other than COMPLETED.
                    failTtaskFilter.and("status", "in", Arrays.asList("FAILED", "TIMEOUT", "ABORTED", "SKIP"));
                    DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray());
                    // A FAILED task is checked only after every task has finished, so one failure
                    // does not stop the wait for the other batches. TIMEOUT, ABORTED and SKIP
                    // raise here as well.
                    if (failTasks != null && failTasks.size() > 0)
                        throw new KDBizException(ResManager.loadKDString("通过后台任务调用存货核算微服务标准成本差异单生成接口ServiceHelper.transOutBillByTask失败。", "CalServiceHelper_6", "macc-sca-algox", new Object[0]));
                    // Every job finished with COMPLETED.
                    return;
                }
                try {//避免线程一直占用，5秒主动睡一次
                    // Waits five seconds between polls. An interrupt is logged and polling
                    // continues.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.error(e);
                }
            }
        } finally {//清除参数表
            // The staged parameters are deleted on a normal return and also when an exception
            // leaves the loop.
            QFilter filter2 = new QFilter("id", "in", paramIds);
            DeleteServiceHelper.delete("sca_parparam", filter2.toArray());
        }
    }

    /**
     * Builds an sca_parparam object with a fresh long id, a type tag, the current time and the
     * JSON-serialized parameter. It appends the object to dyns without saving it; the caller saves
     * and later deletes it by the returned id.
     */
    protected static Long genParParamDynId(String type, Object param, List<DynamicObject> dyns) {
        Long id = ID.genLongId();
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("sca_parparam");
        dyn.set("id", id);//主键
        dyn.set("type", type);
        dyn.set("createtime", TimeServiceHelper.now());
        dyn.set("param_tag", SerializationUtils.toJsonString(param));
        dyns.add(dyn);
        return id;
    }

    /**
     * 根据设置的每个批次的值，生成每个批次中需要生成成本差异调整单的set集合元素
     * 保持一个物料下面的必须在一个批次里面，否则可能出现并发问题
     *
     * @param partialDms 要生成成本差异调整单的set集合
     * @return 每个批次要生成成本差异调整单set集合
     */
    private static List<Set<Map<String, Object>>> spritBatch(Set<Map<String, Object>> partialDms) {
        // Groups rows by material so all rows of one material land in the same batch. A null input
        // returns an empty list.
        List<Set<Map<String, Object>>> batchList = new ArrayList<>(16);
        if (partialDms == null)
            return batchList;
        //按物料id分组
        Map<Long, Set<Map<String, Object>>> matparams = new HashMap<>(16);
        for (Map<String, Object> partialDm : partialDms) {
            // The material value is read through toString, so a row without a material key raises
            // a NullPointerException.
            Long matId = Long.valueOf(partialDm.get("material").toString());
            matparams.computeIfAbsent(matId, t -> new HashSet<>()).add(partialDm);
        }

        // The parameter, default 10, sets the batch divisor. A value of 0 would make the division
        // below throw ArithmeticException.
        int batch = CadBgParamUtils.getCadParamForInt("scatranoutbatchsize", 10);
        // The threshold is derived from the material count but compared with the row count of the
        // current batch. With 25 materials of one row each, batchSize is 25/10+1 = 3, so batches
        // hold 3 rows and there are 9 of them. If each material had 4 rows, every material would
        // fill a batch alone, giving 25 batches.
        int batchSize = matparams.size() / batch + 1;
        Set<Map<String, Object>> currBatchDms = null;
        for (Map.Entry<Long, Set<Map<String, Object>>> partialDm : matparams.entrySet()) {
            if (currBatchDms == null || currBatchDms.size() >= batchSize) {
                currBatchDms = new HashSet<>(16);
                batchList.add(currBatchDms);
            }
            currBatchDms.addAll(partialDm.getValue());
        }
        return batchList;
    }

    /**
     * 发送生成单据的后台任务，参数通过参数表传递给任务
     *
     * @param paramId    参数表id
     * @param totalBatch 总批次数
     * @param currbatch  当前批次
     * @return 任务id
     */
    private static String sendTask(Long paramId, int totalBatch, int currbatch) {
        // The job receives only the parameter record id and an "i/n" batch label; the data itself
        // stays in sca_parparam.
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("paramId", paramId);
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);

        String appId;
        appId = "sca";

        String taskClass = "kd.macc.sca.algox.task.CalStandardCostDiffBillTask";

        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();//生成单据的任务描述
        // The localized pattern has placeholders {0}, {1} and {2}, filled by MessageFormat with
        // the trace id plus timestamp, the batch label and the user name.
        String opName = ResManager.loadKDString("生成转出单【{0}】，第【{1}】批，开始执行操作人:{2}", "CalServiceHelper_7", "macc-sca-algox", new Object[0]);
        opName = MessageFormat.format(opName, "TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp, currbatch + "/" + totalBatch, RequestContext.get().getUserName());
        job.setName(opName);//保证职责唯一



        job.setJobType(JobType.BIZ);
        job.setParams(jobParams);
        job.setAppId(appId);

        job.setTaskClassname(taskClass);
        // The job runs as the current user, and the returned job id is what transOutBillByTask
        // polls in sch_task.
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        String jobInfoId = JobClient.dispatch(job);//发送一个任务,返回任务id
        return jobInfoId;
    }

    /**
     * 获取差异分摊物料范围纬度
     *
     * @param orgId 核算组织id
     * @return 差异分摊纬度，逗号分隔
     */
    public static String getDiffAllocDimConfig(Long orgId) {
        // 读取运行参数
        String diffAllocDims = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "diffalloccols");
        if (StringUtils.isEmpty(diffAllocDims)) {
            diffAllocDims = DEFAULT_DIFFCOL;
        }
        return diffAllocDims;
    }

    /**
     * 差异分摊时涉及到的所有列
     * 物料强制计入，assist转换为auxpty
     *
     * @param orgId 核算组织id
     * @return 核算列
     */
    public static Set<String> getDiffMaterialCalcDim(Long orgId) {
        // Material is always included, blanks are skipped, assist is renamed to auxpty, and the
        // result is cut to DIFFMATERIAL_DIM_COLS. For example, "calorg,assist,lot, " gives
        // {material, calorg, assist, lot}, then {material, auxpty, lot, calorg}, and finally
        // {material, auxpty, lot}.
        String diffAllocDims = getDiffAllocDimConfig(orgId);
        String[] diffAllocDimArr = diffAllocDims.split(",");
        Set<String> pamFields = new HashSet<>(10);
        pamFields.add("material");
        for (String dim : diffAllocDimArr) {
            if (!StringUtils.isBlank(dim)) {
                pamFields.add(dim);
            }
        }
        if (pamFields.remove("assist")) {
            pamFields.add("auxpty");
        }
        // The TreeSet serves only as the whitelist; the returned set is the HashSet, so its
        // iteration order is not sorted.
        Set<String> diffDim = new TreeSet<>(Arrays.asList(CalServiceHelper.DIFFMATERIAL_DIM_COLS));
        pamFields.retainAll(diffDim);
        return pamFields;
    }

    /**
     * 信息子实体查询字段拼装辅助
     *
     * @param billEntityNumber 单据实体
     * @param allodDims        差异分摊纬度范围
     * @param preFalg          差异分摊字段Tag
     * @return 拼装字段
     */
    public static String getDiffAllocDimsAlias(String billEntityNumber, String[] allodDims, String preFalg) {
        // For each non-empty dimension found on the entity, appends a select item aliased as
        // prefix plus field name. Basedata fields read their id, and fields that sit on an entry
        // are qualified by the entry name. Names not found are skipped. The result starts with a
        // comma, or is empty when nothing matches. For example, basedata material on entry
        // entryentity with prefix "d_" gives ",entryentity.material.id as d_material".
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder selectFields = new StringBuilder();
        for (String field : allodDims) {
            if (!StringUtils.isEmpty(field)) {
                IDataEntityProperty property = entityType.findProperty(field);
                if (property != null) {
                    IDataEntityType parentProp = property.getParent();
                    boolean isEntryProp = parentProp instanceof EntryType;
                    // Looks the same field up again, so this branches on the property found above:
                    // basedata or plain field.
                    if (entityType.findProperty(field) instanceof BasedataProp) {
                        if (isEntryProp) {
                            selectFields.append(",").append(parentProp.getName()).append(".").append(field).append(".").append("id").append(" as ").append(preFalg).append(field);
                        } else {
                            selectFields.append(",").append(field).append(".").append("id").append(" as ").append(preFalg).append(field);
                        }
                    } else {
                        if (isEntryProp) {
                            selectFields.append(",").append(parentProp.getName()).append(".").append(field).append(" as ").append(preFalg).append(field);
                        } else {
                            selectFields.append(",").append(field).append(" as ").append(preFalg).append(field);
                        }
                    }
                }
            }
        }
        return selectFields.toString();
    }
}
