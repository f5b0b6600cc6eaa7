/*
 * Prepares the input for the manufacturing absorbed-fee calculation of work in process.
 * beforCalculate reads the approved resource rates for the cost account's cost type and turns them
 * into a per-resource set of '@'-joined rule strings, which it stores on args as cache data. It
 * then queries hour-based resource-use rows (type '1') and voucher-bearing resource-absorb rows
 * (type '2'), both limited to those cached resources. It deletes absorb records that have no
 * voucher and passes the union of the two data sets to the parent, which was built with a new
 * MfgFeeCalcFunction.
 */
package kd.macc.sca.algox.wip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.function.AbstractCalcFunction;
import kd.macc.sca.algox.wip.function.MfgFeeCalcFunction;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

/**
 * 在产品制造吸收费用计算处理器，按资源标准价目表的规则计算
 */
public class MfgFeeCalcProcessor extends AbstractCalcProcessor{
    /**
     * Unit codes compared with the rate's unit in changeNumberByUnit4Price to rescale hour-based
     * prices.
     */
    private static final String HOUR_UNIT = "10";//单位为小时
    private static final String SECOND_UNIT = "8";//单位为秒

    /**
     * The parent always receives a new MfgFeeCalcFunction, whatever function is passed in.
     */
    MfgFeeCalcProcessor(
            AbstractCalcFunction calculateFunction,
            CalcDataArgs args) {
        super(new MfgFeeCalcFunction(), args);
    }

    @Override
    public void beforCalculate(CalcDataArgs args) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(
                args.getCostAcctId(), "cal_bd_costaccount");
        DynamicObject costType = costAccount.getDynamicObject("costtype");
        // Without a cost type, no rate row can match, so the method returns before any input data
        // set is set.
        if (costType ==null || costType.getPkValue() == null){
            logger.error("退出计算，在产品制造吸收费用，没有符合要求的成本类型");
            return;
        }
        Object costObjectId = costType.getPkValue();
        // Only rates that have a resource, are in bill status 'C' and belong to this cost type are
        // read.
        QFilter filter = QFilter.of("resource >0 and billstatus ='C' and costtype =?",costObjectId);
        // resourceunit is selected twice, as resourceunit for the key string and as unit for
        // getPriceBy. The entry fields carry a _e suffix so getPriceBy can read main and attached
        // prices by appending a suffix to the same names.
        DynamicObjectCollection allRes = QueryServiceHelper.query("cad_resourcerate",
                "id,resource,resourceunit resourceunit,resourceunit unit," +
                        "element,subelement,calcbasis,qty,amount,effectdate,expdate,"
                        + "entryentity.attaelement ele_e,entryentity.attasubelement subele_e,"
                        + "entryentity.attaqty qty_e,entryentity.attaamt amount_e",
                new QFilter[] { filter });
        if (CadEmptyUtils.isEmpty(allRes)){
            logger.error("退出计算，在产品制造吸收费用，资源标准价目表没有符合要求的数据");
            return;
        }
        //[计算类型@要素@辅助要素@单价@标记（1主要素 2辅助要素）@单位@生效日@失效日]
        //按资源缓存要素+辅助要素以便计算使用
        Map<String,Set<String>> map = getResDataMap(allRes);
        // The cache is set before the usage queries, so it stays on args even when a later step
        // returns early.
        args.setCacheData(map);
        List<QFilter> fiters = new ArrayList<QFilter>();
        args.warpQFilter4BizDate(fiters, "org", false);
        args.wrapQFilter4CostObjects(fiters, "entryentity.costobject");
        // Only usage of resources that have at least one approved rate is read.
        fiters.add(new QFilter("resource", "in", map.keySet()));
        fiters.add(new QFilter("appnum", "=", "sca"));
        // The constant '1' marks rows from resource usage. Workhour fills the unit column and
        // subelement is fixed at 0, so the layout matches the absorb query for the union.
        String selectFields = "id sourcebill,org,costcenter,resource,"
               + "billno,bizdate,'1' type,entryentity.seq entryseq,entryentity.id sourcebillentry,entryentity.workhour unit,"
               + "0 subelement,entryentity.facthour facthour,entryentity.factuse factuse,entryentity.factbatch factbatch,"
               + "entryentity.opra opra,entryentity.costobject costobject,entryentity.material material,"
               + "entryentity.version matversion,entryentity.auxpty auxpty";
        //工时计算
        DataSet dataSet = QueryServiceHelper.queryDataSet("MfgFeeCalcProcessor.beforCalculate", "sca_resourceuse",
                selectFields,
                fiters.toArray(new QFilter[0]), null);

        // Returning here also skips the absorb query and the deletion of unvouchered absorb
        // records.
        if (dataSet.isEmpty()){
            logger.error("退出计算，在产品制造吸收费用，资源归集表没有符合要求的数据");
            return;
        }
        // The list is reused, and the vouchernum filter must be added last because
        // deleteNotVoucher replaces the last element.
        fiters.clear();
        args.warpQFilter4Period(fiters, "org", true);
        args.wrapQFilter4CostObjects(fiters, "costobject");
        fiters.add(new QFilter("resource", "in", map.keySet()));
        fiters.add(new QFilter("vouchernum", "!=", ""));
        // The constant '2' marks absorb rows. Entry qty fills facthour, factuse and factbatch
        // alike, so any of the three can be read whatever the calculation basis is. matversion is
        // fixed at 0 so the columns line up with the usage query.
        String absorbSelectFields = "sourcebill,org,costcenter,resource,"
                + "billno,bizdate,'2' type,resourceuserow entryseq,sourcebillentry,"
                + "entryentity.baseunit unit,entryentity.subelement subelement,entryentity.qty facthour,entryentity.qty factuse,"
                + "entryentity.qty factbatch,opra opra,costobject costobject,material material,"
                + "0 matversion,auxpty auxpty";
        //数量计算
        DataSet absorbDataSet = QueryServiceHelper.queryDataSet("MfgFeeCalcProcessor.beforCalculate1", "sca_resourceabsorb",
                absorbSelectFields ,
                fiters.toArray(new QFilter[0]), null);
        deleteNotVoucher(fiters);
        // Both selects list the same aliases in the same order, so the union keeps a single column
        // layout.
        dataSet = dataSet.union(absorbDataSet);
        super.setDataSetInput(dataSet);
    }

    /**
     * Swaps the trailing vouchernum != "" filter for vouchernum = "" and keeps the period, cost
     * object and resource filters. It then deletes the absorb records in that scope that have no
     * voucher. It changes the caller's list in place.
     */
    private void deleteNotVoucher(List<QFilter> fiters) {
        fiters.set(fiters.size()-1, new QFilter("vouchernum", "=", ""));
        DeleteServiceHelper.delete("sca_resourceabsorb", fiters.toArray(new QFilter[0]));
    }

    /**
     * @apiNote calcbasis+@+element+@+subelement+@+price+@+type+@+unit+@+生效日+@+失效日
     * @param allRes 资源标准价目表数据
     * @return Map<resourceId,Set<calcbasis+@+element+@+subelement+@+price+@+type+@+unit+@+生效日+@+失效日>>
     */
    private Map<String,Set<String>> getResDataMap(DynamicObjectCollection allRes) {
        // Rows for the same resource collect into one set, so identical strings from repeated
        // header values are kept only once.
        Map<String,Set<String>> map = new HashMap<String,Set<String>>();
        for (DynamicObject res :allRes) {
            String key = res.getString("resource");
            Set<String> set= map.computeIfAbsent(key, s->new HashSet<>());
            String calType = res.getString("calcbasis");
            StringBuilder sb = new StringBuilder(calType);
            sb.append("@").append(res.get("element"));
            sb.append("@").append(res.get("subelement"));
            // For example, calcbasis "001", unit "10" and qty 120 give a price of 2.0000000000, so
            // the string begins "001@<element>@<subelement>@2.0000000000@1".
            sb.append("@").append(getPriceBy(res,calType,""));
            sb.append("@").append("1");
            sb.append("@").append(res.get("resourceunit"));
            Date effectDate = (Date)res.get("effectdate");
            Date expDate = (Date)res.get("expdate");
            long effectTime = effectDate.getTime();
            long expTime = expDate.getTime();
            // The dates are written as epoch milliseconds, so later code can compare them as
            // numbers.
            sb.append("@").append(effectTime );
            sb.append("@").append(expTime);
            set.add(sb.toString());
            // A row with no attached element adds only the main-element string, marked 1.
            // Otherwise a second string, marked 2, uses the _e price fields with the same basis,
            // unit and dates.
            if (CadEmptyUtils.isEmpty(res.getLong("ele_e"))) {
                continue;
            }
            StringBuilder subSB = new StringBuilder(calType);
            subSB.append("@").append(res.get("ele_e"));
            subSB.append("@").append(res.get("subele_e"));
            subSB.append("@").append(getPriceBy(res,calType,"_e"));
            subSB.append("@").append("2");
            subSB.append("@").append(res.get("resourceunit"));
            subSB.append("@").append(effectTime );
            subSB.append("@").append(expTime);
            set.add(subSB.toString());
        }
        return map;
    }

    /**
     * @return 按计算类型获取对应价格
     */
    private BigDecimal getPriceBy(DynamicObject res,String calType,String subTag ) {
        // Basis "001" uses the unit-scaled qty field. "002" and "003" use the amount field
        // unchanged. Any other basis gives a price of zero.
        switch (calType) {
            case "001"://按工时
                return changeNumberByUnit4Price( res.getString("unit"),res.getBigDecimal("qty" + subTag));
            case "002"://按定员
            case "003"://按单件
                return res.getBigDecimal("amount"+ subTag);
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Unit "10" divides by 60 to 10 decimal places, rounding half up, so 120 becomes 2.0000000000.
     * Unit "8" multiplies by 60, so 0.5 becomes 30.0. Any other unit leaves the number as it is.
     */
    private BigDecimal changeNumberByUnit4Price(String unit,BigDecimal number) {
        switch (unit) {
            case MfgFeeCalcProcessor.HOUR_UNIT:
                return number.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);
            case MfgFeeCalcProcessor.SECOND_UNIT:
                return  number.multiply(new BigDecimal(60));
            default:

                return number;
        }
    }
}
