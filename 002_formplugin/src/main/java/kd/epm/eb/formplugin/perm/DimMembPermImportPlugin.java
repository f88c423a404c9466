/*
 * Drives an import dialog that reads an uploaded .xlsx file of dimension member permissions,
 * checks it row by row and saves the accepted permissions. It works in a "member" mode, with
 * include, read, write and give columns, or in a "manage" mode, with a single manager column, and
 * it can also build a prefilled template for download. Uploads append file URLs to the page cache.
 * The OK button passes each file through validTemplate, validBaseInfo, resolveSheetByDimension and
 * validPermByDimension, which groups rows by dimension and user before doValidMemberPerm or
 * doValidManagePerm stages records for MembPermRecordUtil.batchSavePermRecord. These steps hand
 * data to one another through page cache keys such as model, bizModel, dimension,
 * currentDimension, currentView and userId, so their order matters. Row errors are collected by
 * row index and written back into the uploaded workbook as a red column that the user can
 * download.
 */
package kd.epm.eb.formplugin.perm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 基础维度权限导入控制插件（维度权限，成员维度权限）
 */
public class DimMembPermImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log LOG = LogFactory.getLog(DimMembPermImportPlugin.class);
    /**
     * Shared helper for reading cell text, fetching cells and adding cell tips; every cell read in
     * this plugin goes through its getCellStringValue.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    /**
     * 成员数据维度权限
     */
    private static final String MEMBER = "member";
    /**
     * 用户维度管理权限
     */
    private static final String MANAGE = "manage";

    /**
     * Marker returned by getStringCellValue when a cell holds text other than Y, N or blank; the
     * validators treat it as a wrongly filled permission item and report it instead of applying
     * it.
     */
    private static final String OTHER = "other";

    /**
     * Set when the current file has any row or header error; click resets it before each file and
     * uses it to choose between closing with success and offering an error workbook.
     */
    private boolean errorFlag = false;
    /**
     * Set as soon as any permission detail is staged for the current file; once true it stays true
     * for every later user and dimension of that file, so later non-null main records are also
     * added to the save list.
     */
    private boolean insertFlag = false;

    /**
     * Wires the OK, download and template buttons to click, and makes this plugin the upload
     * listener of the attachment panel so upload and afterRemove can maintain the file URL list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload", "btndwntemp");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Copies the caller's custom parameters into the page cache as strings, because later steps
     * read them from there and parse them with getModelId and getBizModel, which fall back to 0
     * when a key is missing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameters may be absent, in which case nothing is cached and both model and
        // bizModel later resolve to 0.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object model = customParams.get("model");
            if (model != null) {
                this.getPageCache().put("model", String.valueOf(model));
            }
            // member 成员数据维度权限权限导入
            // manage   用户维度管理权限导入
            String formType = (String) customParams.get("formType");
            // When formType is missing or empty it is not cached, so later MEMBER and MANAGE
            // checks all fail and no per-mode validation or template filling happens.
            if (StringUtils.isNotEmpty(formType)) {
                this.getPageCache().put("formType", formType);
            }
            Object bizModel = customParams.get("bizModel");
            if (bizModel != null) {
                this.getPageCache().put("bizModel", String.valueOf(bizModel));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered click source is a Button, so the cast holds for the three keys
        // registered in registerListener.
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The downloadable subtype is needed for get(configKey, id), which returns the stored
            // upload content for a URL.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // JSON list of uploaded URLs, built by upload and trimmed by afterRemove; null
                // means nothing was uploaded in this dialog.
                String file_url = this.getPageCache().get("file_url");
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
                // Maps a zero-based sheet row index to the set of messages for that row; insertion
                // order is kept so the error column is filled in the order in which errors were
                // found.
                Map<Integer, Set<String>> errorMap = new LinkedHashMap<>(16, 0.75f, false);
                // The list can be empty after the user removes every attachment, because
                // afterRemove still stores the emptied list.
                if (urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "DimMembPermImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // Files are handled one after another with a fresh error map and fresh flags, so
                // one file's errors never mark another file's rows.
                for (String url : urls) {
                    errorMap.clear();
                    this.errorFlag = false;
                    this.insertFlag = false;
                    // The temp file URL carries its cache coordinates in its query string; for
                    // example "configKey=k1&id=f9" becomes the map {configKey=k1, id=f9}.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<String, String>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    // Runs all validation and saving for this workbook and leaves its verdict in
                    // errorFlag and insertFlag.
                    handleInputStream(sheets, errorMap);
                    // errorFlag and insertFlag are fields that are reset at the start of each file.
                    if (!this.errorFlag) {
                        // On a clean file the parent gets either a success message or a
                        // nothing-to-import message, depending on whether any permission detail
                        // was staged, and the dialog is closed.
                        if (this.insertFlag) {
                            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "DimMembPermImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                        } else {
                            this.getView().returnDataToParent(ResManager.loadKDString("没有需要导入的数据", "DimMembPermImportPlugin_45", "epm-eb-formplugin", new Object[0]));
                        }
                        this.getView().close();
                        continue;
                    }
                    if (this.insertFlag) {
                        // Partial success is remembered in the page cache so that beforeClosed can
                        // tell the parent that some data was imported.
                        this.getView().showTipNotification(ResManager.loadKDString("部分插入成功,已下载对应错误文件", "DimMembPermImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                        this.getPageCache().put("insertFlag", "true");
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("导入失败,已下载对应错误文件", "DimMembPermImportPlugin_6", "epm-eb-formplugin", new Object[0]));
                        this.getPageCache().put("insertFlag", "false");
                    }
                    // The error workbook is the uploaded workbook itself with one extra column of
                    // messages, so the user can correct it and upload it again.
                    XSSFWorkbook errorSheets = fillErrorMsg(sheets, errorMap);
                    downloadErrorFile(xssToInputSteam(errorSheets));
                }
            } catch (Exception e) {
                LOG.error(e.getMessage());
                LOG.error(e);
                throw new KDBizException(e.getMessage());
            }
        } else if ("btndwntemp".equals(key)) {
            // The manage template is the default; only the member form type switches to the member
            // template. Here formType is read from the show parameters, not from the page cache.
            String path = "dimperm/dimensionmanage_template.xlsx";
            Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
            String formType = (String) paramMap.get("formType");
            if (MEMBER.equals(formType)) {
                path = "dimperm/memberdata_template.xlsx";
            }
            InputStream inputStream = null;
            InputStream xssToInputSteam = null;
            String fileName = null;
            try {
                // The template is loaded from the classpath; if the resource is missing, nothing
                // is offered for download and no error is shown.
                inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
                if (inputStream != null) {
                    XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                    // Header labels are rewritten in the current language before the data is
                    // filled, so that validTemplate, which compares against the same getLocalName
                    // labels, accepts the downloaded file.
                    transSheetName(sheets, formType);
                    if (MANAGE.equals(formType)) {
                        fileName = ResManager.loadKDString("维度管理权限导入模板.xlsx", "DimMembPermImportPlugin_2", "epm-eb-formplugin", new Object[0]);
                        fillManageData(sheets.getSheetAt(0), paramMap);
                    } else if (MEMBER.equals(formType)) {
                        fileName = ResManager.loadKDString("成员数据权限导入模板.xlsx", "DimMembPermImportPlugin_3", "epm-eb-formplugin", new Object[0]);
                        fillMemberData(sheets.getSheetAt(0), paramMap);
                    }
                    xssToInputSteam = xssToInputSteam(sheets);
                    // The filled workbook is stored in the temp file cache under a localized file
                    // name, and the returned URL is pushed to the client as a download action.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, xssToInputSteam, 10000);
                    if (StringUtils.isNotEmpty(url)) {
                        this.getView().getService(IClientViewProxy.class).addAction("download", url);
                    }
                }
            } catch (IOException e) {
                // Only IOException from reading or writing the workbook is wrapped here; other
                // runtime failures propagate unchanged.
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            } finally {
                // Both streams are closed quietly so that a failure while closing does not hide
                // the outcome of the download.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                    }

                }
                if (xssToInputSteam != null) {
                    try {
                        xssToInputSteam.close();
                    } catch (IOException e2) {
                    }

                }
            }

        }

    }

    /**
     * Writes localized labels into fixed template cells: the model label at row 0, a Y/N/blank
     * legend in columns 6 to 8, and the header row at index 4. Any label changed here must still
     * match what validTemplate expects through getLocalName.
     */
    private void transSheetName(XSSFWorkbook sheets, String formType) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        XSSFRow modelRow = getOrCreateRow(sheetAt, 0);
        XSSFCell modelCell = getOrCreateCell(modelRow, 0);
        modelCell.setCellValue(getLocalName("model"));
        XSSFCell yesCell = getOrCreateCell(modelRow, 6);
        // The legend matches getStringCellValue, which maps Y to true, N to false and a blank cell
        // to "not handled".
        yesCell.setCellValue(String.format("Y:%s", ResManager.loadKDString("有权", "DimMembPermImportPlugin_46", "epm-eb-formplugin", new Object[0])));
        XSSFCell noCell = getOrCreateCell(modelRow, 7);
        noCell.setCellValue(String.format("N:%s", ResManager.loadKDString("无权", "DimMembPermImportPlugin_47", "epm-eb-formplugin", new Object[0])));
        XSSFCell blankCell = getOrCreateCell(modelRow, 8);
        blankCell.setCellValue(ResManager.loadKDString("空:不处理", "DimMembPermImportPlugin_48", "epm-eb-formplugin", new Object[0]));

        // Row index 4 is the header row; data rows begin at index 5, which is where
        // fillUserInfoData writes and where getRealRowNum and resolveSheetByDimension stop
        // scanning.
        XSSFRow sheetRow = getOrCreateRow(sheetAt, 4);
        XSSFCell userTypeCell = getOrCreateCell(sheetRow, 0);
        userTypeCell.setCellValue(getLocalName("userType"));

        XSSFCell userNumberCell = getOrCreateCell(sheetRow, 1);
        userNumberCell.setCellValue(getLocalName("userNumber"));

        XSSFCell userNameCell = getOrCreateCell(sheetRow, 2);
        userNameCell.setCellValue(ResManager.loadKDString("名称", "DimMembPermImportPlugin_49", "epm-eb-formplugin", new Object[0]));

        XSSFCell dimensionNumberCell = getOrCreateCell(sheetRow, 3);
        dimensionNumberCell.setCellValue(getLocalName("dimensionNumber"));

        XSSFCell dimensionNameCell = getOrCreateCell(sheetRow, 4);
        dimensionNameCell.setCellValue(ResManager.loadKDString("维度名称", "DimMembPermImportPlugin_50", "epm-eb-formplugin", new Object[0]));

        XSSFCell memberNumberCell = getOrCreateCell(sheetRow, 5);
        memberNumberCell.setCellValue(getLocalName("memberNumber"));

        XSSFCell memberNameCell = getOrCreateCell(sheetRow, 6);
        memberNameCell.setCellValue(ResManager.loadKDString("维度成员名称", "DimMembPermImportPlugin_51", "epm-eb-formplugin", new Object[0]));

        if (MEMBER.equals(formType)) {
            // Only the member template has the business model row (index 1) and the dimension row
            // (index 2), plus the four permission columns 7 to 10.
            XSSFRow bizModelRow = getOrCreateRow(sheetAt, 1);
            XSSFCell bizModelCell = getOrCreateCell(bizModelRow, 0);
            bizModelCell.setCellValue(getLocalName("bizModel"));
            XSSFRow dimensionRow = getOrCreateRow(sheetAt, 2);
            XSSFCell dimensionCell = getOrCreateCell(dimensionRow, 0);
            dimensionCell.setCellValue(getLocalName("dimension"));
            // The tip documents the comma-separated format that validDimension later splits on.
            fileImportUtils.setCellTips(dimensionCell, ResManager.loadKDString("多个维度之间用英文逗号隔开", "DimMembPermImportPlugin_52", "epm-eb-formplugin", new Object[0]));

            XSSFCell includeCell = getOrCreateCell(sheetRow, 7);
            includeCell.setCellValue(getLocalName("include"));
            XSSFCell readCell = getOrCreateCell(sheetRow, 8);
            readCell.setCellValue(DimMembPermType.READ.getName());
            XSSFCell writeCell = getOrCreateCell(sheetRow, 9);
            writeCell.setCellValue(DimMembPermType.WRITE.getName());
            XSSFCell giveCell = getOrCreateCell(sheetRow, 10);
            giveCell.setCellValue(DimMembPermType.GIVE.getName());
        } else if (MANAGE.equals(formType)) {
            // The manage template has its single manager column at index 7, the same column
            // doValidManagePerm reads.
            XSSFCell giveCell = getOrCreateCell(sheetRow, 7);
            giveCell.setCellValue(DimMembPermType.MANAGER.getName());
        }
    }

    /**
     * Thin wrapper that returns the same workbook instance, now carrying the error column.
     */
    private XSSFWorkbook fillErrorMsg(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        return doFillErrorMsgInBook(sheets, errorMap);
    }

    /**
     * Puts the error column right after the last permission column: index 8 for manage (after
     * column 7) and index 11 for member (after columns 7 to 10). Each errorMap entry writes all of
     * its row's messages into that column.
     */
    private XSSFWorkbook doFillErrorMsgInBook(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        String formType = getPageCache().get("formType");
        int index = 8;
        if (MEMBER.equals(formType)) {
            // 成员数据权限模板的错误列在权限列之后
            index = 11;
        }
        // 填充标题
        XSSFRow errorRow = sheetAt.getRow(4);
        // Row 4 is present because validTemplate created it with getOrCreateRow before any error
        // could be recorded.
        XSSFCell errorCell = errorRow.createCell(index);
        errorCell.setCellValue(ResManager.loadKDString("错误详情", "DimMembPermImportPlugin_42", "epm-eb-formplugin", new Object[0]));
        POIUtils.setCellStyleOfRed(errorCell);
        for (Map.Entry<Integer, Set<String>> entry : errorMap.entrySet()) {
            // Keys come from putErrorMsg via row.getRowNum(), so each key names a row that already
            // exists in this sheet.
            XSSFRow row = sheetAt.getRow(entry.getKey());
            XSSFCell cell = row.createCell(index);
            // Messages are joined with ";" in the iteration order of the row's HashSet, not in the
            // order in which they were added.
            cell.setCellValue(StringUtils.join(entry.getValue(), ";"));
            POIUtils.setCellStyleOfRed(cell);
        }
        return sheets;
    }

    /**
     * fillModelData must run first, because it stores tmpIsBGMDModel, which fillBizModelData reads
     * to decide whether to hide the business model row.
     */
    private void fillMemberData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // 模板填充体系,绑定业务模型,绑定维度,用户数据
        fillModelData(sheet, paramMap);
        fillBizModelData(sheet, paramMap);
        fillDimensionData(sheet, paramMap);
        fillUserInfoData(sheet, paramMap);

    }

    /**
     * Writes the Cartesian product of the selected users and groups with the members of the
     * selected dimensions, one row each, from row index 5 down. For example, 2 users and 3 members
     * produce rows 5 to 10.
     */
    private void fillUserInfoData(XSSFSheet sheet, Map<String, Object> paramMap) {
        String userInfoStr = (String) paramMap.get("userInfoList");
        List<UserInfo> userInfoList = new ArrayList<>(10);
        String formType = (String) paramMap.get("formType");
        if (userInfoStr != null) {
            // The user list arrives Base64-serialized in the show parameters; without it the loop
            // below writes no rows.
            userInfoList = (List<UserInfo>) SerializationUtils.deSerializeFromBase64(userInfoStr);
        }
        // 数据从第6行开始填充
        int index = 5;
        String dimensionStr = (String) paramMap.get("dimensions");
        Long modelId = getModelId();
        // 收集每个维度下的成员数据
        List<Member> members = new ArrayList<>(10);

        if (dimensionStr != null) {
            // The view of each non-account dimension is looked up by the business model id from
            // the parameters.
            Long biModelId = ConvertUtils.toLong(paramMap.get("bizModel"));
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            String[] split = dimensionStr.split(",");
            for (String s : split) {
                // 科目维度取业务模型数据集下的成员
                if (MEMBER.equals(formType) && SysDimensionEnum.Account.getNumber().equals(s)) {
                    Dimension dimension = modelCacheHelper.getDimension(s);
                    Map<String, Member> accountMemberMap = getAccountMemberMap(dimension, s);
                    members.addAll(accountMemberMap.values());
                } else {
                    // Other dimensions take the members of the view that the business model uses
                    // for that dimension.
                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(biModelId, s);
                    // 查询维度成员
                    members.addAll(modelCacheHelper.getMembers(viewId, s));
                }
            }
        }
        // 填充维度数据
        for (UserInfo userInfo : userInfoList) {
            // The type label is the same localized text that validMustInput accepts, so generated
            // rows pass the type check unchanged.
            String type = userInfo.isUserGroup() ? getLocalName("userGroup") : getLocalName("user");
            String number = userInfo.getNumber();
            String name = userInfo.getName();

            for (Member member : members) {
                // 填充用户 + 用户组的数据
                XSSFRow row = sheet.createRow(index);
                String dimensionNumber = member.getDimension().getNumber();
                String dimensionName = member.getDimension().getName();
                // 每个用户的每个成员填充一行
                getOrCreateCell(row, 0).setCellValue(type);
                getOrCreateCell(row, 1).setCellValue(number);
                getOrCreateCell(row, 2).setCellValue(name);
                getOrCreateCell(row, 3).setCellValue(dimensionNumber);
                getOrCreateCell(row, 4).setCellValue(dimensionName);
                getOrCreateCell(row, 5).setCellValue(member.getNumber());
                getOrCreateCell(row, 6).setCellValue(member.getName());
                if (MEMBER.equals(formType)) {
                    // Member rows are pre-marked Y in the include column, which also meets
                    // validMustInput's rule that not all permission items may be blank.
                    getOrCreateCell(row, 7).setCellValue("Y");
                }
                index++;
            }
        }
    }

    /**
     * Parses the model id cached by afterCreateNewData or, after a successful validModel, the id
     * of the model named in the sheet; returns 0 when the value is absent or empty.
     */
    private Long getModelId() {
        String model = this.getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)) {
            return Long.parseLong(model);
        }
        return 0L;
    }

    /**
     * Returns the business model id from the page cache, or 0 when it is absent; validBizModel
     * overwrites the cached value with the id matching the sheet's business model number.
     */
    private Long getBizModel() {
        String bizModel = this.getPageCache().get("bizModel");
        if (StringUtils.isNotEmpty(bizModel)) {
            return Long.parseLong(bizModel);
        }
        return 0L;
    }

    /**
     * Fills the business model number and name into row 1, columns 1 and 2, by loading the record
     * from cache by its id; if the record is not found, both cells are left empty.
     */
    private void fillBizModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow bizModelRow = sheet.getRow(1);
        Object bizModel = paramMap.get("bizModel");
        String bizModelName = null;
        String bizModelNumber = null;
        if (bizModel != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizModel, "eb_businessmodel");
            if (dynamicObject != null) {
                bizModelName = dynamicObject.getString("name");
                bizModelNumber = dynamicObject.getString("number");
            }
            getOrCreateCell(bizModelRow, 1).setCellValue(bizModelNumber);
            getOrCreateCell(bizModelRow, 2).setCellValue(bizModelName);
        }
        // 非BGMD体系时隐藏业务模型行
        String tmpIsBGMDModel = this.getPageCache().get("tmpIsBGMDModel");
        // tmpIsBGMDModel was set by fillModelData; a missing value parses as false, so the row is
        // then hidden.
        if (!Boolean.parseBoolean(tmpIsBGMDModel)) {
            bizModelRow.setZeroHeight(true);
        }
    }

    /**
     * Writes the raw comma-separated dimension codes to row 2, column 1, and their names to column
     * 2. Codes unknown in the model are kept in column 1 but left out of the names, so "A,X,B"
     * with X unknown gives names for A and B only.
     */
    private void fillDimensionData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow dimensionRow = sheet.getRow(2);
        Long model = getModelId();
        String dimensionStr = (String) paramMap.get("dimensions");
        if (dimensionStr != null) {
            String[] split = dimensionStr.split(",");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : split) {
                Dimension dimension = modelCacheHelper.getDimension(s);
                if (dimension != null) {
                    stringBuilder.append(dimension.getName()).append(",");
                }
            }
            // Drops the trailing comma left by the loop, turning "NameA,NameB," into
            // "NameA,NameB".
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));
            getOrCreateCell(dimensionRow, 1).setCellValue(dimensionStr);
            getOrCreateCell(dimensionRow, 2).setCellValue(stringBuilder.toString());
        }
    }

    /**
     * Returns the cell at the index, creating a blank one if it does not exist. Reading through
     * this helper therefore adds empty cells to the workbook, and they appear in the error file.
     */
    private XSSFCell getOrCreateCell(XSSFRow row, int index) {
        XSSFCell cell = row.getCell(index);
        if (cell != null) {
            return cell;
        }
        return row.createCell(index);
    }

    /**
     * Same get-or-create rule for rows, which lets header checks run on sheets that lack those
     * rows instead of failing on null.
     */
    private XSSFRow getOrCreateRow(XSSFSheet sheet, int index) {
        XSSFRow row = sheet.getRow(index);
        if (row != null) {
            return row;
        }
        return sheet.createRow(index);
    }

    /**
     * Serializes the whole workbook into memory and wraps the bytes in a new stream, ready for the
     * temp file cache.
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }

    /**
     * The manage template has no business model or dimension header rows, so only the model row
     * and the user/member rows are filled.
     */
    private void fillManageData(XSSFSheet sheet, Map<String, Object> paramMap) {
        // 处理模型填充
        fillModelData(sheet, paramMap);
        fillUserInfoData(sheet, paramMap);
    }

    /**
     * Writes the model's display number and name into row 0. It also caches tmpIsBGMDModel for the
     * template only; import uses the separate isBGMDModel key set by validModel.
     */
    private void fillModelData(XSSFSheet sheet, Map<String, Object> paramMap) {
        XSSFRow row = sheet.getRow(0);
        Object model = paramMap.get("model");
        String modelNumber = null;
        String modelName = null;
        if (model != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(model, "epm_model");
            if (dynamicObject != null) {
                boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                this.getPageCache().put("tmpIsBGMDModel", String.valueOf(isBGMDModel));
                modelName = dynamicObject.getString("name");
                // The display number is written because validModel later looks the model up by
                // shownumber.
                modelNumber = dynamicObject.getString("shownumber");
            }
        }
        getOrCreateCell(row, 1).setCellValue(modelNumber);
        getOrCreateCell(row, 2).setCellValue(modelName);
    }

    /**
     * Runs one workbook through validation and saving. A bad template throws; failed base info
     * stops before any row is read; otherwise rows are grouped, validated and saved per dimension.
     * Any collected row error marks the file as failed, even when some permissions were saved.
     */
    private void handleInputStream(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        validTemplate(sheetAt);
        // 校验主要数据
        if (validBaseInfo(sheetAt, errorMap)) {
            getPageCache().put("baseInfoCheck", "pass");
            // Must run before resolveSheetByDimension, which compares each row's type and number
            // with the cached importer string.
            cacheCurrentUserString();
            Map<String, List<XSSFRow>> rowsByDimension = resolveSheetByDimension(sheets, errorMap);
            // An empty grouping means there were no data rows or every row was rejected, so there
            // is nothing to save.
            if (rowsByDimension.size() == 0) {
                errorFlag = true;
                return;
            }
            validPermByDimension(rowsByDimension, errorMap);
            // Clearing to an empty string makes parseBoolean read false for the next file until
            // validPermByDimension sets it again.
            this.getPageCache().put("currentUserIsModelManage", "");
        } else {
            this.errorFlag = true;
            // Dropping the marker keeps a pass from an earlier file from carrying over to this
            // failed one.
            this.getPageCache().remove("baseInfoCheck");
        }
        if (!errorMap.isEmpty()) {
            this.errorFlag = true;
        }
    }

    // 按维度校验导入行的权限,校验通过的权限按维度保存
    // map的key是维度编码,value是该维度下的所有导入行
    private void validPermByDimension(Map<String, List<XSSFRow>> map, Map<Integer, Set<String>> errorMap) {
        String formType = this.getPageCache().get("formType");
        boolean manager = false;
        // Model managers may grant any member; others are limited to members they may give, which
        // validMemberPerm checks through this cached flag.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        if (modelIds.contains(this.getModelId())) {
            manager = true;
        }
        this.getPageCache().put("currentUserIsModelManage", String.valueOf(manager));
        // 缓存每个维度下的数据
        ListIterator<Map.Entry<String, List<XSSFRow>>> iterator = new ArrayList<>(map.entrySet()).listIterator(map.size());
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        // The code-to-id maps were cached by cacheUserAndGroup during resolveSheetByDimension and
        // are deserialized again here.
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        // 在这个循环中开始循环校验维度下的数据
        while (iterator.hasPrevious()) {
            // Records are collected per dimension and saved at the end of this iteration, so a
            // later dimension's failure leaves earlier saves in place.
            List<DimMembPermRecord> permList = new ArrayList<>(10);
            Map.Entry<String, List<XSSFRow>> entry = iterator.previous();
            // 当前维度
            String dimensionNumber = entry.getKey();
            // k是用户类型-编码:id,v是维度成员编码到导入行的映射
            Map<String, Map<String, List<XSSFRow>>> userDimensionMap = new HashMap<>(16);
            Set<Long> userIds = new HashSet<>(16);
            // 缓存根据业务模型与当前维度获取体系视图
            getPageCache().put("currentDimension", dimensionNumber);
            getPageCache().remove("currentView");
            // cacheViewByBizModel returns early once currentView is set, so the cached view is
            // cleared above and resolved again for each dimension.
            cacheViewByBizModel();
            if (dimensionNumber != null) {
                // 数据
                List<XSSFRow> data = entry.getValue();
                // 查询当前维度
                Dimension dimension = modelCache.getDimension(dimensionNumber);
                Long dimensionId = dimension.getId();
                // 查询已设置维度权限
                Map<Long, DimMembPermRecord> permRecordMap = new HashMap<>(16);
                // 获取当前Sheet下的所有数据,把数据转换成Map,方便校验
                for (XSSFRow row : data) {
                    Cell typeCell = fileImportUtils.getCell(row, 0);
                    Cell numberCell = fileImportUtils.getCell(row, 1);
                    Cell memberCell = fileImportUtils.getCell(row, 5);
                    String type = fileImportUtils.getCellStringValue(typeCell);
                    String number = fileImportUtils.getCellStringValue(numberCell);
                    String memberNumber = fileImportUtils.getCellStringValue(memberCell);
                    Long id = null;
                    // validMustInput let through only the two type labels, so anything that is not
                    // the user label is treated as a group.
                    if (getLocalName("user").equals(type)) {
                        id = userMap.get(number);
                    } else {
                        id = groupMap.get(number);
                    }
                    // All ids are gathered first so the existing permission records of every user
                    // in this dimension can be loaded in one call.
                    userIds.add(id);
                    StringBuilder sb = new StringBuilder();
                    // Composite key type-number:id; for example user u01 with id 123 becomes
                    // "用户-u01:123", parsed again below.
                    sb.append(type).append("-").append(number).append(":").append(id);
                    // Groups rows by user key and then by member number; repeated member numbers
                    // for the same user end up in one list and are reported below as duplicates.
                    Map<String, List<XSSFRow>> rowsByMemberNumber = userDimensionMap.get(sb.toString());
                    if (rowsByMemberNumber == null) {
                        rowsByMemberNumber = new HashMap<>(16);
                        List<XSSFRow> memberRows = new ArrayList<>(10);
                        memberRows.add(row);
                        rowsByMemberNumber.put(memberNumber, memberRows);
                    } else {
                        List<XSSFRow> memberRows = rowsByMemberNumber.get(memberNumber);
                        if (memberRows == null) {
                            memberRows = new ArrayList<>(10);
                        }
                        memberRows.add(row);
                        rowsByMemberNumber.put(memberNumber, memberRows);
                    }
                    userDimensionMap.put(sb.toString(), rowsByMemberNumber);
                }
                // 进来的是成员维度下的权限数据处理
                if (MEMBER.equals(formType)) {
                    // Existing records are loaded per user id, from the DATA group in member mode
                    // and the MANAGER group in manage mode; new settings are merged onto them.
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(this.getModelId(), this.getBizModel(), dimensionId, userIds, PermGroupEnum.DATA);
                } else if (MANAGE.equals(formType)) {
                    // 进来的是管理权限数据处理
                    permRecordMap = MembPermRecordUtil.getUsersPermRecord(this.getModelId(), this.getBizModel(), dimensionId, userIds, PermGroupEnum.MANAGER);
                }

                // 开始校验当前维度下的每个数据,并把维度权限已经存好
                for (Map.Entry<String, Map<String, List<XSSFRow>>> mapEntry : userDimensionMap.entrySet()) {
                    String key = mapEntry.getKey();
                    String number = "";
                    if (StringUtils.isNotEmpty(key)) {
                        // The text after ':' is the id; from "用户-u01:123" this stores "123", which
                        // doValidMemberPerm and doValidManagePerm parse to find the user's
                        // existing record.
                        this.getPageCache().put("userId", key.split(":")[1]);
                        // 解析KEY获取用户编码
                        String[] split = key.split("-");
                        //  实际是编码
                        number = split[1].split(":")[0];
                        // The text between '-' and ':' is the user code, giving "u01" in the same
                        // example; it is used in duplicate messages.
                        this.getPageCache().put("userNumber", number);
                    }
                    Map<String, List<XSSFRow>> value = mapEntry.getValue();
                    Map<String, XSSFRow> rowMap = new HashMap<>(16);
                    for (Map.Entry<String, List<XSSFRow>> stringSetEntry : value.entrySet()) {
                        List<XSSFRow> xssfRows = stringSetEntry.getValue();
                        String memberNumber = stringSetEntry.getKey();
                        // 说明当前用户存在重复数据,直接报错有问题,并且后续的直接跳过
                        if (CollectionUtils.isNotEmpty(xssfRows) && xssfRows.size() > 1) {
                            String errorMsg = ResManager.loadResFormat("用户%1的维度%2的维度成员%3存在多行", "DimMembPermImportPlugin_28", "epm-eb-formplugin", new Object[]{number, dimensionNumber, memberNumber});
                            for (XSSFRow xssfRow : xssfRows) {
                                putErrorMsg(errorMap, xssfRow, errorMsg);
                            }
                            continue;
                        }
                        // Only unique member numbers reach the validators, so rowMap holds exactly
                        // one row per member.
                        rowMap.put(memberNumber, xssfRows.get(0));
                    }
                    // 校验 存入rowmap后,即可按照规则 开始校验了
                    if (MANAGE.equals(formType)) {
                        ValidManagePerm(rowMap, errorMap, permRecordMap, permList);
                    } else if (MEMBER.equals(formType)) {
                        validMemberPerm(rowMap, errorMap, permRecordMap, permList);
                    }
                }
                // 处理维度权限保存
                MembPermRecordUtil.batchSavePermRecord(permList, dimensionId, this.getBizModel(), this.getModelId(), MembPermOpType.IMPORT);
            }
        }
    }

    /**
     * Builds the importer's identity in the same "type:number" form that resolveSheetByDimension
     * builds from each row, so rows naming the importer can be rejected. If the user record is not
     * found, only the type label is stored, which no row can match.
     */
    private void cacheCurrentUserString() {
        Long userId = UserUtils.getUserId();
        StringBuilder stringBuilder = new StringBuilder(getLocalName("user"));
        String number = "";
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (dynamicObject != null) {
            number = dynamicObject.getString("number");
            stringBuilder.append(":").append(number);
        }
        this.getPageCache().put("currentUser", stringBuilder.toString());
    }

    /**
     * Checks that the header labels sit where the templates put them and throws a format error
     * otherwise. getOrCreateRow guarantees that rows 0 to 2 and the header row 4 exist, and
     * doFillErrorMsgInBook relies on that.
     */
    private void validTemplate(XSSFSheet sheetAt) {
        String formType = this.getPageCache().get("formType");
        XSSFRow modelRow = getOrCreateRow(sheetAt, 0);
        XSSFRow bizModelRow = getOrCreateRow(sheetAt, 1);
        XSSFRow dimensionRow = getOrCreateRow(sheetAt, 2);
        XSSFRow titleRow = getOrCreateRow(sheetAt, 4);
        String model = getCellStringByRowAndIndex(modelRow, 0);
        if (!StringUtils.equals(getLocalName("model"), model)) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
        // The member layout also requires the business model and dimension labels and the include,
        // read, write and give headers in columns 7 to 10.
        if (MEMBER.equals(formType)) {
            String bizModel = getCellStringByRowAndIndex(bizModelRow, 0);
            String dimension = getCellStringByRowAndIndex(dimensionRow, 0);
            if (!StringUtils.equals(getLocalName("bizModel"), bizModel)
                    || !StringUtils.equals(getLocalName("dimension"), dimension)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
            String include = getCellStringByRowAndIndex(titleRow, 7);
            String read = getCellStringByRowAndIndex(titleRow, 8);
            String write = getCellStringByRowAndIndex(titleRow, 9);
            String give = getCellStringByRowAndIndex(titleRow, 10);
            if (!StringUtils.equals(getLocalName("include"), include) || !StringUtils.equals(DimMembPermType.READ.getName(), read)
                    || !StringUtils.equals(DimMembPermType.WRITE.getName(), write) || !StringUtils.equals(DimMembPermType.GIVE.getName(), give)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));

            }
        } else if (MANAGE.equals(formType)) {
            String manage = getCellStringByRowAndIndex(titleRow, 7);
            if (!StringUtils.equals(DimMembPermType.MANAGER.getName(), manage)) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Both layouts need the type, code, dimension code and member code headers in columns 0,
        // 1, 3 and 5; the name columns 2, 4 and 6 are not checked.
        String userType = getCellStringByRowAndIndex(titleRow, 0);
        String userNumber = getCellStringByRowAndIndex(titleRow, 1);
        String dimensionNumber = getCellStringByRowAndIndex(titleRow, 3);
        String memberNumber = getCellStringByRowAndIndex(titleRow, 5);
        if (!StringUtils.equals(getLocalName("userType"), userType) || !StringUtils.equals(getLocalName("userNumber"), userNumber)
                || !StringUtils.equals(getLocalName("dimensionNumber"), dimensionNumber) || !StringUtils.equals(getLocalName("memberNumber"), memberNumber)) {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMembPermImportPlugin_37", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads cell text through the get-or-create helper, so a missing cell reads as empty instead
     * of null.
     */
    private String getCellStringByRowAndIndex(XSSFRow xssfRow, int index) {
        XSSFCell cell = getOrCreateCell(xssfRow, index);
        return fileImportUtils.getCellStringValue(cell);
    }

    /**
     * Checks the header values in order, model, then business model (only for BGMD models), then
     * dimensions, and stops at the first step that records an error. The manage form checks only
     * the model; its dimensions are checked per row against the model's dimension list.
     */
    private boolean validBaseInfo(XSSFSheet sheetAt, Map<Integer, Set<String>> errorMap) {
        // 校验体系
        validModel(sheetAt, errorMap);
        String formType = this.getPageCache().get("formType");
        if (MEMBER.equals(formType)) {
            if (errorMap.isEmpty()) {
                // 校验业务模型
                String isBGMDModel = this.getPageCache().get("isBGMDModel");
                if (Boolean.parseBoolean(isBGMDModel)) {
                    validBizModel(sheetAt, errorMap);
                }
            }
            // 校验维度 维度是必填的
            if (errorMap.isEmpty()) {
                validDimension(sheetAt, errorMap);
            }
        }
        return errorMap.isEmpty();
    }

    /**
     * Validates the comma-separated dimension codes in row 2, column 1. Each non-empty code must
     * belong to the business model (BGMD) or to the model, and must be a permission-controlled
     * dimension. Errors are attached to row 2; on success the list is cached under "dimension" for
     * validMustInput.
     */
    private void validDimension(XSSFSheet sheetAt, Map<Integer, Set<String>> errorMap) {
        // For BGMD models this is the id that validBizModel just resolved from the sheet;
        // otherwise it is the value passed in by the caller, or 0.
        long bizModel = this.getBizModel();
        // 获取体系或者业务模型下面的当前维度
        XSSFRow row = getOrCreateRow(sheetAt, 2);
        XSSFCell dimensionCell = getOrCreateCell(row, 1);
        String dimensionNumber = fileImportUtils.getCellStringValue(dimensionCell);
        this.getPageCache().put("dimensionNumber", dimensionNumber);
        if (StringUtils.isEmpty(dimensionNumber)) {
            String errorMsg = ResManager.loadKDString("授权维度编码为空或者不存在", "DimMembPermImportPlugin_54", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(errorMap, row, errorMsg);
        } else {
            String isBGMDModel = this.getPageCache().get("isBGMDModel");
            // Entries are not trimmed, so "A, B" yields " B", which does not match any dimension
            // code.
            String[] split = dimensionNumber.split(",");
            QFilter qFilter;
            if (Boolean.parseBoolean(isBGMDModel)) {
                DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
                // 根据业务模型查询
                List<kd.epm.eb.common.model.Dimension> dimensionList = instance.listDimensionBybizmodelId(bizModel);
                List<Long> ids = dimensionList.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toList());
                qFilter = new QFilter("id", "in", ids);

            } else {
                // 体系过滤
                qFilter = new QFilter("model", "=", this.getModelId());
            }
            // Candidate dimensions are loaded once and each entry is matched in memory against
            // their number field.
            List<DynamicObject> collect = Arrays.stream(BusinessDataServiceHelper.load("epm_dimension", "number,id", qFilter.toArray())).collect(Collectors.toList());
            // 不为空才继续进行校验--进行维度校验
            for (String s : split) {
                Optional<DynamicObject> first = collect.stream().filter(dynamicObject -> s.equals(dynamicObject.getString("number"))).findFirst();
                // Empty entries, such as the middle one in "A,,B", are skipped without an error.
                if (StringUtils.isNotEmpty(s)) {
                    if (!first.isPresent()) {
                        String errorMsg = "";
                        // The wording names the business model whenever a business model id is
                        // known, and the model otherwise.
                        if (bizModel != 0) {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应业务模型内", "DimMembPermImportPlugin_8", "epm-eb-formplugin", new Object[]{s});
                        } else {
                            errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系内", "DimMembPermImportPlugin_9", "epm-eb-formplugin", new Object[]{s});
                        }
                        putErrorMsg(errorMap, row, errorMsg);
                    } else {
                        // 校验当前维度是否为维度权限启用维度
                        List<String> dimensions = DimMembPermUtil.getPermControlDim(this.getModelId()).stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        if (!dimensions.contains(s)) {
                            String errorMsg = ResManager.loadResFormat("授权维度%1不在对应体系的授权维度中", "DimMembPermImportPlugin_26", "epm-eb-formplugin", new Object[]{s});
                            putErrorMsg(errorMap, row, errorMsg);
                        }
                    }
                }

            }
            // 没有错误,说明校验没问题,开始放维度
            if (errorMap.isEmpty()) {
                this.getPageCache().put("dimension", dimensionNumber);
            }
        }
    }

    /**
     * Resolves the business model number in row 1, column 1, within the sheet's model, and
     * replaces the cached bizModel id with the id found. An empty number and an unknown number
     * produce the same message.
     */
    private void validBizModel(XSSFSheet sheetAt, Map<Integer, Set<String>> errorMap) {
        Long modelId = this.getModelId();
        XSSFRow row = getOrCreateRow(sheetAt, 1);
        XSSFCell bizModelCell = getOrCreateCell(row, 1);
        String bizModelNumber = fileImportUtils.getCellStringValue(bizModelCell);
        this.getPageCache().put("bizModelNumber", bizModelNumber);
        if (StringUtils.isEmpty(bizModelNumber)) {
            String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(errorMap, row, errorMsg);
        } else {
            QFilter qFilter = new QFilter("model", "=", modelId);
            QFilter number = new QFilter("number", "=", bizModelNumber);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", new QFilter[]{qFilter, number});
            if (dynamicObject == null) {
                String errorMsg = ResManager.loadKDString("业务模型编码为空或者不存在", "DimMembPermImportPlugin_53", "epm-eb-formplugin", new Object[0]);
                putErrorMsg(errorMap, row, errorMsg);
            } else {
                this.getPageCache().put("bizModel", dynamicObject.getString("id"));
            }
        }
    }

    /**
     * Resolves the model display number in row 0, column 1, and checks that the importer may work
     * on it; the manage form requires manager rights on the model. On success the cached model id
     * is replaced by the sheet's model, so the file's model takes precedence over the one the
     * dialog was opened with.
     */
    private void validModel(XSSFSheet sheetAt, Map<Integer, Set<String>> errorMap) {
        XSSFRow row = getOrCreateRow(sheetAt, 0);
        XSSFCell modelCell = getOrCreateCell(row, 1);
        String number = fileImportUtils.getCellStringValue(modelCell);
        this.getPageCache().put("modelNumber", number);
        if (StringUtils.isEmpty(number)) {
            String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
            putErrorMsg(errorMap, row, errorMsg);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("epm_model", new QFilter[]{new QFilter("shownumber", "=", number)});
            String formType = this.getPageCache().get("formType");
            //  用户维度管理权限模板 只加载有管理者权限的体系
            boolean onlyManager = StringUtils.equals("manage", formType);
            // 校验体系权限
            if (dynamicObject != null) {
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), onlyManager);
                if (!modelIds.contains(dynamicObject.getLong("id"))) {
                    String errorMsg = ResManager.loadResFormat("当前用户没有%1体系的操作权限", "DimMembPermImportPlugin_23", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(errorMap, row, errorMsg);
                } else {
                    this.getPageCache().put("model", dynamicObject.getString("id"));
                    boolean isBGMDModel = ModelServiceHelper.isBGMDModel(dynamicObject.getLong("id"));
                    this.getPageCache().put("isBGMDModel", String.valueOf(isBGMDModel));
                }
            } else {
                String errorMsg = ResManager.loadKDString("体系编码为空或者不存在", "DimMembPermImportPlugin_7", "epm-eb-formplugin", new Object[0]);
                putErrorMsg(errorMap, row, errorMsg);
            }
        }
    }

    /**
     * Appends a message to the set kept for the row's zero-based index; the same message added
     * twice to one row is stored once.
     */
    private void putErrorMsg(Map<Integer, Set<String>> errorMap, XSSFRow row, String errorMsg) {
        Set<String> strings = errorMap.get(row.getRowNum());
        if (CollectionUtils.isEmpty(strings)) {
            strings = new HashSet<>(10);
        }
        strings.add(errorMsg);
        errorMap.put(row.getRowNum(), strings);
    }

    /**
     * Names the error file after the form type, leaving it empty for any other type, and pushes
     * its temp URL to the client. The stream is closed only after saveAsUrl has consumed it.
     */
    private void downloadErrorFile(InputStream inputStream) {
        // 生成一个临时url 给前端下载
        String formType = this.getPageCache().get("formType");
        String fileName = "";
        if (MANAGE.equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导入报错信息.xlsx", "DimMembPermImportPlugin_24", "epm-eb-formplugin", new Object[0]);
        } else if (MEMBER.equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导入报错信息.xlsx", "DimMembPermImportPlugin_25", "epm-eb-formplugin", new Object[0]);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    /**
     * Adds the URL of each newly uploaded file to the cached JSON list, so several attachments can
     * be imported in one OK click.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        String file_url = this.getPageCache().get("file_url");
        List<String> urls;
        if (file_url == null) {
            urls = new ArrayList<String>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            // Each entry of the event is a map whose "url" value holds the file's temp URL.
            urls.add((String) ((Map<?, ?>) url).get("url"));
        }
        if (urls.size() > 0) {
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * Removes the URLs of the deleted attachments from the cached list; an emptied list is still
     * stored, and click then asks for an upload.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map<?, ?>) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }

    // 获取实际行数量
    private int getRealRowNum(XSSFSheet sheet) {
        int lastRowNum = sheet.getLastRowNum();
        int realLastRowNum = 0;
        // 从最后一行往前找,直至找到有值的行,从而得知数据截止到哪一行
        String formType = this.getPageCache().get("formType");
        int endValidIndex = 0;
        if (MEMBER.equals(formType)) {
            // 校验这几列上是否有数据
            endValidIndex = 10;
        } else if (MANAGE.equals(formType)) {
            endValidIndex = 7;
        }
        // Stops before index 4 so the header row is never taken as data.
        for (int i = lastRowNum; i > 4; i--) {
            // row为实际的行
            XSSFRow row = sheet.getRow(i);
            if (row != null) {
                boolean isEmpty = true;
                for (int j = 0; j <= endValidIndex; j++) {
                    // getOrCreateCell adds blank cells to scanned rows as a side effect.
                    XSSFCell cell = getOrCreateCell(row, j);
                    String cellStringValue = fileImportUtils.getCellStringValue(cell);
                    if (StringUtils.isNotEmpty(cellStringValue)) {
                        isEmpty = false;
                        break;
                    }
                }
                // 记录真实最后一行
                if (!isEmpty) {
                    realLastRowNum = i;
                    break;
                }
            }
        }
        return realLastRowNum;
    }

    // 获取每个维度下的用户的数据
    private Map<String, List<XSSFRow>> resolveSheetByDimension(XSSFWorkbook sheets, Map<Integer, Set<String>> errorMap) {
        XSSFSheet sheet = sheets.getSheetAt(0);
        Map<String, List<XSSFRow>> map = new LinkedHashMap<>(16);
        // 首先获取真实最后一行,因为要从最后一行循环数据
        int realRowNum = getRealRowNum(sheet);
        // 缓存所有用户和用户组的编码与id
        cacheUserAndGroup();
        String currentUser = this.getPageCache().get("currentUser");
        String totalUser = this.getPageCache().get("totalUser");
        String totalGroup = this.getPageCache().get("totalGroup");
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(totalGroup)) {
            groupMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalGroup);
        }
        if (StringUtils.isNotEmpty(totalUser)) {
            userMap = (Map<String, Long>) SerializationUtils.deSerializeFromBase64(totalUser);
        }

        // 整理体系下的维度
        String formType = this.getPageCache().get("formType");
        // The manage form checks row dimensions against every dimension of the model, joined with
        // commas for validMustInput.
        if (MANAGE.equals(formType)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            String[] dimensionNums = modelCacheHelper.getDimensionNums();
            this.getPageCache().put("modelDimension", StringUtils.join(dimensionNums, ","));
        }
        for (int i = realRowNum; i > 4; i--) {
            // 获取当前行
            XSSFRow row = sheet.getRow(i);
            // 必输校验
            if (row != null && validMustInput(row, errorMap)) {
                // 判断当前行是否与 当前用户相同,获取当前行的维度编码,用户类型,编码，
                Cell dimensionCell = fileImportUtils.getCell(row, 3);
                Cell numberCell = fileImportUtils.getCell(row, 1);
                Cell typeCell = fileImportUtils.getCell(row, 0);
                String dimension = fileImportUtils.getCellStringValue(dimensionCell);
                String number = fileImportUtils.getCellStringValue(numberCell);
                String type = fileImportUtils.getCellStringValue(typeCell);
                // Matches the "type:number" format that cacheCurrentUserString stores for the
                // importer.
                String userNumber = type + ":" + number;
                if (StringUtils.equals(userNumber, currentUser)) {
                    String errorMsg = ResManager.loadResFormat("用户%1与执行引入用户相同", "DimMembPermImportPlugin_21", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(errorMap, row, errorMsg);
                } else {
                    // 判断当前用户是否能查询到,如果查不到记录错误
                    boolean needRemove = false;
                    if (StringUtils.equals(getLocalName("user"), type)) {
                        if (!userMap.containsKey(number)) {
                            needRemove = true;
                        }
                    } else if (StringUtils.equals(getLocalName("userGroup"), type)) {
                        if (!groupMap.containsKey(number)) {
                            needRemove = true;
                        }
                    }
                    // A code with no user or group behind it is reported, and the row is not
                    // grouped.
                    if (needRemove) {
                        String errorMsg = ResManager.loadResFormat("%1%2为空或者不存在", "DimMembPermImportPlugin_22", "epm-eb-formplugin", new Object[]{type, number});
                        putErrorMsg(errorMap, row, errorMsg);
                    } else {
                        // 否则将当前行按维度分组缓存起来
                        List<XSSFRow> xssfRows;
                        // Rows are appended in bottom-up order, and the map records dimensions in
                        // the order in which they are first met from the bottom.
                        if (map.containsKey(dimension)) {
                            xssfRows = map.get(dimension);
                        } else {
                            xssfRows = new ArrayList<>(10);
                        }
                        xssfRows.add(row);
                        map.put(dimension, xssfRows);
                    }
                }

            }
        }
        return map;
    }

    /**
     * Loads the code and id of every user and every user group without any filter and caches both
     * maps Base64-serialized in the page cache. If two records share a code, the one read later
     * replaces the earlier one.
     */
    private void cacheUserAndGroup() {
        // 缓存用户数据
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id", new QFilter[0], null);
        Map<String, Long> userMap = new HashMap<>(16);
        Map<String, Long> groupMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();

            String number = next.getString("number");
            Long id = next.getLong("id");
            userMap.put(number, id);
        }
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id", new QFilter[0], null);
        while (groupDataSet.hasNext()) {
            Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            groupMap.put(number, id);
        }
        // 最后暂存用户,用户组
        this.getPageCache().put("totalUser", SerializationUtils.serializeToBase64(userMap));
        this.getPageCache().put("totalGroup", SerializationUtils.serializeToBase64(groupMap));
    }

    /**
     * Checks one data row's required fields and records every problem found rather than stopping
     * at the first, returning false if any check failed. Rules: the type is the user or group
     * label; code (column 1) and member code (column 5) are not empty; plus the per-form dimension
     * and permission-column rules below.
     */
    private boolean validMustInput(XSSFRow row, Map<Integer, Set<String>> errorMap) {
        boolean needResolve = true;
        XSSFCell typeCell = getOrCreateCell(row, 0);
        String stringCellValue = fileImportUtils.getCellStringValue(typeCell);
        if (!getLocalName("user").equals(stringCellValue) && !getLocalName("userGroup").equals(stringCellValue)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户类型为空或者不正确","DimMembPermImportPlugin_11","epm-eb-formpulgin",new Object[0]);
            putErrorMsg(errorMap, row, errorMsg);
        }
        // 必输用户编码
        XSSFCell userNumberCell = getOrCreateCell(row, 1);
        String userNumber = fileImportUtils.getCellStringValue(userNumberCell);
        if (StringUtils.isEmpty(userNumber)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("用户类型编码为空或者不存在","DimMembPermImportPlugin_12","epm-eb-formpulgin",new Object[0]);
            putErrorMsg(errorMap, row, errorMsg);
        }
        XSSFCell dimensionCell = getOrCreateCell(row, 3);
        String dimension = fileImportUtils.getCellStringValue(dimensionCell);
        // 维度成员
        XSSFCell memberCell = getOrCreateCell(row, 5);
        String member = fileImportUtils.getCellStringValue(memberCell);
        if (StringUtils.isEmpty(member)) {
            needResolve = false;
            String errorMsg = ResManager.loadResFormat("维度成员编码为空或者不存在","DimMembPermImportPlugin_14","epm-eb-formpulgin",new Object[]{dimension});
            putErrorMsg(errorMap,row,errorMsg);
        }

        String formType = this.getPageCache().get("formType");
        // 成员数据维度权限校验
        // 1. 校验成员数据权限校验 -- 要判断维度是否在模板头部里面
        // 2. 判断权限项-- 不能全部为空
        if (MEMBER.equals(formType)) {
            // "dimension" was cached by validDimension; a row whose dimension code is not one of
            // those comma-separated codes is rejected.
            String dimensions = this.getPageCache().get("dimension");
            // 判断当前 维度是否在授权维度内
            if (StringUtils.isEmpty(dimensions) || StringUtils.isEmpty(dimension) || !Arrays.asList(dimensions.split(",")).contains(dimension)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度%1为空或者不在授权维度内","DimMembPermImportPlugin_13","epm-eb-formpulgin",new Object[]{dimension});
                putErrorMsg(errorMap,row,errorMsg);
            }
            XSSFCell includeCell = getOrCreateCell(row, 7);
            XSSFCell readCell = getOrCreateCell(row, 8);
            XSSFCell writeCell = getOrCreateCell(row, 9);
            XSSFCell giveCell = getOrCreateCell(row, 10);
            String include = fileImportUtils.getCellStringValue(includeCell);
            String read = fileImportUtils.getCellStringValue(readCell);
            String write = fileImportUtils.getCellStringValue(writeCell);
            String give = fileImportUtils.getCellStringValue(giveCell);
            // At least one of the four permission columns must hold text; only an include entry is
            // enough to pass here.
            if (StringUtils.isAllBlank(include, read, write, give)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度成员编码%1的权限项都为空","DimMembPermImportPlugin_16","epm-eb-formpulgin",new Object[]{member});
                putErrorMsg(errorMap,row,errorMsg);
            }
        } else if (MANAGE.equals(formType)) {
            // 用户维度管理权限导入 要判断当前维度编码是否在体系内
            String modelDimension = this.getPageCache().get("modelDimension");
            // The check is a plain substring test on the comma-joined dimension list, not a
            // comparison per code.
            if (StringUtils.isEmpty(modelDimension) || StringUtils.isEmpty(dimension) || !modelDimension.contains(dimension)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度%1为空或者不在对应体系内","DimMembPermImportPlugin_55","epm-eb-formpulgin",new Object[]{dimension});
                putErrorMsg(errorMap,row,errorMsg);
            }
            // 管理权限项必填
            XSSFCell manageCell = getOrCreateCell(row, 7);
            String manage = fileImportUtils.getCellStringValue(manageCell);
            // The manager column must hold text; a value other than Y or N passes here and is
            // reported later by doValidManagePerm.
            if (StringUtils.isEmpty(manage)) {
                needResolve = false;
                String errorMsg = ResManager.loadResFormat("维度成员编码%1的管理权权限项为空","DimMembPermImportPlugin_43","epm-eb-formpulgin",new Object[]{member});
                putErrorMsg(errorMap,row,errorMsg);
            }
        }
        return needResolve;
    }

    /**
     * Entry point for manage-form validation of one user's rows in the current dimension; it
     * simply delegates.
     */
    private void ValidManagePerm(Map<String, XSSFRow> rowMap,
                                 Map<Integer, Set<String>> errorMap, Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList) {
        doValidManagePerm(rowMap, errorMap, permRecordMap, permList);
    }

    /**
     * Validates one user's manager settings in the current dimension and stages them into the
     * user's existing or new main record. A Y must not conflict with the children of the member,
     * and an N must not conflict with its ancestors. A relative's value is taken from its own row,
     * or else from the existing record; when neither gives a value, that relative is not checked.
     */
    private void doValidManagePerm(Map<String, XSSFRow> rowMap,
                                   Map<Integer, Set<String>> errorMap, Map<Long, DimMembPermRecord> permRecordMap,
                                   List<DimMembPermRecord> permList) {
        int index = 7;
        Long modelId = this.getModelId();
        IPageCache pageCache = this.getPageCache();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // currentDimension, currentView and userId were put into the page cache by
        // validPermByDimension and cacheViewByBizModel for this dimension and user.
        String currentDimension = pageCache.get("currentDimension");
        String currentView = this.getPageCache().get("currentView");
        String userId = this.getPageCache().get("userId");
        Long viewId = 0L;
        if (StringUtils.isNotEmpty(currentView)) {
            viewId = Long.parseLong(currentView);
        }
        // 获取当前维度
        Dimension dimension = cacheHelper.getDimension(currentDimension);
        if (dimension == null) {
            String errorMsg = ResManager.loadResFormat("维度%1为空或者不存在","DimMembPermImportPlugin_36","epm-eb-formplugin",new Object[]{currentDimension});
            for (XSSFRow row : rowMap.values()) {
                putErrorMsg(errorMap, row, errorMsg);
            }
            // Without the dimension, every row of this user is reported and nothing is staged.
            return;
        }
        DimMembPermRecord mainPermRecord = permRecordMap.get(Long.parseLong(userId));
        Long modifierId = UserUtils.getUserId();
        // Sequence number for detail records created in this call; it grows by one for each new
        // detail.
        int seq = 0;
        // 单个成员进行校验
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            XSSFRow row = entry.getValue();
            boolean childCheck = true;
            boolean parentCheck = true;
            // 先校验自身 --- 获取维度成员编码
            XSSFCell numberCell = getOrCreateCell(row, 5);
            String number = fileImportUtils.getCellStringValue(numberCell);
            // Members are looked up in the view cached for this dimension; a member outside that
            // view is reported as missing.
            Member member = dimension.getMember(viewId, number);
            if (member == null) {
                String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在","DimMembPermImportPlugin_35","epm-eb-formplugin",new Object[]{number});
                putErrorMsg(errorMap, row, errorMsg);
            } else {
                String longNumber = member.getLongNumber();
                List<Member> children = new ArrayList<>(10);
                // 获取 管理值
                XSSFCell permCell = getOrCreateCell(row, index);
                String permStr = getStringCellValue(permCell);
                // An empty cell leaves the member unchanged; an invalid value is reported in the
                // else branch below.
                if (StringUtils.isNotEmpty(permStr) && !StringUtils.equals(OTHER, permStr)) {
                    // 获取权限值
                    boolean perm = Boolean.parseBoolean(permStr);
                    if (perm) {
                        // 则获取成员下所有下级成员
                        children = cacheHelper.getChildren(member, false);
                        // When granting, the ancestors are not checked (longNumber is cleared);
                        // only the children must agree. When revoking, children stays empty and
                        // only the ancestors are checked.
                        longNumber = "";
                    }
                    PermGroupEnum permGroupEnum = PermGroupEnum.MANAGER;
                    StringBuilder errorParentNumber = new StringBuilder();
                    // 循环校验上级数据
                    if (StringUtils.isNotEmpty(longNumber)) {
                        // The long number lists the path separated by "!"; for "A!B!C" on member
                        // C, A and B are checked and the member's own segment is skipped.
                        String[] split = longNumber.split("!");
                        for (String s : split) {
                            if (!StringUtils.equals(s, number)) {
                                // 优先取当前Excel中上级成员行的权限值
                                XSSFRow parentRow = rowMap.get(s);
                                Boolean parentPerm;
                                if (parentRow != null) {
                                    XSSFCell parentPermCell = getOrCreateCell(parentRow, index);
                                    String parentPermStr = getStringCellValue(parentPermCell);
                                    // 不存在时再去数据源里面找|数据源里没有的话,则也默认跳过
                                    if (StringUtils.isEmpty(parentPermStr) || StringUtils.equals(OTHER, parentPermStr)) {
                                        parentPerm = getDataSourcePerm(mainPermRecord, dimension.getMember(s),DimMembPermType.MANAGER);
                                    } else {
                                        parentPerm = Boolean.parseBoolean(parentPermStr);
                                    }
                                } else {
                                    // 当前没有,则从数据源获取
                                    parentPerm = getDataSourcePerm(mainPermRecord, dimension.getMember(s),DimMembPermType.MANAGER);
                                }
                                if (parentPerm != null) {
                                    // A relative with the opposite value fails the row. For
                                    // example, granting B while child C is marked N, or revoking C
                                    // while ancestor B holds the manager bit in the record, is
                                    // rejected.
                                    if (!parentPerm.equals(perm)) {
                                        parentCheck = false;
                                        errorParentNumber.append(s).append("、");
                                    }
                                }

                            }

                        }
                    }
                    if (!parentCheck) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致",
                                "DimMembPermImportPlugin_17", "epm-eb-formplugin",
                                new Object[]{number, errorParentNumber.deleteCharAt(errorParentNumber.length() - 1),DimMembPermType.MANAGER.getName()});
                        putErrorMsg(errorMap, row, errorMsg);
                    }
                    StringBuilder errorChildNumber = new StringBuilder();
                    // 循环校验下级数据
                    for (Member child : children) {
                        String childNumber = child.getNumber();
                        XSSFRow childRow = rowMap.get(childNumber);
                        Boolean childPerm;
                        if (childRow != null) {
                            XSSFCell childPermCell = getOrCreateCell(childRow, index);
                            String childPermStr = getStringCellValue(childPermCell);
                            // 不存在时再去数据源里面找|数据源里没有的话,则也默认跳过
                            if (StringUtils.isEmpty(childPermStr) || StringUtils.equals(OTHER, childPermStr)) {
                                childPerm = getDataSourcePerm(mainPermRecord, child,DimMembPermType.MANAGER);
                            } else {
                                childPerm = Boolean.parseBoolean(childPermStr);
                            }

                        } else {
                            childPerm = getDataSourcePerm(mainPermRecord, child,DimMembPermType.MANAGER);
                        }
                        if (childPerm != null) {
                            if (!childPerm.equals(perm)) {
                                childCheck = false;
                                errorChildNumber.append(child.getNumber()).append("、");
                            }
                        }

                    }
                    if (!childCheck) {
                        String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_44", "epm-eb-formplugin", new Object[]{number, errorChildNumber.deleteCharAt(errorChildNumber.length() - 1), DimMembPermType.MANAGER.getName()});
                        putErrorMsg(errorMap, row, errorMsg);
                    }
                    // Only rows that pass both the ancestor and child checks are staged; failed
                    // rows leave the stored permission unchanged.
                    if (childCheck && parentCheck) {
                        // 校验通过,把权限写入主记录与明细,循环结束后统一保存
                        String userStr = pageCache.get("userId");
                        long mainId = GlobalIdUtil.genGlobalLongId();
                        long entryId = GlobalIdUtil.genGlobalLongId();
                        if (mainPermRecord == null) {
                            // 没有已有权限记录,新建主记录
                            long bizModelId = 0L;
                            mainPermRecord = new DimMembPermRecord(mainId, this.getModelId(), dimension.getId(),
                                    Long.parseLong(userStr), bizModelId, permGroupEnum, modifierId,
                                    new Timestamp(TimeServiceHelper.now().getTime()));
                            Map<Long, DimMembPermDetailRecord> detailRecords = new HashMap<>(1);
                            byte divNum = DimMembPermType.MANAGER.getDivNum();
                            // A new detail holds just the manager bit when granting and no bits
                            // when revoking.
                            byte permVal = Boolean.TRUE.equals(perm) ? (byte) (divNum | 0) : (byte) 0;
                            DimMembPermDetailRecord record = new DimMembPermDetailRecord(mainId, entryId,
                                    member.getId(),permVal, seq);
                            seq++;
                            detailRecords.put(member.getId(), record);
                            // The new main record takes a fresh detail map; later rows of this
                            // user go to the else branch and add to it.
                            mainPermRecord.setDetailRecords(detailRecords);
                        } else {
                            // 从已有明细中获取,没有则新建
                            Map<Long, DimMembPermDetailRecord> detailRecords = mainPermRecord.getDetailRecords();
                            DimMembPermDetailRecord record = detailRecords.get(member.getId());
                            if (record == null) {
                                byte divNum = DimMembPermType.MANAGER.getDivNum();
                                byte permVal = Boolean.TRUE.equals(perm) ? (byte) (divNum | 0) : (byte) 0;
                                record = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId
                                        , member.getId(), permVal, seq);
                                seq++;
                            } else {
                                // 找到权限记录,设置管理权位
                                byte permVal = record.getPermVal();
                                // Setting or clearing only the manager bit keeps any other
                                // permission bits the existing detail already holds.
                                if (Boolean.TRUE.equals(perm)) {
                                    record.setPermVal((byte) (permVal | DimMembPermType.MANAGER.getDivNum()));
                                } else {
                                    record.setPermVal((byte) (permVal & ~DimMembPermType.MANAGER.getDivNum()));
                                }
                            }
                            detailRecords.put(member.getId(), record);
                            mainPermRecord.setDetailRecords(detailRecords);
                        }
                        insertFlag = true;
                    }
                } else if (StringUtils.equals(OTHER, permStr)) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", new Object[]{number, DimMembPermType.MANAGER.getName()});
                    putErrorMsg(errorMap, row, errorMsg);
                }

            }
        }
        // The main record is queued only while insertFlag is set; because that flag covers the
        // whole file, a record without changes of its own is also queued once any earlier row set
        // it.
        if (mainPermRecord != null) {
            if (insertFlag) {
                permList.add(mainPermRecord);
            }
        }
    }

    /**
     * For importers who are not model managers, drops from rowMap every row whose member they may
     * not give, reporting each one, before doValidMemberPerm runs on what remains.
     */
    private void validMemberPerm(Map<String, XSSFRow> rowMap,
                                 Map<Integer, Set<String>> errorMap, Map<Long, DimMembPermRecord> permRecordMap,
                                 List<DimMembPermRecord> permList) {
        // Set by validPermByDimension; an empty or missing value parses as false, which turns the
        // give-permission check on.
        String currentUserIsModelManage = this.getPageCache().get("currentUserIsModelManage");
        Iterator<Map.Entry<String, XSSFRow>> iterator = rowMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, XSSFRow> next = iterator.next();
            XSSFRow row = next.getValue();
            // 当前用户不是体系管理者时,需要有对应维度成员的授权权限,否则提示有错
            if (!Boolean.parseBoolean(currentUserIsModelManage)) {
                if (!validGivePerm(row)) {
                    IPageCache pageCache = getPageCache();
                    String currentDimension = pageCache.get("currentDimension");
                    String number = fileImportUtils.getCellStringValue(getOrCreateCell(row, 5));
                    String errorMsg = ResManager.loadResFormat("当前用户没有%1维度的维度成员%2的授权权限", "DimMembPermImportPlugin_19", "epm-eb-formplugin", new Object[]{currentDimension, number});
                    putErrorMsg(errorMap, row, errorMsg);
                    // Removing through the entry-set iterator also removes the row from rowMap, so
                    // doValidMemberPerm never sees it.
                    iterator.remove();
                }
            }
        }
        doValidMemberPerm(rowMap, errorMap, permRecordMap, permList);
    }

    /**
     * 缓存维度默认视图
     */
    private void cacheViewByBizModel() {
        // An already cached view is kept; validPermByDimension removes it before each dimension so
        // that each dimension gets its own view.
        IPageCache pageCache = getPageCache();
        String currentView = pageCache.get("currentView");
        if (StringUtils.isNotEmpty(currentView)) {
            return;
        }
        String currentDimension = pageCache.get("currentDimension");
        Long bizModel = this.getBizModel();
        // The view is resolved from the business model id in the page cache together with the
        // current dimension code.
        Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModel, currentDimension);
        pageCache.put("currentView", String.valueOf(viewId));
    }

    /**
     * The members the importer may grant are cached under the key userId followed by dimension id,
     * with the two numbers simply concatenated, and are loaded only once per pair. The member is
     * looked up without a view; a missing member is treated as not grantable.
     */
    private boolean validGivePerm(XSSFRow row) {
        Long modelId = this.getModelId();
        IPageCache pageCache = this.getPageCache();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        String currentDimension = pageCache.get("currentDimension");
        Dimension dimension = cacheHelper.getDimension(currentDimension);
        Long userId = UserUtils.getUserId();
        String number = fileImportUtils.getCellStringValue(getOrCreateCell(row, 5));
        // This lookup uses no view, unlike doValidMemberPerm, which looks members up in the cached
        // view.
        Member member = dimension.getMember(number);
        if (member == null) {
            return false;
        }
        String memberNumber = member.getNumber();
        // 看缓存里面是否有值,没有进入,有的话判断是否有对应的值
        StringBuilder stringBuilder = new StringBuilder();
        // For example, user id 12 and dimension id 34 give the page cache key "1234".
        stringBuilder.append(userId).append(dimension.getId());
        String cachedMemberNumbers = this.getPageCache().get(stringBuilder.toString());
        Set<String> membNums;
        if (StringUtils.isNotEmpty(cachedMemberNumbers)) {
            // Later rows of the same user and dimension reuse the cached set instead of querying
            // again.
            membNums = (Set<String>) SerializationUtils.deSerializeFromBase64(cachedMemberNumbers);
            return membNums.contains(memberNumber);
        }
        // 查询有授权权限的成员并缓存
        membNums = (Set) MembPermRecordUtil.getMembIdsOnGivePerm(userId, modelId, this.getBizModel(), dimension.getId(), true);
        this.getPageCache().put(stringBuilder.toString(), SerializationUtils.serializeToBase64(membNums));
        return membNums.contains(memberNumber);
    }

    /**
     * Validates one user's member-data settings in the current dimension and stages them into the
     * existing or new main record. Each row is checked for its member, the read/write rule,
     * invalid items and give consistency with ancestors and children, then its include, read,
     * write and give bits are set or cleared on one detail record.
     */
    private void doValidMemberPerm(Map<String, XSSFRow> rowMap, Map<Integer, Set<String>> errorMap, Map<Long, DimMembPermRecord> permRecordMap, List<DimMembPermRecord> permList) {
        String userId = this.getPageCache().get("userId");
        // userId was cached by validPermByDimension; existing records were loaded per user id, so
        // null here means the user has no DATA record for this dimension yet.
        DimMembPermRecord mainPermRecord = permRecordMap.get(Long.parseLong(userId));
        int seq = 0;
        IPageCache pageCache = this.getPageCache();
        String currentDimension = pageCache.get("currentDimension");
        String currentView = this.getPageCache().get("currentView");
        Long viewId = 0L;
        if (StringUtils.isNotEmpty(currentView)) {
            viewId = Long.parseLong(currentView);
        }
        Long modelId = this.getModelId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cacheHelper.getDimension(currentDimension);
        // 获取科目维度的所有成员
        Map<String, Member> accountMap = getAccountMemberMap(dimension, currentDimension);
        // 单个成员进行校验
        Long modifierId = UserUtils.getUserId();
        for (Map.Entry<String, XSSFRow> entry : rowMap.entrySet()) {
            XSSFRow row = entry.getValue();
            boolean childCheck = true;
            boolean parentCheck = true;
            List<Member> children = new ArrayList<>(10);
            // 标记权限是否需要操作
            boolean needInsertInclude = false;
            boolean needInsertRead = false;
            boolean needInsertWrite = false;
            boolean needInsertGive = false;
            // 先校验自身 --- 获取维度成员编码
            // 获取包含下级权限|数据查看权限|数据写入权限|授权权限
            XSSFCell numberCell = getOrCreateCell(row, 5);
            XSSFCell includeCell = getOrCreateCell(row, 7);
            XSSFCell readCell = getOrCreateCell(row, 8);
            XSSFCell writeCell = getOrCreateCell(row, 9);
            XSSFCell giveCell = getOrCreateCell(row, 10);
            String number = fileImportUtils.getCellStringValue(numberCell);
            String includeStr = getStringCellValue(includeCell);
            String readStr = getStringCellValue(readCell);
            String writeStr = getStringCellValue(writeCell);
            String giveStr = getStringCellValue(giveCell);
            // Rows with only an include entry are skipped without a message, because include is
            // applied only alongside read, write or give.
            if (StringUtils.isAllBlank(readStr,
                    writeStr, giveStr)) {
                continue;
            }

            Member member;
            // 科目维度从业务模型数据集下的科目成员中查找
            if (SysDimensionEnum.Account.getNumber().equals(currentDimension)) {
                // Account members must belong to one of the business model's datasets; other
                // dimensions need the member in the cached view.
                if (accountMap.isEmpty() || !accountMap.containsKey(number)) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_35", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(errorMap, row, errorMsg);
                    continue;
                }
                member = accountMap.get(number);
            } else {
                Member m = dimension.getMember(viewId, number);
                if (m == null) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1为空或者不存在", "DimMembPermImportPlugin_35", "epm-eb-formplugin", new Object[]{number});
                    putErrorMsg(errorMap, row, errorMsg);
                    continue;
                }
                member = m;
            }


            // 读写权限互相勾稽
            boolean readWriteLogic = validReadWriteLogic(row, errorMap, mainPermRecord);
            if (!readWriteLogic) {
                continue;
            }
            // 获取成员的LongNumber编码
            String longNumber = member.getLongNumber();
            Boolean include = null;
            Boolean read = null;
            Boolean write = null;
            Boolean give = null;
            // 处理各权限项,填写有误的权限项记录下来
            StringBuilder errorPermItem = new StringBuilder();
            // Each item is parsed on its own: Y or N is applied, blank leaves it unchanged and
            // other text is reported, while valid items on the same row are still applied.
            if (StringUtils.isNotEmpty(includeStr) && !StringUtils.equals(OTHER, includeStr)) {
                needInsertInclude = true;
                include = Boolean.parseBoolean(includeStr);
            } else if (StringUtils.equals(OTHER, includeStr)) {
                errorPermItem.append(DimMembPermType.DATAPERMEXTENDS.getName()).append("、");
            }
            if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
                needInsertRead = true;
                read = Boolean.parseBoolean(readStr);
            } else if (StringUtils.equals(OTHER, readStr)) {
                errorPermItem.append(DimMembPermType.READ.getName()).append("、");
            }
            if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
                needInsertWrite = true;
                write = Boolean.parseBoolean(writeStr);
            } else if (StringUtils.equals(OTHER, writeStr)) {
                errorPermItem.append(DimMembPermType.WRITE.getName()).append("、");
            }

            if (StringUtils.isNotEmpty(giveStr) && !StringUtils.equals(OTHER, giveStr)) {
                needInsertGive = true;
                give = Boolean.parseBoolean(giveStr);
                // As in the manage form, granting give checks only the children and revoking it
                // checks only the ancestors.
                if (give) {
                    // 则获取成员下所有下级成员
                    children = cacheHelper.getChildren(member, false);
                    longNumber = "";
                }
            } else if (StringUtils.equals(OTHER, giveStr)) {
                errorPermItem.append(DimMembPermType.GIVE.getName()).append("、");
            }
            if (StringUtils.isNotEmpty(errorPermItem)) {
                String errorMsg = ResManager.loadResFormat("维度成员%1的%2权限设置有误，已跳过对应权限项", "DimMembPermImportPlugin_15", "epm-eb-formplugin", new Object[]{number, errorPermItem.deleteCharAt(errorPermItem.length() - 1)});
                putErrorMsg(errorMap, row, errorMsg);
            }
            // 授权权限涉及上下级关系 需要联动处理
            if (needInsertGive) {
                StringBuilder errorParentNumber = new StringBuilder();

                // 校验上级数据勾稽是否存在问题
                if (StringUtils.isNotEmpty(longNumber)) {
                    String[] split = longNumber.split("!");
                    for (String s : split) {
                        if (!StringUtils.equals(s, number)) {
                            // 优先取当前Excel中上级成员行的授权权限值
                            XSSFRow parentRow = rowMap.get(s);
                            Boolean parentPerm;
                            if (parentRow != null) {
                                // Column 10 is the give column of the related member's row; the
                                // related member is looked up in the cached view.
                                XSSFCell parentPermCell = getOrCreateCell(parentRow, 10);
                                String parentPermStr = getStringCellValue(parentPermCell);
                                // 不存在时再去数据源里面找|数据源里没有的话,则也默认跳过
                                if (StringUtils.isEmpty(parentPermStr) || StringUtils.equals(OTHER, parentPermStr)) {
                                    parentPerm = getDataSourcePerm(mainPermRecord, dimension.getMember(viewId, s),DimMembPermType.GIVE);
                                } else {
                                    parentPerm = Boolean.parseBoolean(parentPermStr);
                                }

                            } else {
                                // 当前没有,则从数据源获取
                                parentPerm = getDataSourcePerm(mainPermRecord, dimension.getMember(viewId, s),DimMembPermType.GIVE);
                            }
                            if (parentPerm != null) {
                                // A relative whose give value differs from the requested one fails
                                // the check; relatives with no value in the sheet and none in the
                                // record are ignored.
                                if (!parentPerm.equals(give)) {
                                    parentCheck = false;
                                    errorParentNumber.append(s).append("、");
                                }
                            }
                        }

                    }
                }
                if (!parentCheck) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1与上级维度成员%2的%3权限逻辑不一致",
                            "DimMembPermImportPlugin_17", "epm-eb-formplugin",
                            new Object[]{number, errorParentNumber.deleteCharAt(errorParentNumber.length() - 1),DimMembPermType.GIVE.getName()});
                    putErrorMsg(errorMap, row, errorMsg);
                }

                // 循环校验下级数据
                StringBuilder errorChildNumber = new StringBuilder();
                for (Member child : children) {
                    String childNumber = child.getNumber();
                    XSSFRow childRow = rowMap.get(childNumber);
                    Boolean childPerm;
                    if (childRow != null) {
                        XSSFCell childPermCell = getOrCreateCell(childRow, 10);
                        String childPermStr = getStringCellValue(childPermCell);
                        // 不存在时再去数据源里面找|数据源里没有的话,则也默认跳过
                        if (StringUtils.isEmpty(childPermStr) || StringUtils.equals(OTHER, childPermStr)) {
                            childPerm = getDataSourcePerm(mainPermRecord, child,DimMembPermType.GIVE);
                        } else {
                            childPerm = Boolean.parseBoolean(childPermStr);
                        }

                    } else {
                        childPerm = getDataSourcePerm(mainPermRecord, child,DimMembPermType.GIVE);
                    }
                    if (childPerm != null) {
                        if (!childPerm.equals(give)) {
                            childCheck = false;
                            errorChildNumber.append(child.getNumber()).append("、");
                        }
                    }

                }
                if (!childCheck) {
                    String errorMsg = ResManager.loadResFormat("维度成员%1与下级维度成员%2的%3权限逻辑不一致", "DimMembPermImportPlugin_44", "epm-eb-formplugin", new Object[]{number, errorChildNumber.deleteCharAt(errorChildNumber.length() - 1), DimMembPermType.GIVE.getName()});
                    putErrorMsg(errorMap, row, errorMsg);
                }
            }
            // A consistency failure drops only the give change; valid include, read and write
            // values on the row are still applied.
            if (!childCheck || !parentCheck) {
                needInsertGive = false;
            }
            // A detail record is created or fetched only when at least one of read, write or give
            // will change.
            if (needInsertRead || needInsertWrite || needInsertGive) {
                // 标记需要操作时才会去获取 源数据与新增明细权限id
                String userStr = this.getPageCache().get("userId");
                long mainId = GlobalIdUtil.genGlobalLongId();
                long entryId = GlobalIdUtil.genGlobalLongId();
                Map<Long, DimMembPermDetailRecord> detailRecords;
                DimMembPermDetailRecord record;
                if (mainPermRecord == null) {
                    mainPermRecord = new DimMembPermRecord(mainId, this.getModelId(), dimension.getId(),
                            Long.parseLong(userStr), this.getBizModel(), PermGroupEnum.DATA,
                            modifierId, new Timestamp(TimeServiceHelper.now().getTime()));
                    detailRecords = new HashMap<>(1);
                    // 新增一个权限默认为0
                    record = new DimMembPermDetailRecord(mainId, entryId, member.getId(), (byte) 0, seq);
                    seq++;
                } else {
                    detailRecords = mainPermRecord.getDetailRecords();
                    // 没找到对应的记录,开始新增
                    record = detailRecords.get(member.getId());
                    if (record == null) {

                        record = new DimMembPermDetailRecord(mainPermRecord.getId(), entryId
                                , member.getId(), (byte) 0, seq);
                        seq++;
                    }
                }

                // include is applied only here, when another item has already caused staging.
                if (needInsertInclude) {
                    insertFlag = true;
                    setDetailRecord(record, DimMembPermType.DATAPERMEXTENDS, include);
                }
                if (needInsertRead) {
                    insertFlag = true;
                    setDetailRecord(record, DimMembPermType.READ, read);
                }
                if (needInsertWrite) {
                    insertFlag = true;
                    setDetailRecord(record, DimMembPermType.WRITE, write);
                }
                if (needInsertGive) {
                    insertFlag = true;
                    setDetailRecord(record, DimMembPermType.GIVE, give);
                }
                // The detail goes back into the record's map, so later rows and getDataSourcePerm
                // see the staged value.
                detailRecords.put(member.getId(), record);
                mainPermRecord.setDetailRecords(detailRecords);

            }
        }
        // As in the manage path, the main record is queued whenever the file-wide insertFlag is
        // set.
        if (mainPermRecord != null) {
            if (insertFlag) {
                permList.add(mainPermRecord);
            }
        }
    }

    // 获取业务模型下各数据集的科目维度成员
    private Map<String, Member> getAccountMemberMap(Dimension dimension, String currentDimension) {
        Set<Member> memberSet = new HashSet<>(16);
        Map<String, Member> accountMap = new HashMap<>(16);
        if (SysDimensionEnum.Account.getNumber().equals(currentDimension)) {
            // 列出业务模型下的所有数据集ID,获取所有的科目维度成员
            List<Long> datasetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(this.getBizModel());
            for (Long datasetId : datasetIds) {
                memberSet.addAll(dimension.getAllMembersByDataSetId(datasetId));
            }
            for (Member member : memberSet) {
                accountMap.put(member.getNumber(), member);
            }
        }
        return accountMap;
    }

    /**
     * Sets the permission type's bit for TRUE and clears it for FALSE, keeping all other bits;
     * null leaves the record unchanged.
     */
    private void setDetailRecord(DimMembPermDetailRecord record,DimMembPermType dimMembPermType, Boolean insertValue) {
        if (record != null) {
            byte permVal = record.getPermVal();
            if (Boolean.TRUE.equals(insertValue)) {
                record.setPermVal((byte) (permVal | dimMembPermType.getDivNum()));
            } else if (Boolean.FALSE.equals(insertValue)) {
                record.setPermVal((byte) (permVal & ~dimMembPermType.getDivNum()));
            }
        }
    }

    /**
     * Reads a permission type's bit from the user's stored or already staged detail for the
     * member. It returns TRUE or FALSE when the detail exists and null when there is no record, no
     * details or no detail for that member. Callers treat null as "no constraint".
     */
    private Boolean getDataSourcePerm(DimMembPermRecord mainPermRecord, Member member, DimMembPermType dimMembPermType) {
        if (mainPermRecord != null) {
            Map<Long, DimMembPermDetailRecord> detailRecords = mainPermRecord.getDetailRecords();
            if (detailRecords != null) {
                if (!detailRecords.isEmpty()) {
                    DimMembPermDetailRecord record = detailRecords.get(member.getId());
                    if (record != null) {
                        byte permVal = record.getPermVal();
                        // Any nonzero result of the mask means the bit is set.
                        return (permVal & dimMembPermType.getDivNum()) > 0;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rejects a row whose effective write is Y while its effective read is not Y, using the row's
     * value where it is Y or N and the stored bit otherwise. For example, read blank and write Y
     * with no read bit stored fails, and read N with write Y fails too.
     */
    private boolean validReadWriteLogic(XSSFRow row, Map<Integer, Set<String>> errorMap, DimMembPermRecord mainPermRecord) {
        Long modelId = this.getModelId();
        IPageCache pageCache = this.getPageCache();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        String currentDimension = pageCache.get("currentDimension");
        Dimension dimension = cacheHelper.getDimension(currentDimension);
        XSSFCell numberCell = getOrCreateCell(row, 5);
        String number = fileImportUtils.getCellStringValue(numberCell);
        // The member is looked up without a view here, so getDataSourcePerm reads the record of
        // the member with this number in the dimension.
        Member member = dimension.getMember(number);
        XSSFCell readCell = getOrCreateCell(row, 8);
        XSSFCell writeCell = getOrCreateCell(row, 9);
        String readStr = getStringCellValue(readCell);
        String writeStr = getStringCellValue(writeCell);
        Boolean read;
        if (StringUtils.isNotEmpty(readStr) && !StringUtils.equals(OTHER, readStr)) {
            read = Boolean.parseBoolean(readStr);
        } else {
            read = getDataSourcePerm(mainPermRecord, member,DimMembPermType.READ);
        }
        Boolean write;
        if (StringUtils.isNotEmpty(writeStr) && !StringUtils.equals(OTHER, writeStr)) {
            write = Boolean.parseBoolean(writeStr);
        } else {
            write = getDataSourcePerm(mainPermRecord, member,DimMembPermType.WRITE);
        }
        if (Boolean.TRUE.equals(write) && !Boolean.TRUE.equals(read)) {
            String errorMsg = ResManager.loadResFormat("维度成员%1设置数据写入权限必须设置数据读取权限，该条数据已跳过处理", "DimMembPermImportPlugin_18", "epm-eb-formplugin", new Object[]{number});
            putErrorMsg(errorMap, row, errorMsg);
            return false;
        }

        return true;
    }

    /**
     * Turns a permission cell into "true" for Y, "false" for N (either case), null for blank, and
     * OTHER for any other text. For example, "yes" becomes OTHER and is reported as an invalid
     * item.
     */
    private String getStringCellValue(XSSFCell cell) {
        String stringCellValue = fileImportUtils.getCellStringValue(cell);
        if ("Y".equalsIgnoreCase(stringCellValue)) {
            return "true";
        }
        if ("N".equalsIgnoreCase(stringCellValue)) {
            return "false";
        }
        if (StringUtils.isEmpty(stringCellValue)) {
            return null;
        }
        return OTHER;
    }

    /**
     * Sends the partial-success message to the parent when the dialog closes, provided the last
     * file that failed in click had staged some permissions.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String insertFlag = getPageCache().get("insertFlag");
        if ("true".equals(insertFlag)) {
            this.getView().returnDataToParent(ResManager.loadKDString("部分导入成功", "DimMembPermImportPlugin_27", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Maps a label key to its localized template text and returns an empty string for unknown
     * keys. The same texts are written by transSheetName and fillUserInfoData and checked by
     * validTemplate and validMustInput, so a change here affects writing and reading alike.
     */
    private String getLocalName(String key) {
        String localName = "";
        switch (key) {
            case "model":
                localName = ResManager.loadKDString("体系*", "DimMembPermImportPlugin_29", "epm-eb-formplugin", new Object[0]);
                break;
            case "bizModel":
                localName = ResManager.loadKDString("业务模型*", "DimMembPermImportPlugin_30", "epm-eb-formplugin", new Object[0]);
                break;
            case "dimension":
                localName = ResManager.loadKDString("授权维度*", "DimMembPermImportPlugin_31", "epm-eb-formplugin", new Object[0]);
                break;
            case "include":
                localName = ResManager.loadKDString("包含下级", "DimMembPermImportPlugin_41", "epm-eb-formplugin", new Object[0]);
                break;
            case "user":
                localName = ResManager.loadKDString("用户", "DimMembPermImportPlugin_32", "epm-eb-formplugin", new Object[0]);
                break;
            case "userGroup":
                localName = ResManager.loadKDString("用户组", "DimMembPermImportPlugin_33", "epm-eb-formplugin", new Object[0]);
                break;
            case "userType":
                localName = ResManager.loadKDString("用户类型*", "DimMembPermImportPlugin_34", "epm-eb-formplugin", new Object[0]);
                break;
            case "userNumber":
                localName = ResManager.loadKDString("编码*", "DimMembPermImportPlugin_38", "epm-eb-formplugin", new Object[0]);
                break;
            case "dimensionNumber":
                localName = ResManager.loadKDString("维度编码*", "DimMembPermImportPlugin_39", "epm-eb-formplugin", new Object[0]);
                break;
            case "memberNumber":
                localName = ResManager.loadKDString("维度成员编码*", "DimMembPermImportPlugin_40", "epm-eb-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return localName;
    }
}
