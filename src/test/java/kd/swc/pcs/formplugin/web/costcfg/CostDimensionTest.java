/*
 * Exercises the dimension dialog that an employee cost setting's edit page opens from either of
 * its two entries. seedData builds one cost structure with four dimension rows stored out of seq
 * order: three are tied to the employee cost type and one to COST_TYPE_DEPT. It also seeds admin
 * orgs and assistant data in several status and enable states. edit opens a fresh edit page on a
 * structure, and dialog clicks a row's combination cell and returns the newest child view. Each
 * test then drives that dialog and checks its fields, lookups, required marks, stored segments and
 * the row's combination text.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.bos.host.HostRunner.addRow;
import static kd.bos.host.HostRunner.operate;
import static kd.bos.host.HostRunner.setValue;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.Fixture;

class CostDimensionTest {
    /**
     * Entry keys of the edit page's cost entry and type entry; dialog picks the clicked column
     * from which of the two it is given.
     */
    private static final String COST = "costcfgentryentity";
    private static final String TYPE = "costcfgtypeentryentity";

    /**
     * Dimension ids kept as strings, because the dialog names each field by prefixing the id with
     * "basedata" or "text".
     */
    private String dept;
    private String project;
    private String note;
    private DynamicObject finance;
    private DynamicObject projectOne;
    /**
     * Primary key of the seeded structure, later expected back in the segment store's coststru.id.
     */
    private Object struId;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        // Group that the project dimension draws its assistant data from; the detail record seeded
        // into another group at the end must not appear in that lookup.
        DynamicObject group = seed("bos_assistantdatagroup", "name", "项目类别");
        // Value type 1 with an admin-org source and display property 2, so the combination text
        // shows the org's name; the project dimension below uses display property 1 and shows the
        // number.
        DynamicObject deptDim = seed("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", row("number", "haos_adminorghrf7"),
                "displayproperty", "2");
        DynamicObject projectDim = seed("lcs_costdimension", "name", "项目", "valuetype", "2", "assistant", group, "displayproperty", "1");
        DynamicObject noteDim = seed("lcs_costdimension", "name", "备注", "valuetype", "3");
        dept = deptDim.getString("id");
        project = projectDim.getString("id");
        note = noteDim.getString("id");
        Object employeeType = seed("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_EMP).getPkValue();
        // Rows are given in seq order 3, 1, 4, 2 so the tests prove the dialog sorts by seq. The
        // seq 4 row applies only to COST_TYPE_DEPT and so never shows on an employee setting, and
        // only the department row is marked required.
        struId = seed("lcs_coststru", "dimensionentry", rows(
                row("seq", 3, "costdimension", noteDim, "storageset", row("number", "3"), "subentryentity", rows(row("costbizobj", row("id", employeeType)))),
                row("seq", 1, "costdimension", deptDim, "storageset", row("number", "1"), "isrequired", true,
                        "subentryentity", rows(row("costbizobj", row("id", employeeType)))),
                row("seq", 4, "costdimension", seed("lcs_costdimension", "name", "岗位", "valuetype", "3"), "storageset", row("number", "4"),
                        "subentryentity", rows(row("costbizobj", row("id", SWCCostConstants.COST_TYPE_DEPT)))),
                row("seq", 2, "costdimension", projectDim, "storageset", row("number", "2"),
                        "subentryentity", rows(row("costbizobj", row("id", employeeType)))))).getPkValue();
        // Three admin orgs (status C enabled, status C disabled, status A enabled) to check which
        // ones the department lookup offers.
        finance = seed("haos_adminorghr", "name", "财务部", "status", "C", "enable", "1");
        seed("haos_adminorghr", "name", "已停用", "status", "C", "enable", "0");
        seed("haos_adminorghr", "name", "暂存", "status", "A", "enable", "1");
        projectOne = seed("bos_assistantdata_detail", "name", "项目一", "number", "P1", "group", group, "status", "C", "enable", "1");
        seed("bos_assistantdata_detail", "name", "暂存", "number", "P2", "group", group, "status", "A", "enable", "1");
        seed("bos_assistantdata_detail", "name", "其他", "number", "X1", "group", seed("bos_assistantdatagroup"), "status", "C", "enable", "1");
    }

    /** A new employee cost setting's edit page on the structure, opened as the add dialog opens it. */
    private static FormView edit(Object costStruId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("pcs_costempcfg");
        parameter.setCustomParam("coststruid", costStruId);
        // Each call seeds a fresh adaption record bound to the structure id, so edit(null) opens a
        // page whose adaption has no structure.
        parameter.setCustomParam("costadaption", seed("lcs_costadaption", "coststru", row("id", costStruId)).getPkValue());
        parameter.setCustomParam("sourceid", seed("hsbs_employee", "name", "张三").getPkValue());
        return HostRunner.open(parameter, null);
    }

    /** The dimension dialog that a click on the row's combination value opens. */
    private static FormView dialog(FormView edit, String entryKey, int row) {
        // The cost entry keeps its combination text in coststrucfgvalue and the type entry in
        // coststrutypecfgvalue, so the clicked column follows the entry key.
        HostRunner.click(edit, entryKey, row, COST.equals(entryKey) ? "coststrucfgvalue" : "coststrutypecfgvalue");
        // The dialog is the child view the click opened last.
        return edit.children.get(edit.children.size() - 1);
    }

    @Test
    void showsAFieldPerDimensionOfTheTypeWithLookupsOfAuditedEnabledRecordsOrSaysThereIsNoStructure() {
        FormView edit = edit(struId);
        FormView view = dialog(edit, COST, addRow(edit, COST));
        List<?> items = (List<?>) view.controlMetas.get("contentpanel").get("items");
        // Fields follow seq 1, 2, 3, the seq 4 row is absent, and the note dimension of value type
        // 3 becomes a text field rather than a lookup.
        assertEquals(List.of("basedata" + dept, "basedata" + project, "text" + note), items.stream().map(item -> ((Map<?, ?>) item).get("id")).toList());
        assertEquals(List.of("项目一"), names(HostRunner.f7(view, "basedata" + project).getRows()));
        // Both status C orgs appear, the disabled one included, while the status A org does not;
        // the project lookup above keeps only the status C detail of the dimension's own group.
        assertEquals(List.of("已停用", "财务部"), names(HostRunner.f7(view, "basedata" + dept).getRows()));
        // On the cost entry not even the required department dimension is marked must-input;
        // compare the type entry below.
        assertEquals(Map.of(), view.mustInput);

        // With no structure the dialog reports this error and shows no fields at all.
        FormView noStructure = edit(null);
        FormView empty = dialog(noStructure, COST, addRow(noStructure, COST));
        assertEquals(List.of("无维度组合信息。"), empty.errors);
        assertEquals(List.of(), empty.controlMetas.get("contentpanel").get("items"));
    }

    @Test
    void showsTheRowsValuesToEditAndMarksRequiredDimensionsOfTheTypeEntry() {
        FormView edit = edit(struId);
        // Segment values follow the dimension's storage number: department (1) goes to segment1 as
        // pk||name, and note (3) goes to segment3 as plain text.
        DynamicObject segStore = seed("pcs_costsegstore", "segment1", finance.getPkValue() + "||财务部", "segment3", "备注一");
        FormView view = dialog(edit, TYPE, addRow(edit, TYPE, "costtypesegstore", segStore));
        assertEquals("财务部", view.getModel().getDataEntity().getString("basedata" + dept + ".name"));
        assertEquals("备注一", view.getModel().getValue("text" + note));
        // No field is locked, and only the department field is must-input because its structure
        // row is required.
        assertEquals(Map.of(), view.enabled);
        assertEquals(Map.of("basedata" + dept, true), view.mustInput);
    }

    @Test
    void confirmGivesTheRowItsSegmentAndCombinationValueOrAsksForOne() {
        FormView edit = edit(struId);
        // Two rows, 60 and 40; the first gets department and project values, the second only a
        // note.
        addRow(edit, COST, "calcostproportion", new BigDecimal("60"));
        addRow(edit, COST, "calcostproportion", new BigDecimal("40"));
        FormView view = dialog(edit, COST, 0);
        operate(view, "donothing_confirm");
        // Confirming with every field empty keeps the dialog open and shows this error.
        assertEquals(List.of("请至少填写一个人力成本维度值。"), view.errors);
        assertFalse(view.isClosed());
        setValue(view, "basedata" + dept, finance.getPkValue());
        setValue(view, "basedata" + project, projectOne.getPkValue());
        operate(view, "donothing_confirm");
        assertTrue(view.isClosed());
        FormView second = dialog(edit, COST, 1);
        setValue(second, "text" + note, "备注");
        operate(second, "donothing_confirm");
        operate(edit, "save");

        List<DynamicObject> stored = DataStore.load("pcs_costempcfg", edit.getModel().getDataEntity().getPkValue()).getDynamicObjectCollection(COST);
        // Values are joined with "." in seq order, with a space for each unset dimension: row 0
        // gives name, number and a blank note, and row 1 gives two blanks then the note text.
        assertEquals(List.of("财务部.P1. ", " . .备注"), stored.stream().map(row -> row.getString("coststrucfgvalue")).toList());
        DynamicObject segStore = stored.get(0).getDynamicObject("costsegstore");
        // Lookup segments hold pk||name for the department and pk||number for the project, and the
        // store keeps the structure id; segment3 stays null because row 0 left the note empty.
        assertEquals(List.of(finance.getPkValue() + "||财务部", projectOne.getPkValue() + "||P1", struId),
                List.of(segStore.get("segment1"), segStore.get("segment2"), segStore.get("coststru.id")));
        assertNull(segStore.get("segment3"));
        // 更新组合值 gives the same text: the structure's dimensions that apply to the setting's type (岗位 does not)
        operate(HostRunner.openList("pcs_costempcfg"), "donothing_updatedimvalue");
        assertEquals(List.of("财务部.P1. ", " . .备注"), DataStore.load("pcs_costempcfg", edit.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection(COST).stream().map(row -> row.getString("coststrucfgvalue")).toList());
    }

    @Test
    void closeLeavesTheRowAsItWasAndAsksFirstWhenValuesChanged() {
        FormView edit = edit(struId);
        int row = addRow(edit, COST, "coststrucfgvalue", "old");
        FormView unchanged = dialog(edit, COST, row);
        operate(unchanged, "donothing_close");
        assertTrue(unchanged.isClosed());
        // Closing without changes closes at once, asks nothing and returns TRUE.
        assertEquals(Boolean.TRUE, unchanged.getReturnData());

        FormView changed = dialog(edit, COST, row);
        setValue(changed, "text" + note, "备注");
        operate(changed, "donothing_close");
        // An edited dialog waits for confirmation, and answering Yes closes it without writing
        // anything to the row.
        assertFalse(changed.isClosed());
        HostRunner.answer(changed, MessageBoxResult.Yes);
        assertTrue(changed.isClosed());
        assertEquals("old", edit.getModel().getEntryRowEntity(COST, row).getString("coststrucfgvalue"));
        assertNull(edit.getModel().getEntryRowEntity(COST, row).get("costsegstore"));
    }
}
