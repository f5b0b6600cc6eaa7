// Stand-in for the platform's read condition, written for this project.
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class ReadWhere {
    public final String sql;
    public final List<SqlParameter> params;

    public ReadWhere(String sql, List<SqlParameter> params) {
        this.sql = sql;
        this.params = params;
    }
}
