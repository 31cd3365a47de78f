/*
 * Host stand-in (no platform counterpart): does for a form what the platform does. It opens a form
 * by id with the plug-ins its metadata names, binds them to a new view and model, raises the opening
 * events in the platform's order, and raises the user's events: value changes, F7 lookups (on a
 * field and in a list's filter panel), list column filters, operations, confirm answers, clicks
 * (also on an entry row's field), new and removed entry rows, list hyperlinks,
 * filter panel searches, uploads and progress ticks, and it waits for background tasks. A list's columns and filter panel
 * come from its metadata (the panel's default values filter the rows), and each shown cell is
 * packaged by its plug-ins. A plug-in may give the form a new
 * entity type and controls built at run time. A form a plug-in shows opens as a child of its view (FormView.showForm), and a
 * child's close reaches the parent's close callback. Tests and the example drive the plug-ins only
 * through it.
 */
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class HostRunner {

    private HostRunner() {
    }

    /** Opens a form on a new record. */
    public static FormView open(String formId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** Opens a form on a stored record. */
    public static FormView open(String formId, Object pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return open(parameter, null);
    }

    /** Opens a form as the parameter says, as a child of the parent view when one is given. */
    public static FormView open(FormShowParameter parameter, FormView parentView) {
        FormMeta meta = requireMeta(parameter.getFormId());
        FormView view = new FormView(parameter, meta, parameter.getFormId(), parentView);
        bind(view, meta.getPlugins(false));
        if (view.isClosed()) {
            return view;
        }
        Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
        EventObject event = new EventObject(view);
        if (pkId != null) {
            DynamicObject record = DataStore.load(parameter.getFormId(), pkId);
            if (record == null) {
                throw new IllegalArgumentException("No " + parameter.getFormId() + " record " + pkId);
            }
            ((FormDataModel) view.getModel()).setDataEntity(record);
        } else {
            BizDataEventArgs newData = new BizDataEventArgs(view);
            view.getPlugins().forEach(plugin -> plugin.createNewData(newData));
            if (newData.getDataEntity() != null) {
                ((FormDataModel) view.getModel()).setDataEntity((DynamicObject) newData.getDataEntity());
            }
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(event));
        }
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(event));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(event));
        view.getModel().setDataChanged(false);
        return view;
    }

    /** Opens the list of an entity, with the custom parameters given as key, value, key, value... */
    public static ListView openList(String billFormId, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        for (int i = 0; i + 1 < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return openList(parameter, null);
    }

    /** Opens a list as the parameter says (its filters included), as a child of the parent view when one is given. */
    public static ListView openList(ListShowParameter parameter, FormView parentView) {
        if (parameter.getFormId() == null) {
            parameter.setFormId("bos_list");
        }
        FormMeta meta = requireMeta(parameter.getBillFormId());
        ListView view = new ListView(parameter, meta, parentView);
        bind(view, meta.getPlugins(true));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        listPlugins(view).forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            view.setDataProvider(providerArgs.getListDataProvider());
        }
        view.getPlugins().forEach(plugin -> plugin.createNewData(new BizDataEventArgs(view)));
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(new EventObject(view)));
        meta.getColumns().forEach(key -> view.columns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view.columns);
        listPlugins(view).forEach(plugin -> plugin.beforeCreateListColumns(columnArgs));
        initFilters(view);
        loadRows(view);
        view.getPlugins().forEach(plugin -> plugin.afterBindData(new EventObject(view)));
        return view;
    }

    private static void bind(FormView view, List<String> pluginClasses) {
        if (view.getParentView() != null) {
            view.getFormShowParameter().setParentPageId(view.getParentView().getPageId());
        }
        if (view.getFormShowParameter().getCaption() == null) {
            view.getFormShowParameter().setCaption(view.getMeta().getCaption());
        }
        for (String className : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        LoadCustomControlMetasArgs controlMetas = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        view.getPlugins().forEach(plugin -> plugin.loadCustomControlMetas(controlMetas));
        controlMetas.getItems().forEach(item -> view.controlMetas.put((String) item.get("id"), item));
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(view.getModel().getDataEntityType());
        view.getPlugins().forEach(plugin -> plugin.getEntityType(entityType));
        if (entityType.getNewEntityType() != null) {
            ((FormDataModel) view.getModel()).setDataEntityType(entityType.getNewEntityType());
        }
        view.getPlugins().forEach(plugin -> plugin.registerListener(new EventObject(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view.getFormShowParameter(), view.getFormShowParameter());
        view.getPlugins().forEach(plugin -> plugin.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.cancelOpen();
        }
    }

    /** Builds the list's filter panel from its metadata: filterContainerInit on its plug-ins. */
    private static void initFilters(ListView view) {
        for (String section : List.of("common", "fast", "scheme")) {
            view.filterColumns.put(section, view.getMeta().getFilters(section).stream()
                    .map(field -> "common".equals(section) ? new CommonFilterColumn(field) : new FilterColumn(field)).collect(Collectors.toList()));
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(view.filterColumns.get("common"), view.filterColumns.get("fast"),
                view.filterColumns.get("scheme"));
        listPlugins(view).forEach(plugin -> plugin.filterContainerInit(filterArgs));
    }

    /** Reads the list's rows again: setFilter on its plug-ins, then the data provider. */
    private static void loadRows(ListView view) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        view.filterColumns.forEach((section, columns) -> columns.forEach(column -> {
            List<Object> values = column.getDefaultValues().stream().filter(value -> value != null && !"".equals(value)).toList();
            String field = column.getFieldName();
            if (!values.isEmpty()) {
                // A common filter on base data takes the ids of the records.
                filters.add(new QFilter("common".equals(section) && field.endsWith(".name") ? field.replaceAll("name$", "id") : field, "in", values));
            }
        }));
        SetFilterEvent setFilter = new SetFilterEvent(view, filters, parameter.getListFilterParameter().getOrderBy());
        listPlugins(view).forEach(plugin -> plugin.setFilter(setFilter));
        ListDataProvider provider = view.getDataProvider();
        provider.setQuery(view.getMeta().getEntity(), setFilter.getQFilters(), setFilter.getOrderBy());
        view.getRows().clear();
        view.getRows().addAll(provider.getData(0, Integer.MAX_VALUE));
        view.operationItems.clear();
        view.cells.clear();
        for (DynamicObject row : view.getRows()) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (IListColumn column : view.columns) {
                PackageDataEvent packageData = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                listPlugins(view).forEach(plugin -> plugin.packageData(packageData));
                cells.put(column.getListFieldKey(), packageData.getFormatValue());
            }
            view.cells.add(cells);
        }
        view.getMeta().getOperationColumns().forEach((columnKey, operationKeys) -> {
            ListOperationColumnDesc column = new ListOperationColumnDesc(columnKey);
            for (DynamicObject row : view.getRows()) {
                List<OperationColItem> items = operationKeys.stream().map(OperationColItem::new).collect(Collectors.toCollection(ArrayList::new));
                PackageDataEvent packageData = new PackageDataEvent(column, row, items);
                listPlugins(view).forEach(plugin -> plugin.packageData(packageData));
                view.operationItems.put(row.getPkValue(), items);
            }
        });
    }

    private static List<AbstractListPlugin> listPlugins(FormView view) {
        return view.getPlugins().stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).toList();
    }

    /** The user changes a value. */
    public static void setValue(FormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The user changes a value of an entry row. */
    public static void setValue(FormView view, String entryKey, int rowIndex, String key, Object value) {
        view.getModel().getEntryRowEntity(entryKey, rowIndex).set(key, value);
    }

    /** The user opens the F7 lookup of a base data field. */
    public static F7 f7(FormView view, String key) {
        DynamicProperty property = view.getModel().getDataEntityType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view.getControl(key), property, parameter);
        ((BasedataEdit) view.getControl(key)).fireBeforeF7Select(event);
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        filters.add(((BasedataEdit) view.getControl(key)).getQFilter());
        Object range = parameter.getCustomParam("range");
        if (range != null) {
            filters.add(new QFilter("id", "in", range));
        }
        List<DynamicObject> rows = event.isCancel() ? List.of() : DataStore.query(property.getRefEntity(), filters, null);
        return new F7(view, key, event, rows);
    }

    /** The user picks a row of an open F7 lookup: a close callback gets it, else the field takes it. */
    static void pick(F7 f7, Object pk) {
        FormView view = f7.getView();
        if (f7.getEvent().getFormShowParameter().getCloseCallBack() == null) {
            view.getModel().setValue(f7.getKey(), pk);
            return;
        }
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(new ListSelectedRow(pk));
        closed(view, f7.getEvent().getFormShowParameter(), selected);
    }

    /** Reports a child form's close to the plug-in its close callback names. */
    public static void closed(FormView parentView, FormShowParameter childParameter, Object returnData) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(parentView, childParameter.getCloseCallBack().getActionId(), returnData);
        String className = childParameter.getCloseCallBack().getClassName();
        parentView.getPlugins().stream().filter(plugin -> plugin.getClass().getName().equals(className))
                .forEach(plugin -> plugin.closedCallBack(event));
    }

    /** The user opens the lookup of a field in a list's filter panel; returns the rows it offers. */
    public static List<DynamicObject> filterF7(ListView view, String fieldName) {
        String refEntity = EntityMetadataCache.getDataEntityType(view.getMeta().getEntity()).getProperty(fieldName.split("\\.")[0]).getRefEntity();
        return filterF7(view, fieldName, refEntity);
    }

    /** The same for a field whose entity the list's metadata does not reach (a field of a referenced outside entity). */
    public static List<DynamicObject> filterF7(ListView view, String fieldName, String refEntity) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName, new ArrayList<>());
        listPlugins(view).forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
        return DataStore.query(refEntity, event.getQfilters(), null);
    }

    /** The user opens the filter of a list column on a field of this entity; returns the rows it offers. */
    public static List<DynamicObject> filterColumn(ListView view, String fieldName, String refEntity) {
        SetFilterEvent event = new SetFilterEvent(view, fieldName, new ArrayList<>(), null);
        listPlugins(view).forEach(plugin -> plugin.filterColumnSetFilter(event));
        return DataStore.query(refEntity, event.getQFilters(), null);
    }

    /** The user answers the form's last confirm. */
    public static void answer(FormView view, MessageBoxResult result) {
        FormView.Confirm confirm = view.confirms.get(view.confirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, confirm.listener().getCallBackId(), result);
        String className = confirm.listener().getClassName();
        view.getPlugins().stream().filter(plugin -> className == null || plugin.getClass().getName().equals(className))
                .forEach(plugin -> plugin.confirmCallBack(event));
    }

    /**
     * Runs an operation: beforeDoOperation on the plug-ins (any may cancel: then null), the operation
     * of the type the metadata gives the key, then afterDoOperation with the result.
     */
    public static OperationResult operate(FormView view, String operateKey) {
        return operate(view, operateKey, OperateOption.create());
    }

    /** Runs an operation with the option's variables. */
    public static OperationResult operate(FormView view, String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, view.getMeta().getOperationType(operateKey), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                return null;
            }
        }
        OperationResult result = execute(view, operate.getType());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        view.getPlugins().forEach(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    private static OperationResult execute(FormView view, String type) {
        OperationResult result = new OperationResult();
        if ("close".equals(type)) {
            view.close();
            return result;
        }
        ListView list = view instanceof ListView ? (ListView) view : null;
        if ("refresh".equals(type) && list != null) {
            loadRows(list);
            return result;
        }
        List<DynamicObject> records = new ArrayList<>();
        if (list == null) {
            records.add(view.getModel().getDataEntity(true));
        } else {
            list.getSelectedPks().forEach(pk -> records.add(DataStore.load(list.getMeta().getEntity(), pk)));
        }
        for (DynamicObject record : records) {
            if (record != null && apply(record, type)) {
                result.getSuccessPkIds().add(record.getPkValue());
            } else if ("delete".equals(type)) {
                result.setSuccess(false);
            }
        }
        if (list != null) {
            loadRows(list);
        } else if ("save".equals(type) && view.getParentView() instanceof ListView) {
            loadRows((ListView) view.getParentView());
        } else if ("refresh".equals(type) && records.get(0).getPkValue() != null) {
            ((FormDataModel) view.getModel()).setDataEntity(DataStore.load(view.getFormShowParameter().getFormId(), records.get(0).getPkValue()));
        }
        return result;
    }

    /** Saves, deletes or changes the status of a record (submit B, audit C, unaudit A); other types change nothing. */
    public static boolean apply(DynamicObject record, String type) {
        String status = switch (type) {
            case "submit" -> "B";
            case "audit" -> "C";
            case "unaudit" -> "A";
            default -> null;
        };
        if (status != null) {
            // A bill keeps its status in billstatus.
            record.set(record.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status", status);
        }
        if ("delete".equals(type)) {
            return record.getPkValue() != null && DataStore.delete(record.getDataEntityType().getName(), record.getPkValue());
        }
        if (status != null || "save".equals(type)) {
            DataStore.save(record);
            return true;
        }
        return false;
    }

    /**
     * The user searches with a common filter of a list's filter panel: the panel keeps the values,
     * the plug-ins hear the search, the panel is built again and the rows are read with it.
     */
    public static void search(ListView list, String fieldName, List<Object> values) {
        Map<String, List<Object>> commonFilter = Map.of("FieldName", List.of(fieldName), "Value", values);
        ((FilterContainer) list.getControl("filtercontainerap")).setCachedFilterValues(
                new FilterContainerFilterValues(Map.of("customfilter", List.of(commonFilter))));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(commonFilter);
        listPlugins(list).forEach(plugin -> plugin.filterContainerSearchClick(args));
        initFilters(list);
        loadRows(list);
    }

    /** The user adds a row to an entry and fills its fields (key, value, ...); returns the row's index. An empty decimal cell holds 0. */
    public static int addRow(FormView view, String entryKey, Object... keysAndValues) {
        DynamicObjectCollection rows = view.getModel().getDataEntity().getDynamicObjectCollection(entryKey);
        DynamicObject row = rows.addNew();
        row.getDataEntityType().getProperties().stream().filter(property -> "decimal".equals(((DynamicProperty) property).getKind()))
                .forEach(property -> row.set(property.getName(), BigDecimal.ZERO));
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            row.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return rows.size() - 1;
    }

    /** The user removes a row of an entry. */
    public static void removeRow(FormView view, String entryKey, int rowIndex) {
        view.getModel().getDataEntity().getDynamicObjectCollection(entryKey).remove(rowIndex);
    }

    /** The user clicks a field of an entry row: the row becomes the entry's current row, then click on the field's listeners. */
    public static void click(FormView view, String entryKey, int rowIndex, String key) {
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rowIndex);
        click(view, key);
    }

    /** The user clicks a button or toolbar item: click on the plug-ins that listen to it. */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        EventObject event = new EventObject(control == null ? new Control(key, view) : control);
        view.getPlugins().stream().filter(plugin -> plugin.listensToClick(key)).forEach(plugin -> plugin.click(event));
    }

    /** The user clicks the hyperlink of a list column on the row with this primary key. */
    public static void hyperlink(ListView list, String fieldName, Object pk) {
        hyperlink(list, fieldName, pk, null);
    }

    /** The same on an entry row of the record (a list that shows entry rows). */
    public static void hyperlink(ListView list, String fieldName, Object pk, Object entryPk) {
        list.setFocusRow(pk, entryPk);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(list.getControl("billlistap"), fieldName, new ListSelectedRow(pk, entryPk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        listPlugins(list).forEach(plugin -> plugin.billListHyperLinkClick(args));
    }

    /** The user focuses a row of a list (and selects it). */
    public static void focus(ListView list, Object pk) {
        list.setFocusRow(pk, null);
        list.getSelectedPks().add(pk);
    }

    /** One poll of a progress bar: onProgress on its listeners; returns the tick with the value and text they set. */
    public static ProgressEvent tick(FormView view, String progressBarKey) {
        ProgressBar bar = view.getControl(progressBarKey);
        ProgressEvent event = new ProgressEvent(bar);
        bar.getProgressListeners().forEach(listener -> listener.onProgress(event));
        return event;
    }

    /** The user uploads a file on an upload control: the file goes to the file service, its url to the control's listeners. */
    public static void upload(FormView view, String key, String fileName, byte[] content) {
        String url = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(fileName, "/upload/" + UUID.randomUUID() + "/" + fileName, new ByteArrayInputStream(content)));
        Image image = view.getControl(key);
        UploadEvent event = new UploadEvent(image, new Object[] {url});
        image.getUploadListeners().forEach(listener -> listener.upload(event));
    }

    /** The user waits until the background tasks the forms started are done. */
    public static void awaitBackground() {
        Background.await();
    }

    private static FormMeta requireMeta(String formId) {
        FormMeta meta = FormMeta.find(formId);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form " + formId);
        }
        return meta;
    }
}
