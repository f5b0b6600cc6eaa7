// Stand-in for the platform's delete service, written for this project.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Load;
import standin.Store;

/**
 * Both forms pass Store.delete a list of ids; filters become ids through Load.ids.
 */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Load.ids(entity, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] ids) {
        return Store.delete(type.getName(), Arrays.asList(ids));
    }
}
