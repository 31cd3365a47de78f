/*
 * Host stand-in (no platform counterpart): reads a form's metadata from /metadata/<formId>.json
 * on the class path. A file holds the form's caption, its plug-ins ("plugins"), the plug-ins of
 * its list ("listPlugins"), its fields as "key": "kind" or "kind:refEntity", its entries as
 * "key": {fields}, its other controls as "key": "kind" (a date range as "daterange:start,end"),
 * operation types by operation key, and its list's operation columns as "key": [operation keys],
 * its list's columns ("columns") and filter panel ("filters": common, fast, scheme field lists),
 * and the entry whose rows its list shows one per line ("listEntry"); a list form or a view of
 * another entity's records names it ("entity").
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public final class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();
    private static final FormMeta NONE = new FormMeta(null, new JSONObject());

    private final String formId;
    private final JSONObject json;

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The metadata of a form, or null when the form has none. */
    public static FormMeta find(String formId) {
        FormMeta meta = CACHE.computeIfAbsent(formId, id -> {
            try (InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + id + ".json")) {
                return in == null ? NONE : new FormMeta(id, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return meta == NONE ? null : meta;
    }

    /** The entity whose records a form (a list or a view) reads: its metadata's "entity", else the form itself. */
    public static String entityOf(String formId) {
        FormMeta meta = find(formId);
        return meta == null ? formId : meta.getEntity();
    }

    /** The entity whose records the form's list shows: "entity", else the form itself. */
    public String getEntity() {
        return json.getString("entity") == null ? formId : json.getString("entity");
    }

    public String getCaption() {
        return json.getString("caption");
    }

    public List<String> getPlugins(boolean list) {
        JSONArray plugins = json.getJSONArray(list ? "listPlugins" : "plugins");
        return plugins == null ? Collections.emptyList() : plugins.toJavaList(String.class);
    }

    /** The kind of a field or control ("basedata", "text", "button", ...), or null for an unknown key. */
    public String getKind(String key) {
        String kind = section("fields").getString(key);
        if (kind == null && section("entries").containsKey(key)) {
            return "entry";
        }
        String declared = kind == null ? section("controls").getString(key) : kind;
        return declared == null ? null : declared.split(":")[0];
    }

    /** What a field or control's kind refers to ("kind:ref"): a field's entity, a date range's start and end fields; or null. */
    public String getRef(String key) {
        String declared = section("fields").containsKey(key) ? section("fields").getString(key) : section("controls").getString(key);
        return declared == null || !declared.contains(":") ? null : declared.substring(declared.indexOf(':') + 1);
    }

    /** The operation columns of the form's list: column key -> its operation keys, in order. */
    public Map<String, List<String>> getOperationColumns() {
        Map<String, List<String>> columns = new LinkedHashMap<>();
        JSONObject section = section("operationColumns");
        section.keySet().forEach(key -> columns.put(key, section.getJSONArray(key).toJavaList(String.class)));
        return columns;
    }

    /** The list's columns (field keys), in order. */
    public List<String> getColumns() {
        JSONArray columns = json.getJSONArray("columns");
        return columns == null ? Collections.emptyList() : columns.toJavaList(String.class);
    }

    /** The fields of a section (common, fast, scheme) of the list's filter panel. */
    public List<String> getFilters(String section) {
        JSONArray filters = section("filters").getJSONArray(section);
        return filters == null ? Collections.emptyList() : filters.toJavaList(String.class);
    }

    /** The entry whose rows the list shows one per line, or null. */
    public String getListEntry() {
        return json.getString("listEntry");
    }

    /** The type of an operation key: save, delete, submit, audit, unaudit, refresh, close, or the key itself. */
    public String getOperationType(String operationKey) {
        return section("operations").getOrDefault(operationKey, operationKey).toString();
    }

    public MainEntityType newEntityType() {
        MainEntityType type = new MainEntityType(formId);
        addFields(type, section("fields"));
        JSONObject entries = section("entries");
        for (String entryKey : entries.keySet()) {
            DynamicObjectType rowType = new DynamicObjectType(entryKey);
            addFields(rowType, entries.getJSONObject(entryKey));
            type.addProperty(new DynamicProperty(entryKey, "entry", null, rowType));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (String key : fields.keySet()) {
            String[] kind = fields.getString(key).split(":");
            String ref = kind.length > 1 ? kind[1] : null;
            DynamicObjectType rowType = null;
            if ("mulbasedata".equals(kind[0])) {
                rowType = new DynamicObjectType(key);
                rowType.addProperty(new BasedataProp("fbasedataid", ref));
            }
            type.addProperty("basedata".equals(kind[0]) ? new BasedataProp(key, ref) : new DynamicProperty(key, kind[0], ref, rowType));
        }
    }

    private JSONObject section(String name) {
        JSONObject section = json.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }
}
