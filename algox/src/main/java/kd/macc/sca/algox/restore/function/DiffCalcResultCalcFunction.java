/*
 * Computes the restored amounts for one group of cost rows and builds one summary row per linked
 * cost object (relacostobject). Incoming rows of type "5" are earlier summary rows: they are kept,
 * their amount fields are cleared, and they are reused. All other rows are detail rows. For each
 * detail row, reduce adds the completion differences into the running totals, works out the actual
 * cost for each period, and adds its differences and amounts into the matching summary row. It
 * then computes the actual cost for each summary row and emits the detail rows first and the
 * summary rows after, all stamped with the same random batch group id.
 */
package kd.macc.sca.algox.restore.function;

import static kd.macc.sca.algox.restore.common.DiffCalcHelper.DIFF_FIELD_ARR;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 暂估差异还原(单据)-计算本期还原金额
 *
 */
public class DiffCalcResultCalcFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {
        // The output schema is the input schema, so detail rows pass through as they are and new
        // summary rows can be built by copying a detail row.
        return sourceRowMeta;
    }
    // 批次尺寸
    private int batchSize = 8;
    /**
     * batchSize is the bound for the random batch group id, so it must be positive;
     * SecureRandom.nextInt throws IllegalArgumentException otherwise.
     */
    public DiffCalcResultCalcFunction(int batchSize){
        this.batchSize = batchSize;
    }

    /**
     * The steps must run in this order: split the rows, clear the summary amounts, process each
     * detail row, then compute summary actual costs. Summary actual costs read the sums, so they
     * can only be computed once every detail row has been added.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // key:还原表关联成本对象
        Map<Long,RowX> sumRowMap = Maps.newHashMapWithExpectedSize(10);
        // 非汇总行
        List<RowX> rows = Lists.newArrayList();

        // Detail rows are kept in a list because they must all be updated before any of them is
        // emitted.
        Iterator<RowX> iterator = iterable.iterator();
        Long costobjectId = null;
        while(iterator.hasNext()){
            RowX row = iterator.next();
            // costobject is read only from the first row of the group and becomes the costobject
            // of any summary row created later.
            if(costobjectId == null){
                costobjectId  = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
            }
            String type =row.getString(sourceRowMeta.getFieldIndex("type"));
            // If two type "5" rows share a relacostobject, the later one replaces the earlier one
            // in the map.
            if("5".equals(type)){
                // 已有的汇总行
                Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
                sumRowMap.put(relacostobject,row);
                continue;
            }

            rows.add(row);
        }

        // 产品累计还原行 初始化
        for(RowX rowX: sumRowMap.values()){
            // Only the five amount fields are cleared here, so the summed amounts come only from
            // this group's detail rows.
            rowX.set(this.getSourceRowMeta().getFieldIndex("startamt"), BigDecimal.ZERO);
            rowX.set(this.getSourceRowMeta().getFieldIndex("curramt"),BigDecimal.ZERO);
            rowX.set(this.getSourceRowMeta().getFieldIndex("compamt"), BigDecimal.ZERO);
            rowX.set(this.getSourceRowMeta().getFieldIndex("endamt"), BigDecimal.ZERO);
            rowX.set(this.getSourceRowMeta().getFieldIndex("totalamt"), BigDecimal.ZERO);
        }

        // 随机分配批次分组
        int batchGroupId = new SecureRandom().nextInt(batchSize);
        // One batch group id is drawn per group, in the range 0 to batchSize minus 1, so every row
        // of the group goes to the same batch.
        for (RowX row :  rows){

            // 累计差异加上完工差异
            for(String field : DIFF_FIELD_ARR){
                // This runs before calcActAmt and sumDiffAmt, so the total figures they read
                // already include completion. Example: total 10 and comp 4 leave total at 14.
                addBigDecimal(row, "total"+field, "comp"+field);
            }

            // 计算各时点完工实际成本：金额+各差异
            calcActAmt(row,"start", "startactcostupamt",DIFF_FIELD_ARR, "startamt");
            // This fills the five actcostupamt fields of the detail row from its amount and
            // difference fields.
            calcActAmt(row,"curr", "curractcostupamt",DIFF_FIELD_ARR, "curramt");
            calcActAmt(row,"comp", "compactcostupamt",DIFF_FIELD_ARR, "compamt");
            calcActAmt(row,"end", "endactcostupamt",DIFF_FIELD_ARR, "endamt");
            calcActAmt(row,"total", "totalactcostupamt",DIFF_FIELD_ARR, "totalamt");
            // 按还原表成本对象Id 汇总产品项
            Long relacostobject = row.getLong(sourceRowMeta.getFieldIndex("relacostobject"));
            if(!sumRowMap.containsKey(relacostobject)){
                // 生成累计差异行
                RowX rowX = generateSumRow(rows.get(0), costobjectId, relacostobject);
                sumRowMap.put(relacostobject, rowX);
            }
            // The difference fields for all five periods are added into the summary row, including
            // the total values that were just increased.
            sumDiffAmt(sumRowMap.get(relacostobject), row, "start",DIFF_FIELD_ARR);
            sumDiffAmt(sumRowMap.get(relacostobject), row, "curr",DIFF_FIELD_ARR);
            sumDiffAmt(sumRowMap.get(relacostobject), row, "comp",DIFF_FIELD_ARR);
            sumDiffAmt(sumRowMap.get(relacostobject), row, "end",DIFF_FIELD_ARR);
            sumDiffAmt(sumRowMap.get(relacostobject), row, "total",DIFF_FIELD_ARR);

            // The plain amount fields (startamt, curramt and so on) are summed separately, since
            // "amt" is not among the difference suffixes.
            sumDiffAmt(sumRowMap.get(relacostobject), row, "start", new String[]{"amt"});
            sumDiffAmt(sumRowMap.get(relacostobject), row, "curr", new String[]{"amt"});
            sumDiffAmt(sumRowMap.get(relacostobject), row, "comp", new String[]{"amt"});
            sumDiffAmt(sumRowMap.get(relacostobject), row, "end", new String[]{"amt"});
            sumDiffAmt(sumRowMap.get(relacostobject), row, "total", new String[]{"amt"});


        }

        // 计算汇总行各时点完工实际成本
        for(RowX sumRow : sumRowMap.values()){
            // Summary rows get the same actual-cost rule as detail rows, applied to their summed
            // fields.
            calcActAmt(sumRow,"start", "startactcostupamt",DIFF_FIELD_ARR, "startamt");
            calcActAmt(sumRow,"curr", "curractcostupamt",DIFF_FIELD_ARR, "curramt");
            calcActAmt(sumRow,"comp", "compactcostupamt",DIFF_FIELD_ARR, "compamt");
            calcActAmt(sumRow,"end", "endactcostupamt",DIFF_FIELD_ARR, "endamt");
            calcActAmt(sumRow,"total","totalactcostupamt", DIFF_FIELD_ARR, "totalamt");
        }

        // 输出明细行和汇总行
        for (RowX row :  rows){
            // 添加批次Id
            row.set(sourceRowMeta.getFieldIndex("batchgroupId"), batchGroupId);
            collector.collect(row);
        }
        // Summary rows are emitted after all detail rows.
        for(RowX sumRow : sumRowMap.values()){
            sumRow.set(sourceRowMeta.getFieldIndex("batchgroupId"), batchGroupId);
            collector.collect(sumRow);
        }
    }

    /**
     * 对累加字段 累加
     */
    private void addBigDecimal(RowX row, String targetfield, String srcfield){
        // Reads both fields through getBigDecimalOrZero and writes their sum back into the target
        // field.
        BigDecimal val = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(targetfield)));
        BigDecimal curVal = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(srcfield)));
        row.set(sourceRowMeta.getFieldIndex(targetfield), val.add(curVal));
    }

    /**
     * 计算完工实际成本
     */
    private void calcActAmt(RowX row, String pre, String targetfield,String[] diffFieldArr, String stAmtField){
        // The actual cost is the amount field plus every difference field named pre plus suffix.
        BigDecimal stAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(stAmtField)));
        // 期初、期末不计金额，只汇总差异
        if ("end".equals(pre) || "start".equals(pre)) {
            // For start and end the amount is dropped, so only differences count. Example: compamt
            // 100 with comp differences 5 and -2 gives compactcostupamt 103, while for start the
            // same differences give 3.
            stAmt = BigDecimal.ZERO;
        }
        for(String field : diffFieldArr){
            stAmt = stAmt.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(pre+field))));
        }

        // Any earlier value in the target field is overwritten, not added to.
        row.set(sourceRowMeta.getFieldIndex(targetfield), stAmt);
    }

    /**
     * 对差异金额 累计差异
     */
    private void sumDiffAmt(RowX sumRow, RowX curRow, String fieldPre, String[] fieldKeys){
        for(String field : fieldKeys){
            String actField = fieldPre + field;

            // A null value in the detail row is treated as zero, so a missing value adds nothing.
            BigDecimal val = curRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField));
            if(val == null){
                val = BigDecimal.ZERO;
            }
            // The summary row is changed in place and builds up across every detail row that has
            // the same relacostobject.
            sumRow.set(sourceRowMeta.getFieldIndex(actField),
                    val.add(BigDecimalUtils.getBigDecimalOrZero(sumRow.getBigDecimal(sourceRowMeta.getFieldIndex(actField)))));
        }
    }

    private RowX generateSumRow(RowX row, Long costobject, Long relacostobject){
        // The copy keeps the schema and the group's other columns; the code below clears the
        // identity and numeric fields.
        RowX newRow = row.copy();
        newRow.set(sourceRowMeta.getFieldIndex("type"), "5");
        newRow.set(sourceRowMeta.getFieldIndex("costobject"), costobject);
        newRow.set(sourceRowMeta.getFieldIndex("relacostobject"), relacostobject);
        // Element, material and unit keys are set to 0L, so the row stands for the whole cost
        // object rather than a single item.
        newRow.set(sourceRowMeta.getFieldIndex("element"), 0L);
        newRow.set(sourceRowMeta.getFieldIndex("subelement"), 0L);

        newRow.set(sourceRowMeta.getFieldIndex("material"), 0L);
        newRow.set(sourceRowMeta.getFieldIndex("mversion"), 0L);
        newRow.set(sourceRowMeta.getFieldIndex("auxpty"), 0L);
        newRow.set(sourceRowMeta.getFieldIndex("baseunit"), 0L);

        // Every difference, quantity, amount and actual-cost field starts at zero, so sumDiffAmt
        // and calcActAmt begin from an empty total.
        for(String field : DIFF_FIELD_ARR){
            newRow.set(sourceRowMeta.getFieldIndex("start"+field), BigDecimal.ZERO);
            newRow.set(sourceRowMeta.getFieldIndex("curr"+field), BigDecimal.ZERO);
            newRow.set(sourceRowMeta.getFieldIndex("comp"+field), BigDecimal.ZERO);
            newRow.set(sourceRowMeta.getFieldIndex("end"+field), BigDecimal.ZERO);
            newRow.set(sourceRowMeta.getFieldIndex("total"+field), BigDecimal.ZERO);
        }
        newRow.set(sourceRowMeta.getFieldIndex("startqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("currqty"),BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("compqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("endqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("totalqty"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("startamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("curramt"),BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("compamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("endamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("totalamt"), BigDecimal.ZERO);

        newRow.set(sourceRowMeta.getFieldIndex("startactcostupamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("curractcostupamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("compactcostupamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("endactcostupamt"), BigDecimal.ZERO);
        newRow.set(sourceRowMeta.getFieldIndex("totalactcostupamt"), BigDecimal.ZERO);

        return newRow;
    }

}
