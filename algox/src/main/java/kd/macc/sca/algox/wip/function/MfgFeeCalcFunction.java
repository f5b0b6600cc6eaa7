/*
 * Generates resource absorption bills from resource usage rows grouped by source bill entry. A
 * group that contains any type 2 row produces nothing. Otherwise each row becomes one bill, whose
 * entries come from the resource's cached price strings in effect on the row's business date. Each
 * saved bill emits its id through the collector.
 */
package kd.macc.sca.algox.wip.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 在产品制造吸收费用：资源归集行（type 1）按资源标准价目生成吸收费用成本单（sca_resourceabsorb）；
 * 已生成凭证的吸收行（type 2）所对应的归集行不再生成。
 * 价目：计算依据@要素@子要素@单价@标记@单位@生效日@失效日，单价按分钟（001 按工时）、人（002）、件（003）
 */
public class MfgFeeCalcFunction extends AbstractCalcFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Unit codes compared with the row's unit for hour-based prices; any other unit is used as it
     * is.
     */
    private static final String HOUR_UNIT = "10";
    private static final String SECOND_UNIT = "8";

    @Override
    public String[] getGroupFields() {
        return new String[] { "sourcebillentry" };
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> useRows = new ArrayList<>(4);
        for (RowX row : rows) {
            // Returning at the first type 2 row also drops rows already collected, so the whole
            // group is skipped.
            if ("2".equals(String.valueOf(get(row, "type")))) {
                return;
            }
            useRows.add(row);
        }
        List<DynamicObject> absorbs = new ArrayList<>(useRows.size());
        for (RowX row : useRows) {
            DynamicObject absorb = newAbsorb(row);
            if (absorb != null) {
                absorbs.add(absorb);
            }
        }
        // A row with no price in effect gives null and is left out; a group with none saves
        // nothing.
        if (absorbs.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(absorbs.toArray(new DynamicObject[0]));
        absorbs.forEach(absorb -> collector.collect(new RowX(new Object[] { absorb.getPkValue() })));
    }

    private DynamicObject newAbsorb(RowX row) {
        // Price strings are cached by resource id in the args, and each is split at '@' into the
        // fields listed in the class comment.
        Set<String> prices = args.getCacheData().get(String.valueOf(get(row, "resource")));
        Date bizDate = (Date) get(row, "bizdate");
        DynamicObject absorb = BusinessDataServiceHelper.newDynamicObject("sca_resourceabsorb");
        DynamicObjectCollection entrys = absorb.getDynamicObjectCollection("entryentity");
        for (String price : prices) {
            String[] vals = price.split("@");
            // Fields 6 and 7 are epoch milliseconds bounding the price's validity, both ends
            // inclusive. A row without a business date takes every price.
            if (bizDate != null && (bizDate.getTime() < Long.parseLong(vals[6]) || bizDate.getTime() > Long.parseLong(vals[7]))) {
                continue;
            }
            String unit = String.valueOf(get(row, "unit"));
            BigDecimal qty;
            BigDecimal calcQty;
            if ("001".equals(vals[0])) {
                qty = getBigDecimal(row, "facthour");
                // For basis 001 the hour quantity is converted to minutes by the row's unit. Unit
                // 10 is multiplied by 60, unit 8 is divided by 60 at scale 10, and any other unit
                // is kept; e.g. 1.5 with unit 10 gives 90.
                calcQty = HOUR_UNIT.equals(unit) ? qty.multiply(BigDecimal.valueOf(60))
                        : SECOND_UNIT.equals(unit) ? qty.divide(BigDecimal.valueOf(60), 10, RoundingMode.HALF_UP) : qty;
            } else {
                qty = getBigDecimal(row, "002".equals(vals[0]) ? "factuse" : "factbatch");
                calcQty = qty;
            }
            DynamicObject entry = entrys.addNew();
            entry.set("element", Long.valueOf(vals[1]));
            entry.set("subelement", Long.valueOf(vals[2]));
            entry.set("qty", qty);
            entry.set("baseunit", unit);
            // The amount is the converted quantity times the unit price, rounded half up to 2
            // places; e.g. 90 at 0.5 gives 45.00.
            entry.set("amount", calcQty.multiply(new BigDecimal(vals[3])).setScale(2, RoundingMode.HALF_UP));
            // Each matching price overwrites the basis, so the bill holds the basis of the last
            // price added.
            absorb.set("calcbasis", vals[0]);
        }
        if (entrys.isEmpty()) {
            return null;
        }
        // The bill number joins the usage bill number and the entry sequence, e.g. bill U1 row 3
        // gives RA-U1-3.
        absorb.set("billno", "RA-" + get(row, "billno") + "-" + get(row, "entryseq"));
        absorb.set("org", args.getOrgId());
        absorb.set("costaccount", args.getCostAcctId());
        absorb.set("period", args.getPeriodId());
        absorb.set("bizdate", bizDate);
        absorb.set("costcenter", get(row, "costcenter"));
        absorb.set("costobject", get(row, "costobject"));
        absorb.set("material", get(row, "material"));
        absorb.set("auxpty", get(row, "auxpty"));
        absorb.set("resource", get(row, "resource"));
        absorb.set("opra", get(row, "opra"));
        absorb.set("sourcetype", "R");
        absorb.set("sourcebill", get(row, "sourcebill"));
        absorb.set("sourcebillentry", get(row, "sourcebillentry"));
        absorb.set("resourceusebillno", get(row, "billno"));
        absorb.set("resourceuserow", get(row, "entryseq"));
        absorb.set("appnum", "sca");
        absorb.set("billstatus", "C");
        return absorb;
    }
}
