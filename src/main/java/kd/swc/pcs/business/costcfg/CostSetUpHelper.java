/*
 * Reads for the cost set-up forms and the calculation chain: users, the parts of a stored cost
 * segment value and its display value, the set-up results and their constants, the salary files
 * and calculation records of a task, the cost settings of an adaption (current, or the versions
 * effective on a day), the columns of the chain's grids, and the saving of a customised result
 * with its history.
 */
package kd.swc.pcs.business.costcfg;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本核算设置帮助类
 */
public class CostSetUpHelper {

    /**
     * 成本设置单据：档案项目、档案、员工、岗位、组织、薪酬项目
     */
    public static final List<String> COST_CFG_FORMS = List.of("pcs_costsalaryitemcfg", "pcs_costsalaryfilecfg", "pcs_costempcfg",
            "pcs_costpostcfg", "pcs_costdeptcfg", "pcs_costitemcfg");

    /**
     * 用户（bos_user），含姓名和工号；不存在时为null
     */
    public static DynamicObject getUserDyById(Long userId) {
        // Only the name and number fields are selected for the user.
        return new SWCDataServiceHelper("bos_user").queryOne("name,number", new QFilter[] {new QFilter("id", "=", userId)});
    }

    /**
     * 成本段值的显示值：基础资料值“id||名称”取名称，文本值原样返回，空值为空字符串
     */
    public static String getNameVal(String segmentValue) {
        if (segmentValue == null) {
            return "";
        }
        // Only the first "||" splits the value: "1001||Sales" gives "Sales", "abc" has no
        // separator and comes back as is, and "1||a||b" gives "a||b".
        int index = segmentValue.indexOf("||");
        return index < 0 ? segmentValue : segmentValue.substring(index + 2);
    }

    /**
     * 核算任务下核算名单的薪资档案id，有选定档案时只取选定的；可修改的列表
     */
    public static List<Long> getFileIdsByTask(long calTaskId, List<Long> pickedFileIds) {
        // The ids are copied into a new list so that retainAll and any later change by the caller
        // act on a list of this method's own.
        List<Long> fileIds = new ArrayList<>(CalPersonHelper.getFileIdsByTask(calTaskId));
        // A null or empty pick does not narrow anything, so every file of the task is returned;
        // task files [1,2,3] with picked [2,4] give [2].
        if (pickedFileIds != null && !pickedFileIds.isEmpty()) {
            fileIds.retainAll(pickedFileIds);
        }
        return fileIds;
    }

    /**
     * 核算任务下已有成本分摊结构（pcs_costsetuprst）的薪资档案id（调用方都传false，该参数不用）
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean flag) {
        return CostCommonHelper.querySalaryFileIdsByCalTaskId("pcs_costsetuprst", calTaskId);
    }

    /**
     * 成本段值的id：基础资料值“id||名称”取id，文本值原样返回，空值为空字符串
     */
    public static String getIdVal(String segmentValue) {
        if (segmentValue == null) {
            return "";
        }
        // As in getNameVal, the first "||" splits the value, so "1001||Sales" gives "1001"; an
        // empty string has no separator and is returned unchanged.
        int index = segmentValue.indexOf("||");
        return index < 0 ? segmentValue : segmentValue.substring(0, index);
    }

    /**
     * 成本构造中维度值的显示值：基础资料维度按显示属性取编码或名称，文本维度为文本
     */
    public static String getDisplayVal(DynamicObject costDimension, String storedValue) {
        String valueType = costDimension.getString("valuetype");
        // Empty values and any value type other than "1" or "2" are returned as stored, with no
        // query.
        if (storedValue == null || storedValue.isEmpty() || (!"1".equals(valueType) && !"2".equals(valueType))) {
            return storedValue;
        }
        // The entity to query comes from CostCfgHelper.getFormNumber; the stored value must start
        // with a numeric id, or Long.valueOf throws NumberFormatException; "1001||Sales" queries
        // id 1001.
        DynamicObject record = new SWCDataServiceHelper(CostCfgHelper.getFormNumber(costDimension)).queryOne("name,number",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(getIdVal(storedValue)))});
        // With no record for that id the stored text is kept; displayproperty "1" picks the
        // number, any other value picks the name.
        return record == null ? storedValue : record.getString("1".equals(costDimension.getString("displayproperty")) ? "number" : "name");
    }

    /**
     * 成本构造的显示值：按结构的维度顺序取各维度值的显示值，以“.”连接（空值为空格）
     */
    public static String getCostSetUpConstDisplayVal(DynamicObject setUpConst, List<DynamicObject> dimensions) {
        // Each structure row gives the dimension and its storage number, so storage number 3 reads
        // field segment3; null or empty values become one space to keep the positions, so A, empty
        // and C join as "A. .C".
        return dimensions.stream().map(dimension -> getDisplayVal(dimension.getDynamicObject("costdimension"),
                setUpConst.getString("segment" + dimension.getString("storageset.number")))).map(value -> value == null || value.isEmpty() ? " " : value)
                .collect(Collectors.joining("."));
    }

    /**
     * 用户姓名，不存在时为null
     */
    public static String getUserNameById(String userId) {
        // The id arrives as text and goes through Long.valueOf, so null or non-numeric text throws
        // instead of giving null.
        DynamicObject user = getUserDyById(Long.valueOf(userId));
        return user == null ? null : user.getString("name");
    }

    /**
     * 成本分摊结构（含人力成本维度方案），不存在时为null
     */
    public static DynamicObject queryCostSetUpByPkId(long costSetUpId) {
        // Only costadapter is selected; isExistSetUp relies on this lighter read to test
        // existence.
        return new SWCDataServiceHelper("pcs_costsetuprst").queryOne("costadapter", idFilter(costSetUpId));
    }

    /**
     * 成本分摊结构（含分录），不存在时为null
     */
    public static DynamicObject queryCostSetUpObjBykId(long costSetUpId) {
        // The fuller read of the structure, used where its entry rows are walked or replaced.
        return new SWCDataServiceHelper("pcs_costsetuprst").queryOne("", idFilter(costSetUpId));
    }

    public static boolean isExistSetUp(Long costSetUpId) {
        // The Long is unboxed for queryCostSetUpByPkId, so a null id throws NullPointerException.
        return queryCostSetUpByPkId(costSetUpId) != null;
    }

    /**
     * 成本分摊结构该分录行的成本构造id，没有时为null
     */
    public static Long getEntryInfoByEntryPkId(Long entryPkId, Long costSetUpId) {
        DynamicObject costSetUp = queryCostSetUpObjBykId(costSetUpId);
        // A structure that cannot be read is treated as having no rows, so the method ends with
        // null rather than failing.
        for (DynamicObject row : costSetUp == null ? new DynamicObjectCollection() : costSetUp.getDynamicObjectCollection("entryentity")) {
            // The first row with a matching id wins; entryPkId is unboxed for the comparison and
            // so must not be null.
            if (row.getLong("id") == entryPkId) {
                return row.getLong("aotucostsetupconst.id");
            }
        }
        return null;
    }

    /**
     * 成本构造（各维度值存于segment+存储序号），没有时为null
     */
    public static DynamicObject querySetUpConstObjById(Long constId) {
        // A null id skips the query entirely.
        return constId == null ? null : new SWCDataServiceHelper("pcs_costsetupconst").queryOne("", idFilter(constId));
    }

    /**
     * 成本构造id（文本） -> 成本构造
     */
    public static Map<String, DynamicObject> querySetUpConstObjByIdList(List<Long> constIds) {
        return queryByIds("pcs_costsetupconst", constIds);
    }

    /**
     * 成本段id（文本） -> 成本段
     */
    public static Map<String, DynamicObject> querySegmentObjByIdList(List<Long> segmentIds) {
        return queryByIds("pcs_costsegstore", segmentIds);
    }

    private static Map<String, DynamicObject> queryByIds(String entityNumber, List<Long> ids) {
        // Keys are the ids as text, so look-ups need String.valueOf(id), not the Long; duplicate
        // ids in the input give one entry, and an id with no record has no key.
        Map<String, DynamicObject> records = new HashMap<>(16);
        for (DynamicObject record : new SWCDataServiceHelper(entityNumber).query("", new QFilter[] {new QFilter("id", "in", ids)})) {
            records.put(record.getString("id"), record);
        }
        return records;
    }

    /**
     * 成本业务对象id（文本） -> 名称
     */
    public static Map<String, String> queryCostBizObjMap(List<Long> costBizObjIds) {
        Map<String, String> names = new HashMap<>(16);
        // Same text keys as queryByIds, with only the name selected.
        for (DynamicObject costBizObj : new SWCDataServiceHelper("lcs_costbizobj").query("name", new QFilter[] {new QFilter("id", "in", costBizObjIds)})) {
            names.put(costBizObj.getString("id"), costBizObj.getString("name"));
        }
        return names;
    }

    /**
     * 薪资档案（含员工）
     */
    public static DynamicObject querySalaryFile(long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne("employee", idFilter(salaryFileId));
    }

    /**
     * 核算任务下该薪资档案的核算名单（含任职的组织和岗位），没有时为null
     */
    public static DynamicObject getCalPersonDyByTaskFileId(long calTaskId, long salaryFileId) {
        // Both conditions must hold, so the person has to be in that task's list for that very
        // file.
        return new SWCDataServiceHelper("hsas_calperson").queryOne("empposorgrelsndet",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", salaryFileId)});
    }

    /**
     * 日期的当天零点，空时为null
     */
    public static Date convertDate(Date date) {
        // Truncates to midnight in the server's default time zone: a time of 14:30 becomes 00:00
        // of that day there, and the same instant can fall on another day in a different zone.
        return date == null ? null : Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 人力成本维度方案下各类型的当前版本成本设置中来源对象在其中的
     */
    public static DynamicObject[] queryCostCfgCurrent(long costAdapterId, Long[] sourceIds) {
        // The one filter built here is later run unchanged against each of the six forms in
        // COST_CFG_FORMS.
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId).and(new QFilter("source.id", "in", sourceIds));
        // The current-version condition is attached before queryCostCfg shares the filter across
        // forms.
        BaseDataHisHelper.addHisCurrFilter(filter);
        return queryCostCfg(COST_CFG_FORMS, filter);
    }

    /**
     * 人力成本维度方案下来源对象在其中、业务编码在启用列表中、生效日期内（bsed至bsled）的成本设置版本
     */
    public static DynamicObject[] queryCostCfgHis(long costAdapterId, Long[] sourceIds, Date effDate, List<Long> enableBoIds) {
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId).and(new QFilter("source.id", "in", sourceIds));
        // No current-version condition here; instead the version's boid must be in enableBoIds
        // and, when effDate is set, its date range must cover that day.
        return queryCostCfg(COST_CFG_FORMS, effective(filter.and(new QFilter("boid", "in", enableBoIds)), effDate));
    }

    /**
     * 人力成本维度方案下的当前版本组织成本设置
     */
    public static DynamicObject[] getEnableCostDeptCfgByAdapterId(long costAdapterId) {
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return queryCostCfg(List.of("pcs_costdeptcfg"), filter);
    }

    /**
     * 人力成本维度方案下业务编码在列表中、生效日期内的组织成本设置版本
     */
    public static DynamicObject[] queryAdminOrgCostCfgHisByBoId(long costAdapterId, Date effDate, List<Long> boIds) {
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId).and(new QFilter("boid", "in", boIds));
        // Same date rule as queryCostCfgHis, but limited to the organisation form and not filtered
        // by source.
        return queryCostCfg(List.of("pcs_costdeptcfg"), effective(filter, effDate));
    }

    private static QFilter effective(QFilter filter, Date effDate) {
        if (effDate != null) {
            // Open bounds count as covering: a version with a null bsed, or a null bsled, passes
            // on that side; a version starting before effDate with no end matches.
            filter.and(new QFilter("bsed", "<=", effDate).or(new QFilter("bsed", "is null", null)));
            // With a null effDate neither condition is added, so every version matching the rest
            // of the filter passes.
            filter.and(new QFilter("bsled", ">=", effDate).or(new QFilter("bsled", "is null", null)));
        }
        return filter;
    }

    private static DynamicObject[] queryCostCfg(List<String> billFormIds, QFilter filter) {
        List<DynamicObject> costCfgs = new ArrayList<>(16);
        // One query per form with the same filter, appended in list order, so all records of one
        // form come before those of the next; each form must have every field the filter names.
        for (String billFormId : billFormIds) {
            costCfgs.addAll(Arrays.asList(new SWCDataServiceHelper(billFormId).query("", new QFilter[] {filter})));
        }
        return costCfgs.toArray(new DynamicObject[0]);
    }

    /**
     * 核算任务的核算名单（计算表）列表
     */
    public static FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calperson");
        // Page id is the parent page id followed by the task id, so parent "abc" and task 42 give
        // "abc42", a distinct id per task.
        parameter.setPageId(parentPageId + calTaskId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("caltask.id", "=", calTaskId));
        return parameter;
    }

    /**
     * 计算链的列：计算链分录（0）为成本类型、取值来源、各维度、比例，结果分录（1）为各维度、比例
     */
    public static List<DynamicObject> addNewFixColumn(List<DynamicObject> dimensions, String type) {
        // Capacity covers the most extra columns, three; three dimensions with type "0" give six
        // columns (cost type, source, three dimensions, percentage), with any other type four.
        List<DynamicObject> columns = new ArrayList<>(dimensions.size() + 3);
        if ("0".equals(type)) {
            columns.add(fixColumn(10001L, ResManager.loadKDString("成本类型", "CostSetUpHelper_0", "swc-pcs-business")));
            columns.add(fixColumn(10004L, ResManager.loadKDString("取值来源", "CostSetUpHelper_1", "swc-pcs-business")));
        }
        columns.addAll(dimensions);
        columns.add(fixColumn(10002L, ResManager.loadKDString("比例(%)", "CostSetUpHelper_2", "swc-pcs-business")));
        return columns;
    }

    private static DynamicObject fixColumn(long id, String name) {
        // Fixed columns are unsaved lcs_costdimension objects so they pass through the same column
        // code as real dimensions; the id becomes the column key in createEntryFieldByType, and
        // valuetype "3" is one getDisplayVal returns unchanged.
        DynamicObject column = new DynamicObject(EntityMetadataCache.getDataEntityType("lcs_costdimension"));
        column.set("id", id);
        column.set("name", name);
        column.set("valuetype", "3");
        return column;
    }

    /**
     * 分录的文本列，标识为维度id
     */
    public static EntryFieldAp createEntryFieldByType(EntityMetadata entityMetadata, DynamicObject dimension) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        // The key is the id text, the same name createPropByType gives the data property, so a
        // layout column and its property line up.
        fieldAp.setKey(dimension.getString("id"));
        fieldAp.setName(dimension.getString("name"));
        return fieldAp;
    }

    public static EntryAp createDynamicEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        // Only the key is set; columns are added later by dynamicCreateEntryApItem.
        entryAp.setKey(entryKey);
        return entryAp;
    }

    /**
     * 分录布局加入人力成本结构的计算链列
     */
    public static void dynamicCreateEntryApItem(EntryAp entryAp, EntityMetadata entityMetadata, long costStruId, String type) {
        // Dimensions keep the order of CostCfgHelper.getSortedDimensionList, wrapped by
        // addNewFixColumn, so the layout runs fixed columns, dimensions, then percentage.
        for (DynamicObject column : addNewFixColumn(CostCfgHelper.getSortedDimensionList(costStruId, null, ""), type)) {
            entryAp.getItems().add(createEntryFieldByType(entityMetadata, column));
        }
    }

    /**
     * 实体类型的分录加入列的文本属性，标识为维度id
     */
    public static void createPropByType(MainEntityType mainEntityType, DynamicObject dimension, String entryKey) {
        // The entry property must already exist under entryKey; each call adds one text property
        // named after the dimension id.
        mainEntityType.getProperty(entryKey).getItemType().addProperty(new TextProp(dimension.getString("id")));
    }

    /**
     * 保存自定义的成本分摊结构：返回数据为costsetupid和分录（各行的比例percentage及维度id -> 维度值），
     * 替换结构的分录并标记为已自定义；修改历史首次记下生成的分录，再记下自定义的分录
     */
    public static void saveCostUpCustomizeInfo(ClosedCallBackEvent event, IFormView listView) {
        // The return data must be a map with costsetupid, whose text parses as a long, and
        // entryentity as a list of maps; other shapes fail with a cast or parse exception.
        Map<?, ?> returnData = (Map<?, ?>) event.getReturnData();
        DynamicObject costSetUp = queryCostSetUpObjBykId(Long.parseLong(String.valueOf(returnData.get("costsetupid"))));
        // The structure is reached through the set-up's adapter, so the set-up read above must
        // exist.
        DynamicObject costStru = CostAllocationHelper.queryCostStruObjById(costSetUp.getLong("costadapter.coststru.id"));
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        // The set-up's creation time stamps the generated rows; when it is unset, the current time
        // is used.
        Date generatedTime = costSetUp.getDate("createtime") == null ? new Date() : costSetUp.getDate("createtime");
        // Only when no history exists yet, the generated rows are recorded, and this must run
        // before the rows are cleared below or the history would hold the custom rows instead.
        if (hisHelper.query("id", new QFilter[] {new QFilter("costsetuprst.id", "=", costSetUp.getLong("id"))}).length == 0) {
            hisHelper.save(new DynamicObject[] {newHistory(costSetUp, generatedTime)});
        }
        DynamicObjectCollection rows = costSetUp.getDynamicObjectCollection("entryentity");
        // All old rows are dropped; each custom row becomes a new one.
        rows.clear();
        for (Object customRowObj : (List<?>) returnData.get("entryentity")) {
            Map<?, ?> customRow = (Map<?, ?>) customRowObj;
            // A new constant is built for every row, even when an equal one already exists.
            DynamicObject setUpConst = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costsetupconst"));
            setUpConst.set("coststru", costStru);
            for (DynamicObject dimension : costStru.getDynamicObjectCollection("dimensionentry")) {
                // Values are keyed by dimension id, the same ids used as column keys; an
                // "id||name" value like "1001||Sales" is stored as "1001", and a missing key
                // stores null.
                Object value = customRow.get(dimension.getString("costdimension.id"));
                setUpConst.set("segment" + dimension.getString("storageset.number"), value == null ? null : getIdVal(value.toString()));
            }
            // Each constant is saved on its own before the row refers to it.
            new SWCDataServiceHelper("pcs_costsetupconst").save(new DynamicObject[] {setUpConst});
            DynamicObject row = rows.addNew();
            // The percentage must be numeric text: "33.3" becomes 33.3, while a null value gives
            // the text "null" and fails.
            row.set("percentage", new BigDecimal(String.valueOf(customRow.get("percentage"))));
            row.set("aotucostsetupconst", setUpConst);
        }
        // Marks the set-up as customised before the whole record, with its new rows, is saved.
        costSetUp.set("isdefined", true);
        new SWCDataServiceHelper("pcs_costsetuprst").save(new DynamicObject[] {costSetUp});
        // The second history entry is stamped at least 1 ms after the generated one: if both would
        // fall on the same millisecond t, or generatedTime is later than now, it gets
        // generatedTime plus 1, so sorting by createtime puts the custom rows last.
        hisHelper.save(new DynamicObject[] {newHistory(costSetUp, new Date(Math.max(System.currentTimeMillis(), generatedTime.getTime() + 1)))});
        // The calling list is refreshed to show the saved rows.
        listView.invokeOperation("refresh");
    }

    private static DynamicObject newHistory(DynamicObject costSetUp, Date createTime) {
        DynamicObject history = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costsetuprsthis"));
        history.set("costsetuprst", costSetUp);
        history.set("createtime", createTime);
        // History rows follow the entry rows in order with the same percentage and constant; a
        // set-up with no rows gives a history with no rows.
        for (DynamicObject row : costSetUp.getDynamicObjectCollection("entryentity")) {
            DynamicObject historyRow = history.getDynamicObjectCollection("entryentity").addNew();
            historyRow.set("percentage", row.get("percentage"));
            historyRow.set("aotucostsetupconst", row.get("aotucostsetupconst"));
        }
        return history;
    }

    private static QFilter[] idFilter(long id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }
}
