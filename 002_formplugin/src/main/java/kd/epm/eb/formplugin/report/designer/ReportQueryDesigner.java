package kd.epm.eb.formplugin.report.designer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * The report query designer: the user picks a model and a data set, and lays the data set's dimensions out on
 * row parts, column parts and the page, each dimension with the members it picked in its F7.
 * <p>
 * The layout lives in the page cache: "model" and "dataset" hold the ids; "allPoint" the dimensions (their F7 key
 * with position suffix, e.g. "ebf7_account_row", to its info: id, number, name, seq, entity, panel, sign); the row
 * and column parts their tab keys (e.g. "rowpart1"); each part the F7 keys of its dimensions (the dimension's key
 * and the part's tab key, e.g. "ebf7_account_row_rowpart1"); each F7 key its picked members (a JSON list of
 * {id, number, scope}; a page dimension a single member).
 */
public class ReportQueryDesigner extends AbstractFormPlugin implements IReportQueryDesigner, BeforeF7SelectListener {

    protected static final String CACHE_MODEL = "model";
    protected static final String CACHE_DATASET = "dataset";
    protected static final String CACHE_ALLPOINT = "allPoint";
    private static final String CACHE_CURNODE = "curNode";
    private static final String CACHE_ROWPARTS = "rowPartTabKeys";
    private static final String CACHE_COLPARTS = "colPartTabKeys";
    private static final String CACHE_PARTF7KEYS = "partF7Keys_";
    private static final String CACHE_VIEWID = "_viewid";
    private static final String ROWPART = "rowpart";
    private static final String COLPART = "colpart";

    public Long getModelId() {
        return IDUtils.toLong(getPageCache().get(CACHE_MODEL));
    }

    public Long getDataSetId() {
        return IDUtils.toLong(getPageCache().get(CACHE_DATASET));
    }

    /**
     * The cache entry that holds the tree node (data set) selected in the designer.
     */
    protected String getCurNodeCacheName() {
        return CACHE_CURNODE;
    }

    protected String getCache(String key) {
        return getPageCache().get(key);
    }

    /**
     * The dimensions laid out, by F7 key with position (row/col/page).
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, String>> getPointEntry() {
        String serial = getPageCache().get(CACHE_ALLPOINT);
        if (StringUtils.isEmpty(serial)) {
            return null;
        }
        return SerializationUtils.fromJsonString(serial, LinkedHashMap.class);
    }

    protected void cachePointEntry(Map<String, Map<String, String>> pointEntry) {
        getPageCache().put(CACHE_ALLPOINT, pointEntry == null ? null : SerializationUtils.toJsonString(pointEntry));
    }

    /**
     * Loads the dimensions of the selected data set: all of them go to the page, with one empty row part and one
     * empty column part.
     */
    protected void loadDatasetDimData() {
        Long modelId = getModelId();
        // A data set chosen in the tree takes precedence over the one the designer was opened
        // with.
        Long dataSetId = IDUtils.toLong(getPageCache().get(getCurNodeCacheName()));
        if (IDUtils.isNull(dataSetId)) {
            dataSetId = getDataSetId();
        }
        Map<String, Map<String, String>> pointEntry = new LinkedHashMap<>(16);
        Map<String, String> f7Map = ReportQueryDesignerHelper.getInstance().getAllF7Map(modelId, dataSetId, true);
        int seq = 0;
        for (Map.Entry<String, String> f7 : f7Map.entrySet()) {
            kd.epm.eb.common.cache.impl.Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(f7.getValue());
            if (dimension == null) {
                continue;
            }
            // Every dimension starts on the page, so its key carries "_page", e.g.
            // "ebf7_account_page".
            String key = f7.getKey() + "_page";
            Map<String, String> info = new LinkedHashMap<>(8);
            info.put("id", String.valueOf(dimension.getId()));
            info.put("number", dimension.getNumber());
            info.put("name", dimension.getName());
            info.put("sign", key);
            info.put("seq", String.valueOf(seq++));
            info.put("entity", dimension.getMemberModel());
            info.put("panel", "pagedimpanel1");
            pointEntry.put(key, info);
            // Drops any member picked earlier under this key, so a reloaded page dimension starts
            // with none.
            getPageCache().remove(key);
        }
        cachePointEntry(pointEntry);
        // With empty lists, this leaves one row part and one column part, both without dimensions.
        resetParts(new ArrayList<>(0), new ArrayList<>(0));
    }

    /**
     * Lays the designer out as a saved template has it: its row, column and page dimensions (row and column
     * dimensions in the first row and column part).
     */
    protected void loadPageInfoByTemplateModel(ITemplateModel templateModel) {
        if (templateModel == null) {
            return;
        }
        // Uses the data set the template was saved with when it has base info, otherwise the
        // designer's own.
        Long bizModelId = templateModel.getTemplateBaseInfo() == null ? getDataSetId() : templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Map<String, String>> pointEntry = ReportQueryDesignerHelper.getInstance().getPointEntryFromTemplateModel(templateModel, bizModelId);
        cachePointEntry(pointEntry);
        List<String> rowKeys = new ArrayList<>(16);
        List<String> colKeys = new ArrayList<>(16);
        // Only "_row" and "_col" keys go into parts; page keys stay in the layout alone.
        for (String key : pointEntry.keySet()) {
            if (key.endsWith("_row")) {
                rowKeys.add(key);
            } else if (key.endsWith("_col")) {
                colKeys.add(key);
            }
        }
        resetParts(rowKeys, colKeys);
    }

    private void resetParts(List<String> rowDimKeys, List<String> colDimKeys) {
        // Handles the row side first, then the column side, in the same way.
        for (boolean isRow : new boolean[]{true, false}) {
            List<String> old = getRowColPartTabKeys(isRow);
            if (old != null) {
                for (String tabKey : old) {
                    // Every old part's member caches and key list go, because one new part
                    // replaces them all.
                    clearCurPartCache(tabKey);
                }
            }
            // The single part of each side is always "rowpart1" or "colpart1".
            String tabKey = (isRow ? ROWPART : COLPART) + 1;
            List<String> tabKeys = new ArrayList<>(1);
            tabKeys.add(tabKey);
            cachePartTabKeys(isRow, tabKeys);
            List<String> f7Keys = new ArrayList<>(16);
            for (String dimKey : isRow ? rowDimKeys : colDimKeys) {
                String f7Key = dimKey + "_" + tabKey;
                f7Keys.add(f7Key);
                // Members already cached under this key are kept; an empty string marks a
                // dimension with no members picked yet.
                if (getPageCache().get(f7Key) == null) {
                    getPageCache().put(f7Key, "");
                }
            }
            cacheCurPartF7Keys(tabKey, f7Keys);
        }
    }

    /**
     * A query scheme was loaded: whether its layout is a web template (then the designer takes it).
     */
    protected boolean isWebScheme(DynamicObject querySchemeDy) {
        // Every scheme counts as a web scheme here.
        return true;
    }

    /**
     * Loads a saved query scheme (its "templatemodel") into the designer when it is a web scheme.
     */
    public void loadQueryScheme(DynamicObject querySchemeDy) {
        if (querySchemeDy != null && isWebScheme(querySchemeDy)) {
            loadPageInfoByTemplateModel(TemplateModelJSONUtil.parseITemplateModel(querySchemeDy.getString("templatemodel")));
        }
    }

    /**
     * A new row or column part's tab is added on the form.
     */
    protected void toAddNewTab() {
        getView().updateView();
    }

    /**
     * The view of the dimension the F7 picks from, as chosen in the designer (0 for the dimension itself).
     */
    protected Long getDimViewId(String f7Name, String dimNumber, Long dataSetId) {
        return IDUtils.toLong(getPageCache().get(f7Name + CACHE_VIEWID));
    }

    protected String getBeforeF7Key(BeforeF7SelectEvent e) {
        return e.getProperty() == null ? null : e.getProperty().getName();
    }

    /**
     * The dimension F7 lists the members of its dimension in this model (of the chosen view when there is one).
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String f7Key = getBeforeF7Key(e);
        if (StringUtils.isEmpty(f7Key)) {
            return;
        }
        Map<String, String> f7Map = ReportQueryDesignerHelper.getInstance().getAllF7Map(getModelId(), getDataSetId(), true);
        // Part F7 names add "_row_<tab>" or "_col_<tab>" to the dimension's key, so when the name
        // is not a key itself, it is matched by prefix.
        String dimNumber = f7Map.get(f7Key);
        if (dimNumber == null) {
            for (Map.Entry<String, String> f7 : f7Map.entrySet()) {
                if (f7Key.startsWith(f7.getKey() + "_row_") || f7Key.startsWith(f7.getKey() + "_col_")) {
                    dimNumber = f7.getValue();
                    break;
                }
            }
        }
        // Not a dimension F7: the list is shown without these filters.
        if (dimNumber == null) {
            return;
        }
        kd.epm.eb.common.cache.impl.Dimension dimension = ModelCacheContext.getOrCreate(getModelId()).getDimension(dimNumber);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("model", "=", getModelId()));
        // A dimension missing from the model cache leaves only the model filter.
        if (dimension != null) {
            filters.add(new QFilter("dimension", "=", dimension.getId()));
        }
        Long viewId = getDimViewId(f7Key, dimNumber, getDataSetId());
        // A view narrows the members only when a non-null view id is cached for this F7.
        if (IDUtils.isNotNull(viewId)) {
            filters.add(new QFilter("view", "=", viewId));
        }
        FormShowParameter parameter = e.getFormShowParameter();
        // The filters are set only when the F7 opens a list.
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).setListFilterParameter(new ListFilterParameter(filters, "number"));
        }
    }

    @Override
    public void cachePartTabKeys(boolean isRowPart, List<String> tabKeys) {
        getPageCache().put(isRowPart ? CACHE_ROWPARTS : CACHE_COLPARTS, SerializationUtils.toJsonString(tabKeys));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getRowColPartTabKeys(boolean isRowPart) {
        String serial = getPageCache().get(isRowPart ? CACHE_ROWPARTS : CACHE_COLPARTS);
        // Null when nothing is cached, unlike getCurPartF7Keys, so callers must check for null.
        return StringUtils.isEmpty(serial) ? null : SerializationUtils.fromJsonString(serial, List.class);
    }

    @Override
    public void cacheCurPartF7Keys(String rowColTabKey, List<String> f7Keys) {
        getPageCache().put(CACHE_PARTF7KEYS + rowColTabKey, SerializationUtils.toJsonString(f7Keys));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getCurPartF7Keys(String rowColTabKey) {
        String serial = getPageCache().get(CACHE_PARTF7KEYS + rowColTabKey);
        // An empty list when nothing is cached, so callers can iterate and add without a null
        // check.
        return StringUtils.isEmpty(serial) ? new ArrayList<>(0) : SerializationUtils.fromJsonString(serial, List.class);
    }

    /**
     * A dimension left the parts (for the page): its F7 is taken out of every part.
     */
    @Override
    public void updateRowColPartAfterMoveOut(String f7Key) {
        for (boolean isRow : new boolean[]{true, false}) {
            List<String> tabKeys = getRowColPartTabKeys(isRow);
            if (tabKeys == null) {
                continue;
            }
            for (String tabKey : tabKeys) {
                List<String> f7Keys = getCurPartF7Keys(tabKey);
                // The member cache is removed only for parts that actually held the dimension.
                if (f7Keys.remove(f7Key + "_" + tabKey)) {
                    getPageCache().remove(f7Key + "_" + tabKey);
                    cacheCurPartF7Keys(tabKey, f7Keys);
                }
            }
        }
    }

    /**
     * A dimension came into the parts: every part of its side gets an F7 for it, with no members yet.
     */
    @Override
    public void updateRowColPartAfterMoveIn(String f7Key) {
        // Anything not ending in "_row" goes to the column side.
        boolean isRow = f7Key.endsWith("_row");
        List<String> tabKeys = getRowColPartTabKeys(isRow);
        if (tabKeys == null) {
            return;
        }
        for (String tabKey : tabKeys) {
            List<String> f7Keys = getCurPartF7Keys(tabKey);
            String partF7Key = f7Key + "_" + tabKey;
            // An F7 the part already has is skipped, so its picked members survive.
            if (!f7Keys.contains(partF7Key)) {
                f7Keys.add(partF7Key);
                getPageCache().put(partF7Key, "");
                cacheCurPartF7Keys(tabKey, f7Keys);
            }
        }
    }

    /**
     * A new part has the dimensions of the side's first part, with no members picked.
     */
    @Override
    public void updateRowColPartAfterAddPart(boolean isRowPart, String rowColTabKey, String pageIndex) {
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        List<String> f7Keys = new ArrayList<>(16);
        if (tabKeys != null && !tabKeys.isEmpty()) {
            String first = tabKeys.get(0);
            for (String f7Key : getCurPartF7Keys(first)) {
                // Swaps the first part's tab key for the new one, e.g. "ebf7_account_row_rowpart1"
                // becomes "ebf7_account_row_rowpart2".
                String partF7Key = f7Key.substring(0, f7Key.length() - first.length()) + rowColTabKey;
                f7Keys.add(partF7Key);
                getPageCache().put(partF7Key, "");
            }
        }
        cacheCurPartF7Keys(rowColTabKey, f7Keys);
    }

    @Override
    public void addRowColPart(boolean isRowPart) {
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        if (tabKeys == null) {
            tabKeys = new ArrayList<>(1);
        }
        // Nothing is added once the side has reached its maximum number of parts.
        if (tabKeys.size() >= getPartMaxSize()) {
            return;
        }
        // Tries size + 1 first. After a deletion the name may be taken: with "rowpart1" and
        // "rowpart3", "rowpart3" is tried, then "rowpart4" is used.
        int index = tabKeys.size() + 1;
        String tabKey = (isRowPart ? ROWPART : COLPART) + index;
        while (tabKeys.contains(tabKey)) {
            tabKey = (isRowPart ? ROWPART : COLPART) + (++index);
        }
        // Runs before the new tab key is cached, so the copy reads the side's existing parts only.
        updateRowColPartAfterAddPart(isRowPart, tabKey, String.valueOf(index));
        tabKeys.add(tabKey);
        cachePartTabKeys(isRowPart, tabKeys);
        toAddNewTab();
    }

    @Override
    public void delRowColPart(boolean isRowPart, String curPartTabKey) {
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        // Leaves at least the minimum number of parts; a tab key the side doesn't have changes
        // nothing.
        if (tabKeys == null || tabKeys.size() <= getPartMinSize() || !tabKeys.remove(curPartTabKey)) {
            return;
        }
        clearCurPartCache(curPartTabKey);
        cachePartTabKeys(isRowPart, tabKeys);
    }

    @Override
    public void switchRowColPart(String newRowColTabKey) {
        // The side is told by the tab key's prefix.
        getPageCache().put(newRowColTabKey.startsWith(ROWPART) ? "curRowPart" : "curColPart", newRowColTabKey);
    }

    @Override
    public String getCurPartF7Key(String partKey, String tabKey) {
        return partKey + "_" + tabKey;
    }

    @Override
    public String getCurRowColTabKey(boolean isRowPart) {
        String cur = getPageCache().get(isRowPart ? "curRowPart" : "curColPart");
        if (StringUtils.isNotEmpty(cur)) {
            return cur;
        }
        List<String> tabKeys = getRowColPartTabKeys(isRowPart);
        // Falls back to the side's first part when none was switched to; null when the side has no
        // parts.
        return tabKeys == null || tabKeys.isEmpty() ? null : tabKeys.get(0);
    }

    @Override
    public void clearCurPartCache(String tagKey) {
        for (String f7Key : getCurPartF7Keys(tagKey)) {
            getPageCache().remove(f7Key);
        }
        getPageCache().remove(CACHE_PARTF7KEYS + tagKey);
    }

    /**
     * The key that keeps two users from editing one query at the same time.
     */
    public String getMutexKey() {
        // An id missing from the cache appears as "null" in the key.
        return "eb_reportquery_" + getModelId() + "_" + getDataSetId();
    }
}
