/*
 * Drops, group by group, the rows that must not be restored. The first row gives the key
 * calOrgId@invOrgId. If that row's materialId is in the key's not-restored set, the whole group is
 * dropped. Otherwise the key's path patterns are applied to every row. A row is dropped when its
 * treepath contains any pattern other than its own @materialId@.
 */
package kd.macc.sca.algox.costrec.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 去除设置为不还原的数据（按 核算组织+库存组织+产品 分组）：产品不还原时整组去掉；
 * 否则路径中含不还原子物料（@id@）的行去掉，产品自身除外。Map 的 key 为 核算组织@库存组织。
 */
public class CostRecoveryNotRecFunction extends AbstractCostRecoveryFunction {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<Long>> unRecoveryMaterialIdMap;

    private final Map<String, Set<String>> unRecoverySubMaterialIdParternMap;

    public CostRecoveryNotRecFunction(Map<String, Set<Long>> unRecoveryMaterialIdMap, Map<String, Set<String>> unRecoverySubMaterialIdParternMap) {
        this.unRecoveryMaterialIdMap = unRecoveryMaterialIdMap;
        this.unRecoverySubMaterialIdParternMap = unRecoverySubMaterialIdParternMap;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Set<String> parterns = null;
        boolean first = true;
        for (RowX row : iterable) {
            long materialId = lng(row, "materialId");
            // The key and the whole-group test come from the first row only, so the rows of one
            // group must share the same organizations and product.
            if (first) {
                String key = String.format("%s@%s", lng(row, "calOrgId"), lng(row, "invOrgId"));
                Set<Long> unRecMats = unRecoveryMaterialIdMap.get(key);
                if (unRecMats != null && unRecMats.contains(materialId)) {
                    // Returning here ends the group without emitting any of its rows.
                    return;
                }
                parterns = unRecoverySubMaterialIdParternMap.get(key);
                first = false;
            }
            boolean drop = false;
            if (parterns != null) {
                String treepath = str(row, "treepath");
                // Example: for material 15 with patterns {@15@, @22@}, path 15@22@7 is dropped
                // because it contains @22@. The pattern @15@ alone never drops a row of product
                // 15.
                String matStr = String.format("@%s@", materialId);
                for (String partern : parterns) {
                    if (treepath.contains(partern) && !partern.equals(matStr)) {
                        drop = true;
                        break;
                    }
                }
            }
            if (!drop) {
                collector.collect(row);
            }
        }
    }
}
