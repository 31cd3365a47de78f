/*
 * Runs the progress dialog of a cost generation (pcs_costallocationprog for the structures,
 * pcs_costallotdetailprog for the allotment details). Its bar shows the share done across the tasks
 * in the caltaskids parameter, as the generation keeps it in the app cache under the progresskey
 * parameter's pattern. View record and view result return the opener's data for that button (the
 * viewrecord and viewresult parameters) with the operation key, for the opener to open; either
 * closes the dialog. Closing it otherwise returns the close operation.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * 成本生成进度插件
 */
public final class CostGenerateProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("viewrecord", "viewresult");
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String calTaskIds = this.getView().getFormShowParameter().getCustomParam("caltaskids");
        String progressKey = this.getView().getFormShowParameter().getCustomParam("progresskey");
        CostAllocationProgressInfo progressInfo = CostProgressCommonHelper.getProgressByCalTaskIds(progressKey, JSON.parseObject(calTaskIds, Set.class));
        if (progressInfo == null || progressInfo.getTotal() == 0) {
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "CostGenerateProgressPlugin_0", "swc-pcs-formplugin"));
            return;
        }
        int progress = progressInfo.getFinish() * 100 / progressInfo.getTotal();
        progressEvent.setProgress(progress);
        progressEvent.setText(progress >= 100 ? ResManager.loadKDString("完成", "CostGenerateProgressPlugin_1", "swc-pcs-formplugin") : progress + "%");
    }

    /**
     * 查看记录、查看结果返回打开方给该按钮的数据及操作标识
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        Map<String, Object> returnData = new HashMap<>(this.getView().getFormShowParameter().getCustomParam(key));
        returnData.put("operationkey", key);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * 直接关闭时返回关闭操作，打开方据此刷新
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (this.getView().getReturnData() == null) {
            this.getView().returnDataToParent(Map.of("operationkey", "close"));
        }
    }
}
