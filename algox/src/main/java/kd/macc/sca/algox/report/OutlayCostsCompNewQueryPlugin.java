/*
 * Builds a report dataset that sets current against comparison cost-difference figures from
 * sca_diffcalcresult records. query turns the report filter into a QFilter through getQFilter,
 * loads header and entry columns, and hands them to an AlgoX job session. Depending on the
 * issubelement and isdetail flags, the rows go through processNoDetails or processDetails, which
 * collapse repeated header quantities and build head rows. processSumRow then adds total, period
 * and cost-center summary rows and fixes the sort order, and OutlayCostsCalcUnitCostFunction fills
 * the price columns before the session is committed and the result is read back by its output id.
 * Each flag getter rereads the current query parameter and falls back to a default when it cannot
 * be read.
 */
package kd.macc.sca.algox.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.report.args.OutlayCostsCompNewQueryArgs;
import kd.macc.sca.algox.report.function.OutlayCostsCalcMatNumberFunction;
import kd.macc.sca.algox.report.function.OutlayCostsCalcUnitCostFunction;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * The query parameter held by this report plugin drives every flag getter below, so the same
 * filter decides both what is loaded and how it is grouped.
 */
public class OutlayCostsCompNewQueryPlugin extends AbstractReportListDataPlugin {

    protected static final Log logger = LogFactory.getLog(kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin.class);
    /**
     * Passed to WriteLogUtils.addLog at the end of query to record the operation.
     */
    private ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
    /**
     * Serves as the ORM query key in query and as the AlgoX session name in both query and
     * matFilter.
     */
    private static final String algoKey = "kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin";
    /**
     * Grouping keys for cost-center subtotals when periods are summed together;
     * NOT_SUM_PERIOD_GROUP adds period and periodnumber so that each period gets its own
     * cost-center subtotal.
     */
    private static final String[] SUM_PERIOD_GROUP = new String[] {"bookcurrency", "costcenter", "costcenternumber"};
    private static final String[] NOT_SUM_PERIOD_GROUP = new String[] {"period", "periodnumber", "bookcurrency", "costcenter", "costcenternumber"};

    public OutlayCostsCompNewQueryPlugin() {
    }

    /**
     * Runs the whole report. The ORM load happens first, and the AlgoX steps build one job that
     * session.commit runs. Columns must be added before the steps that read them: the sum-row
     * flags before processSumRow, and the price columns before the unit cost map.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // args carries the currency scales set by getQFilter and the noDetails flag into
        // processSumRow and the unit cost function.
        OutlayCostsCompNewQueryArgs args = new OutlayCostsCompNewQueryArgs();
        QFilter filter = getQFilter(reportQueryParam, args);
        long start = System.currentTimeMillis();
        // Restricts entry rows to type1 values of 1, a single space or an empty string; entries of
        // any other type are never loaded.
        QFilter detailQuery = new QFilter("entryentity1.type1", "in", new String[] {"1", " ", ""});
        // Each returned row is one entry, and header fields such as currqtys and compqtys repeat
        // on every entry of the same header, which is why later groupings take their max rather
        // than their sum.
        DataSet leftDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_diffcalcresult", getQueryFields(), new QFilter[] {filter, detailQuery}, (String)null);
        logger.info(String.format("【差异分摊-计算结果单取数】耗时:%s", System.currentTimeMillis() - start));
        JobSession session = AlgoX.createSession(algoKey);
        DataSetX inputDataSetX = session.fromInput(new DataSetInput(leftDataSet));
        // With neither flag set, rows collapse to head rows with no element breakdown. tmpcurrqtys
        // and tmpcompqtys are added as zero here because the detail path gets these columns from
        // its join, so both paths expose them.
        if (!this.isSubelement() && !this.isDetail()) {
            args.setNoDetails(true);
            inputDataSetX = this.processNoDetails(inputDataSetX, args);
            inputDataSetX = inputDataSetX.addFields(new Field[] {new Field("tmpcurrqtys", DataType.BigDecimalType), new Field("tmpcompqtys", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO, BigDecimal.ZERO});
        }

        // When the detail flag is set but subelement is not, the detail path runs as well.
        if (this.isSubelement() || this.isDetail()) {
            // noDetails false makes processSumRow append element and subelement keys to its sort.
            args.setNoDetails(false);
            inputDataSetX = this.processDetails(inputDataSetX, args);
        }

        // Defaults of 0 mark every existing row as an ordinary row. The summaries generated in
        // processSumRow carry 1 in their own flag, and the sort there uses these flags to place
        // them.
        inputDataSetX = inputDataSetX.addFields(new Field[] {new Field("periodsumrow", DataType.IntegerType), new Field("ccsumrow", DataType.IntegerType), new Field("totalsumrow", DataType.IntegerType)}, new Object[] {0, 0, 0});
        inputDataSetX = this.processSumRow(inputDataSetX, args);
        // Price and difference-sum columns start at zero and are filled by
        // OutlayCostsCalcUnitCostFunction, which is built from a row meta that already includes
        // them.
        inputDataSetX = inputDataSetX.addFields(new Field[] {new Field("currprice", DataType.BigDecimalType), new Field("curractcostupprice", DataType.BigDecimalType), new Field("currdiffsum", DataType.BigDecimalType), new Field("compprice", DataType.BigDecimalType), new Field("compactcostupprice", DataType.BigDecimalType), new Field("compdiffsum", DataType.BigDecimalType)}, new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        inputDataSetX = inputDataSetX.map(new OutlayCostsCalcUnitCostFunction(inputDataSetX.getRowMeta(), args));
        // The output id is captured before commit because it is the handle used to read the
        // computed rows back from the session afterwards.
        DataSetOutput resultSet = new DataSetOutput(inputDataSetX.getRowMeta());
        String resultId = resultSet.getId();
        inputDataSetX.output(resultSet);
        start = System.currentTimeMillis();
        // Runs the job with a ten-hour wait limit; the time logged next covers only this run,
        // while the earlier log covers the ORM load.
        session.commit(10, TimeUnit.HOURS);
        logger.info(String.format("【algox计算】耗时:%s", System.currentTimeMillis() - start));
        DataSet resultData = session.readDataSet(resultId);
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "OutlayCostsCompNewQueryPlugin_0", "macc-sca-algox", new Object[0]), "OutlayCostsCompNewQueryPlugin_0", "macc-aca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功", "OutlayCostsCompNewQueryPlugin_1", "macc-sca-algox", new Object[0]), "OutlayCostsCompNewQueryPlugin_1", "macc-sca-algox", new Object[0]);
        // The success entry is written only after the result is read; any exception thrown earlier
        // leaves query before this point, so no entry is written in that case.
        WriteLogUtils.addLog(this.logService, RequestContext.get(), opName, opDescription, "sca_outlaycostscompreport");
        return resultData;
    }

    /**
     * Adds summary rows built only from head rows (issumrow=1), merges them into the input and
     * sorts. It creates one total per bookcurrency, one row per period and currency unless periods
     * are summed together, and cost-center subtotals for display models 1 and 2. Example: head
     * rows for two periods in one currency give one totalsumrow row plus two periodsumrow rows.
     */
    private DataSetX processSumRow(DataSetX inputDataSetX, OutlayCostsCompNewQueryArgs args) {
        boolean isDetail = this.isDetail();
        int displaymodel = this.displaymodel();
        // There are two views of the same head rows: headRowX stays the source of every grouping,
        // while resutltHeadRowX accumulates the summaries.
        DataSetX resutltHeadRowX = inputDataSetX.filter("issumrow=1");
        DataSetX headRowX = inputDataSetX.filter("issumrow=1");
        // This is the grand total per currency. currqtys and compqtys are summed here because head
        // rows already hold one value per display key.
        DataSetX totalDataSetX = headRowX.groupBy(new String[] {"bookcurrency"}).sum("currqtys").sum("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        totalDataSetX = totalDataSetX.addFields(new Field[] {new Field("totalsumrow", DataType.IntegerType)}, new Object[] {1});
        resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, totalDataSetX);
        // Head rows grouped with issumbyperiod set have no period column, so a period grouping is
        // only possible when periods are kept apart.
        if (!this.isSumByPeriod()) {
            DataSetX periodSumDataSetX = headRowX.groupBy(new String[] {"period", "periodnumber", "bookcurrency"}).sum("currqtys").sum("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
            periodSumDataSetX = periodSumDataSetX.addFields(new Field[] {new Field("periodsumrow", DataType.IntegerType)}, new Object[] {1});
            resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, periodSumDataSetX);
        }

        // Cost-center subtotals exist only for models 1 and 2, whose head grouping includes
        // costcenter; model 3 groups by product without a cost center.
        if (displaymodel == 1 || displaymodel == 2) {
            String[] groupBy = null;
            if (!this.isSumByPeriod()) {
                groupBy = NOT_SUM_PERIOD_GROUP;
            } else {
                groupBy = SUM_PERIOD_GROUP;
            }

            DataSetX ccSumDataSetX = headRowX.groupBy(groupBy).sum("currqtys").sum("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
            ccSumDataSetX = ccSumDataSetX.addFields(new Field[] {new Field("ccsumrow", DataType.IntegerType)}, new Object[] {1});
            resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, ccSumDataSetX);
        }

        // The head rows copied in from the input carry issumrow=1, so this filter removes them and
        // they are not duplicated when merged back. The generated summary rows stay only if their
        // issumrow is 0 after the unions.
        resutltHeadRowX = resutltHeadRowX.filter("issumrow=0");
        inputDataSetX = DataSetXHelper.unionIfRowDiff(inputDataSetX, resutltHeadRowX);
        // Sort keys are added in priority order. Totals come last because totalsumrow 1 sorts
        // after 0 in the default ascending order; period comes next when periods are kept apart,
        // then the display model's own keys.
        List<String> orderList = Lists.newArrayListWithCapacity(16);
        orderList.add("totalsumrow");
        if (!this.isSumByPeriod()) {
            orderList.add("periodnumber");
        }

        orderList.add("periodsumrow");
        if (displaymodel == 1) {
            orderList.add("costcenternumber");
            orderList.add("periodsumrow");
            orderList.add("ccsumrow");
            orderList.add("costobjectbillno");
            orderList.add("bizstatus");
        } else if (displaymodel == 2) {
            orderList.add("costcenternumber");
            orderList.add("ccsumrow");
            orderList.add("productnumber");
        } else if (displaymodel == 3) {
            orderList.add("productnumber");
        }

        // issumrow desc puts each head row (1) ahead of the detail rows (0) that share the
        // preceding keys.
        orderList.add("issumrow desc");
        // Detail rows are further ordered by element and subelement, and also by material when
        // isdetail is set; the no-detail path has no such rows to order.
        if (!args.isNoDetails()) {
            if (isDetail) {
                orderList.add("elementnumber");
                orderList.add("subelementnumber");
                orderList.add("materialnumber");
            } else {
                orderList.add("elementnumber");
                orderList.add("subelementnumber");
            }
        }

        inputDataSetX = inputDataSetX.orderBy(orderList.toArray(new String[0]));
        return inputDataSetX;
    }

    /**
     * Turns entry-level rows into detail rows and head rows, then unions them with issumrow 1 for
     * head rows and 0 for details. Detail rows are grouped by display keys plus element and
     * subelement, and by material group or material when those flags are set; head rows hold
     * per-key totals. Each detail row also receives its head's quantities as tmpcurrqtys and
     * tmpcompqtys through a left join.
     */
    protected DataSetX processDetails(DataSetX detailDataSetX, OutlayCostsCompNewQueryArgs args) {
        boolean isDetail = this.isDetail();
        int displayModel = this.displaymodel();
        boolean matGroup = this.isMatGroup();
        String headAllFields = "period,periodnumber,proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId,costcenter,costcenternumber,entryproduct,productnumber,costobject,costobjectbillno,bizstatus,bookcurrency";
        // Grouping by every header field with max collapses the repeated header quantity to one
        // value per header combination, while entry amounts are summed. Example: three entries
        // each showing currqtys 100 yield 100, where sum would give 300.
        DataSetX headRowX = detailDataSetX.groupBy(headAllFields.split(",")).max("currqtys").max("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        StringBuilder groupFields = new StringBuilder();
        groupFields.append("proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        // Period keys join the grouping only when periods are kept apart, so with issumbyperiod
        // set all periods of a key merge into one row.
        if (!this.isSumByPeriod()) {
            groupFields.append(",period,periodnumber");
        }

        // Each display model picks its key columns, and the join keys below are drawn from the
        // same choice; processNoDetails repeats it so both paths produce head rows at the same
        // level.
        if (displayModel == 1) {
            groupFields.append(",costcenter,costcenternumber,costobject,costobjectbillno,bizstatus,bookcurrency");
        } else if (displayModel == 2) {
            groupFields.append(",costcenter,costcenternumber,entryproduct,productnumber,bookcurrency");
        } else if (displayModel == 3) {
            groupFields.append(",entryproduct,productnumber,bookcurrency");
        }

        // The head keys are captured before element and material columns are appended, so head
        // rows stay at one per display key.
        List<String> headFieldArr = Lists.newArrayList(groupFields.toString().split(","));
        groupFields.append(",element,elementnumber,elementname,subelement,subelementnumber,subelementname");
        // Material group takes precedence: when both flags are set, detail rows are grouped by
        // materialgroup only and receive placeholder material columns later.
        if (matGroup) {
            detailDataSetX = this.matFilter(detailDataSetX);
            groupFields.append(",materialgroup");
        } else if (isDetail) {
            detailDataSetX = this.matFilter(detailDataSetX);
            groupFields = groupFields.append(",material,materialnumber,materialname,matversion,auxpty,baseunit,materialgroup");
        }

        String[] groupFieldArr = groupFields.toString().split(",");
        // The detail grouping also uses max for currqtys and compqtys, since these repeat from the
        // header on every entry in the group.
        detailDataSetX = detailDataSetX.groupBy(groupFieldArr).max("currqtys").max("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        // This second pass sums the per-header maxima up to display-key level. Example: in display
        // model 3, two cost objects of one product with currqtys 100 and 50 give 150.
        headRowX = headRowX.groupBy(headFieldArr.toArray(new String[0])).sum("currqtys").sum("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        // Join keys are a subset of the head keys for the chosen model, with period included only
        // when it is part of the grouping; the left join keeps detail rows even when no head row
        // matches.
        if (!this.isSumByPeriod()) {
            if (displayModel == 1) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("costcenter", "costcenter").on("costobject", "costobject").on("bizstatus", "bizstatus").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
            } else if (displayModel == 2) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("costcenter", "costcenter").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
            } else if (displayModel == 3) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
            }
        } else if (displayModel == 1) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("costcenter", "costcenter").on("costobject", "costobject").on("bizstatus", "bizstatus").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
        } else if (displayModel == 2) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("costcenter", "costcenter").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
        } else if (displayModel == 3) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"currqtys tmpcurrqtys", "compqtys tmpcompqtys"});
        }

        // Head rows get placeholder element and subelement values (0 and a single space) so that
        // their columns line up with detail rows for the union.
        headRowX = headRowX.addFields(new Field[] {new Field("issumrow", DataType.IntegerType)}, new Object[] {1});
        headRowX = headRowX.addFields(new Field[] {new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("elementname", DataType.StringType), new Field("subelement", DataType.LongType), new Field("subelementnumber", DataType.StringType), new Field("subelementname", DataType.StringType)}, new Object[] {0L, " ", " ", 0L, " ", " "});
        // When isdetail is set, detail rows carry real material columns, so head rows need
        // matching placeholders.
        if (isDetail) {
            headRowX = headRowX.addFields(new Field[] {new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType), new Field("materialname", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[] {0L, " ", " ", 0L, 0L, 0L});
        }

        // Grouping by materialgroup drops the material columns, so detail rows get the same
        // placeholders.
        if (matGroup) {
            detailDataSetX = detailDataSetX.addFields(new Field[] {new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType), new Field("materialname", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[] {0L, " ", " ", 0L, 0L, 0L});
        }

        detailDataSetX = detailDataSetX.addFields(new Field[] {new Field("issumrow", DataType.IntegerType)}, new Object[] {0});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, headRowX);
        // Without isdetail, the combined rows receive blank material name and number and zero ids,
        // so the output has material columns even when material was never a grouping key.
        if (!isDetail) {
            detailDataSetX = detailDataSetX.addFields(new Field[] {new Field("materialname", DataType.StringType), new Field("materialnumber", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[] {" ", " ", 0L, 0L, 0L});
        }

        return detailDataSetX;
    }

    /**
     * Keeps only the detail rows whose material is in the classification chosen in the filter
     * (standard, groups and materials) and attaches materialgroup and materialgroupnumber. It uses
     * join rather than the leftJoin used elsewhere, so rows whose materialnumber finds no match
     * are dropped.
     */
    private DataSetX matFilter(DataSetX detailDataSetX) {
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject materialGrpStd = filter.getDynamicObject("materialgrpstd");
        DynamicObjectCollection materialGroup = filter.getDynamicObjectCollection("mulmaterialgroup");
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("materials");
        DataSet filterMatDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(materialGrpStd, materialGroup, materials);
        JobSession session = AlgoX.createSession(algoKey);
        DataSetX matGroupDataSetX = session.fromInput(new DataSetInput(filterMatDataSet));
        // materialnumber is recalculated before the join because the join matches on it.
        detailDataSetX = detailDataSetX.map(new OutlayCostsCalcMatNumberFunction(detailDataSetX.getRowMeta()));
        detailDataSetX = detailDataSetX.join(matGroupDataSetX).on("materialnumber", "materialnumber").select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {"materialgroup", "materialgroupnumber"});
        // The null check runs only when groups were chosen; with no groups selected, rows without
        // a group are kept.
        if (materialGroup != null && materialGroup.size() > 0) {
            detailDataSetX = detailDataSetX.filter("materialgroup is not null");
        }

        return detailDataSetX;
    }

    /**
     * Builds head-level rows only. It first makes one row per header combination, taking the max
     * of the repeated header quantities and the sum of entry amounts, then sums these to the
     * display-model keys and sorts them. Finally it adds blank material columns and issumrow 1, so
     * processSumRow treats every row as a head row.
     */
    protected DataSetX processNoDetails(DataSetX dataSetX, OutlayCostsCompNewQueryArgs args) {
        int displaymodel = this.displaymodel();
        StringBuilder groupFields = new StringBuilder();
        groupFields.append("costobject,costobjectbillno,entryproduct,productnumber,bizstatus,bookcurrency,costcenter,costcenternumber,period,periodnumber,proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        String[] groupFieldArr = groupFields.toString().split(",");
        dataSetX = dataSetX.groupBy(groupFieldArr).max("currqtys").max("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        // The builder is cleared and reused for the second, coarser grouping, whose keys follow
        // the same per-model choice as in processDetails.
        groupFields.setLength(0);
        groupFields.append("proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        if (!this.isSumByPeriod()) {
            groupFields.append(",period,periodnumber");
        }

        if (displaymodel == 1) {
            groupFields.append(",costcenter,costcenternumber,costobject,costobjectbillno,bizstatus,bookcurrency");
        } else if (displaymodel == 2) {
            groupFields.append(",costcenter,costcenternumber,entryproduct,productnumber,bookcurrency");
        } else if (displaymodel == 3) {
            groupFields.append(",entryproduct,productnumber,bookcurrency");
        }

        groupFieldArr = groupFields.toString().split(",");
        dataSetX = dataSetX.groupBy(groupFieldArr).sum("currqtys").sum("compqtys").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt");
        // Sort keys follow the display model, led by periodnumber only when periods are kept
        // apart.
        if (displaymodel == 1) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[] {"periodnumber", "costcenternumber", "costobjectbillno"});
            } else {
                dataSetX = dataSetX.orderBy(new String[] {"costcenternumber", "costobjectbillno"});
            }
        } else if (displaymodel == 2) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[] {"periodnumber", "costcenternumber", "productnumber"});
            } else {
                dataSetX = dataSetX.orderBy(new String[] {"costcenternumber", "productnumber"});
            }
        } else if (displaymodel == 3) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[] {"periodnumber", "productnumber"});
            } else {
                dataSetX = dataSetX.orderBy(new String[] {"productnumber"});
            }
        }

        dataSetX = dataSetX.addFields(new Field[] {new Field("materialname", DataType.StringType), new Field("materialnumber", DataType.StringType), new Field("baseunit", DataType.LongType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("issumrow", DataType.IntegerType)}, new Object[] {" ", " ", 0L, 0L, 0L, 1});
        return dataSetX;
    }

    /**
     * Rebuilt from getRowMetaField on every call, so each getListFieldIndex call builds it again.
     */
    protected RowMeta getRowMeta() {
        List<Field> field = this.getRowMetaField();
        return new RowMeta((Field[])field.toArray(new Field[0]));
    }

    /**
     * Does a linear search by column name and returns -1 when the name is absent. Example:
     * "currqty" gives 12, as the thirteenth field in getRowMetaField.
     */
    protected int getListFieldIndex(String field) {
        Field[] fields = this.getRowMeta().getFields();

        for(int i = 0; i < fields.length; ++i) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Any exception thrown while reading the flag is swallowed and reported as false; the other
     * boolean getters follow the same rule.
     */
    private boolean isDetail() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            boolean isdetail = queryParam.getFilter().getBoolean("isdetail");
            return isdetail;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isMatGroup() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            return queryParam.getFilter().getBoolean("ismaterialgroup");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to 1 when the value can't be read, so model 1's grouping is used. Values other
     * than 1, 2 or 3 add no model-specific keys in any grouping, join or sort.
     */
    private int displaymodel() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            int isdetail = queryParam.getFilter().getInt("displaymodel");
            return isdetail;
        } catch (Exception e) {
            return 1;
        }
    }

    private boolean isSubelement() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            boolean issubelement = queryParam.getFilter().getBoolean("issubelement");
            return issubelement;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When set, period keys are left out of the display-level groupings and sorts, and no period
     * summary rows are built.
     */
    private boolean isSumByPeriod() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            boolean issubelement = queryParam.getFilter().getBoolean("issumbyperiod");
            return issubelement;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always adds org, costaccount and the start-to-end period range. Cost center, cost object and
     * product are added only when they have a value, and bizstatus only when it is A or B, so any
     * other status value leaves status unfiltered. As a side effect, it copies the currency's
     * precisions into args.
     */
    public static QFilter getQFilter(ReportQueryParam reportQueryParam, OutlayCostsCompNewQueryArgs args) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;
        value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "in", value);
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "in", value));
        value = getFilterItemValue(filterInfo, "startperiod");
        filter.and(new QFilter("period", ">=", value));
        value = getFilterItemValue(filterInfo, "endperiod");
        filter.and(new QFilter("period", "<=", value));
        value = getFilterItemValue(filterInfo, "fcostcenter");
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }

        String bizstatus = (String)getFilterItemValue(filterInfo, "fbizstatus");
        if (bizstatus != null && ("A".equals(bizstatus) || "B".equals(bizstatus))) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }

        value = getFilterItemValue(filterInfo, "fcostobject");
        if (value != null) {
            filter.and(new QFilter("costobject", "in", value));
        }

        value = getFilterItemValue(filterInfo, "product");
        if (value != null) {
            filter.and(new QFilter("entryproduct", "in", value));
        }

        // Scales are set only when the currency item holds a DynamicObject; otherwise args keeps
        // whatever it had. Example: amtprecision 2 and priceprecision 6 become the amount and
        // price scales carried in args.
        FilterItemInfo currencyfilterItem = filterInfo.getFilterItem("currency");
        Object currency = currencyfilterItem.getValue();
        if (currency instanceof DynamicObject) {
            DynamicObject currencydyo = (DynamicObject)currency;
            int amtScale = currencydyo.getInt("amtprecision");
            int priceScale = currencydyo.getInt("priceprecision");
            args.setAmtSacle(amtScale);
            args.setPriceSacle(priceScale);
        }

        return filter;
    }

    /**
     * This and the overrides below only forward to the superclass; getQueryParam is the source
     * that every flag getter and matFilter read.
     */
    @Override
    public ReportQueryParam getQueryParam() {
        return super.getQueryParam();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return super.getColumns(columns);
    }

    @Override
    public Object getSelectedObj() {
        return super.getSelectedObj();
    }

    @Override
    public void setProgress(int percent) {
        super.setProgress(percent);
    }

    /**
     * Entry fields of entryentity1 are renamed without their trailing 1 so that the groupings use
     * short names. Header fields such as currqtys come back on every entry row of their header.
     */
    private String getQueryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS org");
        sb.append(",costaccount AS costaccount");
        sb.append(",costobject AS costobject");
        sb.append(",costobject.billno AS costobjectbillno");
        sb.append(",entryproduct AS entryproduct");
        sb.append(",entryproduct.number AS productnumber");
        sb.append(",entryproduct.name AS productname");
        sb.append(",bizstatus AS bizstatus");
        sb.append(",currency AS bookcurrency");
        sb.append(",costcenter AS costcenter");
        sb.append(",costcenter.number AS costcenternumber");
        sb.append(",period AS period");
        sb.append(",period.number AS periodnumber");
        sb.append(",currqtys");
        sb.append(",compqtys");
        sb.append(",costobject.material.name AS proMatName");
        sb.append(",costobject.material.number AS proNumber");
        sb.append(",costobject.material.baseunit.id AS proMatUnitId");
        sb.append(",costobject.bomversion AS proMatVerId");
        sb.append(",costobject.auxpty AS proMatAuxId");
        sb.append(",entryentity1.element1 AS element");
        sb.append(",entryentity1.element1.number AS elementnumber");
        sb.append(",entryentity1.element1.name AS elementname");
        sb.append(",entryentity1.subelement1 AS subelement");
        sb.append(",entryentity1.subelement1.number AS subelementnumber");
        sb.append(",entryentity1.subelement1.name AS subelementname");
        sb.append(",entryentity1.material1 AS material");
        sb.append(",entryentity1.material1.number AS materialnumber");
        sb.append(",entryentity1.material1.name AS materialname");
        sb.append(",entryentity1.auxpty1 AS auxpty");
        sb.append(",entryentity1.matversion1 AS matversion");
        sb.append(",entryentity1.baseunit1 AS baseunit");
        sb.append(",entryentity1.currqty1 AS currqty");
        sb.append(",entryentity1.curramt1 AS curramt");
        sb.append(",entryentity1.currdiffqty1 AS currdiffqty");
        sb.append(",entryentity1.currmadediff1 AS currmadediff");
        sb.append(",entryentity1.currmadeupamt1 AS currmadeupamt");
        sb.append(",entryentity1.currunjoindiffamt1 AS currunjoindiffamt");
        sb.append(",entryentity1.currstdcostupamt1 AS currstdcostupamt");
        sb.append(",entryentity1.currorddiff1 AS currorddiff");
        sb.append(",entryentity1.currinvoicediff1 AS currinvoicediff");
        sb.append(",entryentity1.currfeediff1 AS currfeediff");
        sb.append(",entryentity1.currfalldiff1 AS currfalldiff");
        sb.append(",entryentity1.currotherdiff1 AS currotherdiff");
        sb.append(",entryentity1.curractcostupamt1 AS curractcostupamt");
        sb.append(",entryentity1.compqty1 AS compqty");
        sb.append(",entryentity1.compamt1 AS compamt");
        sb.append(",entryentity1.compdiffqty1 AS compdiffqty");
        sb.append(",entryentity1.compmadediff1 AS compmadediff");
        sb.append(",entryentity1.compmadeupamt1 AS compmadeupamt");
        sb.append(",entryentity1.compunjoindiffamt1 AS compunjoindiffamt");
        sb.append(",entryentity1.compstdcostupamt1 AS compstdcostupamt");
        sb.append(",entryentity1.comporddiff1 AS comporddiff");
        sb.append(",entryentity1.compinvoicediff1 AS compinvoicediff");
        sb.append(",entryentity1.compfeediff1 AS compfeediff");
        sb.append(",entryentity1.compfalldiff1 AS compfalldiff");
        sb.append(",entryentity1.compotherdiff1 AS compotherdiff");
        sb.append(",entryentity1.compactcostupamt1 AS compactcostupamt");
        return sb.toString();
    }

    /**
     * Fixed column list behind getRowMeta and getListFieldIndex; the order here sets each column's
     * index.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("period", DataType.LongType));
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("costobject", DataType.LongType));
        field.add(new Field("bizstatus", DataType.StringType));
        field.add(new Field("entryproduct", DataType.LongType));
        field.add(new Field("elementname", DataType.StringType));
        field.add(new Field("subelement", DataType.LongType));
        field.add(new Field("materialname", DataType.StringType));
        field.add(new Field("matversion", DataType.LongType));
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("baseunit", DataType.LongType));
        field.add(new Field("bookcurrency", DataType.LongType));
        field.add(new Field("currqty", DataType.BigDecimalType));
        field.add(new Field("currprice", DataType.BigDecimalType));
        field.add(new Field("curramt", DataType.BigDecimalType));
        field.add(new Field("currdiffqty", DataType.BigDecimalType));
        field.add(new Field("currmadediff", DataType.BigDecimalType));
        field.add(new Field("currmadeupamt", DataType.BigDecimalType));
        field.add(new Field("currunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("currstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("currorddiff", DataType.BigDecimalType));
        field.add(new Field("currinvoicediff", DataType.BigDecimalType));
        field.add(new Field("currfeediff", DataType.BigDecimalType));
        field.add(new Field("currfalldiff", DataType.BigDecimalType));
        field.add(new Field("currotherdiff", DataType.BigDecimalType));
        field.add(new Field("currdiffsum", DataType.BigDecimalType));
        field.add(new Field("curractcostupprice", DataType.BigDecimalType));
        field.add(new Field("curractcostupamt", DataType.BigDecimalType));
        field.add(new Field("compqty", DataType.BigDecimalType));
        field.add(new Field("compprice", DataType.BigDecimalType));
        field.add(new Field("compamt", DataType.BigDecimalType));
        field.add(new Field("compdiffqty", DataType.BigDecimalType));
        field.add(new Field("compmadediff", DataType.BigDecimalType));
        field.add(new Field("compmadeupamt", DataType.BigDecimalType));
        field.add(new Field("compunjoindiffamt", DataType.BigDecimalType));
        field.add(new Field("compstdcostupamt", DataType.BigDecimalType));
        field.add(new Field("comporddiff", DataType.BigDecimalType));
        field.add(new Field("compinvoicediff", DataType.BigDecimalType));
        field.add(new Field("compfeediff", DataType.BigDecimalType));
        field.add(new Field("compfalldiff", DataType.BigDecimalType));
        field.add(new Field("compotherdiff", DataType.BigDecimalType));
        field.add(new Field("compdiffsum", DataType.BigDecimalType));
        field.add(new Field("compactcostupprice", DataType.BigDecimalType));
        field.add(new Field("compactcostupamt", DataType.BigDecimalType));
        return field;
    }

    /**
     * Turns a filter item into a value QFilter can use: a single base-data object becomes its
     * primary key, a collection becomes a list of keys, and anything else passes through
     * unchanged. A missing item or a null value gives null. Example: two selected cost centers
     * become a two-element key list for an "in" condition.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem == null) {
            return null;
        } else if (filterItem.getValue() == null) {
            return null;
        } else {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject) {
                return ((DynamicObject)value).getPkValue();
            } else {
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection values = (DynamicObjectCollection)value;
                    return (List)values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                } else {
                    return value;
                }
            }
        }
    }
}
