/*
 * Polls the progress of cost allotment detail generation for the calculation task ids passed as
 * JSON under caltaskids, and reports it as a background task. Each second it reads aggregated
 * progress from CostProgressCommonHelper, converts finished over total into a percentage and feeds
 * it back. It stops when no progress info is found, the percentage reaches 100, the status equals
 * 2, or the percentage has not changed for three hours.
 */
package kd.swc.pcs.formplugin.web.costallot;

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

public class CostAllotDetailFloatBallTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(CostAllotDetailFloatBallTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String calTaskIdStr = (String) params.get("caltaskids");
        Set<Long> calTaskIds = JSON.parseObject(calTaskIdStr,Set.class);
        int preProgress = 0;
        Date preChangeTime = new Date();
        Date now;
        do {
            CostAllocationProgressInfo progressInfo = CostProgressCommonHelper.getProgressByCalTaskIds("cache_costallotdetail_key_%s",calTaskIds);
            if(progressInfo == null) {
                return;
            }
            int status = progressInfo.getStatus();
            int total = progressInfo.getTotal();
            int finishCount = progressInfo.getFinish();
            int progress = 0;
            // Example: finish 1 of total 3 gives 0.33 after rounding to two places, so progress is
            // 33, and 2 of 3 gives 67; while some remain it is held at 99. A total of 0 leaves
            // progress at 0.
            if (total != 0) {
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                if (progress == 100 && finishCount < total) {
                    progress = 99;
                }
            }

            // At 100 percent the completion text is reported once and polling ends.
            if (progress >= 100) {
                String desc = ResManager.loadKDString("生成成本分摊明细已完成", "CostAllotDetailFloatBallTask_0", "swc-pcs-formplugin");
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
                logger.info(desc);
                return;
            }
            String desc = ResManager.loadKDString("生成成本分摊明细进度为：{0}%%", "CostAllotDetailFloatBallTask_1", "swc-pcs-formplugin", new Object[]{progress});
            logger.info(desc);
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, desc, params);
            this.feedbackProgress(progress);
            // Status 2 ends polling, but only after the current percentage has been reported.
            if(status == 2) {
                return;
            }
            try {
                // 等待缓冲
                Thread.sleep( 1000);
            } catch (InterruptedException e) {
                logger.error(ResManager.loadKDString("休眠失败：{0}", "CostAllotDetailFloatBallTask_2", "swc-pcs-formplugin", new Object[]{e.getMessage()}));
                // An interrupt while sleeping aborts the task with a KDBizException that wraps the
                // cause.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            now = new Date();
            // preChangeTime moves only when the percentage changes, so the loop condition measures
            // the time since the last change against 3 * 60 * 60 * 1000 = 10,800,000 ms.
            if(progress != preProgress) {
                preProgress = progress;
                preChangeTime = now;
            }
            // 进度超过3小时未变化，则退出
        } while(now.getTime() - preChangeTime.getTime() <= 3 * 60 * 60 * 1000);
    }
}
