/*
 * Builds the cost allotment bills (pcs_allotbill) of an org and a cost adaption from its details
 * not billed yet: all of them (accord "0"), those whose salary period lies in the date range ("1"),
 * those whose pay date does ("2"), or those of the chosen calculation tasks ("3"). The split rule
 * splits them: one bill per combination of the details' values of the rule's dimensions and of the
 * date its period date type reads (salary start, salary end or pay date); the bill's posting org
 * is the value of the rule's org dimension and its posting date that date. Without a rule one bill
 * takes them all. A bill sums its details' amounts in the adaption's currency, and each detail is
 * linked to its bill. Bills are numbered "CAB" and six digits, on from the highest number there is.
 */
package kd.swc.pcs.business.costallot.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * 成本分配单生成服务
 */
public class CostBuildAllotBillService {

    /**
     * 期间日期类型（及入账日期来源）对应的明细日期：1薪资起始日期，2薪资结束日期，3预计支付日期
     */
    private static final Map<String, String> PERIOD_DATE_FIELDS = Map.of("1", "startdate", "2", "enddate", "3", "paydate");

    /**
     * 生成分配单；没有可生成的明细时结果的errorMsg为原因
     *
     * @param params hrorg、costadaptionid、splitbillruleid（0为无规则）、caltaskaccord、startdate、enddate、caltaskidlist
     */
    public Map<String, Object> buildAllotBill(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(2);
        QFilter filter = new QFilter("org.id", "=", params.get("hrorg")).and("costadapter.id", "=", params.get("costadaptionid"))
                .and("allotbill.id", "=", 0L);
        String accord = (String) params.get("caltaskaccord");
        if ("3".equals(accord)) {
            filter.and("caltask.id", "in", params.get("caltaskidlist"));
        } else if ("1".equals(accord) || "2".equals(accord)) {
            filter.and("1".equals(accord) ? "startdate" : "paydate", ">=", params.get("startdate"))
                    .and("1".equals(accord) ? "enddate" : "paydate", "<=", params.get("enddate"));
        }
        DynamicObject[] details = new SWCDataServiceHelper("pcs_allotdetail").query("", new QFilter[] {filter});
        if (details.length == 0) {
            result.put("errorMsg", ResManager.loadKDString("没有可生成分配单的成本分摊明细。", "CostBuildAllotBillService_0", "swc-pcs-business"));
            return result;
        }
        DynamicObject rule = new SWCDataServiceHelper("pcs_splitbillrule").queryOne("", new QFilter[] {new QFilter("id", "=", params.get("splitbillruleid"))});
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject detail : details) {
            List<Object> key = new ArrayList<>(8);
            if (rule != null) {
                rule.getDynamicObjectCollection("costdimensionmul").forEach(dimension -> key.add(getSegment(detail, dimension.getLong("fbasedataid_id"))));
                key.add(detail.getDate(PERIOD_DATE_FIELDS.get(rule.getString("perioddatetype"))));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>(16)).add(detail);
        }
        int lastNumber = Arrays.stream(new SWCDataServiceHelper("pcs_allotbill").query("billno", new QFilter[] {new QFilter("billno", "like", "CAB%")}))
                .map(bill -> bill.getString("billno").substring(3)).filter(number -> number.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(0);
        for (List<DynamicObject> billDetails : groups.values()) {
            DynamicObject first = billDetails.get(0);
            DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_allotbill"));
            bill.set("billno", String.format(Locale.ROOT, "CAB%06d", ++lastNumber));
            bill.set("org", first.get("org"));
            bill.set("costadapter", first.get("costadapter"));
            bill.set("billstatus", "A");
            bill.set("createtime", new Date());
            if (rule != null) {
                bill.set("splitbillrule", rule);
                String postingOrgId = CostSetUpHelper.getIdVal(getSegment(first, rule.getLong("costdimension.id")));
                bill.set("postingorg", postingOrgId.isEmpty() ? null : new SWCDataServiceHelper("bos_org").queryOne("id",
                        new QFilter[] {new QFilter("id", "=", Long.valueOf(postingOrgId))}));
                bill.set("postingdate", first.getDate(PERIOD_DATE_FIELDS.get(rule.getString("postingdatesource"))));
            }
            BigDecimal amountSum = BigDecimal.ZERO;
            for (DynamicObject detail : billDetails) {
                for (DynamicObject entry : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                    amountSum = amountSum.add(entry.getBigDecimal("assuamount"));
                }
            }
            bill.set("amountsum", amountSum);
            new SWCDataServiceHelper("pcs_allotbill").save(new DynamicObject[] {bill});
            for (DynamicObject detail : billDetails) {
                detail.set("allotbill", bill);
                detail.set("allotbillno", bill.getString("billno"));
                detail.set("allotbillstatus", bill.getString("billstatus"));
            }
            new SWCDataServiceHelper("pcs_allotdetail").save(billDetails.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * 明细在该成本维度上的值（成本构造中该维度存储位置的段值），结构没有该维度时为空
     */
    private static String getSegment(DynamicObject detail, long costDimensionId) {
        for (DynamicObject dimension : detail.getDynamicObjectCollection("coststru.dimensionentry")) {
            if (dimension.getLong("costdimension.id") == costDimensionId) {
                return detail.getString("costsetupconst.segment" + dimension.getString("storageset.number"));
            }
        }
        return null;
    }
}
