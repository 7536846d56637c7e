package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's metadata service: an entity's type read from its table.
 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityStore.getType(entity);
    }
}
