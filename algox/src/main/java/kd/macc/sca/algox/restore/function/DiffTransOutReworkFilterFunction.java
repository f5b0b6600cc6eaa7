/*
 * Keeps or drops rows depending on whether their product and component dimension strings fall
 * together in one of the supplied nested material groups. For each row, DiffCalcHelper builds a
 * product key with prefix "" and a component key with prefix "sub" over diffMatLvlDim. With
 * isnestgroup true, only rows whose two keys share a group are kept; with it false, exactly those
 * rows are removed, so the two modes split the data between them. When debugColValue is set, the
 * handler receives diagnostic messages.
 */
package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.costrec.DebugInfoMsgHandler;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * VER：复杂关系成本差异，过滤掉复杂关系的数据
 *
 */
public class DiffTransOutReworkFilterFunction extends GroupReduceFunction {


    /** 序列化版本号 */
    private static final long serialVersionUID = 1L;

    //复杂关系数据
    private List<List<String>> nestMatGroups;
    //是否计算复杂关系数据
    private boolean isnestgroup = false;
    //分组维度
    private Set<String> diffMatLvlDim = null;

    //测试点
    private String debugColValue = null;
    //日志
    private DebugInfoMsgHandler msgHander= null;
    /**
     * diffMatLvlDim is copied into a TreeSet, which gives it a sorted iteration order and
     * separates it from later changes to the caller's set; a null argument leaves the field null.
     */
    public DiffTransOutReworkFilterFunction(List<List<String>> nestMatGroups,Set<String> diffMatLvlDim,boolean isnestgroup,String debugColValue,
                                             DebugInfoMsgHandler msgHander){
        this.nestMatGroups = nestMatGroups;
        this.isnestgroup=isnestgroup;
        if (diffMatLvlDim!=null){
            this.diffMatLvlDim = new TreeSet<String>(diffMatLvlDim);
        }
        this.debugColValue = debugColValue;
        this.msgHander=msgHander;
    }

	@Override
	public RowMeta getResultRowMeta(){
		return this.sourceRowMeta;
	}


	@Override
	public void reduce(Iterable<RowX> iteraRows, Collector cols){
        //先将数据碎片放到list对象中
        List<RowX> listRows = Lists.newArrayList();
        // This message is logged once per group, and only in the filter-out mode.
        if (!StringUtils.isEmpty(debugColValue) && !isnestgroup){
            //测试点dealInfoMsg
            msgHander.dealInfoMsg(String.format("diffMatLvlDim:%s",diffMatLvlDim.toString()));
        }
        for(RowX row:iteraRows){
            boolean isCollect=false;
            //获取成品维度值
            //获取组件维度值
            String productDim = DiffCalcHelper.getDimStrFromRow(row, sourceRowMeta, diffMatLvlDim, "");
            String  materialDim= DiffCalcHelper.getDimStrFromRow(row, sourceRowMeta, diffMatLvlDim, "sub");
           if(isnestgroup) {
               //在复杂分组数据中关联则不过滤，即放到collector
               for(List<String> nestMatGroup : nestMatGroups) {
                   //模块关联模式有三种情况：都存在，都不存在，存在一个不存在一个
                   if(nestMatGroup.contains(productDim) && 
                           nestMatGroup.contains(materialDim)){
                       // One shared group is enough, so the search stops at the first match.
                       isCollect=true;
                       break;
                   }
               }
               //测试点
               if (!StringUtils.isEmpty(debugColValue)){
                   msgHander.dealInfoMsg(String.format("diffMatLvlDim:%s,productDim:%s,"
                                   + "materialDim:%s,isCollect=%s",
                           diffMatLvlDim.toString(),productDim,materialDim,isCollect));
               }

                 
           }else {
               //过滤掉在复杂关系中的数据
               isCollect=true;
               // nestMatGroups must be non-null in both modes, because it is iterated for every
               // row.
               for (List<String> nestMatGroup : nestMatGroups) {
                   //成品和组件都在同一分组中，认为是复杂分组
                   if (nestMatGroup.contains(productDim) && 
                           nestMatGroup.contains(materialDim)) {
                       // Example: with group ["A","B"], product key A and component key B, the row
                       // is dropped here and kept in nest mode; with component key C, it is kept
                       // here and dropped in nest mode.
                       isCollect = false;
                       break;
                   }
               }
           }

            if (isCollect){
                listRows.add(row);
            }
        }

        for (RowX row : listRows) {
            cols.collect(row);
        }
	}
}
