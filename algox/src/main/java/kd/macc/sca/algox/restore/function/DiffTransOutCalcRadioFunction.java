/*
 * Splits each group's difference amounts across its rows in proportion to each row's quantity and
 * writes the shares into the matching comp-prefixed columns. reduce buffers the group. For a
 * single row it copies the amounts straight across; otherwise it calls factAmtCalc. When the
 * group's quantities sum to zero, the group collapses to its first row, with the source bill
 * references cleared and its own amounts copied across. The amounts to split are read from the
 * first row only.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * VER：计算差异类型金额占比
 *
 */
public class DiffTransOutCalcRadioFunction extends GroupReduceFunction {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;
    //计算参数（精度）
    private DiffCalcDataArgs args=null;
    /**
     * args supplies the price precision used for the unit cost and the amount precision used for
     * each share.
     */
    public DiffTransOutCalcRadioFunction(DiffCalcDataArgs args){
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iteraRows, Collector cols){
          //先将数据碎片放到list对象中
             List<RowX> listRows = Lists.newArrayList();
             for(RowX row:iteraRows){
                 listRows.add(row);
             }
             //若只有一条数据
            if (listRows.size()==1){
                for (String field:DiffCalcHelper.DIFF_FIELD_ARR){
                    listRows.get(0).set(sourceRowMeta.getFieldIndex("comp"+field),
                            listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex(field)));
                }
            }else{
                 //调用方法计算
                 int returnCode=factAmtCalc(listRows);
                 // A return of 0 means the quantities summed to zero and no ratio can be formed;
                 // only the first row is emitted and the other rows of the group are dropped.
                 if (returnCode==0){
                     RowX row = listRows.get(0);
                     // The remaining row stands for the whole group, so its source bill and entry
                     // ids are reset to 0.
                     row.set(sourceRowMeta.getFieldIndex("sourcebill"), 0L);
                     row.set(sourceRowMeta.getFieldIndex("sourcebillentry"), 0L);
                     for (String field:DiffCalcHelper.DIFF_FIELD_ARR){
                         row.set(sourceRowMeta.getFieldIndex("comp"+field),
                                 row.getBigDecimal(sourceRowMeta.getFieldIndex(field)));
                     }
                     listRows = Lists.newArrayList();
                     listRows.add(row);

                 }
            }
            for (RowX lRow : listRows) {
                cols.collect(lRow);
            }
    }


    /** 按照数量占比来计算成本*
     * @param listRows
     * @return 0表示数量合计为0未分摊，1表示已按数量分摊
     */
    private int factAmtCalc(List<RowX> listRows) {
        BigDecimal totalQty=BigDecimal.ZERO, tmpQty=BigDecimal.ZERO;
        //存放需要补差异的对象
        RowX fillDiffRow = null;
        // One pass both totals the quantities and finds the row with the largest absolute
        // quantity, which later absorbs the rounding remainder.
        for(RowX row: listRows) {
            BigDecimal proFinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
            //记录数量绝对值最大的行，用于补尾差
            if(proFinQty.abs().compareTo(tmpQty.abs())>0) {
                tmpQty = proFinQty;
                fillDiffRow = row;
            }
            //将数量进行累加
            totalQty=totalQty.add(proFinQty);
        }
        // A zero total, including positive and negative quantities that cancel out, returns before
        // any comp column is written.
        if (BigDecimal.ZERO.compareTo(totalQty)==0){
            return 0;
        }
        //数量处理完毕，开始进行差异字段金额计算，由于差异字段可能有很多，所以采用循环的方式处理
        for (String field:DiffCalcHelper.DIFF_FIELD_ARR){
            BigDecimal amount = BigDecimalUtils.getBigDecimalOrZero(listRows.get(0).getBigDecimal(
                    sourceRowMeta.getFieldIndex(field)));
            //只有金额不为0，才进行后续处理
            if (!(amount.compareTo(BigDecimal.ZERO)== 0)){
                //计算单位金额
                BigDecimal unitCost=amount.divide(totalQty, args.getPricePrecision(),RoundingMode.HALF_UP);
                // diffAmt starts at the full amount and loses each rounded share, so what is left
                // is the rounding remainder.
                BigDecimal diffAmt=amount;
                for(RowX row: listRows) {
                    BigDecimal proFinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
                    // Example: amount 100, quantities 1, 1, 1 and precision 2 give a unit cost of
                    // 33.33 and a share of 33.33 per row. The remainder of 0.01 goes to the first
                    // row, because a tie does not replace the earlier row, so that row ends at
                    // 33.34.
                    BigDecimal cost = proFinQty.multiply(unitCost).setScale(args.getAmtPrecision(), RoundingMode.HALF_UP);
                    row.set(sourceRowMeta.getFieldIndex("comp"+field), cost );
                    diffAmt=diffAmt.subtract(cost);
                }
                // fillDiffRow is null only when every quantity is zero, and the zero-total check
                // has already excluded that case.
                if (null != fillDiffRow && (!(diffAmt.compareTo(BigDecimal.ZERO)==0))){
                    BigDecimal cost = fillDiffRow.getBigDecimal(sourceRowMeta.getFieldIndex("comp"+field));
                    cost = cost.add(diffAmt);
                    fillDiffRow.set(sourceRowMeta.getFieldIndex("comp"+field), cost );
                }
            }
        }
        return 1;



    }
	
}
