/*
 * Stand-in for the platform's form view: an open form with its show parameter, model, page cache,
 * controls (their kind from the form metadata) and plug-ins. It records every request a plug-in
 * makes (notifications, messages, confirms, enabled, visible and must-input changes, label texts,
 * control metadata, operations, forms shown, client actions, returned data, closing), for tests to
 * read. Its page cache may be written from background tasks. A shown form's custom parameters
 * pass through JSON, as they do to the client; a shown form that has metadata is opened as its child; closing a child reports its returned data to its close callback.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.HostRunner;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {

    /** A confirm the form asked for, waiting for the user's answer. */
    public record Confirm(String message, ConfirmCallBackListener listener) {
    }

    private final FormShowParameter formShowParameter;
    private final FormMeta meta;
    private final IFormView parentView;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new ConcurrentHashMap<>();

    public final List<String> tips = new ArrayList<>();
    public final List<Confirm> confirms = new ArrayList<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> operations = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final Map<String, Map<String, Object>> controlMetas = new HashMap<>();
    public final Map<String, Boolean> mustInput = new HashMap<>();
    public final Map<String, String> texts = new HashMap<>();
    public final List<FormShowParameter> shown = new ArrayList<>();
    public final List<FormView> children = new ArrayList<>();
    public final List<Object[]> clientActions = new ArrayList<>();
    private Object returnData;
    private boolean closed;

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

    /** The control a plug-in supplies (onGetControl), else one of the kind the metadata or the model gives the key. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            plugins.forEach(plugin -> plugin.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : newControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    protected Control newControl(String key) {
        DynamicProperty property = model.getDataEntityType().getProperty(key);
        String kind = meta.getKind(key) == null && property != null ? property.getKind() : meta.getKind(key);
        if (kind == null) {
            return null;
        }
        return switch (kind) {
            case "basedata", "mulbasedata" -> new BasedataEdit(key, this);
            case "text", "long", "int", "decimal", "date", "boolean" -> new FieldEdit(key, this);
            case "label" -> new Label(key, this);
            case "progressbar" -> new ProgressBar(key, this);
            case "image" -> new Image(key, this);
            case "entry" -> new EntryGrid(key, this);
            case "filtercontainer" -> new FilterContainer(key, this);
            case "combo" -> new ComboEdit(key, this);
            case "daterange" -> new DateRangeEdit(key, this, meta.getRef(key).split(","));
            default -> new Control(key, this);
        };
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
            public void put(Map<String, String> values) {
                pageCache.putAll(values);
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
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, listener));
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetas.put(key, metadata);
    }

    @Override
    public void updateView(String key) {
        // The stand-in has no client: the model holds the value.
    }

    @Override
    public void updateView() {
        // The stand-in has no client: the view holds what it shows.
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operations.add(operateKey);
        return HostRunner.operate(this, operateKey, option);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The client receives the parameter as JSON, so its custom parameters come back as JSON values (a set as a list).
        parameter.getCustomParams().replaceAll((key, value) -> JSON.parse(JSON.toJSONString(value)));
        shown.add(parameter);
        if (parameter instanceof ListShowParameter && FormMeta.find(((ListShowParameter) parameter).getBillFormId()) != null) {
            children.add(HostRunner.openList((ListShowParameter) parameter, this));
        } else if (!(parameter instanceof ListShowParameter) && FormMeta.find(parameter.getFormId()) != null) {
            children.add(HostRunner.open(parameter, this));
        }
    }

    @Override
    public void cacheFormShowParameter() {
        // The show parameter is kept by this view itself.
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Raises beforeClosed, releases the page, then reports the returned data to the close callback on the parent. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(event));
        closed = true;
        plugins.forEach(plugin -> plugin.pageRelease(new EventObject(this)));
        if (parentView != null && formShowParameter.getCloseCallBack() != null) {
            HostRunner.closed((FormView) parentView, formShowParameter, returnData);
        }
    }

    /** Whether the form closed, or a plug-in cancelled its opening. */
    public boolean isClosed() {
        return closed;
    }

    /** A plug-in cancelled the opening: the form does not open. */
    public void cancelOpen() {
        closed = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) -> clientActions.add(new Object[] {name, param});
        }
        return null;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The stand-in has no client: changes of another open form are already in its view.
    }
}
