/*
 * Imports a spreadsheet that maps members of one dimension between a source business model and a
 * target business model, and serves a matching template. The form takes its context (model, source
 * and target business models, and the selected dimension's number and name) from custom show
 * parameters. Uploads add URLs to a JSON list in the page cache, and the confirm button reads that
 * list. Each workbook is then checked against the expected header row, and its data rows are
 * validated against the members of both models. Valid rows go back to the parent as mapping
 * objects, and an error workbook is offered for download when any row fails.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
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
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.target.TargetSchemeDimMemberMapPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TargetSchemeDimMapperImportPlugin extends AbstractFormPlugin implements UploadListener {
    protected static Log log = LogFactory.getLog(TargetSchemeDimMapperImportPlugin.class);

    /**
     * Appended to the member-number header text. It marks the number column as required, in both
     * the header check and the generated template.
     */
    private static final String OPER = "*";
    private static final String BTN_OK = "btnok";
    private static final String BTN_DOWNLOAD = "btndownload";

    /**
     * Localized "name" label. It is joined with the dimension name to build the name-column header
     * for non-account dimensions.
     */
    private static String getNameCn() {
        return ResManager.loadKDString("名称", "TargetSchemeDimMapperImportPlugin_1", "epm-eb-formplugin");
    }

    private static String getNumberCn() {
        return ResManager.loadKDString("编码", "TargetSchemeDimMapperImportPlugin_2", "epm-eb-formplugin");
    }

    /**
     * Wires the confirm and download buttons to click(), and registers this plugin with the
     * attachment panel so that upload() and afterRemove() keep the cached URL list in step.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_DOWNLOAD);
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Limits the attachment panel to one file. importData still loops over every cached URL and
     * workbook.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏新增/覆盖下拉按钮切换按钮
        this.getView().setVisible(Boolean.FALSE, "newandcover");
        //附件最大数量为1
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        this.getView().updateControlMetadata("attachmentpanelap",dataMap);
    }

    /**
     * Sends the confirm button to importData() and the download button to downloadTemplate().
     * Other control keys do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.importData();
                break;
            case "btndownload":
                this.downloadTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Throws only for a non-empty message. This lets checkFileFormat report success with an empty
     * string and the caller go on.
     */
    private void returnExceptionMessage(String message) {
        if (StringUtils.isNotEmpty(message)) {
            throw new KDBizException(message);
        }
    }

    /**
     * Runs the import: cached URLs, then workbooks, then a header check, then raw rows, then
     * validation, then mapping objects returned to the parent. Valid rows are returned even when
     * other rows fail, so a partial import reaches the parent together with a tip and an error
     * download.
     */
    private void importData() {
        String fileUrl = getPageCache().get("file_url");
        // The cache entry is written by upload(). Without it, no file has been attached yet.
        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "TargetSchemeDimMapperImportPlugin_3", "epm-eb-formplugin"));
        }
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        //转换为工作簿
        List<XSSFWorkbook> uploadBooks = getXssfWorkbooks(inputStreams);
        // An empty string means every workbook's header row matched. Any other text is thrown as a
        // business exception before data is read.
        String message = checkFileFormat(uploadBooks);
        returnExceptionMessage(message);
        //读取表格数据
        List<List<String>> dataList = new ArrayList<>(10);

        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
        //科目导入数据需要多读取辅助承接维度等列
        int endColIndex;
        // Account mappings carry auxiliary target dimension columns, so columns 0 to 7 are read.
        // Other dimensions use only the four number/name columns 0 to 3. This matches the header
        // keys in getHeaderData.
        if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
            endColIndex=7;
        }else {
            endColIndex=3;
        }
        for (XSSFWorkbook workbook : uploadBooks) {
            BgExcelReader excelReader = BgExcelReader.getInstance().readByWorkbook(workbook);
            // Data starts at row index 3, below the header row that checkFileFormat checks at
            // index 2. Rows from all uploaded workbooks are pooled into one list.
            List<List<String>> datas = excelReader.read(3, 0, endColIndex);
            dataList.addAll(datas);
        }

        // If no workbook yields any data row, the import stops with a business exception.
        if (CollectionUtils.isEmpty(dataList)) {
            returnExceptionMessage(ResManager.loadKDString("导入数据不能为空", "TargetSchemeDimMapperImportPlugin_24", "epm-eb-formplugin"));
        }

        List<List<String>> errList = new ArrayList<>(4);
        // validExcel splits the rows. Failing rows get an error message appended and go into
        // errList, and the error workbook download is started inside validExcel itself.
        List<List<String>> successList = validExcel(dataList, errList);
        List<TargetSchemeDimMemberMapPojo> mapObjList = toObj(successList);
        // Hands the built mapping objects to the parent view before the tip is shown and this form
        // is closed.
        this.getView().returnDataToParent(mapObjList);
        if (errList.size() > 0) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("导入数据存在错误，请查看详情。", "TargetSchemeDimMapperImportPlugin_23", "epm-eb-formplugin"));
        }
        this.getView().close();
    }

    /**
     * Parses each input stream as an XSSF (.xlsx) workbook. Any parse failure, for example an .xls
     * or non-Excel file, becomes one business exception asking for the correct template.
     */
    protected List<XSSFWorkbook> getXssfWorkbooks(List<InputStream> inputStreams) {
        List<XSSFWorkbook> xssfWorkbooks = new ArrayList<>();
        try {
            for (InputStream inputStream : inputStreams) {
                XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
                xssfWorkbooks.add(xssfWorkbook);
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin"));
        }
        return xssfWorkbooks;
    }

    /**
     * Compares the third row (index 2) of each workbook's first sheet with the expected headers,
     * using each map key as a column index. Returns the first error message found, or an empty
     * string when all match. Any exception, such as a missing cell, is caught and reported as a
     * format error rather than thrown.
     */
    private String checkFileFormat(List<XSSFWorkbook> uploadBooks) {
        try {
            for (XSSFWorkbook uploadBook : uploadBooks) {
                XSSFSheet uploadSheet = uploadBook.getSheetAt(0);

                XSSFRow row3 = uploadSheet.getRow(2);
                if (row3 == null) {
                    return ResManager.loadKDString("上传的文件没有获取到表头信息，请下载正确格式的模板。", "TargetSchemeDimMapperImportPlugin_4", "epm-eb-formplugin");
                }
                Map<String, Header> sheetHeaderMap = getHeaderData();
                for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
                    int colNum = Integer.parseInt(entry.getKey());
                    // Header cells are trimmed before the comparison, but the comparison is exact
                    // and case-sensitive.
                    if (!row3.getCell(colNum).getStringCellValue().trim().equals(entry.getValue().getHeader())) {
                        return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin");
                    }
                }
            }
            return "";
        } catch (Exception e) {
            return ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "TargetSchemeDimMapperImportPlugin_5", "epm-eb-formplugin");

        }
    }

    /**
     * Builds the expected header text per column index, in insertion order. Columns 0/1 are the
     * source member number and name, and columns 2/3 repeat the same labels for the target member.
     * For the account dimension, columns 4 to 7 add the auxiliary dimension number/name and the
     * auxiliary member number/name.
     */
    protected Map<String, Header> getHeaderData() {
        // head
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");
        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
        if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
            Header headerAccountNumber = new Header();
            headerAccountNumber.setHeader(ResManager.loadKDString("科目编码*", "TargetSchemeDimMapperImportPlugin_6", "epm-eb-formplugin"));

            Header headerAccountName = new Header();
            headerAccountName.setHeader( ResManager.loadKDString("科目名称", "TargetSchemeDimMapperImportPlugin_7", "epm-eb-formplugin"));

            Header headerSubDimNumber = new Header();
            headerSubDimNumber.setHeader(ResManager.loadKDString("辅助承接维度编码", "TargetSchemeDimMapperImportPlugin_8", "epm-eb-formplugin"));

            Header headerSubDimName = new Header();
            headerSubDimName.setHeader(ResManager.loadKDString("辅助承接维度名称", "TargetSchemeDimMapperImportPlugin_9", "epm-eb-formplugin"));

            Header headerSubMemberNumber = new Header();
            headerSubMemberNumber.setHeader(ResManager.loadKDString("辅助承接维度成员编码", "TargetSchemeDimMapperImportPlugin_10", "epm-eb-formplugin"));

            Header headerSubMemberName = new Header();
            headerSubMemberName.setHeader(ResManager.loadKDString("辅助承接维度成员名称", "TargetSchemeDimMapperImportPlugin_11", "epm-eb-formplugin"));
            headerMap.put("0", headerAccountNumber);
            headerMap.put("1", headerAccountName);
            headerMap.put("2", headerAccountNumber);
            headerMap.put("3", headerAccountName);
            headerMap.put("4", headerSubDimNumber);
            headerMap.put("5", headerSubDimName);
            headerMap.put("6", headerSubMemberNumber);
            headerMap.put("7", headerSubMemberName);
        }else {
            // 源维度成员
            Header headerNumber = new Header();
            // Example: dimension name "Org" and number "Entity" give "Org", the localized number
            // label, "#Entity.number*". The name column omits the trailing "*".
            headerNumber.setHeader(selectDimName + getNumberCn() + "#" + selectDimNumber + "." + "number" + OPER);
            // 源维度成员名称
            Header headerName = new Header();
            headerName.setHeader(selectDimName + getNameCn() + "#" + selectDimNumber + "." + "name");

            headerMap.put("0", headerNumber);
            headerMap.put("1", headerName);
            headerMap.put("2", headerNumber);
            headerMap.put("3", headerName);
        }

        return headerMap;
    }

    /**
     * 验证导入数据
     *
     * @param dataList 导入数据
     * @param errList  错误数据
     * @return 成功数据
     */
    private List<List<String>> validExcel(List<List<String>> dataList, List<List<String>> errList) {
        // Validates every row and returns the rows that pass. Failing rows get their joined
        // messages appended as a new last element and are added to errList, which is a
        // caller-owned list.
        Long srcModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long scrBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("scrBussModel"));
        Long tarBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarBussModel"));
        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");

        String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");

        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        // Each business model resolves its own view of the selected dimension, so source and
        // target members are checked against different member sets.
        Long srcViewId = srcModelCache.getViewByBusModelAndDimNumber(scrBussModel, selectDimNumber);
        Long tarViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, selectDimNumber);

        Set<String> srcAllMembers;
        Set<String> tarAllMembers;
        // For the account dimension, valid numbers come from the accounts of all datasets of each
        // business model, not from the view lookups above.
        if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
            List<Long> srcDatasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(scrBussModel);
            srcAllMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(srcDatasetIds)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet());

            List<Long> tarDatasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBussModel);
            tarAllMembers = DatasetServiceHelper.getInstance().listAccountByDatasetId(tarDatasetIds)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        }else {
            srcAllMembers = srcModelCache.getMembers(srcViewId, selectDimNumber).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            tarAllMembers = srcModelCache.getMembers(tarViewId, selectDimNumber).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
        }

        boolean hasErr = Boolean.FALSE;
        List<List<String>> successList = new ArrayList<>(16);
        for (int i = 0; i < dataList.size(); i++) {
            List<String> row = dataList.get(i);
            String srcMember = row.get(0);
            String tarMember = row.get(2);
            List<String> errMsgList = new ArrayList<>(16);
            // When both numbers are blank, one combined message is added. Otherwise the separate
            // blank checks apply, and existence checks run only when both numbers are present.
            if (StringUtils.isBlank(srcMember) && StringUtils.isBlank(tarMember)) {
                errMsgList.add(ResManager.loadKDString("目标测算维度成员编码不能为空，目标承接维度成员编码不能为空", "TargetSchemeDimMapperImportPlugin_12", "epm-eb-formplugin"));
            } else if (StringUtils.isBlank(srcMember)) {
                errMsgList.add(ResManager.loadKDString("目标测算维度成员编码不能为空", "TargetSchemeDimMapperImportPlugin_13", "epm-eb-formplugin"));
            } else if (StringUtils.isBlank(tarMember)) {
                errMsgList.add(ResManager.loadKDString("目标承接维度成员编码不能为空", "TargetSchemeDimMapperImportPlugin_14", "epm-eb-formplugin"));
            } else {
                if (!srcAllMembers.contains(srcMember)) {
                    errMsgList.add(ResManager.loadResFormat("目标测算维度成员%1不存在", "TargetSchemeDimMapperImportPlugin_15", "epm-eb-formplugin", srcMember));
                }
                if (!tarAllMembers.contains(tarMember)) {
                    errMsgList.add(ResManager.loadResFormat("目标承接维度成员%1不存在", "TargetSchemeDimMapperImportPlugin_16", "epm-eb-formplugin", tarMember));
                }

                // Auxiliary columns 4 and 6 are only read for accounts, where the reader returned
                // those columns.
                if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
                    // 校验辅助维度相关合法性
                    checkSubDimExist(tarBussModel, selectDimNumber, srcModelCache, row, tarMember, errMsgList);
                }

                // Compares this row with every other row. Two rows whose target number (column 2)
                // is equal share a value, so disjoint() is false and the duplicate message is
                // added. For example, rows A→T1 and B→T1 both fail. A row with two such partners
                // gets the message twice.
                for (int j = 0; j < dataList.size(); j++) {
                    if (i == j) {
                        continue;
                    }
                    List<String> strings = dataList.get(j);
                    boolean disjoint = Collections.disjoint(row, strings);
                    if (!disjoint) {
                        if (row.get(2).equals(strings.get(2))) {
                            errMsgList.add(ResManager.loadKDString("存在目标承接维度成员编码重复的行", "TargetSchemeDimMapperImportPlugin_21", "epm-eb-formplugin"));
                        }
                    }
                }
            }

            if (!errMsgList.isEmpty()) {
                hasErr = Boolean.TRUE;
                // The messages are joined with commas and stored in the row itself. In the error
                // workbook they appear as an extra column after the data columns.
                row.add(String.join(",", errMsgList));
                errList.add(row);
            } else {
                successList.add(row);
            }
        }

        // hasErr is set exactly when a row went to errList, so the error download is triggered
        // only when errList is non-empty.
        if (hasErr) {
            //生成异常表格下载
            downloadImportErrorExcel(errList, selectDimNumber, selectDimName);
        }
        return successList;
    }

    /**
     * Checks the auxiliary target dimension (column 4) and member (column 6) of one account row,
     * adding messages to errMsgList. A member without a dimension is an error. A dimension on its
     * own is allowed.
     */
    private void checkSubDimExist(Long tarBussModel, String selectDimNumber, IModelCacheHelper srcModelCache, List<String> row, String tarMember, List<String> errMsgList) {
        //判断辅助承接维度和成员是否存在、是否合法
        String subDimNumber = row.get(4);
        String subMemberNumber = row.get(6);
        if (StringUtils.isNotBlank(subMemberNumber)&& StringUtils.isBlank(subDimNumber)){
            errMsgList.add(ResManager.loadResFormat("已填写辅助承接维度成员的同时请填写辅助承接维度",
                    "TargetSchemeDimMapperImportPlugin_19", "epm-eb-formplugin", subMemberNumber));
        }
        if (StringUtils.isNotBlank(subDimNumber)){
            // The target account is looked up in the model cache by number. If it is not found,
            // the remaining auxiliary checks are skipped. The target-existence check in validExcel
            // is separate.
            Member tarAccount = srcModelCache.getMember(selectDimNumber, tarMember);
            if (tarAccount == null) {
                return;
            }
            Long tarDatasetId = tarAccount.getDatasetId();

            // The auxiliary dimension must belong to the dataset that holds the target account.
            List<String> dimensionsByDataSet = srcModelCache.getDimensionList(tarDatasetId).stream().map(BaseCache::getNumber)
                    .collect(Collectors.toList());
            if (!dimensionsByDataSet.contains(subDimNumber)){
                errMsgList.add(ResManager.loadResFormat("辅助承接维度%1不存在",
                        "TargetSchemeDimMapperImportPlugin_17", "epm-eb-formplugin", subDimNumber));
            }

            // Auxiliary members are resolved through the target business model's view of that
            // dimension. The member check runs even after the dimension-not-found message has been
            // added.
            Long subViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, subDimNumber);
            Set<String> subAllMembers = srcModelCache.getMembers(subViewId, subDimNumber).stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());

            if (StringUtils.isNotBlank(subMemberNumber)){
                if (!subAllMembers.contains(subMemberNumber)) {
                    errMsgList.add(ResManager.loadResFormat("辅助承接维度成员%1不存在",
                            "TargetSchemeDimMapperImportPlugin_18", "epm-eb-formplugin", subMemberNumber));
                }
            }
        }
    }

    /**
     * 生成异常导入excel
     *
     * @param errList 异常数据
     */
    private void downloadImportErrorExcel(List<List<String>> errList, String selectDimNumber, String selectDimName) {
        // Writes the failing rows into a copy of the matching template and pushes a download
        // action to the client. The account template has fixed headers, and rows are written from
        // row index 3.
        String tempPath = "";
        String fileName = ResManager.loadKDString("维度承接成员导入出错详情.xlsx", "TargetSchemeDimMapperImportPlugin_22", "epm-eb-formplugin");
        BgExcelWriter excelWriter;

        if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
            tempPath = "target/targetDimMappingWithAccount.xlsx";
            excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
            excelWriter.setStarPosition(3,0);
        }else {
            excelWriter=getBgExcelWriterWithOutAccount(selectDimNumber, selectDimName);
        }

        // Each row already ends with its error text from validExcel, so the sheet shows the data
        // and the reason side by side.
        for (List<String> row : errList) {
            excelWriter.createRow(row);
        }
        // The client action "download" makes the browser fetch the generated file from this URL.
        String url = excelWriter.getDownloadUrl(fileName);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
    }

    /**
     * Loads the non-account template and writes one header row at row index 2. The labels are the
     * same number/name pair used by getHeaderData, repeated for source and target, so a corrected
     * error file can be uploaded again. Later createRow calls follow below it.
     */
    private BgExcelWriter getBgExcelWriterWithOutAccount(String selectDimNumber, String selectDimName) {
        String tempPath;
        BgExcelWriter excelWriter;
        tempPath = "target/targetDimMappingWithOutAccount.xlsx";
        excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
        excelWriter.setStarPosition(2,0);

        StringBuilder dimNumberSb = new StringBuilder();
        dimNumberSb.append(selectDimName)
                .append(getNumberCn())
                .append("#")
                .append(selectDimNumber)
                .append(".")
                .append("number")
                .append(OPER);

        StringBuilder dimNameSb = new StringBuilder();
        dimNameSb.append(selectDimName)
                .append(getNameCn())
                .append("#")
                .append(selectDimNumber)
                .append(".")
                .append("name");

        excelWriter.createRow(dimNumberSb.toString(),dimNameSb.toString(),dimNumberSb.toString(),dimNameSb.toString());
        return excelWriter;
    }

    /**
     * 转为可保存的批量数据
     *
     * @param dataList 成功导入数据
     * @return 可保存的数据集合
     */
    private List<TargetSchemeDimMemberMapPojo> toObj(List<List<String>> dataList) {
        // Turns validated rows into mapping objects. Member names are looked up in maps keyed by
        // member number, built from each business model's view of the selected dimension.
        // Collectors.toMap throws IllegalStateException if two members share a number.
        Long srcModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long scrBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("scrBussModel"));
        Long tarBussModel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("tarBussModel"));
        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");

        IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
        Long srcViewId = srcModelCache.getViewByBusModelAndDimNumber(scrBussModel, selectDimNumber);
        Long tarViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, selectDimNumber);
        // 源维度成员
        Map<String, Member> srcMemberMap = srcModelCache.getMembers(srcViewId, selectDimNumber)
                .stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));
        Map<String, Member> tarMemberMap = srcModelCache.getMembers(tarViewId, selectDimNumber)
                .stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));

        List<TargetSchemeDimMemberMapPojo> objList = new ArrayList<>(dataList.size());
        for (List<String> row : dataList) {
            String srcMemberNumber = row.get(0);
            String tarMemberNumber = row.get(2);
            // Column 0 gives the source member and column 2 the target member. Each name comes
            // from the member found under that number.
            TargetSchemeDimMemberMapPojo mapObj = Builder.of(TargetSchemeDimMemberMapPojo::new)
                    .with(TargetSchemeDimMemberMapPojo::setScrMember, srcMemberNumber)
                    .with(TargetSchemeDimMemberMapPojo::setScrMemberName, srcMemberMap.get(srcMemberNumber).getName())
                    .with(TargetSchemeDimMemberMapPojo::setTarMember, tarMemberNumber)
                    .with(TargetSchemeDimMemberMapPojo::setTarMemberName, tarMemberMap.get(tarMemberNumber).getName())
                    .build();

            // For accounts with an auxiliary dimension, the object also gets that dimension's id
            // and name from the model cache. The auxiliary member and its name are set only when
            // column 6 is filled.
            if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
                String subDimNumber = row.get(4);
                if (StringUtils.isNotBlank(subDimNumber)){
                    // The auxiliary member map comes from the target business model's view of the
                    // auxiliary dimension, the same source checkSubDimExist validated against.
                    Long subViewId = srcModelCache.getViewByBusModelAndDimNumber(tarBussModel, subDimNumber);
                    Dimension subDim= srcModelCache.getDimension(subDimNumber);
                    mapObj.setSubDimensionId(subDim.getId());
                    mapObj.setSubDimension(subDim.getName());
                    String subMemberNumber = row.get(6);
                    Map<String, Member> subMemberMap = srcModelCache.getMembers(subViewId, subDimNumber)
                            .stream().collect(Collectors.toMap(BaseCache::getNumber, e -> e));

                    if (StringUtils.isNotBlank(subMemberNumber)){
                        mapObj.setSubMember(subMemberNumber);
                        mapObj.setSubMemberName(subMemberMap.get(subMemberNumber).getName());
                    }
                }
            }
            objList.add(mapObj);
        }

        return objList;
    }

    /**
     * 模板下载
     */
    private void downloadTemplate() {
        // Both branches name the file with the current date in yyyyMMdd form. The account template
        // is served unchanged from the classpath. The non-account template first gets a header row
        // built from the selected dimension.
        String selectDimName = (String) this.getView().getFormShowParameter().getCustomParam("selectDimName");
        String selectDimNumber = (String) this.getView().getFormShowParameter().getCustomParam("selectDimNumber");
        if (SysDimensionEnum.Account.getNumber().equals(selectDimNumber)){
            String tempPath = "target/targetDimMappingWithAccount.xlsx";
            // 文件cache名
            String fileName = ResManager.loadResFormat("维度承接成员映射_%1.xlsx", "TargetSchemeDimMapperImportPlugin_0", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
            InputStream inputStream = null;
            try {
                // getResourceAsStream returns null for a missing resource. Any exception from
                // reading or caching is turned into the "template does not exist" business
                // exception.
                inputStream = this.getClass().getClassLoader().getResourceAsStream(tempPath);
                // Stores the stream in the temp-file cache under the dated name and gets back a
                // URL. The third argument is passed through unchanged.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("读取的模板不存在，请检查", "TargetSchemeDimMapperImportPlugin_25", "epm-eb-formplugin"));
            } finally {
                // The stream is closed here whether or not caching succeeded. A failure while
                // closing is only logged, so the download action already sent is not undone.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }else {
            String tempPath = "target/targetDimMappingWithOutAccount.xlsx";
            BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath(tempPath);
            // The header goes at row index 2, the row checkFileFormat reads on upload. Column text
            // and order match getHeaderData for non-account dimensions.
            excelWriter.setStarPosition(2,0);

            StringBuilder dimNumberSb = new StringBuilder();
            dimNumberSb.append(selectDimName)
                    .append(getNumberCn())
                    .append("#")
                    .append(selectDimNumber)
                    .append(".")
                    .append("number")
                    .append(OPER);

            StringBuilder dimNameSb = new StringBuilder();
            dimNameSb.append(selectDimName)
                    .append(getNameCn())
                    .append("#")
                    .append(selectDimNumber)
                    .append(".")
                    .append("name");

            excelWriter.createRow(dimNumberSb.toString(),dimNameSb.toString(),dimNumberSb.toString(),dimNameSb.toString());
            // 文件cache名
            String fileName = ResManager.loadResFormat("维度承接成员映射_%1.xlsx", "TargetSchemeDimMapperImportPlugin_0", "epm-eb-formplugin", DateFormatUtils.format(new Date(), "yyyyMMdd"));
            String url = excelWriter.getDownloadUrl(fileName);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String fileUrl = getPageCache().get("file_url");
        List<String> urls = null;
        if (fileUrl == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String fileUrl = getPageCache().get("file_url");
        if (fileUrl == null) {
            return;
        }
        List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        Object[] objects = evt.getUrls();
        for (Object object : objects) {
            String url = (String) ((Map) object).get("url");
            urls.remove(url);
        }
        getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

}
