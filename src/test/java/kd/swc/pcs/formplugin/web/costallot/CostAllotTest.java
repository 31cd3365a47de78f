/*
 * Tests the cost allotment task list, the dialog that generates allotment details and its checks,
 * the detail list with its links and operations, and a background float-ball task that reads
 * progress from the app cache. Before every test, seedData builds orgA with EUR (precision 2) and
 * JPY (precision 0) plus three EUR-to-JPY rates, a one-dimension structure, a JPY adapter, a
 * payroll group, audited task T1 with its cost allocation and allot task, two salary items mapped
 * to cost items ci1 and ci2, and the salary files f1 and f2. Helpers open the generate dialog from
 * the task list or the detail list, and details() flattens the stored entries into sorted strings.
 * Generation runs in the background, so tests wait with awaitBackground before reading results.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static kd.bos.host.HostRunner.answer;
import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.filterF7;
import static kd.bos.host.HostRunner.focus;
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.host.SystemParams;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.pcs.Fixture;

class CostAllotTest {
    private static final String TASKS = "pcs_allottask";
    private static final String DETAILS = "pcs_allotdetail";
    private static final String NAME = "2024年3月华东区全体员工工资核算";

    private DynamicObject orgA;
    private DynamicObject stru;
    private DynamicObject task;
    private DynamicObject allocation;
    private DynamicObject allotTask;
    private DynamicObject f1;
    private DynamicObject f2;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        // The cost switch is on for every test; the switch test turns it off again.
        SystemParams.set("enablecost", true);
        orgA = seed("bos_org", "name", "orgA");
        DynamicObject eur = seed("bd_currency", "name", "EUR", "amtprecision", 2);
        DynamicObject jpy = seed("bd_currency", "name", "JPY", "amtprecision", 0);
        // Rates on 2024-02-01, 2024-03-01 and 2024-03-11; with a pay date of 2024-03-10 the
        // 2024-03-01 rate 157.123 is the one applied, e.g. 600 × 157.123 = 94273.8 shown as 94274.
        for (String[] rate : new String[][] {{"2024-02-01", "150"}, {"2024-03-01", "157.123"}, {"2024-03-11", "170"}}) {
            seed("bd_exrate", "fromcurrency", eur, "tocurrency", jpy, "date", date(rate[0]), "rate", new BigDecimal(rate[1]));
        }
        stru = seed("lcs_coststru", "name", "stru", "status", "C", "dimensionentry", rows(
                row("seq", 1, "storageset", row("number", "1"), "costdimension", seed("lcs_costdimension", "name", "成本中心", "valuetype", "3"))));
        DynamicObject adaption = seed("lcs_costadaption", "name", "adaption", "coststru", stru, "currency", jpy);
        DynamicObject group = seed("hsas_payrollgrp", "name", "groupA", "org", orgA, "costadaption", adaption);
        task = seed("hsas_calpayrolltask", "name", NAME, "number", "T1", "org", orgA, "payrollgroup", group, "taskstatus", "4",
                "startdate", date("2024-03-01"), "paydate", date("2024-03-10"));
        allocation = seed("pcs_costallocation", "caltask", task, "costadapter", adaption, "costtaskstatus", "1", "modifytime", date("2024-03-10"));
        allotTask = seed(TASKS, "caltask", task, "costadapter", adaption, "hrorg", orgA);
        DynamicObject[] items = {seed("hsbs_salaryitem", "name", "基本工资"), seed("hsbs_salaryitem", "name", "绩效")};
        for (int i = 0; i < items.length; i++) {
            seed("pcs_costpayrollcalmap", "hrorg", orgA, "salaryitem", items[i], "costitem", seed("pcs_costitem", "name", "ci" + (i + 1)));
        }
        // Rows of pairs of percentage and cost center per salary item: f1 sends 60% of item 1 to
        // CC1 and 40% to CC2, and all of item 2 to CC1, so its 1000 and 300 become 600 CC1 ci1,
        // 400 CC2 ci1 and 300 CC1 ci2.
        f1 = file("f1", items, new String[][] {{"60", "CC1", "40", "CC2"}, {"100", "CC1"}});
        // f2 sends both items entirely to CC2, giving 1000 ci1 and 300 ci2.
        f2 = file("f2", items, new String[][] {{"100", "CC2"}, {"100", "CC2"}});
    }

    /** A salary file with its audited record (1000 and 300 of the items) and its set-up results (percentage, value, ...) per item. */
    private DynamicObject file(String name, DynamicObject[] items, String[][] parts) {
        DynamicObject file = seed("hsas_salaryfile", "name", name, "number", name, "iscurrentversion", true,
                "employee", seed("hsbs_employee", "name", name));
        seed("hsas_calperson", "caltask", task, "salaryfile", file, "calstatus", "4", "currency", DataStore.query("bd_currency", null, null).get(0),
                "caltableentry", rows(row("salaryitem", items[0], "calamount", new BigDecimal("1000")), row("salaryitem", items[1], "calamount", new BigDecimal("300"))));
        for (int i = 0; i < items.length; i++) {
            DynamicObject result = seed("pcs_costsetuprst", "caltask", task, "salaryfile", file, "salaryitem", items[i]);
            for (int p = 0; p < parts[i].length; p += 2) {
                result.getDynamicObjectCollection("entryentity").add(row("percentage", new BigDecimal(parts[i][p]),
                        "aotucostsetupconst", seed("pcs_costsetupconst", "segment1", parts[i][p + 1])));
            }
            DataStore.save(result);
        }
        return file;
    }

    /** The generated details: file, dimension value, cost item and amount, sorted. */
    private static List<String> details() {
        return DataStore.query(DETAILS, null, null).stream().flatMap(detail -> detail.getDynamicObjectCollection("pcs_allotdetailentry").stream()
                .map(entry -> String.join(" ", detail.getString("salaryfile.name"), detail.getString("costsetupconst.segment1"),
                        entry.getString("costitem.name"), entry.getString("calamount")))).sorted().toList();
    }

    /** The task list's generate dialog with the task picked. */
    private FormView taskScheme(ListView tasks) {
        operate(tasks, "generatecostdetail");
        FormView dialog = tasks.children.get(tasks.children.size() - 1);
        setValue(dialog, "caltasks", new Object[] {task.getPkValue()});
        return dialog;
    }

    /** The task's detail list, opened from the task list. */
    private ListView detailList() {
        ListView tasks = openList(TASKS);
        hyperlink(tasks, "caltask_name", allotTask.getPkValue());
        return (ListView) tasks.children.get(0);
    }

    /** Generates from the detail list with the strategy (and files); returns the progress dialog. */
    private static FormView generateFromDetails(ListView list, String strategy, Object... files) {
        operate(list, "generatecostdetail");
        FormView dialog = list.children.get(list.children.size() - 1);
        setValue(dialog, "generatestrategy", strategy);
        setValue(dialog, "salaryfile", files);
        click(dialog, "btnok");
        if (!dialog.confirms.isEmpty()) {
            answer(dialog, MessageBoxResult.Yes);
            HostRunner.awaitBackground();
        }
        return list.children.get(list.children.size() - 1);
    }

    @Test
    void taskListIsNewestFirstAndItsLookupsNarrowed() {
        DynamicObject orgB = seed("bos_org", "name", "orgB");
        seed("hsas_payrollgrp", "name", "groupB", "org", orgB);
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", orgB);
        // The other tasks differ from T1 by status 1, task type 2 or org B, and only the one named
        // NAME is expected in the task lookup.
        DynamicObject created = seed("hsas_calpayrolltask", "name", "新建", "number", "T0", "org", orgA, "taskstatus", "1");
        seed("hsas_calpayrolltask", "name", "历史", "org", orgA, "taskstatus", "4", "tasktype", "2");
        seed("hsas_calpayrolltask", "name", "B任务", "org", orgB, "taskstatus", "4");
        // The allot task of T0 is modified one day after T1's, so T0 comes first in the
        // newest-first list.
        seed(TASKS, "caltask", created, "modifytime", date("2024-03-02"));
        allotTask.set("modifytime", date("2024-03-01"));
        DataStore.save(allotTask);
        ListView list = openList(TASKS);
        assertEquals(List.of("T0", "T1"), list.getRows().stream().map(row -> row.getString("caltask.number")).toList());
        Permissions.setPermOrgs(RequestContext.get().getCurrUserId(), TASKS, List.of(orgA.getLong("id")));
        assertEquals(List.of(NAME), names(filterF7(list, "caltask.name")));
        assertEquals(List.of("groupA"), names(filterF7(list, "caltask.payrollgroup.name", "hsas_payrollgrp")));
        assertEquals(List.of("adaption"), names(filterF7(list, "costadapter.name")));
    }

    @Test
    void generateShowsAndRunsOnlyWithTheCostSwitchOn() {
        SystemParams.set("enablecost", false);
        ListView list = openList(TASKS);
        operate(list, "generatecostdetail");
        // With the switch off, the button is hidden, running the operation still reports an error,
        // and no dialog is opened.
        assertEquals(false, list.visible.get("generatecostdetail"));
        assertEquals(List.of("成本开关未开启。"), list.errors);
        assertTrue(list.children.isEmpty());
    }

    @Test
    void taskLinkOpensItsDetailsWhileTheTaskExists() {
        ListView details = detailList();
        ListShowParameter parameter = (ListShowParameter) details.getFormShowParameter();
        // The task name has 18 characters and the caption keeps only its first 15 followed by
        // "..."; the renamed task's 15 characters are shown whole.
        assertEquals("成本分摊明细 - 2024年3月华东区全体员工工...", parameter.getCaption());
        assertEquals(List.of(task.getPkValue(), allotTask.getPkValue()), List.of(parameter.getCustomParam("calTaskId"), parameter.getCustomParam("costAllocationPkId")));
        ListView tasks = (ListView) details.getParentView();
        task.set("name", "北区六月销售奖金核算任务第一批");
        DataStore.save(task);
        hyperlink(tasks, "caltask_name", allotTask.getPkValue());
        assertEquals("成本分摊明细 - 北区六月销售奖金核算任务第一批", tasks.children.get(1).getFormShowParameter().getCaption());
        // Once the allot task is deleted, following its link gives the error that the data no
        // longer exists.
        DataStore.delete(TASKS, allotTask.getPkValue());
        hyperlink(tasks, "caltask_name", allotTask.getPkValue());
        assertEquals(List.of("数据已不存在，请刷新页面。"), tasks.errors);
    }

    @Test
    void generatingForTasksSplitsTheRecordsBySetUpAfterTheChecks() {
        ListView tasks = openList(TASKS);
        // An employee config of the same adapter modified on 2024-03-11, after the allocation's
        // 2024-03-10, makes OK open a form reporting the changed task by name instead of
        // generating.
        seed("pcs_costempcfg", "costadapter", allocation.get("costadapter"), "modifytime", date("2024-03-11"));
        FormView dialog = taskScheme(tasks);
        click(dialog, "btnok");
        FormView changed = dialog.children.get(0);
        assertEquals(NAME, changed.texts.get("costcaltask"));
        // Choice 1 opens the cost allocation list for the task; choice 2 goes on to the
        // confirmation for the task's two records.
        setValue(changed, "radiogroupfield", "1");
        click(changed, "btnok");
        ListView allocations = (ListView) tasks.children.get(1);
        assertEquals(List.of(allocation.getPkValue()), allocations.getRows().stream().map(DynamicObject::getPkValue).toList());

        // The denied run only reaches its permission error after the confirmation is answered.
        Permissions.deny(RequestContext.get().getCurrUserId(), TASKS, "0=KX5+RE6N4W");
        dialog = taskScheme(tasks);
        click(dialog, "btnok");
        setValue(dialog.children.get(0), "radiogroupfield", "2");
        click(dialog.children.get(0), "btnok");
        assertEquals("当前操作将处理2条数据，是否确认？", dialog.confirms.get(0).message());
        answer(dialog, MessageBoxResult.Yes);
        // Moving the allocation to 2024-03-12, later than the config, stops the changed-config
        // form from appearing in the remaining runs.
        allocation.set("modifytime", date("2024-03-12"));
        DataStore.save(allocation);
        Permissions.clear();
        // Limiting detail permissions to org id 0 leaves no permitted records, which gives the
        // second expected error.
        Permissions.setPermOrgs(RequestContext.get().getCurrUserId(), "pcs_allotdetail", List.of(0L));
        dialog = taskScheme(tasks);
        click(dialog, "btnok");
        answer(dialog, MessageBoxResult.Yes);
        assertEquals(List.of("没有操作权限。", "权限内无可生成分摊明细的核算记录。"), tasks.errors);
        Permissions.clear();
        dialog = taskScheme(tasks);
        click(dialog, "btnok");
        answer(dialog, MessageBoxResult.Yes);
        HostRunner.awaitBackground();
        // The full run produces f1's three lines and f2's two, with two decimals from the records'
        // currency, and marks both records as allotted.
        assertEquals(List.of("f1 CC1 ci1 600.00", "f1 CC1 ci2 300.00", "f1 CC2 ci1 400.00", "f2 CC2 ci1 1000.00", "f2 CC2 ci2 300.00"), details());
        assertEquals(List.of("1", "1"), DataStore.query("hsas_calperson", null, null).stream().map(record -> record.getString("allotstatus")).toList());
        FormView progress = tasks.children.get(tasks.children.size() - 1);
        // The first tick reports progress 100 and the second the text 完成.
        assertEquals(List.of(100, "完成"), List.of(HostRunner.tick(progress, "progressbarap").getProgress(), HostRunner.tick(progress, "progressbarap").getText()));
    }

    @Test
    void progressOpensTheGenerationRecordsOrTheGeneratedDetails() {
        ListView tasks = openList(TASKS);
        FormView dialog = taskScheme(tasks);
        click(dialog, "btnok");
        answer(dialog, MessageBoxResult.Yes);
        HostRunner.awaitBackground();
        seed("pcs_costrecord", "recordtype", "1");
        // The children so far are the scheme dialog (0) and its progress form (1); viewrecord
        // opens the record list as child 2, which is expected to hold one row of type 1 with total
        // 2 and success 2.
        click(tasks.children.get(1), "viewrecord");
        ListView records = (ListView) tasks.children.get(2);
        assertEquals(List.of("1 2 2"), records.getRows().stream().map(row -> row.getString("recordtype") + " " + row.getString("total") + " "
                + row.getString("success")).toList());
        // A third file with an audited record in T1 and a detail of another task; after the second
        // run, viewresult on progress form 4 opens detail list 5 with five rows.
        seed("hsas_calperson", "caltask", task, "salaryfile", seed("hsas_salaryfile", "name", "f3"), "calstatus", "4");
        seed(DETAILS, "caltask", seed("hsas_calpayrolltask", "name", "其他"));
        FormView again = taskScheme(tasks);
        click(again, "btnok");
        answer(again, MessageBoxResult.Yes);
        HostRunner.awaitBackground();
        click(tasks.children.get(4), "viewresult");
        ListView details = (ListView) tasks.children.get(5);
        assertEquals(List.of(NAME), details.getFormShowParameter().getCustomParam("caltaskName"));
        assertEquals(5, details.getRows().size());
    }

    @Test
    void schemeDialogFitsItsOpenerAndLimitsTheFileLookup() {
        ListView tasks = openList(TASKS);
        operate(tasks, "generatecostdetail");
        FormView dialog = tasks.children.get(0);
        // Opened from the task list, the tasks are required and the strategy is hidden; opened
        // from the detail list, it is the other way round.
        assertEquals(List.of(true, false), List.of(dialog.mustInput.get("caltasks"), dialog.visible.get("generatestrategy")));
        ListView details = detailList();
        operate(details, "generatecostdetail");
        dialog = details.children.get(0);
        assertEquals(List.of(false, true), List.of(dialog.visible.get("caltasks"), dialog.mustInput.get("generatestrategy")));
        setValue(dialog, "generatestrategy", "2");
        // Strategy 2 shows the salary file field and makes it required.
        assertEquals(List.of(true, true), List.of(dialog.visible.get("salaryfile"), dialog.mustInput.get("salaryfile")));
        seed("hsas_salaryfile", "name", "f3");
        // f3 has no record in T1, so the lookup offers only f1 and f2; once every record's
        // allotstatus is 1, the lookup is cancelled with a tip.
        assertEquals(List.of("f1", "f2"), names(HostRunner.f7(dialog, "salaryfile").getRows()));
        DataStore.query("hsas_calperson", null, null).forEach(record -> {
            record.set("allotstatus", "1");
            DataStore.save(record);
        });
        assertTrue(HostRunner.f7(dialog, "salaryfile").isCancelled());
        assertEquals(List.of("当前核算任务下没有符合生成分摊明细的薪资档案。"), dialog.tips);
    }

    @Test
    void schemeDialogWordsEachCheckAndListsSeveralInTheResultForm() {
        ListView details = detailList();
        // Four detail-list runs follow, each after breaking one more precondition: no files
        // chosen, f1 without set-up results, an unaudited record, and no records left; their
        // errors are gathered from all the list's children in order.
        generateFromDetails(details, "2");
        DataStore.query("pcs_costsetuprst", null, null).stream().filter(result -> result.getLong("salaryfile.id") == f1.getLong("id"))
                .forEach(result -> DataStore.delete("pcs_costsetuprst", result.getPkValue()));
        generateFromDetails(details, "2", f1.getPkValue());
        DynamicObject unaudited = seed("hsas_calperson", "caltask", task, "salaryfile", f1, "calstatus", "1");
        generateFromDetails(details, "1");
        DataStore.delete("hsas_calperson", unaudited.getPkValue());
        DataStore.query("hsas_calperson", null, null).forEach(record -> DataStore.delete("hsas_calperson", record.getPkValue()));
        generateFromDetails(details, "1");
        List<String> errors = details.children.stream().flatMap(dialog -> dialog.errors.stream()).toList();
        assertEquals(List.of("请填写“薪资档案”。", "所选薪资档案均未生成分摊结构，不能生成分摊明细。", "核算任务 " + NAME + "：存在未审核的核算记录，不能生成分摊明细。",
                "无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。", "核算任务 " + NAME + "：无法生成分摊结构，因为所选任务下没有符合条件的档案。"), errors);

        ListView tasks = openList(TASKS);
        DynamicObject april = seed("hsas_calpayrolltask", "name", "四月", "org", orgA, "payrollgroup", task.get("payrollgroup"));
        // The April task has an allocation with status 1 but no records, while T1 now holds an
        // unaudited record, so both tasks fail, and several failures come back in one result form
        // instead of as plain errors.
        seed("pcs_costallocation", "caltask", april, "costtaskstatus", "1");
        seed("hsas_calperson", "caltask", task, "salaryfile", f1, "calstatus", "1");
        FormView dialog = taskScheme(tasks);
        setValue(dialog, "caltasks", new Object[] {task.getPkValue(), april.getPkValue()});
        click(dialog, "btnok");
        FormShowParameter result = dialog.shown.get(0);
        assertEquals("本次共操作2条数据，其中2条未通过校验。", result.getCustomParam("title"));
        assertEquals(Set.of("核算任务 " + NAME + "：存在未审核的核算记录，不能生成分摊明细。", "核算任务 四月：无法生成分摊结构，因为所选任务下没有符合条件的档案。"),
                Set.copyOf(result.getCustomParam("messages")));
        dialog = taskScheme(tasks);
        // A task whose payroll group has no adapter, together with T1's allocation at status 2,
        // gives the two messages of the second result form.
        DynamicObject other = seed("hsas_calpayrolltask", "name", "无方案", "payrollgroup", seed("hsas_payrollgrp"));
        setValue(dialog, "caltasks", new Object[] {task.getPkValue(), other.getPkValue()});
        allocation.set("costtaskstatus", "2");
        DataStore.save(allocation);
        click(dialog, "btnok");
        result = dialog.shown.get(0);
        assertEquals(List.of("swc_operationresult", "本次共操作2条数据，其中2条未通过校验。"), List.of(result.getFormId(), result.getCustomParam("title")));
        assertEquals(List.of("核算任务 " + NAME + "：正在生成分摊结构，不能生成分摊明细。", "核算任务 无方案：无法生成分摊明细，因为所属薪资核算组没有对应的人力成本维度方案。"),
                result.getCustomParam("messages"));
    }

    @Test
    void detailListLocksItsTaskHidesTheContextAndPinsKeyColumns() {
        // The current user is named 张三 so the lock message can name who holds the task.
        seed("bos_user", "id", RequestContext.get().getCurrUserId(), "name", "张三");
        ListView first = detailList();
        assertEquals(List.of("onholdstatus", "salaryfile.number", "salaryfile.employee.name", "costsetupconstval", "pcs_allotdetailentry.costitem.name",
                "pcs_allotdetailentry.calamount", "pcs_allotdetailentry.assuamount", "adjuststatus", "allotbillno"),
                first.columns.stream().map(IListColumn::getListFieldKey).toList());
        assertEquals(List.of("onholdstatus", "salaryfile.number", "salaryfile.employee.name"),
                first.columns.stream().filter(column -> ((ListColumn) column).isFixed()).map(IListColumn::getListFieldKey).toList());
        assertEquals(List.of("allotbillstatus"), first.filterColumns.get("common").stream().map(column -> column.getFieldName()).toList());
        assertEquals(List.of("salaryfile.number"), first.filterColumns.get("scheme").stream().map(column -> column.getFieldName()).toList());
        // A second user opening the same task sees the lock message and a disabled generate
        // button; closing that second view keeps the lock, and only after user 1 closes the first
        // view does user 2 open without errors.
        RequestContext.get().setCurrUserId(2L);
        ListView second = detailList();
        assertEquals(List.of("张三正在编辑此成本分摊明细，仅允许查看，不允许修改。"), second.errors);
        assertEquals(false, second.enabled.get("tblgeneratecostdetail"));
        second.close();
        assertEquals(1, detailList().errors.size());
        RequestContext.get().setCurrUserId(1L);
        first.close();
        RequestContext.get().setCurrUserId(2L);
        assertTrue(detailList().errors.isEmpty());
    }

    @Test
    void generatingFromTheDetailListFollowsTheStrategy() {
        ListView details = detailList();
        generateFromDetails(details, "2", f1.getPkValue());
        assertEquals(List.of("f1 CC1 ci1 600.00", "f1 CC1 ci2 300.00", "f1 CC2 ci1 400.00"), details());
        // A stale f2 detail with cost center OLD; after the strategy 1 run, details() no longer
        // shows it, so that run replaces f2's earlier details.
        seed(DETAILS, "caltask", task, "salaryfile", f2, "costsetupconst", row("segment1", "OLD"));
        DynamicObject yenRecord = DataStore.query("hsas_calperson", null, null).get(1);
        // f2's record is moved to the adapter's currency JPY, so its amounts show without decimals
        // and are not converted.
        yenRecord.set("currency", allotTask.get("costadapter.currency"));
        DataStore.save(yenRecord);
        // Strategy 3 stops with the error that the task has no eligible files.
        FormView dialog = generateFromDetails(details, "3");
        assertEquals(List.of("核算任务 " + NAME + "：无法生成分摊结构，因为所选任务下没有符合条件的档案。"), dialog.errors);
        FormView progress = generateFromDetails(details, "1");
        assertEquals(List.of("f1 CC1 ci1 600.00", "f1 CC1 ci2 300.00", "f1 CC2 ci1 400.00", "f2 CC2 ci1 1000", "f2 CC2 ci2 300"), details());
        click(progress, "viewrecord");
        ListShowParameter records = (ListShowParameter) details.shown.get(details.shown.size() - 1);
        assertEquals(List.of("pcs_costrecord", 1), List.of(records.getBillFormId(), ((ListView) details.children.get(details.children.size() - 1)).getRows().size()));
        // f1's EUR amounts are converted at 157.123: 300 gives 47137, 600 gives 94274 and 400
        // gives 62849, while f2's JPY 300 and 1000 stay as they are.
        assertEquals(List.of("CC1 ci2 47137", "CC2 ci2 300", "CC1 ci1 94274", "CC2 ci1 62849", "CC2 ci1 1000"), details.cells.stream().map(cells -> String.join(" ",
                (String) cells.get("costsetupconstval"), (String) cells.get("pcs_allotdetailentry.costitem.name"), cells.get("pcs_allotdetailentry.assuamount").toString())).toList());
        // The exchange rate date is the task's pay date 2024-03-10.
        assertEquals(date("2024-03-10"), details.getRows().get(0).getDate("exratedate"));
    }

    @Test
    void billAndDimensionLinksOpenTheirForms() {
        DynamicObject bill = seed("pcs_allotbill", "billstatus", "A");
        DynamicObject billed = seed(DETAILS, "allotbill", bill, "coststru", stru, "costsetupconst", seed("pcs_costsetupconst", "segment1", "CC1"));
        DynamicObject unbilled = seed(DETAILS);
        ListView list = openList(DETAILS);
        // A bill at status A opens in EDIT status; once it is at C it opens in VIEW; a detail
        // without a bill gives the error that the data no longer exists.
        hyperlink(list, "allotbillno", billed.getPkValue());
        bill.set("billstatus", "C");
        DataStore.save(bill);
        hyperlink(list, "allotbillno", billed.getPkValue());
        hyperlink(list, "allotbillno", unbilled.getPkValue());
        assertEquals(List.of(OperationStatus.EDIT, OperationStatus.VIEW), list.shown.stream().map(shown -> ((BaseShowParameter) shown).getStatus()).toList());
        assertEquals(List.of("数据已不存在。"), list.errors);
        // The dimension form is the list's third child; it gets a map from the structure's
        // dimension id to the detail's segment value, here CC1, and its OK button is hidden.
        hyperlink(list, "costsetupconstval", billed.getPkValue());
        FormView dimensions = list.children.get(2);
        JSONObject paramData = dimensions.getFormShowParameter().getCustomParam("paramData");
        String dimensionId = stru.getDynamicObjectCollection("dimensionentry").get(0).getString("costdimension.id");
        assertEquals(Map.of(dimensionId, "CC1"), paramData.get("returnData"));
        assertEquals(false, dimensions.visible.get("btnok"));
    }

    @Test
    void costAdjustmentTakesOneAdjustableRowAndHistoryShowsItsRecords() {
        DynamicObject plain = seed(DETAILS, "adjuststatus", "");
        DynamicObject adjusted = seed(DETAILS, "adjuststatus", "0");
        DynamicObject offset = seed(DETAILS, "adjuststatus", "1");
        // A detail whose parentid is plain's id counts as plain's adjustment record in the
        // history.
        DynamicObject adjustment = seed(DETAILS, "parentid", plain.getLong("id"));
        ListView list = openList(DETAILS);
        // Focusing adds to the selection, so two focused rows trigger the batch error, and the
        // loop clears the selection before focusing each row.
        focus(list, adjusted.getPkValue());
        focus(list, plain.getPkValue());
        operate(list, "donothing_costadjustment");
        assertEquals(List.of("不支持批量操作，请重新选择数据。"), list.errors);
        for (DynamicObject row : List.of(adjusted, offset, plain)) {
            list.getSelectedPks().clear();
            focus(list, row.getPkValue());
            operate(list, "donothing_costadjustment");
        }
        // Adjust status 0 and 1 each give a tip, while the empty status opens pcs_costadjustment
        // on that row.
        assertEquals(List.of("调整状态为“已调整”的数据，不能操作“成本调整”。", "调整状态为“对冲”的数据，不能操作“成本调整”。"), list.tips);
        FormView dialog = list.children.get(0);
        assertEquals(List.of("pcs_costadjustment", plain.getPkValue()), List.of(dialog.getFormShowParameter().getFormId(), dialog.getModel().getDataEntity().getPkValue()));
        operate(list, "donothing_adjustmenthis");
        assertEquals(List.of(plain.getPkValue(), adjustment.getPkValue()),
                ((ListView) list.children.get(1)).getRows().stream().map(DynamicObject::getPkValue).sorted().toList());
        focus(list, offset.getPkValue());
        operate(list, "donothing_adjustmenthis");
        // The offset row has no adjustment records; with no focused row left, the history falls
        // back to the batch error.
        assertEquals("该行数据无调整记录。", list.errors.get(1));
        list.setFocusRow(null, null);
        operate(list, "donothing_adjustmenthis");
        assertEquals("不支持批量操作，请重新选择数据。", list.errors.get(2));
    }

    @Test
    void viewBillsOpensTheBillsOfTheSelectedRows() {
        DynamicObject bill = seed("pcs_allotbill");
        DynamicObject billed = seed(DETAILS, "allotbill", bill, "org", orgA);
        DynamicObject unbilled = seed(DETAILS);
        ListView list = openList(DETAILS);
        focus(list, unbilled.getPkValue());
        operate(list, "donothing_viewallotbill");
        // A row without a bill gives an error; a billed row opens the bill list ordered by
        // createtime descending, limited to the row's org and filtered to match the bill.
        assertEquals(List.of("没有记录生成分配单，无法查看。"), list.errors);
        focus(list, billed.getPkValue());
        operate(list, "donothing_viewallotbill");
        ListShowParameter bills = (ListShowParameter) list.shown.get(0);
        assertEquals(List.of("pcs_allotbill", "createtime desc", List.of(orgA.getString("id"))),
                List.of(bills.getBillFormId(), bills.getListFilterParameter().getOrderBy(), (Object) bills.getCustomParam("orgidList")));
        assertTrue(bills.getListFilterParameter().getQFilters().get(0).test(bill));
    }

    @Test
    void amountsTakeTheirCurrencyPrecisionAndOnlyAdjustableRowsOfferAdjustment() {
        DynamicObject yen = seed("bd_currency", "amtprecision", 0);
        DynamicObject adjustable = seed(DETAILS, "isadjustment", true, "pcs_allotdetailentry",
                rows(row("calamount", new BigDecimal("1234.5"), "calcurrency", yen), row("calamount", new BigDecimal("7"))));
        DynamicObject fixed = seed(DETAILS, "isadjustment", false);
        ListView list = openList(DETAILS);
        assertEquals(List.of("1235", "7.00"), list.cells.subList(0, 2).stream().map(cells -> cells.get("pcs_allotdetailentry.calamount").toString()).toList());
        // Only the row with isadjustment true shows its first operation item.
        assertEquals(List.of(true, false), List.of(list.operationItems.get(adjustable.getPkValue()).get(0).isVisible(),
                list.operationItems.get(fixed.getPkValue()).get(0).isVisible()));
    }

    @Test
    void floatBallTaskFollowsTheCachedDetailProgress() {
        HRBackgroundTaskHelper tasks = HRBackgroundTaskHelper.getInstance();
        // The task id in caltaskids selects the cache key cache_costallotdetail_key_<id>; id 1 has
        // no cached entry.
        tasks.dispatch(CostAllotDetailFloatBallTask.class.getName(), Map.of("caltaskids", "[1]"));
        AppCache.get("pcs").put("cache_costallotdetail_key_2", new CostAllocationProgressInfo(4, 1, 2));
        AppCache.get("pcs").put("cache_costallotdetail_key_3", new CostAllocationProgressInfo(2, 2, 2));
        tasks.dispatch(CostAllotDetailFloatBallTask.class.getName(), Map.of("caltaskids", "[2]"));
        tasks.dispatch(CostAllotDetailFloatBallTask.class.getName(), Map.of("caltaskids", "[3]"));
        HostRunner.awaitBackground();
        // Feedbacks without a description are dropped, and sorting by length puts "25" first: the
        // (4, 1, 2) entry reports 25 and the (2, 2, 2) entry reports 100 with the completed
        // message.
        assertEquals(List.of("25", "100 生成成本分摊明细已完成"), tasks.getFeedbacks().stream().filter(feedback -> feedback.desc() != null)
                .map(feedback -> feedback.progress() + (feedback.progress() < 100 ? "" : " " + feedback.desc())).sorted(Comparator.comparing(String::length)).toList());
    }
}
