// Stand-in for the platform's ORM helpers, written for this project.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Orm;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return Orm.type(cls);
    }
}
