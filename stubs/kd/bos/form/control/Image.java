/*
 * Stand-in for the platform's image control: it shows a picture (its url is recorded as the
 * control's text on the host's view) and may take uploads, which the host runner reports to its
 * upload listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void setUrl(String url) {
        ((FormView) getView()).texts.put(getKey(), url);
    }
}
