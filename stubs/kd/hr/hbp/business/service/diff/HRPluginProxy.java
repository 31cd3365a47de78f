/*
 * Stand-in for the HR shared module's extension proxy: it calls the extensions registered for an
 * extension point, or the default implementation when there are none (here there never are).
 */
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;

    public HRPluginProxy(T defaultPlugin) {
        this.defaultPlugin = defaultPlugin;
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        return call.apply(defaultPlugin);
    }
}
