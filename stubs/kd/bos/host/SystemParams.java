/*
 * Host stand-in (no platform counterpart) for the platform's system parameters: values by key, in
 * memory; a parameter that was never set reads null.
 */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemParams {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private SystemParams() {
    }

    public static void clear() {
        VALUES.clear();
    }

    public static void set(String key, Object value) {
        VALUES.put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }
}
