// Stand-in for the cost accounting application's (fi/calx) balance recalculation, written for this project.
// The balances belong to that application and the callers use no result, so the stand-in only reports
// what it was asked to recalculate.
package standin.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReCalcBalance {
    private static final Log logger = LogFactory.getLog(ReCalcBalance.class);

    public void recalCalcBalanceBatch(Object costAccountId, Object periodId, Object materialIds) {
        logger.info("ReCalcBalance.recalCalcBalanceBatch " + costAccountId + " " + periodId + " " + materialIds);
    }

    public void recalCalcBalanceByTask(Object costAccountId, Object periodId, Object materialIds) {
        logger.info("ReCalcBalance.recalCalcBalanceByTask " + costAccountId + " " + periodId + " " + materialIds);
    }

    public void recalPurDiffBatch(Object costAccountId, Object periodId, Object materialIds) {
        logger.info("ReCalcBalance.recalPurDiffBatch " + costAccountId + " " + periodId + " " + materialIds);
    }
}
