/*
 * Tests the cost allotment bill list, the dialog that builds bills from allotment details, and the
 * split bill rule form, driving each one through HostRunner calls that open lists and forms, set
 * values, click and operate. Before every test, seedData resets the fixture and seeds two orgs, a
 * two-dimension cost structure, an adapter of orgA whose currency has precision 0, two allot
 * tasks, an audited split rule and four allotment details. Tests then compare stored bills, list
 * rows and cells, visible and enabled flags, and the errors and tips the views collect against
 * fixed values.
 */
package kd.swc.pcs.formplugin.web.costallot;

import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.f7;
import static kd.bos.host.HostRunner.filterF7;
import static kd.bos.host.HostRunner.focus;
import static kd.bos.host.HostRunner.openList;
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

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.host.SystemParams;
import kd.bos.list.IListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.swc.pcs.Fixture;

class CostAllotBillTest {
    private static final String BILLS = "pcs_allotbill";
    private static final String RULE = "pcs_splitbillrule";
    /**
     * Read once when the class loads, from the current request context; the permission calls in
     * the tests are all made for this user.
     */
    private static final long USER = RequestContext.get().getCurrUserId();

    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject adaption;
    private DynamicObject task;
    private DynamicObject rule;
    private DynamicObject[] dimensions;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        orgA = seed("bos_org", "name", "orgA");
        orgB = seed("bos_org", "name", "orgB");
        // The second dimension has value type 1 and takes its values from bos_org, and the seeded
        // rule splits by it; because every detail's segment2 holds orgB's id, generated bills
        // carry orgB as their posting org even though the details belong to orgA.
        dimensions = new DynamicObject[] {seed("lcs_costdimension", "name", "成本中心", "valuetype", "3"),
            seed("lcs_costdimension", "name", "记账组织", "valuetype", "1", "valuesource", row("id", "bos_org"))};
        DynamicObject stru = seed("lcs_coststru", "name", "stru", "dimensionentry", rows(row("storageset", row("number", "1"), "costdimension", dimensions[0]),
                row("storageset", row("number", "2"), "costdimension", dimensions[1])));
        // The adapter's currency has amtprecision 0, which is why the bill list shows a stored
        // 10.6 as 11.
        adaption = seed("lcs_costadaption", "name", "adaption", "coststru", stru, "createorg", orgA,
                "currency", seed("bd_currency", "amtprecision", 0));
        // An adapter of orgB with no split rule; the rule lookups offer only this one because
        // adaption is already used by R1.
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", orgB);
        task = seed("hsas_calpayrolltask", "name", "三月工资", "org", orgA);
        seed("pcs_allottask", "caltask", task, "costadapter", adaption, "hrorg", orgA);
        // An allot task for a second payroll task under orgB, so the creation dialog's task lookup
        // has something to leave out.
        seed("pcs_allottask", "caltask", seed("hsas_calpayrolltask", "name", "B任务"), "costadapter", adaption, "hrorg", orgB);
        // Audited rule R1 on adaption; choosing adaption in the creation dialog fills it in as the
        // split rule.
        rule = seed(RULE, "number", "R1", "costadapter", adaption, "costdimensionmul", rows(row("fbasedataid", dimensions[0]), row("fbasedataid", dimensions[1])),
                "costdimension", dimensions[1], "perioddatetype", "3", "postingdatesource", "3", "status", "C");
        // Each amount becomes one entry, so this detail holds 10050 and 5000 in assuamount; with
        // the 1000 of the next line, March's CC1 sums to 16050, CC2 gives 700, and April's CC1
        // gives 100.
        detail("CC1", "2024-03-10", "100.5", "50");
        detail("CC1", "2024-03-10", "10");
        detail("CC2", "2024-03-10", "7");
        detail("CC1", "2024-04-10", "1");
    }

    /**
     * Seeds one allotment detail of orgA for the given cost center and pay date: segment1 holds
     * the cost center, segment2 holds orgB's id, and the salary file is numbered after the cost
     * center. Each amount adds one entry whose calamount is the amount and whose assuamount is
     * that amount shifted two decimal places, e.g. "100.5" gives 10050.
     */
    private DynamicObject detail(String costCenter, String payDate, String... amounts) {
        DynamicObject detail = seed("pcs_allotdetail", "org", orgA, "costadapter", adaption, "caltask", task, "coststru", adaption.get("coststru"),
                "costsetupconst", seed("pcs_costsetupconst", "segment1", costCenter, "segment2", orgB.getString("id")), "paydate", date(payDate),
                "salaryfile", seed("hsas_salaryfile", "number", costCenter));
        for (String amount : amounts) {
            detail.getDynamicObjectCollection("pcs_allotdetailentry").add(row("calamount", new BigDecimal(amount), "assuamount", new BigDecimal(amount).movePointRight(2),
                    "costitem", row("name", "ci")));
        }
        return DataStore.save(detail);
    }

    /** The creation dialog the bill list's new opens. */
    private static FormView createDialog(ListView list) {
        operate(list, "donothing_createallotbill");
        return list.children.get(list.children.size() - 1);
    }

    /**
     * Lists every stored bill ordered by bill number as "billno postingorg amountsum billstatus",
     * e.g. "CAB000002 orgB 700 A".
     */
    private static List<String> bills() {
        return DataStore.query(BILLS, null, "billno").stream().map(bill -> String.join(" ", bill.getString("billno"), bill.getString("postingorg.name"),
                bill.getString("amountsum"), bill.getString("billstatus"))).toList();
    }

    @Test
    void billListKeepsToPermittedOrgsWithAmountsInTheAdaptersPrecision() {
        // Bill B1 of the permitted orgA is the only row expected; B2 of orgB is filtered out, and
        // the stored 10.6 is shown rounded to the adapter's precision 0.
        DynamicObject bill = seed(BILLS, "billno", "B1", "org", orgA, "costadapter", adaption, "amountsum", new BigDecimal("10.6"));
        seed(BILLS, "billno", "B2", "org", orgB);
        Permissions.setPermOrgs(USER, BILLS, List.of(orgA.getLong("id")));
        ListView list = openList(BILLS);
        assertEquals(List.of(bill.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(new BigDecimal("11"), list.cells.get(0).get("amountsum"));
        assertEquals(List.of("adaption"), names(filterF7(list, "costadapter.name")));
    }

    @Test
    void financeSwitchAndTargetSystemDecideSubmitAndTheFinanceStatusColumns() {
        List<List<String>> shown = new ArrayList<>();
        // Each pair is the finance switch and the target system: with the switch off, submit is
        // hidden and no fin columns appear; with target 2 only financingstatus appears; with
        // target 1 finaccountstatus appears as well, in both the list columns and both filter
        // panels.
        for (String[] params : new String[][] {{"false", "1"}, {"true", "2"}, {"true", "1"}}) {
            SystemParams.set("SWC_PCS_ISOPENFINANCE", params[0]);
            SystemParams.set("SWC_PCS_COSTBILLTARGETSYSTEM", params[1]);
            ListView list = openList(BILLS);
            shown.add(List.of(list.visible.get("submit").toString(),
                    String.join(",", list.columns.stream().map(IListColumn::getListFieldKey).filter(key -> key.startsWith("fin")).toList()),
                    String.join(",", list.filterColumns.get("common").stream().map(FilterColumn::getFieldName).filter(key -> key.startsWith("fin")).toList()),
                    String.join(",", list.filterColumns.get("scheme").stream().map(FilterColumn::getFieldName).filter(key -> key.startsWith("fin")).toList())));
        }
        assertEquals(List.of(List.of("false", "", "", ""), List.of("true", "financingstatus", "financingstatus", "financingstatus"),
                List.of("true", "financingstatus,finaccountstatus", "financingstatus,finaccountstatus", "financingstatus,finaccountstatus")), shown);
    }

    @Test
    void newTakesTheOrgOfTheFilterElseThePermittedOne() {
        // The org comes first from the request context, then from the permitted orgs once those
        // are limited to orgB, and finally from the list's org filter, which wins over the
        // permissions.
        RequestContext.get().setOrgId(orgA.getLong("id"));
        ListView list = openList(BILLS);
        assertEquals(orgA.getPkValue(), createDialog(list).getModel().getDataEntity().getDynamicObject("org").getPkValue());
        Permissions.setPermOrgs(USER, BILLS, List.of(orgB.getLong("id")));
        assertEquals(orgB.getPkValue(), createDialog(list).getModel().getDataEntity().getDynamicObject("org").getPkValue());
        HostRunner.search(list, "org.id", List.of(orgA.getString("id")));
        assertEquals(orgA.getPkValue(), createDialog(list).getModel().getDataEntity().getDynamicObject("org").getPkValue());
    }

    @Test
    void submitIsFollowedByAuditAndUnsubmitRefreshes() {
        DynamicObject bill = seed(BILLS, "billno", "B1", "billstatus", "A");
        DynamicObject other = seed(BILLS, "billno", "B2", "billstatus", "A");
        ListView list = openList(BILLS);
        // Only B1 is focused, so after submit and the unsubmit operation B1 ends at status C while
        // B2 stays at A, and the only list operation recorded is a refresh.
        focus(list, bill.getPkValue());
        operate(list, "submit");
        operate(list, "donothing_unsubmit");
        assertEquals(List.of("C", "A"), List.of(DataStore.load(BILLS, bill.getPkValue()).getString("billstatus"),
                DataStore.load(BILLS, other.getPkValue()).getString("billstatus")));
        assertEquals(List.of("refresh"), list.operations);
    }

    @Test
    void viewDetailsOpensTheDetailsOfTheSelectedBills() {
        // A bill built from orgA and adaption with no accord set becomes CAB000001, and its
        // details are the three whose salary file number is CC1.
        FormView dialog = createDialog(openList(BILLS));
        setValue(dialog, "org", orgA.getPkValue());
        setValue(dialog, "costadaption", adaption.getPkValue());
        click(dialog, "btnok");
        ListView list = openList(BILLS);
        focus(list, list.getRows().get(0).getPkValue());
        operate(list, "donothing_checkallotdetail");
        ListView details = (ListView) list.children.get(0);
        assertEquals(List.of("CAB000001"), details.getFormShowParameter().getCustomParam("allotBillNo"));
        assertEquals(List.of("CC1", "CC1", "CC1"), details.getRows().stream().map(row -> row.getString("salaryfile.number")).toList());
    }

    @Test
    void exportWritesTheListedBillsWithTheirDetails() throws IOException {
        DynamicObject bill = seed(BILLS, "billno", "B1", "org", orgA, "amountsum", new BigDecimal("7"), "billstatus", "A");
        // The third seeded detail is the CC2 one with the single amount 7; linking it to B1 makes
        // it the row on the export's second sheet.
        DynamicObject detail = DataStore.query("pcs_allotdetail", null, null).get(2);
        detail.set("allotbill", bill);
        detail.set("allotbillno", "B1");
        DataStore.save(detail);
        ListView list = openList(BILLS);
        operate(list, "donothing_export");
        FormView progress = list.children.get(0);
        // Two progress ticks come before the export's file path is read from the second element of
        // the progress form's first client action.
        tick(progress, "progressbarap");
        tick(progress, "progressbarap");
        try (XSSFWorkbook workbook = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream((String) progress.clientActions.get(0)[1]))) {
            assertEquals(List.of("单据编号", "组织", "人力成本维度方案", "金额合计", "单据状态"), cells(workbook.getSheetAt(0).getRow(0)));
            // B1 has no adapter, so the adapter column is empty.
            assertEquals(List.of("B1", "orgA", "", "7", "A"), cells(workbook.getSheetAt(0).getRow(1)));
            assertEquals(List.of("B1", "CC2", "ci", "7"), cells(workbook.getSheetAt(1).getRow(1)));
        }
    }

    @Test
    void searchedFiltersAndPassedBillNumbersAndOrgsBecomeDefaults() {
        seed(BILLS, "billno", "B1", "org", orgA, "costadapter", adaption);
        seed(BILLS, "billno", "B2", "org", orgB, "costadapter", adaption);
        seed(BILLS, "billno", "B3", "org", orgB);
        ListView list = openList(BILLS);
        // Searching by adapter id keeps B1 and B2 and drops B3, which has no adapter.
        HostRunner.search(list, "costadapter.id", List.of(adaption.getString("id")));
        assertEquals(List.of("B1", "B2"), list.getRows().stream().map(row -> row.getString("billno")).sorted().toList());
        // Opening with bill numbers B1 and B3 and org list orgB leaves only B3, since B1 belongs
        // to orgA.
        assertEquals(List.of("B3"), openList(BILLS, "allotBillNo", List.of("B1", "B3"), "orgidList", List.of(orgB.getString("id")))
                .getRows().stream().map(row -> row.getString("billno")).toList());
    }

    @Test
    void creationDialogOpensUnderAParentAndItsFieldsFollowEachOther() {
        // Opened without a parent list, the creation form closes at once.
        assertTrue(HostRunner.open("pcs_allotbillcreate").isClosed());
        FormView dialog = createDialog(openList(BILLS));
        assertEquals(List.of(false, date("1900-01-01")), List.of(dialog.visible.get("caltask"), dialog.getModel().getValue("startdate")));
        // Accord 3 shows the task field and hides the date range; accord 2 does the reverse.
        setValue(dialog, "caltaskaccord", "3");
        assertEquals(List.of(true, false), List.of(dialog.visible.get("caltask"), dialog.visible.get("daterangefield")));
        setValue(dialog, "caltaskaccord", "2");
        assertEquals(List.of(false, true), List.of(dialog.visible.get("caltask"), dialog.visible.get("daterangefield")));
        setValue(dialog, "costadaption", adaption.getPkValue());
        assertEquals(rule.getPkValue(), dialog.getModel().getDataEntity().getDynamicObject("splitbillrule").getPkValue());
        // Changing the org clears the adapter and with it the split rule filled in from it.
        setValue(dialog, "org", orgB.getPkValue());
        assertNull(dialog.getModel().getValue("costadaption"));
        assertNull(dialog.getModel().getValue("splitbillrule"));
    }

    @Test
    void creationLookupsFollowPermissionOrgAndAdaption() {
        FormView dialog = createDialog(openList(BILLS));
        Permissions.setPermOrgs(USER, BILLS, List.of(orgA.getLong("id")));
        // The org lookup offers only the permitted orgA, while the adapter and task lookups are
        // cancelled with a tip until an org and then an adapter are chosen.
        assertEquals(List.of("orgA"), names(f7(dialog, "org").getRows()));
        assertTrue(f7(dialog, "costadaption").isCancelled());
        assertTrue(f7(dialog, "caltask").isCancelled());
        assertEquals(List.of("请先选择“算发薪管理组织”。", "请先选择“人力成本维度方案”。"), dialog.tips);
        setValue(dialog, "org", orgA.getPkValue());
        assertEquals(List.of("adaption"), names(f7(dialog, "costadaption").getRows()));
        setValue(dialog, "costadaption", adaption.getPkValue());
        // Only the task whose allot task belongs to orgA and adaption is offered; B任务's allot task
        // is under orgB.
        assertEquals(List.of("三月工资"), names(f7(dialog, "caltask").getRows()));
    }

    @Test
    void okBuildsBillsBySplitRuleAndAccordOrSaysWhatIsMissing() {
        // The denial makes the first OK fail with the permission error; after clearing it, an
        // empty org and then a missing adapter each give a tip.
        Permissions.deny(USER, BILLS, "220CQT8O4HUV");
        ListView list = openList(BILLS);
        FormView dialog = createDialog(list);
        click(dialog, "btnok");
        Permissions.clear();
        setValue(dialog, "org", null);
        click(dialog, "btnok");
        setValue(dialog, "org", orgA.getPkValue());
        click(dialog, "btnok");
        assertEquals(List.of("没有操作权限。"), dialog.errors);
        assertEquals(List.of("请先选择“算发薪管理组织”。", "请先选择“人力成本维度方案”。"), dialog.tips);
        setValue(dialog, "costadaption", adaption.getPkValue());
        setValue(dialog, "caltaskaccord", "2");
        setValue(dialog, "enddate", date("2024-03-31"));
        click(dialog, "btnok");
        // With accord 2 and an end date of 2024-03-31 the April detail is left out, and the split
        // by cost center gives 10050+5000+1000=16050 for CC1 and 700 for CC2.
        assertEquals(List.of("CAB000001 orgB 16050 A", "CAB000002 orgB 700 A"), bills());
        assertEquals(List.of("生成成功。"), list.successes);
        assertEquals(2, list.getRows().size());
        assertTrue(dialog.isClosed());
        dialog = createDialog(list);
        setValue(dialog, "org", orgA.getPkValue());
        setValue(dialog, "costadaption", adaption.getPkValue());
        setValue(dialog, "caltaskaccord", "3");
        // A fresh payroll task with no details yields the error that there are no details to build
        // a bill from.
        setValue(dialog, "caltask", new Object[] {seed("hsas_calpayrolltask").getPkValue()});
        click(dialog, "btnok");
        assertEquals(List.of("没有可生成分配单的成本分摊明细。"), dialog.errors);
        DataStore.delete(BILLS, DataStore.query(BILLS, null, "billno").get(0).getPkValue());
        setValue(dialog, "caltaskaccord", "0");
        click(dialog, "btnok");
        // After CAB000001 is deleted, accord 0 builds a bill of 100 from the April detail, and
        // numbering continues at CAB000003 instead of reusing 1.
        assertEquals(List.of("CAB000002 orgB 700 A", "CAB000003 orgB 100 A"), bills());
    }

    @Test
    void splitRuleLookupsOfferFreeAdaptersAndTheStructuresDimensions() {
        FormView edit = HostRunner.open(RULE);
        // A new rule's adapter lookup offers only the adapter without a rule, and the dimension
        // lookup is cancelled until an adapter is chosen.
        assertEquals(List.of("ofOrgB"), names(f7(edit, "costadapter").getRows()));
        assertTrue(f7(edit, "costdimensionmul").isCancelled());
        assertEquals(List.of("请先选择“人力成本维度方案”。"), edit.tips);
        edit = HostRunner.open(RULE, rule.getPkValue());
        assertEquals(List.of("成本中心", "记账组织"), names(f7(edit, "costdimensionmul").getRows()));
        // The single-dimension lookup offers only the org-valued dimension 记账组织; once the
        // multi-select holds only 成本中心, it offers nothing.
        assertEquals(List.of("记账组织"), names(f7(edit, "costdimension").getRows()));
        setValue(edit, "costdimensionmul", new Object[] {dimensions[0].getPkValue()});
        assertTrue(f7(edit, "costdimension").getRows().isEmpty());
    }

    @Test
    void splitRuleChangesClearWhatDependsOnThem() {
        FormView edit = HostRunner.open(RULE, rule.getPkValue());
        // Narrowing the multi-select clears the chosen dimension, and emptying it disables that
        // field.
        setValue(edit, "costdimensionmul", new Object[] {dimensions[0].getPkValue()});
        assertNull(edit.getModel().getValue("costdimension"));
        setValue(edit, "costdimensionmul", null);
        assertEquals(false, edit.enabled.get("costdimension"));
        // Period type 2 leaves one posting date source option, 薪资结束日期 with value 2, enables the
        // field and clears its old value 3.
        setValue(edit, "perioddatetype", "2");
        List<String> options = ((ComboEdit) edit.getControl("postingdatesource")).getComboItems().stream()
                .map(item -> item.getCaption() + ":" + item.getValue()).toList();
        assertEquals(List.of(List.of("薪资结束日期:2"), true), List.of(options, edit.enabled.get("postingdatesource")));
        assertNull(edit.getModel().getValue("postingdatesource"));
        setValue(edit, "org", orgB.getPkValue());
        assertNull(edit.getModel().getValue("costadapter"));
        // A new rule starts with both dependent fields disabled.
        assertEquals(List.of(false, false), List.of(HostRunner.open(RULE).enabled.get("costdimension"), HostRunner.open(RULE).enabled.get("postingdatesource")));
    }

    @Test
    void auditedRuleHasNumberAndAdapterLocked() {
        DynamicObject draft = seed(RULE, "number", "R2", "status", "A");
        FormView edit = HostRunner.open(RULE, draft.getPkValue());
        // On the draft, number has no enabled flag set at all; after audit, number and adapter are
        // both disabled.
        assertNull(edit.enabled.get("number"));
        operate(edit, "audit");
        assertEquals(List.of(false, false), List.of(HostRunner.open(RULE, draft.getPkValue()).enabled.get("number"),
                HostRunner.open(RULE, draft.getPkValue()).enabled.get("costadapter")));
    }

    @Test
    void ruleListNarrowsTheAdapterLookup() {
        Permissions.setPermOrgs(USER, RULE, List.of(orgB.getLong("id")));
        // With orgB as the only permitted org, the rule list's adapter filter offers only orgB's
        // adapter.
        assertEquals(List.of("ofOrgB"), names(filterF7(openList(RULE), "costadapter.name")));
    }
}
