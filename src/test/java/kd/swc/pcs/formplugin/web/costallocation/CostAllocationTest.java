/*
 * Tests of the cost allocation list (pcs_costallocation) and the forms around it, driven through
 * the host runner against the fixture's store. Each test starts from seedData: org A, a structure
 * of two dimensions, its adaption, payroll group, task T1, a salary-item mapping, and two salary
 * files whose calc persons sit in 销售部 under 华东区. The tests check the list's order and filter
 * lookups, its hyperlinks, and the generate permission. They also walk the scheme dialog through
 * each of its checks, then the generation's results, progress dialog and records. The last two
 * cover the float-ball task's progress from the app cache and the history list's order and labels.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.filterF7;
import static kd.bos.host.HostRunner.hyperlink;
import static kd.bos.host.HostRunner.openList;
import static kd.bos.host.HostRunner.operate;
import static kd.bos.host.HostRunner.setValue;
import static kd.swc.pcs.Fixture.date;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.Fixture;

class CostAllocationTest {
    private static final String LIST = "pcs_costallocation";
    /**
     * USER is read from the request context when the class loads, and it is the user that the
     * permission calls below are set for.
     */
    private static final long USER = RequestContext.get().getCurrUserId();

    private DynamicObject orgA;
    private DynamicObject stru;
    private DynamicObject adaption;
    private DynamicObject parentDept;
    private DynamicObject group;
    private DynamicObject task;
    private DynamicObject costMap;
    private DynamicObject costCenter;

    /**
     * Fixture.reset clears the store, permissions, caches and background feedback before each
     * test, so records from one test never reach the next.
     */
    @BeforeEach
    void seedData() {
        Fixture.reset();
        orgA = seed("bos_org", "name", "orgA");
        // The cost-centre dimension draws its values from bos_costcenter, which is why the results
        // carry bos_costcenter ids in segment1.
        costCenter = seed("lcs_costdimension", "name", "成本中心", "valuetype", "1", "valuesource", row("number", "bos_costcenter"), "displayproperty", "2");
        // Status C passes the scheme dialog's audit check; setting it to A makes that check fail
        // in the scheme dialog test.
        stru = seed("lcs_coststru", "name", "stru", "status", "C", "dimensionentry", rows(
                row("seq", 1, "storageset", row("number", "1"), "costdimension", costCenter),
                row("seq", 2, "storageset", row("number", "2"), "costdimension", seed("lcs_costdimension", "name", "项目", "valuetype", "3"),
                        "defsubentryentity", rows(row("defcostbizobj", row("id", SWCCostConstants.COST_TYPE_ITEM), "defaultrule", "[{\"fixedvalue\":\"P0\"}]")))));
        adaption = seed("lcs_costadaption", "name", "adaption", "coststru", stru);
        group = seed("hsas_payrollgrp", "name", "groupA", "org", orgA, "costadaption", adaption);
        task = seed("hsas_calpayrolltask", "name", "2024年3月华东区全体员工工资核算", "number", "T1", "org", orgA, "payrollgroup", group);
        DynamicObject item = seed("hsbs_salaryitem", "name", "基本工资");
        // This mapping is the salary item that takes part in allotment; deleting it gives the "no
        // salary items take part" error.
        costMap = seed("pcs_costpayrollcalmap", "hrorg", orgA, "salaryitem", item, "costitem", seed("pcs_costitem", "name", "工资成本"));
        parentDept = seed("haos_adminorghr", "name", "华东区");
        DynamicObject dept = seed("haos_adminorghr", "name", "销售部", "parentorg", parentDept);
        // Both files' calc persons are in 销售部, whose parent 华东区 is the department a cost setting
        // can target, so a setting on the parent reaches both.
        for (String name : List.of("f1", "f2")) {
            DynamicObject file = seed("hsas_salaryfile", "name", name, "employee", seed("hsbs_employee", "name", name));
            seed("hsas_calperson", "caltask", task, "salaryfile", file, "empposorgrelsndet", row("adminorg", dept));
        }
    }

    /** The generate-scheme dialog that the list's generate opens. */
    private static FormView schemeDialog() {
        ListView list = openList(LIST);
        operate(list, "generatecostallocation");
        return list.children.get(0);
    }

    /** Picks the task and the strategy, confirms the dialog and waits for the generation. */
    private ListView generate(FormView dialog) {
        setValue(dialog, "caltask", new Object[] {task.getPkValue()});
        setValue(dialog, "generatestrategy", "1");
        click(dialog, "btnok");
        HostRunner.answer(dialog, MessageBoxResult.Yes);
        HostRunner.awaitBackground();
        return (ListView) dialog.getParentView();
    }

    /**
     * T0 has the later modify time and comes first; T1 and T2 tie on both times. Once only org A
     * is permitted, every lookup (task, adaption, payroll group, in F7 or column filter) drops org
     * B's records.
     */
    @Test
    void listIsOrderedAndItsFilterLookupsKeepToPermittedOrgs() {
        DynamicObject orgB = seed("bos_org", "name", "orgB");
        seed("hsas_payrollgrp", "name", "groupB", "org", orgB);
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", orgB);
        seed(LIST, "caltask", task, "modifytime", date("2024-03-01"), "createtime", date("2024-03-01"));
        seed(LIST, "caltask", seed("hsas_calpayrolltask", "name", "taskB", "number", "T0", "org", orgB), "modifytime", date("2024-03-02"));
        seed(LIST, "caltask", seed("hsas_calpayrolltask", "name", "T2任务", "number", "T2", "org", orgA), "modifytime", date("2024-03-01"),
                "createtime", date("2024-03-01"));
        ListView list = openList(LIST);
        assertEquals(List.of("T0", "T1", "T2"), list.getRows().stream().map(row -> row.getString("caltask.number")).toList());
        Permissions.setPermOrgs(USER, LIST, List.of(orgA.getLong("id")));
        assertEquals(List.of("2024年3月华东区全体员工工资核算", "T2任务"), names(filterF7(list, "caltask.name")));
        assertEquals(List.of("adaption"), names(filterF7(list, "costadapter.name")));
        assertEquals(List.of("groupA"), names(filterF7(list, "caltask.payrollgroup.name", "hsas_payrollgrp")));
        assertEquals(List.of("groupA"), names(HostRunner.filterColumn(list, "caltask.payrollgroup.name", "hsas_payrollgrp")));
    }

    @Test
    void taskLinkOpensItsResultsAndDetailLinkTheTaskWhileItExists() {
        DynamicObject allocation = seed(LIST, "caltask", task, "hrorg", orgA);
        seed("pcs_costsetuprst", "caltask", task);
        seed("pcs_costsetuprst", "caltask", seed("hsas_calpayrolltask"));
        ListView list = openList(LIST);
        hyperlink(list, "caltask_name", allocation.getPkValue());
        ListView results = (ListView) list.children.get(0);
        // The caption keeps at most 15 characters of the task name: this 18-character name is cut
        // to 15 plus "...", while the 15-character name set below is shown whole.
        assertEquals("成本分摊结构 - 2024年3月华东区全体员工工...", results.getFormShowParameter().getCaption());
        assertEquals(List.of(task.getPkValue(), orgA.getPkValue(), allocation.getPkValue()), List.of(results.getFormShowParameter().getCustomParam("calTaskId"),
                results.getFormShowParameter().getCustomParam("hrOrgId"), results.getFormShowParameter().getCustomParam("costAllocationPkId")));
        // Only the result of this allocation's task is listed; the result seeded for the other
        // task is filtered out.
        assertEquals(1, results.getRows().size());
        hyperlink(list, "viewdetail", allocation.getPkValue());
        // The detail link shows the task itself in view status, as the second form this list has
        // shown.
        BaseShowParameter detail = (BaseShowParameter) list.shown.get(1);
        assertEquals(List.of("hsas_calpayrolltask", task.getPkValue(), OperationStatus.VIEW), List.of(detail.getFormId(), detail.getPkId(), detail.getStatus()));
        assertEquals(task.getString("name"), list.children.get(1).getModel().getValue("name"));
        // The caption is built from the task as it is stored when the link is clicked, so the
        // rename shows in the next caption.
        task.set("name", "北区六月销售奖金核算任务第一批");
        DataStore.save(task);
        hyperlink(list, "caltask_name", allocation.getPkValue());
        assertEquals("成本分摊结构 - 北区六月销售奖金核算任务第一批", list.children.get(2).getFormShowParameter().getCaption());
        // Once the task is deleted, the detail link reports that the data no longer exists instead
        // of opening a form.
        DataStore.delete("hsas_calpayrolltask", task.getPkValue());
        hyperlink(list, "viewdetail", allocation.getPkValue());
        assertEquals(List.of("数据已不存在。"), list.errors);
    }

    @Test
    void generateNeedsTheRightToOpenTheSchemeDialog() {
        ListView list = openList(LIST);
        // With that permission denied, generate reports no operation right and opens nothing;
        // after clearing, it opens pcs_costgeneratescheme.
        Permissions.deny(USER, LIST, "1NG6ISYFC0SM");
        operate(list, "generatecostallocation");
        assertEquals(List.of("没有操作权限。"), list.errors);
        Permissions.clear();
        operate(list, "generatecostallocation");
        assertEquals("pcs_costgeneratescheme", list.children.get(0).getFormShowParameter().getFormId());
    }

    /**
     * Each confirm below meets one more check, and the errors list records them in order: no task,
     * a task without a scheme, a running allocation, an unaudited structure, no mapped salary
     * item, and every file already having a result.
     */
    @Test
    void schemeDialogChecksTheTasksAndReturnsTheirFilesOnceConfirmed() {
        FormView dialog = schemeDialog();
        click(dialog, "btnok");
        // With no task chosen, the salary file F7 is cancelled and reports that a task must be
        // chosen first.
        assertTrue(HostRunner.f7(dialog, "salaryfile").isCancelled());
        DynamicObject noAdaption = seed("hsas_calpayrolltask", "name", "无方案", "payrollgroup", seed("hsas_payrollgrp"));
        setValue(dialog, "caltask", new Object[] {task.getPkValue(), noAdaption.getPkValue()});
        assertEquals(List.of("f1", "f2"), names(HostRunner.f7(dialog, "salaryfile").getRows()));
        click(dialog, "btnok");
        setValue(dialog, "generatestrategy", "3");
        // Status "2" on an allocation of the task counts as running; status "1" is what a finished
        // generation leaves.
        DynamicObject running = seed(LIST, "caltask", task, "costtaskstatus", "2");
        click(dialog, "btnok");
        DataStore.delete(LIST, running.getPkValue());
        stru.set("status", "A");
        DataStore.save(stru);
        click(dialog, "btnok");
        stru.set("status", "C");
        DataStore.save(stru);
        DataStore.delete("pcs_costpayrollcalmap", costMap.getPkValue());
        click(dialog, "btnok");
        DataStore.save(costMap);
        List<DynamicObject> files = DataStore.query("hsas_salaryfile", null, "name");
        // With a result for each of the two files, strategy "3" finds no file to generate for;
        // removing f1's result leaves exactly one file.
        DynamicObject existing = seed("pcs_costsetuprst", "caltask", task, "salaryfile", files.get(0));
        seed("pcs_costsetuprst", "caltask", task, "salaryfile", files.get(1));
        click(dialog, "btnok");
        DataStore.delete("pcs_costsetuprst", existing.getPkValue());
        click(dialog, "btnok");
        assertEquals(List.of("请选择“薪资核算任务”。", "请选择“生成策略”。"), dialog.tips);
        String name = "2024年3月华东区全体员工工资核算";
        assertEquals(List.of("请先选择“核算任务”。", "核算任务 无方案：无法生成分摊结构，因为所属薪资核算组没有对应的人力成本维度方案。",
                "核算任务 " + name + "：正在计算中，无法生成分摊结构。", "核算任务“" + name + "”：人力成本维度组合“stru”不为“已审核”，无法生成分摊结构。\r\n",
                "核算任务 " + name + "：无法生成分摊结构，因为计算规则中无参与成本分摊的薪酬项目。",
                "核算任务 " + name + "：无法生成分摊结构，因为所选任务下没有符合条件的档案。"), dialog.errors);
        assertEquals("当前操作将处理1条数据，是否确认？", dialog.confirms.get(0).message());
        HostRunner.answer(dialog, MessageBoxResult.Yes);
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // The dialog returns the strategy and a map from task id to the ids of the files to
        // generate, here only f1.
        assertEquals(List.of("3", Map.of(task.getPkValue(), List.of(files.get(0).getPkValue()))),
                List.of(returned.get("generatesStrategy"), returned.get("calTaskFileRlsMap")));
        HostRunner.awaitBackground();
        ListView list = (ListView) dialog.getParentView();
        // View result in the progress dialog opens the results list, holding f1's new result and
        // f2's seeded one, two rows.
        click(list.children.get(1), "viewresult");
        assertEquals(2, ((ListView) list.children.get(2)).getRows().size());
    }

    @Test
    void generationWritesResultsByPrecedenceAndReportsProgress() {
        DynamicObject cc0 = seed("bos_costcenter", "name", "CC0");
        DynamicObject cc9 = seed("bos_costcenter", "name", "CC9");
        // The department setting on 华东区 sends 100% to CC0; the employee setting for f1's employee
        // splits 60% to CC9 and 40% to CC0.
        seed("pcs_costdeptcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_DEPT), "source", parentDept, "costadapter", adaption,
                "costcfgentryentity", rows(row("costsegstore", seed("pcs_costsegstore", "segment1", cc0.getPkValue() + "||CC0"), "calcostproportion", new BigDecimal("100"))));
        seed("pcs_costempcfg", "sourcetype", row("id", SWCCostConstants.COST_TYPE_EMP), "source", DataStore.query("hsbs_employee", null, "name").get(0),
                "costadapter", adaption, "costcfgentryentity", rows(
                        row("costsegstore", seed("pcs_costsegstore", "segment1", cc9.getPkValue() + "||CC9"), "calcostproportion", new BigDecimal("60")),
                        row("costsegstore", seed("pcs_costsegstore", "segment1", cc0.getPkValue() + "||CC0"), "calcostproportion", new BigDecimal("40"))));
        FormView dialog = schemeDialog();
        setValue(dialog, "caltask", new Object[] {task.getPkValue()});
        setValue(dialog, "generatestrategy", "1");
        click(dialog, "btnok");
        // The scheme is removed between the dialog's check and the Yes, so the failure is reported
        // on the list at generation time.
        group.set("costadaption", null);
        DataStore.save(group);
        HostRunner.answer(dialog, MessageBoxResult.Yes);
        ListView list = (ListView) dialog.getParentView();
        assertEquals(List.of("无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。"), list.errors);
        group.set("costadaption", adaption);
        DataStore.save(group);

        list = generate(schemeDialog());
        // f1 takes its employee setting (CC9 60, CC0 40) instead of the department one, f2 falls
        // back to its parent department's CC0 100, and percentages keep two decimals.
        assertEquals(List.of("f1:" + cc9.getPkValue() + " P0 60.00", "f1:" + cc0.getPkValue() + " P0 40.00", "f2:" + cc0.getPkValue() + " P0 100.00"),
                DataStore.query("pcs_costsetuprst", null, "salaryfile.name").stream().flatMap(result -> result.getDynamicObjectCollection("entryentity")
                        .stream().map(row -> result.getString("salaryfile.name") + ":" + row.getString("aotucostsetupconst.segment1") + " "
                                + row.getString("aotucostsetupconst.segment2") + " " + row.getString("percentage"))).toList());
        FormView progress = list.children.get(1);
        seed("pcs_costrecord", "recordtype", "0");
        // Once generation is done, a tick of the progress bar reads 100 and the text 完成.
        assertEquals(List.of(100, "完成"), List.of(HostRunner.tick(progress, "progressbarap").getProgress(), HostRunner.tick(progress, "progressbarap").getText()));
        List<HRBackgroundTaskHelper.Feedback> feedbacks = HRBackgroundTaskHelper.getInstance().getFeedbacks();
        assertEquals("生成成本分摊结构已完成", feedbacks.get(feedbacks.size() - 1).desc());
        click(progress, "viewrecord");
        // View record opens the records list, which shows one row, of record type "0".
        assertEquals(List.of("0"), ((ListView) list.children.get(2)).getRows().stream().map(row -> row.getString("recordtype")).toList());
        assertEquals("1", list.getRows().get(0).getString("costtaskstatus"));
    }

    @Test
    void floatBallTaskFollowsTheCachedProgress() {
        HRBackgroundTaskHelper tasks = HRBackgroundTaskHelper.getInstance();
        String floatBall = CostAllocationFloatBallTask.class.getName();
        tasks.dispatch(floatBall, Map.of("caltaskids", "[1]"));
        // The first two values act as total and finished: (4,2,2) gives 2 of 4, which is 50%. Task
        // 1 has no cached progress and its dispatch writes no feedback.
        AppCache.get("pcs").put("cache_costallocation_key_2", new CostAllocationProgressInfo(4, 2, 2));
        String stopped = tasks.dispatch(floatBall, Map.of("caltaskids", "[2]"));
        HostRunner.awaitBackground();
        assertEquals(List.of(stopped, stopped), tasks.getFeedbacks().stream().map(HRBackgroundTaskHelper.Feedback::taskId).toList());
        assertEquals(50, tasks.getFeedbacks().get(1).progress());
        AppCache.get("pcs").put("cache_costallocation_key_3", new CostAllocationProgressInfo(3, 3, 2));
        AppCache.get("pcs").put("cache_costallocation_key_4", new CostAllocationProgressInfo(2, 0, 1));
        String both = tasks.dispatch(floatBall, Map.of("caltaskids", "[3,4]"));
        // Spins until the task for tasks 3 and 4 writes its first feedback after the earlier two,
        // then completes task 4 so the next read finishes it.
        while (tasks.getFeedbacks().size() == 2) {
            Thread.onSpinWait();
        }
        AppCache.get("pcs").put("cache_costallocation_key_4", new CostAllocationProgressInfo(2, 2, 2));
        HostRunner.awaitBackground();
        // Tasks 3 and 4 are summed: 3 of 5 is 60%, then 5 of 5 is 100% with the completion text.
        assertEquals(List.of("60", "100 生成成本分摊结构已完成"), tasks.getFeedbacks().stream().filter(feedback -> feedback.taskId().equals(both) && feedback.desc() != null)
                .map(feedback -> feedback.progress() + (feedback.progress() < 100 ? "" : " " + feedback.desc())).toList());
        // 999 of 1000 is 99.9%, which integer division cuts to 99, so the task never reports 100
        // for it.
        AppCache.get("pcs").put("cache_costallocation_key_5", new CostAllocationProgressInfo(1000, 999, 2));
        String nearlyDone = tasks.dispatch(floatBall, Map.of("caltaskids", "[5]"));
        HostRunner.awaitBackground();
        assertEquals(List.of(99, 99), tasks.getFeedbacks().stream().filter(feedback -> feedback.taskId().equals(nearlyDone)).map(HRBackgroundTaskHelper.Feedback::progress).toList());
    }

    /**
     * Rows come newest first, and only the oldest (03-01) is labelled as generated; the later ones
     * are labelled 自定义.
     */
    @Test
    void historyListIsNewestFirstAndLabelsTheOldestAsGenerated() {
        seed("pcs_costsetuprsthis", "createtime", date("2024-03-01"));
        seed("pcs_costsetuprsthis", "createtime", date("2024-03-03"));
        seed("pcs_costsetuprsthis", "createtime", date("2024-03-02"));
        ListView list = openList("pcs_costsetuprsthis");
        assertEquals(List.of("自定义", "自定义", "生成成本分摊结构"), list.getRows().stream().map(row -> row.getString("costsetupafter")).toList());
        assertEquals(date("2024-03-03"), list.getRows().get(0).getDate("createtime"));
    }
}
