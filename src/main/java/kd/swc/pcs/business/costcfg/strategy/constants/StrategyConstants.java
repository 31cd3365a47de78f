/*
 * The field strategies of the cost dimensions by value type: "1" base data, "2" assistant data,
 * "3" text.
 */
package kd.swc.pcs.business.costcfg.strategy.constants;

import java.util.Map;

import kd.swc.pcs.business.costcfg.strategy.BaseDataCreateFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.CreateFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.TextCreateFieldApStrategy;

/**
 * 维度字段创建策略常量
 */
public class StrategyConstants {

    private static final Map<String, CreateFieldApStrategy> CREATE_FIELD_AP_STRATEGY_MAP = Map.of(
            "1", new BaseDataCreateFieldApStrategy(),
            "2", new BaseDataCreateFieldApStrategy(),
            "3", new TextCreateFieldApStrategy());

    /**
     * 录入方式 -> 维度字段创建策略
     */
    public static Map<String, CreateFieldApStrategy> getCreateFieldApStrategyMap() {
        return CREATE_FIELD_AP_STRATEGY_MAP;
    }
}
