/*
 * Turns each input row's wide set of difference columns into one output row per non-zero column,
 * in the direction opposite to the code-to-column mapping of DiffCommonDifftypeTranFunction. For
 * every field in DIFF_FIELD_ARR, getDiffTypeField gives its one-letter code. A copy of the row is
 * then emitted with difftype set to that code and amount set to the field's value. Rows within a
 * group are not compared with each other; the group only bounds the buffer.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * VER：按差异字段拆分行，转换为差异类型和金额
 *
 */
public class DiffTransOutDifftypeTranFunction extends GroupReduceFunction {


    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;


    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector){
	    List<RowX> rows = new ArrayList<RowX>(10);
        for(RowX row:iterable){
            for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
                BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
                String type = getDiffTypeField(field);
                // Null, zero and unmapped fields produce no row, so a row whose amounts are all
                // zero disappears from the output. Example: orddiff 12 and feediff 3, with the
                // rest zero, give two rows: G with amount 12 and K with amount 3.
                if ((val != null) && (!(BigDecimal.ZERO.compareTo(val)==0)) && (type!=null)){
                    RowX newRow = row.copy();
                    newRow.set(sourceRowMeta.getFieldIndex("difftype"),type);
                    newRow.set(sourceRowMeta.getFieldIndex("amount"),val);
                    rows.add(newRow);
                }
            }
        }
        for (RowX row : rows) {
            collector.collect(row);
        }
    }
    
    /**
     * Maps ten field names; any other name, such as reservediffx, yields null.
     */
    private String getDiffTypeField(String diffField){
        String type=null;
        switch (diffField){
            case "orddiff":
                //订单差异
                type="G";
                break;
            case "invoicediff":
                //发票差异
                type="H";
                break;
            case "feediff":
                //费用差异
                type="K";
                break;
            case "stdcostupamt":
                //更新成本差异
                type="M";
                break;
            case "diffqty":
                //数量差异
                type="P";
                break;
            case "madediff":
                //材料AUX差异
                type="Q";
                break;
            case "unjoindiffamt":
                //未加成差异
                type="R";
                break;
            case "madeupamt":
                //本厂母件差异
                type="S";
                break;
            case "otherdiff":
                //其它差异
                type="T";
                break;
            case "falldiff":
                //损失差异
                type="C";
                break;
            default:
                break;
        }
        return type;
    }
	
}
