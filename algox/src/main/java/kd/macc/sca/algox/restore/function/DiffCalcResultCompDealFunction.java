/*
 * Combines all rows of one group into the group's first row and emits only that row. Quantity and
 * amount fields from each later row are added onto it. For every row, including the first, the
 * row's difftype chooses a difference field group: P, Q or S. Its startamt, diff and endamt are
 * then added to that group's start, comp and end fields. An empty group emits nothing.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 暂估差异还原(单据)-完工成本单据汇总
 *
 */
public class DiffCalcResultCompDealFunction extends GroupReduceFunction{
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input schema because the emitted row is one of the input rows,
        // changed in place.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // i counts rows so that the first row is not added to itself.
        Iterator<RowX> iterator = iterable.iterator();
        RowX baseRow = null;
        int i = 0;
        while(iterator.hasNext()){
            RowX curRow = iterator.next();
            if(baseRow == null){
                baseRow = curRow;
            }

            // 首行作为基准行，其余行累加到基准行
            if(i != 0){
                // Example: two rows with startamt 10 and 5 leave the base row with startamt 15.
                addBigDecimal(baseRow, curRow, "startqty");
                addBigDecimal(baseRow, curRow, "startamt");
                addBigDecimal(baseRow, curRow, "currqty");
                addBigDecimal(baseRow, curRow, "curramt");
                addBigDecimal(baseRow, curRow, "compqty");
                addBigDecimal(baseRow, curRow, "compamt");
                addBigDecimal(baseRow, curRow, "endqty");
                addBigDecimal(baseRow, curRow, "endamt");
                addBigDecimal(baseRow, curRow, "totalqty");
                addBigDecimal(baseRow, curRow, "totalamt");
            }

            // difftype must not be null, because a switch on a null String throws
            // NullPointerException.
            String difftype = curRow.getString(sourceRowMeta.getFieldIndex("difftype"));
            BigDecimal startAmt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("startamt")));
            BigDecimal endAmt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("endamt")));
            BigDecimal comAmt = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex("diff")));

            // Runs for the first row too, so its own amounts land in its difference fields.
            // Example: startamt 10 with difftype P adds 10 to startdiffqty.
            setAmt(baseRow,  difftype,  startAmt,  endAmt,  comAmt);

            i++;
        }
        // baseRow stays null only when the group has no rows.
        if(baseRow != null){
            collector.collect(baseRow);
        }
    }

    /**
     * 设置差异字段
     */
    private void setAmt(RowX rowx, String difftype, BigDecimal startAmt, BigDecimal endAmt, BigDecimal comAmt){
        String field = null;
        // Only P, Q and S map to a field group. Any other code leaves field null, so the row adds
        // to quantities and amounts but to no difference field.
        switch(difftype) {
            case "P":
                field = "diffqty";
                break;
            case "Q":
                field = "madediff";
                break;
            case "S":
                field = "madeupamt";
                break;
            default:
                break;
        }
        if(!StringUtils.isEmpty(field)){
            BigDecimal startPreAmt = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("start"+field)));
            // Values are added to what the base row already holds, so several rows with the same
            // difftype add up. Curr and total difference fields are not touched.
            rowx.set(sourceRowMeta.getFieldIndex("start"+field), startAmt.add(startPreAmt));
            BigDecimal comPreAmt = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("comp"+field)));
            rowx.set(sourceRowMeta.getFieldIndex("comp"+field), comAmt.add(comPreAmt));
            BigDecimal endPreAmt = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(sourceRowMeta.getFieldIndex("end"+field)));
            rowx.set(sourceRowMeta.getFieldIndex("end"+field), endAmt.add(endPreAmt));
        }
    }

    /**
     * 对累加字段 累加
     */
    private void addBigDecimal(RowX baseRow, RowX curRow, String field){
        // Reads both values through getBigDecimalOrZero and writes their sum into the base row.
        BigDecimal val = BigDecimalUtils.getBigDecimalOrZero(baseRow.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
        BigDecimal curVal = BigDecimalUtils.getBigDecimalOrZero(curRow.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
        baseRow.set(sourceRowMeta.getFieldIndex(field), val.add(curVal));
    }
}
