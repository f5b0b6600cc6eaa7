/*
 * Copies one row's amount column into the difference column that matches the row's difference-type
 * code, and leaves the row schema unchanged. map reads difftype and getDiffTypeField turns the
 * code letter into a column suffix. The amount is then written to keyPre plus that suffix, with a
 * null amount written as zero. Rows whose code has no mapping pass through untouched.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * VER可逆成本差异计算行列转换
 *
 */
public class DiffCommonDifftypeTranFunction extends MapFunction{

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    //固定字段的前缀
    private String keyPre="";
    /**
     * This is the column whose value is copied; the constructor always overwrites this default and
     * the prefix, so both come from the caller.
     */
    private String amtField="curadjustamt";

    public DiffCommonDifftypeTranFunction(String keyPre, String amtField){
    	this.keyPre = keyPre;
        this.amtField = amtField;
    }

    @Override
    public RowMeta getResultRowMeta(){
        // The output reuses the input schema, so every target column keyPre plus suffix must
        // already exist in the source rows.
        return this.sourceRowMeta;
    }

	@Override
	public RowX map(RowX row){
	    //按差异类型将金额写入对应的差异字段
	    String difftype = row.getString(sourceRowMeta.getFieldIndex("difftype"));
        String field = getDiffTypeField(difftype);
        // A null field means the code is unmapped; the row is returned as it is and keeps whatever
        // its target columns held.
        if (field != null) {
            // Example: keyPre "comp" with difftype "H" writes the amount into compinvoicediff.
            row.set(sourceRowMeta.getFieldIndex(keyPre + field),
                    BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(amtField))));
        }
		return row;
	}
	
	private String getDiffTypeField(String difftype){

        String field = null;
        // A switch on a null String throws NullPointerException, so every row must carry a type
        // code.
        switch (difftype){
            case "G":
                  //订单差异
                field="orddiff";
                  break;
            case "H":
                  //发票差异
                field="invoicediff";
                  break;
            case "K":
                  //费用差异
                field="feediff";
              break;
            case "M":
                  //更新成本差异
                field="stdcostupamt";
                  break;
            case "P":
                  //数量差异
                field="diffqty";
                  break;
            case "Q":
                  //材料AUX差异
                field="madediff";
                  break;
            case "R":
                  //未加成差异
                field="unjoindiffamt";
                  break;
            case "S":
                  //本厂母件差异
                field="madeupamt";
                  break;
            case "T":
                  //其它差异
                field="otherdiff";
                  break;
            case "C":
                  //损失差异
                field="falldiff";
                  break;
            case "X":
                  //预留差异X
                field="reservediffx";
                  break;
            case "W":
                  //预留差异W
                field="reservediffw";
                  break;
            case "Y":
                  //预留差异Y
                field="reservediffy";
                  break;
            // Any code outside the listed letters arrives here and yields null.
            default:
                break;
        }
        return field;
	
	}

}
