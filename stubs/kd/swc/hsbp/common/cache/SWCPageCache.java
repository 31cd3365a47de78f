/*
 * Stand-in for the salary shared module's page cache: typed values kept as JSON in a form's page cache.
 */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /** Writes the values to the shared page cache: here every put is written at once. */
    public void saveChanges() {
        // Nothing is buffered.
    }

    /** The value kept under the key, or null. */
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }
}
