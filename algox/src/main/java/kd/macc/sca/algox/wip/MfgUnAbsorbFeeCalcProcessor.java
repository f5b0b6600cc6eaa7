/*
 * Prepares the input for the calculation of unabsorbed manufacturing fees. beforCalculate first
 * removes the standard cost difference bills tied to unvouchered unabsorbed-difference bills. It
 * then defines three data sets with the columns costcenter, costobject, subelement, amount and a
 * type tag: allocated manufacturing fee (1), absorbed result amounts (2) and existing unabsorbed
 * differences (3). After these queries it deletes the unvouchered unabsorbed-difference records
 * and the matching sca_totalmfgfee records. Finally it hands the sets to the parent, which was
 * built with a new MfgUnAbsorbFeeCalcFunction. Every filter comes from getQfilters, which reads
 * the args stored by beforCalculate.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.MfgUnAbsorbFeeHelper;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.function.MfgUnAbsorbFeeCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

public class MfgUnAbsorbFeeCalcProcessor extends AbstractCalcProcessor {
    protected final static Log logger = LogFactory.getLog(MfgUnAbsorbFeeCalcProcessor.class);
    /**
     * Keys that choose a filter set in getQfilters. DELETEDELETETOTALMFGFEE serves both to find
     * and to delete unabsorbed-difference bills.
     */
    private static final String TOTALMFGFEEAL = "totalmfgfeeal";
    private static final String SUBELEMENTMFGFEEAL = "subelementmfgfeeal";
    private static final String SUBELEMENTUNABSORB = "subelementunabsorb";
    private static final String DELETETOTALMFGFEE = "deletetotalmfgfee";
    private static final String DELETEDELETETOTALMFGFEE = "deletedeletetotalmfgfee";
    /**
     * A placeholder that beforCalculate replaces, and getQfilters reads org, account, period and
     * scope from it.
     */
    private CalcDataArgs args = new CalcDataArgs();

    MfgUnAbsorbFeeCalcProcessor(
            AbstractCalcFunction calculateFunction,
            CalcDataArgs args) {
        super(new MfgUnAbsorbFeeCalcFunction(), args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        // This must run before any getQfilters call, or the filters would use the placeholder
        // args.
        this.args = args;
        try {
            // 对未生成凭证的未吸收差异单，删除对应的标准差异调整单
            delCostAdjustByUnabsorbdiff();

            // 查询按成本费用分配结果表(制造费用) 取费用金额
            String totalSelect = "benefcostcenter as costcenter,entryentity.costobject as costobject,entryentity.subelement as subelement,entryentity.allocamt as amount,1 as type";

            // Type 1 is the benefiting cost center's allocated amount for each cost object and
            // subelement.
            DataSet totalDataSet = QueryServiceHelper
                    .queryDataSet("kd.macc.cad.algox.test.CalcTestCase.UnAbsorba", "sca_mfgfeeallocco", totalSelect,
                            getQfilters(MfgUnAbsorbFeeCalcProcessor.TOTALMFGFEEAL), null);

            // 产品制造吸收费用结果（按要素分录）
            String absorbSelect = "costcenter,costobject,entryentity.subelement as subelement,entryentity.pdcurramount as amount,2 as type";

            DataSet absorbDataSet = QueryServiceHelper
                    .queryDataSet("kd.macc.cad.algox.test.CalcTestCase.UnAbsorbb", "sca_calcresult", absorbSelect,
                            getQfilters(MfgUnAbsorbFeeCalcProcessor.SUBELEMENTMFGFEEAL), null);

            // 未吸收差异
            String unAbsorbSelect = "costcenter,costobject,entryentity.subelement as subelement,entryentity.amount as amount,3 as type";
            // Type 3 is the existing unabsorbed difference amount, and unlike the other filters it
            // has no cost center restriction.
            DataSet unAbsorbDataSet = QueryServiceHelper
                    .queryDataSet("kd.macc.cad.algox.test.CalcTestCase.UnAbsorbc", "sca_unabsorbdiff", unAbsorbSelect,
                            getQfilters(MfgUnAbsorbFeeCalcProcessor.SUBELEMENTUNABSORB), null);

            // 删除未吸收差异表
            DeleteServiceHelper.delete("sca_unabsorbdiff",
                    getQfilters(MfgUnAbsorbFeeCalcProcessor.DELETEDELETETOTALMFGFEE));
            // 删除参与计算的制造费用
            DeleteServiceHelper.delete("sca_totalmfgfee", getQfilters(MfgUnAbsorbFeeCalcProcessor.DELETETOTALMFGFEE));

            // The allocation set is always passed, even when empty. The other two are added only
            // when non-empty, in the order total, unabsorbed, absorbed.
            List<DataSet> dataSetList = new ArrayList<>();
            dataSetList.add(totalDataSet);
            if (!unAbsorbDataSet.isEmpty()) {
                dataSetList.add(unAbsorbDataSet);
            }
            if (!absorbDataSet.isEmpty()) {
                dataSetList.add(absorbDataSet);
            }
            setDataSetInput(dataSetList.toArray(new DataSet[0]));
        } catch (Exception e) {
            logger.error("未吸收计算，请检查！", e);
        }

    }

    /**
     * Collects the ids of unvouchered type-4 unabsorbed-difference bills in scope. It then matches
     * standard cost difference bills whose entry srcbillid is one of those ids, or whose invbillid
     * is one of them when srcbillid is 0.
     */
    private void delCostAdjustByUnabsorbdiff() {
        // 查询未吸收差异单
        DynamicObjectCollection unabsorbDiffs = QueryServiceHelper.query("sca_unabsorbdiff", "id",
                getQfilters(DELETEDELETETOTALMFGFEE));
        if (unabsorbDiffs.isEmpty()) {
            return;
        }
        Set<Long> unabsorbDiffIds = new HashSet<>(unabsorbDiffs.size());
        unabsorbDiffs.forEach(e -> unabsorbDiffIds.add(e.getLong("id")));
        // 查询标准差异
        QFilter srcBillQf = new QFilter("entryentity.srcbillid", "in", unabsorbDiffIds);
        QFilter invBillQf = new QFilter("entryentity.invbillid", "in", unabsorbDiffIds);
        invBillQf = invBillQf.and(new QFilter("entryentity.srcbillid", "=", 0L));
        srcBillQf = srcBillQf.or(invBillQf);

        DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill", "id",
                new QFilter[] { srcBillQf });
        if (costAdjusts.isEmpty()) {
            return;
        }
        // 反审核后再删除
        Set<Long> costAdjustIds = new HashSet<>(costAdjusts.size());
        costAdjusts.forEach(e -> costAdjustIds.add(e.getLong("id")));
        // The diffAlloc variable is passed to the unaudit operation along with the bill ids.
        OperateOption opr = OperateOption.create();
        opr.setVariableValue("diffAlloc", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill",
                costAdjustIds.toArray(), opr);
        operationResult.getSuccessPkIds();
        // 删除标准差异
        QFilter billStatusQf = new QFilter("billstatus", "=", "A");
        // Only bills in status A are deleted, so a bill that the unaudit did not bring back to A
        // stays in place.
        DeleteServiceHelper.delete("cal_stdcostdiffbill", new QFilter[] { billStatusQf, srcBillQf });
    }

    @Override
    protected DataSetX wrapDataSetX(DataSetX dataSetX) {
        return super.wrapDataSetX(dataSetX);
    }

    /**
     * Every filter set starts with org, cost account and period. Cost centers are added only when
     * the list is not null, and cost objects only when non-empty, so an empty cost object set
     * means no restriction.
     */
    private QFilter[] getQfilters(String type) {
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("org", "=", args.getOrgId()));
        qfList.add(new QFilter("costaccount", "=", args.getCostAcctId()));
        qfList.add(new QFilter("period", "=", args.getPeriodId()));
        Set<Long> voucherFromCal = null;
        Set<Object> costObjectIds = args.getUnAbCostObjects();
        Set<Long> subElementId = getSubElementId();
        switch (type) {
            case TOTALMFGFEEAL:
                if (args.getCostCenterIds() != null) {
                    qfList.add(new QFilter("benefcostcenter", "in", args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("entryentity.costobject", "in", costObjectIds));
                }
                // Only allocation bills with allocstatus '2' give type-1 amounts.
                qfList.add(new QFilter("allocstatus", "=", "2"));
                break;
            case SUBELEMENTMFGFEEAL:
                if (args.getCostCenterIds() != null) {
                    qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                // Only result entries with caltype 2 or 4, datatype 3 and a subelement from
                // getSubElementId are read.
                qfList.add(new QFilter("entryentity.caltype", "in", new String[] { "2", "4" }));
                qfList.add(new QFilter("entryentity.datatype", "in", "3"));
                qfList.add(new QFilter("entryentity.subelement", "in", subElementId));
                break;
            case SUBELEMENTUNABSORB:
                // Bills returned by getVoucherFromCal are OR-ed into the voucher condition, so
                // they are read even without a voucher number.
                QFilter voucherQf = new QFilter("vouchernum", "!=", " ");
                qfList.add(new QFilter("difftype", "=", "4"));
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                // 追加 MfgUnAbsorbFeeHelper 返回的差异单
                voucherFromCal = MfgUnAbsorbFeeHelper.getVoucherFromCal(args);
                if (!CadEmptyUtils.isEmpty(voucherFromCal)) {
                    voucherQf.or(new QFilter("id", "in", voucherFromCal));
                }
                qfList.add(voucherQf);
                break;
            case DELETETOTALMFGFEE:
                qfList.add(new QFilter("entryentity.subelement", "in", subElementId));
                if (args.getCostCenterIds() != null) {
                    qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                break;
            // This set excludes the same getVoucherFromCal bills that SUBELEMENTUNABSORB reads, so
            // those bills are kept rather than deleted.
            case DELETEDELETETOTALMFGFEE:
                if (args.getCostCenterIds() != null) {
                    qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costObjectIds)) {
                    qfList.add(new QFilter("costobject", "in", costObjectIds));
                }
                qfList.add(new QFilter("entryentity.subelement", "in", subElementId));
                qfList.add(new QFilter("vouchernum", "=", ""));
                qfList.add(new QFilter("difftype", "=", "4"));

                // 排除 MfgUnAbsorbFeeHelper 返回的差异单
                voucherFromCal = MfgUnAbsorbFeeHelper.getVoucherFromCal(args);
                if (!CadEmptyUtils.isEmpty(voucherFromCal)) {
                    qfList.add(new QFilter("id", "not in", voucherFromCal));
                }
                break;
            default:
                break;
        }

        return qfList.toArray(new QFilter[0]);
    }

    /**
     * Returns the ids of all subelements whose type is neither "001" nor "002". It queries again
     * on every getQfilters call.
     */
    private Set<Long> getSubElementId() {
        Set<Long> subElementIds = new HashSet<>();
        QFilter qfType = new QFilter("type", "!=", "001");
        qfType.and(new QFilter("type", "!=", "002"));
        List<DynamicObject> subIds = QueryServiceHelper.query("cad_subelement", "id", new QFilter[] { qfType });
        for (DynamicObject sub : subIds) {
            subElementIds.add(sub.getLong("id"));
        }

        return subElementIds;
    }
}
