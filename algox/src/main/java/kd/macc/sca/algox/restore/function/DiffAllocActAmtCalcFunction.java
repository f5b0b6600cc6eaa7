/*
 * Reduces one group of cost rows into detail rows plus a single summary row of type "5", then
 * fills derived amounts and unit costs on every row. Quantities from all incoming type-5 rows are
 * totalled, and one type-5 row is kept, or built from the first detail row when there is none.
 * dealSumRow then overwrites that row's amount fields with the sums of the detail rows. After
 * that, calcActAmt and calcStdCost run on each row, and all rows are emitted with one shared
 * random batch group id; a group with no detail rows emits nothing.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 1、合计插入一行合计数
 * 2、计算本期标准成本单价
 * 3、计算各阶差异额之和，
 *
 */
public class DiffAllocActAmtCalcFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the default cost element and sub-element for a built summary row, and the price
     * precision used for unit costs.
     */
    private DiffCalcDataArgs args = null;
    /**
     * Exclusive upper bound for the random batch group id; the constructor replaces the 8, and
     * SecureRandom.nextInt throws IllegalArgumentException unless the value is positive.
     */
    private int batchSize = 8;


    public DiffAllocActAmtCalcFunction(DiffCalcDataArgs args,int batchSize) {
        this.args = args;
        this.batchSize = batchSize;
    }

    /**
     * The output schema is the input schema, so batchgroupId and the stdcost and actcostupamt
     * fields must already exist in the source rows.
     */
    public RowMeta getResultRowMeta() {
        RowMeta rt = sourceRowMeta;
        return rt;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> listRows = Lists.newArrayList();
        BigDecimal startQty = BigDecimal.ZERO;
        BigDecimal currQty = BigDecimal.ZERO;
        BigDecimal compQty = BigDecimal.ZERO;
        BigDecimal endQty = BigDecimal.ZERO;
        BigDecimal totalQty = BigDecimal.ZERO;
        
        RowX compRow = null;
        for (RowX row : iterable) {
            // Type "5" marks summary rows: their quantities feed the totals that serve as the
            // divisor for every row's unit cost, and they are not put into listRows here.
            if ("5".equals(row.getString(sourceRowMeta.getFieldIndex("type")))) {
                BigDecimal curStartQty = getBigDecimalVal(row, "startqty");
                startQty = startQty.add(curStartQty);
                
                BigDecimal curCurrqty = getBigDecimalVal(row, "currqty");
                currQty = currQty.add(curCurrqty);
                
                BigDecimal curCompQty = getBigDecimalVal(row, "compqty");
                compQty = compQty.add(curCompQty);
                
                BigDecimal curEndQty = getBigDecimalVal(row, "endqty");
                endQty = endQty.add(curEndQty);
                
                BigDecimal curTotalQty = getBigDecimalVal(row, "totalqty");
                totalQty = totalQty.add(curTotalQty);
                
                // The first summary row is always taken, and a later one replaces it only when one
                // of its four quantities is nonzero. For example, with A (all zero) then B
                // (startqty 2), the kept row is B. Other summary rows are not emitted, and
                // totalqty plays no part in this test.
                if (compRow != null &&   //只需要一行合计数
                    curStartQty.compareTo(BigDecimal.ZERO) == 0 &&
                    curCurrqty.compareTo(BigDecimal.ZERO) == 0 &&
                    curCompQty.compareTo(BigDecimal.ZERO) == 0 &&
                    curEndQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                
                compRow = row;
                continue;
            }
            listRows.add(row);
        }
        // Without detail rows there is nothing to allocate, so the whole group, summary rows
        // included, is dropped.
        if (listRows.isEmpty()) {
            return;
        }
        // One id is drawn per group, in [0, batchSize), so every row of this group carries the
        // same batch group.
        int batchGroupId = new SecureRandom().nextInt(this.batchSize);
        
        // The built summary row is a copy of the first detail row, so its dimension fields match
        // the group; its quantities are zeroed and its cost element and sub-element come from
        // args.
        if (compRow == null) {
            compRow = listRows.get(0).copy();
            compRow.set(sourceRowMeta.getFieldIndex("type") , "5"); 
            
            compRow.set(sourceRowMeta.getFieldIndex("startqty") , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("currqty") , BigDecimal.ZERO);
            compRow.set(sourceRowMeta.getFieldIndex("compqty") , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("endqty") , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("totalqty") , BigDecimal.ZERO); 
            
            compRow.set(sourceRowMeta.getFieldIndex("costelement") , args.getDefElementId()); 
            compRow.set(sourceRowMeta.getFieldIndex("costsubelement") , args.getDefSubElementId()); 
            listRows.add(compRow);
        } else {
            listRows.add(compRow);
        }
        // This must run before the loop below, so that the summary row's actcostupamt and stdcost
        // come from the summed amounts rather than from its own earlier values.
        dealSumRow(compRow,listRows);
        
        for (RowX row: listRows) {
            //取差异各阶差异金额之和
            calcActAmt(row,"start","actcostupamt",DiffCalcHelper.DIFF_FIELD_ARR,"amt");
            calcActAmt(row,"curr","actcostupamt",DiffCalcHelper.DIFF_FIELD_ARR,"amt");
            calcActAmt(row,"comp","actcostupamt",DiffCalcHelper.DIFF_FIELD_ARR,"amt");
            calcActAmt(row,"end","actcostupamt",DiffCalcHelper.DIFF_FIELD_ARR,"amt");
            calcActAmt(row,"total","actcostupamt",DiffCalcHelper.DIFF_FIELD_ARR,"amt");
            
            // Every row, detail or summary, divides by the group's summary quantity totals, not by
            // its own quantities; e.g. startamt 100 with summed startqty 3 and price precision 2
            // gives startstdcost 33.33.
            this.calcStdCost(row,"start",startQty);
            this.calcStdCost(row,"curr",currQty);
            this.calcStdCost(row,"comp",compQty);
            this.calcStdCost(row,"end",endQty);
            this.calcStdCost(row,"total",totalQty);
        }
        
        for (RowX row : listRows) {
            row.set(sourceRowMeta.getFieldIndex("batchgroupId") , batchGroupId); 
            collector.collect(row);
        }
        
    }

    /**
     * Rebuilds the summary row's amounts as the sum over every other row in listRows. It first
     * zeroes "amt" and each difference field under all five prefixes, then adds each detail row
     * into it through addAmt. Rows are compared by identity, so the summary row is never added to
     * itself.
     */
    private void dealSumRow(RowX compRow,List<RowX> listRows) {
        //最少要2行
        int i = 0;
        for (RowX row : listRows) {
            if (row == compRow ) {
                continue;
            }
            i += 1;
        }
        // With no other row, the summary keeps the amounts it already had.
        if (i == 0) {
            return;
        }
        
        compRow.set(sourceRowMeta.getFieldIndex("startamt") , BigDecimal.ZERO); 
        compRow.set(sourceRowMeta.getFieldIndex("curramt") , BigDecimal.ZERO);
        compRow.set(sourceRowMeta.getFieldIndex("compamt") , BigDecimal.ZERO); 
        compRow.set(sourceRowMeta.getFieldIndex("endamt") , BigDecimal.ZERO); 
        compRow.set(sourceRowMeta.getFieldIndex("totalamt") , BigDecimal.ZERO); 
        
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
            compRow.set(sourceRowMeta.getFieldIndex("start"+field) , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("curr"+field) , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("comp"+field) , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("end"+field) , BigDecimal.ZERO); 
            compRow.set(sourceRowMeta.getFieldIndex("total"+field) , BigDecimal.ZERO); 
        }
        for (RowX row : listRows) {
            if (row == compRow ) {
                continue;
            }
            this.addAmt(row, compRow, "startamt");
            this.addAmt(row, compRow, "curramt");
            this.addAmt(row, compRow, "compamt");
            this.addAmt(row, compRow, "endamt");
            this.addAmt(row, compRow, "totalamt");
            
            for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
                this.addAmt(row, compRow, "start"+field);
                this.addAmt(row, compRow, "curr"+field);
                this.addAmt(row, compRow, "comp"+field);
                this.addAmt(row, compRow, "end"+field);
                this.addAmt(row, compRow, "total"+field);
            }
        }
    }

    /**
     * Adds srcRow's value for one field into tarRow, treating null on either side as zero.
     */
    private void addAmt(RowX srcRow ,RowX tarRow ,String field) {
        int index = sourceRowMeta.getFieldIndex(field);
        BigDecimal srcamt = BigDecimalUtils.getBigDecimalOrZero(srcRow.getBigDecimal(index));
        BigDecimal taramt = BigDecimalUtils.getBigDecimalOrZero(tarRow.getBigDecimal(index));
        tarRow.set(index, taramt.add(srcamt));
    }

    private BigDecimal getBigDecimalVal(RowX rowx,String field) {
        return BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
    }

    /**
     * A zero quantity leaves stdcost untouched, since divide would otherwise throw
     * ArithmeticException.
     */
    private void calcStdCost(RowX row,String pre,BigDecimal qty) {
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal amt = getBigDecimalVal(row,pre+"amt");
        row.set(sourceRowMeta.getFieldIndex(pre+"stdcost"), amt.divide(qty ,args.getPricePrecision(),RoundingMode.HALF_UP));
    }
    
    /**
     * Writes pre+targetfield as pre+stAmtField plus every difference field with the same prefix,
     * with missing values counted as zero; e.g. curramt 50 with differences 3 and -1 gives
     * curractcostupamt 52.
     */
    private void calcActAmt(RowX row,String pre,final String targetfield, String[] diffFieldArr,String stAmtField) {
        BigDecimal stAmt = getBigDecimalVal(row,pre+stAmtField);
        for (String field : diffFieldArr) {
            stAmt = stAmt.add(getBigDecimalVal(row,pre+field));
        }
        row.set(sourceRowMeta.getFieldIndex(pre+targetfield), stAmt);
    }
}
