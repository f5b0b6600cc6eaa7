// Stand-in for the platform's data set API, written for this project: the column types the code names.
package kd.bos.algo;

public final class DataType {
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INTEGER");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "NUMERIC(80,20)");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE PRECISION");
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    /** Column type used when the rows are handed to the SQL engine. */
    public String sqlType() {
        return sqlType;
    }

    /** Converts a value to the Java class of this type (BigDecimal, Long, ...); null stays null. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        if (this == LongType) {
            return v instanceof Long ? v : v instanceof Boolean ? (Long) ((Boolean) v ? 1L : 0L)
                    : v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }
        if (this == IntegerType) {
            return v instanceof Integer ? v : v instanceof Boolean ? (Integer) ((Boolean) v ? 1 : 0)
                    : v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }
        if (this == BigDecimalType) {
            if (v instanceof java.math.BigDecimal) {
                return v;
            }
            return v instanceof Long || v instanceof Integer ? java.math.BigDecimal.valueOf(((Number) v).longValue())
                    : new java.math.BigDecimal(v.toString().trim());
        }
        if (this == DoubleType) {
            return v instanceof Number ? (Object) ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
        }
        if (this == StringType) {
            return v.toString();
        }
        if (this == BooleanType) {
            return v instanceof Boolean ? v : v instanceof Number ? (Object) (((Number) v).intValue() != 0)
                    : (Object) ("1".equals(v) || Boolean.parseBoolean(v.toString()));
        }
        if (this == TimestampType && v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}
