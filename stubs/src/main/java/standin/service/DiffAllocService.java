// Stand-in for the cost accounting application's (fi/calx) difference allocation service, written for this
// project. The real service creates and deletes its own adjustment bills; the callers here use no result,
// so the stand-in only reports what it was asked to do.
package standin.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DiffAllocService {
    private static final Log logger = LogFactory.getLog(DiffAllocService.class);

    public void deleteDiffBill(Object param) {
        logger.info("DiffAllocService.deleteDiffBill " + param);
    }

    public void diffAlloc(Object commonParam, Object bizParams) {
        logger.info("DiffAllocService.diffAlloc " + commonParam + " " + bizParams);
    }

    public void diffAllocForCal(Object commonParam, Object bizParams) {
        logger.info("DiffAllocService.diffAllocForCal " + commonParam + " " + bizParams);
    }
}
