/*
 * Shared behaviour of the cost progress dialogs: the failed-import picture, the progress of
 * generations kept in the app cache per calculation task, and opening a generation's progress
 * dialog with its float-ball task.
 */
package kd.swc.pcs.business.costcommon;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;

/**
 * 成本进度条公共帮助类
 */
public class CostProgressCommonHelper {

    /**
     * 导入失败时结果图片显示为失败
     */
    public static void updateImportFailImage(IFormView view) {
        // Requires an Image control keyed resultimage on the view.
        Image image = view.getControl("resultimage");
        image.setUrl("/images/pc/emotion/import_fail.png");
    }

    /**
     * 核算任务的生成进度之和（缓存键为keyPattern格式化任务id）；所有任务都已结束时状态才为结束（2）；都没有进度时为null
     */
    public static CostAllocationProgressInfo getProgressByCalTaskIds(String keyPattern, Set<?> calTaskIds) {
        // Stays null until a task's progress is found, so no progress for any task returns null.
        CostAllocationProgressInfo progressInfo = null;
        IAppCache appCache = AppCache.get("pcs");
        for (Object calTaskId : calTaskIds) {
            // The key is keyPattern formatted with the task id, e.g. pattern "prog_%s" and id 7
            // give "prog_7"; Locale.ROOT keeps the formatting locale-independent.
            CostAllocationProgressInfo taskProgress = appCache.get(String.format(Locale.ROOT, keyPattern, calTaskId), CostAllocationProgressInfo.class);
            if (taskProgress != null) {
                // Starts at 0 of 0 with status 2, so taking the minimum leaves 2 only when every
                // found task is at 2; statuses 2 and 1 give 1.
                progressInfo = progressInfo == null ? new CostAllocationProgressInfo(0, 0, 2) : progressInfo;
                // Totals and finished counts are summed, e.g. 4 of 10 and 5 of 5 give 9 of 15.
                progressInfo.setTotal(progressInfo.getTotal() + taskProgress.getTotal());
                progressInfo.setFinish(progressInfo.getFinish() + taskProgress.getFinish());
                progressInfo.setStatus(Math.min(progressInfo.getStatus(), taskProgress.getStatus()));
            }
        }
        return progressInfo;
    }

    /**
     * 打开生成进度弹窗（关闭回调标识为弹窗标识）并派发浮动球任务：进度按缓存键格式读取核算任务的进度，
     * 查看记录、查看结果返回给定的数据
     */
    public static void openGenerateProgress(IFormView view, String callbackPluginClassName, String formId, String keyPattern, Set<Long> calTaskIds,
            Map<String, Object> viewRecord, Map<String, Object> viewResult, String floatBallTaskClassName) {
        // Serialized once, so the dialog and the float-ball task get the same id list text.
        String calTaskIdsJson = JSON.toJSONString(calTaskIds);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("caltaskids", calTaskIdsJson);
        parameter.setCustomParam("progresskey", keyPattern);
        parameter.setCustomParam("viewrecord", viewRecord);
        parameter.setCustomParam("viewresult", viewResult);
        // The callback's action id is the form id, so the plugin can tell which dialog closed.
        parameter.setCloseCallBack(new CloseCallBack(callbackPluginClassName, formId));
        view.showForm(parameter);
        Map<String, Object> floatBallParams = new LinkedHashMap<>(4);
        floatBallParams.put("caltaskids", calTaskIdsJson);
        // The float-ball task is dispatched after the dialog opens and gets only the task ids.
        HRBackgroundTaskHelper.getInstance().dispatch(floatBallTaskClassName, floatBallParams);
    }
}
