/*
 * The data provider the cost allotment bill list installs: it reads the bills the list's filters
 * select, as the list's default provider does.
 */
package kd.swc.pcs.formplugin.web.costallot;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 成本分配单列表数据
 */
public class CostAllotBillProvider extends ListDataProvider {
}
