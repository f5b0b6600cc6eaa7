/*
 * Edits the entry collection of a calculation result. It removes the entries of one calculation
 * type, optionally narrowed to one data type, and fills the calculation type into entries that
 * have none.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 计算结果单分录处理
 */
public class CalcHelper {

    /**
     * 删除指定计算类型的分录；dataType 为空时删除该计算类型的全部数据类型
     */
    public static void clearSpecialEntry(DynamicObjectCollection entrys, String calType, String dataType) {
        // Matches are gathered first and removed afterwards, so the collection is not changed
        // while it is being iterated.
        List<DynamicObject> removes = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (calType.equals(entry.getString("caltype"))
                    && (dataType == null || dataType.equals(entry.getString("datatype")))) {
                removes.add(entry);
            }
        }
        entrys.removeAll(removes);
    }

    /**
     * 没有计算类型的分录补上本次的计算类型
     */
    public static void updateCalType(DynamicObjectCollection entrys, String calType) {
        for (DynamicObject entry : entrys) {
            if (StringUtils.isBlank(entry.getString("caltype"))) {
                entry.set("caltype", calType);
            }
        }
    }
}
