// Stand-in for the platform's data set API, written for this project: the columns of a data set;
// names are looked up case-insensitively.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field; for a missing field -1, or an AlgoException when failIfMissing. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new AlgoException("Field " + name + " not found in " + java.util.Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public String getFieldAlias(int index) {
        return fields[index].getName();
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
