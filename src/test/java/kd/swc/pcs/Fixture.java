package kd.swc.pcs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Locks;
import kd.bos.host.Permissions;
import kd.bos.host.SystemParams;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;

/** The tests' shared fixture: an empty store, and short ways to seed, fill and read. */
public final class Fixture {

    private Fixture() {
    }

    public static void reset() {
        DataStore.clear();
        Permissions.clear();
        SystemParams.clear();
        AppCache.clear();
        HRBackgroundTaskHelper.getInstance().getFeedbacks().clear();
        Locks.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(0L);
    }

    public static DynamicObject seed(String entityName, Object... namesAndValues) {
        return DataStore.seed(entityName, namesAndValues);
    }

    /** An entry row, or an unsaved reference, with the given values (name, value, ...). */
    public static DynamicObject row(Object... namesAndValues) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("row"));
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        return new DynamicObjectCollection(null, Arrays.asList(rows));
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

    /** The texts of a sheet row's cells. */
    public static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        row.forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells;
    }
}
