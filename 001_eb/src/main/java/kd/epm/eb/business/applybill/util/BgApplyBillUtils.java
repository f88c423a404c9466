/*
 * Shared helpers for apply bills, reached through one eagerly built instance that holds no
 * per-call state. The helpers read dimension numbers from template columns, build row keys from
 * member ids, find the entry row that an imported row should merge into, and turn hidden template
 * dimensions and amount units into members and multipliers. queryOlapData and queryOlapData_new
 * both go through queryCells, which filters every dataset dimension by the caller's member sets
 * and reads only the money measure. The rest deletes member quote records, reads a template's
 * table settings, and opens the modal import form whose close callback reaches the calling plugin
 * as "importBase".
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateTableCfgService;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateTableCfgEntity;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 申报单的公共处理：维度列、行维度成员、单位换算、多维数据查询、导入界面与维度引用。
 */
public class BgApplyBillUtils {

    /** 多维库中金额的度量字段 */
    private static final String MEASURE_MONEY = "FMONEY";

    /**
     * Built when the class loads; since the class keeps no mutable fields, callers can share it
     * freely.
     */
    private static final BgApplyBillUtils INSTANCE = new BgApplyBillUtils();

    private BgApplyBillUtils() {
    }

    public static BgApplyBillUtils getInstance() {
        return INSTANCE;
    }

    /** 按维度顺序取成员编码组成的数据键（没有的维度为 null）。 */
    public MembersKey getMembersKey(Map<String, String> memberMap, String[] dimensionList) {
        // Slot i takes the member of dimensionList[i], so the key follows the caller's dimension
        // order; e.g. {Entity:E01, Account:A01} with [Account, Entity, Period] gives [A01, E01,
        // null].
        Object[] keys = new Object[dimensionList.length];
        for (int i = 0; i < dimensionList.length; i++) {
            keys[i] = memberMap.get(dimensionList[i]);
        }
        return new MembersKey(keys);
    }

    /** 维度列或关联维度列的维度编码；其它列为 null。 */
    public String getDimOrRelateDimNumber(BaseColumn column, IModelCacheHelper modelCacheHelper) {
        if (column instanceof DimensionColumn) {
            DimensionColumn dimColumn = (DimensionColumn) column;
            // A number already on the column wins; the cache is asked only when that number is
            // empty and a helper was given, so with a null helper the empty or null number is
            // returned as it stands.
            if (StringUtils.isNotEmpty(dimColumn.getDimNumber()) || modelCacheHelper == null) {
                return dimColumn.getDimNumber();
            }
            Dimension dimension = modelCacheHelper.getDimension(dimColumn.getDimensionId());
            return dimension == null ? null : dimension.getNumber();
        }
        // Relation columns carry no number of their own, so without a cache helper they resolve to
        // null.
        if (column instanceof RelationDimensionColumn && modelCacheHelper != null) {
            Dimension dimension = modelCacheHelper.getDimension(((RelationDimensionColumn) column).getDimensionId());
            return dimension == null ? null : dimension.getNumber();
        }
        return null;
    }

    /** 分录的维度列：列标识 -> 维度编码，按列顺序。 */
    public Map<String, String> getDimColumnNumbers(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper) {
        // LinkedHashMap keeps the entry column order; columns that resolve to a null or empty
        // number are left out.
        Map<String, String> dimColumns = new LinkedHashMap<>(16);
        if (templateConfig.getEntryColumns() == null) {
            return dimColumns;
        }
        for (BaseColumn column : templateConfig.getEntryColumns()) {
            String dimNumber = getDimOrRelateDimNumber(column, modelCacheHelper);
            if (StringUtils.isNotEmpty(dimNumber)) {
                dimColumns.put(column.getKey(), dimNumber);
            }
        }
        return dimColumns;
    }

    /** 行数组中各维度列的成员 id，以逗号连接（与明细行状态的键同形）。 */
    public String seletRowDimMembIds(Object[] rowVal, List<String> dimKeys, Map<String, Integer> columnIndex) {
        StringBuilder sb = new StringBuilder();
        for (String key : dimKeys) {
            Integer index = columnIndex.get(key);
            // A key with no column index appends the text "null"; e.g. keys [a, b], where a is at
            // index 2 holding 101 and b has no index, give "101,null".
            sb.append(index == null ? null : rowVal[index]).append(',');
        }
        // Drops the trailing comma; empty dimKeys give "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /** 导入行要并入的分录行：各维度列成员都相同的第一行，没有时为 -1。 */
    public int filterMemMapRow(DynamicObjectCollection entity, Map<String, Object> importData, List<String> dimKeys) {
        // The first fully matching row wins; with empty dimKeys, row 0 matches whenever the
        // collection is non-empty.
        for (int row = 0; row < entity.size(); row++) {
            DynamicObject rowObj = entity.get(row);
            boolean match = true;
            for (String dimKey : dimKeys) {
                DynamicObject member = rowObj.getDynamicObject(dimKey);
                Object importVal = importData.get(dimKey);
                Object memberId = member == null ? null : member.getPkValue();
                // Import values may be a loaded object or a bare id, and both sides are compared
                // as text, so a Long 5 and a String "5" match.
                if (importVal instanceof DynamicObject) {
                    importVal = ((DynamicObject) importVal).getPkValue();
                }
                // A missing member on either side counts as a mismatch, so rows with empty
                // dimension cells are never merged.
                if (memberId == null || importVal == null || !memberId.toString().equals(importVal.toString())) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return row;
            }
        }
        return -1;
    }

    /** 模板隐藏维度的成员：维度编码 -> 成员编码。 */
    public Map<String, String> getHideDimMembersFromTempConfig(IModelCacheHelper modelCacheHelper, EntryTemplateConfig templateConfig) {
        Map<String, String> hideMembers = new HashMap<>(16);
        Map<String, Long> hiddenDimMemMap = templateConfig.getHiddenDimMemMap();
        if (hiddenDimMemMap == null) {
            return hideMembers;
        }
        // Null ids and ids the cache cannot resolve are skipped without error.
        hiddenDimMemMap.forEach((dimNumber, memberId) -> {
            Member member = memberId == null ? null : modelCacheHelper.getMember(dimNumber, memberId);
            if (member != null) {
                hideMembers.put(dimNumber, member.getNumber());
            }
        });
        return hideMembers;
    }

    /** 模板金额单位的倍数（元为 1，千元为 1000 ...）；单位可为序号或名称，空为 1。 */
    public BigDecimal getUnitData(String unit) {
        if (StringUtils.isEmpty(unit)) {
            return BigDecimal.ONE;
        }
        DataUnitEnum unitEnum = null;
        for (DataUnitEnum value : DataUnitEnum.values()) {
            // A unit matches either the enum index written as text or the enum name in any letter
            // case; a unit that matches neither, and any constant outside the four cases below,
            // gives 1.
            if (unit.equals(String.valueOf(value.getIndex())) || unit.equalsIgnoreCase(value.name())) {
                unitEnum = value;
                break;
            }
        }
        if (unitEnum == null) {
            return BigDecimal.ONE;
        }
        switch (unitEnum) {
            case THOUSAND:
                return new BigDecimal(1000);
            case TENTHOUSAND:
                return new BigDecimal(10000);
            case MILLIONS:
                return new BigDecimal(1000000);
            case BILLIONS:
                return new BigDecimal(100000000);
            default:
                return BigDecimal.ONE;
        }
    }

    /** 按各维度的成员查询数据集的金额：数据键（按数据集维度顺序的成员编码）-> 金额。 */
    public Map<MembersKey, Object> queryOlapData(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                 Map<String, Set<String>> dimMembers) {
        Map<MembersKey, Object> result = new HashMap<>(16);
        for (IKDCell cell : queryCells(modelCacheHelper, modelId, datasetId, dimMembers)) {
            // The key is the cell's member numbers in the order the OLAP result returns them, and
            // a cell with no value is kept with a null amount.
            result.put(new MembersKey((Object[]) cell.getMeta().getNumber()),
                    cell.getValue() == null ? null : cell.getValue().getDecimal());
        }
        return result;
    }

    /**
     * 同 queryOlapData，返回单元格；并把有数据的行维度（rowDimKeys 的维度）成员记入 dataKeyList：第 i 组是前 i+1 个行维度成员以
     * "!" 相连的键（如 "E01"、"E01!A01"），供 existOlapData 逐层判断某行是否有数据。
     */
    public Map<MembersKey, IKDCell> queryOlapData_new(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                                      Map<String, Set<String>> dimMembers, List<Set<String>> dataKeyList,
                                                      List<String> rowDimKeys) {
        Map<MembersKey, IKDCell> result = new HashMap<>(16);
        // The dataset's dimension order locates each row dimension's number inside a cell's number
        // array.
        List<String> dims = Arrays.asList(modelCacheHelper.getDimensionNums(datasetId));
        for (IKDCell cell : queryCells(modelCacheHelper, modelId, datasetId, dimMembers)) {
            String[] numbers = cell.getMeta().getNumber();
            if (dataKeyList != null && rowDimKeys != null) {
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < rowDimKeys.size(); i++) {
                    // For a row dimension that is not in the dataset, the key still gets its "!"
                    // separator but an empty segment.
                    int index = dims.indexOf(rowDimKeys.get(i));
                    // E.g. rowDimKeys [Entity, Account] and a cell at E01/A01 add "E01" to set 0
                    // and "E01!A01" to set 1.
                    key.append(i == 0 ? "" : "!").append(index >= 0 ? numbers[index] : "");
                    // Sets are created lazily and reused, so a list the caller has already filled
                    // keeps its earlier keys.
                    if (dataKeyList.size() <= i) {
                        dataKeyList.add(new HashSet<>(16));
                    }
                    dataKeyList.get(i).add(key.toString());
                }
            }
            result.put(new MembersKey((Object[]) numbers), cell);
        }
        return result;
    }

    private List<IKDCell> queryCells(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                     Map<String, Set<String>> dimMembers) {
        String[] dims = modelCacheHelper.getDimensionNums(datasetId);
        SelectCommandInfo command = new SelectCommandInfo();
        for (String dim : dims) {
            Set<String> members = dimMembers.get(dim);
            // If any dataset dimension has no members, an empty list is returned without querying.
            if (members == null || members.isEmpty()) {
                return new ArrayList<>(0);
            }
            command.addFilter(dim, members.toArray(new String[0]));
        }
        command.addMeasures(MEASURE_MONEY);
        command.setDimensions(Arrays.asList(dims));
        List<IKDCell> cells = new OlapServiceCaller().query(KDOlapRequestUtils.of(modelId, datasetId, command, true));
        // A null result becomes an empty list, so callers can iterate without a check.
        return cells == null ? new ArrayList<>(0) : cells;
    }

    /** 删除单据的维度成员引用记录。 */
    public void deleteDimQuote(Set<Long> billIds) {
        // Null or empty input returns before the remote service is called.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Deletes the ApplyBill-type quote records of these ids through the "MemberQuoteService"
        // business service; the ids are passed as a list.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.ApplyBill.getType(), new ArrayList<>(billIds)});
    }

    /** 模板主分录的表信息：table（数据表名）、columns（表的列）；模板没有表设置时为空。 */
    public Map<String, Object> getMainEntityInfoByTemplate(Long templateId, String entryKey, IModelCacheHelper modelCacheHelper) {
        Map<String, Object> info = new HashMap<>(4);
        // A null template id or a template with no table settings gives an empty map, so callers
        // must check for the "table" key.
        ApplyTemplateTableCfgEntity tableCfg = templateId == null ? null
                : ApplyTemplateTableCfgService.getInstance().getTableCfgByTemplateId(templateId);
        if (tableCfg == null) {
            return info;
        }
        info.put("table", tableCfg.getTablename());
        info.put("columns", tableCfg.getColumnList());
        // "entryKey" is added only when it is given, so it can be absent even when the table is
        // present.
        if (entryKey != null) {
            info.put("entryKey", entryKey);
        }
        return info;
    }

    /**
     * 打开导入界面（formId），导入由 importPlugin 处理；关闭后回调 plugin 的 "importBase"。
     */
    public void showImportBasePage(IFormView view, IFormPlugin plugin, String caption, String importPlugin, String formId,
                                   Map<String, Object> customParams, long billId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            // The caller's map is copied, so later changes to it do not reach the form.
            showParameter.setCustomParams(new HashMap<>(customParams));
        }
        // These two keys are set after the caller's parameters, so they always hold the values
        // given here.
        showParameter.setCustomParam("importPlugin", importPlugin);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "importBase"));
        view.showForm(showParameter);
    }

    /** 打开申报单主分录的数据导入界面（可编辑列、各分录模板、单据编号、体系、报表方案）。 */
    public void openMainEntryImportPage(IFormPlugin plugin, IFormView view, Map<Long, List<String>> enableCols,
                                        Map<String, Long> templateIds, String billNumber, Long modelId, Long reportSchemeId) {
        Map<String, Object> customParams = new HashMap<>(8);
        // Both maps are copied and serialized to Base64 strings to pass as custom parameters, so
        // the import form has to deserialize them.
        customParams.put("enableCols", SerializationUtils.serializeToBase64(new HashMap<>(enableCols)));
        customParams.put("templateIds", SerializationUtils.serializeToBase64(new HashMap<>(templateIds)));
        customParams.put("billNumber", billNumber);
        customParams.put("model", modelId);
        customParams.put("reportSchemeId", reportSchemeId);
        // billId 0 because this import targets the main entry, not a saved bill.
        showImportBasePage(view, plugin, "申报单数据导入", "kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportPlugin",
                "eb_bgapplybill_import", customParams, 0L);
    }
}
