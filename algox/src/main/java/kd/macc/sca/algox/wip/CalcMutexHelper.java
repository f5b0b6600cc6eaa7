/*
 * Keeps calculation locks as rows of sca_calcmutex, keyed by lock type, lock key and production
 * organization. A lock is taken by saving a row after checking that no row exists for the cost
 * account with production organization 0. It is released by deleting the matching rows. The
 * per-organization release deletes the rows of the given organizations instead.
 */
package kd.macc.sca.algox.wip;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 计算互斥锁：按锁类型（finish、pdend、diffcalc 等）锁成本账簿，分厂核算时再按生产组织锁；
 * 锁记录保存在 sca_calcmutex 中，其他计算能看到
 */
public class CalcMutexHelper {

    private static final String ENTITY = "sca_calcmutex";

    /**
     * 申请成本账簿的排他锁
     *
     * @return 空串表示取得锁；否则是被占用的提示
     */
    public static synchronized String checkAndRequireXMutex(String lockType, Long costAccountId) {
        // Only account-wide rows, those with production organization 0, block this request.
        QFilter[] filters = getFilters(lockType, costAccountId, 0L).toArray();
        // The method is synchronized, so calls within one JVM do not interleave between the
        // existence check and the save.
        if (QueryServiceHelper.exists(ENTITY, filters)) {
            return String.format(ResManager.loadKDString("成本账簿%1$s正在执行%2$s计算，请稍后再试。", "CalcMutexHelper_0",
                    "macc-sca-algox"), costAccountId, lockType);
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        lock.set("locktype", lockType);
        lock.set("lockkey", costAccountId);
        SaveServiceHelper.save(new DynamicObject[] { lock });
        return "";
    }

    /** 按数值键释放，键也可以是字符串哈希（成本还原按 成本账簿+生产组织 拼串的 hashCode 加锁） */
    public static void releaseXMutex(String lockType, long lockKey) {
        // Deletes only rows with production organization 0; locks held for single organizations
        // stay in place.
        DeleteServiceHelper.delete(ENTITY, getFilters(lockType, lockKey, 0L).toArray());
    }

    public static void releaseXMutex(String lockType, Number lockKey) {
        // A run that failed for want of its key holds no lock.
        if (lockKey == null) {
            return;
        }
        releaseXMutex(lockType, lockKey.longValue());
    }

    /**
     * 释放按生产组织加的锁；未启用分厂核算时锁的是整个成本账簿
     */
    public static void releaseMuteFromSet(String lockType, boolean enableMulFactory, Long costAccountId,
            Set<Long> manuOrgIds) {
        // Without multi-factory accounting, or without organizations, the lock of the whole cost
        // account is released instead.
        if (!enableMulFactory || manuOrgIds == null || manuOrgIds.isEmpty()) {
            releaseXMutex(lockType, costAccountId);
            return;
        }
        QFilter filter = new QFilter("locktype", "=", lockType);
        filter.and(new QFilter("lockkey", "=", costAccountId));
        filter.and(new QFilter("manuorg", "in", manuOrgIds));
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
    }

    /**
     * Builds the AND of lock type, lock key and production organization, which the check and the
     * release share.
     */
    private static QFilter getFilters(String lockType, long lockKey, long manuOrgId) {
        QFilter filter = new QFilter("locktype", "=", lockType);
        filter.and(new QFilter("lockkey", "=", lockKey));
        filter.and(new QFilter("manuorg", "=", manuOrgId));
        return filter;
    }
}
