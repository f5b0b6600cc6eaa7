// Stand-in for the platform's data set API, written for this project: a named, typed column.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** Fields are equal when name (ignoring case) and type are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name) && ((Field) o).dataType == dataType;
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(java.util.Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
