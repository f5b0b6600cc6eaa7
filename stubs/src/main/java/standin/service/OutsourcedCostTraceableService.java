// Stand-in for the cost accounting application's (fi/cal) outsourced cost tracing, written for this
// project. The caller uses no result.
package standin.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OutsourcedCostTraceableService {
    private static final Log logger = LogFactory.getLog(OutsourcedCostTraceableService.class);

    public void doTraceCost(Object costAccountId, Object periodId, Object materialIds) {
        logger.info("OutsourcedCostTraceableService.doTraceCost " + costAccountId + " " + periodId + " " + materialIds);
    }
}
