/*
 * Replaces numeric difference-type codes with letters in each row: 1 becomes P, 2 becomes Q, 3
 * becomes S and 4 becomes R.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * VER：转换差异类型，将数据中的数字转化为字母
 *
 */
public class DiffTransOutTransDiffTypeFunction extends MapFunction {

    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;


    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row){
        int index = sourceRowMeta.getFieldIndex("difftype");
        String difftype = row.getString(index);
        if ("1".equals(difftype)) {
            //1 数量差异
            difftype = "P";
        } else if ("2".equals(difftype)) {
            //2 材料AUX差异
            difftype = "Q";
        } else if ("3".equals(difftype)) {
            //3  本厂母件差异
            difftype = "S";
        } else if ("4".equals(difftype)){
            //4  未加成差异
            difftype = "R";
        }
        // Any other value, including an existing letter or null, is written back unchanged, so
        // applying the map twice gives the same result.
        row.set(index, difftype);
        return row;
    }
}
