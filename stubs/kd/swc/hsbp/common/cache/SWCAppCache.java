/*
 * Stand-in for the salary shared module's app cache: values kept as JSON per app in this process,
 * shared by every user, as a distributed cache would hold them.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class SWCAppCache {
    private static final Map<String, Map<String, String>> APPS = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String appId) {
        Map<String, String> values = APPS.computeIfAbsent(appId, id -> new ConcurrentHashMap<>());
        return new ISWCAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                String text = values.get(key);
                return text == null ? null : JSON.parseObject(text, type);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, JSON.toJSONString(value));
            }
        };
    }

    /** Empties every app's cache (the host's reset). */
    public static void clear() {
        APPS.clear();
    }
}
