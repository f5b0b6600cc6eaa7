/*
 * Writes titled values to the info log through one logger that every caller shares.
 */
package kd.macc.sca.algox.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogHelper {

    private static final Log logger = LogFactory.getLog(LogHelper.class);

    /**
     * Logs "title: value".
     */
    public static void writeLog(String title, Object value) {
        logger.info(title + ": " + value);
    }
}
