/*
 * Stand-in for the HR shared module's extension proxy factory.
 */
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}
