/*
 * Stand-in for the platform's form view: an open form with its show parameter, model, page cache,
 * controls (their kind from the form metadata) and plug-ins. It records every request a plug-in
 * makes (notifications, confirms, enabled and visible changes, operations), for tests to read.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.HostRunner;

public class FormView implements IFormView {

    /** A confirm the form asked for, waiting for the user's answer. */
    public record Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
    }

    private final FormShowParameter formShowParameter;
    private final FormMeta meta;
    private final IFormView parentView;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();

    public final List<String> tips = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> operations = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, FormMeta meta, String entityName, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.meta = meta;
        this.parentView = parentView;
        this.model = new FormDataModel(EntityMetadataCache.getDataEntityType(entityName),
                args -> plugins.forEach(plugin -> plugin.propertyChanged(args)));
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString());
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String kind = meta.getKind(key);
        if (kind == null) {
            return null;
        }
        return (T) controls.computeIfAbsent(key, k -> switch (kind) {
            case "basedata", "mulbasedata" -> new BasedataEdit(k, this);
            case "text", "long", "int", "decimal", "date", "boolean", "combo" -> new FieldEdit(k, this);
            default -> new Control(k, this);
        });
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        operations.add(operateKey);
        return HostRunner.operate(this, operateKey);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The stand-in has no client: changes of another open form are already in its view.
    }
}
