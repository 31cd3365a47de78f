/*
 * Stand-in for the salary shared module's service caller. Of the other modules' services it serves
 * the org service's structure query (each org's structnumber, from AdminOrgHelper); other calls are
 * refused.
 */
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.report.AdminOrgHelper;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if (!"IHAOSBatchAdminOrgInfoQueryService".equals(serviceName) || !"queryOrgStructToMap".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName + " is not served here");
        }
        Map<String, Map<String, Object>> orgs = new HashMap<>(16);
        for (Object orgId : (List<?>) args[0]) {
            Map<String, Object> orgData = AdminOrgHelper.getAdminOrgDataMap(((Number) orgId).longValue());
            if (!orgData.isEmpty()) {
                orgs.put(String.valueOf(orgId), orgData);
            }
        }
        return orgs;
    }
}
