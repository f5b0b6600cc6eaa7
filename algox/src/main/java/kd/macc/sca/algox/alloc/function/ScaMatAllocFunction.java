/*
 * Reduces each group of material use collection entry ids to one allocation result serialized as
 * JSON. It gathers the group's ids and reloads those entries with their bill headers.
 * ScaMatAllocHelper.toAllocSubMethod then fills an AllocResult, and a single row with one string
 * column, "json", is emitted. The cost account map given to the constructor is passed to every
 * reduce call.
 */
package kd.macc.sca.algox.alloc.function;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;
import kd.macc.sca.algox.alloc.ScaMatAllocHelper;

public class ScaMatAllocFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> costAccountMap;

    /**
     * A single string column, which getResultRowMeta reports and reduce fills.
     */
    private RowMeta rowMeta = new RowMeta(new String[]{"json"}, new DataType[]{DataType.StringType});

    public ScaMatAllocFunction(Map<String, Object> costAccountMap) {
        this.costAccountMap = costAccountMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> it, Collector coll) {
        List<Long> entryIds = new ArrayList<>(1024);
        int groupId = 0;
        int index = 0;
        // Column 0 of each input row is the entry id and column 1 the group id. The group id is
        // read from the first row only, and stays 0 if the group has no rows.
        for (RowX rowX : it) {
            entryIds.add(rowX.getLong(0));
            if (index == 0) {
                groupId = rowX.getInteger(1);
            }
            index++;
        }

        // All entries of the group are fetched in one query through an IN filter on their ids.
        QFilter entityIdFilter = new QFilter("entryentity.id", "in", entryIds);
        DynamicObjectCollection bills = QueryServiceHelper.query(
            "sca_matusecollect",
            "id, billno, bizdate, org, manuorg, costcenter, biztype,srcbiztype, appnum, sourcebillid, srcauditdate, auditdate," 
                + "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.group As materialgroup,"
                + " entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location,"
                + "entryentity.outinvtype AS outinvtype,"
                + "entryentity.costobject AS costobject,"
                + " entryentity.unit AS unit,entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework,entryentity.configuredcode AS configuredcode,"
                + "entryentity.tracknumber AS tracknumber,entryentity.project AS project,entryentity.lotcoderule AS lotcoderule",
            entityIdFilter.toArray()
        );
        
        AllocResult res = new AllocResult();
        // The result starts with an empty reason map before the helper runs.
        res.setReasonMap(new HashMap<>());
        ScaMatAllocHelper.toAllocSubMethod(bills, costAccountMap, groupId, res);

        RowX colRow = new RowX(rowMeta.getFieldCount());
        // The whole AllocResult is serialized with fastjson into the one column, so each group
        // emits exactly one row.
        colRow.set(rowMeta.getFieldIndex("json"), JSON.toJSONString(res));
        coll.collect(colRow);
    }
}
