package kd.macc.cad.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.enums.AcaMutexEnum;

/**
 * Mutexes of actual-cost runs, held as cad_acamutex rows (kind of mutex, locked data id) by the
 * run that took them.
 */
public class AcaMutexHelper {

    /**
     * Releases the mutex of the given kind on the data id; releasing one that is not held does
     * nothing.
     */
    public static void releaseMutex(AcaMutexEnum mutex, Long dataId) {
        QFilter filter = new QFilter("mutextype", "=", mutex.getValue());
        filter.and("dataid", "=", dataId);
        // Deletes every cad_acamutex row of that kind and data id, whichever run took it.
        DeleteServiceHelper.delete("cad_acamutex", filter.toArray());
    }
}
