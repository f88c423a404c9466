package kd.epm.eb.formplugin.importplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.DimMemberMappingService;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.cube.dimension.action.QuoteAction;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlConstant;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度成员 Excel 引入的基类（表单 epm_import，由 MemberFileImportAction 以自定义插件打开）。
 * <p>
 * The opener passes the custom params model, dimensionId, dimensionNumber, dimensionName, memberKey, isSysDim and
 * viewId. The user uploads xlsx files into "attachmentpanelap", picks the import type "newandcover" (1: add only,
 * 2: add and update the properties, 3: add and update the properties and the parent) and clicks "btnok";
 * "btndownload" gives the template ({@link #prepareTemplateData}). A template sheet has the title on row 0, notes on
 * row 1, the column titles on row 2 ({@link #getHeaderData}: number, name, [simple name,] parent number, then the
 * dimension's own columns read by {@link #checkOtherProperties}) and data from row 3.
 * <p>
 * Each data row is checked in order: {@link #checkNumber} (which decides {@link #isadd}), {@link #checkName},
 * {@link #checkParentNumber}, {@link #checkOtherProperties}. Good rows are saved as new members
 * ({@link #saveSelfData}) or update existing ones ({@link #updateSelfData}); moves to another parent go through
 * {@link #handleModifyParentNumber}. Bad rows are copied into an error workbook with their messages in column 0
 * ({@link #returnErrorTip}), which is offered for download.
 */
public abstract class DimMemImportBasePlugin extends AbstractBasePlugin implements UploadListener {

    protected static final String BTN_OK = "btnok";
    protected static final String BTN_DOWNLOAD = "btndownload";
    protected static final String ATTACHMENT_PANEL = "attachmentpanelap";
    /** The import type field of the form. */
    protected static final String IMPORT_TYPE = "newandcover";
    protected static final String IMPORT_TYPE_ADD_NEW = "1";
    protected static final String IMPORT_TYPE_UPDATE = "2";
    protected static final String IMPORT_TYPE_ADD_AND_UPDATE = "3";
    /** Row of the column titles; data rows follow it. */
    protected static final int HEADER_ROW_INDEX = FileImportUtils.HEADER_ROW_INDEX;

    private static final String CACHE_FILE_URLS = "file_url";
    private static final String PROGRAM = "epm-eb-formplugin";
    /** Half-width letters, digits, '.', '_' and '-', led by a letter or digit. */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._\\-]*$");
    /**
     * Compared in lower case, so "ALL" or "Null" are reserved too.
     */
    private static final Set<String> RESERVED_NUMBERS = new HashSet<>(java.util.Arrays.asList("all", "none", "null", "other"));
    /**
     * Also the limit for the simple name.
     */
    private static final int NAME_MAX_LENGTH = 100;

    /** The dimension's members in the model, by number (the root's number is the dimension's). */
    protected Map<String, MemberEntity> sysMember = new HashMap<>(16);
    /** The same members by lower-case number, to find numbers that differ only in case. */
    protected Map<String, MemberEntity> ignNumber = new HashMap<>(16);
    /** Import type 1: rows may only add members; a number already there is an error. */
    protected boolean addNew = true;
    /** Import type 3: updated rows may also move their member under another parent. */
    protected boolean addAndUpdate = false;
    /** Whether the row being checked adds a member (set by {@link #checkNumber}). */
    protected boolean isadd = false;
    /** The message of a change to a property that a sub model got from its main model. */
    protected String mainSubErrorMsg = ResManager.loadKDString("该成员由主体系下发，不可修改主体系下发的属性。", "DimMemImportBasePlugin_0", PROGRAM);
    /** The parent last checked by {@link #checkParentReference}. */
    protected DimManagerInfo info;

    private Set<String> memberPerms;
    /**
     * A separate flag, because null is a loaded result (no restriction) and cannot mark "not
     * loaded yet".
     */
    private boolean memberPermsLoaded = false;
    /**
     * Null until first asked, then kept for the life of the plugin.
     */
    private Boolean bgmd;
    private Boolean mainSubModel;
    /** Names of the members in the model (name -> number) and of the rows read so far. */
    private final Map<String, String> sysNames = new HashMap<>(16);
    /**
     * Cleared for each workbook, so names of another file are not counted as repeats.
     */
    private final Map<String, String> importNames = new HashMap<>(16);
    private CellStyle errorStyle;
    private Workbook errorStyleBook;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_DOWNLOAD);
        AttachmentPanel attachment = getControl(ATTACHMENT_PANEL);
        attachment.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.TRUE, IMPORT_TYPE);
        // Set only when the form has the field and it is still empty; the default is add only.
        if (getModel().getProperty(IMPORT_TYPE) != null && StringUtils.isEmpty(getImportType())) {
            getModel().setValue(IMPORT_TYPE, IMPORT_TYPE_ADD_NEW);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            importData();
        } else if (BTN_DOWNLOAD.equals(key)) {
            downloadTemplate();
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // The list grows across uploads and is kept in the page cache so it outlives this event.
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            // An upload may give a url as a map holding "url" or as plain text; both become text.
            urls.add(toUrl(url));
        }
        getPageCache().put(CACHE_FILE_URLS, SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        List<String> urls = getFileUrls();
        for (Object url : evt.getUrls()) {
            // Removed by equal text, first match only.
            urls.remove(toUrl(url));
        }
        getPageCache().put(CACHE_FILE_URLS, SerializationUtils.toJsonString(urls));
    }

    // ------------------------------------------------------------------ params of the form

    /** The opener passes the model as the "model" custom param. */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
        // Without the custom param, the plugin's usual model id is used.
        return IDUtils.isNotNull(modelId) ? modelId : super.getModelId();
    }

    protected Long getDimensionId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
    }

    protected String getDimensionNumber() {
        Object number = getView().getFormShowParameter().getCustomParam("dimensionNumber");
        return number == null ? null : number.toString();
    }

    /** The member entity of the dimension (memberKey, else the entity of its number). */
    protected String getDimMemberKey() {
        Object memberKey = getView().getFormShowParameter().getCustomParam("memberKey");
        if (memberKey != null && StringUtils.isNotEmpty(memberKey.toString())) {
            return memberKey.toString();
        }
        // An empty memberKey counts as missing.
        return DimensionServiceHelper.getMemberKeyByDimNum(getDimensionNumber());
    }

    /** Whether the model is a budget handbook (BGMD) model. */
    protected boolean isBgmd() {
        if (bgmd == null) {
            bgmd = CommonUtils.isBgmdModel(getModelId());
        }
        return bgmd;
    }

    /**
     * The numbers of the members the user may manage, or null when he is not restricted (a model manager, or a
     * dimension whose members nobody manages).
     */
    protected Set<String> getMemberPerms() {
        if (!memberPermsLoaded) {
            memberPermsLoaded = true;
            String dimNumber = getDimensionNumber();
            // Dimensions in noCheckDimsOnManPerm get null, which means no restriction.
            memberPerms = DimMembPermHelper.noCheckDimsOnManPerm.contains(dimNumber) ? null
                    : DimMembPermHelper.getPermMembNumbers(dimNumber, getModelId(), null, DimMembPermType.MANAGER, true);
        }
        return memberPerms;
    }

    private String getImportType() {
        Object value = getModel().getValue(IMPORT_TYPE);
        return value == null ? null : value.toString();
    }

    // ------------------------------------------------------------------ template

    /** The columns of the template by column index: number, name and parent number. */
    protected Map<String, Header> getHeaderData() {
        Map<String, Header> headerData = new LinkedHashMap<>(16);
        // Keys are column indexes as text; getEndColIndex, findColumn and checkFileFormat parse
        // them and skip keys that are not digits.
        headerData.put("0", new Header(getNumberTitle(), ResManager.loadKDString("必填项", "DimMemImportBasePlugin_1", PROGRAM)));
        headerData.put("1", new Header(getNameTitle(), ResManager.loadKDString("新增时必填，更新时为空则不修改", "DimMemImportBasePlugin_2", PROGRAM)));
        headerData.put("2", new Header(getParentNumberTitle(), ResManager.loadKDString("非必填项，默认根节点", "DimMemImportBasePlugin_3", PROGRAM)));
        return headerData;
    }

    /** The template of the dimension: its columns, title and notes; subclasses add their drop-down lists. */
    protected ImportEntity prepareTemplateData() {
        ImportEntity importEntity = new ImportEntity();
        Object dimensionName = getView().getFormShowParameter().getCustomParam("dimensionName");
        String name = dimensionName == null ? getDimensionNumber() : dimensionName.toString();
        importEntity.setTemplateName(ResManager.loadResFormat("%1导入模板", "DimMemImportBasePlugin_4", PROGRAM, name));
        importEntity.setSheetTitle(ResManager.loadResFormat("%1—导入", "DimMemImportBasePlugin_5", PROGRAM, name));
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求，数据从第4行开始。", "DimMemImportBasePlugin_6", PROGRAM));
        importEntity.setSheetHeaderMap(getHeaderData());
        return importEntity;
    }

    /** The last column of the template. */
    protected int getEndColIndex() {
        // E.g. keys "0", "1", "2" and a non-numeric key give 2.
        int end = 0;
        for (String key : getHeaderData().keySet()) {
            if (org.apache.commons.lang3.StringUtils.isNumeric(key)) {
                end = Math.max(end, Integer.parseInt(key));
            }
        }
        return end;
    }

    protected void downloadTemplate() {
        ImportEntity importEntity = prepareTemplateData();
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        String url = fileImportUtils.saveFileAsUrl(fileImportUtils.createImportTemplate(), importEntity.getTemplateName());
        // Without a url, no download action is sent.
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    protected String getNumberTitle() {
        return ResManager.loadKDString("编码", "DimMemImportBasePlugin_7", PROGRAM);
    }

    protected String getNameTitle() {
        return ResManager.loadKDString("名称", "DimMemImportBasePlugin_8", PROGRAM);
    }

    protected String getParentNumberTitle() {
        return ResManager.loadKDString("上级编码", "DimMemImportBasePlugin_9", PROGRAM);
    }

    protected String getSimpleNameTitle() {
        return ResManager.loadKDString("简称", "DimMemImportBasePlugin_10", PROGRAM);
    }

    // ------------------------------------------------------------------ import

    /** The fields of the members read into {@link #sysMember}; {@link #packageSelfProperties} gets each row. */
    protected String getSelectFields() {
        return "id,number,name,parent,longnumber,level,dseq,isleaf,membersource";
    }

    /** Puts the dimension's own properties of an existing member into its data map. */
    protected void packageSelfProperties(Map<String, Object> data, DynamicObject member) {
    }

    /** Imports every uploaded file. */
    protected void importData() {
        List<String> urls = getFileUrls();
        if (urls.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传要引入的数据文件。", "DimMemImportBasePlugin_11", PROGRAM));
            return;
        }
        String importType = getImportType();
        // No type picked counts as type 1 (add only); type 2 sets neither flag.
        addNew = StringUtils.isEmpty(importType) || IMPORT_TYPE_ADD_NEW.equals(importType);
        addAndUpdate = IMPORT_TYPE_ADD_AND_UPDATE.equals(importType);
        // Sums over all files: [0] added, [1] updated, [2] failed.
        int[] counts = new int[3];
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            // configKey and id from the url's query locate the file in the temp file cache.
            Map<String, String> params = queryParams(url);
            TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
            // One missing file stops the import, but the files before it are already saved.
            if (content == null) {
                throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "DimMemImportBasePlugin_12", PROGRAM));
            }
            XSSFWorkbook uploadBook;
            try (InputStream in = content.getInputStream()) {
                uploadBook = new XSSFWorkbook(in);
            } catch (IOException | RuntimeException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("上传的文件不是正确格式的Excel文件，请下载正确格式的模板。", "DimMemImportBasePlugin_13", PROGRAM));
            }
            int[] one = importWorkbook(uploadBook);
            for (int i = 0; i < counts.length; i++) {
                counts[i] += one[i];
            }
        }
        // The model cache is dropped only when something was saved, so later reads see the new
        // members.
        if (counts[0] + counts[1] > 0) {
            ModelCacheContext.removeModel(getModelId());
            writeLog(ResManager.loadKDString("引入", "DimMemImportBasePlugin_14", PROGRAM),
                    ResManager.loadResFormat("维度%1引入成员：新增%2条，更新%3条。", "DimMemImportBasePlugin_15", PROGRAM,
                            getDimensionNumber(), counts[0], counts[1]));
        }
        String result = ResManager.loadResFormat("新增%1条，更新%2条，失败%3条。", "DimMemImportBasePlugin_16", PROGRAM, counts[0], counts[1], counts[2]);
        // With failures the form stays open for the error file; otherwise the number saved goes
        // back to the opener and the form closes.
        if (counts[2] > 0) {
            getView().showTipNotification(result + ResManager.loadKDString("失败的数据及原因见下载的错误文件。", "DimMemImportBasePlugin_17", PROGRAM));
        } else {
            getView().showSuccessNotification(result);
            getView().returnDataToParent(counts[0] + counts[1]);
            getView().close();
        }
    }

    /**
     * Imports the first sheet of the workbook; gives the numbers of added, updated and failed rows. Failed rows go to
     * an error workbook that is offered for download.
     */
    protected int[] importWorkbook(Workbook uploadBook) {
        // Only the first sheet is read.
        Sheet uploadSheet = uploadBook.getSheetAt(0);
        String formatMsg = checkFileFormat(uploadSheet);
        if (StringUtils.isNotEmpty(formatMsg)) {
            throw new KDBizException(formatMsg);
        }
        // Read again for each workbook, so a later file sees the members an earlier one saved.
        initSysMember();
        Map<String, DynamicObject> mainSubNumberValidate = getMainSubData();
        int endCol = getEndColIndex();
        int parentCol = findColumn(getParentNumberTitle());
        // -1 when the template has no simple name column; checkRow only reads it when the column
        // is above 0.
        int simpleNameCol = findColumn(getSimpleNameTitle());

        XSSFWorkbook errorBook = new XSSFWorkbook();
        Sheet errorSheet = createErrorSheet(errorBook, uploadSheet, endCol);

        Map<String, MemberEntity> saveData = new LinkedHashMap<>(16);
        Set<String> saveLowData = new HashSet<>(16);
        Map<String, MemberEntity> updateData = new LinkedHashMap<>(16);
        Set<Long> parentIds = new HashSet<>(16);
        List<MemberEntity> toModifyParentList = new ArrayList<>(16);
        importNames.clear();

        // Data start on the row after the titles; blank rows are skipped and never reach the error
        // sheet.
        for (int i = HEADER_ROW_INDEX + 1; i <= uploadSheet.getLastRowNum(); i++) {
            Row uploadRow = uploadSheet.getRow(i);
            if (isRowEmpty(uploadRow, endCol)) {
                continue;
            }
            // Same row index as in the upload, so later steps find a row's error row by its
            // rowIndex.
            Row errorRow = errorSheet.createRow(i);
            copyRow(uploadRow, errorRow, endCol);
            MemberEntity temp = new MemberEntity();
            temp.setRowIndex(i);
            String message = checkRow(uploadRow, temp, saveData, saveLowData, updateData, parentIds, toModifyParentList,
                    mainSubNumberValidate, parentCol, simpleNameCol);
            if (StringUtils.isNotEmpty(message)) {
                // checkParentNumber may already have linked the failed row under its parent;
                // unlinking it keeps it out of sequences and leaf flags.
                if (temp.getParent() != null) {
                    temp.getParent().getChildren().remove(temp);
                }
                returnErrorTip(message, errorRow, errorBook);
            }
        }

        // Run after all rows are read, so parents given in later rows are found.
        resolveNewMembers(saveData, errorBook);
        Map<String, MemberEntity> moved = new HashMap<>(16);
        // Moves are checked only under type 3; a member whose move fails is dropped from the
        // updates entirely, its other changes too.
        if (addAndUpdate && !toModifyParentList.isEmpty()) {
            moved = handleModifyParentNumber(toModifyParentList, updateData, parentIds, errorBook, saveData);
            if (moved == null) {
                moved = new HashMap<>(0);
            }
            for (MemberEntity entity : toModifyParentList) {
                if (!moved.containsKey(entity.getNumber())) {
                    updateData.remove(entity.getNumber());
                }
            }
        }
        saveMembers(saveData, updateData, moved, parentIds);

        // Rows without a message are removed only now, because resolveNewMembers and
        // handleModifyParentNumber add messages late.
        int failed = removeRightRows(errorSheet);
        if (failed > 0) {
            downloadErrorBook(errorBook);
        }
        // The added count is taken after failed new rows were removed from saveData.
        return new int[]{saveData.size(), updateData.size(), failed};
    }

    /** Checks one row; "" when it is good, and then it is in saveData (a new member) or updateData. */
    private String checkRow(Row uploadRow, MemberEntity temp, Map<String, MemberEntity> saveData, Set<String> saveLowData,
                            Map<String, MemberEntity> updateData, Set<Long> parentIds, List<MemberEntity> toModifyParentList,
                            Map<String, DynamicObject> mainSubNumberValidate, int parentCol, int simpleNameCol) {
        Cell cell = uploadRow.getCell(0);
        // Column 0 holds the number, already trimmed by getStringValue.
        String number = getStringValue(cell, getCellTypeEnum(cell));
        String message = checkNumber(saveData, saveLowData, number, mainSubNumberValidate);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        temp.setNumber(number);
        MemberEntity sys = null;
        if (!isadd) {
            sys = sysMember.containsKey(number) ? sysMember.get(number) : ignNumber.get(number.toLowerCase());
            if (sys == null) {
                return ResManager.loadKDString("编码不存在！", "DimMemImportBasePlugin_53", PROGRAM);
            }
            // A number updated by an earlier row of this workbook is a duplicate.
            if (updateData.containsKey(number)) {
                return ResManager.loadKDString("该编码在引入文件中存在重复", "DimMemImportBasePlugin_18", PROGRAM);
            }
            // Stored values are copied so an update that keeps its parent keeps its place and
            // sequence.
            temp.setId(sys.getId());
            temp.setIsleaf(sys.isIsleaf());
            temp.setLevel(sys.getLevel());
            temp.setLongnumber(sys.getLongnumber());
            temp.setDseq(sys.getDseq());
        }
        // Only updates of members handed down from a main model get the handed-down checks.
        DynamicObject mainSubData = isadd ? null : mainSubNumberValidate.get(number);

        cell = uploadRow.getCell(1);
        String name = getStringValue(cell, getCellTypeEnum(cell));
        message = checkName(saveData, temp, name);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        if (mainSubData != null && StringUtils.isNotEmpty(name)
                && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("name", name, mainSubData)) {
            return mainSubErrorMsg;
        }
        // On update an empty simple name stays out of the data, so the stored one is kept; a new
        // member always gets the key.
        if (simpleNameCol > 0) {
            cell = uploadRow.getCell(simpleNameCol);
            String simpleName = getStringValue(cell, getCellTypeEnum(cell));
            if (simpleName.length() > NAME_MAX_LENGTH) {
                return ResManager.loadKDString("简称过长", "DimMemImportBasePlugin_19", PROGRAM);
            }
            if (isadd || StringUtils.isNotEmpty(simpleName)) {
                temp.getData().put("simplename", simpleName);
            }
        }

        cell = uploadRow.getCell(parentCol);
        String excelParentNumber = getStringValue(cell, getCellTypeEnum(cell));
        String value = excelParentNumber;
        String oldParentNumber = sys == null || sys.getParent() == null ? null : sys.getParent().getNumber();
        if (!isadd && (!addAndUpdate || StringUtils.isEmpty(value))) {
            // an updated row keeps its place unless the import type moves members and the row names a parent
            value = oldParentNumber;
        }
        message = checkParentNumber(saveData, temp, value, parentIds, excelParentNumber, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // A move is a type 3 update that names a parent other than the current one; in every other
        // case value was reset above.
        boolean move = !isadd && addAndUpdate && StringUtils.isNotEmpty(value) && !StringUtils.equals(value, oldParentNumber);
        if (move && mainSubData != null) {
            return mainSubErrorMsg;
        }

        // The dimension's own columns start right after the parent column.
        message = checkOtherProperties(uploadRow, temp, parentCol + 1, mainSubData);
        if (StringUtils.isNotEmpty(message)) {
            return message;
        }
        // Only a fully checked row is stored; the lower-case set catches numbers that later rows
        // repeat in another case.
        if (isadd) {
            saveData.put(number, temp);
            saveLowData.add(number.toLowerCase());
        } else {
            updateData.put(number, temp);
            if (move) {
                toModifyParentList.add(temp);
            }
        }
        // Names of good rows only, for checkNoRepeatName on later rows.
        if (StringUtils.isNotEmpty(temp.getName())) {
            importNames.put(temp.getName(), number);
        }
        return "";
    }

    /** The members of the dimension in the model, as a tree of entities by number. */
    protected void initSysMember() {
        sysMember = new HashMap<>(16);
        ignNumber = new HashMap<>(16);
        sysNames.clear();
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("dimension", "=", getDimensionId()));
        Map<Long, MemberEntity> byId = new HashMap<>(16);
        Map<Long, Long> parentOf = new HashMap<>(16);
        for (DynamicObject member : QueryServiceHelper.query(getDimMemberKey(), getSelectFields(), filter.toArray(), "level,dseq")) {
            MemberEntity entity = new MemberEntity();
            entity.setId(member.getLong("id"));
            entity.setNumber(member.getString("number"));
            entity.setName(member.getString("name"));
            entity.setLongnumber(member.getString("longnumber"));
            entity.setLevel(member.getInt("level"));
            entity.setDseq(member.getInt("dseq"));
            entity.setIsleaf(member.getBoolean("isleaf"));
            packageSelfProperties(entity.getData(), member);
            byId.put(entity.getId(), entity);
            // Parents are linked in a second pass, so the order of the rows does not matter.
            parentOf.put(entity.getId(), member.getLong("parent"));
            sysMember.put(entity.getNumber(), entity);
            // For case-only duplicates in the model, the later member wins in ignNumber.
            ignNumber.put(entity.getNumber().toLowerCase(), entity);
            if (StringUtils.isNotEmpty(entity.getName())) {
                // When two members share a name, the later one wins, so the check sees only one
                // owner.
                sysNames.put(entity.getName(), entity.getNumber());
            }
        }
        for (Map.Entry<Long, Long> entry : parentOf.entrySet()) {
            MemberEntity child = byId.get(entry.getKey());
            MemberEntity parent = byId.get(entry.getValue());
            if (parent != null) {
                child.setParent(parent);
                child.setParentnumber(parent.getNumber());
                parent.getChildren().add(child);
            }
        }
    }

    /**
     * In a sub model, the members it got from its main model, by number: their handed-down properties may not be
     * changed by the import. Empty in other models.
     */
    private Map<String, DynamicObject> getMainSubData() {
        if (BgmdMainSubControlHelper.getInstance().checkModelType(getModelId()) != BgmdMainSubControlConstant.MODEL_TYPE_SUB) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("dimension", "=", getDimensionId()));
        List<Object> ids = new ArrayList<>(16);
        // Only the handed-down members are then loaded in full, for the handed-down checks.
        for (DynamicObject row : QueryServiceHelper.query(getDimMemberKey(), "id," + BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER, filter.toArray())) {
            if (StringUtils.isNotEmpty(row.getString(BgmdMainSubControlConstant.SUB_SYNC_MAIN_NUMBER))) {
                ids.add(row.getLong("id"));
            }
        }
        Map<String, DynamicObject> result = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(getDimMemberKey()).getDynamicObjectType());
            for (DynamicObject row : rows) {
                result.put(row.getString("number"), row);
            }
        }
        return result;
    }

    /** Whether the model belongs to a main/sub system (it is a sub model or has sub models). */
    private boolean isMainSubModel() {
        if (mainSubModel == null) {
            BgmdMainSubControlHelper helper = BgmdMainSubControlHelper.getInstance();
            mainSubModel = helper.checkModelType(getModelId()) == BgmdMainSubControlConstant.MODEL_TYPE_SUB
                    || !helper.getAllSubIds(getModelId()).isEmpty();
        }
        return mainSubModel;
    }

    // ------------------------------------------------------------------ checks (hooks)

    /**
     * Checks the number of a row and sets {@link #isadd}: with import type 1 a number already in the model is an
     * error, else it is an update.
     */
    protected String checkNumber(Map<String, MemberEntity> saveData, Set<String> saveLowData, String number,
                                 Map<String, DynamicObject> mainSubNumberValidate) {
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码为空或者不是文本内容", "DimMemImportBasePlugin_20", PROGRAM);
        }
        // 13 and 10 are carriage return and line feed.
        if (number.indexOf(13) >= 0 || number.indexOf(10) >= 0 || number.contains(" ")) {
            return ResManager.loadKDString("编码存在换行符或者空格", "DimMemImportBasePlugin_21", PROGRAM);
        }
        if (checkSepcialNumber(number)) {
            return ResManager.loadKDString("编码可能包含中文、特殊字符或者以特殊字符开头。", "DimMemImportBasePlugin_22", PROGRAM);
        }
        if (checkReservedWordNumber(number)) {
            return ResManager.loadKDString("维度成员编码不能为保留字：'all', 'none', 'null', 'other'。", "DimMemImportBasePlugin_23", PROGRAM);
        }
        // The limit is counted on the trimmed text: 50 characters at most.
        if (number.length() > 50) {
            return ResManager.loadKDString("编码过长", "DimMemImportBasePlugin_24", PROGRAM);
        }
        if (number.equals(getDimensionNumber())) {
            return ResManager.loadKDString("编码和根节点相同", "DimMemImportBasePlugin_25", PROGRAM);
        }
        String lowNumber = number.toLowerCase();
        MemberEntity sysMem = sysMember.get(number);
        // Type 1: any number already in the model, in any case, is refused.
        if (addNew) {
            if (sysMem != null || ignNumber.containsKey(lowNumber)) {
                if (sysMem == null) {
                    return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致", "DimMemImportBasePlugin_45", PROGRAM);
                }
                return ResManager.loadKDString("该编码在系统中已经存在", "DimMemImportBasePlugin_26", PROGRAM);
            }
        } else if (sysMem != null) {
            // An update needs an exact match in the model; the check for repeated updates in the
            // file is in checkRow.
            isadd = false;
            // Null permissions mean no restriction.
            if (getMemberPerms() != null && !getMemberPerms().contains(number)) {
                return ResManager.loadKDString("没有成员更新的数据权限", "DimMemImportBasePlugin_42", PROGRAM);
            }
            return "";
        } else if (ignNumber.containsKey(lowNumber)) {
            // A number in the model that differs only in case is neither an update nor a new
            // member.
            return ResManager.loadKDString("在系统中已经存在该编码的大写或小写编码，请保持一致", "DimMemImportBasePlugin_45", PROGRAM);
        }
        // Reached only for new numbers; another new row with the same number in any case is a
        // duplicate.
        if (saveData.containsKey(number) || saveLowData.contains(lowNumber)) {
            return ResManager.loadKDString("该编码在引入文件中存在重复", "DimMemImportBasePlugin_18", PROGRAM);
        }
        // A new number must also be unused in the other models of the main/sub system.
        if (isMainSubModel() && !BgmdMainSubControlHelper.getInstance().checkAllMainSubNumber(getModelId(), getDimMemberKey(), Collections.singleton(number))) {
            return ResManager.loadKDString("该编码在主子体系的其他体系中已经存在", "DimMemImportBasePlugin_27", PROGRAM);
        }
        // isadd changes only on success; on error checkRow returns without reading it.
        isadd = true;
        return "";
    }

    /** Whether the number holds other than half-width letters, digits, '.', '_' and '-', or does not start with a letter or digit. */
    protected boolean checkSepcialNumber(String number) {
        // The pattern alone would let ".." through; e.g. "A..B" is refused, while "A.B" and
        // "A1_b-2" pass.
        return !NUMBER_PATTERN.matcher(number).matches() || number.contains("..");
    }

    /** Whether the number is a reserved word (all, none, null, other), in any case. */
    protected boolean checkReservedWordNumber(String number) {
        return number != null && RESERVED_NUMBERS.contains(number.toLowerCase());
    }

    /** Checks the name: needed for a new member; on update an empty name keeps the stored one. */
    protected String checkName(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value) {
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                return ResManager.loadKDString("名称为空或者不是文本内容", "DimMemImportBasePlugin_28", PROGRAM);
            }
            return "";
        }
        if (value.indexOf(13) >= 0 || value.indexOf(10) >= 0) {
            return ResManager.loadKDString("名称存在换行符", "DimMemImportBasePlugin_29", PROGRAM);
        }
        if (value.length() > NAME_MAX_LENGTH) {
            return ResManager.loadKDString("名称过长", "DimMemImportBasePlugin_30", PROGRAM);
        }
        tempEntity.setName(value);
        return "";
    }

    /** For dimensions whose member names must be unique: the name may belong to no other member nor other row. */
    protected String checkNoRepeatName(MemberEntity tempEntity, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        String owner = sysNames.get(value);
        // A row may keep its own name: a match on its own number is no clash.
        if (owner != null && !owner.equals(tempEntity.getNumber())) {
            return ResManager.loadResFormat("名称与系统中编码为%1的成员重复", "DimMemImportBasePlugin_31", PROGRAM, owner);
        }
        owner = importNames.get(value);
        if (owner != null && !owner.equals(tempEntity.getNumber())) {
            return ResManager.loadKDString("该名称在引入文件中存在重复", "DimMemImportBasePlugin_32", PROGRAM);
        }
        return "";
    }

    /**
     * Places the row under its parent: value is the parent number to use (for an update without one in the file,
     * the current parent), excelParentNumber what the file holds. An empty parent is the root; a parent that is
     * neither in the model nor in an earlier row is linked after all rows are read.
     */
    protected String checkParentNumber(Map<String, MemberEntity> saveData, MemberEntity tempEntity, String value,
                                       Set<Long> parentIds, String excelParentNumber, DynamicObject mainSubData) {
        String number = tempEntity.getNumber();
        // An empty parent means the root, whose number is the dimension's.
        String parentNumber = StringUtils.isEmpty(value) ? getDimensionNumber() : value;
        if (parentNumber.indexOf(13) >= 0 || parentNumber.indexOf(10) >= 0 || parentNumber.contains(" ")) {
            return ResManager.loadKDString("上级编码存在换行符或者空格", "DimMemImportBasePlugin_33", PROGRAM);
        }
        // Case is ignored: a parent that differs from the number only in case is refused too.
        if (parentNumber.equalsIgnoreCase(number)) {
            return ResManager.loadKDString("上级编码不能与自己的编码相同", "DimMemImportBasePlugin_34", PROGRAM);
        }
        MemberEntity sysMem = sysMember.containsKey(number) ? sysMember.get(number) : ignNumber.get(number.toLowerCase());
        // Staying under the current parent needs no add permission and no reference checks, and
        // keeps the stored sequence.
        boolean sameParent = !isadd && sysMem != null && sysMem.getParent() != null && parentNumber.equals(sysMem.getParent().getNumber());
        if ((isadd || !sameParent) && getMemberPerms() != null && !getMemberPerms().contains(parentNumber)) {
            return ResManager.loadKDString("父成员没有新增下级成员的数据权限", "DimMemImportBasePlugin_43", PROGRAM);
        }
        tempEntity.setParentnumber(parentNumber);
        // An existing parent is found by exact number only.
        MemberEntity parent = sysMember.get(parentNumber);
        if (parent != null) {
            if (!sameParent) {
                String message = checkParentReference(parent);
                if (StringUtils.isNotEmpty(message)) {
                    return message;
                }
                // Set before the member joins the children, so it is counted from the others.
                tempEntity.setDseq(getDseq(parent));
            }
            tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
            tempEntity.setLevel(parent.getLevel() + 1);
            tempEntity.setParent(parent);
            if (!sameParent) {
                parent.getChildren().add(tempEntity);
                // The leaf flags of these parents are set again after the save.
                parentIds.add(parent.getId());
            }
            return "";
        }
        // A new member from an earlier row; resolveNewMembers works out the long number and level
        // again once every parent is known.
        parent = saveData.get(parentNumber);
        if (parent != null) {
            tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
            tempEntity.setLevel(parent.getLevel() + 1);
            // Numbered by its place among that parent's rows, e.g. the third child row gets 3.
            tempEntity.setDseq(parent.getChildren().size() + 1);
            tempEntity.setParent(parent);
            parent.getChildren().add(tempEntity);
            // The parent's saved leaf flag comes from its children list, which is no longer empty.
            parent.setIsleaf(false);
            return "";
        }
        // An update can only move under a parent that exists in the model or was given in an
        // earlier row.
        if (!isadd) {
            return ResManager.loadKDString("上级编码不存在！", "DimMemImportBasePlugin_35", PROGRAM);
        }
        // a parent in a later row of the file; linked by resolveNewMembers
        tempEntity.setParent(null);
        return "";
    }

    /**
     * Whether members may be added under the existing parent: no share member, and (but for the root) no mapping
     * scheme on it, and a detail member neither holding data nor used by a report scheme. Sets {@link #info} to the
     * parent.
     */
    protected String checkParentReference(MemberEntity parent) {
        try {
            // A KDBizException from the constructor is read as a parent that no longer exists.
            info = new DimManagerInfo(getModelId(), getDimensionId(), parent.getId());
            info.setView(IDUtils.toLong(getView().getFormShowParameter().getCustomParam("viewId")));
        } catch (KDBizException e) {
            return ResManager.loadKDString("上级成员已经不存在，请刷新后重试", "DimMemImportBasePlugin_36", PROGRAM);
        }
        if (info.getMember().isShareMember()) {
            return ResManager.loadKDString("共享成员不允许新增下级。", "DimMemImportBasePlugin_37", PROGRAM);
        }
        // The root skips the mapping, data and report scheme checks; only share members are
        // refused under it.
        if (parent.getNumber().equals(getDimensionNumber())) {
            return "";
        }
        if (checkMemberMappingQuate(info)) {
            return ResManager.loadKDString("维度成员已被映射方案引用，不可新增下级", "DimMemImportBasePlugin_38", PROGRAM);
        }
        // The data and scheme checks apply only to a leaf, which would stop being one.
        if (info.getMember().isLeaf()) {
            if (QuoteAction.getInstance(info).checkLeafDataForEb()) {
                return ResManager.loadKDString("该明细成员已经存在数据，不可新增下级", "DimMemImportBasePlugin_39", PROGRAM);
            }
            if (checkReportSchemeQuto(info)) {
                return ResManager.loadKDString("上级编码已被编制方案下达引用，不可新增下级", "DimMemImportBasePlugin_40", PROGRAM);
            }
        }
        return "";
    }

    /** Whether a member mapping scheme of budget control uses the member. */
    protected boolean checkMemberMappingQuate(DimManagerInfo info) {
        return DimMemberMappingService.getInstance().checkMemberQuate(info.getModelId(), info.getDimension().getNumber(), info.getMemberId());
    }

    /** Whether a report scheme (its assignment) uses the member. */
    protected boolean checkReportSchemeQuto(DimManagerInfo info) {
        Set<Long> memberIds = new HashSet<>(1);
        memberIds.add(info.getMemberId());
        return !MemberQuote.get().queryQuote(info.getModelId(), info.getDimensionId(), memberIds,
                MemberQuoteResourceEnum.Scheme.getType()).isEmpty();
    }

    /** The sequence of a new child of the parent: one more than the greatest of its children. */
    protected int getDseq(MemberEntity parent) {
        // E.g. children with dseq 1, 4 and 2 give 5; a parent without children gives 1.
        int max = 0;
        if (parent != null) {
            for (MemberEntity child : parent.getChildren()) {
                max = Math.max(max, child.getDseq());
            }
        }
        return max + 1;
    }

    /** Reads the dimension's own columns from columnNumber on into the row's data; "" when they are good. */
    protected String checkOtherProperties(Row uploadRow, MemberEntity temp, int columnNumber, DynamicObject mainSubData) {
        return "";
    }

    /**
     * Checks the aggregation text of a row into data "aggoprt": empty is + for a new member and no change on
     * update; on update a text that is none of the choices is an error.
     */
    public String checkAggoprt(Map<String, Object> data, String value, DynamicObject mainSubData) {
        if (StringUtils.isEmpty(value)) {
            if (isadd) {
                data.put("aggoprt", AggOprtEnum.ADD.getSign());
            }
            return "";
        }
        String aggoprt = explainAggoprt(value);
        // Checked before the null test, so an unmatched text goes into the handed-down check as
        // null.
        if (mainSubData != null && !BgmdMainSubControlHelper.getInstance().validateDataWhenImport("aggoprt", aggoprt, mainSubData)) {
            return mainSubErrorMsg;
        }
        if (aggoprt == null) {
            if (!isadd) {
                return ResManager.loadKDString("输入的聚合算法不匹配，无法更新。", "DimMemImportBasePlugin_41", PROGRAM);
            }
            // Unmatched text on a new member falls back to +.
            aggoprt = AggOprtEnum.ADD.getSign();
        }
        data.put("aggoprt", aggoprt);
        return "";
    }

    /** The aggregation sign of the drop-down text (加(+), 减(-), 忽略(~)) or of the bare operator; null when neither. */
    protected String explainAggoprt(String value) {
        if (ResManager.loadKDString("加(+)", "DimMemImportBasePlugin_44", PROGRAM).equals(value)) {
            return AggOprtEnum.ADD.getSign();
        }
        if (ResManager.loadKDString("减(-)", "DimMemImportBasePlugin_46", PROGRAM).equals(value)) {
            return AggOprtEnum.SUBSTRACT.getSign();
        }
        if (ResManager.loadKDString("忽略(~)", "DimMemImportBasePlugin_47", PROGRAM).equals(value)) {
            return AggOprtEnum.SKIP.getSign();
        }
        // Otherwise the enum names are tried, matched exactly.
        for (AggOprtEnum aggOprt : AggOprtEnum.values()) {
            if (aggOprt.getName().equals(value)) {
                return aggOprt.getSign();
            }
        }
        return null;
    }

    /**
     * Moves the updated members of toModifyParentList under their new parents: a parent may be neither the member
     * itself nor one of its descendants. Rows that fail get their message in errorBook; the others come back by
     * number, with their parents' ids added to parentIds.
     */
    public Map<String, MemberEntity> handleModifyParentNumber(List<MemberEntity> toModifyParentList, Map<String, MemberEntity> updateData,
                                                              Set<Long> parentIds, Workbook errorBook, Map<String, MemberEntity> saveData) {
        Map<String, MemberEntity> result = new HashMap<>(16);
        for (MemberEntity memberEntity : toModifyParentList) {
            // Members already dropped from the updates are skipped.
            MemberEntity entry = updateData.get(memberEntity.getNumber());
            if (entry == null) {
                continue;
            }
            MemberEntity parent = memberEntity.getParent();
            String message = "";
            if (parent == null) {
                message = ResManager.loadKDString("上级编码不存在！", "DimMemImportBasePlugin_35", PROGRAM);
            } else if (isDescendant(sysMember.containsKey(memberEntity.getNumber()) ? sysMember.get(memberEntity.getNumber())
                    : ignNumber.get(memberEntity.getNumber().toLowerCase()), parent)) {
                // A parent that is the member itself or lies below it would make a loop.
                message = ResManager.loadKDString("上级编码不可为该成员的任意下级编码！", "DimMemImportBasePlugin_48", PROGRAM);
            }
            if (StringUtils.isNotEmpty(message)) {
                Row errorRow = errorBook.getSheetAt(0).getRow(memberEntity.getRowIndex());
                returnErrorTip(message, errorRow, errorBook);
                continue;
            }
            if (parent.getId() != 0L) {
                parentIds.add(parent.getId());
            }
            result.put(memberEntity.getNumber(), entry);
        }
        return result;
    }

    /** Whether node is the member or lies below it, following the parents of the node (in the model or the file). */
    private boolean isDescendant(MemberEntity member, MemberEntity node) {
        if (member == null) {
            return false;
        }
        Set<MemberEntity> seen = new HashSet<>(16);
        // seen stops the walk when the parents of file rows form a loop.
        for (MemberEntity current = node; current != null && seen.add(current); current = current.getParent()) {
            // Compared by number too, because the stored member and a row's entity are different
            // objects.
            if (current == member || member.getNumber().equals(current.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** Writes the properties of a new member (data is what the checks read). */
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
    }

    /** Writes the changed properties of an existing member. */
    protected void updateSelfData(DynamicObject object, MemberEntity memberEntity) {
        // An empty name keeps the stored one.
        if (StringUtils.isNotEmpty(memberEntity.getName())) {
            object.set("name", memberEntity.getName());
        }
    }

    // ------------------------------------------------------------------ save

    /**
     * Links the new members whose parent is a later row, and works out their long numbers and levels from the
     * top; rows whose parent is found nowhere (or that form a loop) fail.
     */
    private void resolveNewMembers(Map<String, MemberEntity> saveData, Workbook errorBook) {
        Set<String> done = new HashSet<>(16);
        List<String> failed = new ArrayList<>(0);
        for (MemberEntity entity : saveData.values()) {
            // path starts empty for each row so only its own chain is tested; done skips chains
            // that are already resolved.
            if (!resolve(entity, saveData, done, new HashSet<>(16))) {
                failed.add(entity.getNumber());
            }
        }
        // Removed after the loop, because saveData is being iterated inside it.
        for (String number : failed) {
            MemberEntity entity = saveData.remove(number);
            if (entity.getParent() != null) {
                entity.getParent().getChildren().remove(entity);
            }
            Row errorRow = errorBook.getSheetAt(0).getRow(entity.getRowIndex());
            // Rows caught in a loop get this message too.
            returnErrorTip(ResManager.loadKDString("上级编码不存在！", "DimMemImportBasePlugin_35", PROGRAM), errorRow, errorBook);
        }
    }

    private boolean resolve(MemberEntity entity, Map<String, MemberEntity> saveData, Set<String> done, Set<String> path) {
        if (done.contains(entity.getNumber())) {
            return true;
        }
        // A number met twice on one chain is a loop of new rows, and all of them fail.
        if (!path.add(entity.getNumber())) {
            return false;
        }
        MemberEntity parent = entity.getParent();
        if (parent == null) {
            // A parent still unlinked must be another new row; model members were linked in
            // checkParentNumber.
            parent = saveData.get(entity.getParentnumber());
            if (parent == null) {
                return false;
            }
            entity.setParent(parent);
            entity.setDseq(parent.getChildren().size() + 1);
            parent.getChildren().add(entity);
            parent.setIsleaf(false);
        }
        // Only a parent that is itself a new row is resolved first; a model member's long number
        // and level are already right.
        if (saveData.get(parent.getNumber()) == parent && !resolve(parent, saveData, done, path)) {
            return false;
        }
        // E.g. parent "R!A" at level 2 gives "R!A!B" at level 3.
        entity.setLongnumber(parent.getLongnumber() + "!" + entity.getNumber());
        entity.setLevel(parent.getLevel() + 1);
        done.add(entity.getNumber());
        return true;
    }

    /**
     * Saves the new members and the updates; moved members take their new place and their descendants' long
     * numbers and levels follow; then the leaf flags of the parents involved are set again.
     */
    private void saveMembers(Map<String, MemberEntity> saveData, Map<String, MemberEntity> updateData,
                             Map<String, MemberEntity> moved, Set<Long> parentIds) {
        String memberKey = getDimMemberKey();
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        // A copy: moved members add their old and new parents to it.
        Set<Long> leafParents = new HashSet<>(parentIds);
        if (!saveData.isEmpty()) {
            // Ids are set in a loop of their own, so a child's parent id is known whatever the
            // order of saveData.
            for (MemberEntity entity : saveData.values()) {
                entity.setId(DBServiceHelper.genGlobalLongId());
            }
            List<DynamicObject> saves = new ArrayList<>(saveData.size());
            for (MemberEntity entity : saveData.values()) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(memberKey);
                object.set("id", entity.getId());
                object.set("masterid", entity.getId());
                object.set("model", modelId);
                object.set("dimension", dimensionId);
                object.set("number", entity.getNumber());
                object.set("name", entity.getName());
                // Every new member has a parent here, because resolveNewMembers removed those
                // without one.
                object.set("parent", entity.getParent().getId());
                object.set("longnumber", entity.getLongnumber());
                object.set("level", entity.getLevel());
                object.set("dseq", entity.getDseq());
                // A leaf exactly when no good row was placed under it.
                object.set("isleaf", entity.getChildren().isEmpty());
                object.set("membersource", MemberSourceEnum.ADD.getIndex());
                object.set("storagetype", "2");
                object.set("status", "C");
                object.set("enable", "1");
                DimensionServiceHelper.initCommonDyObject(object);
                saveSelfData(object, entity.getData());
                saves.add(object);
            }
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
        if (!updateData.isEmpty()) {
            Map<Long, MemberEntity> byId = new HashMap<>(updateData.size());
            for (MemberEntity entity : updateData.values()) {
                byId.put(entity.getId(), entity);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load(byId.keySet().toArray(),
                    BusinessDataServiceHelper.newDynamicObject(memberKey).getDynamicObjectType());
            List<DynamicObject> descendants = new ArrayList<>(16);
            Long userId = getUserId();
            for (DynamicObject object : objects) {
                MemberEntity entity = byId.get(object.getLong("id"));
                String oldLongNumber = object.getString("longnumber");
                int oldLevel = object.getInt("level");
                // Old values are read before updateSelfData changes the object.
                long oldParent = object.getLong("parent");
                updateSelfData(object, entity);
                object.set("modifier", userId);
                object.set("modifytime", new java.util.Date());
                if (moved.containsKey(entity.getNumber()) && entity.getParent() != null) {
                    MemberEntity parent = entity.getParent();
                    object.set("parent", parent.getId());
                    object.set("longnumber", parent.getLongnumber() + "!" + entity.getNumber());
                    object.set("level", parent.getLevel() + 1);
                    object.set("dseq", entity.getDseq());
                    // Both parents get their leaf flag set again, since the old one may have lost
                    // its last child.
                    leafParents.add(oldParent);
                    leafParents.add(parent.getId());
                    // Needs the new long number and level set just above.
                    descendants.addAll(followMove(object, oldLongNumber, oldLevel));
                }
            }
            Map<Long, DynamicObject> updatedById = new HashMap<>(objects.length);
            for (DynamicObject object : objects) {
                updatedById.put(object.getLong("id"), object);
            }
            List<DynamicObject> others = new ArrayList<>(descendants.size());
            // A descendant that is also updated here gets its new place on the loaded object, so
            // the two copies do not overwrite each other; a descendant that moved itself keeps its
            // own new place.
            for (DynamicObject child : descendants) {
                DynamicObject updated = updatedById.get(child.getLong("id"));
                if (updated == null) {
                    others.add(child);
                } else if (!moved.containsKey(byId.get(child.getLong("id")).getNumber())) {
                    updated.set("longnumber", child.getString("longnumber"));
                    updated.set("level", child.getInt("level"));
                }
            }
            // Updated members are saved first, then the other descendants.
            SaveServiceHelper.save(objects);
            if (!others.isEmpty()) {
                SaveServiceHelper.save(others.toArray(new DynamicObject[0]));
            }
        }
        // An id of 0 is not passed to the leaf update.
        leafParents.remove(0L);
        if (!leafParents.isEmpty()) {
            DimensionServiceHelper.updateIsLeafByParentId(leafParents.toArray(new Long[0]), modelId, dimensionId, memberKey);
        }
    }

    /** The descendants of the moved member with their long numbers and levels following its new place. */
    private List<DynamicObject> followMove(DynamicObject member, String oldLongNumber, int oldLevel) {
        String newLongNumber = member.getString("longnumber");
        int levelDelta = member.getInt("level") - oldLevel;
        // Nothing changes for the descendants, so no query is made.
        if (StringUtils.equals(oldLongNumber, newLongNumber) && levelDelta == 0) {
            return Collections.emptyList();
        }
        Set<Long> ids = DimensionServiceHelper.getAllChildrenId(getDimMemberKey(), getModelId(), getDimensionId(), member.getLong("id"), false);
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject[] children = BusinessDataServiceHelper.load(ids.toArray(), member.getDynamicObjectType());
        List<DynamicObject> result = new ArrayList<>(children.length);
        // The "!" keeps out members whose long number only starts with the same text; e.g. old
        // "A!B" does not match "A!BC!D".
        String prefix = oldLongNumber + "!";
        for (DynamicObject child : children) {
            String longNumber = child.getString("longnumber");
            if (longNumber != null && longNumber.startsWith(prefix)) {
                // E.g. old "R!A" and new "R!X!A" turn child "R!A!C" at level 3 into "R!X!A!C" at
                // level 4.
                child.set("longnumber", newLongNumber + longNumber.substring(oldLongNumber.length()));
                child.set("level", child.getInt("level") + levelDelta);
                result.add(child);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ Excel helpers

    /** "" when the sheet's title row holds the template's column titles, else the message. */
    protected String checkFileFormat(Sheet uploadSheet) {
        Row headerRow = uploadSheet.getRow(HEADER_ROW_INDEX);
        String message = ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "DimMemImportBasePlugin_49", PROGRAM);
        if (headerRow == null) {
            return message;
        }
        for (Map.Entry<String, Header> entry : getHeaderData().entrySet()) {
            if (!org.apache.commons.lang3.StringUtils.isNumeric(entry.getKey())) {
                continue;
            }
            Cell cell = headerRow.getCell(Integer.parseInt(entry.getKey()));
            // Titles must match exactly after trimming; columns beyond the template's are not
            // checked.
            if (!StringUtils.equals(entry.getValue().getHeader(), getStringValue(cell, getCellTypeEnum(cell)))) {
                return message;
            }
        }
        return "";
    }

    /** The column of the template whose title is the given one, -1 when none is. */
    private int findColumn(String title) {
        for (Map.Entry<String, Header> entry : getHeaderData().entrySet()) {
            if (entry.getValue() != null && title.equals(entry.getValue().getHeader())
                    && org.apache.commons.lang3.StringUtils.isNumeric(entry.getKey())) {
                return Integer.parseInt(entry.getKey());
            }
        }
        return -1;
    }

    /** The cell's text: numbers as Excel shows them, formulas by their cached result; other cells give "". */
    protected String getStringValue(Cell cell, CellType cellType) {
        if (cell == null) {
            return "";
        }
        if (CellType.FORMULA.equals(cellType)) {
            // A formula gives its cached result; it is not calculated again.
            cellType = cell.getCachedFormulaResultType();
        }
        if (CellType.NUMERIC.equals(cellType)) {
            // E.g. 1001 stored as a number gives "1001", not "1001.0".
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        } else if (CellType.STRING.equals(cellType)) {
            return cell.getStringCellValue().trim();
        } else if (CellType.BOOLEAN.equals(cellType)) {
            // Booleans give "true" or "false".
            return String.valueOf(cell.getBooleanCellValue());
        }
        return "";
    }

    /** The cell's type; a missing cell counts as text. */
    protected CellType getCellTypeEnum(Cell cell) {
        // A missing cell then reads as "" in getStringValue.
        return cell == null ? CellType.STRING : cell.getCellType();
    }

    /** Adds the message to column 0 of the error row (after the messages already there), in red. */
    protected void returnErrorTip(String message, Row errorRow, Workbook errorBook) {
        if (errorRow == null || StringUtils.isEmpty(message)) {
            return;
        }
        Cell errorCell = errorRow.getCell(0);
        if (errorCell == null) {
            errorCell = errorRow.createCell(0);
        }
        String old = getStringValue(errorCell, getCellTypeEnum(errorCell));
        // The messages of one row are joined with ";".
        errorCell.setCellValue(StringUtils.isEmpty(old) ? message : old + ";" + message);
        // A cell style belongs to the workbook that made it, so a new style is made for each new
        // error workbook.
        if (errorStyleBook != errorBook) {
            errorStyleBook = errorBook;
            errorStyle = POIUtils.getErrorStyle(errorBook);
        }
        errorCell.setCellStyle(errorStyle);
    }

    /** The error sheet: the uploaded title rows shifted one column right, with the message column first. */
    private Sheet createErrorSheet(Workbook errorBook, Sheet uploadSheet, int endCol) {
        Sheet errorSheet = errorBook.createSheet(uploadSheet.getSheetName());
        // Title rows are copied one column to the right; column 0 of the title row is the message
        // column.
        for (int i = 0; i <= HEADER_ROW_INDEX; i++) {
            Row uploadRow = uploadSheet.getRow(i);
            Row errorRow = errorSheet.createRow(i);
            if (uploadRow != null) {
                copyRow(uploadRow, errorRow, endCol);
            }
        }
        Row headerRow = errorSheet.getRow(HEADER_ROW_INDEX);
        headerRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "DimMemImportBasePlugin_50", PROGRAM));
        // The width is in 1/256 of a character, so this column holds 40 characters.
        errorSheet.setColumnWidth(0, 40 * 256);
        return errorSheet;
    }

    private void copyRow(Row uploadRow, Row errorRow, int endCol) {
        for (int i = 0; i <= endCol; i++) {
            Cell uploadCell = uploadRow.getCell(i);
            String value = getStringValue(uploadCell, getCellTypeEnum(uploadCell));
            // Copied as text only, so numbers, booleans and formulas lose their type and style;
            // empty cells are not created.
            if (StringUtils.isNotEmpty(value)) {
                errorRow.createCell(i + 1).setCellValue(value);
            }
        }
    }

    private boolean isRowEmpty(Row row, int endCol) {
        if (row == null) {
            return true;
        }
        for (int i = 0; i <= endCol; i++) {
            Cell cell = row.getCell(i);
            if (StringUtils.isNotEmpty(getStringValue(cell, getCellTypeEnum(cell)))) {
                return false;
            }
        }
        return true;
    }

    /** Drops the data rows without a message from the error sheet; gives the number of rows left. */
    private int removeRightRows(Sheet errorSheet) {
        int failed = 0;
        for (int i = HEADER_ROW_INDEX + 1; i <= errorSheet.getLastRowNum(); i++) {
            Row row = errorSheet.getRow(i);
            if (row == null) {
                continue;
            }
            Cell cell = row.getCell(0);
            if (StringUtils.isEmpty(getStringValue(cell, getCellTypeEnum(cell)))) {
                // removeRow leaves the row index empty instead of shifting the rows below, so the
                // loop carries on by index.
                errorSheet.removeRow(row);
            } else {
                failed++;
            }
        }
        return failed;
    }

    private void downloadErrorBook(XSSFWorkbook errorBook) {
        String url = FileImportUtils.getInstance().saveFileAsUrl(errorBook,
                ResManager.loadKDString("成员引入错误信息", "DimMemImportBasePlugin_51", PROGRAM));
        if (StringUtils.isNotEmpty(url)) {
            getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    // ------------------------------------------------------------------ uploaded files

    @SuppressWarnings("unchecked")
    private List<String> getFileUrls() {
        String json = getPageCache().get(CACHE_FILE_URLS);
        // A new list each time; callers change it and put it back into the page cache.
        return StringUtils.isEmpty(json) ? new ArrayList<>(4) : new ArrayList<>(SerializationUtils.fromJsonString(json, List.class));
    }

    @SuppressWarnings("unchecked")
    private static String toUrl(Object url) {
        return url instanceof Map ? String.valueOf(((Map<String, Object>) url).get("url")) : String.valueOf(url);
    }

    private static Map<String, String> queryParams(String url) {
        Map<String, String> params = new HashMap<>(4);
        try {
            String query = new URL(url).getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs without '=' or with an empty key are skipped; values stay URL-encoded.
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "DimMemImportBasePlugin_52", PROGRAM));
        }
        return params;
    }
}
