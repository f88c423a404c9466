/*
 * Exports the dispatch records saved for one task as a spreadsheet and sends it to the client as a
 * download. The four-column header template is built while the fields initialize, before any
 * constructor body runs, so the export helper is ready whichever constructor is used. loadData
 * queries the records for taskId, writes one sheet row per record and saves the workbook to a URL.
 * taskId and view must be set, through the two-argument constructor or the setters, before
 * loadData is called.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TaskDispatchExportPlugin {
    private Long taskId;
    private IFormView view;
    /**
     * The template comes from getTemplateData, which reads no instance state, so building it here
     * before taskId and view are assigned is fine.
     */
    private FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateData());

    public static TaskDispatchExportPlugin getInstance(Long taskId, IFormView view) {
        return new TaskDispatchExportPlugin(taskId,view);
    }

    public TaskDispatchExportPlugin(Long taskId, IFormView view){
        this.taskId = taskId;
        this.view = view;
    }


    /**
     * Leaves taskId and view null, so setTaskId and setView must be called before loadData.
     */
    public TaskDispatchExportPlugin(){

    }
    /**
     * 查询数据
     */
    private List<DynamicObject> getTaskData() {
        QFBuilder builder = new QFBuilder("taskid", "=", this.taskId);
       // Loads only the organization, the executor and the supervisor entry fields of records
       // whose taskid matches.
       DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskdispatchsave", "distorg,executor,entryentity.supervisor",builder.toArray());
       // Returns null rather than an empty list; loadData treats null as "nothing to export".
       if (load == null || load.length == 0) {
           return null;
       }
       // Records without an organization are dropped; if every record lacks one, the result is
       // null as well.
       List<DynamicObject> distorg =  Arrays.stream(load).filter(o -> o.get("distorg") != null).collect(Collectors.toList());
       if (distorg.size() == 0){
           return null;
       }
        return distorg;
    }

    /**
     * 导出数据
     */
    public void loadData() {
        List<DynamicObject>  taskData = getTaskData();
        if (taskData == null) {
            this.view.showTipNotification(ResManager.loadKDString("未找到可导出数据","TaskDispatchExportPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        XSSFWorkbook xssfWorkbook = fileImportUtils.createImportTemplate();
        // 表格数据
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        Row row;
        // Writing starts at zero-based row index 3, so the first record lands on the fourth sheet
        // row and rows 0 to 2 are not written here.
        int rowNum = 3;
        for (DynamicObject taskDatum : taskData) {
            // 填充数据
            row = fileImportUtils.getRow(sheet,rowNum);
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 0),taskDatum.getString("distorg.number"));
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 1),taskDatum.getString("distorg.name"));
            // A missing executor is written as an empty string instead of reading the number
            // through an empty reference.
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 2),taskDatum.get("executor") == null? "": taskDatum.getString("executor.number"));
            DynamicObjectCollection entryentity = taskDatum.getDynamicObjectCollection("entryentity");
            // With no supervisor entries, column 3 stays unwritten, but rowNum still advances so
            // the next record does not overwrite this row.
            if (entryentity == null || entryentity.size() == 0){
                rowNum++;
                continue;
            }
            // The set drops duplicate supervisor numbers but keeps no order, so entries A, B, A
            // give "A,B" or "B,A".
            Set<String> numbers = new HashSet<>(16);
            for (DynamicObject object : entryentity) {
                numbers.add(object.getString("supervisor.number"));
            }
            // The comma join matches the column-3 header note, which asks for multiple employee
            // numbers separated by English commas.
            fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 3),String.join(",", numbers));
            rowNum++;
        }

        // The success tip is shown before the workbook is saved to a URL.
        this.view.showSuccessNotification(ResManager.loadKDString("导出成功","TaskDispatchExportPlugin_1", "epm-eb-formplugin", new Object[0]));
        String url = fileImportUtils.saveFileAsUrl(xssfWorkbook,ResManager.loadKDString("任务下达导出数据","TaskDispatchExportPlugin_2", "epm-eb-formplugin", new Object[0]));
        // Asks the client to download the saved file from the returned URL.
        this.view.getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * 导出标题及格式
     * @return ImportEntity
     */
    private ImportEntity getTemplateData() {
        ImportEntity importData = new ImportEntity();
        // LinkedHashMap keeps the insertion order, and the keys "0" to "3" are the same column
        // indexes that loadData writes through getCell.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        // 按列序号依次放入表头
        headerMap.put("0", new Header(ResManager.loadKDString("*组织编码","TaskDispatchExportPlugin_3", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("必填项，单选，填写组织编码","TaskDispatchExportPlugin_4", "epm-eb-formplugin", new Object[0])));
        headerMap.put("1", new Header(ResManager.loadKDString("~组织名称","TaskDispatchExportPlugin_5", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验","TaskDispatchExportPlugin_6", "epm-eb-formplugin", new Object[0])));
        headerMap.put("2", new Header(ResManager.loadKDString("任务执行人","TaskDispatchExportPlugin_7", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("选填项，单选，填写执行人员工编号","TaskDispatchExportPlugin_8", "epm-eb-formplugin", new Object[0])));
        headerMap.put("3", new Header(ResManager.loadKDString("监督人","TaskDispatchExportPlugin_9", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("选填项，可多选，多选请用英文逗号(,)把员工编号隔开","TaskDispatchExportPlugin_10", "epm-eb-formplugin", new Object[0])));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。","TaskDispatchExportPlugin_11", "epm-eb-formplugin", new Object[0]));
        importData.setSheetTitle(ResManager.loadKDString("任务下达","TaskDispatchExportPlugin_12", "epm-eb-formplugin", new Object[0]));
        return importData;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
