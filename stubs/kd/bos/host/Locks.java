/*
 * Host stand-in (no platform counterpart) for the platform's lock service: which user holds the
 * lock of a record, in memory.
 */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Locks {
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    private Locks() {
    }

    public static void clear() {
        HOLDERS.clear();
    }

    /** Takes the lock for the user unless another user holds it; whether the user holds it now. */
    public static boolean require(String key, String userId) {
        String holder = HOLDERS.putIfAbsent(key, userId);
        return holder == null || holder.equals(userId);
    }

    /** The user holding the lock, or null. */
    public static String holder(String key) {
        return HOLDERS.get(key);
    }

    public static void release(String key) {
        HOLDERS.remove(key);
    }
}
