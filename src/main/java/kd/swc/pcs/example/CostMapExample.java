/*
 * The start: seeds an HR org, a payroll group, two salary items and a cost item in the stand-in
 * store, fills and saves a payroll-group cost mapping through its edit form, then prints the rows
 * of the mapping list, all through the host runner.
 */
package kd.swc.pcs.example;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class CostMapExample {

    private CostMapExample() {
    }

    public static void main(String[] args) {
        DataStore.seed("pcs_costmapobj", "number", "hsas_payrollgrp", "name", "薪资核算组");
        DynamicObject country = DataStore.seed("bd_country", "name", "中国");
        DynamicObject org = DataStore.seed("bos_org", "name", "华东算发薪中心");
        DynamicObject group = DataStore.seed("hsas_payrollgrp", "name", "月薪核算组", "org", org, "country", country,
                "firstbsed", new Date());
        DynamicObject baseSalary = DataStore.seed("hsbs_salaryitem", "name", "基本工资", "datatype", 1020L,
                "areatype", "2", "country", country);
        DataStore.seed("hsbs_salaryitem", "name", "绩效奖金", "datatype", 1020L, "areatype", "1");
        DynamicObject costItem = DataStore.seed("pcs_costitem", "name", "工资成本", "areatype", "2", "country", country);

        FormView edit = HostRunner.open("pcs_costpayrollgroupmap");
        HostRunner.f7(edit, "hrorg").select(org.getPkValue());
        HostRunner.f7(edit, "source").select(group.getPkValue());
        HostRunner.f7(edit, "salaryitem").select(baseSalary.getPkValue());
        HostRunner.f7(edit, "costitem").select(costItem.getPkValue());
        HostRunner.setValue(edit, "bsed", new Date());
        System.out.println("save: " + (HostRunner.operate(edit, "save").isSuccess() ? "ok" : "failed") + edit.tips);

        ListView list = HostRunner.openList("pcs_costpayrollgroupmap");
        System.out.println(list.getFormShowParameter().getCaption() + ": " + list.getRows().size() + " row(s)");
        for (DynamicObject row : list.getRows()) {
            System.out.println("  " + row.getString("hrorg.name") + " | " + row.getString("source.name") + " | "
                    + row.getString("salaryitem.name") + " -> " + row.getString("costitem.name"));
        }
    }
}
