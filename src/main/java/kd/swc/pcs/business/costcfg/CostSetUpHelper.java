/*
 * Reads for the cost set-up and cost-setting forms: users, and the display value of a stored cost
 * segment value.
 */
package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本核算设置帮助类
 */
public class CostSetUpHelper {

    /**
     * 用户（bos_user），含姓名和工号；不存在时为null
     */
    public static DynamicObject getUserDyById(Long userId) {
        return new SWCDataServiceHelper("bos_user").queryOne("name,number", new QFilter[] {new QFilter("id", "=", userId)});
    }

    /**
     * 成本段值的显示值：基础资料值“id||名称”取名称，文本值原样返回，空值为空字符串
     */
    public static String getNameVal(String segmentValue) {
        if (segmentValue == null) {
            return "";
        }
        int index = segmentValue.indexOf("||");
        return index < 0 ? segmentValue : segmentValue.substring(index + 2);
    }
}
