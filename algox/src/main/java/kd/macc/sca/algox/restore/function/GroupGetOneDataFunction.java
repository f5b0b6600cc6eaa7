/*
 * Group-reduce step that passes on only the first row of each group, unchanged and with the same
 * row meta as its input; an empty group emits nothing. Which row counts as first depends on the
 * order in which the group's rows arrive.
 */
package kd.macc.sca.algox.restore.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 每个分组只取第一行，字段与来源一致
 */
public class GroupGetOneDataFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> it = iterable.iterator();
        if (it.hasNext()) {
            collector.collect(it.next());
        }
    }
}
