/*
 * Reduces each comp-prefixed difference amount by the matching excomp-prefixed amount, row by row
 * over DIFF_FIELD_ARR, and leaves the schema unchanged.
 */
package kd.macc.sca.algox.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * VER：处理发生的损耗
 *
 */
public class DiffTransOutDealVoucherAmtFunction extends MapFunction {


    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX paramRowX){
        for(String field : DiffCalcHelper.DIFF_FIELD_ARR){
            //发生的值
            BigDecimal comAmt = BigDecimalUtils.getBigDecimalOrZero(paramRowX.getBigDecimal(sourceRowMeta.getFieldIndex("comp"+field)));
            //凭证的值
            BigDecimal vouAmt = BigDecimalUtils.getBigDecimalOrZero(paramRowX.getBigDecimal(sourceRowMeta.getFieldIndex("excomp"+field)));
            // When excomp is zero or null, the comp column is left as it is, so a null comp stays
            // null rather than becoming 0. Example: comp 50 with excomp 8 becomes 42.
            if (!(vouAmt.compareTo(BigDecimal.ZERO)==0)){
                //发生-损耗
                paramRowX.set(sourceRowMeta.getFieldIndex("comp"+field), comAmt.subtract(vouAmt));
            }
        }

        return paramRowX;
    }
	
}
