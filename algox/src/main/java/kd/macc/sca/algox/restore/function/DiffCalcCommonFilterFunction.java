/*
 * Keeps a row only when its material-level key is in diffMatLvlDimStr. The key is built by walking
 * diffMatLvlDim in set iteration order, mapping each dimension to a field name through
 * dimFieldMappingMap, and joining the row's values for those fields with "@".
 */
package kd.macc.sca.algox.restore.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * @desc: 差异计算通用过滤
 */
public class DiffCalcCommonFilterFunction extends FilterFunction {

    private Set<String> diffMatLvlDim = null;
    private Map<String, String> dimFieldMappingMap = null;
    private Set<String> diffMatLvlDimStr = null;

    public DiffCalcCommonFilterFunction(Set<String> diffMatLvlDim, Map<String, String> dimFieldMappingMap, Set<String> diffMatLvlDimStr) {
        this.diffMatLvlDim = diffMatLvlDim;
        this.dimFieldMappingMap = dimFieldMappingMap;
        this.diffMatLvlDimStr = diffMatLvlDimStr;
    }

    @Override
    public boolean test(Row row) {
        // org@mat@auxpty --> 1001@10001@10003
        StringBuilder rowMatLvlDimStrBuilder = new StringBuilder();
        // Counts down the dimensions so "@" goes only between values. With three dimensions the
        // key takes two separators.
        int i = diffMatLvlDim.size();
        for (String dim : diffMatLvlDim) {
            Object val=null;
            String field = dimFieldMappingMap.get(dim);//mat-->material
            if(field!=null){
               val =  row.get(field);
            }
            // An unmapped dimension or a null field value appends the text "null". The key matches
            // only when the stored strings were joined in this same order.
            rowMatLvlDimStrBuilder.append(val);
            if(--i!=0){
                rowMatLvlDimStrBuilder.append("@");
            }
        }
        return diffMatLvlDimStr.contains(rowMatLvlDimStrBuilder.toString());
    }

}
