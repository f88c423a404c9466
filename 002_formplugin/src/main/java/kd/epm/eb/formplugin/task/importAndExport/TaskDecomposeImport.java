/*
 * Imports an Excel sheet that adds executors and supervisors to task assignments already listed on
 * a parent page, and serves the blank template for that sheet. Upload and remove events keep a
 * JSON list of uploaded file URLs in the page cache under "file_url". Clicking btnok loads the
 * page rows passed in as the serialized "entryentity" parameter, reads the cached files as
 * workbooks and checks their header row. It then matches each data row by position against those
 * page rows, writes failed rows into an error workbook, and saves the merged assignments. Finally
 * it returns a result code to the parent view and closes.
 */
package kd.epm.eb.formplugin.task.importAndExport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.BgTaskProcessServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 任务分解
 *
 */
public class TaskDecomposeImport extends AbstractFormPlugin implements UploadListener {
    /**
     * Custom parameter name under which the parent page passes the task pack id; getTask reads it
     * to query existing processes.
     */
    public static final String CACHE_SEL_TASK_PACK = "CACHE_SEL_TASK_PACK";
    private static Log log = LogFactory.getLog(TaskDecomposeImport.class); // 日志

    /**
     * Index of the first data row. Rows 0 to 2 hold the template header, and row 2 carries the
     * column titles that checkFileFormat compares. For example, a sheet whose last row index is 7
     * has 7 + 1 - 3 = 5 data rows.
     */
    private final static int rowIndex = 3; // 从第几行开始取值

    /**
     * Page rows deserialized at the start of importData; handleProperties and getDistInfoNew both
     * read it, so it must be loaded before either runs. Upload rows are matched to it by position,
     * not by key.
     */
    private DynamicObjectCollection entitys;

    // 序时簿导入方法类
    private FileImportUtils fileImportUtils;

    // 模板缓存KEY
    private static final String cache_templatedata = "cache_templatedata";

    /**
     * 获取字段名称
     *
     * @return
     */
    public static String[] getHeadInfo() {
        // The array order fixes the column layout used everywhere: 0 org number, 2 task name, 3
        // admin number, 5 executor numbers, 7 supervisor numbers, with the name columns in
        // between. A leading "*" marks a required field. The strings must equal the header cells
        // exactly, after trimming, or checkFileFormat rejects the file.
        return new String[]{TaskDecomposeImport.getHeadEntryNumber(), TaskDecomposeImport.getHeadEntryName(),
            TaskDecomposeImport.getHeadTaskName(), TaskDecomposeImport.getHeadAdminiNumber(),
            TaskDecomposeImport.getHeadAdminiName(), TaskDecomposeImport.getHeadExecuteNumber(),
            TaskDecomposeImport.getHeadExecuteName(), TaskDecomposeImport.getHeadSuperNumber(),
            TaskDecomposeImport.getHeadSuperName()};
    }

    /**
     * 字段名称描述
     *
     * @return
     */
    private String[] getTipsInfo() {
        // Each index holds the input hint for the header at the same index of getHeadInfo;
        // prepareTemplateData pairs them by index, so both arrays must keep nine entries in the
        // same order.
        String[] arr = new String[9];

        arr[0] = ResManager.loadKDString("必填项，单选，填写组织编码", "BgTaskDecomposePlugin_Tips_1",
                "epm-eb-formplugin");
        arr[1] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_Tips_2",
                "epm-eb-formplugin");
        arr[2] = ResManager.loadKDString("必填项，单选，填写任务名称", "BgTaskDecomposePlugin_Tips_3",
                "epm-eb-formplugin");
        arr[3] = ResManager.loadKDString("必填项，单选，填写管理员工号", "BgTaskDecomposePlugin_Tips_4",
                "epm-eb-formplugin");
        arr[4] = ResManager.loadKDString("选填项，单选，主要用于对照编码，此项不进行校验", "BgTaskDecomposePlugin_Tips_2",
                "epm-eb-formplugin");
        arr[5] = ResManager.loadKDString("选填项，多选，填写执行人工号，多选请用英文（,）隔开",
                "BgTaskDecomposePlugin_Tips_5", "epm-eb-formplugin");
        arr[6] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开",
                "BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        arr[7] = ResManager.loadKDString("选填项，多选，填写监督人工号，多选请用英文（,）隔开",
                "BgTaskDecomposePlugin_Tips_6", "epm-eb-formplugin");
        arr[8] = ResManager.loadKDString("选填项，多选，主要用于对照编码，此项不进行校验，多选请用英文（,）隔开",
                "BgTaskDecomposePlugin_Tips_2", "epm-eb-formplugin");
        return arr;
    }

    private static String getHeadEntryNumber() {
        return ResManager.loadKDString("*组织编码", "TaskDecomposeImport_0",
                "epm-eb-formplugin");
    }

    private static String getHeadEntryName() {
        return ResManager.loadKDString("组织名称", "TaskDecomposeImport_1", "epm-eb-formplugin");
    }

    private static String getHeadTaskName() {
        return ResManager.loadKDString("*任务名称", "TaskDecomposeImport_2", "epm-eb-formplugin");
    }

    private static String getHeadAdminiNumber() {
        return ResManager.loadKDString("*管理员工号", "TaskDecomposeImport_3", "epm-eb-formplugin");
    }

    private static String getHeadAdminiName() {
        return ResManager.loadKDString("管理员名称", "TaskDecomposeImport_4", "epm-eb-formplugin");
    }

    private static String getHeadExecuteNumber() {
        return ResManager.loadKDString("执行人工号", "TaskDecomposeImport_5", "epm-eb-formplugin");
    }

    private static String getHeadExecuteName() {
        return ResManager.loadKDString("执行人名称", "TaskDecomposeImport_6", "epm-eb-formplugin");
    }

    private static String getHeadSuperNumber() {
        return ResManager.loadKDString("监督人工号", "TaskDecomposeImport_7", "epm-eb-formplugin");
    }

    private static String getHeadSuperName() {
        return ResManager.loadKDString("监督人名称", "TaskDecomposeImport_8", "epm-eb-formplugin");
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only two buttons are handled, and both are registered in registerListener; any other key
        // is ignored.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            importData();
        } else if ("btndownload".equals(key)) {
            getTemplateData();
        }
    }

    /**
     * 导入数据
     */
    private void importData() {
        // The order matters: page rows first, then the uploaded streams, then workbook parsing and
        // header checks, and only then row processing. Each check throws through
        // returnExceptionMessage, so later steps never see a missing file or a wrong header.
        try {
            entitys = getEntitys();
            // With no page rows there is nothing to match against, so a notification is shown and
            // the uploaded files are not read.
            if (entitys.size() == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("当前页面任务包无任务,请检查",
                        "TaskDecomposeImport_9", "epm-eb-formplugin"));
                return;
            }
            List<InputStream> inportStreams = getInportStreams();
            // 检查是否有上传文件，如果为空，返回 checkTemplate
            String message = checkTemplate(inportStreams);
            // 判断是否为空
            returnExceptionMessage(message);
            // 2、导入 导入文件读取
            List<XSSFWorkbook> uploadBooks = getXSSFWorkbooks(inportStreams);
            // 检查上传文件是否有问题 checkFileFormat
            message = checkFileFormat(uploadBooks);
            // 判断是否有上传文件是否有问题
            returnExceptionMessage(message);

            // 3、组装 处理属性文件
            for (XSSFWorkbook uploadBook : uploadBooks) {
                // Each workbook is processed separately, but handleProperties closes the view when
                // it finishes. The attachment panel is limited to one file in afterCreateNewData.
                handleProperties(uploadBook);
            }

        } catch (Exception e) {
            // Every failure, including the KDBizException thrown by the checks above, is logged
            // and rethrown as a KDBizException carrying the same message.
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Validates the rows of the first sheet against the page rows and collects resolved user ids
     * into the assignment map. It copies every processed row into an error workbook and writes a
     * message into column 0 of each failing row, then hands everything to returnData.
     */
    private void handleProperties(XSSFWorkbook uploadBook) {
        XSSFSheet uploadBookSheet = uploadBook.getSheetAt(0);
        XSSFWorkbook errorBook = new XSSFWorkbook();
        // The error sheet starts with the three header rows copied, so row numbers in the error
        // file line up with the uploaded file.
        XSSFSheet errorBookSheet = this.getErrorBookSheet(errorBook, uploadBookSheet);
        int colNum = getHeadInfo().length;
        // Position in entitys. It advances once for each non-blank row, whether or not that row
        // passes, so row i is compared with entitys[i - 3].
        int index = 0;
        // Stays null until the first failing row; setTip then sets it to "1", and returnData only
        // checks whether it is empty.
        String tip = null;
        // Receives every user id that resolved successfully, with duplicates kept. Only its size
        // is used, to tell returnData whether anything should be saved.
        List<Long> updateData = new ArrayList<>(16);
        // 获取总行数
        int lastRowNum = uploadBookSheet.getLastRowNum();
        // The data row count must equal the page row count exactly. For example, five page rows
        // need a last row index of 7. On a mismatch a tip is shown and the method returns without
        // closing the view or saving anything.
        if (entitys.size() != lastRowNum + 1 - rowIndex) {
            getView().showTipNotification(ResManager.loadKDString(
                    "引入文件行数与页面任务行数不符,请检查", "TaskDecomposeImport_10", "epm-eb-formplugin"));
            return;
        }
        // Resolves the executor and supervisor numbers of all rows with one user query, instead of
        // one query per row.
        Map<String, Long> executeMap = getExecuteMap(uploadBookSheet, lastRowNum);
        // Seeded with the current executors and supervisors of every page row. Imported ids are
        // added to these sets, so existing assignments are kept, and a duplicate id has no effect.
        Map<String, Pair<Set<Long>, Set<Long>>> distInfoNew = getDistInfoNew();

        for (int i = rowIndex; i <= lastRowNum; i++) {
            XSSFRow uploadRow = uploadBookSheet.getRow(i);

            // Joins the trimmed text of cells 0 to 9. An all-empty result ends the loop, so any
            // rows after the first blank row are not processed.
            StringBuilder rowText = new StringBuilder();
            for (int cellIndex = 0; cellIndex < 10; cellIndex++) {
                rowText.append(this.getStringValue(uploadRow.getCell(cellIndex),
                        this.getCellTypeEnum(uploadRow.getCell(cellIndex))));
            }

            if (rowText.toString().isEmpty()) {
                break;
            }

            // The error row uses the same index as the upload row, and copyRow shifts the cells
            // one column right to leave column 0 free for the message.
            XSSFRow errorRow = errorBookSheet.createRow(i);
            copyRow(uploadRow, errorRow, colNum);
            // Column cursor for the checks: 0 org number, then +2 for task name at 2, +1 for admin
            // number at 3, and checkSupervisor reads executors at 5. The supervisor column is then
            // found at 7 from its return value.
            int columnNumber = 0;
            StringBuilder message = new StringBuilder();
            StringBuilder strblr = new StringBuilder();

            DynamicObject dynamicObject = entitys.get(index++); // 页面获取数据

            // 组织编码
            DynamicObject newEntry = checkEntry(message, uploadRow, columnNumber, dynamicObject); // 对比页面数据
            // A failed org check ends validation of this row; the task, admin and user columns are
            // only checked after the previous step passed.
            if (StringUtils.isNotEmpty(message.toString())) {
                this.returnErrorTip(message, errorRow, errorBook);
                tip = setTip(tip);
            } else {
                // Builds the key "orgId_taskId" in two steps, the task id being appended once the
                // task matches, so it has the same form as the keys made in getDistInfoNew.
                strblr.append(newEntry.getLong("id")).append("_"); // 组织ID
                // 任务编码
                columnNumber += 2;
                XSSFCell taskCell = uploadRow.getCell(columnNumber);
                String taskValue = this.getStringValue(taskCell, this.getCellTypeEnum(taskCell));
                DynamicObject task = dynamicObject.getDynamicObject("task");
                String taskName = task.getString("name");
                // The row fails if the cell differs from the page task name or is empty, so a
                // blank cell never matches a blank name.
                if (!StringUtils.equals(taskName, taskValue) || StringUtils.isEmpty(taskValue)) {
                    message.append(ResManager.loadKDString("任务不匹配或为空", "TaskDecomposeImport_11",
                            "epm-eb-formplugin"));
                }
                if (StringUtils.isNotEmpty(message.toString())) {
                    this.returnErrorTip(message, errorRow, errorBook);
                    tip = setTip(tip);
                } else {
                    // The key is now complete; the admin number is checked before the map entry is
                    // used.
                    strblr.append(task.getLong("id"));
                    // 管理员工号
                    columnNumber++;
                    XSSFCell assignerCell = uploadRow.getCell(columnNumber);
                    String assignerValue = this.getStringValue(assignerCell, this.getCellTypeEnum(assignerCell));
                    DynamicObject assigner = dynamicObject.getDynamicObject("assigner");
                    String assignerNumber = assigner.getString("number");
                    if (!StringUtils.equals(assignerValue, assignerNumber) || StringUtils.isEmpty(assignerValue)) {
                        message.append(ResManager.loadKDString("管理员工号不匹配或为空", "TaskDecomposeImport_16",
                                "epm-eb-formplugin"));
                    }
                    if (StringUtils.isNotEmpty(message.toString())) {
                        this.returnErrorTip(message, errorRow, errorBook);
                        tip = setTip(tip);
                    } else {
                        // Looked up with the key built above and changed in place, so ids added
                        // here reach the map saved in returnData.
                        Pair<Set<Long>, Set<Long>> setSetPair = distInfoNew.get(strblr.toString());
                        String executeTips = ResManager.loadKDString("执行人工号未找到:", "TaskDecomposeImport_12",
                                "epm-eb-formplugin");
                        // 执行人工号
                        int count = this.checkSupervisor(message, updateData, executeMap, uploadRow,
                                columnNumber, setSetPair, executeTips);
                        // 监督人工号
                        String supervisorTips = ResManager.loadKDString("监督人工号未找到:", "TaskDecomposeImport_13",
                                "epm-eb-formplugin");

                        // The supervisor column, 5 + 2 = 7. Empty segments are skipped here, and
                        // an empty cell gives a single empty segment.
                        XSSFCell supervisorCell = uploadRow.getCell(count + 2);
                        String supervisorValue = this.getStringValue(supervisorCell, this.getCellTypeEnum(supervisorCell));
                        String[] supervisorSplit = supervisorValue.split(",");
                        for (String supervisor : supervisorSplit) {
                            // A known number adds its user id to the supervisor set and to
                            // updateData. An unknown one is added to the row message: with the
                            // supervisor prefix when the message is still empty, and after a comma
                            // otherwise. For example, unknown executor X9 and unknown supervisor
                            // Y7 give the executor prefix followed by "X9,Y7".
                            if (executeMap.get(supervisor) != null) {
                                setSetPair.getValue().add(executeMap.get(supervisor));
                                updateData.add(executeMap.get(supervisor));
                            } else if (StringUtils.isNotEmpty(supervisor)) {
                                if (StringUtils.isNotEmpty(message.toString())) {
                                    message.append(",").append(supervisor);
                                } else {
                                    message.append(supervisorTips).append(supervisor);
                                }
                            }
                        }
                        // One combined message is written for executor and supervisor failures,
                        // while the ids from the same row that did resolve stay in the map.
                        if (StringUtils.isNotEmpty(message.toString())) {
                            this.returnErrorTip(message, errorRow, errorBook);
                            tip = setTip(tip);
                        }
                    }

                }
            }

        }
        // 组装返回对象
        returnData(errorBook, tip, updateData, distInfoNew);
        getView().close();
    }

    /**
     * Picks one of four result codes for the parent: "1" when ids were saved and some rows failed,
     * "2" when nothing resolved and some rows failed, "3" when ids were saved with no failures,
     * and "4" when nothing changed. An error workbook download is only offered when a row failed.
     */
    private void returnData(XSSFWorkbook errorBook, String tip, List<Long> updateData, Map<String, Pair<Set<Long>, Set<Long>>> distInfoNew) {
        String fileName = "";
        try {
            fileName = ResManager.loadKDString("数据引入出错详情", "TaskDecomposeImport_14",
                    "epm-eb-formplugin");
            // Saving runs only when at least one id resolved; it passes the whole map, including
            // the rows that reported errors.
            if (updateData.size() > 0 && StringUtils.isNotEmpty(tip)) {
                BgTaskPackServiceHelper.distributionProcessNew(getSelModel(), distInfoNew, getUserId());
                // Stores the error workbook as a temporary file and tells the client to download
                // it from the returned URL.
                this.getView().getService(IClientViewProxy.class)
                        .addAction("download", TaskDecomposeImport.writeFile(errorBook, fileName)); // 错误模版
                this.getView().returnDataToParent("1");
            } else if (updateData.size() == 0 && StringUtils.isNotEmpty(tip)) {
                this.getView().returnDataToParent("2");
                this.getView().getService(IClientViewProxy.class)
                        .addAction("download", TaskDecomposeImport.writeFile(errorBook, fileName)); // 错误模版
            } else if (updateData.size() > 0 && StringUtils.isEmpty(tip)) {
                BgTaskPackServiceHelper.distributionProcessNew(getSelModel(), distInfoNew, getUserId());
                this.getView().returnDataToParent("3");
            } else if (updateData.size() == 0 && StringUtils.isEmpty(tip)) {
                this.getView().returnDataToParent("4");
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Compares the trimmed cell at columnNumber with the org number of the page row and adds a
     * message when they differ or the cell is empty. It returns the org object in either case, and
     * the caller decides by the message.
     */
    private DynamicObject checkEntry(StringBuilder message, XSSFRow uploadRow, int columnNumber, DynamicObject dynamicObject) {
        XSSFCell entryCell = uploadRow.getCell(columnNumber);
        String entryValue = this.getStringValue(entryCell, this.getCellTypeEnum(entryCell)); // 待导入文件
        DynamicObject org = dynamicObject.getDynamicObject("org");
        String orgNumber = org.getString("number"); // 页面数据
        if (!StringUtils.equals(orgNumber, entryValue) || StringUtils.isEmpty(entryValue)) {
            message.append(ResManager.loadKDString("组织编码不匹配或为空", "TaskDecomposeImport_15",
                    "epm-eb-formplugin"));
        }
        return org;
    }

    /**
     * Reads the executor column at columnNumber + 2, turns each comma-separated number into a user
     * id through executeMap, and adds it to the executor set of the pair and to updateData.
     * Numbers it cannot resolve are added to message. It returns the column it read, so the caller
     * can find the supervisor column.
     */
    private int checkSupervisor(StringBuilder message, List<Long> updateData, Map<String, Long> executeMap, XSSFRow uploadRow, int columnNumber, Pair<Set<Long>, Set<Long>> setSetPair, String tips) {
        // 执行人工号
        columnNumber += 2;
        XSSFCell supervisorCell = uploadRow.getCell(columnNumber);
        String supervisorValue = this.getStringValue(supervisorCell, this.getCellTypeEnum(supervisorCell));
        String[] supervisorSplit = supervisorValue.split(",");
        // An empty cell splits into one empty string; that case returns at once and adds no
        // message.
        if (supervisorSplit.length == 1 && StringUtils.isEmpty(supervisorSplit[0])) {
            return columnNumber;
        }
        for (String supervisor : supervisorSplit) {
            if (executeMap.get(supervisor) != null) {
                setSetPair.getKey().add(executeMap.get(supervisor));
                updateData.add(executeMap.get(supervisor));
            } else if (StringUtils.isNotEmpty(message.toString())) {
                message.append(",").append(supervisor);
            } else {
                message.append(tips).append(supervisor);
            }
        }
        return columnNumber;
    }

    /**
     * Turns an empty tip into "1" and keeps any other value, so the tip works as a flag meaning at
     * least one row failed.
     */
    private String setTip(String tip) {
        if (StringUtils.isEmpty(tip)) {
            return "1";
        }
        return tip;
    }

    /**
     * 返回任务分配数据集，键为：组织ID_任务ID
     */
    protected Map<String, Pair<Set<Long>, Set<Long>>> getDistInfoNew() {
        // Builds the assignment map keyed "orgId_taskId", holding executor and supervisor id sets,
        // from the current page rows. Each page row must still have a matching process in the task
        // pack and model, otherwise it throws and asks for a page refresh.
        Long model = getSelModel();
        final Map<String, Pair<Set<Long>, Set<Long>>> taskDistMap = new HashMap<>(16);// 执行人，监督人
        Collection<Map<String, Object>> processs = BgTaskProcessServiceHelper.queryProcess(getTask(), model,
                null, getUserId());
        for (DynamicObject dist : entitys) {// 检查数据是否已更改
            // Matches on both org id and task id. The values in the process map are compared with
            // equals against Long, so they must be Long values for a match.
            Set<Map<String, Object>> validProcess = processs.stream().filter(e ->
                    e.get("org.id") != null && e.get("org.id").equals(dist.getLong("org.id"))
                            && e.get("task.id") != null && e.get("task.id").equals(dist.getLong("task.id"))
            ).collect(Collectors.toSet());
            if (validProcess.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("部分数据已失效，请重新刷新页面后操作。",
                        "TaskDecomposeImport_17", "epm-eb-formplugin"));
            }
            String key = dist.getLong("org.id") + "_" + dist.getLong("task.id");

            Set<Long> executorids = new HashSet<>(16);
            Set<Long> supervisorids = new HashSet<>(16);
            Long assignerid = dist.getLong("assigner.id");
            DynamicObjectCollection executors = dist.getDynamicObjectCollection("executor");
            DynamicObjectCollection supervisors = dist.getDynamicObjectCollection("supervisor");

            if (executors != null && !executors.isEmpty()) {
                for (DynamicObject d : executors) {
                    Long id = d.getLong("fbasedataid_id");
                    executorids.add(id);// 执行人
                }
            }
            // The assigner id is always added to the executor set, so that set is never empty and
            // every page row gets a map entry.
            executorids.add(assignerid);// 管理员
            if (supervisors != null && !supervisors.isEmpty()) {
                for (DynamicObject d : supervisors) {
                    supervisorids.add(d.getLong("fbasedataid_id"));// 监督人
                }
            }
            if (!executorids.isEmpty()) {
                taskDistMap.put(key, new Pair<>(executorids, supervisorids));
            }
        }
        return taskDistMap;
    }


    /**
     * Returns null when the "model" parameter is missing or is not a Long.
     */
    public Long getSelModel() {
        Object obj = getView().getFormShowParameter().getCustomParam("model");
        if (obj instanceof Long) {
            return (Long) obj;
        } else {
            return null;
        }
    }

    private Long getTask() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam(TaskDecomposeImport.CACHE_SEL_TASK_PACK));
    }

    /**
     * 错误信息返回
     *
     * @param errorString
     * @param errorRow
     * @param errorBook
     */
    private void returnErrorTip(StringBuilder errorString, XSSFRow errorRow, XSSFWorkbook errorBook) {
        // Writes the message into column 0, which copyRow never fills. The cell is created and
        // colored red on first use; an existing cell is overwritten.
        if (errorRow != null) {
            XSSFCell errorCell = errorRow.getCell(0);
            if (errorCell == null) {
                errorCell = errorRow.createCell(0);
                setColor(errorCell, errorBook);
            }
            errorCell.setCellValue(errorString.toString());
        }
    }

    /**
     * 颜色设置
     *
     * @param errorCell
     * @param errorBook
     */
    private void setColor(XSSFCell errorCell, XSSFWorkbook errorBook) {
        // Creates a new style and font for each error cell; they are made from errorBook because
        // POI styles belong to the workbook that created them.
        CellStyle style = errorBook.createCellStyle();
        XSSFFont font = errorBook.createFont();
        // 设置字体颜色
        font.setColor(Font.COLOR_RED);
        style.setFont(font);
        errorCell.setCellStyle(style);
    }

    /**
     * 解析用户数据
     */
    private Map<String, Long> getExecuteMap(XSSFSheet uploadBookSheet, int lastRowNum) {
        // Collects every non-empty number from columns 5 and 7 of all data rows up to the last row
        // into a set, so duplicates are queried once. Loads the matching bos_user records and maps
        // number to id; numbers with no user are simply absent from the map.
        Set<String> XssfData = new HashSet<>(16);
        for (int i = rowIndex; i <= lastRowNum; i++) {
            XSSFRow uploadRow = uploadBookSheet.getRow(i);

            // 执行人工号
            addXssfData(XssfData, uploadRow, 5);

            // 监督人工号
            addXssfData(XssfData, uploadRow, 7);
        }

        Map<String, Long> executeMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("number", "in", XssfData);
        DynamicObject[] userInfoMap = BusinessDataServiceHelper.load("bos_user", "id,number", qFilter.toArray());
        for (DynamicObject object : userInfoMap) {
            executeMap.put(object.getString("number"), object.getLong("id"));
        }
        return executeMap;
    }

    /**
     * Splits the trimmed cell text on commas and keeps the non-empty segments; an empty or missing
     * cell adds nothing.
     */
    private void addXssfData(Set<String> xssfData, XSSFRow uploadRow, int columnIndex) {
        XSSFCell superCell = uploadRow.getCell(columnIndex);
        String superValue = this.getStringValue(superCell, this.getCellTypeEnum(superCell));
        String[] superSplit = superValue.split(",");
        for (String execute : superSplit) {
            if (StringUtils.isNotEmpty(execute)) {
                xssfData.add(execute);
            }
        }
    }

    /**
     * 单格取值(有小数情况下，可能需要另外取出值来)
     *
     * @param cell
     * @return
     */
    private String getStringValue(XSSFCell cell, CellType cellType) {
        // Returns "" for a null cell and for types other than numeric and string, such as formulas
        // or booleans. Numbers go through NumberToTextConverter, so a numeric code 1001 becomes
        // "1001" rather than "1001.0" and can match a text code.
        if (cell == null) {
            return "";
        }
        if (CellType.NUMERIC.equals(cellType)) {
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING.equals(cellType)) {
            return cell.getStringCellValue().trim();
        } else {
            return "";
        }
    }

    /**
     * 获取单元格类型，空单元格按字符串处理
     *
     * @param cell 单元格
     * @return
     */
    private CellType getCellTypeEnum(XSSFCell cell) {
        // A missing cell is reported as STRING so callers can pass the result on without a null
        // check; getStringValue returns "" for it anyway.
        if (cell != null) {
            return cell.getCellType();
        }
        return CellType.STRING;
    }


    /**
     * 错误模板sheet表格处理
     *
     * @param errorBook
     * @param uploadBookSheet
     * @return
     */
    private XSSFSheet getErrorBookSheet(XSSFWorkbook errorBook, XSSFSheet uploadBookSheet) {
        // Copies the three header rows. Rows 0 and 1 copy only their first cell, and the title row
        // 2 gets the error column caption in column 0 and all nine header cells in columns 1 to 9.
        XSSFSheet errorSheet = errorBook.createSheet();
        for (int i = 0; i < rowIndex; i++) {
            XSSFRow errorRow = errorSheet.createRow(i);
            if (i == rowIndex - 1) {
                errorRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息",
                        "TaskDecomposeImport_18", "epm-eb-formplugin"));
                int size = getHeadInfo().length;
                copyRow(uploadBookSheet.getRow(i), errorRow, size);
            } else {
                copyRow(uploadBookSheet.getRow(i), errorRow, 1);
            }
        }
        return errorSheet;
    }

    /**
     * 行复制到行
     *
     * @param uploadRow 导入行
     * @param errorRow  问题行
     * @param colNum    列数
     */
    private void copyRow(XSSFRow uploadRow, XSSFRow errorRow, int colNum) {
        // Copies the first colNum cells one column to the right. Numeric values are stored as
        // text, missing cells and other cell types are skipped, and uploadRow must not be null.
        for (int i = 0; i < colNum; i++) {
            XSSFCell uploadCell = uploadRow.getCell(i);
            if (uploadCell != null) {
                XSSFCell errorCell = errorRow.createCell(i + 1);
                if (CellType.NUMERIC.equals(uploadCell.getCellType())) {
                    errorCell.setCellValue(NumberToTextConverter.toText(uploadCell.getNumericCellValue()));
                } else if (CellType.STRING.equals(uploadCell.getCellType())) {
                    errorCell.setCellValue(uploadCell.getStringCellValue());
                }
            }
        }
    }

    /**
     * 模板下载
     */
    @SuppressWarnings("static-access")
    protected void getTemplateData() {
        // Builds the template workbook from the cached header definition, stores it as a temporary
        // file, and starts a download when a URL is returned.
        fileImportUtils = FileImportUtils.getInstance(getTemplateInfo());
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(), ResManager.loadKDString(
                "任务分解引出模板", "TaskDecomposeImport_19", "epm-eb-formplugin"));
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    @SuppressWarnings("static-access")
    private ImportEntity getTemplateInfo() {
        // The header definition is kept base64-serialized in the page cache, so later downloads on
        // the same page reuse it instead of reloading the resource strings.
        String cache = getPageCache().get(cache_templatedata);
        if (cache != null) {
            return (ImportEntity) SerializationUtils.deSerializeFromBase64(cache);
        }

        ImportEntity importEntity = prepareTemplateData();
        getPageCache().put(cache_templatedata,
                SerializationUtils.serializeToBase64(importEntity));
        return importEntity;
    }


    /**
     * 模板生成
     *
     * @return
     */
    private ImportEntity prepareTemplateData() {
        ImportEntity importData = new ImportEntity();

        // A LinkedHashMap keeps the keys "0" to "8" in insertion order, which fixes the column
        // order of the generated template.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);

        String[] headers = getHeadInfo();
        String[] tips = getTipsInfo();

        headerMap.put("0", new Header(headers[0], tips[0]));
        headerMap.put("1", new Header(headers[1], tips[1]));
        headerMap.put("2", new Header(headers[2], tips[2]));
        headerMap.put("3", new Header(headers[3], tips[3]));
        headerMap.put("4", new Header(headers[4], tips[4]));
        headerMap.put("5", new Header(headers[5], tips[5]));
        headerMap.put("6", new Header(headers[6], tips[6]));
        headerMap.put("7", new Header(headers[7], tips[7]));
        headerMap.put("8", new Header(headers[8], tips[8]));

        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。",
                "TaskDispatchImportPlugin_24", "epm-eb-formplugin"));
        importData.setSheetTitle(ResManager.loadKDString("任务分解", "BgTaskDecomposePlugin_17",
                "epm-eb-formplugin"));

        return importData;
    }

    /**
     * 引出
     *
     * @param wb       工作薄
     * @param fileName 文件名称
     * @return
     */
    private static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        // Writes the workbook into memory, wraps the bytes in a stream and saves them to the
        // temporary file cache under fileName plus ".xlsx", returning the download URL. Both
        // streams are closed in finally, even when saving fails.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    fileName + ".xlsx",
                    inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 模板文件引入校验
     *
     * @param uploadBooks
     * @return
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        // Returns "" when the first sheet of every workbook has, in row 2, header cells equal to
        // getHeadInfo after trimming, and a message otherwise. Any exception, such as a missing or
        // non-text header cell, gives the same format message.
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);
                XSSFRow headerRow = uploadSheet.getRow(2);

                if (headerRow == null) {
                    return ResManager.loadKDString(
                            "上传的文件没有获取到表头信息，请下载正确格式的模板。",
                            "TaskDecomposeImport_20", "epm-eb-formplugin");
                }

                String[] headerInfo = getHeadInfo();
                for (int i = 0; i < headerInfo.length; i++) {
                    if (!headerRow.getCell(i).getStringCellValue().trim().equals(headerInfo[i])) {
                        return ResManager.loadKDString(
                                "上传的文件包含格式不正确文件，请下载正确格式的模板。",
                                "TaskDecomposeImport_20", "epm-eb-formplugin");
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。",
                    "TaskDecomposeImport_20", "epm-eb-formplugin");
        }
    }

    /**
     * 模板上传方法
     *
     * @param inportStreams
     * @return
     */
    private String checkTemplate(List<InputStream> inportStreams) {
        // Returns a message when no stream was collected and "" otherwise, for
        // returnExceptionMessage to act on.
        if (inportStreams.size() == 0) {
            return ResManager.loadKDString("请先上传要引入的数据文件", "TaskDecomposeImport_21",
                    "epm-eb-formplugin");
        }
        return "";
    }

    /**
     * Turns a non-empty check result into a KDBizException and does nothing for an empty one.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * Parses each stream as an .xlsx workbook; any parse failure is reported as a format error for
     * the whole upload.
     */
    private List<XSSFWorkbook> getXSSFWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssFWorkbooks = new ArrayList<>();
        try {
            for (InputStream inportStream : inputStreams) {
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(inportStream);
                xssFWorkbooks.add(xssFWorkbook);
            }
            return xssFWorkbooks;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。",
                    "TaskDecomposeImport_20", "epm-eb-formplugin"));
        }
    }

    /**
     * 输出文件流
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<InputStream> getInportStreams() {
        // Rebuilds input streams for the URLs in the page cache. Each URL query string is split
        // into key-value pairs, for example "configKey=a&id=b", and the configKey and id values
        // identify the cached file. It throws when no file was uploaded.
        TempFileCacheDownloadable fileCache =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String file_url = getPageCache().get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            try {
                for (String url : urls) {
                    // 解析URL
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(4);
                    for (String s : reqParams) {
                        // 根据等号进行切割成键值对
                        String[] p = s.split("=");
                        map.put(p[0], p[1]);
                    }
                    // 从URL参数configKey和id取缓存文件
                    TempFileCacheDownloadable.Content content =
                            fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。",
                        "TaskDecomposeImport_22", "epm-eb-formplugin"));
            }
        }
        // Also covers the case where the URL list exists but is empty, for example after every
        // file was removed.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。",
                    "TaskDecomposeImport_23", "epm-eb-formplugin"));
        }
        return inputStreams;
    }

    @SuppressWarnings("static-access")
    @Override
    public void registerListener(EventObject e) {
        // Registers the two buttons used by click, and this plugin as the upload listener that
        // keeps the file URL list up to date.
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @SuppressWarnings("static-access")
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "newandcover" control and limits the attachment panel to one file.
        this.getView().setVisible(Boolean.FALSE, new String[]{"newandcover"});
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap", dataMap);
    }

    /**
     * 重写移除方法
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of the deleted attachments from the cached list and writes it back;
        // nothing happens if no upload was recorded.
        String file_url = getPageCache().get("file_url");
        if (file_url == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            Map<String, String> map = (Map<String, String>) object;
            String url = map.get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    /**
     * 重写上传方法
     *
     * @param evt
     */
    @SuppressWarnings("unchecked")
    @Override
    public void upload(UploadEvent evt) {
        // Appends the URLs of newly uploaded files to the cached JSON list, creating the list on
        // the first upload.
        UploadListener.super.upload(evt);
        String file_url = getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add(((Map<String, String>) url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }


    /**
     * 获取页面数据
     */
    public DynamicObjectCollection getEntitys() {
        // Returns an empty collection when the parent passed no rows, which importData reports as
        // a page without tasks.
        String customParam = (String) getView().getFormShowParameter().getCustomParam("entryentity");
        if (StringUtils.isNotEmpty(customParam)) {
            return (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(customParam);
        } else {
            return new DynamicObjectCollection();
        }
    }
}
