/*
 * Stand-in for the salary shared module's administrative org helper, on the org records
 * (haos_adminorghr) with their parent (parentorg): an org's structure number is its number (or its
 * id when it has none), and its long number the structure numbers from the root down, joined by "!".
 */
package kd.swc.hsbp.business.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class AdminOrgHelper {

    /** The org's structnumber, boid and longnumber; empty when the org is unknown. */
    public static Map<String, Object> getAdminOrgDataMap(long orgId) {
        Map<String, Object> orgData = new HashMap<>(4);
        DynamicObject org = DataStore.load("haos_adminorghr", orgId);
        if (org == null) {
            return orgData;
        }
        orgData.put("structnumber", structNumber(org));
        orgData.put("boid", org.getLong("boid") == 0L ? org.getLong("id") : org.getLong("boid"));
        StringBuilder longNumber = new StringBuilder(structNumber(org));
        for (DynamicObject parent = parentOf(org); parent != null; parent = parentOf(parent)) {
            longNumber.insert(0, structNumber(parent) + "!");
        }
        orgData.put("longnumber", longNumber.toString());
        return orgData;
    }

    private static DynamicObject parentOf(DynamicObject org) {
        long parentId = org.getLong("parentorg.id");
        return parentId == 0L ? null : DataStore.load("haos_adminorghr", parentId);
    }

    private static String structNumber(DynamicObject org) {
        String number = org.getString("number");
        return number == null ? org.getString("id") : number;
    }
}
