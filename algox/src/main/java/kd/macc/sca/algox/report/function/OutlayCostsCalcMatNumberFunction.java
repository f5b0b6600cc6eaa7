/*
 * Fills materialnumber from each row's material id by querying the number field of bd_material.
 * Answers are cached per function instance, so each found material is read once. Rows with a null
 * or zero material id pass through untouched.
 */
package kd.macc.sca.algox.report.function;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按物料id填写物料编码（materialnumber），供按物料编码关联物料分类；字段与来源一致
 */
public class OutlayCostsCalcMatNumberFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    /**
     * material id -> number, read once per material.
     */
    private final Map<Long, String> numbers = new HashMap<>(16);

    public OutlayCostsCalcMatNumberFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        Long material = row.getLong(rowMeta.getFieldIndex("material"));
        if (material == null || material == 0L) {
            return row;
        }
        // HashMap.computeIfAbsent stores nothing for a null result, so a material that is not
        // found is queried again on each of its rows.
        String number = numbers.computeIfAbsent(material, id -> {
            DynamicObject mat = QueryServiceHelper.queryOne("bd_material", "number", new QFilter[] {new QFilter("id", "=", id)});
            return mat == null ? null : mat.getString("number");
        });
        // A material that is not found keeps the number the row already has.
        if (number != null) {
            row.set(rowMeta.getFieldIndex("materialnumber"), number);
        }
        return row;
    }
}
