/*
 * Host stand-in (no platform counterpart) for the platform's permission store: an in-memory table.
 * By default the user may do everything and sees all base data; a data rule set here narrows the
 * records of a base data property of an entity that the user may pick.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class Permissions {
    private static final Map<String, QFilter> DATA_RULES = new HashMap<>();

    private Permissions() {
    }

    public static synchronized void clear() {
        DATA_RULES.clear();
    }

    public static synchronized void setDataRule(long userId, String entityNumber, String propKey, QFilter rule) {
        DATA_RULES.put(userId + "/" + entityNumber + "/" + propKey, rule);
    }

    /** The data rule, or null. */
    public static synchronized QFilter getDataRule(long userId, String entityNumber, String propKey) {
        return DATA_RULES.get(userId + "/" + entityNumber + "/" + propKey);
    }
}
