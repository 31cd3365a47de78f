/*
 * Tests the four cost-setting list forms (department, employee, salary item and salary-file item),
 * each of which lists only settings whose source type is its own business object. seedData
 * registers one business object per type, two orgs, a country, a structure of orgA whose
 * dimensions are seeded with seq 2 before seq 1, and an adaption of orgA, then makes orgA the
 * request's current org. cfg stores a setting of a form's type and attaches the adaption unless
 * the values name another. value and combination reload records from the store so assertions see
 * saved state. The tests cover list filtering, the add dialog's required fields, lookups and
 * dependent clearing, saving, export, combination-value updates with their locking through the app
 * cache, history lists and the quality dialog.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.filterF7;
import static kd.bos.host.HostRunner.hyperlink;
import static kd.bos.host.HostRunner.openList;
import static kd.bos.host.HostRunner.operate;
import static kd.bos.host.HostRunner.setValue;
import static kd.bos.host.HostRunner.tick;
import static kd.swc.pcs.Fixture.cells;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.host.SystemParams;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.Fixture;

class CostCfgTest {
    private static final String DEPT = "pcs_costdeptcfg";
    private static final String EMP = "pcs_costempcfg";
    private static final String ITEM = "pcs_costitemcfg";
    private static final String FILE_ITEM = "pcs_costsalaryitemcfg";
    /**
     * The loops below visit the forms in this order; type maps each form to its business object
     * id.
     */
    private static final List<String> FORMS = List.of(DEPT, EMP, ITEM, FILE_ITEM);
    private static final long USER = RequestContext.get().getCurrUserId();

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject cn;
    private DynamicObject stru;
    private DynamicObject adaption;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        // One business object per form, with its id set to the type constant, so cfg and type can
        // look each up by form.
        FORMS.forEach(formId -> seed("lcs_costbizobj", "id", type(formId)));
        orgA = seed("bos_org", "name", "orgA", "number", "A");
        orgB = seed("bos_org", "name", "orgB", "number", "B");
        cn = seed("bd_country", "name", "CN");
        // Dimensions are given seq 2 first; the export header still puts 部门 before 项目, so columns
        // follow seq, not insertion order.
        stru = seed("lcs_coststru", "name", "stru", "createorg", orgA, "dimensionentry", rows(
                row("seq", 2, "costdimension", seed("lcs_costdimension", "name", "项目"), "storageset", row("number", "2"), "subentryentity", ofDept()),
                row("seq", 1, "costdimension", seed("lcs_costdimension", "name", "部门"), "storageset", row("number", "1"), "subentryentity", ofDept())));
        // Area type "1". The target lookup test shows that an adaption with area type "2" and a
        // country limits admin orgs to that country.
        adaption = seed("lcs_costadaption", "name", "adaption", "number", "AD1", "createorg", orgA, "coststru", stru, "areatype", "1");
        // With no permitted-org rule for a form, the add dialog's org defaults to this current
        // org, as the salary-file item check shows.
        RequestContext.get().setOrgId(orgA.getLong("id"));
    }

    /** A dimension entry's cost business objects: the department type's. */
    private static DynamicObjectCollection ofDept() {
        return rows(row("costbizobj", row("id", SWCCostConstants.COST_TYPE_DEPT)));
    }

    /** A stored cost setting of the form's type for the source, under the adaption unless the values say otherwise. */
    private DynamicObject cfg(String formId, DynamicObject source, Object... values) {
        DynamicObject record = seed(formId, values);
        // The source type always comes from the form, so the list of that form will show the
        // record.
        record.set("sourcetype", DataStore.load("lcs_costbizobj", type(formId)));
        record.set("source", source);
        // The default adapter applies only when the values leave it null, so a test can still
        // store a setting under another adaption.
        if (record.get("costadapter") == null) {
            record.set("costadapter", adaption);
        }
        return DataStore.save(record);
    }

    private static Long type(String formId) {
        // Map.of returns null for any form id outside the four.
        return Map.of(DEPT, SWCCostConstants.COST_TYPE_DEPT, EMP, SWCCostConstants.COST_TYPE_EMP, ITEM, SWCCostConstants.COST_TYPE_ITEM,
                FILE_ITEM, SWCCostConstants.COST_TYPE_SALARYFILEITEM).get(formId);
    }

    /** The add dialog that New on the type's list opens. */
    private static FormView dialog(String formId) {
        ListView list = openList(formId);
        operate(list, "donothing_new");
        // The dialog is the list's first child; after OK, the edit page it opens becomes the
        // second.
        return list.children.get(0);
    }

    private static List<String> f7(FormView view, String key) {
        return names(HostRunner.f7(view, key).getRows());
    }

    private static Object value(DynamicObject record, String path) {
        // Reloads by entity name and primary key, so the path is read from stored data rather than
        // from the object a test holds.
        return DataStore.load(record.getDataEntityType().getName(), record.getPkValue()).get(path);
    }

    /** The combination value of the stored record's first row of the entry. */
    private static String combination(DynamicObject record, String entryKey, String valueKey) {
        DynamicObject stored = DataStore.load(record.getDataEntityType().getName(), record.getPkValue());
        // Only the first row of the entry is read; the tests that call this store exactly one row.
        return stored.getDynamicObjectCollection(entryKey).get(0).getString(valueKey);
    }

    @Test
    void eachTypeListShowsOnlyItsSourceType() {
        for (String formId : FORMS) {
            DynamicObject own = cfg(formId, null);
            // The foreign record uses the employee type for the department form and the department
            // type for the others, so it never matches the form being listed.
            Long otherType = type(DEPT.equals(formId) ? EMP : DEPT);
            seed(formId, "sourcetype", DataStore.load("lcs_costbizobj", otherType));
            assertEquals(List.of(own.getPkValue()), openList(formId).getRows().stream().map(DynamicObject::getPkValue).toList());
        }
    }

    @Test
    void newOpensTheAddDialogWithTheListsOrgAndRequiresOnlyTheTypesFields() {
        // Only orgB is permitted on the department form, so its dialog defaults to orgB. The
        // salary-file item form has no rule and falls back to orgA.
        Permissions.setPermOrgs(USER, DEPT, List.of(orgB.getLong("id")));
        FormView dept = dialog(DEPT);
        assertEquals("orgB", dept.getModel().getDataEntity().getString("org.name"));
        Map<String, Boolean> expected = new HashMap<>();
        // The same map serves both required and visible. For departments, only org, adaption and
        // admin org are true; the salary-file item form swaps admin org for salary file and salary
        // item.
        List.of("org", "costadaption", "salaryitem", "salaryfile", "employee", "adminorg", "position", "payrollgrp", "job")
                .forEach(key -> expected.put(key, List.of("org", "costadaption", "adminorg").contains(key)));
        assertEquals(expected, dept.mustInput);
        assertEquals(expected, dept.visible);
        FormView fileItem = dialog(FILE_ITEM);
        assertEquals("orgA", fileItem.getModel().getDataEntity().getString("org.name"));
        expected.put("adminorg", false);
        expected.put("salaryfile", true);
        expected.put("salaryitem", true);
        assertEquals(expected, fileItem.mustInput);
    }

    @Test
    void addDialogOffersPermittedOrgsAndAdaptionsOfTheChosenOrg() {
        Permissions.setPermOrgs(USER, DEPT, List.of(orgA.getLong("id")));
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", orgB, "coststru", stru);
        // An adaption with no creating org whose structure belongs to orgB; it is still left out
        // while only orgA is permitted.
        seed("lcs_costadaption", "name", "sharedWithStruOfOrgB", "coststru", seed("lcs_coststru", "createorg", orgB));
        FormView view = dialog(DEPT);
        assertEquals(List.of("orgA"), f7(view, "org"));
        assertEquals(List.of("adaption"), f7(view, "costadaption"));
        // Clearing the org cancels both the adaption and admin-org lookups, with the same tip each
        // time.
        setValue(view, "org", null);
        assertTrue(HostRunner.f7(view, "costadaption").isCancelled());
        assertTrue(HostRunner.f7(view, "adminorg").isCancelled());
        assertEquals(List.of("请先选择“算发薪管理组织”。", "请先选择“算发薪管理组织”。"), view.tips);
    }

    @Test
    void targetLookupNeedsTheAdaptionAndLeavesOutWhatIsConfigured() {
        // d1 is already configured under orgA and this adaption, d4 is configured under orgB, and
        // d2 and d3 are free; only d1 and d2 are in country CN.
        cfg(DEPT, seed("haos_adminorghr", "name", "d1", "companyarea", cn), "createorg", orgA);
        seed("haos_adminorghr", "name", "d2", "companyarea", cn);
        seed("haos_adminorghr", "name", "d3");
        cfg(DEPT, seed("haos_adminorghr", "name", "d4"), "createorg", orgB);
        FormView view = dialog(DEPT);
        assertTrue(HostRunner.f7(view, "adminorg").isCancelled());
        assertEquals(List.of("请先选择“人力成本维度方案”。"), view.tips);
        setValue(view, "costadaption", adaption.getPkValue());
        // d1 and d4 are both left out because each already has a setting. The org-control
        // parameter alone changes nothing.
        assertEquals(List.of("d2", "d3"), f7(view, "adminorg"));
        SystemParams.set("costorgcontrol", true);
        assertEquals(List.of("d2", "d3"), f7(view, "adminorg"));
        // Reseeding the department business object with bucontrol set lets d4, configured under
        // orgB, appear again.
        seed("lcs_costbizobj", "id", type(DEPT), "bucontrol", true);
        assertEquals(List.of("d2", "d3", "d4"), f7(view, "adminorg"));
        // Under a new area-type "2" adaption for CN, only CN admin orgs qualify. d1 returns
        // because its existing setting belongs to the other adaption.
        setValue(view, "costadaption",
                seed("lcs_costadaption", "createorg", orgA, "coststru", stru, "areatype", "2", "country", cn).getPkValue());
        assertEquals(List.of("d1", "d2"), f7(view, "adminorg"));
    }

    @Test
    void fileItemLookupNeedsTheSalaryFileAndLeavesOutItemsConfiguredForIt() {
        DynamicObject f1 = seed("hsas_salaryfile", "name", "f1", "org", orgA);
        DynamicObject f2 = seed("hsas_salaryfile", "name", "f2", "org", orgA);
        seed("hsas_salaryfile", "name", "f3", "org", orgB);
        // Two items share datatype 1020 and one has 1010; the 1010 item never appears in the item
        // lookup.
        DynamicObject i1 = seed("hsbs_salaryitem", "name", "i1", "datatype", row("id", 1020L));
        seed("hsbs_salaryitem", "name", "i2", "datatype", row("id", 1020L));
        seed("hsbs_salaryitem", "name", "text", "datatype", row("id", 1010L));
        // i1 is configured for f1 only, so it is hidden when f1 is chosen and offered again for
        // f2.
        cfg(FILE_ITEM, i1, "createorg", orgA, "creatorobj", f1);
        FormView view = dialog(FILE_ITEM);
        setValue(view, "costadaption", adaption.getPkValue());
        // Only files of the dialog's org (orgA) are offered, so f3 of orgB is left out.
        assertEquals(List.of("f1", "f2"), f7(view, "salaryfile"));
        assertTrue(HostRunner.f7(view, "salaryitem").isCancelled());
        assertEquals(List.of("请先选择“薪资档案”。"), view.tips);
        setValue(view, "salaryfile", f1.getPkValue());
        assertEquals(List.of("i2"), f7(view, "salaryitem"));
        setValue(view, "salaryfile", f2.getPkValue());
        assertEquals(List.of("i1", "i2"), f7(view, "salaryitem"));
    }

    @Test
    void changingOrgAdaptionOrSalaryFileClearsWhatDependsOnIt() {
        DynamicObject file = seed("hsas_salaryfile", "org", orgA);
        DynamicObject item = seed("hsbs_salaryitem", "name", "item");
        FormView view = dialog(FILE_ITEM);
        setValue(view, "costadaption", adaption.getPkValue());
        setValue(view, "salaryfile", file.getPkValue());
        setValue(view, "salaryitem", item.getPkValue());
        // Each change clears what depends on it: a new salary file clears the item, a new adaption
        // clears the file and item, and a new org clears the adaption and file.
        setValue(view, "salaryfile", seed("hsas_salaryfile", "org", orgA).getPkValue());
        assertNull(view.getModel().getValue("salaryitem"));
        setValue(view, "salaryitem", item.getPkValue());
        setValue(view, "costadaption", seed("lcs_costadaption", "createorg", orgA).getPkValue());
        assertNull(view.getModel().getValue("salaryfile"));
        assertNull(view.getModel().getValue("salaryitem"));
        setValue(view, "salaryfile", file.getPkValue());
        setValue(view, "org", orgB.getPkValue());
        assertNull(view.getModel().getValue("costadaption"));
        assertNull(view.getModel().getValue("salaryfile"));
    }

    @Test
    void okOpensTheTypesNewEditPageFilledAndSavingListsIt() {
        DynamicObject employee = seed("hsbs_employee", "name", "employee");
        // The employee's primary position relation is what the saved employee setting must point
        // to.
        DynamicObject relation = seed("hrpi_empposorgrel", "employee", employee, "isprimary", true);
        DynamicObject item = seed("hsbs_salaryitem", "name", "item");
        DynamicObject file = seed("hsas_salaryfile", "name", "file", "org", orgA);
        // Each entry holds field and value pairs set in order; the last value is the record's
        // expected source, which for salary-file items is the item, not the file.
        Map<String, Object[]> targets = Map.of(DEPT, new Object[] {"adminorg", seed("haos_adminorghr", "name", "dept")},
                EMP, new Object[] {"employee", employee}, ITEM, new Object[] {"salaryitem", item},
                FILE_ITEM, new Object[] {"salaryfile", file, "salaryitem", item});
        for (String formId : FORMS) {
            FormView view = dialog(formId);
            ListView list = (ListView) view.getParentView();
            setValue(view, "costadaption", adaption.getPkValue());
            Object[] target = targets.get(formId);
            for (int i = 0; i < target.length; i += 2) {
                setValue(view, (String) target[i], ((DynamicObject) target[i + 1]).getPkValue());
            }
            click(view, "btnok");
            assertTrue(view.isClosed());
            FormView edit = list.children.get(1);
            DynamicObject record = edit.getModel().getDataEntity();
            assertEquals(type(formId), record.get("sourcetype.id"), formId);
            assertEquals(((DynamicObject) target[target.length - 1]).getPkValue(), record.get("source.id"), formId);
            // The structure comes from the adaption, and the creating org from the dialog's
            // default org orgA.
            assertEquals(List.of(adaption.getPkValue(), stru.getPkValue(), orgA.getPkValue()),
                    List.of(record.get("costadapter.id"), record.get("coststru.id"), record.get("createorg.id")), formId);
            operate(edit, "save");
            // Each pass opens a fresh list of its own type, so after saving, the new record is the
            // only row.
            assertEquals(List.of(record.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).toList(), formId);
            if (EMP.equals(formId)) {
                assertEquals(relation.getPkValue(), record.get("empposorgrel.id"));
            } else if (FILE_ITEM.equals(formId)) {
                assertEquals(file.getPkValue(), record.get("creatorobj.id"));
            }
        }
    }

    @Test
    void filterPanelLookupsAreNarrowedByPermittedOrgsDataRulesAndDataType() {
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", orgB);
        seed("lcs_coststru", "name", "struOfOrgB", "createorg", orgB);
        seed("hsbs_employee", "name", "e1");
        seed("hsbs_employee", "name", "e2");
        seed("hsbs_salaryitem", "name", "i1", "datatype", row("id", 1020L));
        seed("hsbs_salaryitem", "name", "text", "datatype", row("id", 1010L));
        Permissions.setDataRule(USER, EMP, "employee", new QFilter("name", "!=", "e2"));
        // On the salary-file item form, the data rule on source keeps only "text".
        Permissions.setDataRule(USER, FILE_ITEM, "source", new QFilter("name", "=", "text"));
        for (String formId : FORMS) {
            Permissions.setPermOrgs(USER, formId, List.of(orgA.getLong("id")));
            ListView list = openList(formId);
            // With only orgA permitted, the adaption and structure filters drop the orgB entries
            // seeded above.
            assertEquals(List.of("adaption"), names(filterF7(list, "costadapter.name")), formId);
            assertEquals(List.of("stru"), names(filterF7(list, "coststru.alldimensionname")), formId);
        }
        assertEquals(List.of("e1"), names(filterF7(openList(EMP), "source.empnumber")));
        // The salary-item source filter offers only the datatype 1020 item.
        assertEquals(List.of("i1"), names(filterF7(openList(ITEM), "source.id")));
        assertEquals(List.of("text"), names(filterF7(openList(FILE_ITEM), "source.name")));
    }

    @Test
    void submitAndAuditFromTheListRunAgainConfirmed() {
        DynamicObject record = cfg(DEPT, null);
        ListView list = openList(DEPT);
        list.getSelectedPks().add(record.getPkValue());
        // A null result means no confirmation was left pending. The status moves from B to C, and
        // the list records both operations in order.
        assertNull(operate(list, "submit"));
        assertEquals("B", value(record, "status"));
        operate(list, "audit");
        assertEquals("C", value(record, "status"));
        assertEquals(List.of("submit", "audit"), list.operations);
    }

    @Test
    void exportWritesTheListedSettingsAndTheProgressDialogDownloadsIt() throws IOException {
        // segment1 holds "11||财务部" and segment2 holds "P1". The export writes 财务部 under 部门 and P1
        // under 项目, and proportion 60 as "60".
        DynamicObject segment = seed("pcs_costsegstore", "segment1", "11||财务部", "segment2", "P1");
        cfg(DEPT, seed("haos_adminorghr", "number", "D1"), "createorg", orgA,
                "costcfgentryentity", rows(row("costsegstore", segment, "calcostproportion", new BigDecimal("60"))));
        ListView list = openList(DEPT);
        operate(list, "donothing_export_list");
        FormView progress = list.children.get(0);
        assertEquals("正在导出(0.0%)", progress.texts.get("contentlabel"));
        // The first tick reports 99 and the second reports 完成 and closes the dialog, whose client
        // action is a download of the file URL.
        assertEquals(99, tick(progress, "progressbarap").getProgress());
        assertEquals("完成", tick(progress, "progressbarap").getText());
        assertTrue(progress.isClosed());
        assertEquals("download", progress.clientActions.get(0)[0]);
        try (XSSFWorkbook workbook = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService()
                .getInputStream((String) progress.clientActions.get(0)[1]))) {
            // The sheet is named after the adaption's number, and it holds only the header row and
            // the one setting.
            Sheet sheet = workbook.getSheet("AD1");
            assertEquals(List.of("算发薪管理组织编码", "成本设置对象编码", "成本类型", "部门", "项目", "比例(%)"), cells(sheet.getRow(0)));
            assertEquals(List.of("A", "D1", "成本设置", "财务部", "P1", "60"), cells(sheet.getRow(1)));
            assertNull(sheet.getRow(2));
        }
        operate(list, "donothing_updatedimvalue");
        FormView update = list.children.get(1);
        tick(update, "progressbarap");
        tick(update, "progressbarap");
        assertTrue(update.isClosed());
        // The update run ends without any client action, unlike export.
        assertTrue(update.clientActions.isEmpty());
    }

    @Test
    void updateRecomputesCombinationValuesOfTheSelectedRowsTheTypeOrTheClickedRow() {
        seed("bos_user", "id", USER, "name", "张三", "number", "0001");
        DynamicObject segment = seed("pcs_costsegstore", "segment1", "11||财务部", "segment2", "P1");
        // first has a stale value "old". second has only a type-entry segment with segment2 "P2",
        // so its type combination becomes " .P2", with a blank in front of the dot where segment1
        // is missing.
        DynamicObject first = cfg(DEPT, null, "costcfgentryentity", rows(row("costsegstore", segment, "coststrucfgvalue", "old")));
        DynamicObject second = cfg(DEPT, null, "costcfgtypeentryentity",
                rows(row("costtypesegstore", seed("pcs_costsegstore", "segment2", "P2"))));
        ListView list = openList(DEPT);
        // Only second is selected, so first keeps "old" after this run.
        list.getSelectedPks().add(second.getPkValue());
        operate(list, "donothing_updatedimvalue");
        assertEquals(" .P2", combination(second, "costcfgtypeentryentity", "coststrutypecfgvalue"));
        assertEquals("old", combination(first, "costcfgentryentity", "coststrucfgvalue"));
        FormView progress = list.children.get(0);
        assertEquals(List.of("更新组合值", "正在更新(0.0%)"), List.of(progress.texts.get("titlelabel"), progress.texts.get("contentlabel")));
        tick(progress, "progressbarap");
        tick(progress, "progressbarap");
        assertTrue(progress.clientActions.isEmpty());
        assertEquals(List.of("更新组合值成功。"), list.successes);

        DynamicObject outsideRule = cfg(DEPT, null, "costcfgentryentity", rows(row("costsegstore", segment, "coststrucfgvalue", "old")));
        // With nothing selected, the update covers every setting of the type that the data rule
        // allows, so the excluded record keeps "old".
        Permissions.setDataRule(USER, DEPT, null, new QFilter("id", "!=", outsideRule.getPkValue()));
        list.getSelectedPks().clear();
        operate(list, "donothing_updatedimvalue");
        assertEquals("财务部.P1", combination(first, "costcfgentryentity", "coststrucfgvalue"));
        assertEquals("old", combination(outsideRule, "costcfgentryentity", "coststrucfgvalue"));
        // The update also fills the setting's structure from its adaption.
        assertEquals(stru.getPkValue(), value(first, "coststru.id"));
        // Changing the stored segment to P9 and clicking the source hyperlink recomputes just that
        // row, giving 财务部.P9.
        DataStore.seed("pcs_costsegstore", "id", segment.getPkValue(), "segment1", "11||财务部", "segment2", "P9");
        hyperlink(list, "source_number", first.getPkValue());
        assertEquals("财务部.P9", combination(first, "costcfgentryentity", "coststrucfgvalue"));
    }

    @Test
    void updateIsRefusedWhileAnotherRunsAndFindsNothingWithoutTheRight() {
        DynamicObject record = cfg(DEPT, null, "costcfgentryentity",
                rows(row("costsegstore", seed("pcs_costsegstore", "segment2", "P1"), "coststrucfgvalue", "old")));
        ISWCAppCache appCache = SWCAppCache.get("pcs");
        // A type list containing this form, together with a user name and number, blocks the
        // update with a tip naming that user.
        appCache.put("updatedimvaluetypelist", List.of(DEPT));
        appCache.put("updatedimvalueusername", "李四");
        appCache.put("updatedimvalueusernumber", "0002");
        ListView list = openList(DEPT);
        operate(list, "donothing_updatedimvalue");
        appCache.put("updatedimvaluetypelist", List.of());
        // With the type list empty but the task flag "1", the tip names no user.
        appCache.put("updatedimvaluetask", "1");
        operate(list, "donothing_updatedimvalue");
        assertEquals(List.of("李四（0002）正在更新组合值，请稍后再试。", "系统正在更新组合值，请稍后再试。"), list.tips);
        appCache.put("updatedimvaluetask", "0");
        // Once the flag is "0" and the right is denied, no progress dialog opens and the stored
        // value stays "old".
        Permissions.deny(USER, DEPT, "4715a0df000000ac");
        operate(list, "donothing_updatedimvalue");
        assertTrue(list.children.isEmpty());
        assertEquals("old", combination(record, "costcfgentryentity", "coststrucfgvalue"));
    }

    @Test
    void historyListsHideTheUpdateAndImportButtons() {
        // History-page parameters hide both buttons; a normal list sets no visibility at all.
        assertEquals(Map.of("updatedimvalue", false, "baritemap1", false), openList(DEPT, "hisPage", "versionListPage").visible);
        assertEquals(Map.of("updatedimvalue", false, "baritemap1", false), openList(ITEM, "hisPage", "versionListPage").visible);
        assertEquals(Map.of(), openList(ITEM).visible);
    }

    @Test
    void qualityDialogRefusesDuplicatesAndReturnsTheNewValueWithTheSettingsDimension() {
        DynamicObject item = seed("hsbs_salaryitem", "name", "item");
        DynamicObject dimension = seed("pcs_costqualitydim", "index", 3);
        // The existing setting for the item already holds name 高 and number Q1 in this dimension.
        // The dialog is opened from a second setting of the same item.
        cfg(ITEM, item, "qualityname", "高", "qualitynumber", "Q1", "qualitydim", dimension);
        DynamicObject setting = cfg(ITEM, item, "coststru", stru, "createorg", orgA);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costitemcfgqualityadd");
        FormView dialog = HostRunner.open(parameter, HostRunner.open(ITEM, setting.getPkValue()));
        // Of the four tries, 高/Q1 repeats both fields, 低/Q1 repeats the number and 高/Q2 repeats
        // the name; only 低/Q2 is accepted and closes the dialog.
        for (String[] nameNumber : new String[][] {{"高", "Q1"}, {"低", "Q1"}, {"高", "Q2"}, {"低", "Q2"}}) {
            setValue(dialog, "name", nameNumber[0]);
            setValue(dialog, "number", nameNumber[1]);
            click(dialog, "btnsave");
        }
        assertEquals(List.of("Q1：“编码”和“名称”重复，请重新填写。", "Q1：“编码”重复，请重新填写。", "高：名称重复，请重新填写。"), dialog.tips);
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // The returned map carries the quality dimension's id and index 3 from the existing
        // setting, along with the second setting's structure and org and the new name and number.
        assertEquals(List.of(adaption.getPkValue(), type(ITEM), item.getPkValue(),
                dimension.getPkValue(), 3, stru.getPkValue(), orgA.getPkValue(), "低", "Q2"),
                List.of(returned.get("costAdapter"), returned.get("sourceType"), returned.get("source"), returned.get("qualityDimId"),
                        returned.get("qualityDimIndex"),
                        returned.get("costStru"), returned.get("createOrg"), returned.get("qualityName"), returned.get("qualityNumber")));
    }
}
