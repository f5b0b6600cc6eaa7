// Stand-in for the platform's metadata cache, written for this project: answers from standin.Meta.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import standin.Meta;
import standin.Prop;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }

    /** A type holding only the named fields (plus id), so objects loaded with it carry only those. */
    public static MainEntityType getSubDataEntityType(String entityName, List<String> fields) {
        MainEntityType full = Meta.type(entityName);
        MainEntityType sub = new MainEntityType(entityName);
        List<String> names = new ArrayList<>(fields);
        names.add(0, "id");
        for (String f : names) {
            Prop p = full.getProperties().get(f.trim());
            if (p != null)
                sub.addProp(p);
        }
        sub.table = full.table;
        sub.keyColumn = full.keyColumn;
        return sub;
    }
}
