// Stand-in for the platform's data manager, written for this project: reads ORM-mapped rows by a SQL condition.
package kd.bos.orm.datamanager;

public interface IDataManager {
    void setSelectHeadOnly(boolean headOnly);

    Object[] read(ReadWhere where);
}
