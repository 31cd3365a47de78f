/*
 * Stand-in for the platform's metadata store: a form's runtime metadata is known by its number,
 * which serves as its id here.
 */
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata();
    }
}
