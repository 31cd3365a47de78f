/*
 * Stand-in for the platform's flex panel layout: a panel of field controls built at run time;
 * createControl gives its control metadata with its items'.
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp {
    private final List<FieldAp> items = new ArrayList<>();
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("items", items.stream().map(FieldAp::createControl).toList());
        return control;
    }
}
