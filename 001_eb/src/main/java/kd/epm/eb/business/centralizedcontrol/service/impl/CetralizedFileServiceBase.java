/*
 * Shared base for exporting and importing centralized control schemes as Excel workbooks. On
 * export, arrayToString turns stored member strings back into cell text, createDimRangeSheet adds
 * a reference sheet built by getDimRangeInfo, and downLoad hands the file to the client. On
 * import, getImportStreamFromCache gives streams, getXssFWorkBook parses them, and importData
 * reads the first sheet of each workbook. importData builds one eb_centralized_entity object per
 * scheme code with an orgrange entry row per organization, and records errors per Excel row. The
 * model id, bgmd flag, seen codes and errors come from CentralizedImportContext, so a context must
 * be set before importData or name lookups run, and nothing is saved while any error is recorded.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.ContextParams;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.entity.DimInfoEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口管控方案引入引出的公共部分：单元格读写、多值成员串（"@" 连接，成员可带 "#属性" 后缀）与 Excel 文本的转换、
 * 维度范围参考页、文件下载，以及引入文件的解析、校验和保存（eb_centralized_entity）。
 */
public abstract class CetralizedFileServiceBase {

    protected static final String ENTITY = "eb_centralized_entity";
    /** Excel 单元格里多个成员之间的分隔符 */
    protected static final String CELL_SEPARATOR = ",";
    /** 保存的多值字段里成员之间的分隔符 */
    protected static final String STORE_SEPARATOR = "@";
    /**
     * Separates a member code from its property code inside one stored piece, e.g. "A01#P1".
     */
    protected static final String PROP_SEPARATOR = "#";
    /**
     * Prefix of the page-cache key; the model id is appended so each model has its own cached map.
     */
    private static final String DIM_RANGE_CACHE = "centralizedDimRange";
    /**
     * Name of the reference sheet, which is rebuilt on every export.
     */
    private static final String DIM_RANGE_SHEET = "dimrange";

    protected XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        // A missing row is created so callers can always write to the result.
        XSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    protected Cell getCell(XSSFRow row, int cellIndex) {
        // A missing cell is created so callers can always set a value.
        Cell cell = row.getCell(cellIndex);
        return cell == null ? row.createCell(cellIndex) : cell;
    }

    /**
     * 把保存的成员（"编码" 或 "编码#属性编码"）转为 Excel 文本：field 为 number 取编码、为 name 取名称；
     * isProp 为 true 时取 "#" 后的属性，否则取成员本身。结果按位置用逗号连接（没有属性的位置留空，以便引入时对齐）。
     */
    protected String arrayToString(String[] array, String field, boolean isProp) {
        if (array == null || array.length == 0) {
            return "";
        }
        // Each piece is split at the first "#". ["A#P1","B"] gives [A,B] for members and [P1,""]
        // for properties; the empty slot keeps positions aligned.
        List<String> parts = new ArrayList<>(array.length);
        for (String piece : array) {
            String p = piece == null ? "" : piece.trim();
            int idx = p.indexOf(PROP_SEPARATOR);
            if (isProp) {
                parts.add(idx < 0 ? "" : p.substring(idx + 1));
            } else {
                parts.add(idx < 0 ? p : p.substring(0, idx));
            }
        }
        if (!"name".equals(field)) {
            // Any field other than name writes codes. For properties, a list of only empty slots
            // gives "" instead of a string of bare commas.
            return isProp && parts.stream().allMatch(String::isEmpty) ? "" : String.join(CELL_SEPARATOR, parts);
        }
        // Names are resolved in one batch; a code with no name found is written as the code
        // itself, and empty slots stay empty.
        Map<String, String> names = isProp ? queryPropNames(parts) : queryMemberNames(parts);
        List<String> out = new ArrayList<>(parts.size());
        for (String number : parts) {
            out.add(number.isEmpty() ? "" : names.getOrDefault(number, number));
        }
        return isProp && parts.stream().allMatch(String::isEmpty) ? "" : String.join(CELL_SEPARATOR, out);
    }

    /** 成员编码到名称：在各维度的成员表里按编码查找，有当前体系时只查该体系。 */
    private Map<String, String> queryMemberNames(List<String> numbers) {
        Set<String> wanted = new LinkedHashSet<>(numbers);
        wanted.remove("");
        Map<String, String> names = new HashMap<>(wanted.size());
        if (wanted.isEmpty()) {
            return names;
        }
        // Searches the member entity of each dimension, plus the one returned for a null number,
        // and stops once every code is found. putIfAbsent keeps the first entity's name when a
        // code exists in several dimensions.
        Set<String> entities = new LinkedHashSet<>();
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            if (dim.getMemberTreemodel() != null) {
                entities.add(dim.getMemberTreemodel());
            }
        }
        entities.add(SysDimensionEnum.getMemberTreemodelByNumber(null));
        // The model id comes from CentralizedImportContext, so a context must be set even on
        // export; a value of 0 drops the model filter.
        long modelId = CentralizedImportContext.get().getModelId();
        for (String entity : entities) {
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("number", "in", new ArrayList<>(wanted)));
            if (modelId != 0L) {
                filters.add(new QFilter("model", "=", modelId));
            }
            for (DynamicObject row : QueryServiceHelper.query(entity, "number, name", filters.toArray(new QFilter[0]))) {
                names.putIfAbsent(row.getString("number"), row.getString("name"));
            }
            wanted.removeAll(names.keySet());
            if (wanted.isEmpty()) {
                break;
            }
        }
        return names;
    }

    /** 自定义属性值编码到名称 */
    private Map<String, String> queryPropNames(List<String> numbers) {
        Set<String> wanted = new LinkedHashSet<>(numbers);
        wanted.remove("");
        Map<String, String> names = new HashMap<>(wanted.size());
        if (wanted.isEmpty()) {
            return names;
        }
        // Property values are searched without a model filter, and the first name found for each
        // code wins.
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "number, name",
                new QFilter[]{new QFilter("number", "in", new ArrayList<>(wanted))})) {
            names.putIfAbsent(row.getString("number"), row.getString("name"));
        }
        return names;
    }

    /**
     * 在工作簿里加一页维度范围参考：体系的各维度及其成员（编码、名称），供填写管控范围时对照。
     * 整理出的维度信息放进页面缓存，引入时用它校验成员。
     */
    protected void createDimRangeSheet(XSSFWorkbook workbook, IPageCache pageCache, long modelId) {
        Map<String, DimInfoEntity> dimInfos = getDimRangeInfo(pageCache, modelId);
        // Any existing sheet of this name is removed first, since POI rejects creating a second
        // sheet with the same name.
        if (workbook.getSheet(DIM_RANGE_SHEET) != null) {
            workbook.removeSheetAt(workbook.getSheetIndex(DIM_RANGE_SHEET));
        }
        XSSFSheet sheet = workbook.createSheet(DIM_RANGE_SHEET);
        int r = 0;
        XSSFRow head = getRow(sheet, r++);
        getCell(head, 0).setCellValue(ResManager.loadKDString("维度编码", "CetralizedFileServiceBase_0", "epm-eb-business"));
        getCell(head, 1).setCellValue(ResManager.loadKDString("维度名称", "CetralizedFileServiceBase_1", "epm-eb-business"));
        getCell(head, 2).setCellValue(ResManager.loadKDString("成员编码", "CetralizedFileServiceBase_2", "epm-eb-business"));
        getCell(head, 3).setCellValue(ResManager.loadKDString("成员名称", "CetralizedFileServiceBase_3", "epm-eb-business"));
        // One row per member with the dimension columns repeated; dimensions whose member map is
        // null add no rows.
        for (DimInfoEntity dim : dimInfos.values()) {
            if (dim.getMembers() == null) {
                continue;
            }
            for (DimInfoEntity member : dim.getMembers().values()) {
                XSSFRow row = getRow(sheet, r++);
                getCell(row, 0).setCellValue(dim.getNumber());
                getCell(row, 1).setCellValue(dim.getName());
                getCell(row, 2).setCellValue(member.getNumber());
                getCell(row, 3).setCellValue(member.getName());
            }
        }
    }

    /** 体系各维度及成员，按维度编码；先取页面缓存，没有时从体系缓存整理并放入页面缓存。 */
    @SuppressWarnings("unchecked")
    protected Map<String, DimInfoEntity> getDimRangeInfo(IPageCache pageCache, long modelId) {
        String key = DIM_RANGE_CACHE + modelId;
        // The page cache holds the map serialized to Base64 under the per-model key. A null
        // pageCache skips both the read and the write, so the map is rebuilt on every call.
        String cached = pageCache == null ? null : pageCache.get(key);
        if (StringUtils.isNotEmpty(cached)) {
            return (Map<String, DimInfoEntity>) SerializationUtils.deSerializeFromBase64(cached);
        }
        Map<String, DimInfoEntity> dimInfos = new LinkedHashMap<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : modelCache.getDimensionList()) {
            DimInfoEntity dim = new DimInfoEntity(String.valueOf(dimension.getId()), dimension.getNumber(), dimension.getName(),
                    SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
            Map<String, DimInfoEntity> members = new LinkedHashMap<>(16);
            List<Member> memberList = modelCache.getMembers(dimension.getNumber());
            if (memberList != null) {
                for (Member member : memberList) {
                    // Members are keyed by code, so a code repeated within a dimension keeps the
                    // last member; each member carries its dimension's member key.
                    members.put(member.getNumber(), new DimInfoEntity(String.valueOf(member.getId()), member.getNumber(), member.getName(), dim.getMemberKey()));
                }
            }
            dim.setMembers(members);
            dimInfos.put(dimension.getNumber(), dim);
        }
        if (pageCache != null) {
            pageCache.put(key, SerializationUtils.serializeToBase64(dimInfos));
        }
        return dimInfos;
    }

    /** 把工作簿写成文件，交给客户端下载。 */
    protected void downLoad(XSSFWorkbook workbook, String fileName, IFormView view) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            try (InputStream in = new ByteArrayInputStream(out.toByteArray())) {
                // The bytes are stored in the temp file cache as fileName plus ".xlsx", and the
                // returned URL is sent to the client as a download action.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 10000);
                view.getService(IClientViewProxy.class).addAction("download", url);
            }
        }
    }

    /** 页面缓存 file_url 里上传文件的 URL 逐个从临时文件缓存取出文件流。 */
    @SuppressWarnings("unchecked")
    protected List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        String fileUrl = pageCache.get("file_url");
        List<InputStream> streams = new ArrayList<>(4);
        if (StringUtils.isNotEmpty(fileUrl)) {
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            // file_url holds a JSON list of upload URLs. The query string of each URL gives
            // configKey and id, which locate the file in the temp file cache.
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            try {
                for (String url : urls) {
                    Map<String, String> params = new HashMap<>(4);
                    String query = new URL(url).getQuery();
                    for (String kv : query == null ? new String[0] : query.split("&")) {
                        // The limit of 2 keeps any "=" inside a value, e.g. "id=a=b" gives id →
                        // "a=b"; a part with no "=" maps to an empty string.
                        String[] p = kv.split("=", 2);
                        params.put(p[0], p.length > 1 ? p[1] : "");
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(params.get("configKey"), params.get("id"));
                    // Files no longer in the cache are skipped, and if none remain the error below
                    // asks the user to upload.
                    if (content != null) {
                        streams.add(content.getInputStream());
                    }
                }
            } catch (MalformedURLException e) {
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "CetralizedFileServiceBase_4", "epm-eb-business"));
            }
        }
        if (streams.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "CetralizedFileServiceBase_5", "epm-eb-business"));
        }
        return streams;
    }

    protected List<XSSFWorkbook> getXssFWorkBook(List<InputStream> streams) throws IOException {
        List<XSSFWorkbook> workbooks = new ArrayList<>(streams.size());
        for (InputStream stream : streams) {
            // try-with-resources closes each stream once its workbook has been read, including
            // when parsing throws.
            try (InputStream in = stream) {
                workbooks.add(new XSSFWorkbook(in));
            }
        }
        return workbooks;
    }

    /**
     * 解析引入文件并保存方案：一个方案从编码不为空的行开始，其后编码为空的行是该方案的其他归口组织。
     * 所有行都校验通过才保存（同编码的方案覆盖）；有错误时提示各行的错误，不保存。
     */
    protected void importData(List<XSSFWorkbook> workbooks, IFormView view) {
        ContextParams ctx = CentralizedImportContext.get();
        long modelId = ctx.getModelId();
        boolean bgmd = ctx.isBgmd();
        // In bgmd files every column after the code is shifted right by 2, and column 2 holds the
        // business model code, e.g. the description is read from column 5 instead of 3.
        int offset = bgmd ? 2 : 0;
        List<String> header = bgmd ? ImportHeaderConstants.BGMD_IMPORT_HEADER : ImportHeaderConstants.IMPORT_HEADER;
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DataFormatter formatter = new DataFormatter();
        // Maps scheme code to scheme in file order; duplicates are rejected below, so each code
        // maps to one object.
        Map<String, DynamicObject> schemes = new LinkedHashMap<>(16);
        for (XSSFWorkbook workbook : workbooks) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            checkHeader(sheet, header, formatter);
            DynamicObject current = null;
            String dimNumber = null;
            // Data starts at DATA_ROW_INDEX and the header is the row above it. excelRow is the
            // 1-based row number shown to the user.
            for (int r = ImportHeaderConstants.DATA_ROW_INDEX; r <= sheet.getLastRowNum(); r++) {
                XSSFRow row = sheet.getRow(r);
                if (row == null || isBlankRow(row, formatter)) {
                    continue;
                }
                int excelRow = r + 1;
                String number = text(row, 0, formatter);
                if (StringUtils.isNotEmpty(number)) {
                    // The code set lives in the context and spans all workbooks, so a code
                    // repeated in any file is an error. current is cleared, so the following
                    // blank-code rows report a missing code instead of joining an earlier scheme.
                    if (!ctx.getNumberSet().add(number)) {
                        addError(ctx, excelRow, ResManager.loadResFormat("编码%1重复。", "CetralizedFileServiceBase_6", "epm-eb-business", number));
                        current = null;
                        continue;
                    }
                    ctx.getNumberList().add(number);
                    current = newScheme(number, modelId);
                    if (bgmd) {
                        String bizNumber = text(row, 2, formatter);
                        DynamicObject bizModel = StringUtils.isEmpty(bizNumber) ? null : BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id, number, name",
                                new QFilter[]{new QFilter("number", "=", bizNumber), new QFilter("model", "=", modelId)});
                        if (bizModel == null) {
                            addError(ctx, excelRow, ResManager.loadResFormat("业务模型%1不存在。", "CetralizedFileServiceBase_7", "epm-eb-business", bizNumber));
                        }
                        // bussmodel is set even when null; the error already recorded prevents
                        // saving.
                        current.set("bussmodel", bizModel);
                    }
                    current.set("text0", text(row, 1 + offset, formatter));
                    String accounts = text(row, 2 + offset, formatter);
                    List<String> accountList = split(accounts);
                    if (accountList.isEmpty()) {
                        addError(ctx, excelRow, ResManager.loadKDString("科目编码不能为空。", "CetralizedFileServiceBase_8", "epm-eb-business"));
                    }
                    for (String account : accountList) {
                        if (modelCache.getMember(SysDimensionEnum.Account.getNumber(), account) == null) {
                            addError(ctx, excelRow, ResManager.loadResFormat("科目%1不存在。", "CetralizedFileServiceBase_9", "epm-eb-business", account));
                        }
                    }
                    // Account codes from the cell are stored joined with "@", e.g. "1001, 1002" is
                    // stored as "1001@1002".
                    current.set("account", String.join(STORE_SEPARATOR, accountList));
                    current.set("description", text(row, 3 + offset, formatter));
                    // dimNumber carries over to the following blank-code rows of this scheme,
                    // which check their range members against it.
                    dimNumber = text(row, 4 + offset, formatter);
                    Dimension dimension = StringUtils.isEmpty(dimNumber) ? null : modelCache.getDimension(dimNumber);
                    if (dimension == null) {
                        addError(ctx, excelRow, ResManager.loadResFormat("归口管理范围%1不是体系的维度。", "CetralizedFileServiceBase_10", "epm-eb-business", dimNumber));
                    } else {
                        current.set("dimension", BusinessDataServiceHelper.loadSingle(dimension.getId(), "epm_dimension"));
                    }
                    schemes.put(number, current);
                } else if (current == null) {
                    addError(ctx, excelRow, ResManager.loadKDString("编码不能为空。", "CetralizedFileServiceBase_11", "epm-eb-business"));
                    continue;
                }
                // The code row itself also carries one organization range.
                addRange(current, row, offset, dimNumber, modelCache, formatter, excelRow, ctx);
            }
        }
        if (!ctx.getErrorInfoMap().isEmpty()) {
            StringBuilder msg = new StringBuilder();
            // Errors are sorted by row number. Every row is checked before any save, so one error
            // anywhere means nothing is saved.
            ctx.getErrorInfoMap().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(e ->
                    msg.append(ResManager.loadResFormat("第%1行：", "CetralizedFileServiceBase_12", "epm-eb-business", e.getKey())).append(e.getValue()).append('\n'));
            throw new KDBizException(msg.toString().trim());
        }
        if (schemes.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("引入文件中没有数据。", "CetralizedFileServiceBase_13", "epm-eb-business"));
        }
        // All schemes are saved in one call, and the success message counts schemes, not rows.
        SaveServiceHelper.save(schemes.values().toArray(new DynamicObject[0]));
        view.showSuccessNotification(ResManager.loadResFormat("引入成功%1条。", "CetralizedFileServiceBase_14", "epm-eb-business", schemes.size()));
    }

    /** 同编码的已有方案取出来覆盖（清空原有归口组织），没有则新建。 */
    private DynamicObject newScheme(String number, long modelId) {
        // An existing scheme with this code and model is loaded in full and its orgrange rows are
        // cleared, so the import replaces the rows instead of appending; otherwise a new scheme
        // gets the number and model.
        DynamicObject existing = QueryServiceHelper.queryOne(ENTITY, "id",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
        DynamicObject scheme = existing == null ? null : BusinessDataServiceHelper.loadSingle(existing.get("id"), ENTITY);
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            scheme.set("number", number);
            scheme.set("model", BusinessDataServiceHelper.loadSingle(modelId, "epm_model"));
        } else {
            scheme.getDynamicObjectCollection("orgrange").clear();
        }
        return scheme;
    }

    /** 一行的归口组织及其管控范围、组织范围和管控属性。 */
    private void addRange(DynamicObject scheme, XSSFRow row, int offset, String dimNumber, IModelCacheHelper modelCache,
                          DataFormatter formatter, int excelRow, ContextParams ctx) {
        String entityNumber = text(row, 7 + offset, formatter);
        if (StringUtils.isEmpty(entityNumber)) {
            addError(ctx, excelRow, ResManager.loadKDString("归口组织编码不能为空。", "CetralizedFileServiceBase_15", "epm-eb-business"));
            // Without a valid organization the row's range columns are not checked or stored.
            return;
        }
        Member entityMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityNumber);
        if (entityMember == null) {
            addError(ctx, excelRow, ResManager.loadResFormat("归口组织%1不存在。", "CetralizedFileServiceBase_16", "epm-eb-business", entityNumber));
            return;
        }
        List<String> ranges = split(text(row, 9 + offset, formatter));
        if (ranges.isEmpty()) {
            addError(ctx, excelRow, ResManager.loadKDString("管控范围编码不能为空。", "CetralizedFileServiceBase_17", "epm-eb-business"));
        }
        boolean byEntity = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
        // Range members are checked in the scheme's dimension; an empty or Entity dimension checks
        // them as organizations.
        String rangeDim = byEntity || StringUtils.isEmpty(dimNumber) ? SysDimensionEnum.Entity.getNumber() : dimNumber;
        checkMembers(modelCache, rangeDim, ranges, excelRow, ctx);
        List<String> orgRanges = split(text(row, 11 + offset, formatter));
        checkMembers(modelCache, SysDimensionEnum.Entity.getNumber(), orgRanges, excelRow, ctx);
        // A limit of -1 keeps empty slots, so properties line up with codes by position, e.g.
        // "P1,,P3".
        List<String> props = Arrays.asList(text(row, 13 + offset, formatter).split(CELL_SEPARATOR, -1));
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("orgrange");
        DynamicObject entry = entries.addNew();
        entry.set("entity", BusinessDataServiceHelper.loadSingle(entityMember.getId(), SysDimensionEnum.Entity.getMemberTreemodel()));
        // Properties attach to the dimension range when the dimension is Entity, otherwise to the
        // organization range. Ranges [A,B] with properties [P1,""] store "A#P1@B", and an empty
        // organization range stores null.
        entry.set("dimensionrange", join(ranges, byEntity ? props : null));
        entry.set("entityrange", orgRanges.isEmpty() ? null : join(orgRanges, byEntity ? null : props));
    }

    private void checkMembers(IModelCacheHelper modelCache, String dimNumber, List<String> numbers, int excelRow, ContextParams ctx) {
        for (String number : numbers) {
            if (modelCache.getMember(dimNumber, number) == null) {
                addError(ctx, excelRow, ResManager.loadResFormat("维度%1的成员%2不存在。", "CetralizedFileServiceBase_18", "epm-eb-business", dimNumber, number));
            }
        }
    }

    /** 成员按位置带上属性（"编码#属性编码"），用 "@" 连接保存。 */
    private String join(List<String> numbers, List<String> props) {
        List<String> pieces = new ArrayList<>(numbers.size());
        for (int i = 0; i < numbers.size(); i++) {
            // A missing or blank property leaves the code bare, and properties beyond the number
            // of codes are ignored.
            String prop = props != null && i < props.size() ? props.get(i).trim() : "";
            pieces.add(prop.isEmpty() ? numbers.get(i) : numbers.get(i) + PROP_SEPARATOR + prop);
        }
        return String.join(STORE_SEPARATOR, pieces);
    }

    private void checkHeader(XSSFSheet sheet, List<String> header, DataFormatter formatter) {
        XSSFRow row = sheet.getRow(ImportHeaderConstants.DATA_ROW_INDEX - 1);
        // The loop runs only when the header row exists. Each template column must match the
        // trimmed cell text exactly, and the first mismatch throws with its 1-based column; a
        // missing row throws after the loop.
        for (int i = 0; row != null && i < header.size(); i++) {
            String heading = text(row, i, formatter);
            if (!header.get(i).equals(heading)) {
                throw new KDBizException(ResManager.loadResFormat("引入文件的第%1列表头应为“%2”，请使用引入模板。", "CetralizedFileServiceBase_19", "epm-eb-business", i + 1, header.get(i)));
            }
        }
        if (row == null) {
            throw new KDBizException(ResManager.loadKDString("引入文件缺少表头，请使用引入模板。", "CetralizedFileServiceBase_20", "epm-eb-business"));
        }
    }

    private boolean isBlankRow(XSSFRow row, DataFormatter formatter) {
        // getFirstCellNum is -1 for a row without cells, so the i >= 0 check treats such a row as
        // blank.
        for (int i = row.getFirstCellNum(); i >= 0 && i < row.getLastCellNum(); i++) {
            if (StringUtils.isNotEmpty(text(row, i, formatter))) {
                return false;
            }
        }
        return true;
    }

    private String text(XSSFRow row, int index, DataFormatter formatter) {
        Cell cell = row.getCell(index);
        // DataFormatter returns the cell's displayed text, so a numeric 1001 reads as "1001", not
        // "1001.0".
        return cell == null ? "" : formatter.formatCellValue(cell).trim();
    }

    private List<String> split(String text) {
        List<String> out = new ArrayList<>(4);
        // Blank parts are dropped and the rest trimmed, e.g. "A, ,B," gives [A,B]; unlike the
        // property split, positions are not kept.
        for (String s : text.split(CELL_SEPARATOR)) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private void addError(ContextParams ctx, int excelRow, String message) {
        // Messages for the same row are joined with no separator, in the order they were found.
        ctx.getErrorInfoMap().merge(excelRow, message, (a, b) -> a + b);
    }
}
