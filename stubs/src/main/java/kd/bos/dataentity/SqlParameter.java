// Stand-in for the platform's SQL parameter, written for this project.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /**
     * This stub drops the name and database type and keeps only the value, unlike the platform's
     * parameter, which binds with both.
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
