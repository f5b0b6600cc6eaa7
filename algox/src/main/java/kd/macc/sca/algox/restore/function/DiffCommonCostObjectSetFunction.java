/*
 * Fills in the related cost object on each row in place: when relacostobject is null or 0 it is
 * set to the row's own costobject, so a row with costobject 42 and relacostobject 0 leaves with
 * relacostobject 42.
 */
package kd.macc.sca.algox.restore.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class DiffCommonCostObjectSetFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
       return sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // 添加关联成本对象id
        Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
        if (relacostobject == null || relacostobject.longValue() == 0) {
            // 没有关联成本对象时取本行成本对象id
            row.set(sourceRowMeta.getFieldIndex("relacostobject"), row.getLong(sourceRowMeta.getFieldIndex("costobject")));
        }
        return row;
    }

}
