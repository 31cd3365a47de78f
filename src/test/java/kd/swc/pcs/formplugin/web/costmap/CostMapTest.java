/*
 * Exercises the two forms that map salary items to cost items, one at the payroll management org
 * level (CAL) and one at the payroll group level (GROUP), together with their lists. seedData
 * creates one map object per form and two orgs. It adds a group in the first org with country CN
 * and a first effective date, salary items of data type 1020 with and without a country plus one
 * of type 1010, and cost items for both area types. filled gives each form a complete, valid set
 * of values. The tests check defaults, version locks, lookup filters and tips, confirmations
 * before dependent fields are cleared, the effective-date check on save, list filtering and data
 * rules.
 */
package kd.swc.pcs.formplugin.web.costmap;

import static kd.swc.pcs.Fixture.date;
import static kd.swc.pcs.Fixture.fill;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.DataStore;
import kd.bos.host.F7;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.Fixture;

class CostMapTest {
    /**
     * Form ids of the org-level and group-level mapping forms, used by filled, by the lists and by
     * the seeded mapping records.
     */
    private static final String CAL = "pcs_costpayrollcalmap";
    private static final String GROUP = "pcs_costpayrollgroupmap";

    /**
     * Map objects whose numbers name the salary item and payroll group entities; each new record
     * gets one, and the lists filter on it.
     */
    private DynamicObject calMapObj;
    private DynamicObject groupMapObj;
    private DynamicObject org;
    private DynamicObject otherOrg;
    private DynamicObject group;
    private DynamicObject itemCn;
    private DynamicObject itemGlobal;
    private DynamicObject itemUs;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        calMapObj = seed("pcs_costmapobj", "number", "hsbs_salaryitem");
        groupMapObj = seed("pcs_costmapobj", "number", "hsas_payrollgrp");
        DynamicObject cn = seed("bd_country", "name", "CN");
        DynamicObject us = seed("bd_country", "name", "US");
        org = seed("bos_org", "name", "org");
        otherOrg = seed("bos_org", "name", "otherOrg");
        group = seed("hsas_payrollgrp", "name", "group", "org", org, "country", cn, "firstbsed", date("2024-03-01"));
        seed("hsas_payrollgrp", "name", "otherGroup", "org", otherOrg, "country", cn);
        // Area type 2 items carry a country and area type 1 items have none; itemText differs from
        // itemGlobal only in its data type, 1010.
        itemCn = seed("hsbs_salaryitem", "name", "itemCn", "datatype", 1020L, "areatype", "2", "country", cn);
        itemGlobal = seed("hsbs_salaryitem", "name", "itemGlobal", "datatype", 1020L, "areatype", "1");
        itemUs = seed("hsbs_salaryitem", "name", "itemUs", "datatype", 1020L, "areatype", "2", "country", us);
        seed("hsbs_salaryitem", "name", "itemText", "datatype", 1010L, "areatype", "1");
        seed("pcs_costitem", "name", "costGlobal", "areatype", "1");
        seed("pcs_costitem", "name", "costCn", "areatype", "2", "country", cn);
        seed("pcs_costitem", "name", "costUs", "areatype", "2", "country", us);
    }

    /**
     * First cost item with exactly that name; the seeded names are distinct, so it is the one
     * seedData created.
     */
    private DynamicObject costItem(String name) {
        return DataStore.query("pcs_costitem", List.of(new QFilter("name", "=", name)), null).get(0);
    }

    /**
     * Both forms get org, itemCn and costCn. The group form also gets the CN group and an
     * effective date equal to the group's first date, which the save check accepts.
     */
    private FormView filled(String formId) {
        return "pcs_costpayrollcalmap".equals(formId)
                ? fill(CAL, "hrorg", org.getPkValue(), "salaryitem", itemCn.getPkValue(), "costitem", costItem("costCn"))
                : fill(GROUP, "hrorg", org.getPkValue(), "source", group.getPkValue(), "salaryitem", itemCn.getPkValue(),
                        "costitem", costItem("costCn"), "bsed", date("2024-03-01"));
    }

    @Test
    void newRecordGetsMapObjectAndSavedRecordShowsSalaryItemInCaption() {
        // A new record's map object follows the form it is opened in.
        assertEquals(calMapObj.getPkValue(), HostRunner.open(CAL).getModel().getDataEntity().get("mapobj.id"));
        assertEquals(groupMapObj.getPkValue(), HostRunner.open(GROUP).getModel().getDataEntity().get("mapobj.id"));
        for (String formId : new String[] {CAL, GROUP}) {
            FormView view = filled(formId);
            HostRunner.operate(view, "save");
            FormView reopened = HostRunner.open(formId, view.getModel().getDataEntity().getPkValue());
            assertTrue(reopened.getFormShowParameter().getCaption().endsWith(" - itemCn"), formId);
            // A saved current version leaves the salary item editable; its name shows only in the
            // caption.
            assertNull(reopened.enabled.get("salaryitem"));
        }
    }

    @Test
    void historyVersionLocksKeyFieldsAndHidesRevise() {
        // A record seeded with iscurrentversion false opens as a history version.
        DynamicObject calVersion = seed(CAL, "hrorg", org, "salaryitem", itemCn, "iscurrentversion", false);
        FormView cal = HostRunner.open(CAL, calVersion.getPkValue());
        assertEquals(Map.of("salaryitem", false, "hrorg", false), cal.enabled);
        assertEquals(Map.of("bar_revise", false), cal.visible);
        DynamicObject groupVersion = seed(GROUP, "hrorg", org, "source", group, "iscurrentversion", false);
        FormView groupView = HostRunner.open(GROUP, groupVersion.getPkValue());
        // The group form also locks its source group, and on both forms the revise button is
        // hidden.
        assertEquals(Map.of("salaryitem", false, "hrorg", false, "source", false), groupView.enabled);
        assertEquals(Map.of("bar_revise", false), groupView.visible);
    }

    @Test
    void changingSalaryItemClearsCostItem() {
        for (String formId : new String[] {CAL, GROUP}) {
            FormView view = filled(formId);
            HostRunner.setValue(view, "salaryitem", itemGlobal.getPkValue());
            // On either form, the cost item chosen for the old salary item is cleared.
            assertNull(view.getModel().getValue("costitem"), formId);
            assertEquals("itemGlobal", view.getModel().getDataEntity().getString("salaryitem.name"));
        }
    }

    @Test
    void calSalaryItemLookupNeedsOrgAndOffersUnmappedItemsOfDataType1020() {
        F7 withoutOrg = HostRunner.f7(HostRunner.open(CAL), "salaryitem");
        // Without an org the lookup is cancelled and a tip is shown instead.
        assertTrue(withoutOrg.isCancelled());
        assertEquals(List.of("请先选择“算发薪管理组织”。"), withoutOrg.getView().tips);

        // itemCn and itemGlobal become mapped for org on CAL. itemUs is mapped only for otherOrg
        // or under the group map object, so it stays free. itemText never shows because of its
        // data type.
        DynamicObject edited = seed(CAL, "hrorg", org, "salaryitem", itemCn, "mapobj", calMapObj);
        seed(CAL, "hrorg", org, "salaryitem", itemGlobal, "mapobj", calMapObj);
        seed(CAL, "hrorg", otherOrg, "salaryitem", itemUs, "mapobj", calMapObj);
        seed(GROUP, "hrorg", org, "salaryitem", itemUs, "mapobj", groupMapObj);
        assertEquals(List.of("itemUs"), names(HostRunner.f7(fill(CAL, "hrorg", org.getPkValue()), "salaryitem").getRows()));
        // Reopening the record that maps itemCn offers its own item again beside the unmapped
        // ones.
        assertEquals(List.of("itemCn", "itemUs"), names(HostRunner.f7(HostRunner.open(CAL, edited.getPkValue()), "salaryitem").getRows()));
    }

    @Test
    void costItemLookupNeedsSalaryItemAndFollowsItsAreaType() {
        // Each form asks for its prerequisites in order; the group form needs the source group
        // before the salary item.
        F7 calWithoutItem = HostRunner.f7(fill(CAL, "hrorg", org.getPkValue()), "costitem");
        assertTrue(calWithoutItem.isCancelled());
        assertEquals(List.of("请先选择“薪酬项目”。"), calWithoutItem.getView().tips);
        F7 groupWithoutSource = HostRunner.f7(fill(GROUP, "hrorg", org.getPkValue()), "costitem");
        assertEquals(List.of("请先选择“薪资核算组”。"), groupWithoutSource.getView().tips);
        F7 groupWithoutItem = HostRunner.f7(fill(GROUP, "hrorg", org.getPkValue(), "source", group.getPkValue()), "costitem");
        assertEquals(List.of("请先选择“薪酬项目”。"), groupWithoutItem.getView().tips);

        for (String formId : new String[] {CAL, GROUP}) {
            FormView view = filled(formId);
            // itemCn (area 2, CN) offers only costCn, and after switching to itemGlobal (area 1)
            // only costGlobal is offered. Cost items thus follow the salary item's area type and,
            // for area 2, its country.
            assertEquals(List.of("costCn"), names(HostRunner.f7(view, "costitem").getRows()), formId);
            HostRunner.setValue(view, "salaryitem", itemGlobal.getPkValue());
            assertEquals(List.of("costGlobal"), names(HostRunner.f7(view, "costitem").getRows()), formId);
        }
    }

    @Test
    void operationRefreshesParentListAndChangeLocksKeyFields() {
        for (String formId : new String[] {CAL, GROUP}) {
            ListView list = HostRunner.openList(formId);
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId(formId);
            // The edit page is opened with the list as its parent, so its operations can refresh
            // that list.
            FormView edit = HostRunner.open(parameter, list);
            HostRunner.setValue(edit, "hrorg", org.getPkValue());
            assertEquals(0, list.getRows().size());
            HostRunner.operate(edit, "save");
            // Save refreshes the parent list from 0 to 1 row.
            assertEquals(1, list.getRows().size(), formId);
            HostRunner.operate(edit, "change");
            assertEquals(false, edit.enabled.get("salaryitem"));
            assertEquals(false, edit.enabled.get("hrorg"));
            // change locks salaryitem and hrorg on both forms, and source only on the group form;
            // CAL records no state for source at all.
            assertEquals(GROUP.equals(formId) ? false : null, edit.enabled.get("source"));
        }
    }

    @Test
    void pickedValueWithFilledDependantsIsConfirmedBeforeItApplies() {
        FormView view = filled(CAL);
        F7 lookup = HostRunner.f7(view, "salaryitem");
        // The close callback sends the lookup's result to the first plugin under callback id
        // salaryitem.
        lookup.getEvent().getFormShowParameter().setCloseCallBack(new CloseCallBack(view.getPlugins().get(0), "salaryitem"));
        lookup.select(itemUs.getPkValue());
        // costitem is already filled, so picking itemUs only raises a confirmation and the old
        // item stays.
        assertEquals("itemCn", view.getModel().getDataEntity().getString("salaryitem.name"));
        assertEquals("salaryitem", view.confirms.get(0).listener().getCallBackId());
        HostRunner.answer(view, MessageBoxResult.No);
        assertEquals("itemCn", view.getModel().getDataEntity().getString("salaryitem.name"));
        // Answering Yes applies the picked item and clears the cost item that depended on the old
        // one.
        HostRunner.answer(view, MessageBoxResult.Yes);
        assertEquals("itemUs", view.getModel().getDataEntity().getString("salaryitem.name"));
        assertNull(view.getModel().getValue("costitem"));
    }

    @Test
    void groupLookupNeedsOrgListsItsGroupsAndAChangeOfGroupIsConfirmed() {
        F7 withoutOrg = HostRunner.f7(HostRunner.open(GROUP), "source");
        assertTrue(withoutOrg.isCancelled());
        assertEquals(List.of("请先填写“算发薪管理组织”。"), withoutOrg.getView().tips);

        FormView view = fill(GROUP, "hrorg", org.getPkValue());
        F7 groups = HostRunner.f7(view, "source");
        // otherGroup belongs to otherOrg, so only group is listed.
        assertEquals(List.of("group"), names(groups.getRows()));
        groups.select(group.getPkValue());
        assertEquals("group", view.getModel().getDataEntity().getString("source.name"));
        // With no salary item or cost item filled, the group applies at once with no confirmation.
        assertTrue(view.confirms.isEmpty());

        FormView filled = filled(GROUP);
        DynamicObject secondGroup = seed("hsas_payrollgrp", "name", "second", "org", org);
        HostRunner.f7(filled, "source").select(secondGroup.getPkValue());
        assertEquals("group", filled.getModel().getDataEntity().getString("source.name"));
        HostRunner.answer(filled, MessageBoxResult.Yes);
        assertEquals("second", filled.getModel().getDataEntity().getString("source.name"));
        assertNull(filled.getModel().getValue("salaryitem"));
        assertNull(filled.getModel().getValue("costitem"));
    }

    @Test
    void changingGroupResetsSalaryItemAndCostItem() {
        FormView view = filled(GROUP);
        // Setting the group directly, without the lookup, clears both dependants and asks nothing.
        HostRunner.setValue(view, "source", seed("hsas_payrollgrp", "name", "second", "org", org).getPkValue());
        assertNull(view.getModel().getValue("salaryitem"));
        assertNull(view.getModel().getValue("costitem"));
    }

    @Test
    void groupSalaryItemLookupNeedsOrgAndGroupAndOffersCountryAndGlobalItemsNotMapped() {
        assertEquals(List.of("请先选择“算发薪管理组织”。"), HostRunner.f7(HostRunner.open(GROUP), "salaryitem").getView().tips);
        F7 withoutGroup = HostRunner.f7(fill(GROUP, "hrorg", org.getPkValue()), "salaryitem");
        assertTrue(withoutGroup.isCancelled());
        assertEquals(List.of("请先选择“薪资核算组”。"), withoutGroup.getView().tips);

        FormView view = fill(GROUP, "hrorg", org.getPkValue(), "source", group.getPkValue());
        // The group's country is CN, so itemCn and itemGlobal are offered, while itemUs (US) and
        // itemText (type 1010) are not. Each item then mapped for this org and group drops out
        // until none is left.
        assertEquals(List.of("itemCn", "itemGlobal"), names(HostRunner.f7(view, "salaryitem").getRows()));
        seed(GROUP, "hrorg", org, "source", group, "salaryitem", itemGlobal, "mapobj", groupMapObj);
        assertEquals(List.of("itemCn"), names(HostRunner.f7(view, "salaryitem").getRows()));
        seed(GROUP, "hrorg", org, "source", group, "salaryitem", itemCn, "mapobj", groupMapObj);
        assertEquals(List.of(), names(HostRunner.f7(view, "salaryitem").getRows()));
    }

    @Test
    void effectiveDateBeforeTheGroupsFirstDateIsRefused() {
        FormView view = filled(GROUP);
        // One day before the group's first effective date.
        HostRunner.setValue(view, "bsed", date("2024-02-29"));
        // The refused save returns null and stores nothing; the same date as the group's first
        // date is then accepted.
        assertNull(HostRunner.operate(view, "save"));
        assertEquals(List.of("生效日期应晚于或等于薪资核算组的最早生效日期。"), view.tips);
        assertTrue(DataStore.query(GROUP, null, null).isEmpty());
        HostRunner.setValue(view, "bsed", date("2024-03-01"));
        assertTrue(HostRunner.operate(view, "save").isSuccess());
        assertEquals(1, DataStore.query(GROUP, null, null).size());
    }

    @Test
    void listsShowTheirMapObjectsRecordsAndTheHistoryCaption() {
        seed(CAL, "hrorg", org, "salaryitem", itemCn, "mapobj", calMapObj);
        // Each entity gets records under both map objects, and each list shows only the rows
        // carrying its own map object.
        seed(CAL, "hrorg", org, "salaryitem", itemUs, "mapobj", groupMapObj);
        seed(GROUP, "hrorg", org, "salaryitem", itemGlobal, "mapobj", groupMapObj);
        seed(GROUP, "hrorg", org, "salaryitem", itemUs, "mapobj", calMapObj);
        ListView cal = HostRunner.openList(CAL);
        assertEquals(List.of("itemCn"), cal.getRows().stream().map(row -> row.getString("salaryitem.name")).toList());
        ListView group = HostRunner.openList(GROUP);
        assertEquals(List.of("itemGlobal"), group.getRows().stream().map(row -> row.getString("salaryitem.name")).toList());
        assertEquals("算发薪管理组织层映射", cal.getFormShowParameter().getCaption());
        // Passing versionListPage as hisPage switches the list caption to the history-version one.
        assertEquals("算发薪管理组织层映射历史版本",
                HostRunner.openList(CAL, "hisPage", "versionListPage").getFormShowParameter().getCaption());
        assertEquals("薪资核算组层映射历史版本",
                HostRunner.openList(GROUP, "hisPage", "versionListPage").getFormShowParameter().getCaption());
    }

    @Test
    void filterPanelLookupsFollowTheUsersDataRules() {
        long user = RequestContext.get().getCurrUserId();
        for (String formId : new String[] {CAL, GROUP}) {
            ListView list = HostRunner.openList(formId);
            // Without rules the filter lookup offers all four salary items, the type 1010 item
            // included.
            assertEquals(4, HostRunner.filterF7(list, "salaryitem.name").size());
            // Data rules are set per user, form and field: salary items are limited to area type 1
            // and cost items to country US.
            Permissions.setDataRule(user, formId, "salaryitem", new QFilter("areatype", "=", "1"));
            Permissions.setDataRule(user, formId, "costitem", new QFilter("country.name", "=", "US"));
            assertEquals(List.of("itemGlobal", "itemText"), names(HostRunner.filterF7(list, "salaryitem.id")));
            assertEquals(List.of("costUs"), names(HostRunner.filterF7(list, "costitem.name")));
        }
    }
}
