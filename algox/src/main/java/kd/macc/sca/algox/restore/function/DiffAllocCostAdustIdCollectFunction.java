/*
 * Collapses each group of rows into one row carrying the first row's dimension fields and a
 * comma-separated list of the distinct cost adjustment ids found in the group. getResultRowMeta
 * builds the fixed eleven-field output schema once and reuses it, and reduce writes each value by
 * name into that schema. The costadjustids text has the form that
 * DiffAllocBillSaveFunction.createBill splits into source bill entries.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;

public class DiffAllocCostAdustIdCollectFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Cache for the output schema, built on the first call to getResultRowMeta.
     */
    private RowMeta rowMeta = null;

    @Override
    public RowMeta getResultRowMeta() {
        if (rowMeta != null) {
            return rowMeta;
        }

        rowMeta = new RowMeta(new Field[] {
                new Field("material", DataType.LongType), new Field("mversion", DataType.LongType),
                new Field("auxpty", DataType.LongType), new Field("configuredcode", DataType.LongType),
                new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
                new Field("lot", DataType.StringType), new Field("keycol", DataType.StringType),
                new Field("keycolid", DataType.LongType), new Field("costobject", DataType.LongType),
                new Field("costadjustids", DataType.StringType) });
        return rowMeta;
    }

    /**
     * Receives a message when emitting a row fails.
     */
    private DebugInfoMsgHandler msgHander = null;

    public DiffAllocCostAdustIdCollectFunction(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        RowX colRow = new RowX(getResultRowMeta().getFieldCount());
        RowX baseRow = null;
        Iterator<RowX> iterator = iterable.iterator();
        int i = 0;
        // A set, so that an id repeated within the group is listed once.
        Set<Long> adjustIds = Sets.newHashSetWithExpectedSize(10);
        while (iterator.hasNext()) {
            RowX curRow = iterator.next();
            Long costadjustid = curRow.getLong(this.sourceRowMeta.getFieldIndex("costadjustid"));
            // Ids that CadEmptyUtils.isEmpty flags are left out of the list.
            if (!CadEmptyUtils.isEmpty(costadjustid)) {
                adjustIds.add(costadjustid);
            }
            // Only the first row supplies dimension values; later rows add only their ids.
            if (i == 0) {
                baseRow = curRow;
            }
            i += 1;
        }
        // An empty group emits nothing.
        if (baseRow == null) {
            return;
        }
        colRow.set(getResultRowMeta().getFieldIndex("material"), this.getLongValue(baseRow, "material"));
        colRow.set(getResultRowMeta().getFieldIndex("mversion"), this.getLongValue(baseRow, "mversion"));
        colRow.set(getResultRowMeta().getFieldIndex("auxpty"), this.getLongValue(baseRow, "auxpty"));
        colRow.set(getResultRowMeta().getFieldIndex("configuredcode"), this.getLongValue(baseRow, "configuredcode"));
        colRow.set(getResultRowMeta().getFieldIndex("tracknumber"), this.getLongValue(baseRow, "tracknumber"));
        colRow.set(getResultRowMeta().getFieldIndex("project"), this.getLongValue(baseRow, "project"));
        colRow.set(getResultRowMeta().getFieldIndex("lot"), this.getStringValue(baseRow, "lot"));
        colRow.set(getResultRowMeta().getFieldIndex("keycol"), this.getStringValue(baseRow, "keycol"));
        colRow.set(getResultRowMeta().getFieldIndex("keycolid"), this.getLongValue(baseRow, "keycolid"));
        colRow.set(getResultRowMeta().getFieldIndex("costobject"), this.getLongValue(baseRow, "costobject"));
        colRow.set(getResultRowMeta().getFieldIndex("costadjustids"), this.getCostadjustIdsStr(adjustIds));
        // A failure in collect is not rethrown: the row is dropped, and its values are passed as
        // JSON to the message handler.
        try {
            collector.collect(colRow);
        } catch (Exception ex) {
            this.msgHander.dealInfoMsg("ErrorString:" + JSON.toJSONString(colRow.values()));
        }
    }

    /**
     * Joins ids with a trailing comma, e.g. {101, 205} gives "101,205,". The order follows HashSet
     * iteration and is not fixed, and an empty set gives an empty string.
     */
    private String getCostadjustIdsStr(Set<Long> adjustIds) {
        StringBuilder sb = new StringBuilder();
        for (Long id : adjustIds) {
            sb.append(id).append(",");
        }
        return sb.toString();
    }

    /**
     * A null value becomes 0L, so numeric dimensions are never null in the output.
     */
    private Long getLongValue(RowX row, String key) {
        Long val = row.getLong(sourceRowMeta.getFieldIndex(key));
        if (val == null) {
            return 0L;
        }
        return val;
    }

    /**
     * A null value becomes an empty string.
     */
    private String getStringValue(RowX row, String key) {
        String val = row.getString(sourceRowMeta.getFieldIndex(key));
        if (val == null) {
            return "";
        }
        return val;
    }
}
