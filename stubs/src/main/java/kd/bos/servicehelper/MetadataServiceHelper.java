// Stand-in for the platform's metadata service, written for this project.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }
}
