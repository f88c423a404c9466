/*
 * Imports a spreadsheet of business-data-to-budget-member mappings into one mapping's entries.
 * importByStream reads the mapping header (dimension, business entity, optional assist entity),
 * reads the sheet through readLines, batch-loads business records by number with queryByNumber and
 * looks up members in the model cache. Each row is validated and deduplicated, then becomes either
 * an update of an existing entry, matched by key() of business id and assist id, or an insert.
 * Line errors are all gathered first, and only an error-free file is written, in one transaction.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.mapping.pojo.MemberMappingPojo;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 维度成员映射引入：把上传的文件（xlsx，第一个页签，第一行为列标题）引入到映射关系（t_eb_dimmembermapping）的分录（t_eb_membermapping）。
 * 列顺序见 {@link #COLS}：业务资料编码、业务资料名称、辅助业务资料编码、辅助业务资料名称、范围、预算成员编码、预算成员名称；名称列只作提示，以资料中的为准。
 * 业务资料（含辅助资料）已有分录的更新其预算成员和范围，其他的追加；任何一行有错时整份文件不引入。
 */
public class DimMappingImportUtils {

    private static final Log log = LogFactory.getLog(DimMappingImportUtils.class);

    private static final DimMappingImportUtils INSTANCE = new DimMappingImportUtils();

    /**
     * Sheet column c is read into line[c + 1], so line[1] is the business number, line[3] the
     * assist number, line[5] the range and line[6] the member number; the name columns are read
     * but not used.
     */
    private static final String[] COLS = {"biznumber", "bizname", "biznumberext", "biznameext", "range", "dimmemnumber", "dimmemname"};

    private static final DBRoute EPM = DBRoute.of("epm");

    private DimMappingImportUtils() {
    }

    public static DimMappingImportUtils get() {
        return INSTANCE;
    }

    /**
     * @param importMessageMap modelId：体系；primaryKeyValue：映射关系ID
     * @param errorMsg 错误信息追加到这里
     * @param bussModelIds 引入成功时收集体系的业务模型（需按业务模型刷新缓存）
     * @return 引入成功返回 true
     */
    public boolean importByStream(IFormView view, IDataModel model, TempFileCacheDownloadable.Content content,
                                  Map<String, String> importMessageMap, StringBuilder errorMsg, Set<Long> bussModelIds) {
        // Returns false without any error message when there is no content or no context map.
        if (content == null || importMessageMap == null) {
            return false;
        }
        // toLong yields null for empty or non-numeric text, so a malformed id gets the same
        // message as a missing mapping.
        Long modelId = toLong(importMessageMap.get("modelId"));
        Long mappingId = toLong(importMessageMap.get("primaryKeyValue"));
        if (modelId == null || mappingId == null) {
            errorMsg.append(ResManager.loadKDString("映射关系不存在，请刷新后重试。", "DimMappingImportUtils_0", "epm-eb-formplugin"));
            return false;
        }
        // 映射关系表头：维度、业务资料、是否使用辅助资料
        String dimNumber = null;
        String bizEntity = null;
        String bizEntityExt = null;
        boolean useAssist = false;
        try (DataSet ds = DB.queryDataSet("DimMappingImportUtils.head", EPM,
                "select fdim, fbusinessbasedata, fuseassistdata, fbusinessbasedataext from t_eb_dimmembermapping where fid = ?",
                new Object[]{mappingId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                dimNumber = row.getString("fdim");
                bizEntity = row.getString("fbusinessbasedata");
                bizEntityExt = row.getString("fbusinessbasedataext");
                Boolean assist = row.getBoolean("fuseassistdata");
                // A null flag counts as not using assist data.
                useAssist = assist != null && assist;
            }
        }
        // When the header query found no row, dimNumber is still null and the import stops here.
        if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(bizEntity)) {
            errorMsg.append(ResManager.loadKDString("映射关系不存在，请刷新后重试。", "DimMappingImportUtils_0", "epm-eb-formplugin"));
            return false;
        }
        // null means readLines could not read the file and has already written the error; an empty
        // list means the sheet had no non-blank data rows.
        List<String[]> lines = readLines(content, errorMsg);
        if (lines == null) {
            return false;
        }
        if (lines.isEmpty()) {
            errorMsg.append(ResManager.loadKDString("引入文件没有数据。", "DimMappingImportUtils_1", "epm-eb-formplugin"));
            return false;
        }
        // Numbers are gathered so each entity is queried once; empty numbers are removed inside
        // queryByNumber.
        Set<String> numbers = new HashSet<>(lines.size());
        Set<String> extNumbers = new HashSet<>(lines.size());
        for (String[] line : lines) {
            numbers.add(line[1]);
            extNumbers.add(line[3]);
        }
        Map<String, DynamicObject> bizData = queryByNumber(bizEntity, numbers);
        // Assist records are queried only when the header enables assist data and names an entity;
        // otherwise the map is empty and the assist column is ignored below.
        Map<String, DynamicObject> bizDataExt = useAssist && StringUtils.isNotEmpty(bizEntityExt) ? queryByNumber(bizEntityExt, extNumbers) : new HashMap<>(0);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);

        // 已有分录：业务资料ID@辅助资料ID -> 分录ID
        Map<String, Long> existing = new HashMap<>(16);
        int seq = 0;
        try (DataSet ds = DB.queryDataSet("DimMappingImportUtils.entries", EPM,
                "select fentryid, fseq, fbizmemberid, fbizmemberiextid from t_eb_membermapping where fid = ?", new Object[]{mappingId})) {
            while (ds.hasNext()) {
                Row row = ds.next();
                existing.put(key(row.getString("fbizmemberid"), row.getString("fbizmemberiextid")), row.getLong("fentryid"));
                Integer rowSeq = row.getInteger("fseq");
                // seq ends as the highest stored fseq, with null counted as 0, so inserts continue
                // after it: stored values 1, 2 and 5 give new rows 6, 7 and so on.
                seq = Math.max(seq, rowSeq == null ? 0 : rowSeq);
            }
        }

        // 同一业务资料（含辅助资料）在文件中只能映射一次；相同的业务资料和预算成员算作重复行
        Set<MemberMappingPojo> seen = new HashSet<>(lines.size());
        Set<String> bizKeys = new HashSet<>(lines.size());
        List<Object[]> inserts = new ArrayList<>(lines.size());
        List<Object[]> updates = new ArrayList<>(lines.size());
        StringBuilder lineErrors = new StringBuilder();
        for (String[] line : lines) {
            // line[0] holds the sheet row index, where the title row is 0, so the message shows
            // the spreadsheet row number: index 1 becomes 第2行.
            int rowIndex = Integer.parseInt(line[0]);
            String rowText = ResManager.loadResFormat("第%1行：", "DimMappingImportUtils_2", "epm-eb-formplugin", rowIndex + 1);
            String bizNumber = line[1];
            String extNumber = line[3];
            // An empty range cell defaults to "10".
            String range = StringUtils.isEmpty(line[5]) ? "10" : line[5];
            String memberNumber = line[6];
            if (StringUtils.isEmpty(bizNumber) || StringUtils.isEmpty(memberNumber)) {
                lineErrors.append(rowText).append(ResManager.loadKDString("业务资料编码和预算成员编码必录。", "DimMappingImportUtils_3", "epm-eb-formplugin")).append("\r\n");
                // Failed rows are skipped rather than ending the loop, so every bad row of the
                // file is reported in one message.
                continue;
            }
            DynamicObject biz = bizData.get(bizNumber);
            if (biz == null) {
                lineErrors.append(rowText).append(ResManager.loadResFormat("编码为%1的业务资料不存在。", "DimMappingImportUtils_4", "epm-eb-formplugin", bizNumber)).append("\r\n");
                continue;
            }
            DynamicObject bizExt = null;
            // With assist on but an empty assist cell, bizExt stays null and the key gets an empty
            // assist part.
            if (useAssist && StringUtils.isNotEmpty(extNumber)) {
                bizExt = bizDataExt.get(extNumber);
                if (bizExt == null) {
                    lineErrors.append(rowText).append(ResManager.loadResFormat("编码为%1的辅助业务资料不存在。", "DimMappingImportUtils_5", "epm-eb-formplugin", extNumber)).append("\r\n");
                    continue;
                }
            }
            // The member is looked up by number within the mapping's dimension in the model cache.
            Member member = cache.getMember(dimNumber, memberNumber);
            if (member == null) {
                lineErrors.append(rowText).append(ResManager.loadResFormat("编码为%1的预算成员不存在。", "DimMappingImportUtils_6", "epm-eb-formplugin", memberNumber)).append("\r\n");
                continue;
            }
            String bizId = String.valueOf(biz.getLong("id"));
            String bizExtId = bizExt == null ? null : String.valueOf(bizExt.getLong("id"));
            MemberMappingPojo pojo = new MemberMappingPojo();
            pojo.setIndex(rowIndex);
            pojo.setDimId(String.valueOf(member.getId()));
            pojo.setDimEntityType(dimNumber);
            pojo.setBussinessDataId(key(bizId, bizExtId));
            pojo.setBussinessDataEntityType(bizEntity);
            // An exact repeat is reported first; a row that passes that check but reuses a
            // business key already seen is reported as mapping to several members.
            if (!seen.add(pojo)) {
                lineErrors.append(rowText).append(ResManager.loadKDString("映射行在文件中重复。", "DimMappingImportUtils_7", "epm-eb-formplugin")).append("\r\n");
                continue;
            }
            if (!bizKeys.add(pojo.getBussinessDataId())) {
                lineErrors.append(rowText).append(ResManager.loadKDString("业务资料在文件中映射到多个预算成员。", "DimMappingImportUtils_10", "epm-eb-formplugin")).append("\r\n");
                continue;
            }
            // An existing entry keeps its fseq, status and business columns; only the range and
            // member columns change.
            Long entryId = existing.get(key(bizId, bizExtId));
            if (entryId != null) {
                updates.add(new Object[]{range, member.getId(), member.getNumber(), member.getName(), entryId});
            } else {
                // Values follow the insert column order: mapping id, new entry id, next seq,
                // status "1", business id, number and name, assist id, number and name, range,
                // member id, number and name.
                inserts.add(new Object[]{mappingId, DBServiceHelper.genGlobalLongId(), ++seq, "1",
                        bizId, biz.getString("number"), biz.getString("name"),
                        bizExtId, bizExt == null ? null : bizExt.getString("number"), bizExt == null ? null : bizExt.getString("name"),
                        range, member.getId(), member.getNumber(), member.getName()});
            }
        }
        if (lineErrors.length() > 0) {
            errorMsg.append(lineErrors);
            return false;
        }
        // All inserts and updates run in one transaction named per mapping; on any failure it is
        // marked for rollback, so the file is applied entirely or not at all.
        try (TXHandle tx = TX.required("eb/mapping/importfile-" + mappingId)) {
            try {
                for (Object[] params : inserts) {
                    DB.execute(EPM, "insert into t_eb_membermapping(fid, fentryid, fseq, fentrystatus, fbizmemberid, fbiznumber, fbizname, "
                            + "fbizmemberiextid, fbiznumberext, fbiznameext, frange, fdimmemberid, fdimmemnumber, fdimmemname) "
                            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params);
                }
                for (Object[] params : updates) {
                    DB.execute(EPM, "update t_eb_membermapping set frange = ?, fdimmemberid = ?, fdimmemnumber = ?, fdimmemname = ? where fentryid = ?", params);
                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error("dimmapping.import.error", e);
                errorMsg.append(ResManager.loadKDString("引入失败：", "DimMappingImportUtils_8", "epm-eb-formplugin")).append(e.getMessage());
                return false;
            }
        }
        // 体系的业务模型（及体系本身，0）的缓存需重新加载
        bussModelIds.add(0L);
        // Reached only after the write succeeded; each business model whose model field equals
        // modelId is added.
        for (DynamicObject bussModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            bussModelIds.add(bussModel.getLong("id"));
        }
        return true;
    }

    /** 读出文件的数据行：每行 [行号, 各列值...]，全空的行跳过；读不了时追加错误并返回 null */
    private List<String[]> readLines(TempFileCacheDownloadable.Content content, StringBuilder errorMsg) {
        List<String[]> lines = new ArrayList<>(16);
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = content.getInputStream(); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the title and is skipped; getLastRowNum is inclusive, and rows never
            // created in the sheet come back null.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                String[] line = new String[COLS.length + 1];
                line[0] = String.valueOf(i);
                boolean empty = true;
                for (int c = 0; c < COLS.length; c++) {
                    // DataFormatter returns the cell as displayed, so a numeric code 1001 comes
                    // through as "1001", not "1001.0"; text is trimmed before the blank-row test.
                    line[c + 1] = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
                    empty &= line[c + 1].isEmpty();
                }
                if (!empty) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            log.error("dimmapping.import.read.error", e);
            errorMsg.append(ResManager.loadKDString("文件读取失败，请上传xlsx格式的引入文件。", "DimMappingImportUtils_9", "epm-eb-formplugin"));
            return null;
        }
        return lines;
    }

    private static Map<String, DynamicObject> queryByNumber(String entity, Set<String> numbers) {
        Map<String, DynamicObject> result = new HashMap<>(numbers.size());
        // Removes the empty number from the caller's set, so blank cells never reach the query.
        numbers.remove("");
        if (numbers.isEmpty()) {
            return result;
        }
        for (DynamicObject obj : QueryServiceHelper.query(entity, "id, number, name", new QFilter[]{new QFilter("number", "in", numbers)})) {
            // Keyed by number; numbers with no record are absent from the map, and callers treat
            // that as not found.
            result.put(obj.getString("number"), obj);
        }
        return result;
    }

    private static String key(String bizId, String bizExtId) {
        // An empty or "0" assist id gives an empty suffix, so key("12", "0") and key("12", null)
        // are both "12@", and stored rows without assist data match file rows without it.
        return bizId + "@" + (StringUtils.isEmpty(bizExtId) || "0".equals(bizExtId) ? "" : bizExtId);
    }

    private static Long toLong(String value) {
        try {
            return StringUtils.isEmpty(value) ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
