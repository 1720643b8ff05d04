// Stand-in for the host platform: entity types built from the metadata files.
package kd.bos.entity;

import kd.bos.stub.Types;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityId) {
        return Types.of(entityId);
    }
}
