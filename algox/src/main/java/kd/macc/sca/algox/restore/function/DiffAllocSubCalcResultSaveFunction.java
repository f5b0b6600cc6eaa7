/*
 * Group-reduce step that writes each group's rows as lower-level difference entries into
 * t_sca_subdiffresultentry and emits one row holding how many it wrote. Each source row's cost
 * object is looked up in the map to its analysis result header id, and rows with no header are
 * skipped. The rest become parameter arrays in the column order built once in the static block.
 * These arrays are flushed in batches of batchSize, each batch in a new transaction under a
 * sharding hint on the period.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * 差异分析计算结果-下级差异分录(entryentity2)保存，每个分组输出一行保存的行数(size)
 */
public class DiffAllocSubCalcResultSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * 维度字段 -> 分录列
     */
    private static final String[][] DIM_COLS = new String[][] { { "type", "ftype2" },
            { "relacostobject", "frelacostobjectid2" }, { "costelement", "felementid2" },
            { "costsubelement", "fsubelementid2" }, { "material", "fmaterialid2" }, { "auxpty", "fauxptyid2" },
            { "mversion", "fmatversionid2" }, { "configuredcode", "fconfiguredcodeid2" },
            { "tracknumber", "ftracknumberid2" }, { "project", "fprojectid2" }, { "lot", "flot2" },
            { "keycol", "fkeycol2" }, { "keycolid", "fkeycol2id" } };

    private static final String[] PRE_ARR = new String[] { "start", "curr", "comp", "end", "total" };

    /**
     * Must stay below PRE_ARR: static fields initialise in text order, and getAmtFields reads
     * PRE_ARR, which would still be null if this line came first.
     */
    private static final String[] AMT_FIELDS = getAmtFields();

    private static final String INSERT_SQL;

    static {
        // Columns start with fentryid and fid, then each dimension entry column, then each amount
        // field wrapped as "f" + field + "2"; one placeholder is added per column, giving 2 +
        // DIM_COLS.length + AMT_FIELDS.length, the same count that reduce puts into each parameter
        // array.
        StringBuilder cols = new StringBuilder("fentryid,fid");
        StringBuilder vals = new StringBuilder("?,?");
        for (String[] dim : DIM_COLS) {
            cols.append(',').append(dim[1]);
            vals.append(",?");
        }
        for (String field : AMT_FIELDS) {
            cols.append(",f").append(field).append('2');
            vals.append(",?");
        }
        INSERT_SQL = "insert into t_sca_subdiffresultentry(" + cols + ") values(" + vals + ")";
    }

    private final RowMeta rowMeta = new RowMeta(new String[] { "size" }, new DataType[] { DataType.IntegerType });

    // 成本对象id->分析结果表id
    private Map<Long, Long> costobjectDiffCalcResultIdMap;

    private long periodId;

    private long batchSize;

    public DiffAllocSubCalcResultSaveFunction(Map<Long, Long> costobjectDiffCalcResultIdMap, long periodId,
            long batchSize) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
        this.periodId = periodId;
        this.batchSize = batchSize;
    }

    /**
     * For each prefix in PRE_ARR order, appends the prefixed standard fields joined with the
     * prefixed difference fields from DiffCalcHelper; this order fixes the order of the amount
     * columns in INSERT_SQL and of the values in reduce.
     */
    private static String[] getAmtFields() {
        List<String> fields = Lists.newArrayList();
        for (String pre : PRE_ARR) {
            for (String field : DiffCalcHelper.stringArrUnion(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR, pre),
                    DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR, pre))) {
                fields.add(field);
            }
        }
        return fields.toArray(new String[0]);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<Object[]> paramList = Lists.newArrayList();
        int size = 0;
        for (RowX row : iterable) {
            // The field index is resolved through the input row meta on every row; a cost object
            // absent from the map yields a null fid below.
            Long costobjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
            // 没有分析结果表头的成本对象不保存
            Long fid = costobjectDiffCalcResultIdMap.get(costobjectId);
            if (fid == null) {
                continue;
            }
            List<Object> params = Lists.newArrayListWithExpectedSize(2 + DIM_COLS.length + AMT_FIELDS.length);
            // Each inserted entry gets a freshly generated id, while fid ties it to the result
            // header of its cost object.
            params.add(ID.genLongId());
            params.add(fid);
            for (String[] dim : DIM_COLS) {
                // Dimension values are read by source field name (dim[0]) in DIM_COLS order, which
                // matches the column order of INSERT_SQL.
                params.add(DiffCalcHelper.getAlgoXRowVal(row, sourceRowMeta, dim[0], true));
            }
            for (String field : AMT_FIELDS) {
                params.add(DiffCalcHelper.getAlgoXRowVal(row, sourceRowMeta, field, true));
            }
            paramList.add(params.toArray());
            // size counts only rows queued for insert; skipped rows are not counted.
            size++;
            // With batchSize 500 and 1200 saved rows, this flushes 500 and then 500, and the 200
            // left are written after the loop; a batchSize of 0 or below flushes every row alone.
            if (paramList.size() >= batchSize) {
                executeBatch(paramList);
                paramList.clear();
            }
        }
        // Writes the remainder; when the group had no saved rows nothing is executed.
        if (!paramList.isEmpty()) {
            executeBatch(paramList);
        }
        // Every group emits exactly one row, with size 0 when nothing was saved.
        RowX result = new RowX(rowMeta.getFieldCount());
        result.set(0, size);
        collector.collect(result);
    }

    private void executeBatch(List<Object[]> entrys) {
        // The sharding hint routes on t_sca_diffcalcresult with fperiodid equal to this period and
        // is closed when the block ends.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                new HintCondition[] { new HintCondition("fperiodid", "=", this.periodId) })) {
            // Each batch runs in its own new transaction, separate from any transaction of the
            // caller.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(DBRoute.of("cal"), INSERT_SQL, entrys);
            }
        }
    }
}
