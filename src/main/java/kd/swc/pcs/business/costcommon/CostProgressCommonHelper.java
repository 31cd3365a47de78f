/*
 * Shared behaviour of the cost progress dialogs: the failed-import picture, and the progress of
 * generations kept in the app cache per calculation task.
 */
package kd.swc.pcs.business.costcommon;

import java.util.Locale;
import java.util.Set;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;

/**
 * 成本进度条公共帮助类
 */
public class CostProgressCommonHelper {

    /**
     * 导入失败时结果图片显示为失败
     */
    public static void updateImportFailImage(IFormView view) {
        Image image = view.getControl("resultimage");
        image.setUrl("/images/pc/emotion/import_fail.png");
    }

    /**
     * 核算任务的生成进度之和（缓存键为keyPattern格式化任务id）；有任务已结束时状态为结束（2）；都没有进度时为null
     */
    public static CostAllocationProgressInfo getProgressByCalTaskIds(String keyPattern, Set<?> calTaskIds) {
        CostAllocationProgressInfo progressInfo = null;
        IAppCache appCache = AppCache.get("pcs");
        for (Object calTaskId : calTaskIds) {
            CostAllocationProgressInfo taskProgress = appCache.get(String.format(Locale.ROOT, keyPattern, calTaskId), CostAllocationProgressInfo.class);
            if (taskProgress != null) {
                progressInfo = progressInfo == null ? new CostAllocationProgressInfo(0, 0, 1) : progressInfo;
                progressInfo.setTotal(progressInfo.getTotal() + taskProgress.getTotal());
                progressInfo.setFinish(progressInfo.getFinish() + taskProgress.getFinish());
                progressInfo.setStatus(Math.max(progressInfo.getStatus(), taskProgress.getStatus()));
            }
        }
        return progressInfo;
    }
}
