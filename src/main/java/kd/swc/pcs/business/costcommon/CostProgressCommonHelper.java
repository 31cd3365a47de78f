/*
 * Shared behaviour of the cost progress dialogs.
 */
package kd.swc.pcs.business.costcommon;

import kd.bos.form.IFormView;
import kd.bos.form.control.Image;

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
}
