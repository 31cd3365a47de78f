package kd.swc.pcs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.mvc.form.FormView;

/** The tests' shared fixture: an empty store, and short ways to seed, fill and read. */
public final class Fixture {

    private Fixture() {
    }

    public static void reset() {
        DataStore.clear();
        Permissions.clear();
    }

    public static DynamicObject seed(String entityName, Object... namesAndValues) {
        return DataStore.seed(entityName, namesAndValues);
    }

    /** Opens a form on a new record and sets the values (key, value, ...) as a user would. */
    public static FormView fill(String formId, Object... keysAndValues) {
        FormView view = HostRunner.open(formId);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            HostRunner.setValue(view, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return view;
    }

    public static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The names of records, sorted. */
    public static List<String> names(List<DynamicObject> records) {
        return records.stream().map(record -> record.getString("name")).sorted().collect(Collectors.toList());
    }
}
