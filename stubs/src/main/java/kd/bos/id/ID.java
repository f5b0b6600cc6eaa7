// Stand-in for the platform's id generator, written for this project: ids come from the store's counter.
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
