/*
 * Stand-in for the platform's app cache: values kept as JSON per region in this process, shared by
 * every user and thread, as a distributed cache would hold them.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache {
    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        Map<String, String> values = REGIONS.computeIfAbsent(region, name -> new ConcurrentHashMap<>());
        return new IAppCache() {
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

    /** Empties every region (the host's reset). */
    public static void clear() {
        REGIONS.clear();
    }
}
