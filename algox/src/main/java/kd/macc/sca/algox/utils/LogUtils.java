package kd.macc.sca.algox.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.logging.Log;

public class LogUtils {

    /**
     * Logs the message prefixed with the run's key, so the lines of one run can be found.
     */
    public static void logInfo(String key, Log logger, String msg) {
        logger.info(key + ": " + msg);
    }

    /**
     * Logs the elements of a collection or map with their count, under a tag and the current
     * step.
     */
    public static void logInfoIdColl(String tag, Log logger, String item, Object coll) {
        // Anything that is not a Collection or Map reports size 0, while its string form is still
        // printed.
        int size = coll instanceof Collection ? ((Collection<?>) coll).size()
                : coll instanceof Map ? ((Map<?, ?>) coll).size() : 0;
        // The whole collection is printed through toString, so large collections give long lines.
        logger.info(String.format("%s %s (%s): %s", tag, item, size, coll));
    }
}
