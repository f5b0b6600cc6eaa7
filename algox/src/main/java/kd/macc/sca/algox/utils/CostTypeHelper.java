package kd.macc.sca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost types (cad_costtype) as set on the cost accounts (cal_bd_costaccount).
 */
public class CostTypeHelper {

    /**
     * The cost type the cost account uses. Cost types are kept per cost account only, so the
     * calculation org and the manufacturing org (0 for all) give the same answer.
     *
     * @return the cost type id, 0 when the account or its cost type does not exist
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        // A null or 0 account id returns 0 without a query.
        if (costAccountId == null || costAccountId == 0L) {
            return 0L;
        }
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        // An account whose cost type is empty is read as 0.
        return costAccount == null ? 0L : costAccount.getLong("costtype");
    }

    /**
     * Whether the cost type of the cost account keeps costs per material version.
     */
    public static boolean isUseMatVer(Long costAccountId) {
        // The org arguments are passed as 0 because the lookup reads only the cost account.
        return isUseMatVersion(getCostTypeIdByManuOrgIdFromCal(costAccountId, 0L, 0L));
    }

    /**
     * Whether the cost type keeps costs per material version (false when it does not exist).
     */
    public static boolean isUseMatVersion(long costTypeId) {
        // 0 stands for no cost type, so this returns false without a query.
        if (costTypeId == 0L) {
            return false;
        }
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isusematver",
                new QFilter[] {new QFilter("id", "=", costTypeId)});
        // A cost type that cannot be found counts as not keeping material versions.
        return costType != null && costType.getBoolean("isusematver");
    }
}
