/*
 * Reads for the cost set-up and cost-setting forms: users, the display value of a stored cost
 * segment value, and the salary files of a calculation task (all, or those with set-up results).
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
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

    /**
     * 核算任务下核算名单的薪资档案id，有选定档案时只取选定的；可修改的列表
     */
    public static List<Long> getFileIdsByTask(long calTaskId, List<Long> pickedFileIds) {
        List<Long> fileIds = new ArrayList<>(CalPersonHelper.getFileIdsByTask(calTaskId));
        if (pickedFileIds != null && !pickedFileIds.isEmpty()) {
            fileIds.retainAll(pickedFileIds);
        }
        return fileIds;
    }

    /**
     * 核算任务下已有成本分摊结构（pcs_costsetuprst）的薪资档案id（调用方都传false，该参数不用）
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean flag) {
        List<Long> fileIds = new ArrayList<>(10);
        for (DynamicObject costSetUp : new SWCDataServiceHelper("pcs_costsetuprst").query("salaryfile",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            if (!fileIds.contains(costSetUp.getLong("salaryfile.id"))) {
                fileIds.add(costSetUp.getLong("salaryfile.id"));
            }
        }
        return fileIds;
    }
}
