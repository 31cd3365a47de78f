/*
 * The results of checking several calculation tasks before their cost allotment details are
 * generated: a result per task, in the tasks' order.
 */
package kd.swc.pcs.business.costallot.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 生成成本分摊明细的批量校验结果
 */
public class CostAllotValidateBatchResult {

    /**
     * Task id to task, kept as the same map object that was passed in, so taskOf and getTaskMap
     * see any later changes the caller makes to it.
     */
    private final Map<Long, DynamicObject> taskMap;

    /**
     * One result per task id, created in the constructor in taskMap's iteration order; the
     * LinkedHashMap keeps that order for the messages and for successTaskMap.
     */
    private final Map<Long, CostAllotValidateResult> results = new LinkedHashMap<>(16);

    /**
     * @param taskMap 核算任务id -> 核算任务
     */
    public CostAllotValidateBatchResult(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
        // Every task starts with a fresh result whose flag is false, so it counts as passing until
        // a check sets the flag.
        taskMap.keySet().forEach(taskId -> results.put(taskId, new CostAllotValidateResult()));
    }

    /**
     * 本次校验的操作标识：这里的校验不读它
     */
    public void setOperateKey(String operateKey) {
        // Nothing reads the operation key.
    }

    public Map<Long, DynamicObject> getTaskMap() {
        return taskMap;
    }

    public CostAllotValidateResult resultOf(Long calTaskId) {
        return results.get(calTaskId);
    }

    public DynamicObject taskOf(Long calTaskId) {
        return taskMap.get(calTaskId);
    }

    public boolean isAnyFail() {
        return failSize() > 0;
    }

    public int failSize() {
        // Counts the results whose flag is set, the flag meaning the task failed; for example,
        // three tasks with one flagged gives 1.
        return (int) results.values().stream().filter(CostAllotValidateResult::isFlag).count();
    }

    /**
     * 未通过校验的任务的信息：核算任务 名称：信息
     */
    public List<String> allMessagesWithDetails() {
        List<String> messages = new ArrayList<>(results.size());
        // Walks the results in task order, so the messages follow taskMap's order.
        results.forEach((taskId, result) -> {
            if (result.isFlag()) {
                // Each line is the localized pattern, with the task's name as {0} and the result's
                // message as {1}.
                messages.add(ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotValidateBatchResult_0", "swc-pcs-business",
                        taskMap.get(taskId).getString("name"), result.getMessage()));
            }
        });
        return messages;
    }

    /**
     * 通过校验的任务（核算任务id -> 核算任务）
     */
    public Map<Long, DynamicObject> successTaskMap() {
        // Copies taskMap, so removing the failed ids leaves the caller's map and getTaskMap
        // untouched; the copy keeps taskMap's order.
        Map<Long, DynamicObject> successTasks = new LinkedHashMap<>(taskMap);
        successTasks.keySet().removeIf(taskId -> results.get(taskId).isFlag());
        return successTasks;
    }
}
