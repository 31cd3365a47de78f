/*
 * Runs the modal progress dialog. It listens on the progressbarap control, starts it once data is
 * bound, and on each tick reads "progress" from the parent view's page cache, where the opening
 * page writes it. The title label comes from a custom parameter, and the operatekey parameter
 * picks the status text. At 100 the bar is held at 99 for one tick, tracked by an isclose flag in
 * the dialog's own page cache. The dialog closes on the next tick, first sending a download action
 * if the parent has cached a url.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

/**
 * @Description 通用进度条动态表单插件
 */
public final class CostCommonProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * 注册进度条监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    /**
     * 启动进度条
     */
    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        this.setShowProgressInfo();
    }

    /**
     * 更新进度
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Reading the parent view's cache ties this dialog to the page that opened it. A missing
        // value means that page has not written progress yet.
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        if (Objects.nonNull(progress)) {
            this.setProgress(progressEvent, progress);
        } else {
            // 未生成之前，进度条显示0
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "CostCommonProgressPlugin_3", "swc-pcs-formplugin"));
        }
    }

    /**
     * 动态设置进度条和提示信息
     */
    private void setProgress(ProgressEvent progressEvent, Double progress) {
        String text = progress + "%";
        // Reaching 100 takes two ticks: the first only shows 99 and sets isclose, and the second
        // closes the dialog. The content label is still updated after either branch, including the
        // one that closed the view.
        if (progress >= CostCfgImportConstants.DOUBLE_HUNDRED) {
            IPageCache pageCache = this.getView().getPageCache();
            String isClose = pageCache.get("isclose");
            if ("1".equals(isClose)) {
                SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
                String url = cache.get("url", String.class);
                // Without a url the dialog still closes, but no download action is sent and the
                // bar's text is not changed on that tick.
                if (StringUtils.isNotBlank(url)) {
                    // 文件下载完成
                    text = ResManager.loadKDString("完成", "CostCommonProgressPlugin_2", "swc-pcs-formplugin");
                    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", url);
                    progress = CostCfgImportConstants.DOUBLE_HUNDRED;
                    progressEvent.setProgress(progress.intValue());
                    progressEvent.setText(text);
                }
                this.getView().close();
            } else {
                progressEvent.setProgress(CostCfgImportConstants.DOUBLE_NINETY_NINE.intValue());
                pageCache.put("isclose", "1");
            }
        } else {
            progressEvent.setProgress(progress.intValue());
            progressEvent.setText(text);
        }
        String content = this.getShowContent(progress);
        Label contentLabel = this.getControl("contentlabel");
        contentLabel.setText(content);
    }

    /**
     * 设置进度条初始显示
     */
    private void setShowProgressInfo() {
        // The title comes from the "title" custom parameter set by the opening page.
        String title = (String)this.getView().getFormShowParameter().getCustomParam("title");
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        // Until the opening page writes a value, the content label shows zero percent.
        if (progress == null) {
            progress = CostCfgImportConstants.DOUBLE_ZERO;
        }
        String content = this.getShowContent(progress);
        Label contentLabel = this.getControl("contentlabel");
        contentLabel.setText(content);
    }

    /**
     * Only the operatekey updatedimvaluetypelist gives the updating text. Any other value, or
     * none, falls back to the export text.
     */
    private String getShowContent(Double progress) {
        String content;
        String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operatekey");
        if ("updatedimvaluetypelist".equals(operateKey)) {
            content = ResManager.loadKDString("正在更新({0}%)", "CostCommonProgressPlugin_4", "swc-pcs-formplugin", progress);
        } else {
            content = ResManager.loadKDString("正在导出({0}%)", "CostCommonProgressPlugin_1", "swc-pcs-formplugin", progress);
        }
        return content;
    }
}
