/*
 * Provides AlgoX DataSetX helpers. They union two sets in the first set's column order, either
 * directly or after padding the second set's missing columns with type defaults. They also copy
 * row values by field name, turn RowX iterables into an ordered DataSet, add zero-valued
 * BigDecimal columns, and run grouped sum, max and min.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;

/**
 * AlgoX帮助类
 */
public class DataSetXHelper {
    /**
     * 按dataSet1的字段顺序合并两个表
     *
     * @param dataSet1
     * @param dataSet2
     * @return
     */
    public static DataSetX union(DataSetX dataSet1, DataSetX dataSet2) {

        // The second set is reduced and reordered to the first set's field names, so it must
        // contain every field of dataSet1.
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);
        return dataSet1;
    }

    /**
     * 合并两个不完全相同的表，如果对应表行间缺少字段，则插入缺省值
     * @param dataSet1  类似：字段1、字段2、字段3、字段5、字段4、字段6
     * @param dataSet2  类似：字段1、字段2、字段3、字段4、字段6
     * @return
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2){
        // A null default means missing string columns are filled with a single space.
        return unionIfRowDiff(dataSet1,dataSet2,null);
    }
    /**
     *  合并两个不完全相同的表，如果对应表行间缺少字段，则插入缺省值为EMPTY的字符串
     * @param dataSet1
     * @param dataSet2
     * @return
     */
    public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX dataSet1, DataSetX dataSet2){
        // Missing string columns are filled with the empty string instead of a space.
        return unionIfRowDiff(dataSet1,dataSet2,"");
    }
    /**
     *  合并两个不完全相同的表，如果对应表行间缺少字段，则插入缺省值
     * @param dataSet1  类似：字段1、字段2、字段3、字段5、字段4、字段6  ，这个表是最后合并后的表名，包含所有dataSet2的字段
     * @param dataSet2  类似：字段1、字段2、字段3、字段4、字段6   ，  这个表最后结果字段会和合并的dataSet1表字段一致，合并后方法返回的表是以dataSet1为基准。
     * @param defaultStr  字符串类型字段默认值
     * @return
     */
    public static DataSetX unionIfRowDiff(DataSetX dataSet1, DataSetX dataSet2, String defaultStr){

        List<Field> srcFileds = Lists.newArrayList(dataSet1.getRowMeta().getFields());
        List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
        // What remains are the fields of dataSet1 absent from dataSet2, as judged by Field
        // equality. With the javadoc example, only field 5 is left.
        srcFileds.removeAll(destFields);

        // Each missing column gets a zero, false or string default by type. Types not listed leave
        // null, and a timestamp gets the current time, computed once for all rows.
        Object[] values = new Object[srcFileds.size()];
        for (int i = 0; i < srcFileds.size(); i++) {
            DataType dt = srcFileds.get(i).getDataType();
            if(dt.equals(DataType.BigDecimalType)){
                values[i] = BigDecimal.ZERO;
            }else if(dt.equals(DataType.BooleanType)){
                values[i] = false;
            }else if(dt.equals(DataType.DoubleType)){
                values[i] = 0d;
            }else if(dt.equals(DataType.IntegerType)){
                values[i] = 0;
            }else if(dt.equals(DataType.LongType)){
                values[i] = 0l;
            }else if(dt.equals(DataType.StringType)){
                if(defaultStr!=null){
                    values[i] = defaultStr;
                }else{
                    // 未指定时字符串缺省为空格
                    values[i] = " ";
                }

            }else if(dt.equals(DataType.TimestampType)){
                values[i] = new Date();
            }

        }
        // addFields is skipped when dataSet2 already has every field of dataSet1.
        if(srcFileds.size()>0) {
            dataSet2 = dataSet2.addFields(srcFileds.toArray(new Field[0]), values);
        }

        // After padding, selecting dataSet1's names puts the columns in its order and drops any
        // extra dataSet2 fields before the union.
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        dataSet1 = dataSet1.union(dataSet2);
        return dataSet1;
    }

    /**
     *   按字段名把源行的值复制到目标行
     * @param destRow
     * @param destRowMeta
     * @param srcRow
     * @param srcRowMeta
     * @param copyFields
     * @return
     */
    public static RowX copyRowX(RowX destRow, RowMeta destRowMeta,
                                RowX srcRow, RowMeta srcRowMeta, String[] copyFields){
        for(String key :copyFields){
            // Indexes are looked up by name on each side, so the two row metas may differ in field
            // order; each copied name must exist in both.
            destRow.set(destRowMeta.getFieldIndex(key), srcRow.get(srcRowMeta.getFieldIndex(key)));
        }
        return destRow;
    }

    /**
     * Algox 行数据的迭代器 转 Java 代码的API 的 DataSet
     *
     * @param rows 行的迭代器
     * @param orderArr 排序字段数组
     * @param rowMeta
     * @return
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows,String[] orderArr,RowMeta rowMeta) {
        // All rows are buffered in memory before the DataSet is created.
        List<Object[]> dataList = new ArrayList<Object[]>(10);
        for(RowX row : rows){
            dataList.add(row.values());
        }

        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
        if(orderArr==null) {
            return ds;
        }
        // A null order array returns the rows in iteration order.
        return ds.orderBy(orderArr);
    }

    /**
     * 给Algox 用到的DataSetX 增加缺省值为0的BigDecimal字段
     * @param srcDataSetX    原始DataSetX
     * @param fields         待增加的字段数组
     * @return
     */
    public static DataSetX addBigDecimalFields(DataSetX srcDataSetX,String[] fields){

        // With no fields to add, the input is returned as is.
        if(fields==null || fields.length==0) {
            return srcDataSetX;
        }
        int length = fields.length;
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];
        for (int i = 0; i < fields.length; i++) {
            dsfields[i] = new Field(fields[i],DataType.BigDecimalType);
            defaultValues[i] = BigDecimal.ZERO;
        }

        // Every added column is BigDecimal with a default of zero.
        return srcDataSetX.addFields(dsfields,defaultValues);
    }

    /**
     * Grouper 求和操作
     *
     * @param srcDataSetX
     * @param groupfields
     * @param sumfields
     * @return
     */
    public static DataSetX groupBySum(DataSetX srcDataSetX,String[] groupfields,String[] sumfields){

        // Sums only, with no max or min columns.
        return groupByAndDataDeal(srcDataSetX,groupfields,sumfields,null,null);
    }

    /**
     * Grouper 操作
     *
     * @param srcDataSetX
     * @param groupfields
     * @param sumfields
     * @param maxfields
     * @param minFields
     * @return
     */
    public static DataSetX groupByAndDataDeal(DataSetX srcDataSetX,String[] groupfields,String[] sumfields,
                                              String[] maxfields,String[] minFields){

        // An empty group list is rejected with a business exception.
        if(groupfields.length==0) {
            throw new KDBizException("group field is null");
        }

        DataSetX dataDsx  = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupfields);

        // sum最大最小值
        if(sumfields!=null) {
            for(String showQtyCol : sumfields) {
                if(dataDsx==null) {
                    // The first aggregate is applied on the Grouper, and each later one is chained
                    // on the result of the previous call. Sums come first, then maxima, then
                    // minima.
                    dataDsx = detailGrouper.sum(showQtyCol);
                }else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if(maxfields!=null) {
            for(String showQtyCol : maxfields) {
                if(dataDsx==null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                }else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }
        if(minFields!=null) {
            for(String showQtyCol : minFields) {
                if(dataDsx==null) {
                    dataDsx = detailGrouper.min(showQtyCol);
                }else {
                    dataDsx = dataDsx.min(showQtyCol);
                }
            }
        }
        if(dataDsx==null) {
            // With no aggregate fields at all, the ungrouped source is returned.
            return srcDataSetX;
        }
        return dataDsx;

    }
}
