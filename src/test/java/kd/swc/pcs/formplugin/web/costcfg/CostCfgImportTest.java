/*
 * Tests the import flow of the department cost-setting list, starting each time from the start
 * dialog that the list's import operation opens. seedData builds the shared fixture before every
 * test. It creates a cost structure whose two department dimensions are a cost center looked up
 * from bos_costcenter and a free remark, two adaptions on different orgs, one cost center and the
 * admin orgs D1 and D2. Workbooks are built in memory with Apache POI and uploaded. importRows
 * runs the whole path in order: upload, choose the adaption, click OK, wait for the background
 * job, then tick the progress dialog. read pulls a produced workbook back from the attachment file
 * service.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import static kd.bos.host.HostRunner.click;
import static kd.bos.host.HostRunner.setValue;
import static kd.bos.host.HostRunner.tick;
import static kd.swc.pcs.Fixture.names;
import static kd.swc.pcs.Fixture.row;
import static kd.swc.pcs.Fixture.rows;
import static kd.swc.pcs.Fixture.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.host.Permissions;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.Fixture;

class CostCfgImportTest {
    private static final String DEPT = "pcs_costdeptcfg";
    /**
     * Read once when the class loads; every permission and data-rule call in these tests is keyed
     * by this user id.
     */
    private static final long USER = RequestContext.get().getCurrUserId();
    /**
     * NAMES and KEYS are the template's two header rows, display names over field keys, matched by
     * position. The import refuses a file unless its first two rows equal these lists.
     */
    private static final List<String> NAMES = List.of("算发薪管理组织编码", "成本设置对象编码", "成本类型", "成本中心", "备注", "比例(%)");
    private static final List<String> KEYS = List.of("orgNumber", "costCfgNumber", "costType", "segment1", "segment3", "proportion");

    private DynamicObject orgA;
    private DynamicObject adaption;
    private ListView list;
    private FormView start;

    @BeforeEach
    void seedData() {
        Fixture.reset();
        seed("lcs_costbizobj", "id", SWCCostConstants.COST_TYPE_DEPT);
        // One collection ties both dimension entries to the department business object, so both
        // dimensions apply to this form's type.
        DynamicObjectCollection ofDept = rows(row("costbizobj", row("id", SWCCostConstants.COST_TYPE_DEPT)));
        orgA = seed("bos_org", "name", "orgA", "number", "A");
        // The cost center dimension is stored in segment number 1 and the remark in number 3,
        // matching segment1 and segment3 in KEYS; an entry's combined value joins them with a dot,
        // as in 研发中心.甲.
        DynamicObject stru = seed("lcs_coststru", "dimensionentry", rows(
                row("seq", 1, "storageset", row("number", "1"), "costdimension", seed("lcs_costdimension", "name", "成本中心", "valuetype", "1",
                        "valuesource", row("number", "bos_costcenter"), "displayproperty", "2"), "subentryentity", ofDept),
                row("seq", 2, "storageset", row("number", "3"), "costdimension", seed("lcs_costdimension", "name", "备注", "valuetype", "3"),
                        "subentryentity", ofDept)));
        adaption = seed("lcs_costadaption", "name", "adaption", "createorg", orgA, "coststru", stru);
        // A second adaption on another org, so the lookup test can show permitted orgs narrowing
        // the list to orgA's adaption.
        seed("lcs_costadaption", "name", "ofOrgB", "createorg", seed("bos_org", "name", "orgB"), "coststru", stru);
        seed("bos_costcenter", "name", "研发中心");
        seed("haos_adminorghr", "name", "d1", "number", "D1");
        seed("haos_adminorghr", "name", "d2", "number", "D2");
        list = HostRunner.openList(DEPT);
        HostRunner.operate(list, "donothing_import");
        // The import operation opens the start dialog as the list's first child; every test drives
        // it from there.
        start = list.children.get(0);
    }

    /** A workbook whose first rows are the given ones, then the data rows. */
    private static byte[] workbook(List<List<String>> rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // Each inner list becomes one row, and each row gets only as many cells as it has
            // values, so headers of any width can be written.
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static List<List<String>> read(Object url) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(FileServiceFactory.getAttachmentFileService().getInputStream((String) url))) {
            // Every caller of read checks the first sheet's name, both for the template and for
            // the error workbook.
            assertEquals("成本设置", workbook.getSheetAt(0).getSheetName());
            for (Row row : workbook.getSheetAt(0)) {
                rows.add(Fixture.cells(row));
            }
        }
        return rows;
    }

    /** Uploads a file with the template's two header rows and these data rows, and starts the import. */
    private FormView importRows(List<String>... dataRows) throws IOException {
        List<List<String>> rows = new ArrayList<>(List.of(NAMES, KEYS));
        rows.addAll(List.of(dataRows));
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(rows));
        // The adaption is chosen after the upload, and both must be present before OK is accepted.
        setValue(start, "costadaption", adaption.getPkValue());
        click(start, "btnok");
        // The import runs in the background, so the progress dialog is taken only after that work
        // finishes.
        HostRunner.awaitBackground();
        FormView progress = start.children.get(0);
        // Two ticks let the progress dialog finish; the success test then expects both dialogs
        // closed.
        tick(progress, "progressbarap");
        tick(progress, "progressbarap");
        return progress;
    }

    @Test
    void templateCarriesTheExportColumnsOfTheTypeAndAdaption() throws IOException {
        setValue(start, "costadaption", adaption.getPkValue());
        click(start, "btndownload");
        // A download client action carries the file URL as its second element. The template's rows
        // must be exactly NAMES over KEYS.
        assertEquals(List.of(NAMES, KEYS), read(start.clientActions.get(0)[1]));
    }

    @Test
    void uploadShowsTheFileNameAndReuploadClearsIt() throws IOException {
        // An empty workbook is enough here, since only the file name and the panel switch are
        // checked.
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(List.of()));
        assertEquals("data.xlsx", start.getModel().getValue("filename"));
        assertEquals(Map.of("filepanel", true, "uploadpanel", false), start.visible);
        click(start, "btnresetfile");
        assertEquals("", start.getModel().getValue("filepath"));
        assertEquals(Map.of("filepanel", false, "uploadpanel", true), start.visible);
    }

    @Test
    void adaptionLookupFollowsTheDataRuleAndPermittedOrgs() {
        seed("lcs_costadaption", "name", "shared");
        // The data rule hides "shared", leaving both seeded adaptions. Restricting permitted orgs
        // to orgA then also drops ofOrgB.
        Permissions.setDataRule(USER, DEPT, "costadapter", new QFilter("name", "!=", "shared"));
        assertEquals(List.of("adaption", "ofOrgB"), names(HostRunner.f7(start, "costadaption").getRows()));
        Permissions.setPermOrgs(USER, DEPT, List.of(orgA.getLong("id")));
        assertEquals(List.of("adaption"), names(HostRunner.f7(start, "costadaption").getRows()));
    }

    @Test
    void startNeedsTheRightAFileAndAnAdaption() throws IOException {
        // Each of the three clicks fails for a different reason: the denied right, then no file,
        // then no adaption. Permissions.clear lifts the denial so the second check is reached.
        Permissions.deny(USER, DEPT, "4730fc9f000003ae");
        click(start, "btnok");
        Permissions.clear();
        click(start, "btnok");
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(List.of(NAMES, KEYS)));
        click(start, "btnok");
        assertEquals(List.of("没有操作权限。", "请上传数据文件后操作。", "请先填写“人力成本维度方案”，再开始导入。"), start.errors);
    }

    @Test
    void aFileWithTheWrongHeaderOrNoDataIsRefused() throws IOException {
        setValue(start, "costadaption", adaption.getPkValue());
        // Three refusals in turn. A one-column header does not match the template. A names row
        // followed directly by data does not match either, because the data row sits where KEYS
        // should be. Headers alone give the empty-data message.
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(List.of(List.of("编码"), List.of("number"), List.of("D1"))));
        click(start, "btnok");
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(List.of(NAMES, List.of("A", "D1", "成本设置", "研发中心", "甲", "60"),
                List.of("A", "D1", "成本设置", "研发中心", "乙", "40"))));
        click(start, "btnok");
        HostRunner.upload(start, "btnupload", "data.xlsx", workbook(List.of(NAMES, KEYS)));
        click(start, "btnok");
        assertEquals(List.of("导入模板不正确，请下载最新的模板。", "导入模板不正确，请下载最新的模板。", "导入文件中没有数据。"), start.errors);
        assertTrue(start.children.isEmpty());
    }

    @Test
    void aGoodFileCreatesTheSettingsWithTheirSegmentsAndTheListShowsThem() throws IOException {
        // The two D1 rows (60 and 40) group into one setting with two entries, and the D2 row
        // forms a second setting, so the list shows two records.
        FormView progress = importRows(List.of("A", "D1", "成本设置", "研发中心", "甲", "60"), List.of("A", "D1", "成本设置", "研发中心", "乙", "40"),
                List.of("A", "D2", "兜底", "研发中心", "", "100"));
        assertEquals("组织薪酬成本设置成本设置导入起始页", start.getFormShowParameter().getCaption());
        assertTrue(progress.isClosed());
        assertTrue(start.isClosed());
        assertEquals(List.of("导入成功。"), list.successes);
        assertEquals(2, list.getRows().size());
        DynamicObject d1 = DataStore.query(DEPT, List.of(new QFilter("source.number", "=", "D1")), null).get(0);
        assertEquals(List.of("研发中心.甲", "研发中心.乙"), d1.getDynamicObjectCollection("costcfgentryentity").stream()
                .map(entry -> entry.getString("coststrucfgvalue")).toList());
        // The org code "A" in the first column resolves to orgA, which becomes the setting's
        // creating org.
        assertEquals(orgA.getPkValue(), d1.get("createorg.id"));
    }

    @Test
    void aGroupAcrossTheBatchBoundaryAndTheRowAfterItAreImported() throws IOException {
        List<List<String>> rows = new ArrayList<>();
        // 502 rows: indices 0 to 497 go to D1 (498 rows), 498 to 500 go to D2 (3 rows), and 501
        // goes to D3 (1 row). D2's group therefore runs past the 500th row.
        for (int i = 0; i < 502; i++) {
            rows.add(List.of("A", i < 498 ? "D1" : i < 501 ? "D2" : "D3", "成本设置", "研发中心", "R" + i, "1"));
        }
        // D3 is seeded only here, so the other tests see just D1 and D2.
        seed("haos_adminorghr", "name", "d3", "number", "D3");
        importRows(rows.toArray(new List[0]));
        assertEquals(List.of("导入成功。"), list.successes);
        // Sorting by source number lines the counts up as D1, D2, D3.
        assertEquals(List.of(498, 3, 1), DataStore.query(DEPT, null, "source.number").stream()
                .map(record -> record.getDynamicObjectCollection("costcfgentryentity").size()).toList());
    }

    @Test
    void badRowsAreReportedWithCountsAndAnErrorWorkbookWhileGoodOnesAreImported() throws IOException {
        // D9 is never seeded, so its row fails while the D1 row is still stored.
        FormView progress = importRows(List.of("A", "D1", "成本设置", "研发中心", "甲", "100"), List.of("A", "D9", "成本设置", "研发中心", "乙", "100"));
        assertEquals("共2条数据，成功1条，失败1条。", progress.texts.get("numcontentlabel"));
        assertEquals(1, DataStore.query(DEPT, null, null).size());
        click(progress, "btndetails");
        // The error workbook puts the message in the first column, ahead of the row's original
        // cells.
        List<List<String>> errorRows = read(progress.clientActions.get(0)[1]);
        assertEquals("错误信息", errorRows.get(0).get(0));
        assertEquals(List.of("“成本设置对象编码”D9不存在。", "A", "D9"), errorRows.get(1).subList(0, 3));
        // Opening the details closes the progress dialog but leaves the start dialog open, so the
        // user can upload a corrected file.
        assertTrue(progress.isClosed());
        assertTrue(!start.isClosed());
    }
}
