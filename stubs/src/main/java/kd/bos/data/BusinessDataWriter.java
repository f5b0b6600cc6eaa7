// Stand-in for the platform's data writer, written for this project.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Orm;

public class BusinessDataWriter {
    public static void update(IDataEntityType type, Object[] objs) {
        Orm.save((Orm.Type) type, objs);
    }
}
