package kd.epm.eb.spread.adaptor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Reads the data of a report's cells from the cube and puts it in the report's sheet and spread: the cube is
 * queried with the members the report lays out (by dimension), and each value cell takes the value of its member
 * combination (page, view point, area, row and column members), shown in the template's data unit.
 */
public class OlapQuerySync {

    private static final Log log = LogFactory.getLog(OlapQuerySync.class);

    private final ITemplateModel templateModel;
    private final IEbSpreadManager ebSpreadManager;
    private final ISpreadContainer spreadContainer;
    private final IModelCacheHelper modelCacheHelper;
    private String pageId;
    private ViewArea viewArea;
    private Set<Integer> refreshedRows;
    private Map<String, Set<CellDimMember>> alldimensionWithMembers;
    private Long rptEntityId;
    private Long processId;
    private String processType;
    private Set<Long> bizRules;
    private boolean isRuleExecution;
    private String currentOrgLongNumber;
    private boolean export;
    private boolean syncSuccessed;
    /**
     * The dimensions the last query keyed its values by, in the dataset's order.
     */
    private List<String> keyDims = new ArrayList<>(0);

    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer,
            IModelCacheHelper modelCacheHelper) {
        this.templateModel = templateModel;
        this.ebSpreadManager = ebSpreadManager;
        this.spreadContainer = spreadContainer;
        this.modelCacheHelper = modelCacheHelper;
    }

    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer, String pageId,
            ViewArea viewArea, Set<Integer> refreshedRows, Map<String, Set<CellDimMember>> alldimensionWithMembers,
            IModelCacheHelper modelCacheHelper) {
        this(templateModel, ebSpreadManager, spreadContainer, modelCacheHelper);
        this.pageId = pageId;
        this.viewArea = viewArea;
        this.refreshedRows = refreshedRows;
        this.alldimensionWithMembers = alldimensionWithMembers;
    }

    public void setRptEntityId(Long rptEntityId) {
        this.rptEntityId = rptEntityId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public void setBizRules(Set<Long> bizRules) {
        this.bizRules = bizRules;
    }

    public void setIsRuleExecution(boolean isRuleExecution) {
        this.isRuleExecution = isRuleExecution;
    }

    /**
     * The long number of the entity the report is filled for: float members of the entity dimension are kept to
     * it and the entities below it.
     */
    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        this.currentOrgLongNumber = currentOrgLongNumber;
    }

    /**
     * Whether the query fills a report being exported (no spread to send the values to).
     */
    public void setExport(boolean export) {
        this.export = export;
    }

    public boolean isSyncSuccessed() {
        return syncSuccessed;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    // ---------------------------------------------------------------- dynamic report

    /**
     * Queries the cells of the view area and sends their values to the spread.
     */
    public void refreshCellData(boolean isSave) {
        // onlyQueryData must run first: it sets keyDims, and fillCells builds its keys from them.
        Map<MembersKey, Object> datas = onlyQueryData(new Counter(), isSave);
        sendCells(fillCells(datas, new Counter()));
    }

    /**
     * Sends the cells' values to the spread, each as {@link #getPacageCellMap(ECell)} packs it.
     */
    private void sendCells(List<ECell> cells) {
        // In an export, or with no container, the values are still set in the sheet cells; they
        // are just not posted.
        if (cells.isEmpty() || spreadContainer == null || export) {
            return;
        }
        List<Map<String, Object>> cellMaps = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            cellMaps.add(getPacageCellMap(cell));
        }
        spreadContainer.updateCellValue(cellMaps);
    }

    /**
     * A cell as the spread takes its value: row, column, value.
     */
    protected Map<String, Object> getPacageCellMap(ECell cell) {
        Map<String, Object> cellMap = new LinkedHashMap<>(4);
        cellMap.put("r", cell.getRow());
        cellMap.put("c", cell.getCol());
        cellMap.put("v", cell.getValue());
        return cellMap;
    }

    /**
     * Queries the cells of the view area in the background and keeps the values in the sheet only (the page
     * takes them from there later).
     */
    public void runSync(String pageId) {
        this.pageId = pageId;
        // Only a RuntimeException is caught. Any other throwable leaves syncSuccessed as it was.
        try {
            fillCells(onlyQueryData(new Counter(), false), new Counter());
            syncSuccessed = true;
        } catch (RuntimeException e) {
            log.error("report data query of page " + pageId + " failed", e);
            syncSuccessed = false;
        }
    }

    // ---------------------------------------------------------------- fixed report

    /**
     * Puts the queried values in the value cells of the areas (within the view area) and sends them to the
     * spread; the counter takes the number of cells filled.
     */
    public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter) {
        // The keys of datas must follow keyDims as set by the last onlyQueryData on this instance.
        // Before any query, keyDims is empty and nothing is filled.
        sendCells(fillCells(datas, counter));
    }

    // ---------------------------------------------------------------- query

    /**
     * Queries the cube for the members the report lays out (those given, else all of the spread manager's),
     * with the view point members of the template, and keys each value by its members; where the report names
     * no member of a dimension of the dataset, the values of all its members are added up. The counter takes
     * the number of values read.
     */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean isSave) {
        Map<MembersKey, Object> result = new HashMap<>(64);
        Long modelId = templateModel == null ? null : templateModel.getModelId();
        Long datasetId = templateModel == null || templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getDatasetID();
        // Without a model there is no query. The map comes back empty and keyDims keeps its last
        // value.
        if (modelId == null || modelCacheHelper == null) {
            return result;
        }
        Map<String, Set<String>> memberInfo = queryMembers();
        // A template with a dataset queries only that dataset's dimensions; otherwise all of the
        // model's.
        String[] dims = datasetId == null ? modelCacheHelper.getDimensionNums() : modelCacheHelper.getDimensionNums(datasetId);
        keyDims = new ArrayList<>(dims.length);
        // A dimension with no member asked for is left out of the key, so values differing only
        // there merge. With Entity and Account asked and Period not, (E1, A1, P1) = 5 and (E1, A1,
        // P2) = 7 both key to {E1, A1} and add to 12.
        for (String dim : dims) {
            if (memberInfo.get(dim) != null && !memberInfo.get(dim).isEmpty()) {
                keyDims.add(dim);
            }
        }
        if (keyDims.isEmpty()) {
            return result;
        }
        QueryRequest request = new QueryRequest(modelId, datasetId, ebSpreadManager.getDimemsionViews(), memberInfo, Arrays.asList(dims));
        for (BGCell cell : OlapCommService.getInstance().queryList(request)) {
            Object[] key = new Object[keyDims.size()];
            for (int i = 0; i < key.length; i++) {
                key[i] = cell.getMemberMap().get(keyDims.get(i));
            }
            result.merge(new MembersKey(key), cell.getValue(), OlapQuerySync::add);
        }
        // This counts distinct keys after merging, not the raw cells the cube returned.
        counter.add(result.size());
        return result;
    }

    /**
     * Two numbers are added exactly through their decimal text, e.g. 0.1 + 0.2 = 0.3. Otherwise
     * the later non-null value wins, and a null keeps the earlier one.
     */
    private static Object add(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return b == null ? a : b;
    }

    /**
     * Dimension number to the member numbers to query: the given ones (else the spread manager's), with the view
     * point and hidden members of the template and the view point members of the areas.
     */
    private Map<String, Set<String>> queryMembers() {
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(16);
        // Given members replace the spread manager's entirely. They are not combined with them.
        if (alldimensionWithMembers != null) {
            for (Map.Entry<String, Set<CellDimMember>> entry : alldimensionWithMembers.entrySet()) {
                Set<String> numbers = memberInfo.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>(16));
                if (entry.getValue() != null) {
                    entry.getValue().forEach(member -> numbers.add(member.getDimMemberNumber()));
                }
            }
        } else {
            // The sets are copied, so adding fixed and area members below leaves the spread
            // manager's sets unchanged.
            ebSpreadManager.getAlldimensionWithMembers().forEach((dim, numbers) -> memberInfo.put(dim, new LinkedHashSet<>(numbers)));
        }
        // Fixed members are added alongside the laid-out ones; they do not replace them.
        fixedMembers().forEach((dim, number) -> memberInfo.computeIfAbsent(dim, k -> new LinkedHashSet<>(2)).add(number));
        ebSpreadManager.getMultiAreaManager().forEach(area -> {
            area.getViewPointDims().forEach((dim, number) -> memberInfo.computeIfAbsent(dim, k -> new LinkedHashSet<>(2)).add(number));
            area.getAreaPageViewDims().forEach((dim, member) -> {
                if (member != null && member.getNumber() != null) {
                    memberInfo.computeIfAbsent(dim, k -> new LinkedHashSet<>(2)).add(member.getNumber());
                }
            });
        });
        // Empty sets are dropped, so a dimension with nothing to query never enters keyDims.
        memberInfo.values().removeIf(Set::isEmpty);
        return memberInfo;
    }

    /**
     * The members the template fixes for the whole report (view point and hidden dimensions).
     */
    private Map<String, String> fixedMembers() {
        Map<String, String> fixed = new LinkedHashMap<>(8);
        if (templateModel == null) {
            return fixed;
        }
        // The list is copied, so adding the hidden entries leaves the template's own list
        // unchanged.
        List<IViewPointDimensionEntry> entries = new ArrayList<>(templateModel.getViewpointmembentry());
        entries.addAll(templateModel.getHidedimentry());
        for (IViewPointDimensionEntry entry : entries) {
            if (entry.getDimension() != null && entry.getMember() != null && entry.getMember().getNumber() != null) {
                // Hidden entries come after view point ones, so for the same dimension the hidden
                // entry's member wins.
                fixed.put(entry.getDimension().getNumber(), entry.getMember().getNumber());
            }
        }
        return fixed;
    }

    /**
     * Puts each value in the sheet cells of the view area (rows not yet refreshed) whose members it is keyed
     * by, in the template's data unit, and returns the cells set.
     */
    private List<ECell> fillCells(Map<MembersKey, Object> datas, Counter counter) {
        List<ECell> cells = new ArrayList<>(64);
        if (ebSpreadManager.getEbook() == null || keyDims.isEmpty()) {
            return cells;
        }
        // Without a view area sheet, the values go to the book's first sheet.
        ISheet sheet = viewArea != null && viewArea.getSheet() != null ? viewArea.getSheet() : ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> fixed = fixedMembers();
        BigDecimal unit = unitDivisor();
        for (LockCellCollector.ValueCell valueCell : LockCellCollector.valueCells(ebSpreadManager)) {
            if (!inView(valueCell.getRow(), valueCell.getCol())) {
                continue;
            }
            // The cell's own members override the fixed ones for the same dimension.
            Map<String, String> members = new HashMap<>(fixed);
            members.putAll(valueCell.getMembers());
            Object[] key = new Object[keyDims.size()];
            for (int i = 0; i < key.length; i++) {
                key[i] = members.get(keyDims.get(i));
            }
            // A cell with no value in datas is set to null, so an old value is cleared rather than
            // kept.
            Object value = datas.get(new MembersKey(key));
            ECell cell = sheet.getECell(valueCell.getRow(), valueCell.getCol());
            cell.setValue(inUnit(value, members.get(SysDimensionEnum.Metric.getNumber()), unit));
            cells.add(cell);
        }
        // This counts every cell set, including those cleared.
        counter.add(cells.size());
        return cells;
    }

    /**
     * With no view area, every value cell is filled. Rows already refreshed are skipped even
     * inside the bounds, and the bounds are inclusive.
     */
    private boolean inView(int row, int col) {
        if (viewArea == null) {
            return true;
        }
        if (refreshedRows != null && refreshedRows.contains(row)) {
            return false;
        }
        return row >= viewArea.getStartrow() && row <= viewArea.getEndrow() && col >= viewArea.getStartcol() && col <= viewArea.getEndcol();
    }

    /**
     * 10 to the power of the template's data unit (amounts are shown in units of it); 1 when it has none.
     */
    private BigDecimal unitDivisor() {
        String unit = templateModel == null || templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getDataunit();
        try {
            // A data unit of "4" gives 10000. Text that is not a number counts as no unit.
            return unit == null || unit.trim().isEmpty() ? BigDecimal.ONE : BigDecimal.TEN.pow(Integer.parseInt(unit.trim()));
        } catch (NumberFormatException e) {
            return BigDecimal.ONE;
        }
    }

    private Object inUnit(Object value, String metric, BigDecimal unit) {
        // A unit of 1 leaves the value as is, so values that need no dividing skip the metric
        // lookup.
        if (!(value instanceof Number) || BigDecimal.ONE.compareTo(unit) == 0) {
            return value;
        }
        Integer datatype = metric == null || ebSpreadManager.getMetricDatatypeMap() == null ? null : ebSpreadManager.getMetricDatatypeMap().get(metric);
        // Only currency metrics are divided, along with metrics of unknown data type. Other types
        // keep their raw value.
        if (datatype != null && !MetricDataTypeEnum.CURRENCY.getIndex().equals(String.valueOf(datatype))) {
            return value;
        }
        // Dividing by a power of ten always gives an exact decimal, so no scale is needed: 123456
        // / 1000 = 123.456.
        return new BigDecimal(value.toString()).divide(unit);
    }

    // ---------------------------------------------------------------- float members

    /**
     * The member combinations the float dimensions of each floating area take in the cube (within their scope
     * and the report's other members; entities within the current entity), one FloatRows for each float of an
     * area.
     */
    public List<FloatRows> onlyQueryFloatMembers() {
        List<FloatRows> result = new ArrayList<>(8);
        if (templateModel == null || templateModel.getAreaRanges() == null || modelCacheHelper == null) {
            return result;
        }
        Long modelId = templateModel.getModelId();
        Long datasetId = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Set<String>> baseMembers = queryMembers();
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            // Areas with floatOnWhere -1, no float infos or no range give no FloatRows.
            if (setting.getFloatOnWhere() == -1 || setting.getFloatInfos() == null || setting.getAreaRange() == null) {
                continue;
            }
            // The area number is the text before the first ':' of the range: "A1:D10" gives "A1".
            String areaNumber = setting.getAreaRange().split(":")[0];
            // seq is the float's index within its area and goes into its FloatRows.
            for (int seq = 0; seq < setting.getFloatInfos().size(); seq++) {
                MultiAreaSetting.FloatInfo floatInfo = setting.getFloatInfos().get(seq);
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                List<String> floatDims = new ArrayList<>(4);
                // Each float queries a copy of the report's members. Its float dimensions replace
                // the report's members only in that copy.
                Map<String, Set<String>> memberInfo = new LinkedHashMap<>(baseMembers);
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (entry.getDimension() == null) {
                        continue;
                    }
                    String dim = entry.getDimension().getNumber();
                    floatDims.add(dim);
                    memberInfo.put(dim, scopeMembers(dim, entry.getMembers()));
                }
                // If any float dimension has no member in scope, the float is skipped without a
                // query.
                if (floatDims.isEmpty() || floatDims.stream().anyMatch(dim -> memberInfo.get(dim).isEmpty())) {
                    continue;
                }
                FloatRows floatRows = new FloatRows(areaNumber, seq, floatDims);
                Set<List<String>> seen = new LinkedHashSet<>(16);
                QueryRequest request = new QueryRequest(modelId, datasetId, ebSpreadManager.getDimemsionViews(), memberInfo, null);
                for (BGCell cell : OlapCommService.getInstance().queryList(request)) {
                    List<String> items = new ArrayList<>(floatDims.size());
                    floatDims.forEach(dim -> items.add(cell.getMemberMap().get(dim)));
                    // Each member combination is kept once, in the order the cube first returns
                    // it.
                    if (seen.add(items)) {
                        FloatRows.FloatRow row = new FloatRows.FloatRow();
                        row.setColItems(items);
                        List<String> names = new ArrayList<>(items.size());
                        for (int i = 0; i < items.size(); i++) {
                            Member member = modelCacheHelper.getMember(floatDims.get(i), items.get(i));
                            // A member missing from the cache shows its number in place of a name.
                            names.add(member == null ? items.get(i) : member.getName());
                        }
                        row.setColItemNames(names);
                        floatRows.getFloatRows().add(row);
                    }
                }
                if (!floatRows.getFloatRows().isEmpty()) {
                    result.add(floatRows);
                }
            }
        }
        return result;
    }

    /**
     * The members of a float dimension's scope (each member with its range), the entities kept to the current
     * entity and those below it.
     */
    private Set<String> scopeMembers(String dim, List<IDimensionMember> defs) {
        Set<String> numbers = new LinkedHashSet<>(16);
        Long viewId = ebSpreadManager.getDimemsionViews() == null ? null : ebSpreadManager.getDimemsionViews().get(dim);
        for (IDimensionMember def : defs == null ? new ArrayList<IDimensionMember>(0) : defs) {
            // A scope of 0 or less is replaced by 10.
            List<Member> members = modelCacheHelper.getMember(dim, viewId, def.getNumber(), def.getScope() > 0 ? def.getScope() : 10);
            for (Member member : members == null ? new ArrayList<Member>(0) : members) {
                // An entity is kept if its long number equals the current one or lies below it.
                // For current "A!B", "A!B!C" is kept but "A!BC" is not; the "!" stops a prefix
                // match on a sibling. Members without a long number are kept.
                if (SysDimensionEnum.Entity.getNumber().equals(dim) && currentOrgLongNumber != null && member.getLongNumber() != null
                        && !member.getLongNumber().equals(currentOrgLongNumber) && !member.getLongNumber().startsWith(currentOrgLongNumber + "!")) {
                    continue;
                }
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /**
     * The rows and columns of a report in view (inclusive), and the sheet they are of.
     */
    public static class ViewArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private int startrow;
        private int endrow;
        private int startcol;
        private int endcol;
        /**
         * Not serialized. After deserialization it is null, and fillCells falls back to the book's
         * first sheet.
         */
        private transient ISheet sheet;

        public ViewArea() {
        }

        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
            this.startcol = startcol;
            this.endcol = endcol;
        }

        public ViewArea(int startrow, int endrow, int startcol, int endcol, ISheet sheet) {
            this(startrow, endrow, startcol, endcol);
            this.sheet = sheet;
        }

        public int getStartrow() {
            return startrow;
        }

        public void setStartrow(int startrow) {
            this.startrow = startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public void setEndrow(int endrow) {
            this.endrow = endrow;
        }

        public int getStartcol() {
            return startcol;
        }

        public void setStartcol(int startcol) {
            this.startcol = startcol;
        }

        public int getEndcol() {
            return endcol;
        }

        public void setEndcol(int endcol) {
            this.endcol = endcol;
        }

        /**
         * Kept out of fastjson too, since the sheet does not travel with the view area.
         */
        @JSONField(serialize = false, deserialize = false)
        public ISheet getSheet() {
            return sheet;
        }
    }
}
