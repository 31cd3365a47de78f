/*
 * This plugin drives a progress dialog for a cost setting import. It reads all import state from
 * the parent view's page cache: progress, url, issuccess and the total and saved row counts.
 * afterBindData starts the progressbarap bar, and the framework then calls onProgress repeatedly;
 * each call maps the cached progress onto the bar and labels. Once progress reaches 100, the next
 * tick either closes the dialog or shows the result counts and error panel. beforeClosed reports
 * success or failure back to the parent, and btndetails downloads the error log from the cached
 * url.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;
import kd.swc.pcs.common.constants.CostCfgImportConstants;

public final class CostCfgImportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_BTNCLOSE = "btn_close";

    private static final String NUM_CONTENT_LABEL = "numcontentlabel";

    /**
     * Clicks on btnok and btndetails are routed to click. Subscribing to progressbarap makes the
     * bar call onProgress while it runs.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btndetails"});
        ProgressBar progressBar = (ProgressBar)this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Starting the bar after data binding begins the onProgress callbacks. setShowProgressInfo
        // then shows the title and 0% and hides the result widgets.
        ProgressBar progressBar = (ProgressBar)this.getControl("progressbarap");
        progressBar.start();
        this.setShowProgressInfo();
    }

    public void onProgress(ProgressEvent progressEvent) {
        // The state is read through the parent view's page cache, not this dialog's. Until a
        // progress value appears, the bar stays at 0 with a waiting message.
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        if (Objects.nonNull(progress)) {
            this.setProgress(progressEvent, progress);
        } else {
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString("正在开始，请稍候...", "CostCfgImportProgressPlugin_2", "swc-pcs-formplugin", new Object[0]));
        }

    }
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btndetails":
                clickErrorDetails();
                break;
            default:
                break;
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        String url = cache.get("url", String.class);
        String isSuccess = cache.get("issuccess", String.class);
        Map<String, String> returnData = new HashMap(1);
        // The import counts as failed when an error log url is present or issuccess is "false".
        // Otherwise, including when neither key is cached, the parent receives issuccess "true".
        if (SWCStringUtils.isNotEmpty(url) || "false".equals(isSuccess)) {
            returnData.put("issuccess", "false");
        }else {
            returnData.put("issuccess", "true");
        }
        this.getView().returnDataToParent(returnData);
    }

    private void clickErrorDetails() {
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        String url = cache.get("url", String.class);
        // A non-empty url is sent to the client as a download action and the dialog closes.
        // Without a url, a message says the log data does not exist.
        if (SWCStringUtils.isNotEmpty(url)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
            this.getView().close();
        } else {
            this.getView().showMessage(ResManager.loadKDString("日志数据不存在。", "CostCfgImportProgressPlugin_3", "swc-pcs-formplugin", new Object[0]));
        }

    }

    private void setProgress(ProgressEvent progressEvent, Double progress) {
        // Concatenating a Double keeps its decimal, so 42.5 gives "42.5%" and 100 gives "100.0%",
        // while the bar itself takes the truncated int value.
        String text = progress + "%";
        // Reaching 100 is handled over two ticks. The first tick only shows 99 and stores isclose
        // "1" in this dialog's own cache; the next tick reads url and issuccess and picks the
        // outcome. For example, a clean import shows 99, then closes.
        if (progress >= CostCfgImportConstants.DOUBLE_HUNDRED) {
            IPageCache pageCache = this.getView().getPageCache();
            String isClose = pageCache.get("isclose");
            if ("1".equals(isClose)) {
                SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
                String url = cache.get("url", String.class);
                String isSuccess = cache.get("issuccess", String.class);
                // The success test is the same one beforeClosed uses: no url and issuccess not
                // "false", so a missing issuccess counts as success.
                if (!SWCStringUtils.isNotEmpty(url) && !"false".equals(isSuccess)) {
                    this.getView().close();
                } else {
                    // On the failure path the counts are filled in and the failure image is set.
                    // errorinfopanel, btn_close and numcontentlabel are shown, contentlabel is
                    // hidden, and the bar is pinned at 100 with the done text.
                    this.setImportResultNum();
                    CostProgressCommonHelper.updateImportFailImage(this.getView());
                    this.getView().setVisible(Boolean.TRUE, new String[]{"errorinfopanel", "btn_close", "numcontentlabel"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"contentlabel"});
                    text = ResManager.loadKDString("完成", "CostCfgImportProgressPlugin_1", "swc-pcs-formplugin", new Object[0]);
                    progressEvent.setProgress(CostCfgImportConstants.DOUBLE_HUNDRED.intValue());
                    progressEvent.setText(text);
                }
            } else {
                progressEvent.setProgress(CostCfgImportConstants.DOUBLE_NINETY_NINE.intValue());
                pageCache.put("isclose", "1");
            }
        } else {
            progressEvent.setProgress(progress.intValue());
            progressEvent.setText(text);
        }

        // This runs on every tick whatever branch was taken, so contentlabel keeps tracking the
        // raw cached percentage even after it has been hidden.
        String content = ResManager.loadKDString("正在导入({0}%)", "CostCfgImportProgressPlugin_5", "swc-pcs-formplugin", new Object[]{progress});
        Label contentLabel = (Label)this.getControl("contentlabel");
        contentLabel.setText(content);
    }

    private void setImportResultNum() {
        SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());
        // Both counts come from the parent's cache, and the failed count is total minus saved. For
        // example, 10 total and 7 saved report 3 failed.
        Integer total = parentCache.get("importexceltotalrow", Integer.class);
        Integer saveExcelRows = parentCache.get("importexcelsaverow", Integer.class);
        String message = ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条。", "CostCfgImportProgressPlugin_6", "swc-pcs-formplugin", new Object[]{total, saveExcelRows, total - saveExcelRows});
        Label label = (Label)this.getControl("numcontentlabel");
        label.setText(message);
    }

    private void setShowProgressInfo() {
        // The title comes from the opener's show parameters, not from the cache.
        String title = (String)this.getView().getFormShowParameter().getCustomParam("title");
        Label titleLabel = (Label)this.getControl("titlelabel");
        titleLabel.setText(title);
        SWCPageCache cache = new SWCPageCache(this.getView().getParentView());
        Double progress = cache.get("progress", Double.class);
        // No cached progress yet is shown as 0.0 in the initial label.
        if (progress == null) {
            progress = CostCfgImportConstants.DOUBLE_ZERO;
        }

        String content = ResManager.loadKDString("正在导入({0}%)", "CostCfgImportProgressPlugin_5", "swc-pcs-formplugin", new Object[]{progress});
        Label contentLabel = (Label)this.getControl("contentlabel");
        contentLabel.setText(content);
        // The result widgets start hidden, and only the failure path in setProgress shows them
        // again.
        this.getView().setVisible(Boolean.FALSE, new String[]{"errorinfopanel", "btn_close", "numcontentlabel"});
    }
}
