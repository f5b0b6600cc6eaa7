/*
 * Copies each row's curadjustamt into the one current-period column that matches the row's
 * difftype code, and leaves every other column as it was. The output row layout is the same as the
 * input layout, so the mapped column must already exist in the source row meta.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

@SuppressWarnings("rawtypes")
public class DiffAllocDifftypeTranFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	@Override
    public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	/**
	 *  根据差异类型把金额填充到对应字段
	 */
	@Override
	public RowX map(RowX row) {
		
		String difftype = row.getString(sourceRowMeta.getFieldIndex("difftype"));
		String field = getDiffTypeField(difftype);
		// A difftype code with no mapping leaves the row unchanged. For example, "H" writes to
		// column "currinvoicediff", and a null curadjustamt is written as zero.
		if(field != null){
			row.set(sourceRowMeta.getFieldIndex("curr" + field), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("curadjustamt"))));
		}
		return row;
		
	}

	private String getDiffTypeField(String difftype){
		String field = null;
		switch(difftype){
	        
	        case "G" : field = "orddiff"; break;
	        case "H" : field = "invoicediff"; break;
	        case "K" : field = "feediff"; break;
	        case "M" : field = "stdcostupamt"; break;
	        case "P" : field = "diffqty"; break;
	        case "Q" : field = "madediff"; break;
	        case "R" : field = "unjoindiffamt"; break;
	        case "S" : field = "madeupamt"; break;
	        case "T" : field = "otherdiff"; break;
	        case "C" : field = "falldiff"; break;
            default : break;
        }
		return field;
	}


}
