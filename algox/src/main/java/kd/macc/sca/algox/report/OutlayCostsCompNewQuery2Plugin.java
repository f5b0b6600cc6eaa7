/*
 * Builds a cost-difference report by reading the entries of "sca_diffcalcresult" and turning them
 * into head rows, optional element or material rows, and summary rows, each with computed unit
 * prices. query reads the main entries and a second set of type "5" quantity entries, joins them,
 * and lets the type "5" quantities override the main ones. It then runs one AlgoX job:
 * processNoDetails or processDetails (with matFilter when material columns are needed) shapes the
 * rows, processSumRow adds grand, period and cost-center totals and sorts, and
 * OutlayCostsCalcUnitCost2Function fills the prices. getQFilter must run first because it fills
 * the args object with the currency scales that the price function reads later. The grouping
 * choices come from filter flags read through small helpers, and each helper falls back to a
 * default when reading the flag throws.
 */
package kd.macc.sca.algox.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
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
import kd.macc.sca.algox.report.function.OutlayCostsCalcUnitCost2Function;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * Report data plugin whose query method returns the finished DataSet. The private flag helpers and
 * matFilter read the current filter through getQueryParam, so they only give meaningful answers
 * while a query is running.
 */
public class OutlayCostsCompNewQuery2Plugin extends AbstractReportListDataPlugin {
    protected static final Log logger = LogFactory.getLog(OutlayCostsCompNewQuery2Plugin.class);
    /**
     * Service handle that query passes to WriteLogUtils to record the operation after the data has
     * been read back.
     */
    private ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
    private static final String algoKey = "kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin";
    /**
     * Group key for cost-center sum rows when periods are summed together. Without period columns,
     * all periods of one cost center and currency collapse into a single sum row.
     */
    private static final String[] SUM_PERIOD_GROUP = new String[]{"bookcurrency", "costcenter", "costcenternumber"};
    /**
     * Group key for cost-center sum rows when periods stay separate. It yields one sum row per
     * period, currency and cost center, e.g. two periods for one cost center give two sum rows.
     */
    private static final String[] NOT_SUM_PERIOD_GROUP = new String[]{"period", "periodnumber", "bookcurrency", "costcenter", "costcenternumber"};

    public OutlayCostsCompNewQuery2Plugin() {
    }

    /**
     * Builds the report in three stages. It loads the result rows, overlays the quantities taken
     * from the type "5" entries, and runs the AlgoX job: grouping, sum rows, ordering and unit
     * costs. It then reads the job output back as a plain DataSet. The grouping path depends on
     * the filter flags: head rows only when neither "issubelement" nor "isdetail" is set, and
     * element detail when "issubelement" or "isdetail" is set.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // Shared state for the job. getQFilter stores the amount and price scales in it, and the
        // branches below set the noDetails flag that processSumRow and the unit cost function both
        // read.
        OutlayCostsCompNewQueryArgs args = new OutlayCostsCompNewQueryArgs();
        // Besides building the filter, this call writes the currency scales into args. Both
        // queries below reuse the returned filter, so they see the same org, account, period and
        // other restrictions.
        QFilter filter = getQFilter(reportQueryParam, args);
        // Wall-clock start used for the elapsed-milliseconds log lines that follow each step.
        long startTime = System.currentTimeMillis();
        // Entries whose type1 is "1", a single space or empty form the main rows. Blank types are
        // accepted here only, so an entry with a blank type feeds just the left side of the join
        // below.
        QFilter notAlloidQuery = new QFilter("entryentity1.type1", "in", new String[]{"1", " ", ""});
        // The shared filter and the type filter are passed together, so a row must satisfy both.
        // The result holds one row per matching entry with the aliased columns built by
        // getQueryFields.
        DataSet leftDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin", "sca_diffcalcresult", getQueryFields(), new QFilter[]{filter, notAlloidQuery}, (String)null);
        logger.info(String.format("【差异分摊-计算结果单取数】耗时:%s", System.currentTimeMillis() - startTime));
        startTime = System.currentTimeMillis();
        // Second read of the same entity, limited to type "5" entries. It only carries
        // the five quantity columns, renamed with a trailing "1" so they can sit beside the main
        // row's columns after the join.
        QFilter compQuery = new QFilter("entryentity1.type1", "in", new String[]{"5"});
        DataSet compDataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin", "sca_diffcalcresult", getQueryTotalFields(), new QFilter[]{filter, compQuery}, (String)null);
        logger.info(String.format("【差异分摊-计算结果单取数】耗时:%s", System.currentTimeMillis() - startTime));
        // The left join keeps every main row. Where a type "5" entry matches all five keys, its
        // five quantities are attached as the *1 columns; otherwise those columns are null. If
        // several type "5" entries match one key, the main row appears once per match.
        leftDataSet = leftDataSet.leftJoin(compDataSet).on("org", "org").on("costaccount", "costaccount").on("maincostobject", "maincostobject").on("costobject", "costobject").on("period", "period").select(leftDataSet.getRowMeta().getFieldNames(), new String[]{"startqtys1", "currqtys1", "compqtys1", "totalqtys1", "endqtys1"}).finish();
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and the remove calls below would throw on it.
        List<String> fieldNames = new ArrayList(Arrays.asList(leftDataSet.getRowMeta().getFieldNames()));
        // Both the raw and the suffixed quantity columns are dropped here, so the expressions
        // appended next can reuse the plain names without a duplicate column.
        fieldNames.remove("startqtys1");
        fieldNames.remove("currqtys1");
        fieldNames.remove("compqtys1");
        fieldNames.remove("totalqtys1");
        fieldNames.remove("endqtys1");
        fieldNames.remove("startqtys");
        fieldNames.remove("currqtys");
        fieldNames.remove("compqtys");
        fieldNames.remove("totalqtys");
        fieldNames.remove("endqtys");
        // Each expression prefers the type "5" value and falls back to the main row's own value.
        // For example, startqtys1 = 40 and startqtys = 25 give startqtys 40, while a null
        // startqtys1 (no type "5" match) gives 25.
        fieldNames.add("case when startqtys1 is null then startqtys else startqtys1 end startqtys");
        fieldNames.add("case when currqtys1 is null then currqtys else currqtys1 end currqtys");
        fieldNames.add("case when compqtys1 is null then compqtys else compqtys1 end compqtys");
        fieldNames.add("case when totalqtys1 is null then totalqtys else totalqtys1 end totalqtys");
        fieldNames.add("case when endqtys1 is null then endqtys else endqtys1 end endqtys");
        // After this select the five quantity columns sit at the end of the row, and every later
        // grouping refers to them by their plain names.
        leftDataSet = leftDataSet.select(fieldNames.toArray(new String[0]));
        // One session holds the whole pipeline. Nothing runs until commit is called further down,
        // so each DataSetX call before that only adds a step to the job.
        JobSession session = AlgoX.createSession("kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin");
        DataSetX inputDataSetX = session.fromInput(new DataSetInput(leftDataSet));
        // Head-only path: neither element nor material detail was requested, so each output row is
        // an aggregated head row.
        if (!this.isSubelement() && !this.isDetail()) {
            // Tells processSumRow to skip the element ordering keys and tells the unit cost
            // function that only head rows are present.
            args.setNoDetails(true);
            inputDataSetX = this.processNoDetails(inputDataSetX, args);
            // The detail path gets the tmp* quantity columns from its joins. Adding them here as
            // zeros gives the head-only path the same columns for the steps that follow.
            inputDataSetX = inputDataSetX.addFields(new Field[]{new Field("tmpstartqtys", DataType.BigDecimalType), new Field("tmpcurrqtys", DataType.BigDecimalType), new Field("tmpcompqtys", DataType.BigDecimalType), new Field("tmpendqtys", DataType.BigDecimalType), new Field("tmptotalqtys", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        }

        // Element mode builds both head rows and element rows. The args flag records which shape
        // reaches processSumRow and the unit cost function. The detail flag alone takes this path too.
        if (this.isSubelement() || this.isDetail()) {
            // processDetails adds the tmp* columns itself through its joins on the head rows, so
            // this path needs no zero-filled copies.
            args.setNoDetails(false);
            inputDataSetX = this.processDetails(inputDataSetX, args);
        }

        // All rows start with the three summary markers at 0. processSumRow sets one of them to 1
        // on each summary row it creates, and the sort keys use them to place those rows.
        inputDataSetX = inputDataSetX.addFields(new Field[]{new Field("periodsumrow", DataType.IntegerType), new Field("ccsumrow", DataType.IntegerType), new Field("totalsumrow", DataType.IntegerType)}, new Object[]{0, 0, 0});
        // Sum rows are built after the head/element shaping, because they are computed only from
        // the rows flagged issumrow=1.
        inputDataSetX = this.processSumRow(inputDataSetX, args);
        // Fifteen price and difference-sum columns (current, completed, start, end and total,
        // three each) start at zero for the map step to fill.
        inputDataSetX = inputDataSetX.addFields(new Field[]{new Field("currprice", DataType.BigDecimalType), new Field("curractcostupprice", DataType.BigDecimalType), new Field("currdiffsum", DataType.BigDecimalType), new Field("compprice", DataType.BigDecimalType), new Field("compactcostupprice", DataType.BigDecimalType), new Field("compdiffsum", DataType.BigDecimalType), new Field("startprice", DataType.BigDecimalType), new Field("startactcostupprice", DataType.BigDecimalType), new Field("startdiffsum", DataType.BigDecimalType), new Field("endprice", DataType.BigDecimalType), new Field("endactcostupprice", DataType.BigDecimalType), new Field("enddiffsum", DataType.BigDecimalType), new Field("totalprice", DataType.BigDecimalType), new Field("totalactcostupprice", DataType.BigDecimalType), new Field("totaldiffsum", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // The function receives the row meta taken after the columns above were added, so it can
        // address every price column; args gives it the scales and the noDetails flag.
        inputDataSetX = inputDataSetX.map(new OutlayCostsCalcUnitCost2Function(inputDataSetX.getRowMeta(), args));
        // The output's id is kept so the result can be read back once the job has run.
        DataSetOutput resultSet = new DataSetOutput(inputDataSetX.getRowMeta());
        String resultId = resultSet.getId();
        inputDataSetX.output(resultSet);
        startTime = System.currentTimeMillis();
        // Nothing executes before this call. The job is committed with a ten-hour limit, and the
        // log line records how long it took.
        session.commit(10, TimeUnit.HOURS);
        logger.info(String.format("【algox计算】耗时:%s", System.currentTimeMillis() - startTime));
        // Reads the job's output, through the id captured before output was registered, back as an
        // ordinary DataSet for the report grid.
        DataSet resultData = session.readDataSet(resultId);
        // Localized operation name and description for the operation log; the second argument of
        // loadKDString is the resource key.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "OutlayCostsCompNewQuery2Plugin_0", "macc-sca-algox", new Object[0]), "OutlayCostsCompNewQuery2Plugin_0", "macc-aca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("实际成本综合查询查询成功!", "OutlayCostsCompNewQuery2Plugin_1", "macc-sca-algox", new Object[0]), "OutlayCostsCompNewQuery2Plugin_1", "macc-sca-algox", new Object[0]);
        // Records a "query" operation against the report form after the data is ready. It is not
        // reached if any earlier step throws.
        WriteLogUtils.addLog(this.logService, RequestContext.get(), opName, opDescription, "sca_outlaycostscompreport");
        return resultData;
    }

    /**
     * Appends summary rows built only from head rows (issumrow=1) and then orders the whole set.
     * It adds one grand total per book currency, one sum per period and currency unless periods
     * are summed, and one sum per cost center for display models 1 and 2. Quantity columns are
     * summed here, unlike the max used when head rows were built, because each head row already
     * holds a single value.
     */
    private DataSetX processSumRow(DataSetX inputDataSetX, OutlayCostsCompNewQueryArgs args) {
        boolean isDetail = this.isDetail();
        int displaymodel = this.displaymodel();
        // Accumulator for summary rows. It starts as the head rows so the unions have a base, and
        // those head rows are filtered out again further down.
        DataSetX resutltHeadRowX = inputDataSetX.filter("issumrow=1");
        // Separate, unchanged source for every groupBy in this method, so each summary level is
        // computed from head rows only and never from other summary rows.
        DataSetX headRowX = inputDataSetX.filter("issumrow=1");
        // Grand totals: only bookcurrency is kept as a key. For example, two head rows in one
        // currency with currqty 10 and 15 give a single row with currqty 25.
        DataSetX totalDataSetX = headRowX.groupBy(new String[]{"bookcurrency"}).sum("startqtys").sum("currqtys").sum("compqtys").sum("totalqtys").sum("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        // Marks the grand totals. The sort puts totalsumrow first, so these rows follow all others
        // when ordering is ascending.
        totalDataSetX = totalDataSetX.addFields(new Field[]{new Field("totalsumrow", DataType.IntegerType)}, new Object[]{1});
        resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, totalDataSetX);
        DataSetX periodSumDataSetX;
        // When periods are summed together there is no period dimension left, so per-period totals
        // are built only in the other case.
        if (!this.isSumByPeriod()) {
            periodSumDataSetX = headRowX.groupBy(new String[]{"period", "periodnumber", "bookcurrency"}).sum("startqtys").sum("currqtys").sum("compqtys").sum("totalqtys").sum("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
            periodSumDataSetX = periodSumDataSetX.addFields(new Field[]{new Field("periodsumrow", DataType.IntegerType)}, new Object[]{1});
            resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, periodSumDataSetX);
        }

        // Display model 3 head rows are keyed by product only and have no cost-center columns to
        // group on, so cost-center sums are limited to models 1 and 2.
        if (displaymodel == 1 || displaymodel == 2) {
            String[] groupBy = null;
            DataSetX ccSumDataSetX;
            if (!this.isSumByPeriod()) {
                groupBy = NOT_SUM_PERIOD_GROUP;
            } else {
                groupBy = SUM_PERIOD_GROUP;
            }

            // With NOT_SUM_PERIOD_GROUP, a cost center over two periods yields two rows; with
            // SUM_PERIOD_GROUP it yields one row covering both periods.
            ccSumDataSetX = headRowX.groupBy(groupBy).sum("startqtys").sum("currqtys").sum("compqtys").sum("totalqtys").sum("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
            ccSumDataSetX = ccSumDataSetX.addFields(new Field[]{new Field("ccsumrow", DataType.IntegerType)}, new Object[]{1});
            resutltHeadRowX = DataSetXHelper.unionIfRowDiff(resutltHeadRowX, ccSumDataSetX);
        }

        // The head rows copied in at the start carry issumrow 1, so this filter drops them and
        // they are not appended to the input a second time.
        resutltHeadRowX = resutltHeadRowX.filter("issumrow=0");
        // Appends the summary rows to the full input, which already holds head rows and any
        // element rows.
        inputDataSetX = DataSetXHelper.unionIfRowDiff(inputDataSetX, resutltHeadRowX);
        List<String> orderList = Lists.newArrayListWithCapacity(16);
        // Grand totals are the outermost key, so they close the report after all period and
        // cost-center blocks.
        orderList.add("totalsumrow");
        // Sorting by periodnumber and then periodsumrow puts each period's rows first and its
        // period sum directly after them.
        if (!this.isSumByPeriod()) {
            orderList.add("periodnumber");
        }

        orderList.add("periodsumrow");
        // Model 1 sorts by cost center, then its cost-center sum row after that center's rows,
        // then cost object bill number and business status.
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

        // Within identical keys the head row (issumrow 1) comes before its element rows (0), so
        // details appear under their head.
        orderList.add("issumrow desc");
        // Element sort keys only exist on the detail path. Material number is added only in detail
        // mode, where rows carry real materials.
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
     * Produces head rows and element rows for element or material detail. Rows are first collapsed
     * per cost-object line, taking max of the quantity columns so repeated head quantities are not
     * added up. Head rows are then summed to the display level, and element rows are grouped at
     * that level plus element, subelement and optionally material group or material. The
     * head-level quantities are joined onto each element row as tmp* columns, and the two row
     * kinds are unioned, flagged by issumrow.
     */
    protected DataSetX processDetails(DataSetX detailDataSetX, OutlayCostsCompNewQueryArgs args) {
        boolean isDetail = this.isDetail();
        int displayModel = this.displaymodel();
        boolean matGroup = this.isMatGroup();
        // Full head key: one group per period, product material line, cost center, product, cost
        // object and currency.
        String headAllFields = "period,periodnumber,proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId,costcenter,costcenternumber,entryproduct,productnumber,maincostobject,costobject,costobjectbillno,bizstatus,bookcurrency";
        // max rather than sum on the five quantity columns: three entries of one head, each
        // carrying startqtys 100, give 100, where sum would give 300. Amounts are summed normally.
        DataSetX headRowX = detailDataSetX.groupBy(headAllFields.split(",")).max("startqtys").max("currqtys").max("compqtys").max("totalqtys").max("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        StringBuilder groupFields = new StringBuilder();
        groupFields.append("proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        // Period columns are in the display key only when periods are kept apart; otherwise all
        // periods merge into one group.
        if (!this.isSumByPeriod()) {
            groupFields.append(",period,periodnumber");
        }

        // Each display model adds its own dimension columns. A value other than 1, 2 or 3 leaves
        // only the product and period columns in the key.
        if (displayModel == 1) {
            groupFields.append(",costcenter,costcenternumber,maincostobject,costobject,costobjectbillno,bizstatus,bookcurrency");
        } else if (displayModel == 2) {
            groupFields.append(",costcenter,costcenternumber,entryproduct,productnumber,bookcurrency");
        } else if (displayModel == 3) {
            groupFields.append(",entryproduct,productnumber,bookcurrency");
        }

        // The head key is taken before the element columns are appended, so head rows regroup at
        // display level and element rows at display plus element level.
        List<String> headFieldArr = Lists.newArrayList(groupFields.toString().split(","));
        groupFields.append(",element,elementnumber,elementname,subelement,subelementnumber,subelementname");
        // matGroup is checked first, so when both material group and detail are set, rows are
        // grouped by material group and not by single material. Both branches call matFilter,
        // which adds the materialgroup column they group on.
        if (matGroup) {
            detailDataSetX = this.matFilter(detailDataSetX);
            groupFields.append(",materialgroup");
        } else if (isDetail) {
            detailDataSetX = this.matFilter(detailDataSetX);
            groupFields = groupFields.append(",material,materialnumber,materialname,matversion,auxpty,baseunit,materialgroup");
        }

        String[] groupFieldArr = (groupFields.toString()).split(",");
        // Element rows again take max of the quantity columns, keeping the head value per element
        // rather than adding it once per entry.
        detailDataSetX = detailDataSetX.groupBy(groupFieldArr).max("startqtys").max("currqtys").max("compqtys").max("totalqtys").max("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        // Head rows are summed to the display level. In model 2, two cost objects of one cost
        // center and product with startqtys 40 and 60 give 100.
        headRowX = headRowX.groupBy(headFieldArr.toArray(new String[0])).sum("startqtys").sum("currqtys").sum("compqtys").sum("totalqtys").sum("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        // Head-level quantities are joined onto each element row under tmp* names, and the join
        // keys follow the display model. A left join keeps element rows without a matching head,
        // with null tmp* values; for a display model other than 1, 2 or 3 no join runs and no tmp*
        // columns are added.
        if (!this.isSumByPeriod()) {
            if (displayModel == 1) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("costcenter", "costcenter").on("maincostobject", "maincostobject").on("costobject", "costobject").on("bizstatus", "bizstatus").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
            } else if (displayModel == 2) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("costcenter", "costcenter").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
            } else if (displayModel == 3) {
                detailDataSetX = detailDataSetX.leftJoin(headRowX).on("period", "period").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
            }
        } else if (displayModel == 1) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("costcenter", "costcenter").on("maincostobject", "maincostobject").on("costobject", "costobject").on("bizstatus", "bizstatus").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
        } else if (displayModel == 2) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("costcenter", "costcenter").on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
        } else if (displayModel == 3) {
            detailDataSetX = detailDataSetX.leftJoin(headRowX).on("entryproduct", "entryproduct").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"startqtys tmpstartqtys", "currqtys tmpcurrqtys", "compqtys tmpcompqtys", "totalqtys tmptotalqtys", "endqtys tmpendqtys"});
        }

        // Head rows are flagged 1, which drives both the sort in processSumRow and the choice of
        // rows summed there.
        headRowX = headRowX.addFields(new Field[]{new Field("issumrow", DataType.IntegerType)}, new Object[]{1});
        // Head rows get placeholder element columns (0 ids and a single space) so their columns
        // line up with the element rows for the union.
        headRowX = headRowX.addFields(new Field[]{new Field("element", DataType.LongType), new Field("elementnumber", DataType.StringType), new Field("elementname", DataType.StringType), new Field("subelement", DataType.LongType), new Field("subelementnumber", DataType.StringType), new Field("subelementname", DataType.StringType)}, new Object[]{0L, " ", " ", 0L, " ", " "});
        if (isDetail) {
            // In detail mode the element rows carry material columns, so head rows receive
            // placeholder material values as well.
            headRowX = headRowX.addFields(new Field[]{new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType), new Field("materialname", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[]{0L, " ", " ", 0L, 0L, 0L});
        }

        // Material-group rows were grouped without material columns, so element rows get
        // placeholders to keep the same columns as the detail shape.
        if (matGroup) {
            detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("material", DataType.LongType), new Field("materialnumber", DataType.StringType), new Field("materialname", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[]{0L, " ", " ", 0L, 0L, 0L});
        }

        // Element rows are flagged 0 before the union, so they sort below their head row and are
        // excluded from sum-row totals.
        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("issumrow", DataType.IntegerType)}, new Object[]{0});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, headRowX);
        // Outside detail mode the rows still need the material display columns, so placeholders
        // are added after the union.
        if (!isDetail) {
            detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("materialname", DataType.StringType), new Field("materialnumber", DataType.StringType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("baseunit", DataType.LongType)}, new Object[]{" ", " ", 0L, 0L, 0L});
        }

        return detailDataSetX;
    }

    /**
     * Restricts rows to materials chosen in the filter and attaches each material's group. The
     * helper's material dataset, built from the group standard, group list and material list, is
     * loaded into its own AlgoX session and joined to the rows on materialnumber. Rows whose
     * material number finds no match are not kept, since this is a plain join rather than a
     * leftJoin.
     */
    private DataSetX matFilter(DataSetX detailDataSetX) {
        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject materialGrpStd = filter.getDynamicObject("materialgrpstd");
        DynamicObjectCollection materialGroup = filter.getDynamicObjectCollection("mulmaterialgroup");
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("materials");
        DataSet filterMatDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(materialGrpStd, materialGroup, materials);
        JobSession session = AlgoX.createSession("kd.macc.sca.algox.report.OutlayCostsCompNewQueryPlugin");
        DataSetX matGroupDataSetX = session.fromInput(new DataSetInput(filterMatDataSet));
        // The row meta is taken before the map is added and passed to the function, which runs on
        // every row before the join on materialnumber.
        detailDataSetX = detailDataSetX.map(new OutlayCostsCalcMatNumberFunction(detailDataSetX.getRowMeta()));
        // Only materialgroup and materialgroupnumber are taken from the helper's dataset; all
        // original row columns are kept.
        detailDataSetX = detailDataSetX.join(matGroupDataSetX).on("materialnumber", "materialnumber").select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber"});
        // Rows without a group are discarded only when groups were chosen in the filter; a null or
        // empty group selection keeps them.
        if (materialGroup != null && materialGroup.size() > 0) {
            detailDataSetX = detailDataSetX.filter("materialgroup is not null");
        }

        return detailDataSetX;
    }

    /**
     * Head-only shaping. It collapses rows per full head key with max of the quantity columns, so
     * repeated head quantities count once, and then sums those heads up to the display level
     * chosen by displaymodel and isSumByPeriod. The resulting rows are ordered and given blank
     * material columns plus issumrow 1, because on this path every row is a head row.
     */
    protected DataSetX processNoDetails(DataSetX dataSetX, OutlayCostsCompNewQueryArgs args) {
        int displaymodel = this.displaymodel();
        StringBuilder groupFields = new StringBuilder();
        groupFields.append("maincostobject,costobject,costobjectbillno,entryproduct,productnumber,bizstatus,bookcurrency,costcenter,costcenternumber,period,periodnumber,proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        String[] groupFieldArr = groupFields.toString().split(",");
        dataSetX = dataSetX.groupBy(groupFieldArr).max("startqtys").max("currqtys").max("compqtys").max("totalqtys").max("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        // The builder is reused for the display-level key, so it is cleared before the new key is
        // appended.
        groupFields.setLength(0);
        groupFields.append("proMatName,proNumber,proMatUnitId,proMatVerId,proMatAuxId");
        if (!this.isSumByPeriod()) {
            groupFields.append(",period,periodnumber");
        }

        // Model 1 keeps cost-object columns, model 2 groups by cost center and product, and model
        // 3 by product only. Any other value leaves just the product and period columns.
        if (displaymodel == 1) {
            groupFields.append(",maincostobject,costcenter,costcenternumber,costobject,costobjectbillno,bizstatus,bookcurrency");
        } else if (displaymodel == 2) {
            groupFields.append(",costcenter,costcenternumber,entryproduct,productnumber,bookcurrency");
        } else if (displaymodel == 3) {
            groupFields.append(",entryproduct,productnumber,bookcurrency");
        }

        groupFieldArr = groupFields.toString().split(",");
        // Here the quantity columns are summed, because each row from the first grouping already
        // holds a single value per head.
        dataSetX = dataSetX.groupBy(groupFieldArr).sum("startqtys").sum("currqtys").sum("compqtys").sum("totalqtys").sum("endqtys").sum("startqty").sum("startamt").sum("startdiffqty").sum("startmadediff").sum("startmadeupamt").sum("startunjoindiffamt").sum("startstdcostupamt").sum("startorddiff").sum("startinvoicediff").sum("startfeediff").sum("startfalldiff").sum("startotherdiff").sum("startactcostupamt").sum("currqty").sum("curramt").sum("currdiffqty").sum("currmadediff").sum("currmadeupamt").sum("currunjoindiffamt").sum("currstdcostupamt").sum("currorddiff").sum("currinvoicediff").sum("currfeediff").sum("currfalldiff").sum("currotherdiff").sum("curractcostupamt").sum("compqty").sum("compamt").sum("compdiffqty").sum("compmadediff").sum("compmadeupamt").sum("compunjoindiffamt").sum("compstdcostupamt").sum("comporddiff").sum("compinvoicediff").sum("compfeediff").sum("compfalldiff").sum("compotherdiff").sum("compactcostupamt").sum("totalqty").sum("totalamt").sum("totaldiffqty").sum("totalmadediff").sum("totalmadeupamt").sum("totalunjoindiffamt").sum("totalstdcostupamt").sum("totalorddiff").sum("totalinvoicediff").sum("totalfeediff").sum("totalfalldiff").sum("totalotherdiff").sum("totalactcostupamt").sum("endqty").sum("endamt").sum("enddiffqty").sum("endmadediff").sum("endmadeupamt").sum("endunjoindiffamt").sum("endstdcostupamt").sum("endorddiff").sum("endinvoicediff").sum("endfeediff").sum("endfalldiff").sum("endotherdiff").sum("endactcostupamt");
        // Ordering follows the display key, with periodnumber first when periods are kept apart.
        // processSumRow sorts the full set again after the sum rows are appended.
        if (displaymodel == 1) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[]{"maincostobject", "periodnumber", "costcenternumber", "costobjectbillno"});
            } else {
                dataSetX = dataSetX.orderBy(new String[]{"maincostobject", "costcenternumber", "costobjectbillno"});
            }
        } else if (displaymodel == 2) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[]{"periodnumber", "costcenternumber", "productnumber"});
            } else {
                dataSetX = dataSetX.orderBy(new String[]{"costcenternumber", "productnumber"});
            }
        } else if (displaymodel == 3) {
            if (!this.isSumByPeriod()) {
                dataSetX = dataSetX.orderBy(new String[]{"periodnumber", "productnumber"});
            } else {
                dataSetX = dataSetX.orderBy(new String[]{"productnumber"});
            }
        }

        // issumrow 1 marks every row from this path as a head row, so processSumRow sums all of
        // them into the totals.
        dataSetX = dataSetX.addFields(new Field[]{new Field("materialname", DataType.StringType), new Field("materialnumber", DataType.StringType), new Field("baseunit", DataType.LongType), new Field("matversion", DataType.LongType), new Field("auxpty", DataType.LongType), new Field("issumrow", DataType.IntegerType)}, new Object[]{" ", " ", 0L, 0L, 0L, 1});
        return dataSetX;
    }

    /**
     * Builds a new RowMeta from getRowMetaField on each call; nothing is cached.
     */
    protected RowMeta getRowMeta() {
        List<Field> field = this.getRowMetaField();
        return new RowMeta((Field[])field.toArray(new Field[0]));
    }

    /**
     * Linear search over the fields of getRowMeta, which is rebuilt on every call. For example,
     * "costobject" gives 2 and an unknown name gives -1.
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
     * Reads the "isdetail" flag from the current filter. Any exception while reading it counts as
     * false, so the report falls back to non-detail output.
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

    /**
     * Reads "ismaterialgroup"; an exception while reading it yields false, so no material-group
     * grouping happens.
     */
    private boolean isMatGroup() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            return queryParam.getFilter().getBoolean("ismaterialgroup");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads "displaymodel"; an exception while reading it yields 1, the cost-object layout. Values
     * other than 1, 2 or 3 fall through every model branch in this class.
     */
    private int displaymodel() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            int displayModel = queryParam.getFilter().getInt("displaymodel");
            return displayModel;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Reads "issubelement"; an exception while reading it yields false.
     */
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
     * Reads "issumbyperiod"; an exception while reading it yields false, which keeps periods as
     * separate groups and sum rows.
     */
    private boolean isSumByPeriod() {
        try {
            ReportQueryParam queryParam = this.getQueryParam();
            boolean issumbyperiod = queryParam.getFilter().getBoolean("issumbyperiod");
            return issumbyperiod;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the filter shared by every read and stores the currency scales in args. Org, cost
     * account and the period range are always added; cost center, business status, cost object and
     * product are added only when a value is present.
     */
    public static QFilter getQFilter(ReportQueryParam reportQueryParam, OutlayCostsCompNewQueryArgs args) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = null;
        value = getFilterItemValue(filterInfo, "org");
        QFilter filter = new QFilter("org", "in", value);
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "in", value));
        // The period bounds compare the period column directly against the start and end values
        // (primary keys when they were DynamicObjects).
        value = getFilterItemValue(filterInfo, "startperiod");
        filter.and((new QFilter("period", ">=", value)));
        value = getFilterItemValue(filterInfo, "endperiod");
        filter.and((new QFilter("period", "<=", value)));
        value = getFilterItemValue(filterInfo, "fcostcenter");
        if (value != null) {
            filter.and(new QFilter("costcenter", "in", value));
        }

        // The value is cast to String, so this filter item must hold a string. Only "A" or "B"
        // narrow the rows; any other value, or none, leaves business status unrestricted.
        String bizstatus = (String)getFilterItemValue(filterInfo, "fbizstatus");
        if (bizstatus != null && ("A".equals(bizstatus) || "B".equals(bizstatus))) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }

        // Unless unallocated differences are to be shown, only rows not marked as unallocated are
        // kept, plus rows whose related cost object has product type "B".
        if (!filterInfo.getBoolean("displayunallocdiff")) {
            QFilter diffFIlter = new QFilter("isunallocdiff", "=", Boolean.FALSE);
            diffFIlter.or("entryentity1.relacostobject1.producttype", "=", "B");
            filter.and(diffFIlter);
        }

        // The helper adds the related cost-object condition to this same filter object, then
        // returns the distinct head cost objects found, and the filter is narrowed to those ids as
        // well.
        value = getFilterItemValue(filterInfo, "fcostobject");
        if (value != null) {
            Set<Long> objectIds = getDiffCalcResultMainCostObjectId(filter, value);
            filter.and((new QFilter("costobject", "in", objectIds)));
        }

        value = getFilterItemValue(filterInfo, "product");
        if (value != null) {
            filter.and(new QFilter("entryentity1.relacostobject1.material", "in", value));
        }

        // Scales are copied only when the currency value is a DynamicObject; otherwise args is
        // left unchanged.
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
     * Calls and on the caller's filter, so the related cost-object condition also stays on the
     * filter that query uses later. The groupBy and the HashSet both remove duplicate head cost
     * objects; for example, three entries under one head give a single id.
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(QFilter filter, Object costobjectVal) {
        filter.and("entryentity1.relacostobject1", "in", costobjectVal);
        DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult", "costobject", new QFilter[]{filter}, (String)null);
        ds = ds.groupBy(new String[]{"costobject"}).finish();
        Set<Long> objectIds = new HashSet(16);

        for (Row row : ds) {
            objectIds.add(row.getLong("costobject"));
        }

        return objectIds;
    }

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
     * Columns for the type "5" read. The key aliases match getQueryFields (head cost object as
     * maincostobject, related one as costobject), so the join in query can line up on equal names,
     * and the quantities get a trailing "1" to avoid clashing after the join.
     */
    private String getQueryTotalFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS org");
        sb.append(",costaccount AS costaccount");
        sb.append(",costobject AS maincostobject");
        sb.append(",entryentity1.relacostobject1 costobject");
        sb.append(",period AS period");
        sb.append(",entryentity1.startqty1 AS startqtys1");
        sb.append(",entryentity1.currqty1 AS currqtys1");
        sb.append(",entryentity1.compqty1 AS compqtys1");
        sb.append(",entryentity1.totalqty1 AS totalqtys1");
        sb.append(",entryentity1.endqty1 AS endqtys1");
        return sb.toString();
    }

    private String getQueryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("org AS org");
        sb.append(",costaccount AS costaccount");
        sb.append(",costobject AS maincostobject");
        sb.append(",entryentity1.relacostobject1 costobject");
        sb.append(",entryentity1.relacostobject1.billno AS costobjectbillno");
        sb.append(",entryentity1.relacostobject1.material AS entryproduct");
        sb.append(",entryentity1.relacostobject1.material.number AS productnumber");
        sb.append(",entryentity1.relacostobject1.material.name AS productname");
        sb.append(",bizstatus AS bizstatus");
        sb.append(",currency AS bookcurrency");
        sb.append(",costcenter AS costcenter");
        sb.append(",costcenter.number AS costcenternumber");
        sb.append(",period AS period");
        sb.append(",period.number AS periodnumber");
        // The five header quantity columns keep their own names; query later replaces them with
        // the type "5" values where a match exists.
        sb.append(",startqtys");
        sb.append(",currqtys");
        sb.append(",compqtys");
        sb.append(",endqtys");
        sb.append(",totalqtys");
        sb.append(",entryentity1.relacostobject1.material.name AS proMatName");
        sb.append(",entryentity1.relacostobject1.material.number AS proNumber");
        sb.append(",entryentity1.relacostobject1.material.baseunit.id AS proMatUnitId");
        sb.append(",entryentity1.relacostobject1.bomversion AS proMatVerId");
        sb.append(",entryentity1.relacostobject1.auxpty AS proMatAuxId");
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
        sb.append(",entryentity1.startqty1 AS startqty");
        sb.append(",entryentity1.startamt1 AS startamt");
        sb.append(",entryentity1.startdiffqty1 AS startdiffqty");
        sb.append(",entryentity1.startmadediff1 AS startmadediff");
        sb.append(",entryentity1.startmadeupamt1 AS startmadeupamt");
        sb.append(",entryentity1.startunjoindiffamt1 AS startunjoindiffamt");
        sb.append(",entryentity1.startstdcostupamt1 AS startstdcostupamt");
        sb.append(",entryentity1.startorddiff1 AS startorddiff");
        sb.append(",entryentity1.startinvoicediff1 AS startinvoicediff");
        sb.append(",entryentity1.startfeediff1 AS startfeediff");
        sb.append(",entryentity1.startfalldiff1 AS startfalldiff");
        sb.append(",entryentity1.startotherdiff1 AS startotherdiff");
        sb.append(",entryentity1.startactcostupamt1 AS startactcostupamt");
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
        sb.append(",entryentity1.totalqty1 AS totalqty");
        sb.append(",entryentity1.totalamt1 AS totalamt");
        sb.append(",entryentity1.totaldiffqty1 AS totaldiffqty");
        sb.append(",entryentity1.totalmadediff1 AS totalmadediff");
        sb.append(",entryentity1.totalmadeupamt1 AS totalmadeupamt");
        sb.append(",entryentity1.totalunjoindiffamt1 AS totalunjoindiffamt");
        sb.append(",entryentity1.totalstdcostupamt1 AS totalstdcostupamt");
        sb.append(",entryentity1.totalorddiff1 AS totalorddiff");
        sb.append(",entryentity1.totalinvoicediff1 AS totalinvoicediff");
        sb.append(",entryentity1.totalfeediff1 AS totalfeediff");
        sb.append(",entryentity1.totalfalldiff1 AS totalfalldiff");
        sb.append(",entryentity1.totalotherdiff1 AS totalotherdiff");
        sb.append(",entryentity1.totalactcostupamt1 AS totalactcostupamt");
        sb.append(",entryentity1.endqty1 AS endqty");
        sb.append(",entryentity1.endamt1 AS endamt");
        sb.append(",entryentity1.enddiffqty1 AS enddiffqty");
        sb.append(",entryentity1.endmadediff1 AS endmadediff");
        sb.append(",entryentity1.endmadeupamt1 AS endmadeupamt");
        sb.append(",entryentity1.endunjoindiffamt1 AS endunjoindiffamt");
        sb.append(",entryentity1.endstdcostupamt1 AS endstdcostupamt");
        sb.append(",entryentity1.endorddiff1 AS endorddiff");
        sb.append(",entryentity1.endinvoicediff1 AS endinvoicediff");
        sb.append(",entryentity1.endfeediff1 AS endfeediff");
        sb.append(",entryentity1.endfalldiff1 AS endfalldiff");
        sb.append(",entryentity1.endotherdiff1 AS endotherdiff");
        sb.append(",entryentity1.endactcostupamt1 AS endactcostupamt");
        return sb.toString();
    }

    /**
     * Field list behind getRowMeta. It covers the keys, the material columns and the current and
     * completed amount and price columns only; start, end and total columns are not part of it.
     */
    protected List<Field> getRowMetaField() {
        List<Field> field = new ArrayList(10);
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
     * Turns a filter item into a value usable in a QFilter: a DynamicObject becomes its primary
     * key, a collection becomes a list of primary keys (e.g. two chosen orgs give a two-element
     * list), and any other value is returned unchanged. A missing item or a null value gives null,
     * which getQFilter uses to skip its optional filters.
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
            Object value = filterItem.getValue();
            if (value instanceof DynamicObject) {
                return ((DynamicObject)value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection values = (DynamicObjectCollection)value;
                return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            } else {
                return value;
            }
        } else {
            return null;
        }
    }
}
