/*
 * Stand-in for the platform's entry grid layout built at run time: its columns give its metadata
 * ("columns") and its runtime container of controls.
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class EntryAp {
    private final List<EntryFieldAp> items = new ArrayList<>();
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("columns", items.stream().map(EntryFieldAp::createControl).toList());
        return control;
    }

    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(key);
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
