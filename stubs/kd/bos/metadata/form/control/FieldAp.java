/*
 * Stand-in for the platform's field layout: a field control built at run time, with its key and
 * caption; createControl gives its control metadata.
 */
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldAp {
    private String key;
    private String name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("name", name);
        return control;
    }
}
