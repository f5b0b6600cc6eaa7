/*
 * Runs two difference-allocation stages for one material level as AlgoX jobs. diffallocDeal loads
 * several data sets: current material allocations, difference collection and price-fall data,
 * in-process and current allocation bills, and previous-period results. It joins, groups and
 * reduces them to split each cost object's differences between completed and in-process output and
 * along main/joint relations, saving allocation bills and calculation result rows.
 * diffTransOutDeal sums a level's differences per cost object, product, element and subelement,
 * spreads them over completion receipts, deducts amounts already in vouchers, and sends bill
 * parameter maps through CalServiceHelper. Each of the two builds one JobSession, registers
 * outputs, commits with a two-hour wait and reads results only afterwards, while getContext() and
 * args carry state shared between calls.
 */
package kd.macc.sca.algox.restore.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.calc.input.MaterialCodeDto;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.CalServiceHelper;
import kd.macc.sca.algox.restore.DiffCalcDataInputFactory;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffAllocActAmtCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocBillSaveFunction;
import kd.macc.sca.algox.restore.function.DiffAllocCostAdustIdCollectFunction;
import kd.macc.sca.algox.restore.function.DiffAllocInCostCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMainJoinAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocMatBillStdCalcFunction;
import kd.macc.sca.algox.restore.function.DiffAllocPreResultDealFunction;
import kd.macc.sca.algox.restore.function.DiffAllocPubMatAllocFunction;
import kd.macc.sca.algox.restore.function.DiffAllocResultDealFunction;
import kd.macc.sca.algox.restore.function.DiffAllocStandcostDealFunction;
import kd.macc.sca.algox.restore.function.DiffAllocSubCalcResultSaveFunction;
import kd.macc.sca.algox.restore.function.DiffCommonDifftypeTranFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutCalcRadioFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealRightJoinFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVouDataFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutDealVoucherAmtFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutReworkFilterFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.restore.function.GroupGetOneDataFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.helper.ProAllocStdHelper;

/**
 * Inherits logger, getContext(), getMaterialCodeMap() and the logDataSet/logDataSetX debug helpers
 * from DiffCalcBaseAction; its two overridden entry points are diffTransOutDeal and diffallocDeal,
 * and every other method here is a private step of one of them.
 */
public class DiffCalcAction extends DiffCalcBaseAction {

    /**
     * 差异转出按成本对象+产品+成本要素+子要素汇总
     */
    private static final String[] DIFF_TRANSOUT_GROUP_FIELDS = new String[]{"costobject", "product", "element", "subelement"};

    /**
     * 差异转出：汇总本层差异，按完工入库计算转出比例，并传给核算成本系统生成单据
     *
     * @param args
     * @param calMats
     * @param preNestMatGroups
     * @param isRework
     * @param msgHander
     * @param level
     */
    @Override
    protected void diffTransOutDeal(DiffCalcDataArgs args, List<MaterialCodeDto> calMats,
                                    List<List<String>> preNestMatGroups, boolean isRework, DebugInfoMsgHandler msgHander, int level) {
        // One timestamp measures data preparation, then the AlgoX run, and is reset after commit
        // to time the hand-off of the bill parameters.
        long start = System.currentTimeMillis();
        // Ids of the level's materials; every query in this method is limited to this set.
        Set<Long> calMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(calMats);

        // Stays null unless the context uses material dimensions beyond the id; every later
        // dimension filter in this method checks that same condition.
        DataSet matDimDs = null;
        if (getContext().isContainsMaterialOtherDim()) {
            matDimDs = DiffCalcHelper.getDimMatDsFromLvl(calMats);
        }

        // 1.1、获取本层物料的完工入库记录
        DataSet factDs = DiffCalcDataInputFactory.getTransOutMatFactDs(args, calMatIds);
        // Debug output of the completion receipts, which feed both the source entry ids below and
        // the receipt join inside the session.
        this.logDataSet(factDs, ResManager.loadKDString("本层的完工入库：", "DiffCalcAction_11", "macc-sca-algox"), msgHander);
        // Source bill entry ids of the receipts; they select the cost records loaded below, which
        // are later joined back on sourcebillentry = srcbillentryid.
        Set<Long> sourcebillentryIds = ScaCalcHelper.getLongIdSetFromDs(factDs, "sourcebillentry", true);

        // 1.2、获取差异分配单（完工）
        DataSet purAllocDs = DiffCalcDataInputFactory.getPurchDiffAllocElementInfo(args, calMatIds);
        // The completion allocation bills are the only difference source in rework mode and one of
        // three sources otherwise.
        this.logDataSet(purAllocDs, ResManager.loadKDString("差异分配单（完工）：", "DiffCalcAction_12", "macc-sca-algox"), msgHander);

        // 非返工时获取完工结算差异和未吸收差异
        OrmInput finishDiffDs = null;
        // Both inputs stay null in rework mode; they are only read further down inside branches
        // that also test isRework.
        OrmInput unAbsoubDiffDs = null;
        if (!isRework) {
            finishDiffDs = DiffCalcDataInputFactory.getFinishDiffElementInfo(args, calMatIds);
            unAbsoubDiffDs = DiffCalcDataInputFactory.getUnAbsorbDiffElementInfo(args, calMatIds);
        }

        // A rework pass with no allocation bills has nothing to transfer, so it returns before the
        // cost records are queried or any session is opened.
        if (isRework && purAllocDs.isEmpty()) {
            return;
        }

        // Cost records of the receipt entries; a receipt without one later lands in the branch
        // that reads bill data from the cost object and its production order.
        OrmInput costrecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByBizEntryId(args, sourcebillentryIds);
        // Logs the preparation time with the level number.
        logger.info("差异分摊-差异转出-{}层-准备数据耗时：{}", level, System.currentTimeMillis() - start);

        // Every DataSetX below belongs to this session; nothing runs until commit, and results are
        // read back by output id.
        JobSession session = AlgoX.createSession("DiffCalcAction-diffTransout");

        DataSetX costobjectDiffDsDsX = null;

        // Plain DataSets are wrapped in DataSetInput, while OrmInput sources are handed to
        // fromInput directly.
        DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
        DataSetX purAllocDsX = session.fromInput(new DataSetInput(purAllocDs));
        DataSetX costrecordDsx = session.fromInput(costrecordDs);
        DataSetX matDimDsX = null;
        if (getContext().isContainsMaterialOtherDim()) {
            // Loaded under the same condition as matDimDs, so the wrapped dataset exists whenever
            // the dimension filters below run.
            matDimDsX = session.fromInput(new DataSetInput(matDimDs));
        }

        DataSetX finishDiffDsX = null;
        DataSetX unAbsoubDiffDsX = null;
        if (!isRework) {
            finishDiffDsX = session.fromInput(finishDiffDs);
            // logDataSetX returns the dataset to continue with, so its result replaces the
            // variable each time.
            finishDiffDsX = logDataSetX(finishDiffDsX, ResManager.loadKDString("完工结算差异数据：", "ActCalcAction_176", "macc-aca-algox"), msgHander);

            unAbsoubDiffDsX = session.fromInput(unAbsoubDiffDs);
            unAbsoubDiffDsX = logDataSetX(unAbsoubDiffDsX, ResManager.loadKDString("未吸收差异数据：", "ActCalcAction_176", "macc-aca-algox"), msgHander);
        }

        if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
            matDimDsX = logDataSetX(matDimDsX, ResManager.loadKDString("维度数据：", "DiffCalcAction_14", "macc-sca-algox"), msgHander);

            // Keeps only allocation bill rows whose material and extra dimensions match the
            // level's list, using the context's level dimension settings.
            purAllocDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(purAllocDsX, matDimDsX, getContext().getDiffMatLvlDim());
            purAllocDsX = logDataSetX(purAllocDsX, ResManager.loadKDString("过滤维度后的差异分配单数据：", "DiffCalcAction_14", "macc-sca-algox"), msgHander);
        }

        // Bills are filtered between nested material groups only when earlier levels produced such
        // groups; with none, every bill row passes on.
        if (!CadEmptyUtils.isEmpty(preNestMatGroups)) {
            List<List<String>> preNestMatDimGroups = DiffCalcHelper.getLvlNestGroupDimList(
                    preNestMatGroups, this.getMaterialCodeMap(), getContext().getDiffMatLvlDim());
            // The dimension group list is printed only when a debug column value is set.
            if (StringUtils.isNotEmpty(args.getDebugColValue())) {
                msgHander.dealInfoMsg(String.format("preNestMatDimGroups：  %s%n", preNestMatDimGroups));
            }

            // 按嵌套组过滤差异分配单
            purAllocDsX = purAllocDsX.groupBy(new String[]{"costobject", "material"})
                    .reduceGroup(new DiffTransOutReworkFilterFunction(preNestMatDimGroups, getContext().getDiffMatLvlDim(), isRework,
                            args.getDebugColValue(), msgHander));
            // The log label carries the isRework flag so rework and normal passes can be told
            // apart in the debug output.
            purAllocDsX = logDataSetX(purAllocDsX, String.format(ResManager.loadKDString("嵌套组之间过滤：%s", "DiffCalcAction_14", "macc-sca-algox"), isRework), msgHander);
        }

        // In rework mode the allocation bills are the whole difference set; otherwise completion
        // settlement and unabsorbed differences are added to them.
        if (isRework) {
            // 返工时只处理差异分配单
            costobjectDiffDsDsX = purAllocDsX;
        } else {
            // 按维度过滤
            if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
                // Completion settlement differences get the same dimension filter as the
                // allocation bills.
                finishDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(finishDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            // 转换差异类型字段
            finishDiffDsX = finishDiffDsX.map(new DiffTransOutTransDiffTypeFunction());

            // 过滤维度
            if (getContext().isContainsMaterialOtherDim() && matDimDsX != null) {
                // Unabsorbed differences get the same dimension filter.
                unAbsoubDiffDsX = DiffCalcHelper.joinDimMatDsXToFilterDs(unAbsoubDiffDsX, matDimDsX, getContext().getDiffMatLvlDim());
            }
            if (unAbsoubDiffDsX != null) {
                // Both sources go through the same difference-type conversion before the union so
                // their rows share one layout.
                unAbsoubDiffDsX = unAbsoubDiffDsX.map(new DiffTransOutTransDiffTypeFunction());
                costobjectDiffDsDsX = DataSetXHelper.union(finishDiffDsX, unAbsoubDiffDsX);
            }

            costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("本阶差异数据：", "DiffCalcAction_13", "macc-sca-algox"), msgHander);
            // Adds the difference columns of DIFF_FIELD_ARR; the map after it is given an empty
            // prefix and the amount field, so it works on these unprefixed columns and the row's
            // amount.
            costobjectDiffDsDsX = DataSetXHelper.addBigDecimalFields(costobjectDiffDsDsX, DiffCalcHelper.DIFF_FIELD_ARR);
            costobjectDiffDsDsX = costobjectDiffDsDsX.map(new DiffCommonDifftypeTranFunction("", "amount"));
            // Keeps only the four group fields and the difference columns, the same layout the
            // grouped allocation bills have, which the union below needs.
            costobjectDiffDsDsX = costobjectDiffDsDsX.select(
                    DiffCalcHelper.stringArrUnion(DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR));

            // 先按成本对象+产品+成本要素+子要素汇总差异分配单
            purAllocDsX = DataSetXHelper.groupBySum(purAllocDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
            // Bills and settlement differences are now one set; rows for the same key are merged
            // by the sum that follows.
            costobjectDiffDsDsX = DataSetXHelper.union(purAllocDsX, costobjectDiffDsDsX);
        }

        costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("差异数据：", "DiffCalcAction_14", "macc-sca-algox"), msgHander);
        // Final sum per cost object, product, element and subelement; e.g. a bill row with 100 and
        // a settlement row with 30 in the same difference column under one key become one row of
        // 130.
        costobjectDiffDsDsX = DataSetXHelper.groupBySum(costobjectDiffDsDsX, DIFF_TRANSOUT_GROUP_FIELDS, DiffCalcHelper.DIFF_FIELD_ARR);
        costobjectDiffDsDsX = logDataSetX(costobjectDiffDsDsX, ResManager.loadKDString("汇总差异金额：", "DiffCalcAction_15", "macc-sca-algox"), msgHander);

        // 2.2、关联完工入库单，按比例计算转出金额
        DataSetX costobjectDiffAndFactDsx = costobjectDiffDsDsX.leftJoin(factDsX).on("costobject", "costobject")
                .select(costobjectDiffDsDsX.getRowMeta().getFieldNames(), new String[]{"sourcebill", "sourcebillentry", "qty"});
        // The left join above repeats each summed row once per completion receipt of its cost
        // object: a key with two receipts yields two rows, and a cost object with no receipt keeps
        // one row with null sourcebill, sourcebillentry and qty.
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("关联完工入库单：", "DiffCalcAction_16", "macc-sca-algox"), msgHander);

        // Adds comp-prefixed copies of the difference columns; these are the columns later turned
        // into bill amounts.
        costobjectDiffAndFactDsx = DataSetXHelper.addBigDecimalFields(costobjectDiffAndFactDsx, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"));
        // Each reduce call gets every receipt row of one key together, so the key's difference can
        // be shared over its receipts and written into the comp columns.
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx
                .groupBy(new String[]{"costobject", "product", "element", "subelement"})
                .reduceGroup(new DiffTransOutCalcRadioFunction(args));
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("转出比例计算：", "DiffCalcAction_17", "macc-sca-algox"), msgHander);

        // 关联核算成本记录
        costobjectDiffAndFactDsx = costobjectDiffAndFactDsx.leftJoin(costrecordDsx).on("sourcebillentry", "srcbillentryid")
                .select(costobjectDiffAndFactDsx.getRowMeta().getFieldNames(), costrecordDsx.getRowMeta().getFieldNames());
        // After the left join on sourcebillentry = srcbillentryid, rows whose receipt has no cost
        // record, including rows with no receipt at all, carry a null id.
        costobjectDiffAndFactDsx = logDataSetX(costobjectDiffAndFactDsx, ResManager.loadKDString("成本对象差异-关联核算成本记录：", "DiffCalcAction_38", "macc-sca-algox"), msgHander);

        // Rows with a cost record take their bill data from that record.
        DataSetX costRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is not null");
        // Rows without one take bill data from the cost object and production order, and their
        // cost objects are recorded on args.
        DataSetX notCostRecordCalcInDsx = costobjectDiffAndFactDsx.filter("id is null");

        // 非返工时扣减已生成凭证的差异
        if (!isRework) {
            // Voucher data is only used outside rework mode; when this returns null, both sets go
            // to output unchanged.
            DataSetX costadjustDsx = DiffCalcDataInputFactory.getCostAdjustTranoutData(args, calMatIds, session);
            if (costadjustDsx != null) {
                // Column list taken from the voucher side in both deduction joins.
                String[] vouDiffFields = getCostAdjustVouFields();
                String[] vouAmtDiffFields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
                // Sums the vouchered excomp amounts per cost record entry, cost object, element
                // and subelement, so repeated voucher lines for one key are combined before the
                // joins.
                costadjustDsx = DataSetXHelper.groupBySum(costadjustDsx, new String[]{"rentryid", "costobjectId", "relement", "rsubelement"}, vouAmtDiffFields);
                costadjustDsx = logDataSetX(costadjustDsx, ResManager.loadKDString("差异转出-已生成凭证的差异：", "DiffCalcAction_39", "macc-sca-algox"), msgHander);

                // Rows with a cost record match vouchers by cost record entry and subelement.
                costRecordCalcInDsx = costRecordCalcInDealVou(costRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
                // Rows without a cost record have no entry id and match vouchers by cost object
                // and subelement.
                notCostRecordCalcInDsx = notcostRecordCalcInDealVou(notCostRecordCalcInDsx, costadjustDsx, vouDiffFields, msgHander);
            }
        }

        // Both sets are registered as outputs before commit; a branch with no output would not be
        // computed.
        DataSetOutput costRecordCalcInResultSet = new DataSetOutput(costRecordCalcInDsx.getRowMeta());
        DataSetOutput notCostRecordCalcInResultSet = new DataSetOutput(notCostRecordCalcInDsx.getRowMeta());

        costRecordCalcInDsx.output(costRecordCalcInResultSet);
        notCostRecordCalcInDsx.output(notCostRecordCalcInResultSet);

        try {
            // Runs the whole job and waits up to two hours; on failure it logs and rethrows, so no
            // parameters are sent.
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-差异转出-{}层algx计算：{}", level, System.currentTimeMillis() - start);
            start = System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("差异转出比例计算出错：", e);
            throw e;
        }

        // Output ids can only be read after a successful commit.
        DataSet costRecordCalcInDs = session.readDataSet(costRecordCalcInResultSet.getId());
        DataSet notCostRecordCalcInDs = session.readDataSet(notCostRecordCalcInResultSet.getId());
        // Both result sets are converted into bill parameters and sent in one call.
        this.transOutCostDiffInfo(args, costRecordCalcInDs, notCostRecordCalcInDs, msgHander);
        logger.info("差异分摊-差异转出-{}层调用转出耗时：{}", level, System.currentTimeMillis() - start);
    }

    /**
     * 关联上核算成本记录的差异，扣减已生成凭证的金额
     *
     * @param costRecordCalcInDsx
     * @param costadjustDsx
     * @param vouDiffFields
     * @param msgHander
     * @return
     */
    private DataSetX costRecordCalcInDealVou(DataSetX costRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        // 按核算成本记录分录和子要素关联凭证金额
        DataSetX costRecordCalcInLeftDsx = costRecordCalcInDsx.leftJoin(costadjustDsx).on("entryid", "rentryid")
                .on("subelement", "rsubelement")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);

        // 只存在于凭证中的行
        DataSetX costRecordCalcInRightDsx = costRecordCalcInDsx.rightJoin(costadjustDsx).on("entryid", "rentryid")
                .on("subelement", "rsubelement")
                .select(costRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields)
                .filter("costobject is null");

        // The left join keeps every difference row with the voucher amounts of a matching entry;
        // the right join, filtered to costobject null, keeps voucher rows that no difference row
        // matched. The union holds both, so amounts already vouchered are carried even when the
        // entry has no difference this time.
        costRecordCalcInDsx = costRecordCalcInLeftDsx.union(costRecordCalcInRightDsx);
        // Right-only rows have null difference-side columns; the map is given rentryid and
        // entryid, the two key columns of the join.
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("rentryid", "entryid"));

        // Groups on both entry keys so each reduce sees the difference rows and voucher rows of
        // one entry together.
        costRecordCalcInDsx = costRecordCalcInDsx.groupBy(new String[]{"entryid", "rentryid"})
                .reduceGroup(new DiffTransOutDealVouDataFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("差异转出关联已生成凭证的金额：", "DiffCalcAction_40", "macc-sca-algox"), msgHander);

        // Runs per row after the grouping, when each row holds both its comp amounts and the
        // excomp amounts already vouchered.
        costRecordCalcInDsx = costRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        costRecordCalcInDsx = logDataSetX(costRecordCalcInDsx, ResManager.loadKDString("差异转出关联扣减已生成凭证的金额：", "DiffCalcAction_41", "macc-sca-algox"), msgHander);
        return costRecordCalcInDsx;
    }

    /**
     * 未关联上核算成本记录的差异，扣减已生成凭证的金额
     *
     * @param notCostRecordCalcInDsx
     * @param costadjustDsx
     * @param vouDiffFields
     * @param msgHander
     * @return
     */
    private DataSetX notcostRecordCalcInDealVou(DataSetX notCostRecordCalcInDsx, DataSetX costadjustDsx, String[] vouDiffFields, DebugInfoMsgHandler msgHander) {
        // 按成本对象和子要素关联凭证金额
        DataSetX notCostRecordCalcInLeftDsx = notCostRecordCalcInDsx.leftJoin(costadjustDsx).on("costobject", "costobjectId")
                .on("subelement", "rsubelement")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields);

        // 只存在于凭证中的行
        DataSetX notCostRecordCalcInRightDsx = notCostRecordCalcInDsx.rightJoin(costadjustDsx).on("costobject", "costobjectId")
                .on("subelement", "rsubelement")
                .select(notCostRecordCalcInDsx.getRowMeta().getFieldNames(), vouDiffFields)
                .filter("costobject is null");
        // Same left/right union as for cost-record rows, keyed on cost object and subelement
        // instead of entry and subelement.
        notCostRecordCalcInDsx = notCostRecordCalcInLeftDsx.union(notCostRecordCalcInRightDsx);
        // Given costobjectId and costobject, the key columns of this branch's join, for rows that
        // came only from the voucher side.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealRightJoinFunction("costobjectId", "costobject"));

        // Groups so each reduce sees one cost object's difference and voucher rows together.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.groupBy(new String[]{"costobject", "costobjectId"})
                .reduceGroup(new DiffTransOutDealVouDataFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("差异转出-未分摊差异关联已生成凭证的金额：", "DiffCalcAction_42", "macc-sca-algox"), msgHander);

        // Per-row step on the merged comp and excomp amounts.
        notCostRecordCalcInDsx = notCostRecordCalcInDsx.map(new DiffTransOutDealVoucherAmtFunction());
        notCostRecordCalcInDsx = logDataSetX(notCostRecordCalcInDsx, ResManager.loadKDString("差异转出-未分摊差异扣减已生成凭证的金额：", "DiffCalcAction_43", "macc-sca-algox"), msgHander);
        return notCostRecordCalcInDsx;
    }

    /**
     * 返回已生成凭证的差异所需的字段
     *
     * @return
     */
    private String[] getCostAdjustVouFields() {
        // Excomp-prefixed difference amounts followed by the four keys costadjustDsx is summed on;
        // each key used in the joins must be in this list to be present in the joined rows.
        List<String> vouDiffFields = DiffCalcHelper.fieldsAddPreToList(DiffCalcHelper.DIFF_FIELD_ARR, "excomp");
        vouDiffFields.add("rentryid");
        vouDiffFields.add("costobjectId");
        vouDiffFields.add("relement");
        vouDiffFields.add("rsubelement");
        // Returned as an array because select takes String arrays.
        return vouDiffFields.toArray(new String[]{});
    }

    /**
     * 把差异转出参数传递给核算成本系统生成相关单据
     *
     * @param args
     * @param costRecordCalcInDs
     * @param notCostRecordCalcInDs
     * @param msgHander
     */
    private void transOutCostDiffInfo(DiffCalcDataArgs args, DataSet costRecordCalcInDs, DataSet notCostRecordCalcInDs, DebugInfoMsgHandler msgHander) {
        // Cost-record rows are converted first; the unmatched branch only adds maps to this same
        // set.
        Set<Map<String, Object>> stdCostDiffBillSet = this.getDiffTransOutParam(args, costRecordCalcInDs);

        // An empty unmatched set skips the cost object and production order lookups entirely.
        if (!notCostRecordCalcInDs.isEmpty()) {
            Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(notCostRecordCalcInDs, "costobject", true);
            // The cost object id set drives the cost object lookup of the unmatched rows.
            stdCostDiffBillSet.addAll(this.getDiffTransOutParamByNotFact(args, notCostRecordCalcInDs, costobjectIds, msgHander));

            // Every cost object of this branch is recorded on args, including those whose comp
            // amounts are all zero and produced no map.
            args.getUnAllocDiffCostobjectIds().addAll(costobjectIds);
        }

        // Nothing is sent when every row was skipped; because the set holds HashMaps, two rows
        // that build maps with equal content count once.
        if (!stdCostDiffBillSet.isEmpty()) {
            logger.info(String.format("stdCostDiffBillSet:%s", stdCostDiffBillSet));
            CalServiceHelper.transOutCostDiffInfoToCalSystem(args, stdCostDiffBillSet);
        }
    }

    /**
     * 未关联上核算成本记录的差异，从成本对象和生产订单获取单据信息
     *
     * @param args
     * @param calcInDataSet
     * @param costobjectIds
     * @param msgHander
     * @return
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet, Set<Long> costobjectIds, DebugInfoMsgHandler msgHander) {
        // Comp-prefixed column names, kept through the cost object join below.
        String[] compDiffAmtArr = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");

        // 关联成本对象
        DataSet costobjectDs = DiffCalcDataInputFactory.getCostobjectDs(costobjectIds);
        // The copy gives a second pass over the cost object rows, used below to collect production
        // order ids after the join has read the original.
        DataSet calcInCopyDataSet = costobjectDs.copy();
        // Adds the cost object's organization, cost center, production order, material attributes
        // and source bill fields to each difference row; finish() turns the joined result into a
        // DataSet for the row loop.
        calcInDataSet = calcInDataSet.leftJoin(costobjectDs).on("costobject", "id")
                .select(DiffCalcHelper.stringArrUnion(new String[]{"costobject", "product", "element", "subelement"}, compDiffAmtArr),
                        new String[]{"manuorg", "costcenter", "probill", "material", "mversion", "auxpty",
                                "baseunit", "configuredcode", "tracknumber", "project", "lot", "billno", "srcbillnumber", "srcbillrow"})
                .finish();
        // Debug output of the unallocated differences with their cost object data.
        logDataSet(calcInDataSet, ResManager.loadKDString("未分摊的差异：", "DiffCalcAction_18", "macc-sca-algox"), msgHander);

        // Production orders referenced by the cost objects; empty ids are left out.
        Set<Long> probills = Sets.newHashSetWithExpectedSize(10);
        for (Row row : calcInCopyDataSet) {
            Long probillId = row.getLong("probill");
            if (!CadEmptyUtils.isEmpty(probillId)) {
                probills.add(probillId);
            }
        }

        // Keyed by the order's entryid and holding billtype, inwardept, warehouse and location at
        // indexes 0 to 3; the bill builder reads them by these positions.
        Map<Long, Object[]> probillToBillInfoMap = Maps.newHashMapWithExpectedSize(10);
        // With no production orders the map stays empty, and every bill field taken from it falls
        // back to 0.
        if (!probills.isEmpty()) {
            DataSet probillDs = DiffCalcDataInputFactory.getMftOrder(probills);

            for (Row row : probillDs) {
                Long entryId = row.getLong("entryid");
                Long warehouse = row.getLong("warehouse");
                Long billtype = row.getLong("billtype");
                Long inwardept = row.getLong("inwardept");
                Long location = row.getLong("location");

                // The array order fixes what the builder puts into billtype, storageorgunit,
                // warehouse and location.
                Object[] params = new Object[]{billtype, inwardept, warehouse, location};
                probillToBillInfoMap.put(entryId, params);
            }
        }

        // Delegates to the overload that builds one bill map per remaining row.
        return this.getDiffTransOutParamByNotFact(args, calcInDataSet, probillToBillInfoMap);
    }

    /**
     * 没有核算成本记录时，从生产订单获取入库相关的数据
     *
     * @param args
     * @param calcInDataSet
     * @param probillToBillInfoMap
     * @return
     */
    private Set<Map<String, Object>> getDiffTransOutParamByNotFact(DiffCalcDataArgs args, DataSet calcInDataSet, Map<Long, Object[]> probillToBillInfoMap) {
        // One map per difference row that has a material and a non-zero comp amount.
        Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            Long costobject = row.getLong("costobject");
            Long probill = row.getLong("probill");

            // Rows without a material are logged with their cost object and skipped.
            if (CadEmptyUtils.isEmpty(row.getLong("material"))) {
                logger.error("costobject is null,costobject:{}", costobject);
                continue;
            }

            // Rows whose comp amounts are all zero or null produce no bill.
            if (isCompAmtZero(row)) {
                continue;
            }

            // Looked up by the cost object's production order; when nothing is found, the four
            // order fields below are set to 0.
            Object[] params = probillToBillInfoMap.get(probill);
            Map<String, Object> stdCostDiffBill = new HashMap<String, Object>(16);
            // The standard cost is not updated by these bills.
            stdCostDiffBill.put("isupdatecost", Boolean.valueOf(false));// 是否更新标准成本
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("period", args.getPeriodId());
            // Bill type from the production order, or 0 when no order was found.
            stdCostDiffBill.put("billtype", params == null ? Long.valueOf(0L) : params[0]);
            stdCostDiffBill.put("biztype", "A");
            stdCostDiffBill.put("cstype", "bd_supplier");// 收发类型
            stdCostDiffBill.put("createtype", "W");// 单据创建方式
            // Business date and book date are both the start of the day of the period's end date.
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));// 业务日期
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));// 记账日期
            stdCostDiffBill.put("currency", args.getCurrencyId());// 核算组织的本位币
            stdCostDiffBill.put("material", row.getLong("material"));// 物料
            // The storage organization comes from the order's inwardept at index 1.
            stdCostDiffBill.put("storageorgunit", params == null ? Long.valueOf(0L) : params[1]);// 存货核算组织
            stdCostDiffBill.put("mversion", row.getLong("mversion"));// 物料版本
            stdCostDiffBill.put("assist", row.getLong("auxpty"));// 辅助属性
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));// 基本单位
            stdCostDiffBill.put("warehouse", params == null ? Long.valueOf(0L) : params[2]);// 仓库
            stdCostDiffBill.put("location", params == null ? Long.valueOf(0L) : params[3]);// 仓位
            stdCostDiffBill.put("lot", row.getString("lot"));// 批号
            // Inventory type and status are fixed ids here, since no cost record supplies them on
            // this path.
            stdCostDiffBill.put("invtype", 688884005529250816L);// 库存类型
            stdCostDiffBill.put("invstatus", 691928582720825344L);// 库存状态
            stdCostDiffBill.put("ownertype", "bos_org");// 货主类型
            stdCostDiffBill.put("owner", args.getOrgId());// 货主
            stdCostDiffBill.put("project", row.getLong("project")); // 项目号
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));// 配置特征码
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber")); // 跟踪号
            stdCostDiffBill.put("costelement", row.getLong("element"));
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
            // A single space rather than a value read from a cost record.
            stdCostDiffBill.put("noupdatecalfields", " "); // 不更新的字段

            // Adds each non-zero difference-type amount and their total adjustamt.
            setDiffAmt(stdCostDiffBill, row);

            stdCostDiffBill.put("billsrctype", "D");
            // The source is the cost object itself: srcbillid is its id, the source entity is the
            // cost object entity, and srcbillentryid is 0.
            stdCostDiffBill.put("srcbillid", costobject);
            stdCostDiffBill.put("srcbillnum", row.getString("srcbillnumber"));// 源单编号
            stdCostDiffBill.put("srcentryseq", row.getString("srcbillrow"));
            stdCostDiffBill.put("srcbillentryid", 0L);
            stdCostDiffBill.put("srcbizentityobject", "cad_costobject");
            stdCostDiffBill.put("ecostcenter", row.getLong("costcenter"));
            stdCostDiffBill.put("srcsys", "B");// 来源系统

            // Added to the set returned to transOutCostDiffInfo.
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * 按核算成本记录生成差异转出所需的参数
     *
     * @param args
     * @param calcInDataSet
     * @return
     */
    private Set<Map<String, Object>> getDiffTransOutParam(DiffCalcDataArgs args, DataSet calcInDataSet) {
        // One map per row that has a cost record entry and a non-zero comp amount.
        Set<Map<String, Object>> stdCostDiffBillSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            // Rows without srcbillentryid are logged with their receipt entry id and skipped.
            if (CadEmptyUtils.isEmpty(row.getLong("srcbillentryid"))) {
                logger.error("costrecordInfos is null,billentryid:{}", row.getLong("sourcebillentry"));
                continue;
            }

            // Rows whose comp amounts are all zero or null are skipped.
            if (isCompAmtZero(row)) {
                continue; // 没有转出金额，过滤掉。
            }

            Map<String, Object> stdCostDiffBill = new HashMap<String, Object>(16);
            stdCostDiffBill.put("calorg", args.getOrgId());
            stdCostDiffBill.put("costaccount", args.getCostaccountId());
            stdCostDiffBill.put("period", args.getPeriodId());// 核算期间
            // Unlike the cost object path, bill type and inventory fields below come from the
            // joined cost record row.
            stdCostDiffBill.put("billtype", row.getLong("billtype"));
            stdCostDiffBill.put("biztype", "A"); // 业务类型
            stdCostDiffBill.put("cstype", "bd_supplier"); // 收发类型
            stdCostDiffBill.put("createtype", "W");// 单据创建方式
            stdCostDiffBill.put("bizdate", DateUtils.getDayStartTime(args.getEndDate()));// 业务日期
            stdCostDiffBill.put("bookdate", DateUtils.getDayStartTime(args.getEndDate()));// 记账日期
            stdCostDiffBill.put("currency", args.getCurrencyId());// 核算组织的本位币
            stdCostDiffBill.put("material", row.getLong("material"));// 物料
            stdCostDiffBill.put("storageorgunit", row.getLong("storageorgunit"));// 存货核算组织
            stdCostDiffBill.put("mversion", row.getLong("mversion"));// 物料版本
            stdCostDiffBill.put("assist", row.getLong("auxpty"));// 辅助属性
            stdCostDiffBill.put("lot", row.getString("lot"));// 批号
            stdCostDiffBill.put("baseunit", row.getLong("baseunit"));// 基本单位
            stdCostDiffBill.put("warehouse", row.getLong("warehouse"));// 仓库
            stdCostDiffBill.put("location", row.getLong("location"));// 仓位
            stdCostDiffBill.put("invtype", row.getLong("invtype"));// 库存类型
            stdCostDiffBill.put("invstatus", row.getLong("invstatus"));// 库存状态
            // ownertype is copied as an untyped value.
            stdCostDiffBill.put("ownertype", row.get("ownertype"));// 货主类型
            stdCostDiffBill.put("owner", row.getLong("owner"));// 货主
            stdCostDiffBill.put("project", row.getLong("project")); // 项目号
            stdCostDiffBill.put("adminorg", row.getLong("adminorg"));
            stdCostDiffBill.put("invbillnum", row.getString("billno")); // 库存单据编号
            stdCostDiffBill.put("inventryseq", row.getString("seq")); // 库存单据分录序号
            // The cost record's id and entryid identify the inventory bill; entryid is also the
            // key the voucher deduction matched on.
            stdCostDiffBill.put("invbillid", row.getLong("id")); // 库存单据id
            stdCostDiffBill.put("invbillentryid", row.getLong("entryid")); // 库存单据分录id
            stdCostDiffBill.put("invbizentityobject", "cal_costrecord_subentity");
            stdCostDiffBill.put("configuredcode", row.getLong("configuredcode"));// 配置特征码
            stdCostDiffBill.put("tracknumber", row.getLong("tracknumber")); // 跟踪号
            stdCostDiffBill.put("costelement", row.getLong("element"));
            stdCostDiffBill.put("costsubelement", row.getLong("subelement"));
            // Taken from the cost record, where the other path puts a single space.
            stdCostDiffBill.put("noupdatecalfields", row.getString("noupdatecalfields")); // 不更新的字段

            // Same amount handling as the cost object path.
            setDiffAmt(stdCostDiffBill, row);

            stdCostDiffBill.put("billsrctype", "D");
            stdCostDiffBill.put("invbiztype", row.getLong("biztype"));// 库存业务类型
            stdCostDiffBill.put("ecostcenter", row.getLong("ecostcenter"));
            stdCostDiffBill.put("srcsys", "B");// 来源系统

            // Metadata is looked up once per row; ynzy_costcenter is copied only when the cost
            // record subentity declares that property and the joined data has the column, tested
            // by a field index of 0 or more.
            MainEntityType entityType = MetadataServiceHelper
                    .getDataEntityType("cal_costrecord_subentity");
            IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
            if (property != null && calcInDataSet.getRowMeta().getFieldIndex("ynzy_costcenter", false) >= 0) {
                stdCostDiffBill.put(property.getName(), row.getLong("ynzy_costcenter")); // 费用承担成本中心
            }
            // Added to the set that transOutCostDiffInfo extends and sends.
            stdCostDiffBillSet.add(stdCostDiffBill);
        }
        return stdCostDiffBillSet;
    }

    /**
     * Copies each non-zero comp amount into the bill map under its difference-type field and
     * stores their sum as adjustamt; both bill builders call it.
     */
    private void setDiffAmt(Map<String, Object> stdCostDiffBill, Row row) {
        // Running total of the amounts written into the map.
        BigDecimal adjustamt = BigDecimal.ZERO;
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for (String field : fields) {
            // Null amounts count as zero.
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            // Maps a comp column to the bill field of its difference type; a column with no type
            // gives null.
            String diffField = DiffCalcHelper.getDiffTypeField(field, "comp");
            // Columns without a type and zero amounts are skipped, so the map holds only non-zero
            // types; e.g. comp values 10, 0 and -4 give two entries and adjustamt 6.
            if (diffField == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue; // 差异类型为空，或者金额为零
            }

            stdCostDiffBill.put(diffField, amount);
            adjustamt = adjustamt.add(amount);
        }
        // adjustamt is always put, and is 0 when the amounts cancel, e.g. 5 and -5.
        stdCostDiffBill.put("adjustamt", adjustamt); // 调整金额
    }

    /**
     * True only when every comp column is zero or null; both builders skip such rows before
     * creating a map.
     */
    private boolean isCompAmtZero(Row row) {
        String[] fields = DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp");
        for (String field : fields) {
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(field));
            // Returns false at the first non-zero column; e.g. 0, null, 0 gives true, while a
            // single 0.01 gives false.
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        // Reached only when no comp column holds a non-zero amount.
        return true;
    }

    /**
     * @param level
     * @param args
     * @param curCalMats
     * @param msgHander
     * @param batchNo
     * @param isParallel 并行计算时不在此生成计算结果单
     */
    @Override
    public void diffallocDeal(int level, DiffCalcDataArgs args, List<MaterialCodeDto> curCalMats,
                              DebugInfoMsgHandler msgHander, int batchNo, boolean isParallel) {
        // Used as the session name and log tag; level 3 and batch 2 give DiffCalc-dalloc_3_2.
        String taskNo = String.format("DiffCalc-dalloc_%s_%s", level, batchNo);
        long start = System.currentTimeMillis();

        // Ids of the materials of this level and batch; every query below is limited to them.
        Set<Long> curCalMatIds = DiffCalcHelper.getDimMatIdMapFromLvl(curCalMats);

        // Stays null unless extra material dimensions are used; every dimension filter below
        // checks the same condition.
        DataSet dimMatDs = null;
        if (getContext().isContainsMaterialOtherDim()) {
            dimMatDs = DiffCalcHelper.getDimMatDsFromLvl(curCalMats);
        }

        // 获取跌价数据
        DataSet fallPriceData = DiffCalcDataInputFactory.getFallPrice(args, curCalMatIds);

        // 0、获取核算成本记录
        Input[] costRecordDs = DiffCalcDataInputFactory.getCalCostRecordInfoByMaterialId(args, curCalMatIds, getContext().getDiffAllocMatQuSize());

        // 1.1、获取当期材料分配数据
        DataSet curMatAllocDs = DiffCalcDataInputFactory.getCurMatAllocData(args, curCalMatIds);

        // Current material allocations narrowed to the level's dimension combinations.
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curMatAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curMatAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }

        // 1.2、获取当期用料归集数据
        OrmInput curMatCollectDs = DiffCalcDataInputFactory.getCurMatUseCollectData(args, curCalMatIds);

        // 1.3、没有子分录的材料分配按matcostid获取子项标准
        DataSet matcostidDs = curMatAllocDs.copy().filter("subentryid == 0 or subentryid is null").groupBy(new String[]{"matcostid"}).finish();
        // Ids passed to the sub-item standard query.
        List<Long> matcostIds = ScaCalcHelper.getLongIdListFromDs(matcostidDs, "matcostid", false);
        DataSet matcostStdDs = DiffCalcDataInputFactory.getSubItemStdDataSet(args, matcostIds);

        // Debug output of the material allocations.
        this.logDataSet(curMatAllocDs, ResManager.loadKDString("材料分配单:", "DiffCalcAction_20", "macc-sca-algox"), msgHander);
        // 2、期末的差异分配单（在产）
        DataSet curPurAllocDs = DiffCalcDataInputFactory.getEndPurchDiffAllocDs(args, curCalMatIds);
        // In-process allocation bills narrowed to the level's dimensions.
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        // 本期的差异分配单
        DataSet curVouPurAllocDs = DiffCalcDataInputFactory.getCurPurchDiffAllocDs(args, curCalMatIds);
        // Current-period allocation bills narrowed the same way; they are merged into the saved
        // bills.
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            curVouPurAllocDs = DiffCalcHelper.joinDimMatDsToFilterDs(curVouPurAllocDs, dimMatDs, getContext().getDiffMatLvlDim());
        }

        // Debug output of the in-process allocation bills.
        this.logDataSet(curPurAllocDs, ResManager.loadKDString("差异分配单（在产）:", "DiffCalcAction_21", "macc-sca-algox"), msgHander);

        // Cost objects from the allocations and both bill sets; they drive the main/joint lookup,
        // the result headers, the equivalence map, the previous-period query and, through their
        // count, the save batch size.
        Set<Long> costobjectIds = getCostobjectIds(curMatAllocDs, curPurAllocDs, curVouPurAllocDs);

        // 获取成本对象的主联副计算结果信息
        Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap =
                ScaCalcHelper.getMainJoinSideCalcResultInfo(args.getOrgId(), args.getCostaccountId(),
                        args.getPeriodId(), args.getPrePeriodId(),
                        costobjectIds, args.getStartDate(), args.getEndDate());
        // Debug print of one cost object's main/joint info.
        this.printObjectInfo(args, mainJoinSideCostObjectInfoMap, msgHander);

        // 非并行时先生成成本对象的差异计算结果单
        if (!isParallel) {
            long gstart = System.currentTimeMillis();
            // Fills the context's cost-object-to-result-id map that
            // DiffAllocSubCalcResultSaveFunction reads at the end; in parallel runs this step is
            // skipped here.
            int size = DiffCalcHelper.generateCostobjectDiffCalcResult(args, getContext().getCostobjectDiffCalcResultIdMap(), costobjectIds, mainJoinSideCostObjectInfoMap);
            // Logs how many result headers were created and how long it took.
            logger.info("差异分摊-第{}层物料生成计算结果单数为{}，耗时为{}", taskNo, size, System.currentTimeMillis() - gstart);
        }

        // 预加载在产品分配标准
        if (getContext().getDiffProAllocStdMap() == null) {
            // Loaded only by the first call that finds the context map null; later levels and
            // batches reuse it.
            getContext().setDiffProAllocStdMap(ProAllocStdHelper.getDiffProAllocStdMap(args.getOrgId(), args.getCostaccountId()));
        }

        // 约当系数
        Map<String, BigDecimal> equivalentMap = ScaCalcHelper.getEquivalentMap(args.getOrgId(), args.getCostaccountId(), null, new ArrayList<>(costobjectIds), true);

        // 3、上一期的差异分摊计算结果
        DataSet preDiffCalcResultDs = DiffCalcDataInputFactory.getPreDiffCalcResult(args, costobjectIds, curCalMatIds);
        // Previous-period results narrowed to the level's dimensions.
        if (getContext().isContainsMaterialOtherDim() && dimMatDs != null) {
            preDiffCalcResultDs = DiffCalcHelper.joinDimMatDsToFilterDs(preDiffCalcResultDs, dimMatDs, getContext().getDiffMatLvlDim());
        }
        // Debug output of the previous-period cumulative results.
        this.logDataSet(preDiffCalcResultDs, ResManager.loadKDString("差异分摊-上一期累计：", "ActCalcAction_176", "macc-aca-algox"), msgHander);

        // 物料对应的子要素
        DataSet materialSubElementDs = DiffCalcDataInputFactory.getCostTypeMaterialSubElementMap(args, curCalMatIds);
        // Subelements per material, later joined on to every difference row of that material.
        this.logDataSet(materialSubElementDs, ResManager.loadKDString("物料对应的子要素：", "ActCalcAction_176", "macc-aca-algox"), msgHander);

        // 成本要素
        OrmInput elementDs = DiffCalcDataInputFactory.getElementDs();
        // 物料的基本单位
        OrmInput materialBUnitDs = DiffCalcDataInputFactory.getMaterialDs(curCalMatIds);
        // Logs the preparation time under the task tag.
        logger.info("差异分摊-第{}层准备数据耗时：{}", taskNo, System.currentTimeMillis() - start);
        // Reset so the next log measures only the AlgoX run.
        start = System.currentTimeMillis();


        // Every DataSetX below belongs to this session and runs only at commit.
        JobSession session = AlgoX.createSession(taskNo);

        DataSetX curMatAllocDsX = session.fromInput(new DataSetInput(curMatAllocDs));
        // Difference collection data is created inside the session with the context's material
        // batch size and batch flag.
        DataSetX costAjustDsX = DiffCalcDataInputFactory.getCostAdjustCollData(args, curCalMatIds, session,
                getContext().getDiffAllocMatQuSize(), getContext().isDiffCostadjBatch());
        DataSetX curPurAllocDsX = session.fromInput(new DataSetInput(curPurAllocDs));
        DataSetX materialBUnitDsX = session.fromInput(materialBUnitDs);
        DataSetX preDiffCalcResultDsX = session.fromInput(new DataSetInput(preDiffCalcResultDs));
        DataSetX curVouPurAllocDsX = session.fromInput(new DataSetInput(curVouPurAllocDs));
        DataSetX matcostStdDsX = session.fromInput(new DataSetInput(matcostStdDs));
        DataSetX materialSubElementDsX = session.fromInput(new DataSetInput(materialSubElementDs));
        DataSetX elementDsX = session.fromInput(elementDs);
        DataSetX curMatCollectDsX = session.fromInput(curMatCollectDs);
        // costRecordDs is an array of Inputs built with the context's material batch size.
        DataSetX costRecordDsX = session.fromInput(costRecordDs);
        // 每个材料分配分录+成本对象只取一行
        DataSetX curMatAllocNotHadDetailDsX = curMatAllocDsX
                .groupBy(new String[]{"matallocid", "matallocentryid", "costobject"})
                .reduceGroup(new GroupGetOneDataFunction());
        // Keeps the allocation header columns; after the one-row-per-entry reduce above,
        // per-subelement detail is not carried on.
        curMatAllocNotHadDetailDsX = curMatAllocNotHadDetailDsX.select(new String[]{"matallocid", "matallocentryid", "matcollectid", "relacostobject", "material", "mversion", "auxpty", "configuredcode",
                "tracknumber", "project", "lot", "keycol", "keycolid", "totalqty", "costcenter", "costobject",
                "manuorg", "qty", "standardcost", "standardamt"});

        // 关联子要素的标准成本
        DataSetX curMatAllocStdDsX = matAllocRelaStd(args, curMatAllocDsX, matcostStdDsX);

        // 用料汇总数量和标准金额
        DataSetX matAllocQtyStdDsx = curMatAllocStdDsX.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocStandcostDealFunction());

        // 上期结存
        DataSetX preresultMainStdDsx = preDiffCalcResultDsX.filter("costobject=relacostobject")
                .select(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter",
                        "relacostobject", "type", "manuorg", "costelement", "costsubelement", "startqty",
                        "startamt"});
        // Takes only previous-period rows where costobject equals relacostobject and reduces them
        // per material and cost object to opening quantity and amount.
        preresultMainStdDsx = preresultMainStdDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter",
                        "relacostobject", "manuorg"})
                .reduceGroup(new DiffAllocPreResultDealFunction());
        // Keeps the previous results' cumulative total columns for generateDownDiffDsx.
        preDiffCalcResultDsX = preDiffCalcResultDsX.select(DiffCalcHelper.stringArrUnion(new String[]{"material", "mversion", "auxpty", "configuredcode",
                "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter",
                "relacostobject", "type", "manuorg", "costelement", "costsubelement", "totalqty", "totalamt"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));
        // Gives the current standard rows opening columns so the union with previous-period rows
        // lines up.
        matAllocQtyStdDsx = DataSetXHelper.addBigDecimalFields(matAllocQtyStdDsx, new String[]{"startqty", "startamt"});
        // The previous period's closing rows (as opening qty/amt) are added with missing string
        // columns set to empty, so they can be grouped with the current rows.
        matAllocQtyStdDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocQtyStdDsx, preresultMainStdDsx);

        // 按物料+成本对象+要素汇总数量和金额
        matAllocQtyStdDsx = matAllocQtyStdDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "costcenter",
                "manuorg", "costelement", "costsubelement"}).max("startqty").sum("startamt").max("currqty").sum("curramt");

        // Inner join: allocation rows whose matcollectid matches no use-collection entry are
        // dropped; the rest gain the source bill entry id used to match difference collections.
        curMatAllocNotHadDetailDsX = curMatAllocNotHadDetailDsX.join(curMatCollectDsX).on("matcollectid", "matusecolectentryid")
                .select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentryid"});

        // Debug output of the difference collection data.
        costAjustDsX = this.logDataSetX(costAjustDsX, ResManager.loadKDString("差异归集单-数据", "DiffCalcAction_19", "macc-sca-algox"), msgHander);
        // Inner join to the cost records on recordid and rentryid to obtain bizbillid and
        // bizbillentryid; collection rows with no cost record are dropped.
        costAjustDsX = costAjustDsX.join(costRecordDsX).on("recordid", "recordid").on("rentryid", "rentryid")
                .select(costAjustDsX.getRowMeta().getFieldNames(), new String[]{"bizbillid", "bizbillentryid"});

        // 添加跌价差异
        if (fallPriceData != null && !fallPriceData.isEmpty()) {
            // Price-fall differences are added only when there are any.
            DataSetX fallPriceDataX = session.fromInput(new DataSetInput(fallPriceData));
            costAjustDsX = DataSetXHelper.unionIfRowDiff(costAjustDsX, fallPriceDataX);
            // Debug output after the price-fall rows are added.
            costAjustDsX = this.logDataSetX(costAjustDsX, ResManager.loadKDString("差异归集单-添加跌价差异数据", "DiffCalcAction_19", "macc-sca-algox"), msgHander);
        }

        // 按领料单分录关联差异归集单
        DataSetX curMatAllocDiffDsX = curMatAllocNotHadDetailDsX
                .join(costAjustDsX).on("sourcebillentryid", "bizbillentryid")
                .select(curMatAllocNotHadDetailDsX.getRowMeta().getFieldNames(), DiffCalcHelper.stringArrUnion(new String[]{"costadjustid", "adjuestbillno", "costadjustentryid", "costadjustdetailId",
                        "costelement", "costsubelement"}, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")));

        // 把共耗的也包含进来，然后一起算
        curMatAllocDiffDsX = matUnionAllocDeal(args, curMatAllocDiffDsX, msgHander);

        // Cost adjustment ids per material and cost object, taken from the detailed rows before
        // matDiffUnionDsx regroups them; savePurAllocBill joins them back by material keys and
        // cost object.
        DataSetX matDiffCostadjstDsx = curMatAllocDiffDsX.groupBy(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocCostAdustIdCollectFunction(msgHander));

        // 汇总本期差异、期末差异分配单和用料数量标准
        curMatAllocDiffDsX = matDiffUnionDsx(curMatAllocDiffDsX, matAllocQtyStdDsx, curPurAllocDsX,
                materialSubElementDsX, materialBUnitDsX, msgHander);

        // 在产品计算和主联分摊
        curMatAllocDiffDsX = matDiffMainJoinAllocDsx(args, curMatAllocDiffDsX, mainJoinSideCostObjectInfoMap, equivalentMap, msgHander);


        // 保存差异分配单
        DataSetX saveMatAllocDiffDsx = savePurAllocBill(args, curMatAllocDiffDsX, curVouPurAllocDsX, matDiffCostadjstDsx,
                elementDsX, mainJoinSideCostObjectInfoMap, msgHander);

        // 按子要素关联成本要素
        curMatAllocDiffDsX = curMatAllocDiffDsX.leftJoin(elementDsX).on("subelement", "subelement")
                .select(curMatAllocDiffDsX.getRowMeta().getFieldNames(), new String[]{"element"});
        // Uses the element column from the join just above; the cost object count sets the save
        // batch size.
        curMatAllocDiffDsX = generateDownDiffDsx(args, curMatAllocDiffDsX, preDiffCalcResultDsX, materialBUnitDsX, msgHander, costobjectIds.size());

        // 保存本期分摊金额计算结果
        curMatAllocDiffDsX = curMatAllocDiffDsX.groupBy(new String[]{"batchgroupId"})
                .reduceGroup(new DiffAllocSubCalcResultSaveFunction(getContext().getCostobjectDiffCalcResultIdMap(), args.getPeriodId(), getContext().getBatchExecuteSize()));
        // 输出数据，防止被优化了
        DataSetOutput result = new DataSetOutput(curMatAllocDiffDsX.getRowMeta());
        // The result branch is written out so the session computes and saves it; each output row
        // reports one saved batch.
        curMatAllocDiffDsX.output(result);
        // The bill save branch runs for its side effect; IgnoreOutput keeps it in the job without
        // reading rows back.
        saveMatAllocDiffDsx.output(new IgnoreOutput());
        try {
            // Runs the job with a two-hour wait; on failure it logs and rethrows, and nothing is
            // counted.
            session.commit(2, TimeUnit.HOURS);
            logger.info("差异分摊-第{}层准备数据耗时：{}", taskNo, System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("差异分配计算出错：", e);
            throw e;
        }

        // Result rows are readable only after commit.
        DataSet resultDs = session.readDataSet(result.getId());
        int batch = 0;
        int saveSize = 0;
        // Counts batches and sums their size column; e.g. sizes 500, 500 and 120 give 3 batches
        // and 1120 saved rows.
        for (Row row : resultDs) {
            batch++;
            saveSize += row.getInteger("size");
        }
        logger.info("差异分摊-第{}层保存批次数为：{},保存的数据：{},成本对象数：{}", taskNo, batch, saveSize, costobjectIds.size());
    }

    /**
     * 按物料+成本对象汇总本期和上期累计差异，计算分摊结果
     *
     * @param args
     * @param matAllocDiffDsx
     * @param preDiffCalcResultDsX
     * @param materialBUnitDsX
     * @param msgHander
     * @param costobjectSize
     * @return
     */
    private DataSetX generateDownDiffDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX preDiffCalcResultDsX,
                                         DataSetX materialBUnitDsX, DebugInfoMsgHandler msgHander, int costobjectSize) {
        // Current rows get type "1"; previous-period rows bring their own type, and type is a key
        // of the sum below, so rows of different types stay apart.
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("type", DataType.StringType)}, new Object[]{"1"});
        // Adds total columns so current rows match the previous-period layout.
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, DiffCalcHelper.stringArrUnion(new String[]{"totalqty", "totalamt"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));
        // Reduces each material, cost object and related cost object group before the previous
        // totals are added.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocResultDealFunction());

        // Debug output before the merge with previous totals.
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)1：", "DiffCalcAction_31", "macc-sca-algox"), msgHander);

        // Adds previous-period cumulative rows; missing string columns default to empty so both
        // sides share one layout.
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, preDiffCalcResultDsX);
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)2：", "DiffCalcAction_32", "macc-sca-algox"), msgHander);

        // Sums quantities, amounts and every prefixed difference column per type, material keys,
        // cost object pair and element.
        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx, new String[]{"type", "material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject",
                        "relacostobject", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(new String[]{"startqty", "startamt", "currqty", "curramt",
                                "compqty", "compamt", "endqty", "endamt", "totalqty", "totalamt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "total")));

        // Adds the standard cost and cost-up amount columns for each stage.
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, new String[]{"startstdcost",
                "startactcostupamt", "currstdcost", "curractcostupamt", "compstdcost", "compactcostupamt",
                "endstdcost", "endactcostupamt", "totalstdcost", "totalactcostupamt"});
        // Every row starts with batchgroupId 0.
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("batchgroupId", DataType.IntegerType)}, new Object[]{0});

        // 按成本对象数计算批次大小，最小为16
        int batchSize = (costobjectSize / 50) < 16 ? 16 : (costobjectSize / 50);
        // batchSize above is costobjectSize / 50 in integer division, but never below 16: 500 cost
        // objects give 10 and so 16, 2000 give 40. The reduce gets this size, and the caller
        // groups its output on batchgroupId to save.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "relacostobject"})
                .reduceGroup(new DiffAllocActAmtCalcFunction(args, batchSize));
        // Adds the material's base unit for the result rows.
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"baseunit"});

        // Debug output of the final result rows.
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("汇总差异(关联标准成本和基本单位，和上期的累计结转)3：", "DiffCalcAction_44", "macc-sca-algox"), msgHander);
        return matAllocDiffDsx;
    }

    /**
     * 保存本层的差异分配单
     *
     * @param args
     * @param matAllocDiffDsx
     * @param curVouPurAllocDsX
     * @param matDiffCostadjstDsx
     * @param elementDsX
     * @param mainJoinSideCostObjectInfoMap
     * @param msgHander
     * @return
     */
    private DataSetX savePurAllocBill(DiffCalcDataArgs args, DataSetX matAllocDiffDsx, DataSetX curVouPurAllocDsX, DataSetX matDiffCostadjstDsx,
                                      DataSetX elementDsX, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander) {
        // Keeps the keys with the comp and end difference columns, the amounts stored on the
        // allocation bill.
        DataSetX purAllocDiffDsx = matAllocDiffDsx.select(DiffCalcHelper.stringArrUnion(new String[]{"material", "mversion", "auxpty", "configuredcode",
                "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "relacostobject", "costelement", "costsubelement"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        // 合并本期的差异分配单
        purAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(purAllocDiffDsx, curVouPurAllocDsX);
        // Sums this level's rows and the current-period bills per material, dimensions, cost
        // object pair and element.
        purAllocDiffDsx = DataSetXHelper.groupBySum(purAllocDiffDsx, new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costobject", "relacostobject", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));

        // 关联对应的差异归集单id
        purAllocDiffDsx = purAllocDiffDsx.leftJoin(matDiffCostadjstDsx)
                .on("material", "material").on("mversion", "mversion").on("auxpty", "auxpty")
                .on("configuredcode", "configuredcode").on("tracknumber", "tracknumber").on("project", "project")
                .on("lot", "lot").on("keycol", "keycol").on("costobject", "costobject")
                .select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"costadjustids"});

        // Debug output before saving.
        purAllocDiffDsx = this.logDataSetX(purAllocDiffDsx, ResManager.loadKDString("差异分配单保存前数据：", "DiffCalcAction_30", "macc-sca-algox"), msgHander);
        // Adds subelement and element numbers for the save function; the join before it brings
        // costadjustids, matching on material dimensions and cost object but not keycolid or
        // relacostobject.
        purAllocDiffDsx = purAllocDiffDsx.leftJoin(elementDsX).on("costsubelement", "subelement")
                .select(purAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"subelementnum", "elementnum"});
        // 按物料保存
        return purAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty"})
                .reduceGroup(new DiffAllocBillSaveFunction(args, mainJoinSideCostObjectInfoMap));
    }

    /**
     * 在产品计算后，按主联关系分摊差异
     *
     * @param args
     * @param matAllocDiffDsx
     * @param mainJoinSideCostObjectInfoMap
     * @param equivalentMap                 约当系数
     * @param msgHander
     * @return
     */
    private DataSetX matDiffMainJoinAllocDsx(DiffCalcDataArgs args, DataSetX matAllocDiffDsx,
                                             Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap,
                                             Map<String, BigDecimal> equivalentMap, DebugInfoMsgHandler msgHander) {
        // 在产品计算
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, DiffCalcHelper.stringArrUnion(new String[]{"compqty", "compamt", "endqty", "endamt"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "comp"), DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "end")));
        // Each group is one material and cost object; the reduce gets the main/joint info, the
        // context's in-process allocation standards and the equivalence coefficients, and the comp
        // and end columns added just before are there for it.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocInCostCalcFunction(args, mainJoinSideCostObjectInfoMap, getContext().getDiffProAllocStdMap(), equivalentMap, msgHander));
        // Debug output after the in-process split.
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("在产品计算后：", "DiffCalcAction_28", "macc-sca-algox"), msgHander);

        // 通过主联关系分摊差异
        matAllocDiffDsx = matAllocDiffDsx.addFields(new Field[]{new Field("relacostobject", DataType.LongType),
                new Field("relaproducttype", DataType.StringType)}, new Object[]{0L, " "});
        // relacostobject 0 and a blank relaproducttype are added just before so every row has
        // these columns going into the main/joint allocation.
        matAllocDiffDsx = matAllocDiffDsx.groupBy(new String[]{"material", "mversion", "auxpty",
                        "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costobject"})
                .reduceGroup(new DiffAllocMainJoinAllocFunction(args, mainJoinSideCostObjectInfoMap));
        // Debug output after the main/joint allocation.
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("主联分摊后：", "DiffCalcAction_29", "macc-sca-algox"), msgHander);

        return matAllocDiffDsx;
    }

    /**
     * 按物料+成本对象+差异类型合并本期差异、期末差异分配单和用料数量标准
     *
     * @param matAllocDiffDsx
     * @param matAllocQtyStdDsx
     * @param curPurAllocDsX
     * @param materialSubElementDsX
     * @param materialBUnitDsX
     * @param msgHander
     * @return
     */
    private DataSetX matDiffUnionDsx(DataSetX matAllocDiffDsx, DataSetX matAllocQtyStdDsx, DataSetX curPurAllocDsX,
                                     DataSetX materialSubElementDsX, DataSetX materialBUnitDsX, DebugInfoMsgHandler msgHander) {
        // 本期差异按物料+成本对象+要素汇总
        matAllocDiffDsx = DataSetXHelper.groupBySum(matAllocDiffDsx, new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costcenter", "costobject", "manuorg", "costelement", "costsubelement"},
                DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr"));

        // Adds start-prefixed difference columns so current differences line up with the
        // in-process bill rows in the union.
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"));

        // 合并差异分配单
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, curPurAllocDsX);
        // Gives the combined rows the quantity and amount columns that the standard rows carry.
        matAllocDiffDsx = DataSetXHelper.addBigDecimalFields(matAllocDiffDsx, new String[]{"startqty", "startamt", "currqty", "curramt"});

        // Adds the standard quantity rows; all three sources now share one layout keyed by
        // material, cost object and element.
        matAllocDiffDsx = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDiffDsx, matAllocQtyStdDsx);

        // Each row is repeated for every subelement row of its material; a material with two
        // subelement rows doubles its rows.
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialSubElementDsX).on("material", "material")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"subelement"});
        // 金额求和，数量取值
        matAllocDiffDsx = DataSetXHelper.groupByAndDataDeal(matAllocDiffDsx, new String[]{"material", "mversion", "auxpty", "configuredcode",
                        "tracknumber", "project", "lot", "keycol", "keycolid", "costcenter", "costobject", "manuorg", "subelement", "costelement", "costsubelement"},
                DiffCalcHelper.stringArrUnion(new String[]{"startamt", "curramt"},
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "start"),
                        DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, "curr")), new String[]{"startqty", "currqty"}, null);

        // Base unit and precision of the material, joined on its id.
        matAllocDiffDsx = matAllocDiffDsx.leftJoin(materialBUnitDsX).on("material", "id")
                .select(matAllocDiffDsx.getRowMeta().getFieldNames(), new String[]{"baseunit", "precision"});

        // Debug output of the merged rows.
        matAllocDiffDsx = this.logDataSetX(matAllocDiffDsx, ResManager.loadKDString("按物料+成本对象+差异类型合并：", "DiffCalcAction_27", "macc-sca-algox"), msgHander);

        return matAllocDiffDsx;
    }

    /**
     * 用料关联子要素对应的标准成本
     *
     * @param args
     * @param curMatAllocDsX
     * @param matcostStdDsX  子项标准
     * @return
     */
    private DataSetX matAllocRelaStd(DiffCalcDataArgs args, DataSetX curMatAllocDsX, DataSetX matcostStdDsX) {
        // Rows with a sub-entry already carry element data and skip the standard lookup.
        DataSetX actDataSet = curMatAllocDsX.filter("subentryid != 0 and subentryid is not null");
        // Rows without a sub-entry get their elements from the sub-item standards by matcostid.
        DataSetX stdDataSet = curMatAllocDsX.filter("subentryid == 0 or subentryid is null");
        // 只关联没有子分录的
        DataSetX resultDataSetDsx = stdDataSet.leftJoin(matcostStdDsX).on("matcostid", "matcostid")
                .select(new String[]{"matallocid", "matallocentryid", "manuorg", "material", "mversion", "auxpty",
                                "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "matcostid",
                                "subentryid", "costcenter", "relacostobject", "costobject", "qty", "standardcost", "standardamt"},
                        new String[]{"costelement", "costsubelement", "substandardcost"});

        // Adds the column for standard amounts per subelement.
        resultDataSetDsx = DataSetXHelper.addBigDecimalFields(resultDataSetDsx, new String[]{"substandardamt"});
        // Reduces per allocation entry and cost object, with the standard rows and their sub-item
        // standard costs together.
        resultDataSetDsx = resultDataSetDsx.groupBy(new String[]{"matallocid", "matallocentryid", "costobject"})
                .reduceGroup(new DiffAllocMatBillStdCalcFunction(args));

        // 过滤没有成本要素的
        DataSetX curMatAllocStdDsX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(resultDataSetDsx, actDataSet);
        // Only rows whose costelement is above 0 are kept.
        return curMatAllocStdDsX.filter("costelement>0");
    }

    /**
     * 直接领用和共耗分配合并
     *
     * @param args
     * @param curMatAllocDiffDsX
     * @param msgHander
     * @return
     */
    private DataSetX matUnionAllocDeal(DiffCalcDataArgs args, DataSetX curMatAllocDiffDsX, DebugInfoMsgHandler msgHander) {
        // 直接领用
        DataSetX directMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject>0");
        // relacostobject above 0 marks direct use and 0 marks shared use; a row is kept only if it
        // is one of these.
        DataSetX publicMatAllocDiffDsx = curMatAllocDiffDsX.filter("relacostobject=0");
        // 共耗分配
        publicMatAllocDiffDsx = publicMatAllocDiffDsx.groupBy(new String[]{"matallocid", "costadjustdetailId", "costsubelement"})
                .reduceGroup(new DiffAllocPubMatAllocFunction(args));

        // Debug output of the shared-use allocation.
        publicMatAllocDiffDsx = this.logDataSetX(publicMatAllocDiffDsx, ResManager.loadKDString("材料耗用分配单共耗分配：", "DiffCalcAction_26", "macc-sca-algox"), msgHander);
        // Direct rows pass through unchanged and are joined by union with the allocated shared
        // rows.
        return directMatAllocDiffDsx.union(publicMatAllocDiffDsx);
    }

    /**
     * Collects distinct cost objects of the three allocation sets; each set is copied first so the
     * originals stay readable for the AlgoX inputs created later.
     */
    private Set<Long> getCostobjectIds(DataSet curMatAllocDs, DataSet curPurAllocDs, DataSet curVouPurAllocDs) {
        DataSet curMatAllocCopyDs = curMatAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        Set<Long> costobjectIds = ScaCalcHelper.getLongIdSetFromDs(curMatAllocCopyDs, "costobject", false);
        DataSet curPurAllocCopyDs = curPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curPurAllocCopyDs, "costobject", false));
        DataSet curVouPurAllocCopyDs = curVouPurAllocDs.copy().groupBy(new String[]{"costobject"}).finish();
        costobjectIds.addAll(ScaCalcHelper.getLongIdSetFromDs(curVouPurAllocCopyDs, "costobject", false));
        return costobjectIds;
    }

    /**
     * Prints the main/joint info of one cost object, only when the debug column is costobject and
     * a value is set.
     */
    private void printObjectInfo(DiffCalcDataArgs args, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCostObjectInfoMap, DebugInfoMsgHandler msgHander) {
        if (StringUtils.isNotEmpty(args.getDebugColValue()) && "costobject".equals(args.getDebugColName())) {
            try {
                // A non-numeric debug value throws here and is logged at debug level only.
                Long costobjectId = Long.valueOf(args.getDebugColValue());
                Map<Long, CalcResultObjectInfo> detailsMap = mainJoinSideCostObjectInfoMap.get(costobjectId);
                if (detailsMap != null && msgHander != null) {
                    msgHander.dealInfoMsg("\r\nCalcResultObjectInfo-" + detailsMap);
                }
            } catch (Exception ex) {
                logger.debug("差异分摊计算-long类型转换问题，不需要关注");
            }
        }
    }

}
