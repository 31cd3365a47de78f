/*
 * Watches a cost allocation structure generation run and reports its progress to a background
 * task, polling once a second. Each round reads the shared progress record for the given
 * calculation task ids and converts finished/total into a whole percentage. It then either reports
 * completion and stops, or reports the percentage and keeps going. The loop also stops when no
 * progress record exists, when the run reports status 2, or when the percentage has not changed
 * for more than three hours.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * @Description: 成本分摊结构生成悬浮球
 */
public class CostAllocationFloatBallTask extends CommonBizTask {
    private static final Log logger = LogFactory.getLog(CostAllocationFloatBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String calTaskIdStr = (String) params.get("caltaskids");
        // The ids arrive as a JSON array string under "caltaskids".
        Set<Long> calTaskIds = JSON.parseObject(calTaskIdStr, Set.class);

        // preProgress and preChangeTime remember the last distinct percentage and when it first
        // appeared; the timeout is measured from there.
        int preProgress = 0;
        Date preChangeTime = new Date();
        Date now;
        do {
            CostAllocationProgressInfo progressInfo = CostProgressCommonHelper.getProgressByCalTaskIds(
                    "cache_costallocation_key_%s", calTaskIds);
            // With no progress record the task ends silently, without sending any feedback.
            if (progressInfo == null) {
                return;
            }

            int status = progressInfo.getStatus();
            int progress = 0;
            int total = progressInfo.getTotal();
            int finishCount = progressInfo.getFinish();
            // When total is 0 the percentage stays 0 instead of dividing by zero.
            if (total != 0) {
                // The ratio is rounded to two decimals half-up before scaling, so 2 finished of 3
                // gives 0.67 and then 67; while some remain it is held at 99.
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2,
                        BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                if (progress == 100 && finishCount < total) {
                    progress = 99;
                }
            }
            // 生成成功
            if (progress >= 100) {
                String desc = ResManager.loadKDString("生成成本分摊结构已完成", "CostAllocationFloatBallTask_0",
                        "swc-pcs-formplugin");
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
                logger.info(desc);
                return;
            }

            // Progress is pushed both through the background task helper and through this task's
            // own feedbackProgress.
            String desc = ResManager.loadKDString("生成成本分摊结构进度为：{0}%%", "CostAllocationFloatBallTask_1",
                    "swc-pcs-formplugin", progress);
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
            this.feedbackProgress(progress);

            // 生成中断
            if (status == 2) {
                return;
            }

            // 休眠1秒
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error(ResManager.loadKDString("休眠失败：{0}", "CostAllocationFloatBallTask_2", "swc-pcs-formplugin",
                        e.getMessage()));
                // Interruption ends polling by rethrowing as a business exception.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }

            // 超时控制
            now = new Date();
            // preChangeTime moves only when the percentage changes, so a stuck run times out three
            // hours after its last change.
            if (progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // 3 hours
        } while (now.getTime() - preChangeTime.getTime() <= 3 * 60 * 60 * 1000);
    }
}
