package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入取价帮助类
 */
public class ImportServiceHelper {

    /**
     * Looks up the standard cost of each requested material in the material cost information
     * (cad_matcostinfo) of the cost type of the cost account: the records of the material whose
     * version and aux property are the requested ones (or none) and whose effective span holds the date.
     *
     * @param params        one map per request: uniqueID, material, matversion, assist, date
     * @param orgId         the accounting org of the requests
     * @param costAccountId the cost account whose cost type is priced
     * @param priceType     the application's lookup type; the lookup itself does not depend on it
     * @return by uniqueID, the matching records with matcostinfoid, keycol, keycolid and totalprice
     *         (the sum of the record's standard costs); requests without a match are absent
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long orgId,
            Long costAccountId, String priceType) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                new QFilter("id", "=", costAccountId).toArray());
        // A missing cost account or no requests give an empty map before any material cost is
        // read.
        if (costAccount == null || params.isEmpty()) {
            return result;
        }
        Set<Long> materialIds = new HashSet<>(16);
        for (Map<String, Object> param : params) {
            // Each request's material must be a Long, because the matching below compares it with
            // equals against the record's Long material.
            materialIds.add((Long) param.get("material"));
        }
        QFilter filter = new QFilter("costtype", "=", costAccount.getLong("costtype"));
        filter.and("material", "in", materialIds);
        // LinkedHashMap keeps the effectdate-descending order of the query, so each request lists
        // its matching records newest first.
        Map<Long, Map<String, Object>> infos = new LinkedHashMap<>(16);
        // Holds the first row of each record; the head fields used for matching are read from it.
        Map<Long, DynamicObject> heads = new HashMap<>(16);
        // The query returns one row per cost entry, so a record with several entries arrives as
        // several rows that share one info map.
        for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo",
                "id,material,matversion,auxpty,effectdate,expdate,keycol,keycolid,entryentity.standardcost standardcost",
                filter.toArray(), "effectdate desc")) {
            Map<String, Object> info = infos.computeIfAbsent(row.getLong("id"), id -> {
                Map<String, Object> newInfo = new HashMap<>(8);
                newInfo.put("matcostinfoid", id);
                newInfo.put("keycol", row.getString("keycol"));
                newInfo.put("keycolid", row.getLong("keycolid"));
                newInfo.put("totalprice", BigDecimal.ZERO);
                heads.put(id, row);
                return newInfo;
            });
            BigDecimal standardCost = row.getBigDecimal("standardcost");
            // A null standard cost adds nothing; a record whose costs are all null keeps
            // totalprice 0.
            if (standardCost != null) {
                // For example, entry rows of 10.5 and 4.5 give a totalprice of 15.0.
                info.put("totalprice", ((BigDecimal) info.get("totalprice")).add(standardCost));
            }
        }
        for (Map<String, Object> param : params) {
            Date date = (Date) param.get("date");
            Long version = (Long) param.get("matversion");
            Long assist = (Long) param.get("assist");
            for (Map.Entry<Long, Map<String, Object>> info : infos.entrySet()) {
                DynamicObject head = heads.get(info.getKey());
                long matversion = head.getLong("matversion");
                long auxpty = head.getLong("auxpty");
                // A 0 version or aux property on the record matches any request; both effectdate
                // and expdate are inclusive, and a null date or bound is not checked.
                if (!param.get("material").equals(head.getLong("material"))
                        || (matversion != 0L && !Long.valueOf(matversion).equals(version))
                        || (auxpty != 0L && !Long.valueOf(auxpty).equals(assist))
                        || (date != null && head.getDate("effectdate") != null && date.before(head.getDate("effectdate")))
                        || (date != null && head.getDate("expdate") != null && date.after(head.getDate("expdate")))) {
                    continue;
                }
                // A request that matches several records gets all of them, and one info map is
                // shared by every request it matches, so changing it in one result changes it in
                // all.
                result.computeIfAbsent((String) param.get("uniqueID"), key -> new ArrayList<>()).add(info.getValue());
            }
        }
        return result;
    }
}
