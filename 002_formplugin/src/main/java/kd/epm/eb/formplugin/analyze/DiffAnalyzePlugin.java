/*
 * Backs the difference analysis page as its menu-action implementation. It turns the columns entry
 * and the page pickers into a DiffAnalyzeScheme, and supplies the model, dataset, dimensions and
 * member permissions the actions need. The spread manager and selector survive between requests as
 * Base64 strings in the page cache. getSpreadManager restores the manager only when the field is
 * empty, then sets the model cache helper and member permission on it again from the page's
 * current model and dataset. Changes to the manager reach the cache only when cacheSpreadManager
 * runs. getSchemeConfig stores each data column's members as a JSON map, and refreshMetas then
 * fills in the dimensions a column leaves open from the page pickers.
 */
package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.olap.impl.metadata.DataRow;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * eb-差异分析: the difference analysis page. Its columns entry ("entryentity") holds the scheme's columns (col_type,
 * col_name, col_expr, col_fm, col_periodoffset and a member picker "col_&lt;dimension&gt;" per dimension); the page
 * pickers ("ebf7_&lt;dimension&gt;", multiple "ebf7_multi_&lt;dimension&gt;") give the members of the other dimensions.
 * Its state between requests is kept in the page cache.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements DiffAnalyzeMenuActions {

    private static final String SPREAD_KEY = "spreadap";
    /**
     * Holds the Base64-serialized spread manager and is written only by cacheSpreadManager.
     */
    private static final String CACHE_SPREAD_MANAGER = "diffSpreadManager";
    private static final String CACHE_SPREAD_SELECTOR = "diffSpreadSelector";
    /**
     * Read by getEntryDimensionViews as a JSON map of names to view ids.
     */
    private static final String CACHE_ENTRY_DIM_VIEWS = "entryDimensionViews";
    /**
     * Written by displayDimInfoOnStatusBar with the selected cell's row and column members.
     */
    private static final String CACHE_STATUS_BAR = "statusBarDimInfo";
    private static final String ENTRY = "entryentity";
    private static final String COL_PREFIX = "col_";
    private static final String F7_PREFIX = "ebf7_";
    private static final String F7_MULTI_PREFIX = "ebf7_multi_";

    /**
     * Null until getSpreadManager restores it from the cache or setSpreadManager sets it; after
     * that, later calls in the same request reuse it.
     */
    private IDiffAnalyzeSpreadManager spreadManager;
    private SpreadContainer spreadContainer;

    /**
     * The member pickers of the columns entry, one per preset dimension: "col_" and the dimension number in lower case.
     */
    public static List<String> getF7KeysCard() {
        // Only the preset dimensions of SysDimensionEnum give keys, each lower-cased, so a
        // dimension numbered "Entity" gives "col_entity".
        List<String> keys = new ArrayList<>(SysDimensionEnum.values().length);
        for (SysDimensionEnum dim : SysDimensionEnum.values()) {
            keys.add(COL_PREFIX + dim.getNumber().toLowerCase());
        }
        return keys;
    }

    @Override
    public IFormView getView() {
        return super.getView();
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    public SpreadContainer getspreadContainer() {
        if (spreadContainer == null) {
            // Created on first use and kept in the field for later calls on this plugin instance.
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        String str = getCache(CACHE_SPREAD_SELECTOR);
        // A missing or empty cache entry gives a null selector rather than an error.
        return StringUtils.isEmpty(str) ? null : SerializationUtils.deSerializeFromBase64(str);
    }

    public void setSpreadSelector(SpreadSelector selector) {
        // Passing null writes null to the cache entry.
        setCache(CACHE_SPREAD_SELECTOR, selector == null ? null : SerializationUtils.serializeToBase64(selector));
    }

    @Override
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // The cache is read only when the field is empty, so a manager already held or set in
            // this request is not replaced by the cached copy.
            String str = getCache(CACHE_SPREAD_MANAGER);
            if (StringUtils.isNotEmpty(str)) {
                spreadManager = SerializationUtils.deSerializeFromBase64(str);
                // Both are rebuilt from the current model; when no model is chosen, both are set
                // to null.
                spreadManager.setModelCacheHelper(getModelCacheHelper());
                spreadManager.setMemberPerm(getMemberPerm());
            }
        }
        return spreadManager;
    }

    /**
     * Only sets the field; the cache keeps its old copy until cacheSpreadManager is called.
     */
    public void setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        // With no manager held, the cached copy is left as it is.
        if (spreadManager != null) {
            setCache(CACHE_SPREAD_MANAGER, SerializationUtils.serializeToBase64(spreadManager));
        }
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        DiffAnalyzeScheme scheme = new DiffAnalyzeScheme();
        // The scheme id and configjson are set only when a scheme is picked.
        DynamicObject analyzescheme = (DynamicObject) getModel().getValue("analyzescheme");
        if (analyzescheme != null) {
            scheme.setId(analyzescheme.getLong("id"));
            scheme.setConfigJson(analyzescheme.getString("configjson"));
        }
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> columns = new ArrayList<>(16);
        for (DynamicObject col : getModel().getEntryEntity(ENTRY)) {
            DataRow dataRow = new DataRow();
            // The entry row id becomes the column index, and getColIndexNameMap keys column names
            // by the same id, so the two line up.
            dataRow.setIndex(col.getString("id"));
            // Only col_type equal to CUSTOM uses col_expr; any other type becomes a data column
            // whose expression is its member map as JSON, for example {"Account":"A1"} when only
            // the Account picker holds A1.
            if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
                dataRow.setDataRowType(DataRowEnum.CUSTOM);
                dataRow.setExpression(col.getString("col_expr"));
            } else {
                dataRow.setDataRowType(DataRowEnum.DATA);
                dataRow.setExpression(SerializationUtils.toJsonString(getColumnMembers(col)));
            }
            columns.add(new DiffAnalyzeScheme.DiffAnalyzeColumn(col.getString("col_name"), col.getString("col_fm"), dataRow));
        }
        scheme.setAnalyzeColumns(columns);
        return scheme;
    }

    /**
     * A data column's members: dimension number to member number, as its pickers hold them.
     */
    private Map<String, String> getColumnMembers(DynamicObject col) {
        Map<String, String> members = new LinkedHashMap<>(16);
        Map<String, String> dimCtrlKeyMap = getDimCtrlKeyMap();
        for (String key : getF7KeysCard()) {
            // Strips "col_" to get the lower-cased dimension number and maps it back to the
            // dataset's spelling, so "col_account" becomes "account" and then "Account". A picker
            // whose dimension is not in the dataset, or a key that is not a property of the entry
            // row, is skipped.
            String dimNumber = dimCtrlKeyMap.get(key.substring(COL_PREFIX.length()));
            if (dimNumber == null || !col.getDataEntityType().getProperties().containsKey(key)) {
                continue;
            }
            DynamicObject member = col.getDynamicObject(key);
            // An empty picker adds nothing, which leaves that dimension open for refreshMetas to
            // fill.
            if (member != null && member.getString("number") != null) {
                members.put(dimNumber, member.getString("number"));
            }
        }
        return members;
    }

    @Override
    public DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme) {
        if (scheme == null || scheme.getAnalyzeColumns() == null) {
            return scheme;
        }
        // The dimensions a data column leaves open take the page's member.
        Map<String, String> pageMembers = new HashMap<>(16);
        // getF7KeyDimMap maps dimension number to page picker key, so the picker's member number
        // is stored under its dimension.
        for (Map.Entry<String, String> entry : getF7KeyDimMap().entrySet()) {
            Object value = getModel().getValue(entry.getValue());
            if (value instanceof DynamicObject) {
                pageMembers.put(entry.getKey(), ((DynamicObject) value).getString("number"));
            }
        }
        for (DiffAnalyzeScheme.DiffAnalyzeColumn column : scheme.getAnalyzeColumns()) {
            // Custom columns, and columns whose data row is not a DataRow, keep their expressions
            // unchanged.
            if (!(column.getDataRow() instanceof DataRow) || column.getDataRow().getDataRowType() != DataRowEnum.DATA) {
                continue;
            }
            DataRow dataRow = (DataRow) column.getDataRow();
            Map<String, String> members = new LinkedHashMap<>(16);
            if (StringUtils.isNotEmpty(dataRow.getExpression())) {
                Map<String, String> own = SerializationUtils.fromJsonString(dataRow.getExpression(), Map.class);
                if (own != null) {
                    members.putAll(own);
                }
            }
            for (Map.Entry<String, String> entry : pageMembers.entrySet()) {
                // putIfAbsent lets a column's own member win. A column {"Account":"A1"} with page
                // members Account A2 and Entity E1 becomes {"Account":"A1","Entity":"E1"}.
                members.putIfAbsent(entry.getKey(), entry.getValue());
            }
            dataRow.setExpression(SerializationUtils.toJsonString(members));
        }
        return scheme;
    }

    @Override
    public boolean canRefreshCellData(DiffAnalyzeScheme scheme) {
        // Shows a tip and returns false instead of throwing, so the caller just skips the refresh.
        if (scheme == null || scheme.getAnalyzeColumns() == null || scheme.getAnalyzeColumns().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先设置分析列。", "DiffAnalyzePlugin_8", "epm-eb-formplugin"));
            return false;
        }
        if (getModelId() == null || getDatasetId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系和数据集。", "DiffAnalyzePlugin_9", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Long getModelId() {
        return getRefId("model");
    }

    @Override
    public Long getDatasetId() {
        return getRefId("dataset");
    }

    private Long getRefId(String key) {
        Object value = getModel().getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // A reference value gives its id; any other non-null value is parsed from its text, and
        // Long.valueOf throws NumberFormatException if that text is not a whole number.
        return value == null ? null : Long.valueOf(value.toString());
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        Long modelId = getModelId();
        // Returns null when no model is chosen, so callers must handle a null helper.
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        Long modelId = getModelId();
        if (modelId == null) {
            return null;
        }
        // The business model id comes from the dataset's businessmodel; it is passed as null when
        // the dataset value is not a reference object.
        Object busModel = getModel().getValue("dataset") instanceof DynamicObject
                ? ((DynamicObject) getModel().getValue("dataset")).get("businessmodel.id") : null;
        return MemberPermCacheServiceHelper.build(null, modelId, busModel == null ? null : Long.valueOf(busModel.toString()), null);
    }

    @Override
    public List<Dimension> getAllDimension() {
        IModelCacheHelper helper = getModelCacheHelper();
        Long datasetId = getDatasetId();
        if (helper == null || datasetId == null) {
            // Without a model or dataset, the list is empty, so the three map builders below
            // return empty maps and setMultiSelectMembers does nothing.
            return Collections.emptyList();
        }
        return helper.getDimensionList(datasetId);
    }

    @Override
    public Set<String> getSchemeDims() {
        Set<String> dims = new LinkedHashSet<>(16);
        DynamicObjectCollection cols = getModel().getEntryEntity(ENTRY);
        for (DynamicObject col : cols) {
            if (DataRowEnum.DATA.getIndex() == col.getInt("col_type")) {
                // Only data columns contribute. The linked set keeps the order dimensions are
                // first seen and drops repeats across columns.
                dims.addAll(getColumnMembers(col).keySet());
            }
        }
        return dims;
    }

    @Override
    public Map<String, String> getF7KeyDimMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getAllDimension()) {
            // For example, dimension "Account" maps to picker "ebf7_account".
            map.put(dimension.getNumber(), F7_PREFIX + dimension.getNumber().toLowerCase());
        }
        return map;
    }

    @Override
    public Map<String, String> getF7KeyDimMapMulti() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getAllDimension()) {
            map.put(dimension.getNumber(), F7_MULTI_PREFIX + dimension.getNumber().toLowerCase());
        }
        return map;
    }

    @Override
    public Map<String, String> getDimCtrlKeyMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (Dimension dimension : getAllDimension()) {
            map.put(dimension.getNumber().toLowerCase(), dimension.getNumber());
        }
        return map;
    }

    @Override
    public Map<String, Long> getEntryDimensionViews() {
        String str = getCache(CACHE_ENTRY_DIM_VIEWS);
        Map<String, Long> views = new HashMap<>(16);
        if (StringUtils.isNotEmpty(str)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(str, Map.class);
            if (map != null) {
                // Each value is rebuilt from its text into a Long, whatever number type the JSON
                // parser returned; null values stay null.
                map.forEach((k, v) -> views.put(k, v == null ? null : Long.valueOf(v.toString())));
            }
        }
        return views;
    }

    @Override
    public Map<String, String> getColIndexNameMap() {
        Map<String, String> map = new LinkedHashMap<>(16);
        for (DynamicObject col : getModel().getEntryEntity(ENTRY)) {
            map.put(col.getString("id"), col.getString("col_name"));
        }
        return map;
    }

    @Override
    public void setMultiSelectMembers(String dimNumber, List<Member> members) {
        String key = getF7KeyDimMapMulti().get(dimNumber);
        // A dimension that is not in the dataset has no multi picker, so the call is ignored.
        if (key == null) {
            return;
        }
        List<Object> ids = new ArrayList<>(members == null ? 0 : members.size());
        if (members != null) {
            for (Member member : members) {
                ids.add(member.getId());
            }
        }
        // A null member list sets an empty array, which leaves the multi picker with no selection.
        getModel().setValue(key, ids.toArray());
    }

    @Override
    public void displayDimInfoOnStatusBar(SpreadSelector selector) {
        IDiffAnalyzeSpreadManager manager = getSpreadManager();
        StringBuilder info = new StringBuilder();
        if (manager != null && selector != null) {
            int row = selector.getStartRow();
            int col = selector.getStartCol();
            // A start row outside the row list, or a null row entry, adds nothing to the text.
            if (manager.getRowCellDimMembers() != null && row >= 0 && row < manager.getRowCellDimMembers().size()
                    && manager.getRowCellDimMembers().get(row) != null) {
                info.append(manager.getRowCellDimMembers().get(row));
            }
            if (manager.getColCellDimMembers() != null && col >= 0 && col < manager.getColCellDimMembers().size()
                    && manager.getColCellDimMembers().get(col) != null) {
                // The "; " separator is added only when a row part came first; if both parts are
                // missing, an empty string is cached.
                info.append(info.length() > 0 ? "; " : "").append(manager.getColCellDimMembers().get(col));
            }
        }
        // Written even when empty, so text from an earlier selection is replaced.
        setCache(CACHE_STATUS_BAR, info.toString());
    }

    @Override
    public void updateDrillDownLevel(boolean increaseLevel) {
        String level = getCache(DRILL_DOWN_LEVEL);
        // A missing level counts as 0.
        int value = StringUtils.isEmpty(level) ? 0 : Integer.parseInt(level);
        // Decreasing never goes below 0: from 0, a decrease stays 0, while 2 with an increase
        // becomes 3.
        value = increaseLevel ? value + 1 : Math.max(0, value - 1);
        setCache(DRILL_DOWN_LEVEL, String.valueOf(value));
    }
}
