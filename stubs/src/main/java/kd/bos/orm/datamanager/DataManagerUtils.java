// Stand-in for the platform's data manager factory, written for this project.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Orm;

/**
 * Ignores the head-only flag, unlike the platform, and reads through standin.Orm.
 */
public class DataManagerUtils {
    public static IDataManager getDataManager(IDataEntityType type) {
        return new IDataManager() {
            public void setSelectHeadOnly(boolean headOnly) {
            }

            public Object[] read(ReadWhere where) {
                Object[] args = new Object[where.params == null ? 0 : where.params.size()];
                for (int i = 0; i < args.length; i++)
                    args[i] = where.params.get(i).getValue();
                return Orm.read((Orm.Type) type, where.sql, args);
            }
        };
    }
}
