/*
 * Stand-in for the platform's entity metadata cache: the type of an entity, built from the form
 * metadata under /metadata on the class path; an entity without metadata gets a type with no
 * declared properties, whose records hold whatever values they are given. A view (a form whose
 * metadata names another entity) has the type of that entity.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(FormMeta.entityOf(entityNumber), name -> {
            FormMeta meta = FormMeta.find(name);
            return meta == null ? new MainEntityType(name) : meta.newEntityType();
        });
    }
}
