/*
 * Turns unabsorbed manufacturing-fee differences for one org, cost account and period into
 * parameters for standard cost difference bills, split across the period's output records by
 * quantity share. unabsorbFeeToCal is the entry point: it checks a system parameter, then
 * unabsorbFeeToCals loads the sca_unabsorbdiff entries that have no voucher yet, minus those
 * getVoucherFromCal finds already referenced by cal_stdcostdiffbill, together with the period's
 * cad_factnedoutputbill rows. getRate gives each detail group a rounded share of its group's total
 * quantity and fills invbillInfo with matching cost-record data. setParams multiplies each
 * difference amount by those shares, corrects rounding tails, and collects the parameter maps that
 * are sent in one call to the remote buildDiffBill service. Grouping and matching rest on string
 * keys that unionField2Key builds from the TOTAL_FIELDS and DETAIL_FIELDS column lists.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.wip.CalcHelper;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.costcalc.CostAdjustamt;

/**
 * 制造费用未转入成本的差异增加到成本核算明细账中
 */
public class MfgUnAbsorbFeeHelper {

    /**
     * Columns that define one total group: the quantities of all output rows sharing these three
     * values are summed into the denominator of each detail ratio.
     */
    private static String TOTAL_FIELDS = "org,costcenter,costobject";
    /**
     * Detail columns start with TOTAL_FIELDS, so every detail key begins with its total key;
     * setParams depends on that prefix to match shares to a difference row. The nine columns give
     * the nine key parts that getDetailInfo and getStorageOrg expect.
     */
    private static String DETAIL_FIELDS = TOTAL_FIELDS + ",warehouse,location,wareinorg,lot,sourcebill,sourcebillentry";
    /**
     * Separator appended after every value in a key. The trailing separator makes a prefix match
     * on a total key compare whole values, so "12#" cannot match a key that starts "123#".
     */
    protected static final String SPILTSIGN = "#";
    private static final Log logger = LogFactory.getLog(CalcHelper.class);
    /**
     * Fallback amount precision for loadCurrencyAmtPrecision. It differs from the value of 4 that
     * unabsorbFeeToCals uses when no currency is found.
     */
    private static final int DEFAULT_PRECISION = 10;


    /**
     * Collects ids of unabsorbed-difference records that cost difference bills already reference,
     * so that getUnabsorbFeeDiff can exclude them. It runs two passes. The first pass reads bills
     * of createtype R with a voucher number whose bizdate falls inside the period. The second pass
     * reads bills whose entries point at this period's type-4 differences for the selected cost
     * objects. In each bill entry, srcbillid is taken when CadEmptyUtils reports it as not empty;
     * otherwise invbillid is taken.
     */
    public static Set<Long> getVoucherFromCal(CalcDataArgs args){
        Set<Long> voucherFromCal = new HashSet<>(16);
        QFilter createTypeQf = new QFilter("createtype","=","R");
        QFilter voucherNumQf = new QFilter("vouchernum","!="," ");
        QFilter periodQF = new QFilter("id", "=", args.getPeriodId());
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{periodQF});
        // When the period record is not found, both date bounds become the current time, so only
        // bills dated exactly now would match.
        QFilter bizDateQf = new QFilter("bizdate","<=", period == null ?TimeServiceHelper.now():period.getDate("enddate"));
        bizDateQf.and(new QFilter("bizdate",">=", period == null ?TimeServiceHelper.now():period.getDate("begindate")));
        DynamicObjectCollection costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.invbillid invbillid,entryentity.srcbillid srcbillid",
                new QFilter[]{createTypeQf,voucherNumQf,bizDateQf});
        for(DynamicObject costAdjust : costAdjusts){
            //考虑结转差异直接调整跨期物料成本的情况，srcbillid不为空
            if(!CadEmptyUtils.isEmpty(costAdjust.getLong("srcbillid"))){
                voucherFromCal.add(costAdjust.getLong("srcbillid"));
            }else{
                voucherFromCal.add(costAdjust.getLong("invbillid"));
            }

        }
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("org", QCP.equals, args.getOrgId()));
        qfList.add(new QFilter("costaccount", QCP.equals, args.getCostAcctId()));
        qfList.add(new QFilter("period", QCP.equals, args.getPeriodId()));
        // The cost objects of the period's calculation results are combined with the cost objects
        // passed in the arguments. getCostObjectByCalcArgs returns a new set, so adding to it here
        // changes nothing that the caller holds.
        Set<Object> costObjectIds = getCostObjectByCalcArgs(args);
        costObjectIds.addAll(args.getCostObjects());
        qfList.add(voucherNumQf);
        qfList.add(new QFilter("difftype", QCP.equals, "4"));
        // When there are no cost objects at all, the filter is left out and type-4 differences of
        // every cost object in the org, cost account and period are read.
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            qfList.add(new QFilter("costobject", QCP.in, costObjectIds));
        }
        DynamicObjectCollection unAbsorbDiffs = QueryServiceHelper.query("sca_unabsorbdiff","id",
                qfList.toArray(new QFilter[0]));

        Set<Long> unAbsorbIds = new HashSet<>(16);
        for(DynamicObject unAbsorbDiff:unAbsorbDiffs){
            unAbsorbIds.add(unAbsorbDiff.getLong("id"));
        }
        //去除结转差异调整后的单据
        QFilter invbillidQf = new QFilter("entryentity.srcbillid","in",unAbsorbIds);
        // Finds the difference bills that have any entry whose srcbillid is one of these
        // differences. The id set is then reused to hold those bill ids.
        costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill","id",new QFilter[]{invbillidQf});
        unAbsorbIds.clear();
        for (DynamicObject costAj :costAdjusts){
            unAbsorbIds.add(costAj.getLong("id"));
        }
        invbillidQf = new QFilter("id","in",unAbsorbIds);
        // Re-reads every entry of the bills just found, so that ids of bills that adjust material
        // cost across periods through srcbillid are also collected.
        costAdjusts = QueryServiceHelper.query("cal_stdcostdiffbill",
                "entryentity.invbillid invbillid,entryentity.srcbillid srcbillid",new QFilter[]{invbillidQf});
        for(DynamicObject costAdjust : costAdjusts){
            //考虑结转差异直接调整跨期物料成本的情况，srcbillid不为空
            if(!CadEmptyUtils.isEmpty(costAdjust.getLong("srcbillid"))){
                voucherFromCal.add(costAdjust.getLong("srcbillid"));
            }else{
                voucherFromCal.add(costAdjust.getLong("invbillid"));
            }
        }
        return voucherFromCal;
    }

    /**
     * Returns the ids of cost objects that have a calculation result in the period with business
     * status B, limited to the argument's cost centers when any are given. The set can be empty
     * but is never null.
     */
    public static Set<Object> getCostObjectByCalcArgs(CalcDataArgs args) {
        QFilter orgFilter = new QFilter("org", QCP.equals, args.getOrgId());
        orgFilter.and(new QFilter("costaccount", QCP.equals, args.getCostAcctId()));
        orgFilter.and(new QFilter("period", QCP.equals, args.getPeriodId()));
        orgFilter.and(new QFilter("costobject.bizstatus", QCP.equals, "B"));
        if (!CollectionUtils.isEmpty(args.getCostCenterIds())) {
            orgFilter.and(new QFilter("costcenter", QCP.in, args.getCostCenterIds()));
        }
        DynamicObjectCollection calcResults = QueryServiceHelper.query("sca_calcresult", "billno,costobject", new QFilter[]{orgFilter});
        Set<Object> costObjectIds = new HashSet<>(16);
        calcResults.forEach(c -> costObjectIds.add(c.getLong("costobject")));
        return costObjectIds;
    }

    /**
     * 未吸收费用差异生成差异调整单
     * @param args 入参
     */
    public static void unabsorbFeeToCal(CalcDataArgs args) {
        // When itemized reduction is configured, no difference bills are made and the method
        // returns without side effects.
        boolean isAdjectBill = isAdjectBill(args);
        if (isAdjectBill) {
            logger.info("未吸收费用差异单（成本核算对象）");
            // Any failure while building or sending the bills is only logged, so the calling cost
            // calculation carries on without the difference bills.
            try {
                unabsorbFeeToCals(args);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    // 查询系统参数中是否配置了逐项还原策略，未配置时才生成差异调整单
    private static boolean isAdjectBill(CalcDataArgs args) {
        // Ids arrive as Object and are converted through their string form; a value that is not
        // numeric throws here, outside the try block of the caller.
        Long orgId = Long.valueOf(String.valueOf(args.getOrgId()));
        Long costAccountId = Long.valueOf(String.valueOf(args.getCostAcctId()));
        QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qfCostAccount = new QFilter("costaccount", QCP.equals, costAccountId);
        QFilter qfAppNum = new QFilter("appnum", QCP.equals, "sca");
        QFilter qfStrategy = new QFilter("reductstrategy", QCP.equals, "ITEMIZED_REDUCT");
        // Returns true only when no sca system parameter row for this org and cost account selects
        // ITEMIZED_REDUCT.
        return !QueryServiceHelper.exists("cad_sysparam", new QFilter[] { qfOrg, qfCostAccount, qfAppNum, qfStrategy});
    }

    /**
     * 查出未吸收费用差异与投入产出的关系，按投入产出数量比率拆分后生成差异调整单。
     *
     * @param args 入参
     */
    private static void unabsorbFeeToCals(CalcDataArgs args) {
        DataSet unabsorbFee = null;
        DataSet factnedBill = null;
        // A set of maps is used, so two parameter maps with equal content are sent only once.
        Set<Map<String, Object>> params = new HashSet<>(16);
        try {
            unabsorbFee = getUnabsorbFeeDiff(args);
            factnedBill = getFactnedBill(args);

            Map<String, Map<String, Object>> invbillInfo = new HashMap<>(16);
            // getRate must run before setParams, because it both computes the shares and fills
            // invbillInfo, which setParams reads when it copies cost-record references.
            Map<String, BigDecimal> rate = getRate(factnedBill, invbillInfo, args.getCostAcctId());
            // Amounts fall back to four decimals when the currency id is not found in bd_currency.
            int amtprecision = 4;
            QFilter cur = new QFilter("id", "=", args.getCurrencyId());
            DynamicObject currency_amt = QueryServiceHelper.queryOne("bd_currency", "amtprecision", new QFilter[]{cur});
            if (currency_amt != null) {
                amtprecision = currency_amt.getInt("amtprecision");
            }
            setParams(unabsorbFee, rate, params, amtprecision, invbillInfo);
        } finally {
            if (unabsorbFee != null) {
                unabsorbFee.close();
            }
            if (factnedBill != null) {
                factnedBill.close();
            }
        }

        if (params.size() > 0) {
            DispatchServiceHelper
                    .invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildDiffBill", new Object[]{params});
        }
    }

    /**
     * 获取未吸收费用差异
     * @param args 入参
     * @return 未吸收费用差异数据集
     */
    private static DataSet getUnabsorbFeeDiff(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", QCP.equals, args.getOrgId()));
        filters.add(new QFilter("costaccount", QCP.equals, args.getCostAcctId()));
        filters.add(new QFilter("period", QCP.equals, args.getPeriodId()));
        // Only differences with an empty voucher number are read, and ids already referenced by
        // difference bills are excluded below.
        filters.add(new QFilter("vouchernum", QCP.equals, ""));
        Set<Long> voucherFromCal = getVoucherFromCal(args);
        if( !CadEmptyUtils.isEmpty(voucherFromCal)){
            filters.add(new QFilter("id", QCP.not_in, voucherFromCal));
        }
        // 成本中心
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filters.add(new QFilter("costcenter", QCP.in, args.getCostCenterIds()));
        }
        // 成本对象
        Set<Object> costObjectIds = args.getUnAbCostObjects();
        if (costObjectIds.size() > 0) {
            filters.add(new QFilter("costobject", QCP.in, costObjectIds));
        }
        String algoKey = "kd.macc.sca.algox.wip.PriceDiffDispatchCalcProcessor.getUnabsorbFeeDiff";
        // One row per difference entry, with its element, subelement and amount. Material, unit,
        // BOM version, auxiliary property, configured code and track number come from the cost
        // object, and enddate comes from the period to date the bills.
        String selectFields = "id,billno,org,costaccount,period,costcenter,costobject,costobject.material.masterid AS material,"
                + "costobject.material.baseunit AS baseunit,costobject.bomversion AS bomversion,costobject.auxpty AS auxpty,"
                + "costobject.configuredcode AS configuredcode,costobject.tracknumber AS tracknumber,"
                + "currency,createtime,period.enddate enddate,entryentity.id AS entryid,entryentity.seq AS seq,"
                + "entryentity.element AS element,entryentity.subelement AS subelement,entryentity.amount AS amount ";
        return QueryServiceHelper.queryDataSet(algoKey, "sca_unabsorbdiff", selectFields, filters.toArray(new QFilter[0]), null);
    }


    /**
     * Reads the sca output bills booked inside the period, with one row per entry carrying its
     * cost object and quantity. The optional cost center and cost object filters are the same as
     * those for the differences, but no cost-account filter is applied.
     */
    private static DataSet getFactnedBill(CalcDataArgs args) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", QCP.equals, args.getOrgId()));
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filters.add(new QFilter("costcenter", QCP.in, args.getCostCenterIds()));
        }
        Set<Object> costObjectIds = args.getUnAbCostObjects();
        if (costObjectIds.size() > 0) {
            filters.add(new QFilter("entryentity.costobject", QCP.in, costObjectIds));
        }

        QFilter periodQF = new QFilter("id", "=", args.getPeriodId());
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{periodQF});
        filters.add(new QFilter("bookdate", QCP.less_equals, period == null ?TimeServiceHelper.now():period.getDate("enddate")));
        filters.add(new QFilter("bookdate", QCP.large_equals, period == null ?TimeServiceHelper.now():period.getDate("begindate")));
        filters.add(new QFilter("appnum", QCP.equals, "sca"));
        String algoKey = "kd.macc.sca.algox.wip.PriceDiffDispatchCalcProcessor.getFactnedBill";
        String selectFields =
                "org,costcenter,warehouse,location,wareinorg,batch as lot,sourcebill,sourcebillentry,"
                        + "entryentity.costobject AS costobject,entryentity.qty AS qty";
        return QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", selectFields, filters.toArray(new QFilter[0]), null);
    }

    /**
     * Builds a map from detail key to that detail's share of its total group's quantity. Each
     * share is rounded to eight places, and the shares of each group are corrected to sum to
     * exactly one. For example, quantities 1, 1 and 1 in one group each give 0.33333333, which
     * sums to 0.99999999, so the missing 0.00000001 is added to the first largest share and makes
     * it 0.33333334. Groups whose total quantity is zero get no shares at all.
     */
    private static Map<String, BigDecimal> getRate(DataSet factnedBill, Map<String, Map<String, Object>> invbillInfo,
            Object costaccountId) {
        // The copy is iterated to collect source entry ids, so the original data set stays
        // available for the two grouped queries below.
        DataSet factnedBillCopy = factnedBill.copy();
        Set<Long> srcIdset = new HashSet<>(16);
        for (Row row : factnedBillCopy) {
            srcIdset.add(row.getLong("sourcebillentry"));
        }
        // Cost records are looked up by business entry id so each detail can point back to the
        // inventory record that the adjustment targets.
        Map<Long, Object[]> costrecordMap = getCalCostRecordInfoByBizEntryId(costaccountId, srcIdset);

        DataSet costTotal = factnedBill
                .executeSql("select " + TOTAL_FIELDS + ",sum(qty) AS qty group by " + TOTAL_FIELDS);
        DataSet wareHouse = factnedBill
                .executeSql("select " + DETAIL_FIELDS + ",sum(qty) AS qty group by " + DETAIL_FIELDS);

        // 总数量map
        Map<String, BigDecimal> totalMap = new HashMap<>(16);
        Iterator<Row> it = costTotal.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            totalMap.put(unionField2Key(TOTAL_FIELDS, row), row.getBigDecimal("qty"));
        }

        Map<String, Map<String, BigDecimal>> tailDiffMap = new HashMap<>(16);
        // 用于存放每个物料对应的 尾差
        // 尾差的放置规则是，该物料对应的仓库维度组，数量最大的那一行，如果有相同的数量，这里不保证从哪里拿出放尾差的行
        Map<String, String> maxKeyMap = new HashMap<>(16);
        // 每组 最大的数量
        Map<String, BigDecimal> maxValueMap = new HashMap<>(16);
        // 需要尾差处理的组及其比率合计
        Map<String, BigDecimal> needTailDiffMap = new HashMap<>(16);
        // result
        Map<String, BigDecimal> resultMap = new HashMap<>(16);
        it = wareHouse.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            String totalKey = unionField2Key(TOTAL_FIELDS, row);
            BigDecimal totalVal = totalMap.get(totalKey);
            // Rows whose group total is missing or zero are skipped, which prevents division by
            // zero and leaves those details without a share.
            if (totalVal != null && BigDecimal.ZERO.compareTo(totalVal) != 0) {
                String detailKey = unionField2Key(DETAIL_FIELDS, row);
                BigDecimal detailVal = row.getBigDecimal("qty");
                // 记住所有的比率
                BigDecimal ratio = detailVal.divide(totalVal, 8, BigDecimal.ROUND_HALF_UP);

                tailDiffMap.computeIfAbsent(totalKey, t -> new HashMap<>()).put(detailKey, ratio);

                // 存数行信息
                if (!invbillInfo.containsKey(detailKey)) {
                    Long sourcebillentry = row.getLong("sourcebillentry"); // 来源分录id
                    if (costrecordMap.containsKey(sourcebillentry)) {
                        // 存在对应的成本记录
                        Object[] objArr = costrecordMap.get(sourcebillentry);
                        Map<String, Object> srcInfo = new HashMap<>(16);
                        srcInfo.put("invbillnum", objArr[0]);
                        srcInfo.put("inventryseq", objArr[1]);
                        srcInfo.put("invbillid", objArr[2]);
                        srcInfo.put("invbillentryid", objArr[3]);
                        srcInfo.put("ecostcenter", objArr[4]);
                        srcInfo.put("storageorgunit", objArr[5]);
                        srcInfo.put("noupdatecalfields", objArr[6]);
                        invbillInfo.put(detailKey, srcInfo);
                    } else {
                        // With no matching cost record, empty and zero placeholders are stored,
                        // and noupdatecalfields is not set.
                        Map<String, Object> srcInfo = new HashMap<>(16);
                        srcInfo.put("invbillnum", "");
                        srcInfo.put("inventryseq", 0L);
                        srcInfo.put("invbillid", 0L);
                        srcInfo.put("invbillentryid", 0L);
                        srcInfo.put("ecostcenter", 0L);
                        srcInfo.put("storageorgunit", 0L);
                        invbillInfo.put(detailKey, srcInfo);
                    }
                }

                // 如果需要尾差处理，那么先将其放到map中
                BigDecimal old = needTailDiffMap.computeIfAbsent(totalKey, s -> new BigDecimal(0));
                needTailDiffMap.put(totalKey, old.add(ratio));

                // 如果有多个相同数量的最大的行，那么不管是哪一行，都处理
                BigDecimal max = maxValueMap.computeIfAbsent(totalKey, s -> new BigDecimal(0));
                // The key changes only on a strictly larger share, so among equal largest shares
                // the first one met keeps the tail.
                if (max.compareTo(ratio) < 0) {
                    maxKeyMap.put(totalKey, detailKey);
                }
                max = max.compareTo(ratio) >= 0 ? max : ratio;
                maxValueMap.put(totalKey, max);

                // 这里可能有个特殊情况，就是所有的比率与最后一个相加正好等于1
                if (BigDecimal.ONE.compareTo(old.add(ratio)) == 0) {
                    needTailDiffMap.remove(totalKey);
                }
            }
        }
        for (Map.Entry<String, Map<String, BigDecimal>> entry : tailDiffMap.entrySet()) {
            if (needTailDiffMap.containsKey(entry.getKey())) {
                BigDecimal diff = needTailDiffMap.get(entry.getKey());
                // The tail is one minus the rounded sum and can be negative when rounding
                // overshoots, for example shares 0.66666667 and 0.33333334 give a tail of
                // -0.00000001.
                diff = new BigDecimal(1).subtract(diff == null ? BigDecimal.ZERO : diff);
                BigDecimal ratio = entry.getValue().get(maxKeyMap.get(entry.getKey()));
                ratio = diff.add(ratio == null ? BigDecimal.ZERO : ratio);
                entry.getValue().put(maxKeyMap.get(entry.getKey()), ratio);
            }
        }
        // Detail keys include the total key, so they are unique across groups and can be merged
        // into one flat map.
        for (Map<String, BigDecimal> entry : tailDiffMap.values()) {
            resultMap.putAll(entry);
        }
        return resultMap;
    }

    /**
     * 根据业务单据分录id集合查成本核算结果
     *
     * @param costaccountId 成本账簿
     * @param costRecordSourceEntryIds 业务单据分录id集合
     * @return map key:业务单据分录id value：其余字段
     */
    public static Map<Long, Object[]> getCalCostRecordInfoByBizEntryId(Object costaccountId,
            Set<Long> costRecordSourceEntryIds) {
        QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, costRecordSourceEntryIds);
        filter.and("costaccount", QCP.equals, costaccountId);
        String selectField = "id,billnumber billno,entry.id as entryid,entry.seq seq,entry.bizbillentryid as srcbillentryid,entry.ecostcenter ecostcenter,storageorgunit,entry.noupdatecalfields noupdatecalfields";
        DataSet ds = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity", selectField,
                filter.toArray(), null);
        Map<Long, Object[]> map = Maps.newHashMapWithExpectedSize(10);
        for (Row row : ds) {
            Long srcbillentryid = row.getLong("srcbillentryid");
            map.putIfAbsent(srcbillentryid, new Object[] {row.getString("billno"), row.getLong("seq"),
                    row.getLong("id"), row.getLong("entryid"), row.getLong("ecostcenter"),
                    row.getLong("storageorgunit"), row.getString("noupdatecalfields")});
        }
        return map;
    }

    /**
     * 获取来源单据编号map
     *
     * @param factedOut 投入产出数据集
     * @return key:来源单据id value:单据编号
     */
    private static Map<String, String> getSrcBillnoMap(DataSet factedOut) {
        Map<String, String> srcBillnoMap = new HashMap<>(16);

        Set<Long> srcIdset = new HashSet<>(16);
        for (Row row : factedOut) {
            srcIdset.add(row.getLong("sourcebill"));
        }

        QFilter idQf = new QFilter("id", "in", srcIdset);
        DynamicObjectCollection mftManuins = QueryServiceHelper.query("im_mdc_mftmanuinbill", "id,billno",
                new QFilter[] {idQf});
        for (DynamicObject mftManuin : mftManuins) {
            srcBillnoMap.put(mftManuin.getString("id"), mftManuin.getString("billno"));
        }
        return srcBillnoMap;
    }

    /**
     * 根据来源分录id 获取来源单据分录行号
     *
     * @param factedOut 投入产出数据集
     * @return key:来源分录id value:分录行号
     */
    private static Map<String, Long> getSrcEntrySeqMap(DataSet factedOut) {
        Map<String, Long> srcEntrySeqMap = new HashMap<>(16);

        Set<Long> srcEntryIdset = new HashSet<>(16);
        for (Row row : factedOut) {
            srcEntryIdset.add(row.getLong("sourcebillentry"));
        }

        QFilter idQf = new QFilter("billentry.id", "in", srcEntryIdset);
        DynamicObjectCollection mftManuins = QueryServiceHelper.query("im_mdc_mftmanuinbill", "billentry.id id,billentry.seq seq",
                new QFilter[]{idQf});
        for (DynamicObject mftManuin : mftManuins) {
            srcEntrySeqMap.put(mftManuin.getString("id"), mftManuin.getLong("seq"));
        }
        return srcEntrySeqMap;
    }

    /**
     * Walks every difference entry row and splits its amount over the shares whose detail key
     * starts with the row's total key. Shares that are zero and keys that getDetailInfo cannot
     * parse are skipped. mapSign restarts at one for each difference row and numbers the maps
     * produced from it.
     */
    private static void setParams(DataSet unabsorbFee, Map<String, BigDecimal> rate, Set<Map<String, Object>> params,
            int amtprecision, Map<String, Map<String, Object>> invbillInfo) {
        Iterator<Row> it = unabsorbFee.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            String totalKey = unionField2Key(TOTAL_FIELDS, row);

            // 生成多条差异调整单的标识字段
            int mapSign = 0;

            // 本条成本调整单中所有的子项，以此获取尾差金额
            List<CostAdjustamt> subEntryRows = new ArrayList<>(10);

            for (Map.Entry<String, BigDecimal> detailRate : rate.entrySet()) {
                if (!detailRate.getKey().startsWith(totalKey)) {
                    continue;
                }
                // The share is read again by key, which gives the same value as
                // detailRate.getValue().
                BigDecimal subRate = rate.get(detailRate.getKey());
                if (subRate == null || BigDecimal.ZERO.compareTo(subRate) == 0) {
                    continue;
                }
                Map<String, Object> info = getDetailInfo(detailRate.getKey());
                if (info.size() == 0) {
                    continue;
                }

                Map<String, Object> param = new HashMap<>(16);

                getParam(param, row, info, subRate, amtprecision, invbillInfo, detailRate.getKey(), subEntryRows);
            }
            // 如果为空的时候，不用拆分，放一条单据头信息处理差异的地方就好
            if (subEntryRows.isEmpty()) {
                Map<String, Object> param = new HashMap<>(16);
                getParam(param, row, amtprecision);
                param.put("isupdatecost", false);
                // 生成多条差异调整单标识字段+1
                mapSign++;
                param.put("mapSign", mapSign);
                params.add(param);
                continue;
            }

            // After the tail correction, the split amounts add back to the row's full amount, and
            // splits that end up at zero are dropped.
            List<Map<String, Object>> passParams = checkCostAdjustamt(subEntryRows, row.getBigDecimal("amount"));
            for (Map<String, Object> param : passParams) {
                mapSign++;
                param.put("mapSign", mapSign);
                params.add(param);
            }
        }
    }

    /**
     * 暂时没有匹配到明细账的
     * 
     * @param param 参数
     * @param row 未吸收费用差异行
     * @param amtprecision 金额精度
     */
    private static void getParam(Map<String, Object> param, Row row, int amtprecision) {
        param.put("calorg", row.getLong("org"));
        param.put("costaccount", row.getLong("costaccount"));
        param.put("billtype", 920040553033394176L);
        param.put("biztype", "A");
        param.put("cstype", "bd_supplier");
        param.put("createtype", "Z");
        param.put("bizdate", DateUtils.getDayStartTime(row.getDate("enddate")));
        param.put("bookdate", DateUtils.getDayStartTime(row.getDate("enddate")));
        param.put("currency", row.getLong("currency")); // bd_currency
        param.put("billsrctype", "D");
        param.put("material", row.getLong("material"));
        param.put("mversion", row.getLong("bomversion"));
        param.put("assist", row.getLong("auxpty"));
        param.put("baseunit", row.getLong("baseunit"));
        param.put("invtype", 688884005529250816L);
        param.put("invstatus", 691928582720825344L);
        param.put("ownertype", "bos_org");

        param.put("costelement", row.getLong("element"));
        param.put("costsubelement", row.getLong("subelement"));

        // The full amount is rounded half-down to the currency precision, and the same value is
        // used for both adjustamt and ddiff_r.
        BigDecimal adjustamt = row.getBigDecimal("amount").setScale(amtprecision, BigDecimal.ROUND_HALF_DOWN);
        param.put("adjustamt", adjustamt);
        param.put("ddiff_r", adjustamt);

        param.put("invbizentityobject", "im_mdc_mftmanuinbill");
        param.put("srcbillnum", row.getString("billno"));
        param.put("srcentryseq", row.getLong("seq"));
        param.put("srcbillid", row.getLong("id"));
        param.put("srcbillentryid", row.getLong("entryid"));
        param.put("srcbizentityobject", "sca_unabsorbdiff");
        param.put("srcsys", "B");
    }

    /**
     * 处理尾差，返回调整金额不为零的子项参数
     *
     * @param entryRowParams 子项参数集合
     * @param totalAmount    本次调整单的总调整金额
     * @return 调整金额不为零的子项参数
     */
    private static List<Map<String, Object>> checkCostAdjustamt(List<CostAdjustamt> entryRowParams,
            BigDecimal totalAmount) {
        List<Map<String, Object>> passParams = new ArrayList<>(entryRowParams.size());
        if (entryRowParams.isEmpty()) {
            return passParams;
        }
        // Starting from the last row decides ties in favour of that row, because later comparisons
        // replace it only with a strictly larger amount.
        CostAdjustamt maxAmountRow = entryRowParams.get(entryRowParams.size() - 1);
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (CostAdjustamt row : entryRowParams) {
            if (row.getAdjustamt().compareTo(maxAmountRow.getAdjustamt()) > 0) {
                maxAmountRow = row;
            }
            sumAmount = sumAmount.add(row.getAdjustamt());
        }
        BigDecimal diffAmount = totalAmount.subtract(sumAmount);
        // 找出调整金额最大的一个，然后给他加上差额
        maxAmountRow.setAdjustamt(diffAmount.add(maxAmountRow.getAdjustamt()));
        // 处理后的调整金额写回子项参数
        // 同时返回只写入有调整金额的子项行的参数
        for (CostAdjustamt row : entryRowParams) {
            // The corrected amount is written back into both adjustamt and ddiff_r of the shared
            // parameter map, because that map is what gets sent.
            if (BigDecimal.ZERO.compareTo(row.getAdjustamt()) != 0) {
                row.getParam().put("adjustamt", row.getAdjustamt());
                row.getParam().put("ddiff_r", row.getAdjustamt());
                passParams.add(row.getParam());
            }
        }
        return passParams;
    }

    /**
     * 字段联合之后生成字符串key
     *
     * @param fields 逗号分隔的字段
     * @param row 数据行
     * @return 各字段值以分隔符拼接的key
     */
    private static String unionField2Key(String fields, Row row) {
        // A null column value is appended as the text "null", and each value is followed by a
        // separator, for example org 1, cost center 2 and cost object 3 give "1#2#3#".
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            sb.append(row.get(field)).append(SPILTSIGN);
        }
        return sb.toString();
    }

    /**
     * 获取生产入库单的库存组织
     *
     * @param sourceBill 明细key集合
     * @return key:生产入库单id value:库存组织
     */
    private static Map<Long, Long> getStorageOrg(Set<String> sourceBill) {
        Map<Long, Long> storageOrg = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(16);
        for (String bill : sourceBill) {
            String[] bls = bill.split(SPILTSIGN);
            if (bls.length != 9 || "0".equals(bls[7])) {
                // 数量应该是9，不然有的格式就不对
                // 排除来源单据为0的情况
                continue;
            }
            ids.add(Long.valueOf(bls[7]));
        }
        if (ids.size() == 0) {
            return storageOrg;
        }
        DynamicObjectCollection mftManu = QueryServiceHelper.query("im_mdc_mftmanuinbill", "id,org",
                new QFilter[] {new QFilter("id", QCP.in, ids)});

        for (DynamicObject manu : mftManu) {
            storageOrg.put(manu.getLong("id"), manu.getLong("org"));
        }
        return storageOrg;
    }

    /**
     * 解析rate中的key，获取仓库，库位，货主，批次，来源单据等字段
     *
     * @param detailRateKey 明细key
     * @return 解析结果，格式不对时为空
     */
    private static Map<String, Object> getDetailInfo(String detailRateKey) {
        Map<String, Object> result = new HashMap<>(4);
        String[] rateKeyInfos = detailRateKey.split(SPILTSIGN);
        // String.split drops trailing empty parts, so a key whose last value is empty splits into
        // eight parts and is rejected here.
        if (rateKeyInfos.length != 9) {
            return result;
        }
        result.put("warehouse", StringUtils.isEmpty(rateKeyInfos[3]) ? 0L : Long.parseLong(rateKeyInfos[3]));
        result.put("location", StringUtils.isEmpty(rateKeyInfos[4]) ? 0L : Long.parseLong(rateKeyInfos[4]));
        result.put("owner", StringUtils.isEmpty(rateKeyInfos[5]) ? 0L : Long.parseLong(rateKeyInfos[5]));
        result.put("lot", rateKeyInfos[6]);
        result.put("sourcebill", StringUtils.isEmpty(rateKeyInfos[7]) ? 0L : Long.parseLong(rateKeyInfos[7]));
        return result;
    }

    /**
     * 按明细比率拆分生成差异调整参数
     *
     * @param param 参数
     * @param row 未吸收费用差异行
     * @param info 明细信息
     * @param subRate 明细比率
     * @param amtprecision 金额精度
     * @param invbillInfo 成本记录信息
     * @param detailKey 明细key
     * @param subEntryRows 子项集合
     */
    private static void getParam(Map<String, Object> param, Row row, Map<String, Object> info, BigDecimal subRate,
            int amtprecision, Map<String, Map<String, Object>> invbillInfo, String detailKey,
            List<CostAdjustamt> subEntryRows) {
        param.put("calorg", row.getLong("org"));
        param.put("costaccount", row.getLong("costaccount"));
        param.put("billtype", 920040553033394176L);
        param.put("biztype", "A");
        param.put("cstype", "bd_supplier");
        param.put("createtype", "Z");
        param.put("bizdate", DateUtils.getDayStartTime(row.getDate("enddate")));
        param.put("bookdate", DateUtils.getDayStartTime(row.getDate("enddate")));
        param.put("currency", row.getLong("currency")); // bd_currency
        param.put("billsrctype", "D");
        param.put("material", row.getLong("material"));
        param.put("configuredcode", row.getLong("configuredcode"));
        param.put("tracknumber", row.getLong("tracknumber"));
        param.put("mversion", row.getLong("bomversion"));
        param.put("assist", row.getLong("auxpty"));
        param.put("baseunit", row.getLong("baseunit"));

        param.put("warehouse", info.get("warehouse"));
        param.put("location", info.get("location"));
        param.put("lot", info.get("lot"));
        param.put("invtype", 688884005529250816L);
        param.put("invstatus", 691928582720825344L);
        param.put("ownertype", "bos_org");
        param.put("owner", info.get("owner"));

        param.put("costelement", row.getLong("element"));
        param.put("costsubelement", row.getLong("subelement"));

        // The unrounded product is kept in the CostAdjustamt next to the rounded amount, for
        // example 1000 times 0.33333334 gives 333.33334000, which rounds to 333.33 at two
        // decimals.
        BigDecimal amount = row.getBigDecimal("amount").multiply(subRate);
        BigDecimal adjustamt = amount.setScale(amtprecision, BigDecimal.ROUND_HALF_DOWN);
        param.put("adjustamt", adjustamt);
        param.put("ddiff_r", adjustamt);
        // 创建子项实体引用，用于后期金额尾差处理
        CostAdjustamt adjust = new CostAdjustamt(amount, adjustamt, param, subRate, amtprecision);
        subEntryRows.add(adjust);
        // Only six cost-record fields are copied; the noupdatecalfields value stored by getRate is
        // not passed on.
        if (invbillInfo.containsKey(detailKey)) {
            // 存在来源去反向推成本记录
            Map<String, Object> srcInfomap = invbillInfo.get(detailKey);
            param.put("invbillnum", srcInfomap.get("invbillnum"));
            param.put("inventryseq", srcInfomap.get("inventryseq"));
            param.put("invbillentryid", srcInfomap.get("invbillentryid"));
            param.put("invbillid", srcInfomap.get("invbillid"));
            param.put("ecostcenter", srcInfomap.get("ecostcenter"));
            param.put("storageorgunit", srcInfomap.get("storageorgunit"));
        }

        param.put("invbizentityobject", "im_mdc_mftmanuinbill");
        param.put("srcbillnum", row.getString("billno"));
        // Split maps give the source entry seq plus one, while the unsplit map in the other
        // getParam gives the seq unchanged.
        param.put("srcentryseq", row.getLong("seq") + 1L);
        param.put("srcbillid", row.getLong("id"));
        param.put("srcbillentryid", row.getLong("entryid"));
        param.put("srcbizentityobject", "sca_unabsorbdiff");
        param.put("srcsys", "B");
    }

    /**
     * Per-instance cache from currency id to amount precision. It is filled only by
     * loadCurrencyAmtPrecision.
     */
    private Map<Long, Integer> currencyAmtPrecision = new HashMap<>();

    private Integer loadCurrencyAmtPrecision(Long currencyId){
        // A null or zero currency id returns the default without a query and without being cached.
        if(currencyId == null || Long.compare(0,currencyId) == 0){
            return DEFAULT_PRECISION;
        }
        if(!currencyAmtPrecision.containsKey(currencyId)){
            int amtprecision = DEFAULT_PRECISION;
            QFilter cur = new QFilter("id","=",currencyId);
            DynamicObject currency_amt = QueryServiceHelper.queryOne("bd_currency","amtprecision",new QFilter[]{cur});
            if(currency_amt != null){
                amtprecision = currency_amt.getInt("amtprecision");
            }
            // The result is cached even when the currency is not found and the default is used, so
            // a missing currency is queried only once per instance.
            currencyAmtPrecision.put(currencyId,amtprecision);
        }
        return currencyAmtPrecision.get(currencyId);
    }
}
