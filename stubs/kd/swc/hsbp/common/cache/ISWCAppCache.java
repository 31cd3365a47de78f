/*
 * Stand-in for the salary shared module's app cache contract: typed values shared by every user of
 * an app.
 */
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
