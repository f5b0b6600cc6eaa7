/*
 * Completes the rows in a group that lack a product by copying columns from a row that has one.
 * reduce buffers the group and takes as its base the last row whose product is not empty by
 * CadEmptyUtils. Each row without a product then receives every base column except the difference,
 * comp and excomp amounts and relement/rsubelement. After that, its element and subelement take
 * the relement/rsubelement values. All rows, filled or not, are emitted in input order.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * VER：无商品的行按同组有商品的行补全字段
 *
 */
public class DiffTransOutDealVouDataFunction extends GroupReduceFunction {


    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector){
        List<RowX> listRows = Lists.newArrayList();
        Long entryid = null;
        RowX baseRow = null;
        List<RowX> wDealRows = Lists.newArrayList();
        for(RowX row:iterable){
            //获取商品，如果有商品就直接取本层，如果没有商品就要用下层字段
            Long tempEntryId = row.getLong(sourceRowMeta.getFieldIndex("product"));
            if (!CadEmptyUtils.isEmpty(tempEntryId)){
                // A later row with a product replaces an earlier one, so the last such row becomes
                // the base.
                entryid=tempEntryId;
                //处理取到空行的场景，基本行记录
                baseRow = row;
            }else{
                wDealRows.add(row);
            }
            listRows.add(row);
        }
        //如果都是空数据,直接返回
        if (listRows.isEmpty()){
            return;
        }
        //一般进来的数据均有商品ID，除非异常数据
        if (entryid==null){
            // A group with no product at all emits nothing, so all of its rows are dropped.
            return;
        }
        if (!wDealRows.isEmpty()){
            //处理空数据行，将主键，商品填入
            Set<String> notFillFields = getNotFillField();
            for(RowX row: wDealRows){
                for(String field: sourceRowMeta.getFieldNames()){
                    // Amount columns are excluded, so each filled row keeps its own amounts while
                    // taking the base row's keys and dimensions.
                    if (!notFillFields.contains(field)){
                        int index = sourceRowMeta.getFieldIndex(field);
                        if (baseRow!=null){
                            row.set(index,baseRow.get(index));
                        }

                    }
                }
                //客供成本差异字段的值注入普通字段
                row.set(sourceRowMeta.getFieldIndex("element"),row.get(sourceRowMeta.getFieldIndex("relement")));
                row.set(sourceRowMeta.getFieldIndex("subelement"),row.get(sourceRowMeta.getFieldIndex("rsubelement")));
            }
        }
        for (RowX row : listRows) {
            collector.collect(row);
        }



    }

    /**
     * The excluded set is rebuilt for each group: each DIFF_FIELD_ARR field, its comp and excomp
     * variants, and the two r-prefixed element columns.
     */
    private Set<String> getNotFillField(){
        Set<String> fields= Sets.newHashSetWithExpectedSize(10);
        for (String field : DiffCalcHelper.DIFF_FIELD_ARR){
            fields.add(field);
            fields.add("comp"+field);
            fields.add("excomp"+field);
        }
        fields.add("relement");
        fields.add("rsubelement");
        return fields;
    }

	
}
