/*
 * Stand-in for the platform's app cache contract: typed values of a region shared by every user.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
