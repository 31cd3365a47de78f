/*
 * The default value of a cost dimension from the cost structure's default rules for one cost type:
 * the first rule that gives a value, either its fixed value or a property of the source record
 * (the salary file, employee, position, department or salary item the cost type is about). Rules
 * with a filter condition are not evaluated.
 */
package kd.swc.pcs.business.costcfg;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算链维度默认值帮助类
 */
public class CalculateChainDefaultValueHelper {

    /**
     * 维度的默认显示值，没有时为空字符串
     */
    public static String getCalculateChainDefaultValue(Long sourceId, String sourceEntityNumber, DynamicObject costDimension,
            Map<Long, JSONArray> dimIdToRuleArr) {
        JSONArray rules = dimIdToRuleArr.get(costDimension.getLong("id"));
        for (Object ruleObj : rules == null ? new JSONArray() : rules) {
            JSONObject rule = (JSONObject) ruleObj;
            if (rule.getJSONObject("defaultvalruleentval") != null) {
                continue;
            }
            String fixedValue = rule.getString("fixedvalue");
            if (fixedValue != null && !fixedValue.isEmpty()) {
                return fixedValue;
            }
            String property = rule.getString("objectproperties");
            DynamicObject source = property == null || property.isEmpty() ? null
                    : new SWCDataServiceHelper(sourceEntityNumber).queryOne(property, new QFilter[] {new QFilter("id", "=", sourceId)});
            Object value = source == null ? null : source.get(property);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getString("1".equals(costDimension.getString("displayproperty")) ? "number" : "name");
            }
            if (value != null && !value.toString().isEmpty()) {
                return value.toString();
            }
        }
        return "";
    }
}
