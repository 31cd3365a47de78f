/*
 * Host stand-in (no platform counterpart) for the platform's permission store: an in-memory table.
 * By default the user may do everything, in every org, and sees all base data; a test may take a
 * right away, limit the orgs of an entity, or set a data rule that narrows the records of a base
 * data property of an entity that the user may pick, or (with no property) the entity's own records.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public final class Permissions {
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();
    private static final Map<String, List<Long>> PERM_ORGS = new HashMap<>();
    private static final Set<String> DENIED = new HashSet<>();

    private Permissions() {
    }

    public static synchronized void clear() {
        DATA_RULES.clear();
        PERM_ORGS.clear();
        DENIED.clear();
    }

    public static synchronized void setDataRule(long userId, String entityNumber, String propKey, QFilter rule) {
        DATA_RULES.put(userId + "/" + entityNumber + "/" + propKey, rule);
    }

    /** The data rule, or null. */
    public static synchronized QFilter getDataRule(long userId, String entityNumber, String propKey) {
        return DATA_RULES.get(userId + "/" + entityNumber + "/" + propKey);
    }

    /** Limits the orgs in which the user may work on an entity. */
    public static synchronized void setPermOrgs(long userId, String entityNumber, List<Long> orgIds) {
        PERM_ORGS.put(userId + "/" + entityNumber, orgIds);
    }

    /** The orgs in which the user may work on an entity; null means all. */
    public static synchronized List<Long> getPermOrgs(long userId, String entityNumber) {
        return PERM_ORGS.get(userId + "/" + entityNumber);
    }

    /** Takes a permission item of an entity away from the user. */
    public static synchronized void deny(long userId, String entityNumber, String permItemId) {
        DENIED.add(userId + "/" + entityNumber + "/" + permItemId);
    }

    public static synchronized boolean hasRight(long userId, String entityNumber, String permItemId) {
        return !DENIED.contains(userId + "/" + entityNumber + "/" + permItemId);
    }
}
