/*
 * Provides tracing helpers that print the rows of a DataSet or DataSetX whose named column equals
 * a given value, together with a header of the column aliases. The text goes either to the logger
 * in 8000-character chunks or to an IInfoMsgHandler. An empty compare value turns tracing off. The
 * DataSetX variant inserts a reduceGroup step that passes every row through unchanged and logs the
 * matching rows of each group. The helpers also include a full dump, detection of a debugger
 * agent, and RowX-to-list and RowX-to-DataSet conversion.
 */
package kd.macc.sca.algox.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class DataSetXLogUtil {
    private static final Log logger = LogFactory.getLog(DataSetXLogUtil.class);

    /**
     * 跟踪日志，获取Algox DataSetX数据行中指定字段的值是否等于button参数指定值
     *
     * @param dsx
     * @param colName
     * @param compareVal
     * @param message
     * @return
     */
    public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, String message) {
        return logDataSetX(dsx,colName,compareVal,message,null);
    }

    /**
     * 跟踪日志，获取Algox DataSetX数据行中指定字段的值是否等于button参数指定值
     *
     * @param dsx
     * @param colName
     * @param compareVal
     * @param message
     * @param infoMsgHandler
     * @return
     */
    public static DataSetX logDataSetX(DataSetX dsx, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {
        // An empty compare value returns the input untouched and adds no tracing step.
        if(StringUtils.isEmpty(compareVal)) {
            return dsx;
        }

        return logDataSetX(dsx,null,colName,compareVal,message,infoMsgHandler);
    }


    /**
     * 跟踪日志，获取Algox DataSet数据行中指定字段的值是否等于button参数指定值
     *
     * @param ds
     * @param colName
     * @param compareVal
     * @param message
     */
    public static void logDataSet(DataSet ds, String colName, String compareVal, String message) {
        // Logging reads a copy of the caller's DataSet.
        logDataSet(ds,colName,compareVal,message,null,true);
    }

    /**
     * 跟踪日志，获取Algox DataSet数据行中指定字段的值是否等于button参数指定值
     *
     * @param ds
     * @param colName
     * @param compareVal
     * @param message
     * @param infoMsgHandler
     */
    public static void logDataSet(DataSet ds, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {
        logDataSet(ds,colName,compareVal,message,infoMsgHandler,true);
    }

    /**
     * 跟踪日志，获取Algox DataSetX数据行中指定字段的值是否等于button参数指定值
     *
     * @param dsx
     * @param groupby
     * @param colName
     * @param compareVal
     * @param message
     * @param infoMsgHandler
     * @return
     */
    public static DataSetX logDataSetX(DataSetX dsx, String[] groupby,String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler) {

        if(StringUtils.isEmpty(compareVal)) {
            return dsx;
        }

        // A missing column gives a negative index, and the input is returned without a tracing
        // step.
        int valueIndex = dsx.getRowMeta().getFieldIndex(colName,false);
        if(valueIndex<0) {
            return dsx;
        }

        GroupReduceFunction groupFunc =  new GroupReduceFunction(){
            @Override
            public RowMeta getResultRowMeta() {
                // The result uses the input schema, since rows pass through unchanged.
                return sourceRowMeta;
            }

            @Override
            public void reduce(Iterable<RowX> rows, Collector cols) {
                Iterator<RowX> it = rows.iterator();
                List<RowX> listRow = new ArrayList<RowX>();
                while(it.hasNext()) {
                    RowX rowx = it.next();
                    // Every row is collected, so the output holds the same rows; the returned
                    // DataSetX must be used in place of the input for the logging to take place.
                    cols.collect(rowx);
                    if(compareVal.equals( rowx.getString(valueIndex))) {
                        listRow.add(rowx);
                    }
                }

                // The matches are built into a new DataSet, so no copy is needed before logging
                // them.
                DataSet ds = getDsFromAlgoxRows(listRow,null,sourceRowMeta);
                logDataSet(ds,colName,compareVal,message,infoMsgHandler,false);
            }
        };

        if(groupby != null){
            // Without group fields the whole set is reduced as one group, producing one log entry.
            return dsx.groupBy(groupby).reduceGroup(groupFunc);
        }
        return dsx.reduceGroup(groupFunc);
    }

    /**
     * 跟踪日志 获取Algox DataSet数据行中指定字段的值是否等于button参数指定值
     *
     * @param srcDs
     * @param colName
     * @param compareVal
     * @param message
     * @param infoMsgHandler
     * @param copy
     */
    public static void logDataSet(DataSet srcDs, String colName, String compareVal, String message, IInfoMsgHandler infoMsgHandler, boolean copy) {
        if(StringUtils.isEmpty(compareVal)) {
            return;
        }
        int valueIndex = srcDs.getRowMeta().getFieldIndex(colName,false);
        if(valueIndex==-1) {
            return;
        }
        StringBuilder sbHead = new StringBuilder();
        sbHead.append("\n");
        sbHead.append("logDataSetX:");
        sbHead.append(message);
        sbHead.append("\n");

        // Filtering and iteration run on the copy when copy is true.
        DataSet ds = copy?srcDs.copy():srcDs;

        RowMeta rowMeta = srcDs.getRowMeta();
        int cols = rowMeta.getFieldCount();

        for(int i=0;i<cols;i++) {
            sbHead.append(rowMeta.getFieldAlias(i));
            sbHead.append("\t");
        }
        sbHead.append("\n");

        Field field = srcDs.getRowMeta().getField(valueIndex);
        if(DataType.LongType.equals(field.getDataType())||
                DataType.IntegerType.equals(field.getDataType())) {
            // For long or int columns the filter is unquoted, for example "costobject=1001". For
            // string columns the value is quoted. Other types are not filtered here and rely on
            // the row check below.
            ds = ds.filter(String.format("%s=%s",colName, compareVal));
        }else if(DataType.StringType.equals(field.getDataType())) {
            ds = ds.filter(String.format("%s='%s'",colName, compareVal));
        }

        StringBuilder sb = new StringBuilder();
        Iterator<Row> iter = ds.iterator();
        while(iter.hasNext()) {
            Row row = iter.next();
            // Rows with a null value, or whose string form differs from the compare value, are
            // skipped.
            if( row.get(valueIndex)==null||!row.getString(valueIndex).equals(compareVal)) {
                continue;
            }
            for(int i=0;i<cols;i++) {
                Object obj = row.get(i);
                sb.append("");
                sb.append(obj);
                sb.append("\t");
            }
            sb.append("\n");
        }
        // Nothing is logged when no row matches.
        if(sb.length()==0) {
            return;
        }
        String tmp = sbHead.append(sb).toString();

        if(infoMsgHandler==null){
            // Long text is split into 8000-character pieces; for example, 17000 characters are
            // logged as 8000, 8000 and 1000.
            while(tmp.length()>8000) {
                logger.info(tmp.substring(0,8000));
                tmp = tmp.substring(8000,tmp.length());
            }
            logger.info(tmp);
        }else {
            infoMsgHandler.dealInfoMsg(tmp);
        }

    }

    /**
     *  跟踪日志
     *
     * @param ds
     * @param message
     * @param infoMsgHandler
     */
    public static void logDataSet(DataSet ds, String message, final IInfoMsgHandler infoMsgHandler) {
        StringBuilder sbHead = new StringBuilder();
        sbHead.append('\n');
        sbHead.append("logDataSetX:");
        sbHead.append(message);
        sbHead.append('\n');
        RowMeta rowMeta = ds.getRowMeta();
        int cols = rowMeta.getFieldCount();
        for (int i = 0; i < cols; i++) {
            // The header lists every column alias, tab-separated.
            sbHead = sbHead.append(rowMeta.getFieldAlias(i)).append('\t');
        }
        sbHead.append('\n');
        StringBuilder sb = new StringBuilder();
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object obj = row.get(i);
                sb.append(obj);
                sb.append('\t');
            }
            sb.append('\n');
        }
        // An empty set logs only the message with a no-data note, bypassing the handler.
        if (sb.length() == 0) {
            logger.info(message + ": 未找到数据");
            return;
        }
        String tmp = sbHead.append(sb).toString();

        if (infoMsgHandler == null) {
            while (tmp.length() > 8000) {
                logger.info(tmp.substring(0, 8000));
                tmp = tmp.substring(8000, tmp.length());
            }
            logger.info(tmp);
        } else {
            infoMsgHandler.dealInfoMsg(tmp);
        }
    }

    /**
     * 判断当前是否是Debug模式
     * @return
     */
    public static boolean isDevDebugMode() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> args = runtimeMxBean.getInputArguments();
        boolean isDebug = false;
        for (String arg : args) {
            // The check is true when the JVM started with a JDWP agent option in either the old or
            // the new form.
            if (arg.startsWith("-Xrunjdwp") || arg.startsWith("-agentlib:jdwp")) {
                isDebug = true;
                break;
            }
        }
        return isDebug;
    }

    public static List<RowX> getListFromIterable(Iterable<RowX> rows){

        // Drains the iterable into a new list so that its rows can be traversed more than once.
        Iterator<RowX> it = rows.iterator();
        List<RowX> listRow = new ArrayList<RowX>();
        while(it.hasNext()) {
            RowX rowx = it.next();
            listRow.add(rowx);
        }
        return listRow;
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
        // Behaves the same as the DataSetXHelper method of the same name.
        List<Object[]> dataList = new ArrayList<Object[]>(10);
        for(RowX row : rows){
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
        if(orderArr==null) {
            return ds;
        }
        return ds.orderBy(orderArr);
    }
}
