/*
 * Rebuilds in-process cost carryforward bills (sca_inproducebill) for one org, cost account and
 * period, optionally narrowed to a list of manufacturing orgs. importDataByHand deletes bills that
 * have no voucher number. It then reads period-end amounts from the calc-result's main and
 * unabsorbed entries, plus the bills left after deletion with their amounts negated. datasetDeal
 * sums the three sets per dimension key so that amounts already carried are offset, drops zero
 * totals and sorts the rows. generateInProduceBills builds and saves one audited bill per cost
 * object, and refreshProgress reports each of the six steps.
 */
package kd.macc.sca.algox.calc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.BillBaseEnum;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;

/**
 * @descriptions :在制成本结转单
 */
public class InProduceCostHelper {
    private static final Log logger = LogFactory.getLog(InProduceCostHelper.class);

    /**
     * Runs the six steps in a fixed order; a null manuorgId means no manufacturing-org filter is
     * applied. The deletion must come before step 4: otherwise the unvouchered bills would be read
     * back, negated and cancel the new amounts.
     */
    public static void importDataByHand(Long orgId, Long costaccountId, List<Long> manuorgId, Long periondId, String progressId) {

        refreshProgress(ResManager.loadKDString("删除未生成凭证的单据", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                1, 6, progressId);
        // 删除原有的
        deleteInProduceBills(orgId, costaccountId, manuorgId, periondId);

        refreshProgress(ResManager.loadKDString("获取本期的计算结果单-综合页签数据", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                2, 6, progressId);

        DataSet calcResultDs = getCalcResult(orgId, costaccountId, manuorgId, periondId);

        refreshProgress(ResManager.loadKDString("获取本期的计算结果单-未吸收页签数据", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                3, 6, progressId);
        DataSet calcUnabsorbDs = getCalcUnabsorbResult(orgId, costaccountId, manuorgId, periondId);

        refreshProgress(ResManager.loadKDString("获取本期未删除的数据", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                4, 6, progressId);
        // Only bills that survived deletion are read here, which normally means those with a
        // voucher number. Their amounts come back negated so that the sum in datasetDeal yields
        // what is still left to carry.
        DataSet existsInProduceDs = getExistsInProductResult(orgId, costaccountId, manuorgId, periondId);

        refreshProgress(ResManager.loadKDString("合并差异数据", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                5, 6, progressId);

        // Worked example: if the calc result gives 100 for a key and a kept bill already holds 60,
        // the rows are 100 and -60 and the sum is 40, so a new entry of 40 is made. If the bill
        // held 100, the sum is 0 and the row is filtered out.
        DataSet resultDs = datasetDeal(calcResultDs, calcUnabsorbDs, existsInProduceDs);
        refreshProgress(ResManager.loadKDString("生成在制成本结转单", "InProduceCostHelper_0", "macc-sca-algox", new Object[0]),
                6, 6, progressId);
        generateInProduceBills(resultDs);
    }

    /**
     * Moves the three query results and the element-detail table into one AlgoX job session. It
     * combines and aggregates them there and reads the final ordered DataSet back after the
     * commit.
     */
    private static DataSet datasetDeal(DataSet calcResultDs, DataSet calcUnabsorbDs, DataSet existsInProduceDs) {
        JobSession session = AlgoX.createSession("InProduceCostHelper");
        DataSetX calcResultDsX = session.fromInput(new DataSetInput(calcResultDs));
        DataSetX calcUnabsorbDsX = session.fromInput(new DataSetInput(calcUnabsorbDs));
        DataSetX existsInProduceDsX = session.fromInput(new DataSetInput(existsInProduceDs));
        DataSetX elementDsX = session.fromInput(new DataSetInput(getElementDs()));

        // The three inputs all expose the same aliased columns (org through difftype), which is
        // what lets them be combined with union.
        DataSetX resutlDsx = DataSetXHelper.union(calcResultDsX, calcUnabsorbDsX);
        resutlDsx = DataSetXHelper.union(resutlDsx, existsInProduceDsX);

        // The grouping key has thirteen dimensions. Unabsorbed rows carry the literal difftype
        // '4', so they are summed apart from main-tab rows of other diff types even when every
        // other key field matches.
        resutlDsx = resutlDsx.groupBy(new String[]{"org", "costaccount", "costobject", "material", "baseunit", "auxpty",
                "currency", "costcenter", "manuorg", "period", "element", "subelement", "difftype"}).sum("amount");
        // 等于0的不计算单据
        resutlDsx = resutlDsx.filter("amount!=0");
        // Looks up elementnum and subelementnum by subelement, only for sorting. A left join keeps
        // rows whose subelement is absent from cad_elementdetail, with null numbers.
        resutlDsx = resutlDsx.leftJoin(elementDsX).on("subelement", "subelement")
                .select(resutlDsx.getRowMeta().getFieldNames(), new String[]{"elementnum", "subelementnum"});
        // Sorting by cost object first keeps each bill's rows together, and the later keys fix the
        // order in which entries are added to each bill.
        resutlDsx = resutlDsx.orderBy(new String[]{"costobject", "difftype", "elementnum", "subelementnum"});
        DataSetOutput resultSet = new DataSetOutput(resutlDsx.getRowMeta());
        resutlDsx.output(resultSet);
        try {
            long start = System.currentTimeMillis();
            // Waits up to 20 minutes for the job; any failure is logged and rethrown, so
            // importDataByHand stops before any bill is generated.
            session.commit(20, TimeUnit.MINUTES);
            logger.info("差异对账报表耗时：{}", System.currentTimeMillis() - start);
        } catch (Exception e) {
            logger.error("差异对账报表出错：", e);
            throw e;
        }
        return session.readDataSet(resultSet.getId());
    }

    public static DataSet getElementDs() {
        // Unfiltered query over every element-detail row; it supplies only the numbers used for
        // ordering in datasetDeal.
        return QueryServiceHelper.queryDataSet("cad_elementdetail","cad_elementdetail","subelement,subelement.number subelementnum, element,element.number elementnum",null,null);
    }
    /**
     * Deletes only bills in scope whose vouchernum is a single space or empty, so bills already
     * tied to a voucher stay and later act as offsets.
     */
    private static void deleteInProduceBills(Long orgId, Long costaccountId, List<Long> manuorgId, Long periondId) {
        // 2.1 组织、成本核算维度、生产组织（多）、期间、没有凭证号的
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        if (manuorgId != null) {
            filter.and("manuorg", "in", manuorgId);
        }
        filter.and("period", "=", periondId);
        filter.and("vouchernum", "in", new String[]{" ", ""});
        DataSet resultDs = QueryServiceHelper.queryDataSet("queryExistInProduceBills", "sca_inproducebill",
                "id", filter.toArray(), null);
        List<Long> ids = new ArrayList<>();
        // Iterating consumes the DataSet; the ids are collected first so that deletion can be
        // batched.
        for (Row row : resultDs) {
            ids.add(row.getLong("id"));
        }
        //  删除原有单据
        long start = System.currentTimeMillis();
        logger.info("在制成本结转单-需要删除的单据数量：{}", ids.size());
        if (!ids.isEmpty()) {
            // Deletes in batches of at most 10000 ids; for example 25000 ids lead to three delete
            // calls of 10000, 10000 and 5000.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(ids), 10000);//超过10000 拆分处理进行删除
            for (List<Long> list : splitLists) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sca_inproducebill"), list.toArray());
            }
        }
        logger.info("在制成本结转单-删除单据耗时：{}", System.currentTimeMillis() - start);
    }

    /**
     * 3. 获取本期的计算结果单-综合页签
     */
    private static DataSet getCalcResult(Long orgId, Long costaccountId,
                                         List<Long> manuorgId, Long periondId) {
        // Filters manufacturing org through costobject.manuorg, because calc-result rows take
        // their manuorg from the cost object. Only entries with datatype 2, product type C and a
        // non-zero period-end amount are read.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periondId);
        if (manuorgId != null) {
            filter.and("costobject.manuorg", "in", manuorgId);
        }
        filter.and("entryentity.datatype", "=", "2");
        filter.and("entryentity.producttype", "=", "C");
        // 期末金额不等于0的行
        filter.and("entryentity.pdendamount", "!=", BigDecimal.ZERO);

        return QueryServiceHelper.queryDataSet("queryCostResultBills_fistpage", "sca_calcresult",
                getCalResultQueryFileName(), filter.toArray(), null);
    }

    /**
     * 4. 获取本期的计算结果单-未吸收页签
     */
    private static DataSet getCalcUnabsorbResult(Long orgId, Long costaccountId, List<Long> manuorgId, Long periondId) {
        // Same scope as the main tab, but reads unabsorbed entries with mfgtype 1, product type C
        // and a non-zero mfgpdendamt, aliased to the shared column names.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periondId);
        if (manuorgId != null) {
            filter.and("costobject.manuorg", "in", manuorgId);
        }
        filter.and("unabsorbentry.mfgprotype", "=", "C");
        // 期末金额不等于0的行
        filter.and("unabsorbentry.mfgpdendamt", "!=", BigDecimal.ZERO);
        filter.and("unabsorbentry.mfgtype", "=", "1");
        return QueryServiceHelper.queryDataSet("queryCostResultBills_unabsorb", "sca_calcresult",
                getUnAbsorbQueryFieldName(), filter.toArray(), null);
    }

    /**
     * 5. 获取本期未删除的数据
     */
    private static DataSet getExistsInProductResult(Long orgId, Long costaccountId,
                                                    List<Long> manuorgId, Long periondId) {

        // 组织、成本核算维度、生产组织（多）、期间
        QFilter filter = new QFilter("org", "=", orgId);
        // No vouchernum filter is applied; it relies on deleteInProduceBills having already
        // removed the unvouchered bills.
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periondId);
        if (manuorgId != null) {
            filter.and("manuorg", "in", manuorgId);
        }
        DataSet ds = QueryServiceHelper.queryDataSet("queryExistInProduceBills", "sca_inproducebill",
                getExistInProduceName(), filter.toArray(), null);
        // Replaces the amount column with its negation under the same name; the other columns keep
        // their names and order.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("amount");
        fieldNames.add("-amount as amount");
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 6. 生成新的在制成本结转单
     */
    private static void generateInProduceBills(DataSet generateBillDataSet) {
        // With nothing to carry, no bill numbers are requested and nothing is saved.
        if (generateBillDataSet == null || generateBillDataSet.isEmpty()) {
            return;
        }
        // 待生成的单据条数
        int count = generateBillDataSet.copy().count("costobject", true);
        if (count == 0) {
            return;
        }
        logger.info("在制成本结转单-成本核算对象数量：{}", count);
        // 生成对应数量的单据编号
        String[] billNos = CodeRuleServiceHelper.getBatchNumber("sca_inproducebill",
                BusinessDataServiceHelper.newDynamicObject("sca_inproducebill"), "", count);
        // 记录下成本对象 以及对应填充的单据
        Map<Long, DynamicObject> resultBillsMap = new HashMap<>(count);
        // 单据号使用的数量
        int useCount = 0;
        while (generateBillDataSet.hasNext()) {
            Row row = generateBillDataSet.next();
            Long costobject = row.getLong("costobject");// 成本对象
            // Rows without a cost object are skipped and produce no bill.
            if (CadEmptyUtils.isEmpty(costobject)) {
                continue;
            }
            DynamicObject bill = null;
            // 是否存在结果单
            boolean isExist = resultBillsMap.containsKey(costobject);
            // The first row seen for a cost object creates the bill header from that row's values;
            // later rows for the same cost object only add entries.
            if (isExist) {
                bill = resultBillsMap.get(costobject);
            } else {
                bill = BusinessDataServiceHelper.newDynamicObject("sca_inproducebill");
            }
            if (bill == null) {
                continue;
            }
            if (!isExist) {
                // id，期间，组织，成本核算维度，成本核算对象，成本中心，生产组织，核算币别，单据编号，物料，辅助属性，单位，单据状态
                // 创建人，创建时间，修改人，修改时间，审核人，审核时间
                bill.set("id", ID.genLongId());
                bill.set("period", row.getLong("period"));
                bill.set("org", row.getLong("org"));
                bill.set("costaccount", row.getLong("costaccount"));
                bill.set("costobject", costobject);
                bill.set("costcenter", row.getLong("costcenter"));
                bill.set("manuorg", row.getLong("manuorg"));
                bill.set("currency", row.getLong("currency"));
                // useCount rises once per new cost object, so it stays below the number of bill
                // numbers fetched.
                bill.set("billno", billNos[useCount]);
                bill.set("material", row.getLong("material"));
                bill.set("auxpty", row.getLong("auxpty"));
                bill.set("unit", row.getLong("baseunit"));
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                Date date = TimeServiceHelper.now();
                // Bills are created already audited, with the current user and time as creator,
                // modifier and auditor.
                bill.set("billstatus", BillBaseEnum.BILL_STATUS_AUDITED.getValue());
                bill.set("creator", userId);
                bill.set("createtime", date);
                bill.set("modifier", userId);
                bill.set("modifytime", date);
                bill.set("auditor", userId);
                bill.set("auditdate", date);
                bill.set("sumamount", BigDecimal.ZERO);
                useCount++;
            }
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            DynamicObject billEntryRow = entryEntity.addNew();
            billEntryRow.set("element", row.getLong("element"));
            billEntryRow.set("subelement", row.getLong("subelement"));
            // A null amount is stored as zero, so the running total never meets a null.
            billEntryRow.set("amount", BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal("amount")));
            billEntryRow.set("difftype", row.getString("difftype"));
            // sumamount accumulates every entry amount, for example entries of 40 and -15 give 25.
            bill.set("sumamount", bill.getBigDecimal("sumamount").add(billEntryRow.getBigDecimal("amount")));
            // 父单据
            resultBillsMap.put(costobject, bill);
        }
        if (!CadEmptyUtils.isEmpty(resultBillsMap)) {
            long start = System.currentTimeMillis();
            // All bills built from the dataset are saved in a single call.
            SaveServiceHelper.save(resultBillsMap.values().toArray(new DynamicObject[0]));
            logger.info("在制成本结转单-保存单据数：{}，耗时：{}", resultBillsMap.size(), System.currentTimeMillis() - start);
        }

    }

    private static String getCalResultQueryFileName() {
        return "org,costaccount,costobject,costobject.material material,costobject.material.baseunit baseunit,costobject.auxpty auxpty,currency,costcenter,costobject.manuorg as manuorg,period,entryentity.element as element,entryentity.subelement as subelement,entryentity.pdendamount as amount,entryentity.difftype as difftype";
    }

    private static String getUnAbsorbQueryFieldName() {
        return "org,costaccount,costobject,costobject.material material,costobject.material.baseunit baseunit,costobject.auxpty auxpty,currency,costcenter,costobject.manuorg as manuorg,period,unabsorbentry.mfgelement as element,unabsorbentry.mfgsubelement as subelement,unabsorbentry.mfgpdendamt as amount,'4' as difftype";
    }

    private static String getExistInProduceName() {
        return "org,costaccount,costobject,costobject.material material,costobject.material.baseunit baseunit,costobject.auxpty auxpty,currency,costcenter,manuorg,period,entryentity.element as element,entryentity.subelement as subelement,entryentity.amount as amount,entryentity.difftype as difftype";
    }

    /**
     * 刷新进度条
     *
     * @param opContent     操作内容
     * @param nowComplete   进度
     * @param total         总数
     * @param progressKeyId 进度条id
     */
    private static void refreshProgress(String opContent, int nowComplete, int total, String progressKeyId) {
        // Does nothing when no progress parameter is registered for the key, so callers can pass
        // an unknown id.
        ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressKeyId);
        if (paramDto == null) {
            return;
        }
        paramDto.setOpContent(opContent);
        paramDto.setComplete(nowComplete);
        // total is only overwritten when CadEmptyUtils does not treat it as empty; otherwise the
        // stored total is kept.
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractPlannedAction_0", "macc-cad-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // 操作结束时
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressKeyId, paramDto);
    }

}
