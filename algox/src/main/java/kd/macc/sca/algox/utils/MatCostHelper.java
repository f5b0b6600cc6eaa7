/*
 * Builds standard-cost data for cost calculation from calculated standard-cost results, purchase
 * prices, per-material cost records and cost-accounting records. getStdCost joins finished-output
 * quantities to the standard-cost results valid on each row's date and expands them into grouped
 * standard quantity and cost rows per cost object. Before that, dealPurPricesMat decides which
 * material keys take purchase prices instead of calculated results. The getMatCostInfo overloads
 * and getMatCostInfo2 fetch a material's cost breakdown by date or date window, falling back to
 * cad_matcostinfo, while the set-based overloads return breakdowns keyed by record id. Every
 * method is static and no state is kept between calls.
 */
package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 成品主物料有效期所对应的标准成本计算结果
 *
 */
public class MatCostHelper {

    /**
     * Initial capacity for most of the hash sets and maps below; it is only a sizing hint and
     * never limits how many entries they hold.
     */
    private static final int MAP_INITIAL_CAPACITY = 16;

    public static DataSet getStdCost(CalcDataArgs args) {
        // Trace name passed to the finished-output query only; the standard-cost and
        // purchase-price queries pass their own literal names.
        String alokey = "kd.macc.sca.algox.utils.MatCostHelper.getStdCost";
        // 完工数量
        QFilter commonFilter = FinishCalcHelper.getOrgAndCostCenterFilter(args);

        // 生产日期小于等于结束日期
        commonFilter.and(new QFilter("bookdate", "<=", args.getEndDate()));
        // 生产日期>=计算开始日期
        commonFilter.and(new QFilter("bookdate", ">=", args.getStartDate()));
        // 成本对象过滤
        QFilter costObjectFilter = new QFilter("entryentity.costobject", "in", args.getCostObjects());

        // Only finished-output bills whose billstatus is the literal "C" and whose appnum is "sca"
        // are read, on top of the org, cost-center, book-date window and cost-object filters built
        // above.
        QFilter billstatus = new QFilter("billstatus", "=", "C");
        QFilter appNumQf = new QFilter("appnum", "=", "sca");
        // The account id is turned into a string and parsed, so it works whatever numeric or
        // string type getCostAcctId returns; parsing fails if that text is not a whole number.
        Long costAccountId = Long.valueOf(String.valueOf(args.getCostAcctId()));
        // Decides how matversionid is filled: the cost object's BOM version id when versions are
        // used, otherwise the constant 0, so the join at the end then matches only standard-cost
        // rows whose matverId is 0.
        boolean isUseMatVer = CostTypeHelper.isUseMatVer(costAccountId);
        // 完工条目需要包含物料相关属性
        String selectFields = Long.valueOf(args.getOrgId()
                .toString()) + " orgid,costcenter.masterid costcenterid," + Long.valueOf(args.getCostAcctId()
                .toString()) + " costaccountid," + Long.valueOf(args.getPeriodId()
                .toString()) + " periodid,entryentity.costobject.id costobjectid,entryentity.costobject.material" +
                ".masterid materialid,entryentity.costobject.bomversion.id matversionid,entryentity.costobject.auxpty"
                + ".id auxptyid,entryentity.qty qty,srcauditdate bizdate";
        // The second select string differs from the first only in emitting "0 matversionid";
        // orgid, costaccountid and periodid are constants written into both strings from args, so
        // every finished row carries the current org, account and period.
        if (!isUseMatVer) {
            selectFields = Long.valueOf(args.getOrgId()
                    .toString()) + " orgid,costcenter.masterid costcenterid," + Long.valueOf(args.getCostAcctId()
                    .toString()) + " costaccountid," + Long.valueOf(args.getPeriodId()
                    .toString()) + " periodid,entryentity.costobject.id costobjectid,entryentity.costobject" +
                    ".material" + ".masterid materialid,0 matversionid,entryentity.costobject.auxpty" + ".id auxptyid," +
                    "entryentity.qty qty,srcauditdate bizdate";
        }
        // One row per finished-output entry: cost object, its material master id, version,
        // auxiliary property, the entry quantity and the source audit date as bizdate, which later
        // picks the standard cost valid on that day.
        DataSet finishInputQty = QueryServiceHelper.queryDataSet(alokey, "cad_factnedoutputbill", selectFields,
                new QFilter[]{commonFilter, costObjectFilter, billstatus, appNumQf}, null);

        // 查询成本类型
        DynamicObject costaccountInfo = BusinessDataServiceHelper.loadSingle(args.getCostAcctId(),
                "cal_bd_costaccount");
        // The cost type is found through the cost account, and filters use the cost type's
        // masterid, so standard-cost rows recorded against any version of that cost type match.
        DynamicObject costTypeInfo = BusinessDataServiceHelper.loadSingle(costaccountInfo.getLong("costtype" +
                        ".masterid"),
                "cad_costtype");
        // costtypeFilter, calcTypeFilter and stdIsMainDataFilter are shared with dealPurPricesMat,
        // so the excluded ids it collects come from the same set of results the main query reads.
        QFilter costtypeFilter = new QFilter("costtype", "=", costTypeInfo.getLong("masterid"));
        // Only result entries whose datatype is "2", "3" or "4" are read; the two branches built
        // later split them again by these codes.
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "3", "4"});
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);// 获取成品主物料版本成本数据

        // 采购价格不考虑有效性，都是当前最新，需要针对采购价格进行单独处理
        Set<Long> notInCalcIds = new HashSet<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        Set<Long> purPricesIds = new HashSet<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        // Must run before calcIdFilter is built, because it fills notInCalcIds (calculated results
        // to drop) and purPricesIds (purchase prices to use in their place) for material keys that
        // appear in cad_bomsetting.
        dealPurPricesMat(notInCalcIds, purPricesIds, costtypeFilter, calcTypeFilter, stdIsMainDataFilter);
        // 非采购价格
        QFilter calcIdFilter = new QFilter("id", "not in", notInCalcIds);

        // 求出所有标准成本
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.business.check"
                        + ".ProductStdCostCheckAction.getCalcCostObjectDataSet",
                "cad_calceffectiveresult", "material.masterid matid,matvers.id matverId,auxproperty.id "
                        + "auxptyId,entryentity.submaterial.id "
                        + "submatid,entryentity.submatvers.id "
                        + "submatverId,entryentity.subauxproperty.id subauxptyId,effectdate,expdate,"
                        + "entryentity.resource.id resourceid,entryentity.calcbasis calcbasis,entryentity.element"
                        + ".masterid elementid,"
                        + "entryentity.subelement.masterid subelementid,entryentity.subelement.type "
                        + "subelementtype,"
                        + "entryentity.qty subqty,entryentity.stdprice stdprice,entryentity.datatype "
                        + "calcdatatype,0 ispurprice",
                new QFilter[]{costtypeFilter, calcTypeFilter, stdIsMainDataFilter, calcIdFilter}, null);


        // 查询采购价格数据
        QFilter purPriceIdFilter = new QFilter("id", "in", purPricesIds);
        // Purchase-price rows are shaped to match the calculated rows column for column so the
        // union below can stack them: the parent key carries matverId and auxptyId 0, subqty is 1,
        // both dates are createtime, and ispurprice is 1 so the date filter later lets them
        // through whatever the business date.
        DataSet purPriceDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.business.check"
                        + ".ProductStdCostCheckAction.getPurpriceDataSet",
                "cad_purprices", "material.masterid matid,0 "
                        + "matverId,0 "
                        + "auxptyId,material.masterid submatid,matversion.id "
                        + "submatverId,auxpty.id "
                        + "subauxptyId,createtime effectdate,createtime "
                        +
                        "expdate,0 "
                        + "resourceid,'' calcbasis,entryentity.element"
                        +
                        ".masterid elementid,"
                        + "entryentity.subelement.masterid subelementid,entryentity.subelement.type "
                        + "subelementtype,"
                        + "1 subqty,entryentity.price stdprice,'' calcdatatype,1 ispurprice",
                new QFilter[]{purPriceIdFilter}, null);
        // Null version and auxiliary ids become 0 so they equal the 0 values used on the
        // finished-output side in the join; copy() materializes the result before the union.
        DataSet purPDataSet = purPriceDataSet.select(
                "matid,case when matverId is null then 0 else matverId end matverId,case when auxptyId is null then 0 else auxptyId end auxptyId,submatid,case when submatverId is null then 0 else submatverId end submatverId,case when subauxptyId is null then 0 else subauxptyId end subauxptyId,effectdate,expdate,resourceid,calcbasis,elementid, "
                        + "subelementid,subelementtype,subqty,stdprice,calcdatatype,ispurprice").copy();
        // union stacks rows by position, so both selects must keep the same column order: matid
        // through ispurprice.
        calcDataSet = calcDataSet.union(purPDataSet);

        // 关联取值
        JoinDataSet joinDataSet = finishInputQty.join(calcDataSet, JoinType.LEFT);
        // A finished row matches a standard-cost row only when material, version and auxiliary
        // property are all equal; with the LEFT join, finished rows with no match are still kept.
        joinDataSet.on("materialid", "matid");
        joinDataSet.on("matversionid", "matverId");
        joinDataSet.on("auxptyid", "auxptyId");
        // Takes the finished-row fields from the left side and the cost fields from the right. The
        // next select multiplies per-unit figures by the finished quantity: qty 10 with subqty 2
        // and stdprice 3.5 gives stdqty 20 and stdcost 35. Its where clause keeps only rows whose
        // validity window contains bizdate, plus every purchase-price row.
        DataSet calcAllDataSet = joinDataSet
                .select(new String[]{"orgid","costaccountid", "periodid", "costcenterid", "costobjectid", "qty",
                        "bizdate"}, new String[]{"matid","matverId", "auxptyId", "submatid", "submatverId",
                        "subauxptyId", "effectdate", "expdate", "resourceid", "calcbasis", "elementid", "subelementid",
                        "subelementtype", "subqty", "stdprice", "calcdatatype","ispurprice"})
                .finish();

        // 统计出标准成本字段
        calcAllDataSet = calcAllDataSet.select(
                "orgid,costaccountid,periodid,costcenterid,costobjectid,matid materialid,matverId "
                        + "matversionid, auxptyId "
                        + "auxptyid,bizdate,effectdate,expdate, submatid,submatverId,subauxptyId,resourceid,"
                        + "calcbasis,elementid,subelementid,subelementtype,qty*subqty stdqty,qty*stdprice "
                        + "stdcost,calcdatatype,ispurprice").where(
                " (expdate >= bizdate and effectdate <= bizdate) or ispurprice =1");

        // 标准成本人工制造费用
        DataSet stdCostSubData = calcAllDataSet
                .select(
                        "orgid,costaccountid,periodid,costcenterid,costobjectid,submatid materialid,submatverId "
                                + "matversionid,"
                                +
                                "subauxptyId "
                                + "auxptyid,resourceid,case when resourceid == 0 then '' else calcdatatype end "
                                + "costlevel,calcbasis,elementid,subelementid,subelementtype,stdqty,stdcost,'3' "
                                +
                                "caltype,"
                                + "case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' "
                                + "end "
                                + " "
                                + "difftype,"
                                + "'2' "
                                + "datatype,"
                                + "calcdatatype,"
                                + "                                       "
                                + "0 pdstartqty,"
                                + "0 pdstartamount,"
                                + "0 pdcurrqty,"
                                + "0 pdcurramount,"
                                + "0 pdcompqty,"
                                + "0 pdcompanount,"
                                + "0 pdendqty,"
                                + "0 pdendamount,"
                                + "0 diff,"
                                + "0 totalqty,"
                                + "0 totalamount,"
                                + "0 totalstdqty,"
                                + "0 totalstdamount,"
                                + "ispurprice")
                .where(" (calcdatatype = '2' or calcdatatype = '3') or ispurprice =1");

        // 标准成本组成
        DataSet stdCostCompData = calcAllDataSet
                .select(
                        "orgid,costaccountid,periodid,costcenterid,costobjectid,submatid materialid,submatverId "
                                + "matversionid,"
                                +
                                "subauxptyId "
                                + "auxptyid,resourceid,'' costlevel,calcbasis,elementid,subelementid,"
                                + "subelementtype,stdqty,stdcost,'3' caltype,"
                                + "case when subelementtype == '001' OR subelementtype == '002' then '1' else '2' "
                                + "end "
                                + " "
                                + "difftype,"
                                + "'1' "
                                + "datatype,"
                                + "calcdatatype,"
                                + "                                       "
                                + "0 pdstartqty,"
                                + "0 pdstartamount,"
                                + "0 pdcurrqty,"
                                + "0 pdcurramount,"
                                + "0 pdcompqty,"
                                + "0 pdcompanount,"
                                + "0 pdendqty,"
                                + "0 pdendamount,"
                                + "0 diff,"
                                + "0 totalqty,"
                                + "0 totalamount,"
                                + "0 totalstdqty,"
                                + "0 totalstdamount,"
                                + "ispurprice")
                .where(" (calcdatatype = '2' or calcdatatype = '4') or ispurprice =1");

        // 合并分摊人工、制造费用和标准成本组成
        DataSet stdCostAllDataSet = stdCostSubData.union(stdCostCompData);

        // 分组汇总
        GroupbyDataSet groupDataSet = stdCostAllDataSet
                .groupBy(new String[]{"orgid", "costaccountid", "periodid", "costcenterid", "costobjectid",
                        "materialid", "matversionid", "auxptyid", "resourceid", "costlevel", "calcbasis",
                        "elementid","subelementid", "difftype", "caltype", "datatype"});
        // The two branches above copy the same rows into two outputs. Datatype '2' rows take
        // entries of calcdatatype "2" or "3" and set costlevel to calcdatatype unless resourceid
        // is 0. Datatype '1' rows take "2" or "4" with an empty costlevel. Purchase-price rows go
        // into both. In both, difftype is '1' for subelementtype "001" or "002" and '2' otherwise.
        // Grouping keys include datatype, so the two branches never merge.
        groupDataSet.sum("pdstartqty");
        groupDataSet.sum("pdstartamount");
        groupDataSet.sum("pdcurrqty");
        groupDataSet.sum("pdcurramount");
        groupDataSet.sum("pdcompqty");
        groupDataSet.sum("pdcompanount");
        groupDataSet.sum("pdendqty");
        // All the pd* and total* columns are the constant 0 in both branches, so these sums stay
        // 0; they exist so the output has the columns its consumers read.
        groupDataSet.sum("pdendamount");
        groupDataSet.sum("diff");
        groupDataSet.sum("totalqty");
        groupDataSet.sum("totalamount");
        groupDataSet.sum("totalstdqty");
        groupDataSet.sum("totalstdamount");
        // Only these two sums carry real values: finished rows of qty 10 and 5 sharing one
        // sub-entry with subqty 2 group to a stdqty of 30.
        groupDataSet.sum("stdqty");
        groupDataSet.sum("stdcost");

        // After groupBy only the key columns and the summed columns remain, so calcdatatype,
        // subelementtype and ispurprice are not available here; costupdatediffamt is added as the
        // constant 0.
        String seleFields = "orgid, costaccountid, costobjectid, costcenterid, "
                + "periodid, resourceid,costlevel,"
                + "calcbasis,elementid, "
                + "subelementid, materialid, auxptyid, matversionid, "
                + "datatype, difftype, caltype, stdqty, stdcost, pdstartqty, "
                + "pdstartamount, pdcurrqty, pdcurramount, pdcompqty, pdcompanount, "
                + "pdendqty, pdendamount, diff, totalqty, totalamount, "
                + "totalstdqty, totalstdamount,0 costupdatediffamt";
        return groupDataSet.finish().select(seleFields);

    }

    /**
     * 区分采购价格物料：收集需排除的标准成本计算结果id和需使用的采购价格id
     */
    private static void dealPurPricesMat(Set<Long> notInCalcIds, Set<Long> purPricesIds, QFilter costtypeFilter, QFilter calcTypeFilter, QFilter stdIsMainDataFilter) {
        // purPricesSet holds "material-version-aux" keys from BOM settings, and purPriceMats holds
        // their material ids to narrow the two lookups below.
        Set<String> purPricesSet = new HashSet<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        Set<Long> purPriceMats = new HashSet<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        // Only BOM settings of this cost type whose isdowncalc is false mark a material key as
        // priced by purchase price.
        QFilter isDownQf = new QFilter("isdowncalc", "=", Boolean.FALSE);
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
                "material.masterid matid,bomversion.id matverId,auxprop.id auxptyId",
                new QFilter[]{costtypeFilter, isDownQf});
        for (DynamicObject bomSetting : bomSettings) {
            purPriceMats.add(bomSetting.getLong("matid"));
            // Empty ids become "0", so a setting for material 100 with no version or auxiliary
            // property yields "100-0-0". The calc-result and purchase-price loops build keys the
            // same way, so they match on that exact text.
            String key = getNotNullField(bomSetting.getString("matid")) + "-"
                    + getNotNullField(bomSetting.getString("matverId")) + "-"
                    + getNotNullField(bomSetting.getString("auxptyId"));
            purPricesSet.add(key);
        }
        // Narrows both lookups by material alone; the exact version and auxiliary match is checked
        // in each loop through the key.
        QFilter matQf = new QFilter("material", "in", purPriceMats);
        // Uses the same cost type, datatype and main-data filters as the main standard-cost query,
        // so every id collected here is one that query would otherwise have returned.
        DynamicObjectCollection calcResults = QueryServiceHelper.query("cad_calceffectiveresult",
                "id,material.masterid matid,matvers.id matverId,auxproperty.id auxptyId",
                new QFilter[]{costtypeFilter, calcTypeFilter, stdIsMainDataFilter, matQf});
        for (DynamicObject calc : calcResults) {
            String key = getNotNullField(calc.getString("matid")) + "-"
                    + getNotNullField(calc.getString("matverId")) + "-"
                    + getNotNullField(calc.getString("auxptyId"));
            // A calculated result whose key matches a BOM setting is excluded from the main query,
            // so the purchase price replaces it rather than being added next to it.
            if (purPricesSet.contains(key)) {
                notInCalcIds.add(calc.getLong("id"));
            }
        }
        // Purchase prices are filtered by cost type and material only, with no validity date, so
        // every matching price record of that cost type is used.
        DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_purprices",
                "id,material.masterid matid,matversion.id matverId,auxpty.id auxptyId",
                new QFilter[]{costtypeFilter, matQf});
        for (DynamicObject purPrice : purPrices) {
            String key = getNotNullField(purPrice.getString("matid")) + "-"
                    + getNotNullField(purPrice.getString("matverId")) + "-"
                    + getNotNullField(purPrice.getString("auxptyId"));
            // Purchase prices for a material of a listed id but a different version or auxiliary
            // property do not match the key and are left out.
            if (purPricesSet.contains(key)) {
                purPricesIds.add(purPrice.getLong("id"));
            }
        }
    }

    private static String getNotNullField(String str) {
        // Maps empty ids to "0" so missing versions or properties form the same key segment as an
        // explicit 0.
        return CadEmptyUtils.isEmpty(str) ? "0" : str;
    }

    /**
     * 获取物料当前标准成本
     */
    public static BigDecimal getMatStdPrice(Long typeId) {
        // 获取当前标准成本
        BigDecimal stdPrice = BigDecimal.ZERO;
        // A missing id yields zero rather than an error.
        if (CadEmptyUtils.isEmpty(typeId)) {
            return stdPrice;
        }

        DynamicObjectCollection matCostInfos = new DynamicObjectCollection();
        QFilter filter = new QFilter("id", "=", typeId);
        // The id is looked up first as a calculated result, summing entries of datatype "1". Only
        // when no such result exists is it tried as a cad_matcostinfo record, summing every
        // standardcost entry.
        if (QueryServiceHelper.exists("cad_calceffectiveresult", typeId)) {
            QFilter typeFilter = new QFilter("entryentity.datatype", "=", "1");
            matCostInfos = QueryServiceHelper.query("cad_calceffectiveresult",
                    "id,entryentity" + ".qty qty,entryentity.stdprice stdprice", new QFilter[]{filter, typeFilter});
        } else if (QueryServiceHelper.exists("cad_matcostinfo", typeId)) {
            matCostInfos = QueryServiceHelper.query("cad_matcostinfo", "id,entryentity.standardcost stdprice",
                    new QFilter[]{filter});
        }
        // If the id exists in neither entity, or no entries match, the price stays zero.
        if (CadEmptyUtils.isEmpty(matCostInfos)) {
            return stdPrice;
        }
        // The query returns one row per matching entry, so the price is the total over entries:
        // entries of 2.5 and 1.5 give 4.0.
        for (DynamicObject matcCost : matCostInfos) {
            stdPrice = stdPrice.add(matcCost.getBigDecimal("stdprice"));
        }
        return stdPrice;
    }

    public static DynamicObjectCollection getMatCostInfo(String costtypeid, String materialid, String matverid,
                                                         String auxptyid, Date bizDate) {
        // Same lookup with the cad_matcostinfo fallback turned on.
        return getMatCostInfo(costtypeid, materialid, matverid, auxptyid, bizDate, true);
    }

    /**
     * 获取半成品标准成本数据
     */
    public static DynamicObjectCollection getMatCostInfo(String costtypeid, String materialid, String matverid,
                                                         String auxptyid, Date bizDate, boolean hasMatCostInfo) {
        // Returns null, not an empty collection, when material or cost type is missing; the result
        // is null as well whenever nothing is found.
        if (CadEmptyUtils.isEmpty(materialid) || CadEmptyUtils.isEmpty(costtypeid)) {
            return null;
        }
        // 由于标准成本有可能改变，因此需要根据业务日期来，取业务日期所在的标准成本。业务日期为空时取默认失效日期的数据。
        QFilter filter = new QFilter("costtype", "=", Long.valueOf(costtypeid));
        // Only result entries of datatype "2" or "3" count. Auxiliary property and version narrow
        // the search only when given, so an empty value matches records with any value.
        filter.and(new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3")));
        filter.and(new QFilter("material", "=", Long.valueOf(materialid)));
        if (StringUtils.isNotEmpty(auxptyid)) {
            filter.and(new QFilter("auxproperty", "=", Long.valueOf(auxptyid)));
        }
        if (StringUtils.isNotEmpty(matverid)) {
            filter.and(new QFilter("matvers", "=", Long.valueOf(matverid)));
        }
        QFilter bizDateFilter = null;
        // Without a business date, only records whose expiry equals the default expiry date from
        // TimeUtils are taken. With a date, the record's effective-to-expiry range must contain
        // it, inclusive at both ends.
        if (bizDate == null) {
            bizDateFilter = new QFilter("expdate", "=", TimeUtils.getDeFaultExpDate());
        } else {
            bizDateFilter = new QFilter("effectdate", "<=", bizDate);
            bizDateFilter.and(new QFilter("expdate", ">=", bizDate));
        }
        DynamicObjectCollection matCostInfoIds = QueryServiceHelper.query("cad_calceffectiveresult", "id",
                new QFilter[]{filter, bizDateFilter});
        DynamicObjectCollection matCostInfos = null;
        // Only the first returned id is used; the id query sets no ordering, so if several results
        // match the same material and date, which one is read is not fixed.
        if (!CadEmptyUtils.isEmpty(matCostInfoIds)) {
            QFilter idFilter = new QFilter("id", "=", matCostInfoIds.get(0)
                    .getLong("id"));
            QFilter dataTypeFilter = new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3"));
            // Each row is one entry of that result. In this output the column standardcost carries
            // the entry's stdprice, and stdprice carries the entry's price; callers must read them
            // by these aliases.
            matCostInfos = QueryServiceHelper.query("cad_calceffectiveresult",
                    "id,effectdate,expdate,entryentity.element element,entryentity.subelement "
                            + "subelement,entryentity" + ".submaterial submaterial,entryentity.submatvers "
                            + "submatvers,entryentity.subauxproperty subauxproperty,entryentity.qty qty,entryentity"
                            + ".stdprice standardcost,entryentity.price stdprice",
                    new QFilter[]{idFilter, dataTypeFilter});
        } else if (hasMatCostInfo) {
            // 原标准成本无法获取，则取物料信息中设置的
            QFilter matcostFilter = new QFilter("costtype", "=", Long.valueOf(costtypeid));
            // The fallback uses the cad_matcostinfo field names auxpty and matversion, with the
            // same optional narrowing as the calc-result filter.
            matcostFilter.and(new QFilter("material", "=", Long.valueOf(materialid)));
            if (StringUtils.isNotEmpty(auxptyid)) {
                matcostFilter.and(new QFilter("auxpty", "=", Long.valueOf(auxptyid)));
            }
            if (StringUtils.isNotEmpty(matverid)) {
                matcostFilter.and(new QFilter("matversion", "=", Long.valueOf(matverid)));
            }
            // With a business date the range condition is added here and again through
            // bizDateFilter below, which gives the same result. Without one, bizDateFilter alone
            // requires the default expiry date.
            if (bizDate != null) {
                matcostFilter.and(new QFilter("effectdate", "<=", bizDate));
                matcostFilter.and(new QFilter("expdate", ">=", bizDate));
            }
            // The sub-material, quantity and price columns are constants 0, so rows from this
            // branch have the same columns as calc-result rows and only standardcost carries a
            // value.
            matCostInfos = QueryServiceHelper.query("cad_matcostinfo",
                    "id,effectdate,expdate,entryentity.element element,entryentity.subelement subelement,0 "
                            + "submaterial,0 submatvers,0 subauxproperty,0 qty,0 stdprice,entryentity.standardcost "
                            + "standardcost",
                    new QFilter[]{matcostFilter, bizDateFilter});
        }

        return CadEmptyUtils.isEmpty(matCostInfos) ? null : matCostInfos;
    }

    /**
     * 批量获取半成品标准成本数据
     */
    public static Map<String,Map<Long, List<DynamicObject>>> getMatCostInfo2(Long costTypeId,
                                                                                     Set<Long> matIds,
                                                                                     Date minDate,Date maxDate) {
        // Returns null when materials or cost type are missing; otherwise it always returns a map,
        // which may be empty.
        if (CadEmptyUtils.isEmpty(matIds) || CadEmptyUtils.isEmpty(costTypeId)) {
            return null;
        }
        // 由于标准成本有可能改变，因此需要根据业务日期区间来取有效的标准成本
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        // Besides datatype "2" or "3", only main-data results with isleaf "0" are taken, and only
        // for the listed materials.
        filter.and(new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3")));//只取原料
        filter.and(new QFilter("material", "in", matIds));
        filter.and(new QFilter("ismaindata", "=", 1));//只取成本最新数据
        filter.and(new QFilter("isleaf", "=", "0"));//只取最小父项数据
        // Keeps records whose validity range overlaps the window minDate..maxDate rather than
        // containing a single date: a range of day 1 to day 90 overlaps a window of day 80 to day
        // 100 and is kept.
        QFilter bizDateFilter = new QFilter("effectdate", "<=", maxDate);
        bizDateFilter.and(new QFilter("expdate", ">=", minDate));
        DataSet effeResDS = QueryServiceHelper.queryDataSet(
                "kd.macc.sca.algox.utils.MatCostHelper.getMatCostInfo2",
                "cad_calceffectiveresult",
                "id, material, auxproperty, matvers, effectdate, expdate",
                new QFilter[]{filter, bizDateFilter},
                "");
        // The dataset is read once only to collect header ids, which the next query uses to fetch
        // the entry details.
        Set<Long> effeResIds = new HashSet<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        Iterator<Row> rows = effeResDS.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            effeResIds.add(row.getLong("id"));
        }

        // Holds at most two keys, "effeResMatCostInfo" and "commonMatCostInfo"; each key is put
        // only when its inner map is non-empty, so callers must allow for either key being absent.
        Map<String,Map<Long,List<DynamicObject>>> matCostInfoMap = new HashMap<>(3);
        Map<Long, List<DynamicObject>>effeResMap = new HashMap<>(MatCostHelper.MAP_INITIAL_CAPACITY);

        if (!effeResIds.isEmpty()){
            QFilter idQf = new QFilter("id", "in", effeResIds);
            QFilter dataTypeQf = new QFilter("entryentity.datatype", "in", Arrays.asList("2", "3"));
            // The query returns one row per matching entry, with header fields repeated on each
            // row.
            DynamicObjectCollection effeResMatCostInfo = QueryServiceHelper.query("cad_calceffectiveresult",
                    "id, effectdate, expdate,material,matvers AS matver,auxproperty AS auxpty,"
                        + "entryentity.datatype,entryentity.resource AS resource,"
                        + "entryentity.calcbasis AS calcbasis,entryentity.element AS element,"
                        + "entryentity.subelement AS subelement,entryentity.submaterial AS submaterial,"
                        + "entryentity.submatvers AS submatvers,entryentity.subauxproperty AS subauxproperty,"
                        + "entryentity.qty AS qty,entryentity.stdprice AS standardcost,entryentity.price AS price",
                    new QFilter[]{idQf, dataTypeQf});
            for (DynamicObject effeResMatCost : effeResMatCostInfo) {
                // Groups entry rows by their header id, so each list holds every datatype "2"/"3"
                // entry of one calculated result.
                effeResMap.computeIfAbsent(effeResMatCost.getLong("id"), (s) -> new ArrayList<>())
                        .add(effeResMatCost);
            }
            if (!effeResMap.isEmpty()) {
                matCostInfoMap.put("effeResMatCostInfo", effeResMap);
            }
        }

        // 物料信息中设置的标准成本
        Map<Long, List<DynamicObject>> matCostMap = new HashMap<>(MatCostHelper.MAP_INITIAL_CAPACITY);

        // cad_matcostinfo records are read for all requested materials and grouped the same way,
        // whether or not calculated results were found, so both keys can be present for the same
        // material.
        if (!matIds.isEmpty()){
            QFilter matCostFilter = new QFilter("costtype", "=", costTypeId);
            matCostFilter.and(new QFilter("material", "in", matIds));
            // Sub-material, resource, quantity and price are constants 0 so these rows have the
            // same columns as the calc-result rows; only standardcost carries the cost.
            DynamicObjectCollection commonMatCostInfo = QueryServiceHelper.query("cad_matcostinfo",
                    "id, effectdate, expdate,material,matversion AS matver,auxpty AS auxpty,"
                        +"entryentity.element AS element,entryentity.subelement AS subelement,"
                        + "0 resource,0 submaterial,0 submatvers,0 subauxproperty,0 qty,0 price,"
                        + "entryentity.standardcost AS standardcost",
                    new QFilter[]{matCostFilter, bizDateFilter});
            for(DynamicObject commonMatCost : commonMatCostInfo){
                matCostMap.computeIfAbsent(commonMatCost.getLong("id"),(s)->new ArrayList<>())
                        .add(commonMatCost);
            }
            if (!matCostMap.isEmpty()) {
                matCostInfoMap.put("commonMatCostInfo", matCostMap);
            }
        }
        return matCostInfoMap;
    }

    /**
     * 根据物料标准成本id获得物料标准成本计算结果  <<id,costkey,costvalue>>
     */
    public static Map<String,Map<String,List<BigDecimal>>> getMatCostInfo(Set<Long> allocIds) {
        // Returns null for a null or empty id set.
        if (CadEmptyUtils.isEmpty(allocIds)) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", allocIds);
        // Reads allocation records to learn, for each one, which standard-cost record it points to
        // and under which cost account.
        DynamicObjectCollection  allocInfos = QueryServiceHelper.query("sca_matalloc", "id,org,costaccount,material,matcostinfo", new QFilter[]{filter});
        Map<String,Map<String,List<BigDecimal>>> matcostInfoMap = new HashMap<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        Map<Long,Set<Long>> costaccountSetMap = new HashMap<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        // 整理按核算账簿分组
        for(DynamicObject allocInfo : allocInfos) {
            Long costacount = allocInfo.getLong("costaccount");
            // Groups the referenced record ids by cost account, because the cost-record lookup in
            // the three-argument overload filters by one account at a time.
            costaccountSetMap.computeIfAbsent(costacount, (t)->new HashSet<>()).add(allocInfo.getLong("matcostinfo"));
        }
        //取标准成本
        for(Map.Entry<Long, Set<Long>> costaccountSetEntry : costaccountSetMap.entrySet()) {
            // Breakdowns are read for datatype "2" and "3" only, once per account.
            Map<String,Map<String,List<BigDecimal>>> matstdcostInfoMap = getMatCostInfo(costaccountSetEntry.getValue(), new String[] {"2", "3"}, costaccountSetEntry.getKey());
            // putAll replaces any inner map already stored under the same id by an earlier
            // account; the HashMap's iteration order decides which account's map is kept.
            matcostInfoMap.putAll(matstdcostInfoMap);
        }
        return matcostInfoMap;
    }
    /**
     * 根据物料标准成本id获得物料标准成本计算结果  <<id,costkey,costvalue>>
     *
     * @param costAccountId 仅用于成本核算结果数据
     */
    public static Map<String,Map<String,List<BigDecimal>>>  getMatCostInfo(Set<Long> ids, String[] dataType, Long costAccountId){
        // Outer keys are source ids as strings: a calc result's id, a purchase price's id, or a
        // cost record's bizbillentryid. Inner keys join eight parts with '@': element,
        // sub-element, material, version, auxiliary property, entry id, resource, and calculation
        // basis. Values are a two-item list of quantity and price.
        Map<String,Map<String,List<BigDecimal>>> matcostInfoMap = new HashMap<>(MatCostHelper.MAP_INITIAL_CAPACITY);
        QFilter calcFilter = new QFilter("matcostid", "in", ids);
        calcFilter.and(new QFilter("entryentity.datatype", "in", dataType));
        // Records are selected by their matcostid field, not their own id, yet are stored under
        // their own id below.
        DynamicObject[] calcInfos = BusinessDataServiceHelper.load("cad_calceffectiveresult",
                "id,entryentity.element,entryentity.subelement,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,"
                    + "entryentity.qty,entryentity.stdprice,entryentity.datatype,entryentity.resource, entryentity.calcbasis", new QFilter[]{calcFilter});
        for(DynamicObject calcInfo : calcInfos) {
            String calcId = calcInfo.getString("id");
            Map<String,List<BigDecimal>> matCalcInfo = new HashMap<String,List<BigDecimal>>();
            DynamicObjectCollection calcEntryInfos = calcInfo.getDynamicObjectCollection("entryentity");
            for(DynamicObject calcEntryInfo : calcEntryInfos) {
                // Entries are checked against the data types again so only the requested types
                // enter the map, whatever entries the load brings back for a matching header.
                if (!Arrays.asList(dataType).contains(calcEntryInfo.getString("datatype"))) {
                    continue;
                }
                StringBuilder key = new StringBuilder();
                key.append(calcEntryInfo.getLong("element.masterid")).append("@");
                key.append(calcEntryInfo.getLong("subelement.masterid")).append("@");
                key.append(calcEntryInfo.getLong("submaterial.masterid")).append("@");
                key.append(calcEntryInfo.getLong("submatvers.masterid")).append("@");
                key.append(calcEntryInfo.getLong("subauxproperty.masterid")).append("@");
                // The entry's own primary key is part of the key, so two entries with the same
                // element, material and resource never overwrite each other.
                key.append(calcEntryInfo.getPkValue().toString()).append("@"); //使用明细主键
                key.append(calcEntryInfo.getLong("resource.id")).append("@");
                // An empty calculation basis becomes a single space, which keeps the last segment
                // non-empty: "11@22@33@0@0@9001@0@ @".
                String calcbasis = StringUtils.isEmpty(calcEntryInfo.getString("calcbasis"))?" ": calcEntryInfo.getString("calcbasis");
                key.append(calcbasis).append("@");
                List<BigDecimal> qtyandcost = new ArrayList<BigDecimal>();
                qtyandcost.add(calcEntryInfo.getBigDecimal("qty"));
                qtyandcost.add(calcEntryInfo.getBigDecimal("stdprice"));
                // Index 0 is the entry quantity and index 1 the entry's stdprice.
                matCalcInfo.put(key.toString(), qtyandcost);
            }
            matcostInfoMap.put(calcId, matCalcInfo);
        }
        // 采购单价
        QFilter purpFilter = new QFilter("matcostid", "in", ids);
        // Purchase prices are also selected by matcostid. Material, version and auxiliary property
        // come from the header, so every entry of one price record shares those key parts.
        DynamicObject[] purpInfos = BusinessDataServiceHelper.load("cad_purprices",
                "id,material,matversion,auxpty,entryentity.element,entryentity.subelement,amount,entryentity.price", new QFilter[]{purpFilter});
        for(DynamicObject purpInfo : purpInfos) {
            String purpId = purpInfo.getString("id");
            Map<String,List<BigDecimal>> matCalcInfo = new HashMap<String,List<BigDecimal>>();
            DynamicObjectCollection purpEntryInfos = purpInfo.getDynamicObjectCollection("entryentity");
            for(DynamicObject purpEntryInfo : purpEntryInfos) {
                StringBuilder key = new StringBuilder();
                key.append(purpEntryInfo.getLong("element.masterid")).append("@");
                key.append(purpEntryInfo.getLong("subelement.masterid")).append("@");
                key.append(purpInfo.getLong("material.masterid")).append("@");
                key.append(purpInfo.getLong("matversion.id")).append("@");
                key.append(purpInfo.getLong("auxpty.id")).append("@");
                key.append(purpEntryInfo.getPkValue().toString()).append("@"); //使用明细主键
                // Resource 0 and a blank basis keep purchase-price keys in the same eight-part
                // form as calculated keys.
                key.append(0L).append("@"); //资源
                key.append(" ").append("@"); //计算基础
                List<BigDecimal> qtyandcost = new ArrayList<BigDecimal>();
                // Purchase prices carry no quantity, so index 0 is always zero and index 1 holds
                // the entry price.
                qtyandcost.add(BigDecimal.ZERO);
                qtyandcost.add(purpEntryInfo.getBigDecimal("price"));
                matCalcInfo.put(key.toString(), qtyandcost);
            }
            matcostInfoMap.put(purpId, matCalcInfo);
        }
        // 成本核算结果cal_costrecord_subentity
        QFilter recQf = new QFilter("entry.bizbillentryid", "in", ids);
        // Cost-accounting sub-rows are matched when their bizbillentryid is one of the ids, within
        // the given cost account only; each returned row is one cost element of one entry.
        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity",
                "id, entry.bizbillentryid AS bizbillentryid,entry.id AS entryid,entry.material.masterid AS material,"
                    +"entry.mversion.id AS matversion,entry.assist.id AS auxpty,"
                    +"entry.subentrycostelement.sub_actualcost AS subactualcost,entry.subentrycostelement.sub_unitactualcost AS subunitactualcost,"
                    +"entry.subentrycostelement.costelement.masterid AS element,"
                    + "entry.subentrycostelement.costsubelement.masterid AS subelement", new QFilter[]{recQf, new QFilter("costaccount", "=", costAccountId)});

        for (DynamicObject calRec : costRecords) {

            BigDecimal subactualcost = (BigDecimal) calRec.get("subactualcost");
            // Cost elements with zero actual cost are left out of the map; the unit cost stored
            // below comes from the unit actual-cost field, not the total.
            if(BigDecimal.ZERO.compareTo(subactualcost)==0) {
                continue;
            }

            StringBuilder key = new StringBuilder();
            key.append(calRec.getLong("element")).append("@");
            key.append(calRec.getLong("subelement")).append("@");
            key.append(calRec.getLong("material")).append("@");
            key.append(calRec.getLong("matversion")).append("@");
            key.append(calRec.getLong("auxpty")).append("@");
            // The cost-record entry id stands in the entry-key position, so different elements of
            // one entry differ by element and sub-element.
            key.append(calRec.getLong("entryid")).append("@"); //使用明细主键
            key.append(0L).append("@"); //资源
            key.append(" ").append("@"); //计算基础
            List<BigDecimal> qtyandcost = new ArrayList<BigDecimal>();
            qtyandcost.add(BigDecimal.ZERO);
            qtyandcost.add(calRec.getBigDecimal("subunitactualcost"));

            String calRecId = calRec.getString("bizbillentryid");

            // Many rows share one bizbillentryid, so computeIfAbsent collects them into one inner
            // map. An inner map already stored under the same id string by the loops above is
            // added to, not replaced.
            matcostInfoMap.computeIfAbsent(calRecId, s -> new HashMap<>())
                    .put(key.toString(), qtyandcost);
        }

        return matcostInfoMap;
    }

}
