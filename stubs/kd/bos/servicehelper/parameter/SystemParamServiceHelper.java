/*
 * Stand-in for the platform's system parameter service, on the host's parameters
 * (kd.bos.host.SystemParams).
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.host.SystemParams;

public class SystemParamServiceHelper {

    /** The custom parameters asked for that are set, as texts. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        for (String key : customParam.getSearchKeySet()) {
            if (SystemParams.get(key) != null) {
                values.put(key, String.valueOf(SystemParams.get(key)));
            }
        }
        return values;
    }
}
