// Stand-in for the cost accounting application's (fi/calx) group record refresh, written for this project.
// The caller uses no result; the group records themselves are part of the loaded data.
package standin.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RefreshGroupRecordService {
    private static final Log logger = LogFactory.getLog(RefreshGroupRecordService.class);

    public void refreshGroupRecord(Object costAccounts) {
        logger.info("RefreshGroupRecordService.refreshGroupRecord " + costAccounts);
    }
}
