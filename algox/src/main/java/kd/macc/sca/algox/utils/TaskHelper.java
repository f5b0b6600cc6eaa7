package kd.macc.sca.algox.utils;

/**
 * Task config ids (sca_taskconfig) of the period-end carry-over task and its steps. They are the
 * same ids as in RestoreTaskHelper, which defines them.
 */
public class TaskHelper {

    /**
     * These are aliases only. Change an id in RestoreTaskHelper, not here, so both classes keep
     * naming the same sca_taskconfig rows.
     */
    public final static Long PDEND_TASKID = RestoreTaskHelper.PDEND_TASKID;
    public final static Long PDENDENTRY_CHECK_TASKID = RestoreTaskHelper.PDENDENTRY_CHECK_TASKID;
    public final static Long PDENDENTRY_MATALLOC_TASKID = RestoreTaskHelper.PDENDENTRY_MATALLOC_TASKID;
    public final static Long PDENDENTRY_MFGALLOC_TASKID = RestoreTaskHelper.PDENDENTRY_MFGALLOC_TASKID;
    public final static Long PDENDENTRY_MATCALC_TASKID = RestoreTaskHelper.PDENDENTRY_MATCALC_TASKID;
    public final static Long PDENDENTRY_MFGCALC_TASKID = RestoreTaskHelper.PDENDENTRY_MFGCALC_TASKID;
    public final static Long PDENDENTRY_COSTCENTERCALC_TASKID = RestoreTaskHelper.PDENDENTRY_COSTCENTERCALC_TASKID;
    public final static Long PDENDENTRY_CREATEDIFFBILL_TASKID = RestoreTaskHelper.PDENDENTRY_CREATEDIFFBILL_TASKID;
}
