// Stand-in for the platform's id service, written for this project: ids come from the store's counter.
package kd.bos.servicehelper;

import standin.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.newId();
    }
}
