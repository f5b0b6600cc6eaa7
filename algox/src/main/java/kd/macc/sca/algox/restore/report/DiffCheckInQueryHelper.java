/*
 * Builds the difference reconciliation report for one organisation, cost account and period by
 * comparing the differences carried by issued materials with the differences booked on inbound
 * transactions. Five ORM queries feed one AlgoX job session. Material allocations are chained
 * through the material-use summary and the outbound cost records to the per-entry differences. The
 * inbound side subtracts its standard amount from its total difference. Both sides are merged per
 * material and cost object, split into one row per difference type, given a grand-total row,
 * sorted, committed and read back as a DataSet.
 */
package kd.macc.sca.algox.restore.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.restore.function.DiffCheckInDifftypeTranFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 差异对数报表查询
 */
public class DiffCheckInQueryHelper {

    public static final Log logger = LogFactory.getLog(DiffCheckQueryHelper.class);

    /**
     * 查询差异对数（差异结果与领用明细比较）
     */
    public static DataSet queryDiff(DiffCheckInReportArgs args) {

        // The date range is filled in only when a bound is missing; supplying both skips the
        // period lookup. The arguments object is changed in place, so later queries read the
        // derived dates from it.
        if (args.getStartDate() == null || args.getEndDate() == null) {
            Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(args.getPeriod());
            if (periodDate == null) {
                // With no resolvable period dates no report is built, and the caller receives null
                // rather than an empty DataSet.
                return null;
            }
            args.setStartDate(periodDate[0]);
            args.setEndDate(periodDate[1]);
        }

        return getResultDs(args);
    }

    private static DataSet getResultDs(DiffCheckInReportArgs args) {

        OrmInput matAllocDs = getMatAllocDs(args);// 已汇总领料单
        OrmInput matcollectDs = getMatCollectDs(args);// 物料领用汇总表
        OrmInput costRecordDs = getCostRecordDs(args);// 出库核算明细
        OrmInput diffDs = getStDiffDs(args);// 出入库分录上的差异
        OrmInput diffInDs = getStdInDs(args);// 入库交易类型上汇总的差异

        // All five inputs must belong to this one session: the joins, unions and the final commit
        // and read all run within it.
        JobSession session = AlgoX.createSession("diffInCheck");
        DataSetX matAllocDsX = session.fromInput(matAllocDs);
        DataSetX matcollectDsX = session.fromInput(matcollectDs);
        DataSetX costRecordDsX = session.fromInput(costRecordDs);
        DataSetX diffDsX = session.fromInput(diffDs);
        DataSetX diffInDsX = session.fromInput(diffInDs);

        // Grouping keys depend on the display model. "1" groups by materialnum, material,
        // costobjectnum and costobject. "2" adds configuredcode. "3" adds configuredcode and
        // tracknumber. Any other value behaves like "1".
        List<String> groupArr = new ArrayList<>();
        groupArr.add("materialnum");
        groupArr.add("material");
        if ("2".equals(args.getDisplaymodel()) || "3".equals(args.getDisplaymodel())) {
            groupArr.add("configuredcode");
        }
        if ("3".equals(args.getDisplaymodel())) {
            groupArr.add("tracknumber");
        } // 只有全选时追溯号才生效
        groupArr.add("costobjectnum");
        groupArr.add("costobject");

        // 1.领料部分
        DataSetX diffSrcDsx = matAllocDsX.join(matcollectDsX).on("matcollectid", "matusecolectentryid")
                .select(matAllocDsX.getRowMeta().getFieldNames(), new String[]{"sourcebillentryid"});
        // A left join keeps allocation rows that have no outbound cost record; their rentryid and,
        // after the next join, their diff columns stay null.
        diffSrcDsx = diffSrcDsx.leftJoin(costRecordDsX).on("sourcebillentryid", "bizbillentryid")
                .select(diffSrcDsx.getRowMeta().getFieldNames(), new String[]{"rentryid"});
        diffSrcDsx = diffSrcDsx.leftJoin(diffDsX).on("rentryid", "rentryid").select(
                diffSrcDsx.getRowMeta().getFieldNames(),
                new String[]{"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m", "diff_s", "diff_t",
                        "diff_c", "diff_x", "diff_w", "diff_y", "diff_all"});
        // Only the difference columns for the requested types are summed. Every other diff column
        // is dropped by the group-by.
        String[] srcFieldArr = getDiffArr(args.getDiffTypes()).toArray(new String[0]);
        diffSrcDsx = DataSetXHelper.groupBySum(diffSrcDsx, groupArr.toArray(new String[0]), srcFieldArr);
        // The d-prefixed names line up with the ddiff_* aliases selected in getStdInDs. Adding
        // them to the issue side gives both sides a common column set for the union below.
        String[] inFieldArr = DiffCalcHelper.fieldsAddPre(srcFieldArr, "d");
        diffSrcDsx = DataSetXHelper.addBigDecimalFields(diffSrcDsx, inFieldArr);

        // 2.入库部分（总差异扣减标准金额）
        diffInDsX = diffInDsX.map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                // The map only rewrites values, so the output schema is the input schema.
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                // Nulls count as zero. For example, ddiff_all 150 and stamt 100 become 50, and
                // ddiff_all null with stamt 100 becomes -100. If diff_all was not requested,
                // ddiff_all is not in inFieldArr, and this result is dropped by the next group-by.
                BigDecimal diffAmt =
                        BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("ddiff_all")));
                BigDecimal stAmt = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("stamt")));
                row.set(sourceRowMeta.getFieldIndex("ddiff_all"), diffAmt.subtract(stAmt));
                return row;
            }

        });
        // Inbound rows are summed on the same keys as the issue side, so a material and cost
        // object pair meet as one row after the union.
        diffInDsX = DataSetXHelper.groupBySum(diffInDsX, groupArr.toArray(new String[0]), inFieldArr);

        // union时列对不上，有需要处理
        DataSetX resultDsx = DataSetXHelper.unionIfRowDiff(diffSrcDsx, diffInDsX);
        // Summing over the union of both column sets merges each key's issue row and inbound row
        // into one. A key present on only one side keeps just that side's amounts.
        resultDsx = DataSetXHelper.groupBySum(resultDsx, groupArr.toArray(new String[0]),
                DiffCalcHelper.stringArrUnion(srcFieldArr, inFieldArr));
        // These placeholder columns give the reduce function a fixed schema to fill. Their default
        // values are only what the rows start with.
        resultDsx = resultDsx.addFields(new Field[]{new Field("difftype", DataType.StringType),
                        new Field("srcamt", DataType.BigDecimalType), new Field("taramt", DataType.BigDecimalType),
                        new Field("diffamt", DataType.BigDecimalType)},
                new Object[]{"", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});

        // Each key group is handed to DiffCheckInDifftypeTranFunction along with the requested
        // types. Its output rows carry the difftype, srcamt, taramt and diffamt used by the filter
        // and sums below.
        resultDsx = resultDsx.groupBy(groupArr.toArray(new String[0]))
                .reduceGroup(new DiffCheckInDifftypeTranFunction(args.getDiffTypes()));
        if (args.isShowdiffonly()) {
            // With showdiffonly, the rows whose difference is exactly zero are dropped before any
            // totals are built. The grand total therefore sums only the rows that remain.
            resultDsx = resultDsx.filter("diffamt<>0");// 只显示有差异的行
        }
        // 为了平账明细，需要先按差异类型汇总
        groupArr.add("difftype");
        // Grouping again with difftype added collapses any duplicate key and type rows from the
        // reduce step into one row each.
        resultDsx = resultDsx.groupBy(groupArr.toArray(new String[0])).sum("srcamt").sum("taramt").sum("diffamt");
        // 合计行：汇总所有ALL类型的行
        DataSetX countAllDsx = resultDsx.filter("difftype='ALL'").map(new MapFunction() {

            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                // configuredcode and tracknumber exist only in display models "2" and "3". The
                // lookup without failure skips them otherwise.
                if (sourceRowMeta.getFieldIndex("configuredcode", false) >= 0) {
                    row.set(sourceRowMeta.getFieldIndex("configuredcode"), 0L);
                }

                if (sourceRowMeta.getFieldIndex("tracknumber", false) >= 0) {
                    row.set(sourceRowMeta.getFieldIndex("tracknumber"), 0L);
                }

                // Every grouping key is set to a constant here, so the group-by that follows folds
                // all 'ALL' rows into a single total row tagged "ZZ".
                row.set(sourceRowMeta.getFieldIndex("difftype"), "ZZ");
                row.set(sourceRowMeta.getFieldIndex("material"), 0L);
                row.set(sourceRowMeta.getFieldIndex("materialnum"), "");
                row.set(sourceRowMeta.getFieldIndex("costobject"), 0L);
                row.set(sourceRowMeta.getFieldIndex("costobjectnum"), "");

                return row;
            }

        });
        countAllDsx = countAllDsx.groupBy(groupArr.toArray(new String[0])).sum("srcamt").sum("taramt").sum("diffamt");

        // 附加币种、组织、成本账簿、期间字段
        resultDsx = resultDsx.addFields(new Field[]{new Field("currency", DataType.LongType), // 币种
                        new Field("org", DataType.LongType), new Field("costaccount", DataType.LongType),
                        new Field("period", DataType.LongType)},
                new Object[]{args.getCurrencyId(), args.getOrgId(), args.getCostaccountId(), args.getPeriod()});
        // The total row takes the same four columns as the detail rows, so the union below has
        // matching layouts. Org, cost account and period are 0 on it because it spans every key.
        countAllDsx = countAllDsx.addFields(new Field[]{new Field("currency", DataType.LongType), // 币种
                        new Field("org", DataType.LongType), new Field("costaccount", DataType.LongType),
                        new Field("period", DataType.LongType)},
                new Object[]{args.getCurrencyId(), 0L, 0L, 0L});

        // Both sets come from the same groupBy and addFields steps, so their columns are equal in
        // name and order.
        resultDsx = resultDsx.union(countAllDsx);

        // Rows sort by material number rather than by the material id. difftype is already in
        // groupArr, so adding it again only repeats the last sort key.
        List<String> orderNum = new ArrayList<>(groupArr);
        orderNum.remove("material");
        orderNum.add("difftype");
        // 为了明细显示美观排序
        resultDsx = resultDsx.orderBy(orderNum.toArray(new String[0]));

        DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
        resultDsx.output(resultSet);

        try {
            long start = System.currentTimeMillis();
            // Nothing runs until commit. The read below depends on it, and the whole job is
            // limited to 20 minutes.
            session.commit(20, TimeUnit.MINUTES);
            logger.info("差异对数报表耗时：{}", System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("差异对数报表出错：", e);
            // The exception is logged and then rethrown, so callers still see the failure.
            throw e;
        }
        // The output id links the result to the DataSetOutput registered before the commit.
        return session.readDataSet(resultSet.getId());
    }

    private static List<String> getDiffArr(String[] difftypes) {
        // A set drops repeated codes. For example, {"G","G","K"} yields diff_g and diff_k in no
        // fixed order.
        Set<String> diffArr = Sets.newHashSetWithExpectedSize(10);

        // 未选择差异类型时取总差异
        if (difftypes.length == 0 || "".equals(difftypes[0])) {
            diffArr.add("diff_all");
        }

        for (String difftype : difftypes) {
            // Codes with no case here, including lowercase letters, add nothing. If every code is
            // unknown the list is empty, and the group-by sums no difference columns.
            switch (difftype) {
                case "G":
                    diffArr.add("diff_g");
                    break;
                case "H":
                    diffArr.add("diff_h");
                    break;
                case "K":
                    diffArr.add("diff_k");
                    break;
                case "P":
                    diffArr.add("diff_p");
                    break;
                case "Q":
                    diffArr.add("diff_q");
                    break;
                case "R":
                    diffArr.add("diff_r");
                    break;
                case "M":
                    diffArr.add("diff_m");
                    break;
                case "S":
                    diffArr.add("diff_s");
                    break;
                case "T":
                    diffArr.add("diff_t");
                    break;
                case "C":
                    diffArr.add("diff_c");
                    break;
                case "X":
                    diffArr.add("diff_x");
                    break;
                case "W":
                    diffArr.add("diff_w");
                    break;
                case "Y":
                    diffArr.add("diff_y");
                    break;
            }

        }

        return new ArrayList<>(diffArr);
    }

    private static OrmInput getMatAllocDs(DiffCheckInReportArgs args) {
        // 领料部分
        QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
        qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
        qFilter.and("period", QCP.equals, args.getPeriod());
        qFilter.and("appnum", QCP.equals, "sca");
        qFilter.and("allocstatus", QCP.equals, "2");
        // The material filter applies only when a material list is given; otherwise all materials
        // are included.
        if (!CadEmptyUtils.isEmpty(args.getMaterials())) {
            qFilter.and("material", QCP.in, args.getMaterials());
        }

        return new OrmInput("getMatAlloc", "sca_matalloc",
                "matcollect matcollectid,material,material.number materialnum,configuredcode,tracknumber,costobject,costobject.billno costobjectnum",
                qFilter.toArray());
    }

    private static OrmInput getMatCollectDs(DiffCheckInReportArgs args) {
        //领料明细
        QFilter coqFilter = new QFilter("org", QCP.equals, args.getOrgId());
        // Both bounds are inclusive, and billstatus 'C' is compared as a character value.
        coqFilter.and("bookdate", QCP.large_equals, args.getStartDate());
        coqFilter.and("bookdate", QCP.less_equals, args.getEndDate());
        coqFilter.and("billstatus", QCP.equals, 'C');
        if (!CadEmptyUtils.isEmpty(args.getMaterials())) {
            coqFilter.and("entryentity.material", QCP.in, args.getMaterials());
        }

        return new OrmInput("matcollect", "sca_matusecollect",
                "entryentity.id AS matusecolectentryid,entryentity.sourcebillentryid AS sourcebillentryid",
                coqFilter.toArray());
    }

    private static OrmInput getCostRecordDs(DiffCheckInReportArgs args) {
        // 出库核算汇总
        QFilter costRFilter = new QFilter("calorg", QCP.equals, args.getOrgId());
        costRFilter.and("costaccount", QCP.equals, args.getCostaccountId());
        costRFilter.and("period", QCP.equals, args.getPeriod());
        costRFilter.and("bookdate", QCP.large_equals, args.getStartDate());
        costRFilter.and("bookdate", QCP.less_equals, args.getEndDate());
        costRFilter.and("calbilltype", QCP.equals, "OUT");
        if (!CadEmptyUtils.isEmpty(args.getMaterials())) {
            costRFilter.and("entry.material", QCP.in, args.getMaterials());
        }

        return new OrmInput("getCalCostRecord", "cal_costrecord_subentity",
                "id AS recordid,entry.id rentryid,entry.bizbillentryid AS bizbillentryid", costRFilter.toArray());
    }

    private static OrmInput getStDiffDs(DiffCheckInReportArgs args) {
        // 出入库分录上的汇总差异
        QFilter diffFilter = new QFilter("biztype", QCP.equals, "B"); // 出库
        diffFilter.and("calorg", QCP.equals, args.getOrgId());
        diffFilter.and("costaccount", QCP.equals, args.getCostaccountId());
        diffFilter.and("bookdate", QCP.large_equals, args.getStartDate());
        diffFilter.and("bookdate", QCP.less_equals, args.getEndDate());
        diffFilter.and("billstatus", QCP.equals, 'C');
        if (!CadEmptyUtils.isEmpty(args.getMaterials())) {
            diffFilter.and("entryentity.material", QCP.in, args.getMaterials());
        }

        return new OrmInput("getCalCostRecord", "cal_stdcostdiffbill",
                "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,"
                        + "entryentity.diff_g diff_g,"
                        + "entryentity.diff_h diff_h,"
                        + "entryentity.diff_k diff_k,"
                        + "entryentity.diff_p diff_p,"
                        + "entryentity.diff_q diff_q,"
                        + "entryentity.diff_r diff_r,"
                        + "entryentity.diff_m diff_m,"
                        + "entryentity.diff_s diff_s,"
                        + "entryentity.diff_t diff_t,"
                        + "entryentity.diff_c diff_c,"
                        + "entryentity.diff_x diff_x,"
                        + "entryentity.diff_w diff_w,"
                        + "entryentity.diff_y diff_y,"
                        + "entryentity.adjustamt diff_all",
                diffFilter.toArray());
    }

    private static OrmInput getStdInDs(DiffCheckInReportArgs args) {
        // 入库交易类型上的汇总差异
        QFilter downFilter = new QFilter("org", QCP.equals, args.getOrgId());
        downFilter.and("costaccount", QCP.equals, args.getCostaccountId());
        downFilter.and("period", QCP.equals, args.getPeriod());
        // Only type2 "5" entries whose related cost object has producttype "C" are read. Entries
        // without a matching cost object fall out of the inbound side.
        downFilter.and("entryentity2.type2", QCP.equals, "5"); // 入库
        downFilter.and("entryentity2.relacostobject2.producttype", QCP.equals, "C"); // 非成本对象的过滤掉
        if (!CadEmptyUtils.isEmpty(args.getMaterials())) {
            downFilter.and("entryentity2.material2", QCP.in, args.getMaterials());
        }

        // The aliases produce the ddiff_* names directly. curractcostupamt2 becomes ddiff_all, and
        // curramt2 becomes stamt, which the first map step subtracts from it.
        return new OrmInput("loadSubElementMfgFeeal", "sca_diffcalcresult",
                "entryentity2.material2 material,entryentity2.material2.number materialnum,entryentity2.configuredcode2 configuredcode,entryentity2.tracknumber2 tracknumber,entryentity2.relacostobject2 costobject,entryentity2.relacostobject2.billno costobjectnum,entryentity2.currdiffqty2 ddiff_p,"
                        + "entryentity2.currmadediff2 ddiff_q,"
                        + "entryentity2.currmadeupamt2 ddiff_s,"
                        + "entryentity2.currunjoindiffamt2 ddiff_r,"
                        + "entryentity2.currstdcostupamt2 ddiff_m,"
                        + "entryentity2.currorddiff2 ddiff_g,"
                        + "entryentity2.currinvoicediff2 ddiff_h,"
                        + "entryentity2.currfeediff2 ddiff_k,"
                        + "entryentity2.currotherdiff2 ddiff_t,"
                        + "entryentity2.currfalldiff2 ddiff_c,"
                        + "entryentity2.currreservediffx2 ddiff_x,"
                        + "entryentity2.currreservediffw2 ddiff_w,"
                        + "entryentity2.currreservediffy2 ddiff_y,"
                        + "entryentity2.curractcostupamt2 ddiff_all," // 总差异
                        + "entryentity2.curramt2 stamt",
                downFilter.toArray());
    }

}
