// Stand-in for the platform's base-data field, written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import standin.Prop;

public class BasedataProp extends Prop {
    public BasedataProp(DynamicObjectType parent, String name, String ref, String column, String table) {
        super(parent, name, "basedata", ref, column, table);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(ref);
    }
}
