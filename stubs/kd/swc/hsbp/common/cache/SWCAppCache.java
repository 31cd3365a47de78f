/*
 * Stand-in for the salary shared module's app cache: the platform's app cache of the app.
 */
package kd.swc.hsbp.common.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class SWCAppCache {

    public static ISWCAppCache get(String appId) {
        IAppCache appCache = AppCache.get(appId);
        return new ISWCAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return appCache.get(key, type);
            }

            @Override
            public void put(String key, Object value) {
                appCache.put(key, value);
            }
        };
    }
}
