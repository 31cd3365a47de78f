/*
 * Stand-in for the salary shared module's permission service, on the host's permission table
 * (kd.bos.host.Permissions).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.DataStore;
import kd.bos.host.Permissions;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class SWCPermissionServiceHelper {

    /** The user's data rule on a base data property of an entity, or null when there is none. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        return Permissions.getDataRule(userId, entityNumber, propKey);
    }

    /** The app whose rights the form checks: here always the given app. */
    public static String getCheckRightAppId(IFormView view, String appId) {
        return appId;
    }

    /** The orgs in which the current user may work on the entity. */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(Permissions.getPermOrgs(RequestContext.get().getCurrUserId(), entityNumber));
    }

    /** Base data usable by the orgs (BaseDataServiceHelper.getBaseDataFilter). */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean flag) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds, flag);
    }

    /** The person groups (hsas_persongroup) of the app the user may see: here all of them. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return DataStore.query("hsas_persongroup", null, null).stream().map(group -> group.getLong("id")).toList();
    }

    /** Whether the user has the permission item on the entity. */
    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        return Permissions.hasRight(userId, entityNumber, permItemId);
    }

    /** The current user's data rules on the entity's records (the table's rule with no property): null without the right, empty when none. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        long userId = RequestContext.get().getCurrUserId();
        if (!Permissions.hasRight(userId, entityNumber, permItemId)) {
            return null;
        }
        QFilter dataRule = Permissions.getDataRule(userId, entityNumber, null);
        return dataRule == null ? new ArrayList<>() : new ArrayList<>(List.of(dataRule));
    }

    /**
     * Whether the user's data rights on the open form were cancelled since it opened (the form then
     * stops): the stand-in's rights table keeps no such cancellations.
     */
    public static boolean checkCancelDataRight(IFormView view) {
        return false;
    }
}
