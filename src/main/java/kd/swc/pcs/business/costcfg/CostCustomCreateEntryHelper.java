/*
 * The empty grid layouts of the calculation chain, which the structure's columns are added to.
 */
package kd.swc.pcs.business.costcfg;

import kd.bos.metadata.form.control.EntryAp;

/**
 * 计算链分录布局帮助类
 */
public class CostCustomCreateEntryHelper {

    /**
     * 计算链分录
     */
    public static EntryAp createDynamicEntryAp() {
        return CostSetUpHelper.createDynamicEntryAp("entryentity");
    }

    /**
     * 计算结果分录
     */
    public static EntryAp createCalDynamicEntryAp() {
        return CostSetUpHelper.createDynamicEntryAp("calresultentity");
    }
}
