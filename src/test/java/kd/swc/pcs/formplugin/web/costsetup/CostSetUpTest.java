/*
 * Tests the cost setup result list by driving it through the host runner as a user would. Before
 * each test, seedData stores one audited two-dimension structure, a task with two salary files,
 * one single-row result per file, and department and employee cost configs. Each test opens the
 * list through resultList, follows links, runs operations and fills dialogs. It then checks the
 * list rows, messages, control states and the records saved back. RequestContext is one shared
 * object, so setting its user id makes later calls act as that user.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import static kd.bos.host.HostRunner.addRow;
import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.filterF7;
import static kd.bos.host.HostRunner.hyperlink;
import static kd.bos.host.HostRunner.operate;
import static kd.bos.host.HostRunner.setValue;
import static kd.bos.host.HostRunner.tick;
import static kd.swc.pcs.Fixture.cells;
import static kd.swc.pcs.Fixture.date;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.Fixture;

class CostSetUpTest {
    /**
     * Entity of the result records. It is used for seeding, for the data rules, for loading saved
     * records and for deleting one.
     */
    private static final String RESULT = "pcs_costsetuprst";

    /**
     * Records seeded before each test. Tests use their pk values to focus rows, follow links and
     * build the expected segment strings.
     */
    private DynamicObject stru;
    private DynamicObject costCenter;
    private DynamicObject project;
    private DynamicObject group;
    private DynamicObject task;
    private DynamicObject allocation;
    private DynamicObject dept;
    private DynamicObject cc0;
    private DynamicObject cc9;
    /**
     * result1 belongs to file f1 and result2 to file f2, so list row 1 is result1 and row 0 is
     * result2.
     */
    private DynamicObject result1;
    private DynamicObject result2;

    /**
     * JUnit runs this before every test, so each test starts from the same seeded records and
     * fresh field values.
     */
    @BeforeEach
    void seedData() {
        Fixture.reset();
        // The three cost business objects use the type constants as ids. Their names appear as row
        // labels in the calculation chain test.
        seed("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_EMP, "name", "员工");
        seed("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_DEPT, "name", "组织");
        seed("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_ITEM, "name", "薪酬项目");
        seed("bos_user", "id", 1L, "name", "张三");
        DynamicObject orgA = seed("bos_org", "name", "orgA");
        // The cost center dimension, with valuetype "1" and a bos_costcenter source, is edited in
        // the values dialog as a base data field. The project dimension, with valuetype "3", is
        // edited as a text field.
        costCenter = seed("lcs_costdimension", "name", "成本中心", "valuetype", "1", "displayproperty", "2",
                "valuesource", row("id", "bos_costcenter", "number", "bos_costcenter"));
        project = seed("lcs_costdimension", "name", "项目", "valuetype", "3");
        // Status "C" is the status customisation accepts; setting "A" later makes it refuse. The
        // project dimension has two default rules: a fixed "P0" for the item type and the object's
        // name property for the employee type.
        stru = seed("lcs_coststru", "name", "stru", "status", "C", "dimensionentry", rows(
                row("seq", 1, "storageset", row("number", "1"), "costdimension", costCenter),
                row("seq", 2, "storageset", row("number", "2"), "costdimension", project,
                        "defsubentryentity", rows(row("defcostbizobj", row("id", SWCCostConstants.COST_TYPE_ITEM), "defaultrule", "[{\"fixedvalue\":\"P0\"}]"),
                                row("defcostbizobj", row("id", SWCCostConstants.COST_TYPE_EMP), "defaultrule", "[{\"objectproperties\":\"name\"}]")))));
        DynamicObject adaption = seed("lcs_costadaption", "name", "adaption", "coststru", stru);
        group = seed("hsas_payrollgrp", "name", "groupA", "org", orgA, "costadaption", adaption);
        task = seed("hsas_calpayrolltask", "name", "三月工资", "org", orgA, "payrollgroup", group, "payrollgroupv", group, "enddate", date("2026-05-31"));
        DynamicObject item = seed("hsbs_salaryitem", "name", "基本工资");
        DynamicObject costItem = seed("pcs_costitem", "name", "工资成本");
        seed("pcs_costpayrollcalmap", "hrorg", orgA, "salaryitem", item, "costitem", costItem);
        DynamicObject parentDept = seed("haos_adminorghr", "name", "华东区", "number", "HD");
        // The department sits under parentDept, and the department cost config below is attached
        // to parentDept, not to dept.
        dept = seed("haos_adminorghr", "name", "销售部", "number", "XS", "parentorg", parentDept);
        cc0 = seed("bos_costcenter", "name", "CC0");
        cc9 = seed("bos_costcenter", "name", "CC9");
        List<DynamicObject> employees = new ArrayList<>();
        // With sortcode 3 - i, f1 gets sortcode 2 and f2 gets sortcode 1, so a list ordered by
        // sortcode shows f2 first. Each file gets a calculation person in dept and a result with
        // one 100 percent row at CC0 and project "P" plus i.
        for (int i = 1; i <= 2; i++) {
            employees.add(seed("hsbs_employee", "name", "e" + i));
            DynamicObject file = seed("hsas_salaryfile", "name", "f" + i, "employee", employees.get(i - 1), "assignment", row("sortcode", 3 - i));
            seed("hsas_calperson", "caltask", task, "salaryfile", file, "empposorgrelsndet", row("adminorg", dept));
            DynamicObject result = seed(RESULT, "caltask", task, "salaryfile", file, "salaryitem", item, "costitem", costItem, "costadapter", adaption,
                    "entryentity", rows(row("percentage", new BigDecimal("100"), "aotucostsetupconst",
                            seed("pcs_costsetupconst", "coststru", stru, "segment1", cc0.getString("id"), "segment2", "P" + i))));
            // result1 keeps the record from the first pass, while result2 is overwritten and ends
            // as the second.
            result1 = i == 1 ? result : result1;
            result2 = result;
        }
        // Segment store values take the form pk plus "||" plus name, for example the CC0 pk
        // followed by "||CC0".
        seed("pcs_costdeptcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_DEPT), "source", parentDept, "costadapter", adaption,
                "costcfgentryentity", rows(row("costsegstore", seed("pcs_costsegstore", "segment1", cc0.getPkValue() + "||CC0"), "calcostproportion", new BigDecimal("100"))));
        // Only e1 gets an employee config, split 60 to CC9 and 40 to CC0. Generation is expected
        // to give f1 both rows and give f2 only CC0 from the parent department config.
        seed("pcs_costempcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_EMP), "source", employees.get(0), "costadapter", adaption,
                "costcfgentryentity", rows(row("costsegstore", seed("pcs_costsegstore", "segment1", cc9.getPkValue() + "||CC9"), "calcostproportion", new BigDecimal("60")),
                        row("costsegstore", seed("pcs_costsegstore", "segment1", cc0.getPkValue() + "||CC0"), "calcostproportion", new BigDecimal("40"))));
        // The allocation record whose task link resultList follows.
        allocation = seed("pcs_costallocation", "caltask", task);
    }

    /** The result list of the task, as the allocation list's task link opens it. */
    private ListView resultList() {
        // resultList opens the allocation list and clicks the task link on this allocation. The
        // result list that opens is taken as the first child view.
        ListView allocations = HostRunner.openList("pcs_costallocation");
        hyperlink(allocations, "caltask_name", allocation.getPkValue());
        return (ListView) allocations.children.get(0);
    }

    @Test
    void rowsAreOrderedBySortCodeAndTheFilterLookupsNarrowed() {
        seed("pcs_costitem", "name", "其他成本");
        seed("hsbs_salaryitem", "name", "奖金");
        // Data rules for user 1 limit the cost item filter to one name and the salary item filter
        // to the other item. The extra items seeded above show that the lookups really are
        // narrowed.
        Permissions.setDataRule(1L, RESULT, "costitem", new QFilter("name", "=", "工资成本"));
        Permissions.setDataRule(1L, RESULT, "salaryitem", new QFilter("name", "=", "奖金"));
        ListView list = resultList();
        // f2 comes before f1 because f2 has the lower sortcode.
        assertEquals(List.of("f2", "f1"), list.getRows().stream().map(row -> row.getString("salaryfile.name")).toList());
        assertEquals(List.of("工资成本"), names(filterF7(list, "costitem.name")));
        assertEquals(List.of("奖金"), names(filterF7(list, "salaryitem.id")));
    }

    @Test
    void theFirstUserLocksTheStructureAndOnlyTheHolderReleasesIt() {
        // User 1 opens the list first and takes the structure lock.
        ListView first = resultList();
        RequestContext.get().setCurrUserId(2L);
        ListView second = resultList();
        // The second user gets a view-only message naming the user who holds the lock.
        assertEquals(List.of("张三正在编辑此成本分摊结构，仅允许查看，不允许修改。"), second.errors);
        assertEquals(Map.of("generatecostsetup", false, "delete", false, "listoperationcolumnap3", false), second.enabled);
        // The first operation item on result1's row is locked for the viewer.
        assertTrue(second.operationItems.get(result1.getPkValue()).get(0).isLocked());
        second.close();
        // The second user opened again while user 1 still holds the lock. Closing the second
        // user's list did not release it, so the error stays.
        assertEquals(1, resultList().errors.size());
        // The test switches back to user 1 before closing the first list, because only the holder
        // releases the lock.
        RequestContext.get().setCurrUserId(1L);
        first.close();
        RequestContext.get().setCurrUserId(2L);
        assertEquals(List.of(), resultList().errors);
    }

    @Test
    void taskLinkOpensTheCalculationTableAndDimensionLinkTheValuesViewOnly() {
        ListView list = resultList();
        // The task link on a result row opens the calculation person list for the task, which
        // holds both seeded persons.
        hyperlink(list, "caltask_name", result1.getPkValue());
        assertEquals("hsas_calperson", ((ListShowParameter) list.shown.get(0)).getBillFormId());
        assertEquals(2, ((ListView) list.children.get(0)).getRows().size());
        Object entryId = result1.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // The dimension value link needs both the result pk and the entry row pk.
        hyperlink(list, "aotucostsetupconstval", result1.getPkValue(), entryId);
        FormView dimensions = list.children.get(1);
        // The cost center value is read through the base data field's name and the project value
        // as plain text.
        assertEquals(List.of("CC0", "P1"), List.of(dimensions.getModel().getDataEntity().getString("basedata" + costCenter.getPkValue() + ".name"),
                dimensions.getModel().getValue("text" + project.getPkValue())));
        // The values dialog is view-only here: the content is disabled, OK is hidden and cancel is
        // relabelled.
        assertEquals(false, dimensions.enabled.get("contentpanel"));
        assertEquals(false, dimensions.visible.get("btnok"));
        assertEquals(Map.of("text", Map.of("zh_CN", "关闭")), dimensions.controlMetas.get("btncancel"));
        // Once the record is deleted, following a link on its row gives a refresh-page error
        // instead of opening a view.
        DataStore.delete(RESULT, result1.getPkValue());
        hyperlink(list, "caltask_name", result1.getPkValue());
        assertEquals(List.of("数据已不存在，请刷新页面。"), list.errors);
    }

    @Test
    void generateRunsTheSchemeAndGenerationForTheTask() {
        ListView list = resultList();
        // With no dimension scheme on the payroll group, generation fails with an error.
        group.set("costadaption", null);
        DataStore.save(group);
        operate(list, "donothing_generatecostsetup");
        assertEquals(List.of("无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。"), list.errors);
        // Seeding again with the group's id restores the group with a scheme, so the next
        // generation can go ahead.
        DataStore.seed("hsas_payrollgrp", "id", group.getPkValue(), "org", group.get("org"), "costadaption", DataStore.query("lcs_costadaption", null, null).get(0));
        operate(list, "donothing_generatecostsetup");
        FormView dialog = list.children.get(0);
        // The generation dialog hides the task field, since the task comes from the list.
        assertEquals(false, dialog.visible.get("caltask"));
        setValue(dialog, "generatestrategy", "1");
        click(dialog, "btnok");
        // Generation asks for confirmation, then runs in the background. The test waits for it
        // before reading rows.
        HostRunner.answer(dialog, MessageBoxResult.Yes);
        HostRunner.awaitBackground();
        list.children.get(1).close();
        // Expected rows are f2 with CC0 from the parent department config, then f1 with CC9 and
        // then CC0 from e1's 60/40 config, in list order.
        assertEquals(List.of("f2:" + cc0.getPkValue(), "f1:" + cc9.getPkValue(), "f1:" + cc0.getPkValue()), list.getRows().stream()
                .flatMap(row -> row.getDynamicObjectCollection("entryentity").stream().map(entry -> row.getString("salaryfile.name") + ":"
                        + entry.getString("aotucostsetupconst.segment1"))).toList());
    }

    /** Gives a row of the customise dialog its values through the dimension dialog that a click on them opens. */
    private void customiseValues(FormView customise, int row, DynamicObject costCenterValue, String projectValue) {
        // Clicking the value cell opens a dimension dialog, which is the newest child of the
        // customise view.
        HostRunner.click(customise, "entryentity", row, "aotucostsetupconstval");
        FormView values = customise.children.get(customise.children.size() - 1);
        setValue(values, "basedata" + costCenter.getPkValue(), costCenterValue.getPkValue());
        setValue(values, "text" + project.getPkValue(), projectValue);
        // Confirming writes the chosen values back to the clicked row.
        operate(values, "donothing_confirm");
    }

    /** A result's rows as "segment1 segment2 percentage". */
    private static List<String> shown(DynamicObject result) {
        // Percentages print as stored, so a full share shows as "100" and a row with no percentage
        // as "0".
        return result.getDynamicObjectCollection("entryentity").stream()
                .map(entry -> entry.getString("aotucostsetupconst.segment1") + " " + entry.getString("aotucostsetupconst.segment2") + " " + entry.get("percentage")).toList();
    }

    @Test
    void aRowAddedWithoutPercentageHoldsZeroAndARemovedRowIsDropped() {
        ListView list = resultList();
        HostRunner.focus(list, result2.getPkValue());
        operate(list, "costsetupcustomize");
        FormView customise = list.children.get(0);
        // The added row never gets a percentage, and it is expected to be saved with 0.
        customiseValues(customise, addRow(customise, "entryentity"), cc9, "P9");
        click(customise, "btnok");
        assertEquals(List.of(cc0.getString("id") + " P2 100", cc9.getString("id") + " P9 0"), shown(DataStore.load(RESULT, result2.getPkValue())));
        operate(list, "costsetupcustomize");
        // The second customise dialog is child 1. Removing row 1 drops the row added before, and
        // the saved record keeps only the original row.
        HostRunner.removeRow(list.children.get(1), "entryentity", 1);
        click(list.children.get(1), "btnok");
        assertEquals(List.of(cc0.getString("id") + " P2 100"), shown(DataStore.load(RESULT, result2.getPkValue())));
    }

    @Test
    void customisationIsSavedWithItsHistoryWhichOnlyCustomisedRowsOffer() {
        ListView list = resultList();
        // With no row focused, customise gives the select-data error. That error stays in
        // list.errors, which is why a later error is read at index 1.
        operate(list, "costsetupcustomize");
        HostRunner.focus(list, result1.getPkValue());
        // History on a record that was never customised gives a no-history tip, and its second
        // operation item is hidden.
        operate(list, "costsetupmodify");
        assertEquals(List.of("请选择要执行的数据。"), list.errors);
        assertEquals(List.of("该成本分摊结构暂无修改历史记录。"), list.tips);
        assertTrue(!list.operationItems.get(result1.getPkValue()).get(1).isVisible());
        operate(list, "costsetupcustomize");
        FormView customise = list.children.get(0);
        // The value cell shows the row's segment names joined by a dot.
        assertEquals("CC0.P1", customise.getModel().getEntryRowEntity("entryentity", 0).getString("aotucostsetupconstval"));
        setValue(customise, "entryentity", 0, "percentage", new BigDecimal("55"));
        customiseValues(customise, 0, cc9, "P9");
        // The first row becomes 55 percent at CC9/P9, and an added row takes the remaining 45
        // percent at CC0/P8.
        customiseValues(customise, addRow(customise, "entryentity", "percentage", new BigDecimal("45")), cc0, "P8");
        assertEquals("CC0.P8", customise.getModel().getEntryRowEntity("entryentity", 1).getString("aotucostsetupconstval"));
        click(customise, "btnok");
        DynamicObject customised = DataStore.load(RESULT, result1.getPkValue());
        assertTrue(customised.getBoolean("isdefined"));
        // List row 1 is result1 because f2 sorts first.
        assertEquals(List.of(cc9.getString("id") + " P9 55", cc0.getString("id") + " P8 45"), shown(list.getRows().get(1)));
        assertTrue(list.operationItems.get(result1.getPkValue()).get(1).isVisible());
        operate(list, "costsetupmodify");
        // After customising, the history lists two entries: the customisation and the generation.
        assertEquals(List.of("自定义", "生成成本分摊结构"), ((ListView) list.children.get(1)).getRows().stream().map(row -> row.getString("costsetupafter")).toList());
        // Moving the structure out of the accepted status makes customise refuse with a
        // not-audited message.
        stru.set("status", "A");
        DataStore.save(stru);
        operate(list, "costsetupcustomize");
        assertEquals("人力成本维度组合“stru”不为“已审核”，无法自定义。", list.errors.get(1));
    }

    @Test
    void recordsOpenFilteredToTheTaskAndExportDownloadsTheListedResults() throws IOException {
        // Of the three records, only the task's record with type "0" is expected in the report.
        // The type "1" record and the other task's record are left out.
        seed("pcs_costrecord", "caltask", task, "recordtype", "0");
        seed("pcs_costrecord", "caltask", task, "recordtype", "1");
        seed("pcs_costrecord", "caltask", seed("hsas_calpayrolltask"), "recordtype", "0");
        ListView list = resultList();
        operate(list, "donothing_viewreport");
        assertEquals(1, ((ListView) list.children.get(0)).getRows().size());
        operate(list, "donothing_export");
        FormView progress = list.children.get(1);
        // Two ticks take the export through to completion. The second element of the first client
        // action is then read as the path of the file to download.
        tick(progress, "progressbarap");
        tick(progress, "progressbarap");
        try (XSSFWorkbook workbook = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream((String) progress.clientActions.get(0)[1]))) {
            assertEquals(List.of("核算任务", "薪资档案", "薪酬项目", "成本项目", "成本中心", "项目", "比例(%)"), cells(workbook.getSheetAt(0).getRow(0)));
            // Row 1 is f2, matching list order, with the cost center shown by name rather than by
            // id.
            assertEquals(List.of("三月工资", "f2", "基本工资", "工资成本", "CC0", "P2", "100"), cells(workbook.getSheetAt(0).getRow(1)));
        }
    }

    @Test
    void calculationChainShowsTheSettingsByTypeAndTheResultRows() {
        ListView list = resultList();
        // Seeding again with result1's id replaces its rows with a 60/40 split, both at P0.
        DataStore.seed(RESULT, "id", result1.getPkValue(), "caltask", task, "salaryfile", result1.get("salaryfile"), "salaryitem", result1.get("salaryitem"),
                "costadapter", result1.get("costadapter"), "entryentity", rows(
                        row("percentage", new BigDecimal("60"), "aotucostsetupconst", seed("pcs_costsetupconst", "segment1", cc9.getString("id"), "segment2", "P0")),
                        row("percentage", new BigDecimal("40"), "aotucostsetupconst", seed("pcs_costsetupconst", "segment1", cc0.getString("id"), "segment2", "P0"))));
        seed("pcs_costdeptcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_DEPT), "source", dept, "costadapter", result1.get("costadapter"),
                "bsled", date("2026-01-31"), "costcfgentryentity", rows(row("costsegstore", seed("pcs_costsegstore", "segment1", cc9.getPkValue() + "||CC9"),
                        "calcostproportion", new BigDecimal("100"))));
        HostRunner.focus(list, result1.getPkValue());
        operate(list, "donothing_calculatechain");
        FormView chain = list.children.get(0);
        String cc = costCenter.getString("id");
        // The chain grid columns are two fixed ids, one column per structure dimension in seq
        // order, and a last fixed id.
        List<?> columns = (List<?>) chain.controlMetas.get("entryentity").get("columns");
        assertEquals(List.of("10001", "10004", cc, project.getString("id"), "10002"), columns.stream().map(column -> ((Map<?, ?>) column).get("id")).toList());
        assertEquals(5, ((EntryGrid) chain.getControl("entryentity")).getItems().size());
        DynamicObjectCollection rows = chain.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // Five rows are expected. There are e1's two employee rows with a blank type cell on the
        // continuation row, an employee default row, the parent department's CC0 row, and the item
        // type default row.
        assertEquals(List.of("员工 成本设置 CC9 60.00", " 成本设置 CC0 40.00", " 默认取值 null 100.00", "组织 成本设置 CC0 100.00", "薪酬项目 默认取值 null 100.00"),
                rows.stream().map(row -> (row.getString("10001") == null ? "" : row.getString("10001")) + " "
                        + row.getString("10004") + " " + row.getString(cc) + " " + row.getString("10002")).toList());
        // The employee default row takes its project value from the employee's name through the
        // name property rule.
        assertEquals("e1", rows.get(2).getString(project.getString("id")));
        assertEquals(List.of("CC9 P0 60", "CC0 P0 40"), chain.getModel().getDataEntity().getDynamicObjectCollection("calresultentity").stream()
                .map(row -> row.getString(cc) + " " + row.getString(project.getString("id")) + " " + row.getString("10002")).toList());
        // Passing the error list itself means a failure prints the messages.
        assertNull(list.errors.isEmpty() ? null : list.errors);
        // This item config groups on the salary file name with value f2, while result1 belongs to
        // f1.
        DynamicObject itemCfg = seed("pcs_costitemcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_ITEM), "source", result1.get("salaryitem"),
                "costadapter", result1.get("costadapter"), "qualitynumber", "Q1", "qualitydim", seed("pcs_costqualitydim", "salaryfilefield", "name"), "groupvalue", "f2",
                "costcfgentryentity", rows(row("costsegstore", seed("pcs_costsegstore", "segment1", cc9.getPkValue() + "||CC9"), "calcostproportion", new BigDecimal("100"))));
        // boid is set to the record's own pk and saved before running the chain again.
        itemCfg.set("boid", itemCfg.getPkValue());
        DataStore.save(itemCfg);
        operate(list, "donothing_calculatechain");
        rows = list.children.get(1).getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        DynamicObject itemRow = rows.get(rows.size() - 1);
        // The last row is still the item default row, so the f2 config is not applied to f1's
        // result.
        assertEquals("薪酬项目 默认取值", itemRow.getString("10001") + " " + itemRow.getString("10004"));
    }
}
