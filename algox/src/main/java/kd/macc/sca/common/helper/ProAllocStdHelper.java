package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation standards of the cost centers (sca_proallocstd): how the costs of a cost center are
 * split between finished and unfinished products, as a code ("0" all finished, "1" by quantity,
 * "2" by equivalent, "5" all unfinished). A standard row may name a subelement; one without
 * holds for all subelements of the cost center. Standards of type "1" split the production
 * costs, those of type "2" the differences.
 */
public class ProAllocStdHelper {

    private static final String TYPE_DIFF = "2";

    /**
     * @return standard code keyed by cost center id, or "costcenter@subelement" for a row naming
     *         a subelement
     */
    public static Map<String, String> getProAllocStdMap(Long orgId, Long costAccountId, String type, String appnum) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("type", "=", type);
        filter.and("appnum", "=", appnum);
        Map<String, String> stdMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("sca_proallocstd",
                "entryentity.costcenter costcenter,entryentity.subelement subelement,entryentity.allocstd allocstd",
                new QFilter[] {filter})) {
            long costCenterId = row.getLong("costcenter");
            long subElementId = row.getLong("subelement");
            // A subelement id of 0 means the row names none. Example: cost center 7 with
            // subelement 9 gives the key "7@9", and with subelement 0 just "7". If two rows share
            // a key, the later one wins.
            stdMap.put(subElementId == 0L ? String.valueOf(costCenterId) : costCenterId + "@" + subElementId,
                    row.getString("allocstd"));
        }
        return stdMap;
    }

    /**
     * The difference allocation standards of the org and cost account, keyed as in
     * getProAllocStdMap.
     */
    public static Map<String, String> getDiffProAllocStdMap(Long orgId, Long costAccountId) {
        return getProAllocStdMap(orgId, costAccountId, TYPE_DIFF, "sca");
    }

    /**
     * The standard of the cost center for the subelement, else the one for the whole cost center;
     * null when there is none. The map holds the standards of one cost account only.
     */
    public static String getProAllocStd(Map<String, String> stdMap, Long costAccountId, Long costCenterId,
            Long subElementId) {
        // A null map answers null, the same as when no standard matches.
        if (stdMap == null) {
            return null;
        }
        // A null subElementId builds a key such as "7@null", which matches nothing, so the lookup
        // falls back to the standard for the whole cost center.
        String std = stdMap.get(costCenterId + "@" + subElementId);
        return std != null ? std : stdMap.get(String.valueOf(costCenterId));
    }
}
