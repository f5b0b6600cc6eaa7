// Stand-in for the platform's multi-select base-data field, written for this project.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Prop;

public class MulBasedataProp extends Prop {
    public MulBasedataProp(DynamicObjectType parent, String name, String ref) {
        super(parent, name, "mulbasedata", ref, null, null);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
