/*
 * Builds the difference reconciliation report for one org, cost account and period with an AlgoX
 * job. queryDiff turns the requested difference types into a filter and passes it to getResultDs.
 * getResultDs loads four bill sources through the get*Ds builders and can narrow three of them to
 * cost objects taken from calculation results. It gives each source the same difftype and amount
 * layout, unions them and sums by the display model's keys, then appends subtotal rows (difftype
 * "0") and one grand total row (difftype "1"). The session is committed with a 20-minute limit and
 * the output dataset is read back.
 */
package kd.macc.sca.algox.restore.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.function.DiffCheckDifftypeTranFunction;
import kd.macc.sca.algox.restore.function.DiffTransOutTransDiffTypeFunction;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.PeriodHelper;

/**
 * 差异对账报表查询
 *
 */
public class DiffCheckQueryHelper {
    /**
     * Prefix for the OrmInput keys; each source query appends its own suffix so the inputs stay
     * distinct within one session.
     */
    private static final String ALGO_KEYPRE = "DiffCheckQuery_";

    public final static Log logger = LogFactory.getLog(DiffCheckQueryHelper.class);

    /**
     * Grouping keys for display model "1", which is also used for any value other than "2" or "3";
     * difftype comes last so the subtotal and total rows can overwrite it.
     */
    private static final String[] GROUP_MAT = {"org", "costaccount", "period", "material", "difftype"};
    private static final String[] GROUP_MAT_CONFIG = {"org", "costaccount", "period", "material", "configuredcode", "difftype"};
    private static final String[] GROUP_MAT_CONFIG_TRACK = {"org", "costaccount", "period", "material", "configuredcode", "tracknumber", "difftype"};

    /**
     * Example: diff types {"1","2"} give "difftype in ('1','2')". This filter is applied only to
     * the detail rows, and only when showdiffdetail is on. Subtotals and totals are built before
     * it and are not narrowed by it.
     */
    public static DataSet queryDiff(DiffCheckReportArgs args) {

        //查询范围，对应分组字段中的difftype
        String[] difftypes = args.getDiffTypes();
        String dyfftypeInSql = getArrayStrInSql(difftypes);
        String diffTypeSql = "difftype in (" + dyfftypeInSql + ")";

        DataSet result = getResultDs(args, diffTypeSql);

        return result;
    }

    private static DataSet getResultDs(DiffCheckReportArgs args, String diffTypeSql) {

        //采购差异处理单
        OrmInput diffAllocDs = getDiffAllocDs(args);
        //完工差异处理单
        OrmInput finishDs = getDiffFinishDs(args);
        //未吸收差异处理单
        OrmInput unAbsoubDs = getDiffUnAbsoubDs(args);
        //差异调整单
        OrmInput diffadjustDs = getDiffAdjustDs(args);
        //成本对象中非不参与核算的
        OrmInput costobjectDs = null;
        // The cost-object restriction is built only when unallocated differences are hidden; in
        // that mode getDiffAdjustDs also keeps only bills with isupdatecost set.
        if (!args.isDisplayunallocdiff()) {
            costobjectDs = getCostObjectNotUnallocDs(args);
        }

        JobSession session = AlgoX.createSession("DiffCheckQuery-check");
        DataSetX diffAllocDsX = session.fromInput(diffAllocDs);
        DataSetX finishDsX = session.fromInput(finishDs);
        DataSetX unAbsoubDsX = session.fromInput(unAbsoubDs);
        DataSetX diffadjustDsX = session.fromInput(diffadjustDs);

        // Adjustment bills are selected by book date, not by period, so a row can arrive without a
        // period. Any empty period is filled with the requested one so those rows group with the
        // other sources on the period key.
        diffadjustDsX = diffadjustDsX.map(new MapFunction() {

            @Override
            public RowMeta getResultRowMeta() {
                return this.sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                Long period = row.getLong(this.sourceRowMeta.getFieldIndex("period"));
                if (CadEmptyUtils.isEmpty(period)) {
                    row.set(this.sourceRowMeta.getFieldIndex("period"), args.getPeriod());
                }
                return row;
            }
        });

        DataSetX costobjectDsX = null;
        if (costobjectDs != null) {
            costobjectDsX = session.fromInput(costobjectDs);
            // Each cost object is kept once, so that a cost object listed in several calculation
            // results does not repeat the bill rows in the join and inflate the sums.
            costobjectDsX = costobjectDsX.distinct(new String[]{"rcostobject"});

            // The join matches costobject to rcostobject, so only rows whose cost object is in the
            // distinct set carry through; the select keeps the source's own fields and adds
            // rcostobject.
            diffAllocDsX = diffAllocDsX.join(costobjectDsX).on("costobject", "rcostobject")
                    .select(diffAllocDsX.getRowMeta().getFieldNames(), new String[]{"rcostobject"});
            finishDsX = finishDsX.join(costobjectDsX).on("costobject", "rcostobject")
                    .select(finishDsX.getRowMeta().getFieldNames(), new String[]{"rcostobject"});
            unAbsoubDsX = unAbsoubDsX.join(costobjectDsX).on("costobject", "rcostobject")
                    .select(unAbsoubDsX.getRowMeta().getFieldNames(), new String[]{"rcostobject"});
        }

        // Unabsorbed and completion rows already carry a difftype column; both pass through the
        // same mapping function before they are unioned with the other sources.
        unAbsoubDsX = unAbsoubDsX.map(new DiffTransOutTransDiffTypeFunction());
        finishDsX = finishDsX.map(new DiffTransOutTransDiffTypeFunction());

        // Example: displaymodel "3" groups by seven keys, adding configuredcode and tracknumber to
        // the five default ones.
        String[] groupArr = GROUP_MAT;
        if ("2".equals(args.getDisplaymodel())) {
            groupArr = GROUP_MAT_CONFIG;
        }else if("3".equals(args.getDisplaymodel())){
            groupArr = GROUP_MAT_CONFIG_TRACK;
        }

        // Allocation rows have no difftype column, so an empty one and an allocamt column are
        // added. The rows are then grouped per entry id and handed to
        // DiffCheckDifftypeTranFunction with allocamt as the target, then summed by the report
        // keys.
        diffAllocDsX = diffAllocDsX.addFields(new Field[]{new Field("difftype", DataType.StringType)}, new Object[]{""});
        diffAllocDsX = DataSetXHelper.addBigDecimalFields(diffAllocDsX, new String[]{"allocamt"});
        diffAllocDsX = diffAllocDsX.groupBy(new String[]{"entryid"}).reduceGroup(new DiffCheckDifftypeTranFunction("allocamt"));
        diffAllocDsX = diffAllocDsX.groupBy(groupArr).sum("allocamt");

        // Adjustment entries get the same treatment with the extra true flag, but they are not
        // summed here; they are summed together with the other sources after the union.
        diffadjustDsX = diffadjustDsX.addFields(new Field[]{new Field("difftype", DataType.StringType)}, new Object[]{""});
        diffadjustDsX = DataSetXHelper.addBigDecimalFields(diffadjustDsX, new String[]{"adjustamt"});
        diffadjustDsX = diffadjustDsX.groupBy(new String[]{"entryid"}).reduceGroup(new DiffCheckDifftypeTranFunction("adjustamt", true));


        // The other three amount columns are added to the allocation rows before the union, so the
        // combined set carries all four amounts.
        diffAllocDsX = DataSetXHelper.addBigDecimalFields(diffAllocDsX, new String[]{"finishamt", "adjustamt", "unabsamt"});
        DataSetX resultDsx = DataSetXHelper.unionIfRowDiff(diffAllocDsX, finishDsX);
        resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, unAbsoubDsX);
        resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, diffadjustDsX);

        // After the union, a key can have one row from each source; this grouping merges them into
        // one row per key with all four amounts.
        resultDsx = resultDsx.groupBy(groupArr).sum("allocamt").sum("finishamt").sum("unabsamt").sum("adjustamt");

        resultDsx = DataSetXHelper.addBigDecimalFields(resultDsx, new String[]{"diffamount"});
        resultDsx = resultDsx.map(new MapFunction() {

            @Override
            public RowMeta getResultRowMeta() {
                return this.sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                BigDecimal finishamt = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("finishamt")));
                BigDecimal allocamt = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("allocamt")));
                BigDecimal unabsamt = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("unabsamt")));
                BigDecimal adjustamt = BigDecimalUtils
                        .getBigDecimalOrZero(row.getBigDecimal(this.sourceRowMeta.getFieldIndex("adjustamt")));
                // Missing amounts count as zero. Example: finish 100, alloc 30, unabsorbed 0 and
                // adjust 20 give a diffamount of 110.
                BigDecimal diffamount = finishamt.add(allocamt).add(unabsamt).subtract(adjustamt);
                row.set(this.sourceRowMeta.getFieldIndex("diffamount"), diffamount);
                return row;
            }
        });

        //剔除差异为0的
        if (args.isShowdiffonly()) {
            // showdiffonly defaults to true; zero-net rows are dropped before the subtotals are
            // built, so the subtotals sum only the remaining rows.
            resultDsx = resultDsx.filter("diffamount!=0");
        }

        // Copies every detail row with difftype "0". Grouping again on the same keys then
        // collapses all difference types of a key into one subtotal row.
        DataSetX sumbDsx = resultDsx.map(new MapFunction() {

            @Override
            public RowMeta getResultRowMeta() {
                return this.sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {

                //按物料汇总的小计行
                row.set(this.sourceRowMeta.getFieldIndex("difftype"), "0");
                return row;
            }
        });

        sumbDsx = sumbDsx.groupBy(groupArr).sum("allocamt").sum("finishamt").sum("unabsamt").sum("adjustamt")
                .sum("diffamount");

        // Starts from the subtotals, blanks every dimension to 0 and sets difftype "1". The
        // regroup therefore yields a single total row over all subtotals, or no row when there are
        // no subtotals.
        DataSetX countAllDsx = sumbDsx.map(new MapFunction() {

            @Override
            public RowMeta getResultRowMeta() {
                return this.sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {

                //总计行：清空维度字段
                if (this.sourceRowMeta.getFieldIndex("configuredcode", false) >= 0) {
                    row.set(this.sourceRowMeta.getFieldIndex("configuredcode"), 0L);
                }
                if (this.sourceRowMeta.getFieldIndex("tracknumber", false) >= 0) {
                    row.set(this.sourceRowMeta.getFieldIndex("tracknumber"), 0L);
                }
                row.set(this.sourceRowMeta.getFieldIndex("difftype"), "1");
                row.set(this.sourceRowMeta.getFieldIndex("org"), 0L);
                row.set(this.sourceRowMeta.getFieldIndex("costaccount"), 0L);
                row.set(this.sourceRowMeta.getFieldIndex("period"), 0L);
                row.set(this.sourceRowMeta.getFieldIndex("material"), 0L);
                return row;
            }
        });

        countAllDsx = countAllDsx.groupBy(groupArr).sum("allocamt").sum("finishamt").sum("unabsamt").sum("adjustamt")
                .sum("diffamount");

        // With detail on, the detail rows narrowed to the requested types are shown above their
        // subtotals; with detail off, only the subtotals remain. The grand total is appended in
        // both cases.
        if (args.isShowdiffdetail()) {
            resultDsx = resultDsx.filter(diffTypeSql);
            resultDsx = resultDsx.union(sumbDsx);
        } else {
            resultDsx = sumbDsx;
        }

        resultDsx = resultDsx.union(countAllDsx);
        // Within each material the rows are ordered by difftype descending; the grand total row
        // carries material 0.
        resultDsx = resultDsx.orderBy(new String[]{"material asc", "difftype desc"});

        DataSetOutput resultSet = new DataSetOutput(resultDsx.getRowMeta());
        resultDsx.output(resultSet);

        try {
            long start = System.currentTimeMillis();
            // Commit runs the whole job and waits up to 20 minutes. The elapsed milliseconds are
            // logged; a failure is logged and rethrown.
            session.commit(20, TimeUnit.MINUTES);
            logger.info("差异对数报表耗时：{}",(System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error("差异对数报表出错：", e);
            throw e;
        }

        // The result is read by the output id only after commit has finished the job.
        return session.readDataSet(resultSet.getId());
    }

    /**
     * Reads the related cost objects of sca_diffcalcresult entries whose type1 is "5" and whose
     * header is not flagged isunallocdiff. The optional cost-center and product filters apply as
     * they do in the bill queries.
     */
    private static OrmInput getCostObjectNotUnallocDs(DiffCheckReportArgs args) {

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriod());

        if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
            filter.and("costcenter", "in", args.getCostcenters());
        }
        filter.and("isunallocdiff", "=", false);
        filter.and("entryentity1.type1", "=", "5");
        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and(new QFilter("entryentity1.relacostobject1.material.masterid", "in", args.getProducts()));
        }

        OrmInput diffOrmInput = new OrmInput(ALGO_KEYPRE + "result", "sca_diffcalcresult",
                "entryentity1.relacostobject1 rcostobject", filter.toArray());

        return diffOrmInput;
    }

    /**
     * Purchase difference allocation bills with biztype "00". Each entry row carries one column
     * per difference category, keyed by entry id so that these columns can be turned into difftype
     * rows.
     */
    private static OrmInput getDiffAllocDs(DiffCheckReportArgs args) {

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriod());

        if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
            filter.and("costcenter", "in", args.getCostcenters());
        }
        filter.and("biztype", "=", "00");
        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and(new QFilter("becostobject.material.masterid", "in", args.getProducts()));
        }

        String allocSelectFields = "entryentity.id entryid,org,costaccount,period,becostobject costobject,"
                + "becostobject.material.masterid material,becostobject.configuredcode configuredcode,becostobject.tracknumber tracknumber,"
                + "entryentity.orddiff as orddiff,entryentity.invoicediff as invoicediff,entryentity.feediff as feediff,"
                + "entryentity.diffqty as diffqty,entryentity.madediff as madediff,entryentity.unjoindiffamt as unjoindiffamt,"
                + "entryentity.stdcostupamt as stdcostupamt,entryentity.madeupamt as madeupamt,"
                + "entryentity.otherdiff as otherdiff,entryentity.falldiff as falldiff,"
                + "entryentity.reservediffx as reservediffx,entryentity.reservediffw as reservediffw,entryentity.reservediffy as reservediffy";

        OrmInput diffOrmInput = new OrmInput(ALGO_KEYPRE + "diffalloc", "sca_purchdiffalloc", allocSelectFields,
                filter.toArray());

        return diffOrmInput;
    }

    /**
     * Completion difference bills already give one difftype and one amount per entry; the amount
     * is aliased finishamt.
     */
    private static OrmInput getDiffFinishDs(DiffCheckReportArgs args) {

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriod());

        if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
            filter.and("costcenter", "in", args.getCostcenters());
        }

        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and(new QFilter("costobject.material.masterid", "in", args.getProducts()));
        }

        String finsihSelectFields = "org,costaccount,period,costobject,costobject.material.masterid material,costobject.configuredcode configuredcode,costobject.tracknumber tracknumber,entryentity.difftype difftype,entryentity.amount finishamt";

        OrmInput diffOrmInput = new OrmInput(ALGO_KEYPRE + "finish", "sca_finishdiffbill", finsihSelectFields,
                filter.toArray());

        return diffOrmInput;
    }

    /**
     * Unabsorbed difference bills take difftype from the header and the amount from each entry,
     * aliased unabsamt.
     */
    private static OrmInput getDiffUnAbsoubDs(DiffCheckReportArgs args) {

        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());
        filter.and("period", "=", args.getPeriod());

        if (!CadEmptyUtils.isEmpty(args.getCostcenters())) {
            filter.and("costcenter", "in", args.getCostcenters());
        }

        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and(new QFilter("costobject.material.masterid", "in", args.getProducts()));
        }

        String unabsorbSelectFields = "org,costaccount,period,costobject,costobject.material.masterid material,costobject.configuredcode configuredcode,costobject.tracknumber tracknumber,difftype,entryentity.amount unabsamt";

        OrmInput diffOrmInput = new OrmInput(ALGO_KEYPRE + "unabsorb", "sca_unabsorbdiff", unabsorbSelectFields,
                filter.toArray());

        return diffOrmInput;
    }

    /**
     * Standard cost difference bills are matched by calorg and by a book date inside the period.
     * Each diff_* column is aliased to the matching allocation column name, so
     * DiffCheckDifftypeTranFunction can read both sources by the same names.
     */
    private static OrmInput getDiffAdjustDs(DiffCheckReportArgs args) {
        QFilter filter = new QFilter("calorg", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostaccountId());

        // The period's start and end times bound bookdate inclusively at both ends.
        Date[] date = PeriodHelper.getPeriodStartAndEndTime(args.getPeriod());
        filter.and("bookdate", ">=", date[0]);
        filter.and("bookdate", "<=", date[1]);
        filter.and("biztype", "=", "A");
        filter.and("srcsys", "=", "B");
        filter.and("createtype", "=", "W");

        if (!args.isDisplayunallocdiff()) {
            filter.and("isupdatecost", "=", Boolean.TRUE);
        }

        if (!CadEmptyUtils.isEmpty(args.getProducts())) {
            filter.and("entryentity.material.masterid", "in", args.getProducts());
        }

        String adjustSelectFields = "entryentity.id entryid,calorg org,costaccount,period,"
                + "entryentity.material.masterid material,entryentity.configuredcode configuredcode,entryentity.tracknumber tracknumber,entryentity.noupdatecalfields noupdatecalfields,"
                + "entryentity.diff_g AS orddiff,entryentity.diff_h AS invoicediff,entryentity.diff_k AS feediff,"
                + "entryentity.diff_p AS diffqty,entryentity.diff_q AS madediff,entryentity.diff_r AS unjoindiffamt,"
                + "entryentity.diff_m AS stdcostupamt,entryentity.diff_s AS madeupamt,entryentity.diff_t AS otherdiff,"
                + "entryentity.diff_c AS falldiff,entryentity.diff_x AS reservediffx,"
                + "entryentity.diff_w AS reservediffw,entryentity.diff_y AS reservediffy";

        OrmInput diffOrmInput = new OrmInput(ALGO_KEYPRE + "adjuest", "cal_stdcostdiffbill", adjustSelectFields,
                filter.toArray());

        return diffOrmInput;
    }

    /**
     * Quotes each value and joins them with commas, then cuts the trailing comma: {"1","2"} gives
     * "'1','2'". A null or empty array gives "'0'". Values are inserted exactly as given.
     */
    private static String getArrayStrInSql(String[] difftypes) {
        if (difftypes == null || difftypes.length == 0) {
            return "'0'";
        }

        StringBuilder sb = new StringBuilder();

        for (String type : difftypes) {
            sb.append("'").append(type).append("',");
        }

        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * Looks up the ids of the bill types bound to the listed form ids in bos_billtype, then
     * returns an in-filter on billtype built from those ids.
     */
    private static QFilter getBillTypeFilter() {
        final QFilter billformidQF = new QFilter("billformid", "in",
                new String[]{"im_productinbill", "im_mdc_mftreturnbill", "im_mdc_mftmanuinbill",
                        "im_mdc_omcmplinbill", "om_mftorder", "pom_mftorder"});
        DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "id",
                new QFilter[]{billformidQF});
        List<Long> billTypeList = new ArrayList<>(10);
        for (final DynamicObject billtype : billtypes) {
            billTypeList.add(billtype.getLong("id"));
        }
        return new QFilter("billtype", "in", billTypeList);
    }
}
