package kd.swc.pcs.formplugin.web.costcfg;

import static kd.bos.host.HostRunner.operate;
import static kd.bos.host.HostRunner.setValue;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.Fixture;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

class CostDimensionTest {
    private String dept;
    private String project;
    private String note;
    private DynamicObject finance;
    private DynamicObject projectOne;
    private Object struId;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        DynamicObject group = seed("bos_assistantdatagroup", "name", "项目类别");
        DynamicObject deptDim = seed("lcs_costdimension", "name", "部门", "valuetype", "1", "valuesource", row("number", "haos_adminorghr"),
                "displayproperty", "2");
        DynamicObject projectDim = seed("lcs_costdimension", "name", "项目", "valuetype", "2", "assistant", group, "displayproperty", "1");
        DynamicObject noteDim = seed("lcs_costdimension", "name", "备注", "valuetype", "3");
        dept = deptDim.getString("id");
        project = projectDim.getString("id");
        note = noteDim.getString("id");
        struId = seed("lcs_coststru", "dimensionentry", rows(
                row("seq", 3, "costdimension", noteDim, "storageset", row("number", "3")),
                row("seq", 1, "costdimension", deptDim, "storageset", row("number", "1"), "isrequired", true),
                row("seq", 2, "costdimension", projectDim, "storageset", row("number", "2")))).getPkValue();
        finance = seed("haos_adminorghr", "name", "财务部");
        projectOne = seed("bos_assistantdata_detail", "name", "项目一", "number", "P1", "group", group);
        seed("bos_assistantdata_detail", "name", "其他", "number", "X1", "group", seed("bos_assistantdatagroup"));
    }

    /** The dimension dialog opened with the parameters (key, value, ...) as a child of a cost-setting edit page. */
    private FormView dialog(Object... keysAndValues) {
        JSONObject paramData = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            paramData.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return HostRunner.open(CostCfgHelper.getDimensionFormShowParameter(paramData), HostRunner.open("pcs_costdeptcfg"));
    }

    @Test
    void showsAFieldPerDimensionWithFilteredLookupsOrSaysThereIsNoStructure() {
        FormView view = dialog("costStruId", struId, "costType", "COST");
        List<?> items = (List<?>) view.controlMetas.get("contentpanel").get("items");
        assertEquals(List.of("basedata" + dept, "basedata" + project, "text" + note), items.stream().map(item -> ((Map<?, ?>) item).get("id")).toList());
        assertEquals(List.of("项目一"), names(HostRunner.f7(view, "basedata" + project).getRows()));
        assertEquals(List.of("财务部"), names(HostRunner.f7(view, "basedata" + dept).getRows()));
        assertEquals(Map.of(), view.mustInput);

        FormView empty = dialog("costType", "COST");
        assertEquals(List.of("无维度组合信息。"), empty.errors);
        assertEquals(List.of(), empty.controlMetas.get("contentpanel").get("items"));
    }

    @Test
    void showsReturnedValuesViewOnlyAndMarksRequiredDimensions() {
        FormView view = dialog("costStruId", struId, "isShow", true,
                "returnData", new JSONObject(Map.of(dept, finance.getPkValue() + "||财务部", note, "备注一")));
        assertEquals("财务部", view.getModel().getDataEntity().getString("basedata" + dept + ".name"));
        assertEquals("备注一", view.getModel().getValue("text" + note));
        assertEquals(Map.of("contentpanel", false), view.enabled);
        assertEquals(false, view.visible.get("btnok"));
        assertEquals(Map.of("text", Map.of("zh_CN", "关闭")), view.controlMetas.get("btncancel"));
        assertEquals(Map.of("basedata" + dept, true), view.mustInput);
    }

    @Test
    void confirmReturnsTheValuesAndPutsTheirDisplayInTheParentOrAsksForOne() {
        FormView view = dialog("costStruId", struId);
        operate(view, "donothing_confirm");
        assertEquals(List.of("请至少填写一个人力成本维度值。"), view.errors);
        assertFalse(view.isClosed());
        setValue(view, "basedata" + dept, finance.getPkValue());
        setValue(view, "basedata" + project, projectOne.getPkValue());
        operate(view, "donothing_confirm");
        assertTrue(view.isClosed());
        assertEquals(Map.of(dept, finance.getPkValue() + "||财务部", project, projectOne.getPkValue() + "||P1"), view.getReturnData());
        assertEquals("财务部.P1. ", new SWCPageCache(view.getParentView()).get("dimensionNameValCache", String.class));
    }

    @Test
    void closeReturnsTrueAndAsksFirstWhenValuesChanged() {
        FormView unchanged = dialog("costStruId", struId);
        operate(unchanged, "donothing_close");
        assertTrue(unchanged.isClosed());
        assertEquals(Boolean.TRUE, unchanged.getReturnData());

        FormView changed = dialog("costStruId", struId);
        setValue(changed, "text" + note, "备注");
        operate(changed, "donothing_close");
        assertFalse(changed.isClosed());
        HostRunner.answer(changed, MessageBoxResult.Yes);
        assertTrue(changed.isClosed());
        assertEquals(Boolean.TRUE, changed.getReturnData());
    }
}
