/*
 * Stand-in for the salary shared module's entity service: the properties of an entity from its
 * metadata.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class SWCEntityServiceHelper {

    /** The comma list of the entity's id and declared properties. */
    public static String getSelectProperties(String entityNumber) {
        return Stream.concat(Stream.of("id"), EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
                .map(IDataEntityProperty::getName)).collect(Collectors.joining(","));
    }
}
