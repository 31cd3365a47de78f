/*
 * Runs a spreadsheet import of cost settings from a modal form opened over a cost-setting list.
 * Upload events store the file path in the model, and the confirm button checks permission and
 * input. It then validates the first sheet against the column headers, which an extension point
 * may replace, and opens a progress form. A pool task starts CostCfgResolveThread to read rows
 * into conf.getDataQueues() while importCostCfgData takes rows from that queue in batches,
 * grouping rows that share keys. Progress and the success flag pass to the progress form through
 * the page cache, and any error rows are written to a new workbook at the end.
 */
package kd.swc.pcs.formplugin.web.costcfg.dataimport;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.pcs.business.extpoint.ICostCfgImportExtPlugin;
import kd.sdk.swc.pcs.common.events.CostCfgEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCfgImportExtPlugin;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcfg.dataimport.strategy.CostCfgImportStrategy;
import kd.swc.pcs.business.costcfg.service.CostCfgImportService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.costthread.CostCfgResolveThread;
import kd.swc.pcs.common.constants.CostCfgImportConstants;
import kd.swc.pcs.common.constants.CostExportConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成本设置导入插件
 */
public final class CostCfgStartImportPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    protected static final Log logger = LogFactory.getLog(CostCfgStartImportPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";

    /**
     * 成本设置导入最大批次
     */
    public static final int COST_CFG_IMPORT_MAX_BATCH_SIZE = 10000;


    /**
     * The three buttons are handled in click, and the image control btnupload reports finished
     * uploads to upload(UploadEvent).
     */
    @Override
    public void initialize() {
        // 添加下载模板，重新上传，确定事件添加按钮事件
        this.addClickListeners("btnok", "btndownload", "btnresetfile");

        Image uploadControl = this.getControl("btnupload");
        uploadControl.addUploadListener(this);
    }

    /**
     * 注册按钮监听事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets beforeF7Select narrow the adaption choices before the F7 list opens.
        BasedataEdit costAdaptionEdit = this.getView().getControl("costadaption");
        costAdaptionEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 支持初始化界面状态
     * @param evt
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        // The file panel stays hidden until upload shows it, and resetFileInfo hides it again.
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The title is copied from the caption of the parent view, so this form expects to be
        // opened from one.
        String billName = this.getView().getParentView().getFormShowParameter().getCaption();
        Label title = this.getView().getControl("title");
        title.setText(billName);

    }


    /**
     * 模板下载，文件上传，确定等按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok" :
                // 开始导入数据
                importData();
                break;
            case "btndownload" :
                // 下载模板
                CostCfgImportService service = new CostCfgImportService();
                service.downLoadTemplate(getView());
                break;
            case "btnresetfile" :
                // 重新上传
                resetFileInfo();
                break;
            default :
                break;

        }
    }

    /**
     * 方案适配器触发f7时事件
     * @param event eventObject
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the costadaption field gets the permission filter; other F7 fields pass through
        // unchanged.
        String propertyName = event.getProperty().getName();

        // 添加适配器过滤
        // costadaption :适配器
        if (HRStringUtils.equals("costadaption", propertyName)) {
            addCostAdaptionFilter(event);
            logger.info("CostCfgStartImportPlugin beforeF7Select CustomFilters :{}", event.getCustomQFilters());
        }
    }

    /**
     * 上传回调事件
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        // Only the first uploaded URL is kept. The file name is the text after the last slash, so
        // ".../x/data.xlsx" gives "data.xlsx", and a URL with no slash is kept whole because
        // lastIndexOf returns -1.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = getView();
            String url = (String)urls[0];
            //显示上传名称前的  icon
            view.setVisible(Boolean.TRUE, "filepanel");
            // 隐藏按钮
            view.setVisible(Boolean.FALSE, "uploadpanel");
            IDataModel model = getModel();
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            model.setValue("filepath", url);
            logger.info("** costcfgimport upload url :{}", url);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Empty return data is ignored. Only a successful result from the progress form is passed
        // to the parent and closes this form, so after a failure the user stays here and can
        // upload again.
        String actId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        if ("pcs_costcfgimportprog".equals(actId)) {
            @SuppressWarnings("unchecked")
            Map<String, String> returnData = (Map<String, String>)returnDataObj;
            String isSuccess = returnData.get("issuccess");
            if ("true".equals(isSuccess)) {
                // 根据后台提供的信息全量刷新 导入返回消息界面
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        }
    }



    /**
     * 重新上传
     *
     */
    private void resetFileInfo() {
        // 重新上传，清空路径信息
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setVisible(Boolean.TRUE, "uploadpanel");
    }

    /**
     * 导入数据
     */
    private void importData() {
        // The checks run in order: permission, then uploaded file, then adaption. Each failure
        // shows a notification and returns before the file is opened.
        long userId = RequestContext.get().getCurrUserId();
        String billFormId = getBillFormId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", billFormId, "4730fc9f000003ae");
        if (!hasPerm) {
            getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostCfgStartImportPlugin_0", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        String url = this.getModel().getDataEntity().getString("filepath");
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "CostCfgStartImportPlugin_1", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        long costAdaptionId = getView().getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请先填写“人力成本维度方案”，再开始导入。", "CostCfgStartImportPlugin_10", SWC_PCS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Only errors raised before the pool task starts reach this catch. It first marks progress
        // as finished and failed so the progress form can stop, then rethrows with a generic
        // message.
        try {
            handleCostCfgImport();
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin importData error :", e);
            updateProgress("false");
            String message = ResManager.loadKDString("导入异常，请联系管理员。", "CostCfgStartImportPlugin_11", SWC_PCS_FORMPLUGIN, new Object[0]);
            throw new KDBizException(e, new ErrorCode("", message));
        }
    }

    /**
     * 处理成本设置导入
     */
    private void handleCostCfgImport() {
        // Work done on the request thread: open the workbook, build and validate the headers, open
        // the progress bar, and hand the rest to a pool thread.
        InputStream in = null;
        Workbook wb = null;
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String url = this.getModel().getDataEntity().getString("filepath");
            in = fileService.getInputStream(url);
            wb = WorkbookFactory.create(in);
            if (wb == null) {
                return;
            }
            String billFormId = getBillFormId();
            long costAdaptionId = getView().getModel().getDataEntity().getLong("costadaption.id");
            // Default headers come from the export column map for this bill and adaption. The
            // extension gets a LinkedHashMap copy, and a non-empty map it leaves in the event
            // replaces the defaults; an empty one keeps them.
            Map<String, String> costCfgHeaders = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);
            CostCfgImportExtPlugin plugin = new CostCfgImportExtPlugin();
            CostCfgEventArgs event = new CostCfgEventArgs(billFormId, new LinkedHashMap<>(costCfgHeaders));
            HRPluginProxy<ICostCfgImportExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(plugin, ICostCfgImportExtPlugin.class,
                    "kd.sdk.swc.pcs.business.extpoint.ICostCfgImportExtPlugin", null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                //动态设置导入列及导入头
                proxy.beforeValidateSetCostCfgImportField(event);
                return null;
            });
            LinkedHashMap<String, String> newCostCfgHeaders = event.getCostCfgHeaders();
            if (!CollectionUtils.isEmpty(newCostCfgHeaders)) {
                costCfgHeaders = newCostCfgHeaders;
            }
            // Only the first sheet is read and validated.
            Sheet firstSheet = wb.getSheetAt(0);
            // 校验导入文件是否合法
            CostCfgImportService service = new CostCfgImportService();

            // A non-empty message stops the import before the progress form is opened or any
            // thread starts.
            String errorMessage = service.validatorImportData(costCfgHeaders, firstSheet);
            if (SWCStringUtils.isNotEmpty(errorMessage)) {
                getView().showErrorNotification(errorMessage);
                return;
            }

            // 打开进度条
            this.openImportProgressBar(this.getView());

            // 启动解析线程池
            RequestContext requestContext = RequestContext.get();
            // The lambda can only capture an effectively final variable, and costCfgHeaders may
            // have been reassigned above.
            Map<String, String> finalCostCfgHeaders = costCfgHeaders;
            ThreadPools.executeOnce("IMPORT_COST_CFG_EXCEL_POOL_ASYNC", () -> {
                RequestContext.copyAndSet(requestContext);
                logger.info("CostCfgStartImportPlugin clearCache begin 1");
                // 清除缓存
                clearCache();
                CostCfgImportConfig costCfgImportConfig = new CostCfgImportConfig();
                CostCfgImportParamEntity costCfgImportParamEntity = initParamEntity();
                costCfgImportParamEntity.setColumnKeyAndColumnNameMap(finalCostCfgHeaders);
                costCfgImportConfig.setCostCfgImportParamEntity(costCfgImportParamEntity);
                logger.info("CostCfgStartImportPlugin initParamEntity end 2");
                // The total is the sheet's last row index minus one; for example, a sheet whose
                // last row index is 10 gives 9.
                int totalRows = firstSheet.getLastRowNum() - 1;
                // 获取数据总行数
                costCfgImportConfig.setTotalRows(totalRows);
                CostCfgResolveThread resolveTask = new CostCfgResolveThread(RequestContext.get(), costCfgImportConfig);
                // The resolver runs at the same time as importCostCfgData below, filling the queue
                // and raising the resolve-end flag that the consumer loop checks.
                CostExportConstants.COST_CFG_IMPORT_RESOLVE_POOL.submit(resolveTask);
                logger.info("CostCfgStartImportPlugin importCostCfgData begin 2");
                importCostCfgData(costCfgImportConfig);
                logger.info("CostCfgStartImportPlugin handleCostCfgImport end 4");

            });
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin handleCostCfgImport error :", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            CostExportCommonHelper.closeSafely(wb);
            CostExportCommonHelper.closeSafely(in);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.remove("url");
        pageCache.remove("progress");
        pageCache.remove("issuccess");
    }

    /**
     * 初始化导入所有必要数据
     * @return CostCfgImportParamEntity
     */
    private CostCfgImportParamEntity initParamEntity() {
        // Collects every lookup the import needs once, on the pool thread, into one parameter
        // entity shared by the resolver and the import service.
        String billFormId = getBillFormId();
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        String url = this.getModel().getDataEntity().getString("filepath");
        String costAdaptionName = getView().getModel().getDataEntity().getString("costadaption.name");
        Long costAdaptionId = getView().getModel().getDataEntity().getLong("costadaption.id");
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);
        // 必录字段
        List<String> mustInputColumn = CostCfgImportStrategy.getCostCfgAllMustInputColumn();
        // 成本类型
        Map<String, String> costTypeNameMap = CostExportCommonHelper.getCostTypeNameMap();
        // 列标识
        Map<String, String> columnKeyAndColumnNameMap = CostCfgExportHelper.getExportColumnMap(billFormId, costAdaptionId);

        Map<String, Map<String, String>> columnKeyAndQueryMap = CostCfgImportHelper.initQueryDbNameAndTypeMap(billFormId, costAdaptionId);

        // The full dimension list of the cost structure and the subset returned for "COST" display
        // are both keyed with the same segment column keys.
        DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<String, DynamicObject> columnKeyAndDimensionDyMap = this.getColumnKeyAndDimensionDyMap(costStruDimColl);

        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "COST", costStruDimColl);
        Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap = this.getColumnKeyAndDimensionDyMap(needShowDimensionEntryColl);
        //动态列名称
        String showDimName = getShowDimName(needShowColumnKeyAndDimensionDyMap);

        return new CostCfgImportParamEntity(costAdaptionId, costStruId, costCfgTypeId, url, costAdaptionName, billFormId, showDimName, mustInputColumn, costTypeNameMap, columnKeyAndColumnNameMap, columnKeyAndQueryMap, columnKeyAndDimensionDyMap, needShowColumnKeyAndDimensionDyMap);
    }

    /**
     * 获取动态维度列名称
     * @param needShowColumnKeyAndDimensionDyMap 动态维度 key:维度列标识，value:维度实体对象
     * @return 动态维度列名称
     */
    private String getShowDimName(Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        // With no dimensions to display, the dynamic column name is the empty string.
        String showDimName = "";
        if (CollectionUtils.isEmpty(needShowColumnKeyAndDimensionDyMap)) {
            return showDimName;
        }
        // key:动态列的key,value;维度实体对象
        Collection<DynamicObject> values = needShowColumnKeyAndDimensionDyMap.values();

        // The helper takes a DynamicObjectCollection, so the map values are copied into one.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(values);
        return CostCfgImportHelper.getShowDimNameByShowDim(dynamicObjects);
    }

    /**
     * 根据成本类型维度分录获取列标识与成本要素实体map
     * @param costStruDimColl 成本要素分录
     * @return 列标识与成本要素实体map
     * @apiNote column key ->"segment" + 维度编码(segment1、segment2、...segmentn)
     */
    private Map<String, DynamicObject> getColumnKeyAndDimensionDyMap(DynamicObjectCollection costStruDimColl) {
        // Keys are "segment" plus the storage set number, so number 3 gives "segment3". When two
        // dimensions share a number, the later one replaces the earlier.
        Map<String, DynamicObject> columnKeyAndDimensionDy = new HashMap<>(16);
        for (DynamicObject dimensionDy : costStruDimColl) {
            String storageSetNumber = dimensionDy.getString("storageset.number");
            columnKeyAndDimensionDy.put("segment" + storageSetNumber, dimensionDy);
        }
        return columnKeyAndDimensionDy;
    }

    /**
     * 导入成本设置数据
     * @param conf 导入参数
     *             其中有线程池，解析线程将数据解析后放入阻塞队列中, 该方法会循环阻塞队列取数，通过解析线程的isResolveEnd属性判断队列
     *             中的数据是否取完，但是直接将 conf.isResolveEnd() 作为循环退出条件，有一种情况，假如此时
     *             isResolveEnd() 为假，当执行后续代码时，解析线程已经将isResolveEnd属性设置为真，此时会直接退出循环方法，
     *             但是队列中还会有元素，所以在 conf.isResolveEnd() 为真的情况下都会判断队列是否为空。
     */
    private void importCostCfgData(CostCfgImportConfig conf) {
        // Runs on the pool thread as the consumer of the resolver's queue. Each pass imports one
        // batch, and the batch is extended so rows of one group never end up in two batches.
        try {
            int timeout = 0;
            boolean isNeedInit = true;
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            String billFormId = costCfgImportParamEntity.getBillFormId();
            Map<Integer, String> nextDataMap = new HashMap<>(1);
            Map<String, Integer> colKeyIndexMap = new HashMap<>(16);
            LinkedBlockingQueue<Map<Integer, String>> dataQueue = conf.getDataQueues();
            // The loop continues while the resolver is still running, the queue holds rows or a
            // carried-over row waits, and fewer than six empty polls in a row have occurred. Each
            // miss costs up to 5 s of polling plus 5 s of sleep, so the loop gives up after about
            // a minute with no data.
            while ((!conf.isResolveEnd() || !dataQueue.isEmpty() || !CollectionUtils.isEmpty(nextDataMap)) && timeout <= 5) {
                // 判断队列中是否超过设置的队列容量的数据
                isNeedSleep(conf);
                // initColInfo reads the header row from conf.getDataHead(), so it runs once, after
                // isNeedSleep has given the resolver time. colKeyIndexMap then stays fixed for the
                // rest of the loop.
                if (isNeedInit) {
                    initColInfo(conf);
                    Map<Integer, String> colIndexKeyMap = costCfgImportParamEntity.getColIndexKeyMap();
                    colKeyIndexMap = getColKeyIndexMap(colIndexKeyMap);
                    isNeedInit = false;
                }
                List<Map<Integer, String>> rowDataList = new ArrayList<>(10);

                // Read again on every pass, so a change to the system parameter takes effect on
                // the next batch.
                int size = costCfgImportBatchSize();
                // 先放入上一批次取出但未合并的下一行数据
                if (!CollectionUtils.isEmpty(nextDataMap)) {
                    Map<Integer, String> copyNextDataMap = new HashMap<>(nextDataMap);
                    rowDataList.add(copyNextDataMap);
                    nextDataMap.clear();

                }
                // A carried-over row is a batch already, so the queue is not waited for, and it is
                // imported even when the queue is empty.
                Map<Integer, String> rowDataMap = rowDataList.isEmpty() ? dataQueue.poll(5, TimeUnit.SECONDS) : dataQueue.poll();
                // 未取到数据时累计超时次数，等待后重试
                if (CollectionUtils.isEmpty(rowDataMap) && rowDataList.isEmpty()) {
                    logger.info("...read...null");
                    timeout++;
                    sleep(5);
                    continue;
                }
                // Any data resets the miss counter, so only consecutive empty polls count toward
                // the exit.
                timeout = 0;
                rowDataList.add(rowDataMap);
                // 从队列中取出本批次剩余数量的数据
                int existSize = rowDataList.size();
                // drainTo adds only rows already queued, without waiting. With size 500 and two
                // rows in the list, at most 498 more are taken.
                dataQueue.drainTo(rowDataList, size - existSize);
                // Empty or missing row maps are dropped so they are not sent to the import service.
                rowDataList = rowDataList.stream().filter(data -> !CollectionUtils.isEmpty(data)).collect(Collectors.toList());

                // 获取前一行数据，判断组织，成本设置是否相同（如相同，则合并数据），
                boolean isAdd = true;
                if (!CollectionUtils.isEmpty(rowDataList)) {
                    Map<Integer, String> lastDataMap = rowDataList.get(rowDataList.size() - 1);
                    // Keeps taking rows while they match the batch's last row on isMerge keys, so
                    // a batch can grow past size. The first row that does not match stays in
                    // nextDataMap for the next pass. Once the resolver has finished, the poll does
                    // not wait, because no more rows can arrive.
                    while (isAdd) {
                        if (conf.isResolveEnd()) {
                            nextDataMap = dataQueue.poll();
                        } else {
                            nextDataMap = dataQueue.poll(5, TimeUnit.SECONDS);
                        }
                        isAdd = isMerge(billFormId, lastDataMap, nextDataMap, colKeyIndexMap);
                        if (isAdd) {
                            // Each merged row is copied and the polled map cleared, so nextDataMap
                            // is empty when the loop ends on a merge and only a non-matching row
                            // is carried over.
                            Map<Integer, String> copyNextDataMap = new HashMap<>(nextDataMap);
                            rowDataList.add(copyNextDataMap);
                            nextDataMap.clear();
                        }
                    }
                }
                // Each batch is imported before progress is updated with the not-finished flag, so
                // the bar never shows 100 while rows remain.
                CostCfgImportService.importCostCfgData(conf, rowDataList);
                this.updateProgress(conf, false);
            }

            // 上传错误信息后更新进度
            this.uploadErrorInfo(conf);
            this.updateProgress(conf, true);
        } catch (InterruptedException e) {
            logger.error("CostCfgStartImportPlugin importCostCfgData error...", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * key columnKey                             Value ColIndex
     * @param colIndexKeyMap key ColIndex                             Value columnKey
     * @return Map<String, Integer> key:columnKey Value:ColIndex
     */
    private Map<String, Integer> getColKeyIndexMap(Map<Integer, String> colIndexKeyMap) {
        // Inverts index→key into key→index. If two indices share a key, the one iterated last
        // wins, and HashMap iteration order is not defined.
        Map<String, Integer> colKeyIndexMap = new HashMap<>(colIndexKeyMap.size());
        for (Map.Entry<Integer, String> entry : colIndexKeyMap.entrySet()) {
            colKeyIndexMap.put(entry.getValue(), entry.getKey());
        }
        return colKeyIndexMap;
    }

    /**
     * 根据当前行与下一行判断是否应该合并组成分批导入数据(规则：组织编号、成本设置编号相同合并，薪酬项目成本设置还需薪资档案编号相同)
     * @param billFormId 成本设置单据标识
     * @param lastDataMap   上一行行数据的map
     * @param nextDataMap   当前行行数据的map
     * @param colKeyIndexMap 列标识与列下标的map
     * @return 是否应该合并
     */
    public boolean isMerge(String billFormId, Map<Integer, String> lastDataMap, Map<Integer, String> nextDataMap, Map<String, Integer> colKeyIndexMap) {
        // An empty next row never merges, which ends the merge loop in importCostCfgData.
        if (CollectionUtils.isEmpty(nextDataMap)) {
            return false;
        }
        // Columns are found by key through colKeyIndexMap, so the match does not depend on column
        // order in the sheet. For example, two rows with org "A1" and cost setting "C1" merge; for
        // pcs_costsalaryitemcfg the salary file number must match as well.
        Integer orgNumberIndex = colKeyIndexMap.get("orgNumber");
        String lastOrgNumber = lastDataMap.get(orgNumberIndex);
        String nextOrgNumber = nextDataMap.get(orgNumberIndex);
        Integer costCfgNumberIndex = colKeyIndexMap.get("costCfgNumber");
        String lastCostCfgNumber = lastDataMap.get(costCfgNumberIndex);
        String nextCostCfgNumber = nextDataMap.get(costCfgNumberIndex);

        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            Integer salaryFileNumberIndex = colKeyIndexMap.get("salaryFileNumber");
            String lastSalaryFileNumber = lastDataMap.get(salaryFileNumberIndex);
            String nextSalaryFileNumber = nextDataMap.get(salaryFileNumberIndex);
            return SWCStringUtils.equals(lastOrgNumber, nextOrgNumber) &&
                    SWCStringUtils.equals(lastCostCfgNumber, nextCostCfgNumber) &&
                    SWCStringUtils.equals(lastSalaryFileNumber, nextSalaryFileNumber);
        } else {
            return SWCStringUtils.equals(lastOrgNumber, nextOrgNumber) && SWCStringUtils.equals(lastCostCfgNumber, nextCostCfgNumber);
        }
    }

    /**
     * 初始化记录列字段信息
     * @param conf 导入参数，参考{@link #importCostCfgData(CostCfgImportConfig)}的注释
     */
    private void initColInfo(CostCfgImportConfig conf) {
        // Turns the key→name header map into name→key, then lets the service match each sheet
        // column name to a key. The index→name, key→name and index→key maps are stored on the
        // parameter entity. When column names repeat, the last key put for a name wins.
        CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
        // key:columnKey  value:columnName
        Map<String, String> colKeyAndColumnNameMap = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
        // key:columnName  value:columnKey
        Map<String, String> columnNameAndColKeyMap = new HashMap<>(colKeyAndColumnNameMap.size());
        colKeyAndColumnNameMap.forEach((key, value) -> {
            columnNameAndColKeyMap.put(value, key);
        });
        // key:columniindex  value:columnName
        Map<Integer, String> colIndexAndColumnNameMap = conf.getDataHead().get(0);
        // key:columniindex  value:columnKey
        Map<Integer, String> columnIndexAndColKeyMap = CostCfgImportService.getColumnIndexAndColKeyMap(colIndexAndColumnNameMap, columnNameAndColKeyMap);
        costCfgImportParamEntity.setColIndexNameMap(colIndexAndColumnNameMap);
        costCfgImportParamEntity.setColKeyNameMap(colKeyAndColumnNameMap);
        costCfgImportParamEntity.setColIndexKeyMap(columnIndexAndColKeyMap);
    }

    /**
     * 获取批量导入大小（从系统参数 SWC_PCS_COSTCFGIMPORTBATCHSIZE 获取）
     * @return 批量导入大小
     */
    public static int costCfgImportBatchSize() {
        // Reads the custom system parameter with a default of 500 and clamps it to 500..10000. For
        // example, 20000 gives 10000, 100 gives 500 and 800 stays 800.
        String systemParamKey = "SWC_PCS_COSTCFGIMPORTBATCHSIZE";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        Number batchSize = HRMapUtils.getNumber(systemParam, systemParamKey, 500);
        int size = batchSize.intValue();
        if (size > CostCfgStartImportPlugin.COST_CFG_IMPORT_MAX_BATCH_SIZE) {
            // 最大默认1w
            size = CostCfgStartImportPlugin.COST_CFG_IMPORT_MAX_BATCH_SIZE;
        } else if (size < 500) {
            // 最小默认500
            size = 500;
        }
        return size;
    }

    /**
     * 判断主线程是否需要sleep
     * @param conf 导入参数，参考{@link #importCostCfgData(CostCfgImportConfig)}的注释
     */
    public void isNeedSleep(CostCfgImportConfig conf) {
        // Waits until the queue holds a full batch, or for a small file every row, and stops early
        // once the resolver has finished. Both branches wait at most 20 s: 5×4 s for files of 500
        // rows or more, and 10×2 s for smaller ones. With totalRows 300, for example, it waits
        // until 300 rows are queued.
        int totalRows = conf.getTotalRows();
        int size = costCfgImportBatchSize();
        if (totalRows >= 500) {
            for (int i = 0; i < 5; i++) {
                LinkedBlockingQueue<Map<Integer, String>> dataQueues = conf.getDataQueues();
                if (dataQueues.size() >= size || conf.isResolveEnd()) {
                    return;
                }
                sleep(4);
            }
        } else {
            for (int i = 0; i < 10; i++) {
                LinkedBlockingQueue<Map<Integer, String>> dataQueues = conf.getDataQueues();
                if (dataQueues.size() >= totalRows || conf.isResolveEnd()) {
                    break;
                }
                sleep(2);
            }
        }
    }

    /**
     * 线程睡眠
     * @param seconds 睡眠时间
     */
    private void sleep(int seconds) {
        try {
            // The long literal makes the millisecond product a long rather than an int.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }



    /**
     * 更新进度
     * 在导入 excel 失败或成功时都需要更新进度
     *
     * @param isSuccess true/false
     */
    private void updateProgress(String isSuccess) {
        // Sets progress to the full value and stores the success flag, and saveChanges writes both
        // to the page cache. It is used on failure and, from uploadErrorInfo, on success with no
        // error rows.
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_HUNDRED);
        pageCache.put("issuccess", isSuccess);
        pageCache.saveChanges();
    }

    /**
     * 导出错误信息至excel中
     * @param conf 导入参数，参考{@link #importCostCfgData(CostCfgImportConfig)}的注释
     */
    private void uploadErrorInfo(CostCfgImportConfig conf) {
        // Error entries without an errorMessage key are removed first. If nothing remains, the
        // import counts as successful and no error file is built.
        List<Map<String, Object>> costCfgErrorList = conf.getErrorList();
        if (!CollectionUtils.isEmpty(costCfgErrorList)) {
            Iterator<Map<String, Object>> iterator = costCfgErrorList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                if (!next.containsKey("errorMessage")) {
                    iterator.remove();
                }
            }
        }
        if (CollectionUtils.isEmpty(costCfgErrorList)) {
            // 当没有错误信息列表时才算导入成功
            this.updateProgress("true");
            return;
        }
        XSSFWorkbook workbook = null;
        SXSSFWorkbook wb = null;
        try {
            CostCfgImportParamEntity costCfgImportParamEntity = conf.getCostCfgImportParamEntity();
            String url = costCfgImportParamEntity.getUrl();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            workbook = new XSSFWorkbook(fileService.getInputStream(url));
            // A streaming workbook keeps only a window of rows in memory, sized by
            // ROW_ACCESS_WINDOWS_SIZE, until the sheet below changes its window.
            wb = new SXSSFWorkbook(CostExportConstants.ROW_ACCESS_WINDOWS_SIZE);

            Map<String, String> costCfgHeaders = costCfgImportParamEntity.getColumnKeyAndColumnNameMap();
            String costCfgSheetName = ResManager.loadKDString("成本设置", "CostCfgStartImportPlugin_12", SWC_PCS_FORMPLUGIN, new Object[0]);
            // 错误导出列比导入列多一列
            LinkedHashMap<String, String> errorCostCfgHeaders = addExportErrorHeader(costCfgHeaders);
            SXSSFSheet costCfgSheet = createCostCfgSheet(wb, errorCostCfgHeaders, costCfgSheetName);
            logger.info("CostCfgStartImportPlugin write2ExportContent begin 6-3");
            // Data rows start at row index 1, under the header row written by createCostCfgSheet.
            CostExportCommonHelper.write2ExportContent(costCfgSheet, 1, costCfgErrorList, errorCostCfgHeaders);
            logger.info("CostCfgStartImportPlugin write2ExportContent end 6-4");
            String exportFileName = getExportErrorFileName();
            CostCfgImportService service = new CostCfgImportService();
            service.flushAll(wb, exportFileName, getView());
            logger.info("CostCfgStartImportPlugin flushAll end 6-4");
        } catch (Exception e) {
            logger.error("CostCfgStartImportPlugin uploadErrorInfo error： ", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            CostExportCommonHelper.closeSafely(workbook);
            CostExportCommonHelper.closeSafely(wb);
        }
    }

    private String getExportErrorFileName() {
        IFormView parentView = getView().getParentView();
        String billName = parentView.getFormShowParameter().getCaption();
        // The parent list caption is put in place of %s in the localized file-name pattern.
        return String.format(Locale.ROOT, ResManager.loadKDString("%s导入错误信息", "CostCfgStartImportPlugin_5", SWC_PCS_FORMPLUGIN, new Object[0]), billName);
    }

    /**
     * 在导入列头前增加错误信息列
     * @param costCfgHeaders 导入列头
     * @return 错误导出列头
     */
    private LinkedHashMap<String, String> addExportErrorHeader(Map<String, String> costCfgHeaders) {
        // Insertion order makes errorMessage the first column, followed by the import columns in
        // their original order.
        LinkedHashMap<String, String> errorCostCfgHeaders = new LinkedHashMap<>(16);
        errorCostCfgHeaders.put("errorMessage", ResManager.loadKDString("错误信息", "CostCfgStartImportPlugin_6", SWC_PCS_FORMPLUGIN, new Object[0]));
        errorCostCfgHeaders.putAll(costCfgHeaders);
        return errorCostCfgHeaders;
    }

    private String getBillFormId() {
        // The parent must be a list view, since the cast fails with ClassCastException otherwise.
        IFormView parentView = this.getView().getParentView();
        IListView listView = (IListView) parentView;
        return listView.getBillFormId();
    }

    /**
     * 创建成本设置数据页
     * @param wb               工作簿
     * @param costCfgHeaders   列头信息
     * @param costCfgSheetName sheet页名称
     * @return created sheet
     */
    private SXSSFSheet createCostCfgSheet(SXSSFWorkbook wb, Map<String, String> costCfgHeaders, String costCfgSheetName) {
        SXSSFSheet costCfgSheet = wb.createSheet(costCfgSheetName);
        // 随机访问窗口大小设置为-1，默认为100
        costCfgSheet.setRandomAccessWindowSize(-1);
        CostExportCommonHelper.write2ExportHead(costCfgSheet, costCfgHeaders);
        return costCfgSheet;
    }

    /**
     * 打开导入进度条
     * @param view 成本设置界面
     */
    private void openImportProgressBar(IFormView view) {
        // Progress is reset to zero and saved before the form opens so it does not start from an
        // old value. The form gets this page's id as the "pageId" parameter and a close callback
        // whose action id closedCallBack matches.
        SWCPageCache pageCache = new SWCPageCache(view);
        pageCache.put("progress", CostCfgImportConstants.DOUBLE_ZERO);
        pageCache.saveChanges();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcfgimportprog");
        IListView listView = (IListView) view.getParentView();
        String costCfgName = listView.getFormShowParameter().getCaption();
        para.setCustomParam("title", ResManager.loadKDString("{0}导入进度", "CostCfgStartImportPlugin_13", SWC_PCS_FORMPLUGIN, new Object[]{costCfgName}));
        para.getOpenStyle().setShowType(ShowType.Modal);
        String pageId = view.getPageId();
        para.setCustomParam("pageId", pageId);
        para.setCaption(ResManager.loadKDString("导入进度条", "CostCfgStartImportPlugin_14", SWC_PCS_FORMPLUGIN, new Object[0]));
        para.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportprog"));
        view.showForm(para);
    }

    /**
     * 更新进度
     * 在导入 excel 分批处理时更新进度，处理中进度最大为99，全部完成后为100
     *
     * @param conf 导入参数，参考{@link #importCostCfgData(CostCfgImportConfig)}的注释
     * @param isFinished 是否已全部完成
     */
    private void updateProgress(CostCfgImportConfig conf, boolean isFinished) {
        // 处理进度
        int progress = 0;
        // 总行数
        int total = conf.getTotalRows();
        // 已处理行
        int finishCount = conf.getDealRows();
        // Progress is the ratio rounded half up to two decimals, times 100. For example, 333 of
        // 1000 gives 0.33 and 33, while 998 of 1000 rounds to 1.00 and 100, which is held at 99
        // until the final call passes true. A total of 0 counts as complete.
        if (isFinished) {
            progress = 100;
        } else if (total != 0) {
            progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
            if (progress == 100) {
                //开始写表时，进度就会到了100%，需要在结束时才变为100%
                progress = 99;
            }
        } else {
            progress = 100;
        }
        // The total and saved row counts are stored with the progress value under their own cache
        // keys.
        int saveExcelRows = conf.getSaveExcelRows();
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put("progress", progress);
        pageCache.put("importexceltotalrow", total);
        pageCache.put("importexcelsaverow", saveExcelRows);
        pageCache.saveChanges();
    }

    private String getParentBillFormId() {
        IListView listView = (IListView) this.getView().getParentView();
        return listView.getBillFormId();
    }

    /**
     * Always applies the user's data rule for the costadapter property. Only when org permission
     * is partial (the result is not null and does not cover all orgs) does it also limit adaptions
     * and cost structures to the permitted orgs; otherwise the business-unit filter passed on
     * stays null.
     */
    private void addCostAdaptionFilter(BeforeF7SelectEvent event) {
        String parentBillFormId = getParentBillFormId();
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", parentBillFormId, "costadapter",
                "47156aff000000ac");
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, parentBillFormId,
                "47150e89000000ac");
        QFilter adaptionBaseDataBuFilter = null;
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // 部分组织有权限
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            adaptionBaseDataBuFilter = BaseDataServiceHelper.getBaseDataFilter("lcs_costadaption", hasPermOrgs, true);
            // 添加成本结构过滤
            CostCfgHelper.addCostStruFilter(event, getView(), hasPermOrgs);
        }
        CostCfgHelper.addBaseDataAndBuFilter(event, baseDataRuleFilter, adaptionBaseDataBuFilter);
        logger.info("CostCfgStartImportPlugin addCostAdaptionFilter CustomFilters:{}", event.getCustomQFilters());
    }
}
