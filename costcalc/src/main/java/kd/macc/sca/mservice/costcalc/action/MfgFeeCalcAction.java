/*
 * Reads absorbed-fee cost records for the cost objects in the current batch. It sums their
 * quantity and amount per grouping key and adds each group as an entry row to that cost object's
 * calculation result, held in the batch result manager. doExecute updates the task records when
 * not running concurrently, resets the clear-once set and calls doCalcuate. doCalcuate streams the
 * grouped DataSet from queryResourceAbsorbDataSet. For a cost object with no result yet it creates
 * a header through addNewCalcResultHeader; otherwise, the first time it meets an existing header,
 * it clears that header's entries of the configured calc type. Resource rows with calc basis 001
 * have their time quantity converted to minutes, and material rows keep their quantity as summed.
 */
package kd.macc.sca.mservice.costcalc.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.constants.FinshCalcCheck;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TaskHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.common.costcalc.CalcResultEntryRow;
import kd.macc.sca.common.costcalc.CalcResultHeader;
import kd.macc.sca.common.costcalc.CostCalcArgs;
import kd.macc.sca.mservice.costcalc.CostCalcFilterBuilder;

// 从吸收费用成本单取数，将其增加到制造费用格式的成本项目对应的成本/分摊记录中
class MfgFeeCalcAction extends AbstractSingleBatchAction {

    private static final Log logger = LogFactory.getLog(MfgFeeCalcAction.class);

    /**
     * 时间单位：小时
     */
    private final static String HOUR_UNIT = "10";
    /**
     * 时间单位：秒
     */
    private final static String SECOND_UNIT = "8";

    /**
     * Set at the start of each doExecute from the context input args; doCalcuate and
     * addNewCalcResultHeader read it, so they depend on doExecute having run first.
     */
    private CostCalcArgs args;
    // 一个核算对象的所有归集费用只清理一次
    private Set<Long> onlyClearOnce = new HashSet<>();

    /**
     * Incremented once per entry row created in doCalcuate and read only by the closing log
     * message.
     */
    private int calResultRowCount = 0;

    @Override
    public Long getDetailTaskConfigId() {
        // Finish-calc mode reports the finish-calc check id, other runs the task helper's id;
        // doExecute passes the chosen id to every task record update.
        if (getContext().isFinishCalc()) {
            return FinshCalcCheck.CALCTASKGETBEGINFEE;
        } else {
            return TaskHelper.PDENDENTRY_MFGALLOC_TASKID;
        }
    }

    @Override
    protected void doExecute() {
        logger.info(String.format(ResManager.loadKDString("吸收制造费用：开始，第 %s / %s批，共 %s 张", "MfgFeeCalcAction_0", "macc-sca-mservice"),
                getSingleBatchContext().getCurrBatchSeq(),
                getSingleBatchContext().getBatchCount(),
                getSingleBatchContext().getCostObjectIds().size()));
        // 填充子做业工作记录
        args = getContext().getInputArgs();
        // Task record updates happen only in non-concurrent runs; concurrent runs skip both the
        // start update and the end updates.
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordDetail(getDetailTaskConfigId(), "2");
        }

        // 执行计算
        onlyClearOnce.clear();
        doCalcuate();

        // 填充子做业工作记录
        if (!getContext().getIsConcurrency()) {
            upateTaskRecordProcess(getDetailTaskConfigId(), "2");
            upateTaskRecordDetail(getDetailTaskConfigId(), "4");
        }
        logger.info(String.format(ResManager.loadKDString("吸收制造费用：结束。共生成 %s 条计算结果制造费用明细行",
                "MfgFeeCalcAction_2", "macc-sca-mservice"),
                calResultRowCount));
    }

    /**
     * Each grouped row yields exactly one new entry row, and rows of one cost object share one
     * header, so that header must be cleared before its first new row is added and never between
     * rows.
     */
    private void doCalcuate() {
        DataSet absorbDataSet = queryResourceAbsorbDataSet();

        Iterator<Row> iterator = absorbDataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String sourceType = row.getString("sourcetype");    // 来源类型
            Long costObjectId = row.getLong("costobject");  // 核算对象

            CalcResultHeader calcResultHeader = getSingleBatchResultManager().getCalcResults().get(costObjectId);
            if (calcResultHeader == null) {
                // 创建计算结果
                calcResultHeader = addNewCalcResultHeader(row, costObjectId);
                // A new header has no older entries to remove, so it is marked as already cleared;
                // without this the next row of the same cost object would clear the row just
                // added.
                onlyClearOnce.add(calcResultHeader.getId());
            } else {
                if (!onlyClearOnce.contains(calcResultHeader.getId())) {
                    onlyClearOnce.add(calcResultHeader.getId());
                    // 根据成本计算类型，删除成本和分摊记录登记的生成数据，一个核算对象的所有归集费用只清理一次
                    calcResultHeader.clearSpecialEntry(getContext().getInputArgs().getMfgCalType(), null);
                }
            }

            // 创建对应的核算对象成本项目记录
            CalcResultEntryRow resultRow = calcResultHeader.addNew();

            resultRow.setElement(row.getLong("element"));
            resultRow.setSubElement(row.getLong("subelement"));
            resultRow.setCostObject(row.getLong("costobject"));
            resultRow.setProductType("C");
            resultRow.setCalType(args.getMfgCalType());
            resultRow.setDataType("3");
            resultRow.setDiffType("2");
            // The amount is the group sum from the query, not a single source entry.
            resultRow.setPdCurrAmount(row.getBigDecimal("amount"));

            //设置科目、辅助项
            resultRow.setKeycol(row.getString("keycol"));
            resultRow.setKeycolId(row.getLong("keycolid"));

            BigDecimal qty = row.getBigDecimal("qty");
            // 从资源归集
            if ("R".equals(sourceType)) {
                String calcBasis = row.getString("calcbasis");
                if ("001".equals(calcBasis)) {
                    // 计算依据为001时，将时间单位由小时、秒转为分钟
                    String baseunit = row.getString("baseunit");
                    // Example: 2.5 hours become 150 minutes; 90 seconds become 1.5000000000,
                    // divided to 10 places half up. Any other base unit is left unchanged.
                    if (HOUR_UNIT.equals(baseunit)) {
                        qty = qty.multiply(new BigDecimal(60));     // 小时转分钟
                    }
                    if (SECOND_UNIT.equals(baseunit)) {
                        qty = qty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);     // 秒转分种
                    }
                }
                resultRow.setResource(row.getLong("resource"));
                // The cost level is blank when the resource field reads as empty and "2"
                // otherwise.
                resultRow.setCostLevel(CadEmptyUtils.isEmpty(row.getString("resource")) ? "" : "2");
                // Resource quantities are stored at scale 10, half up, while material quantities
                // below keep the scale of the grouped sum.
                resultRow.setPdCurrQty(qty.setScale(10, RoundingMode.HALF_UP));
                resultRow.setCalcbasis(row.getString("calcbasis"));
            } else {
                // 从材料归集，将材料数量设置为 PD当期数量
                resultRow.setPdCurrQty(qty);
                resultRow.setMaterial(row.getLong("material"));
                resultRow.setCostLevel("2");
            }
            calResultRowCount++;
        }
    }

    /**
     * Filters by the input period on the org field and by this batch's cost object ids, then
     * groups on the thirteen listed keys and sums qty and amount. Selected fields that are not
     * group keys, such as the bill numbers, drop out of the result. Example: two entries with
     * equal keys and qty 3 and 4 give one row with qty 7.
     */
    private DataSet queryResourceAbsorbDataSet() {
        CostCalcFilterBuilder filterBuilder = getContext().getFilterBuilder();
        List<QFilter> filterList = new ArrayList<>();
        filterBuilder.warpQFilter4Period(filterList, "org", true, args);
        filterBuilder.wrapQFilter4CostObjects(filterList, "costobject", getSingleBatchContext().getCostObjectIds());
        String selectFields = "org,costaccount,costobject,material,costobject.costcenter costcenter,resource,resourceusebillno,resourceuserow,"
                + "outputbillno,sourcetype,calcbasis,keycol,keycolid,entryentity.element as element,entryentity.subelement as subelement,"
                + "entryentity.qty as qty,entryentity.baseunit as baseunit,entryentity.amount as amount";

        logger.info(String.format(ResManager.loadKDString("读取吸收费用成本单，取数条件：\r\n %s", "MfgFeeCalcAction_7", "macc-sca-mservice"),
                getContext().getFilterBuilder().buildQFilterLogString(filterList)));

        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.mservice.costcalc.action.MfgFeeCalcAction.queryResourceAbsorbDataSet",
                "sca_resourceabsorb", selectFields, filterList.toArray(new QFilter[0]), null);
        return dataSet.groupBy(new String[]{"org", "costaccount", "costobject", "material", "costcenter", "resource", "sourcetype", "calcbasis", "keycol", "keycolid",
                "element", "subelement", "baseunit"}).sum("qty").sum("amount").finish();
    }

    /**
     * The header is put in the batch result map under the cost object id before it is filled, so
     * later rows of the same cost object in doCalcuate find it. Org, account, currency and period
     * come from the input args; only the cost center is taken from the row, the first one seen for
     * this cost object.
     */
    private CalcResultHeader addNewCalcResultHeader(Row row, Long costObjectId) {
        CalcResultHeader calcResultHeader = new CalcResultHeader();
        getSingleBatchResultManager().getCalcResults().put(costObjectId, calcResultHeader);
        // The bill number is the generated global id with the prefix "NO.".
        calcResultHeader.setId(DBServiceHelper.genGlobalLongId());
        calcResultHeader.setBillNo("NO." + calcResultHeader.getId());
        calcResultHeader.setOrg(args.getOrgId());
        calcResultHeader.setCostAccount(args.getCostAccountId());
        calcResultHeader.setCostCenter(row.getLong("costcenter"));
        calcResultHeader.setCurrency(args.getCurrencyId());
        calcResultHeader.setPeriod(args.getPeriodId());
        calcResultHeader.setCostObject(costObjectId);
        // The business date is set only when TimeUtils returns a Date or a Calendar for the end
        // date; null or any other type leaves it unset.
        Object bizDate = TimeUtils.compareToEndDate(getContext().getInputArgs().getEndDate());
        if (bizDate != null) {
            if (bizDate instanceof Date) {
                calcResultHeader.setBizDate((Date) bizDate);
            } else if (bizDate instanceof Calendar) {
                calcResultHeader.setBizDate(((Calendar) bizDate).getTime());
            }
        }
        calcResultHeader.setBillStatus("A");
        calcResultHeader.setBizStatus("A");
        return calcResultHeader;
    }

}
