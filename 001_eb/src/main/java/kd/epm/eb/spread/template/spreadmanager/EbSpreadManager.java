/*
 * Builds and keeps the header layout of a dynamic report sheet. buildReportManager resolves the
 * page, row and column members of a template through the model cache, turns the row (column)
 * partitions into one line per combination of members, writes the header cells into sheet 0 of the
 * book, and records which members each absolute sheet row (column) stands for. collapseNode and
 * expandNode then remove or insert header lines and shift those index maps so they keep matching
 * the sheet. expandNode needs modelId, which initModelObj or buildReportManager sets; getters
 * marked serialize = false are derived and left out of JSON.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

public class EbSpreadManager implements IEbSpreadManager, Serializable {

    private static final long serialVersionUID = 1L;

    private IEBook ebook;
    /**
     * Page dimension number to the member it currently shows; the LinkedHashMap keeps the order of
     * the template's page entries.
     */
    private Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>(16);
    /**
     * Dimension number to the view id used for member lookups; buildReportManager copies it from
     * the template, and expandNode reads it.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>(16);
    /**
     * Dimension numbers of the row header columns, left to right: position k here matches position
     * k of every list in rowpartitionDimMems, and of the header column at dimColStart + k.
     */
    private List<String> rowpartitionDims = new ArrayList<>(16);
    private List<String> colpartitionDims = new ArrayList<>(16);
    /**
     * Absolute sheet row index to the members that row stands for, one per row dimension;
     * removeLine and insertLine shift the keys whenever lines move.
     */
    private Map<Integer, List<CellDimMember>> rowpartitionDimMems = new HashMap<>(16);
    private Map<Integer, List<CellDimMember>> colpartitionDimMems = new HashMap<>(16);
    private Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
    private boolean hasFloat;
    private String processType;
    private Long processId;
    private Long modelId;
    private Long busModelid;
    /**
     * Cleared at the end of every buildReportManager.
     */
    private Set<String> toDeleteData = new HashSet<>(16);
    private Map<String, Integer> metricDatatypeMap = new HashMap<>(16);
    /**
     * Sheet column holding the metric headers of rows, or null when no row dimension is the
     * metric.
     */
    private Integer metricColIndex;
    private Integer metricRowIndex;
    private boolean showNumber;
    private boolean showMetricNumber;
    private boolean needMergeCells = true;
    private boolean needHandleIndents = true;
    private String varFlagStr;
    private Map<String, List<Long>> approveBillDimMembers;

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    public void setPageViewDims(Map<String, PageViewDimMember> pageViewDims) {
        this.pageViewDims = pageViewDims;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    @JSONField(serialize = false)
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        addMembers(result, rowpartitionDims, rowpartitionDimMems);
        addMembers(result, colpartitionDims, colpartitionDimMems);
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getNumber() != null) {
                result.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>(16)).add(entry.getValue().getNumber());
            }
        }
        return result;
    }

    private static void addMembers(Map<String, Set<String>> result, List<String> dims, Map<Integer, List<CellDimMember>> dimMems) {
        for (List<CellDimMember> members : dimMems.values()) {
            // Stops at the shorter of the member list and the dimension list and skips a null
            // list, so a line with more or fewer members than dimensions is read only as far as
            // both go.
            for (int i = 0; members != null && i < members.size() && i < dims.size(); i++) {
                CellDimMember member = members.get(i);
                if (member != null && member.getDimMemberNumber() != null) {
                    result.computeIfAbsent(dims.get(i), k -> new LinkedHashSet<>(16)).add(member.getDimMemberNumber());
                }
            }
        }
    }

    /**
     * Pairs dimensions with members by position, keeping null members; a null list gives an empty
     * map. Example: dims [Entity, Metric] and members [E1, M1] give {Entity=E1, Metric=M1}.
     */
    private static Map<String, CellDimMember> byDimension(List<String> dims, List<CellDimMember> members) {
        Map<String, CellDimMember> result = new LinkedHashMap<>(16);
        for (int i = 0; members != null && i < members.size() && i < dims.size(); i++) {
            result.put(dims.get(i), members.get(i));
        }
        return result;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public void setRowpartitionDimMems(Map<Integer, List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }

    @Override
    public Map<Integer, List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public void setColpartitionDimMems(Map<Integer, List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
        // A row with no entry gives an empty map rather than null.
        return byDimension(rowpartitionDims, rowpartitionDimMems.get(row));
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
        return byDimension(colpartitionDims, colpartitionDimMems.get(col));
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
        this.formulaMap = formulaMap;
    }

    @Override
    public boolean isHasFloat() {
        return hasFloat;
    }

    public void setHasFloat(boolean hasFloat) {
        this.hasFloat = hasFloat;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    @Override
    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    /**
     * A dynamic report lays its cells out in one block, with no areas.
     */
    @Override
    @JSONField(serialize = false)
    public List<MultiAreaManager> getMultiAreaManager() {
        // A new empty list each call, so adding to it changes nothing here.
        return new ArrayList<>(0);
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        return null;
    }

    // ---------------------------------------------------------------- model

    @Override
    public void initModelObj(ITemplateModel templateModel) {
        // A null template leaves both ids as they are.
        if (templateModel == null) {
            return;
        }
        BgTemplate base = templateModel.getTemplateBaseInfo();
        // The template's own model id wins; otherwise the base info's is taken, and with no base
        // info both ids become null.
        this.modelId = templateModel.getModelId() != null ? templateModel.getModelId() : base == null ? null : base.getModelID();
        this.busModelid = base == null ? null : base.getBizModel();
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    @JSONField(serialize = false)
    public Model getModelobj() {
        // Looked up in the model cache on every call rather than stored, which also keeps it out
        // of serialization.
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId).getModelobj();
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    public void setBusModelid(Long busModelid) {
        this.busModelid = busModelid;
    }

    // ---------------------------------------------------------------- settings

    @Override
    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public void setToDeleteData(Set<String> toDeleteData) {
        this.toDeleteData = toDeleteData;
    }

    @Override
    @JSONField(serialize = false)
    public String getDeleteSepar() {
        return ":";
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        return metricDatatypeMap;
    }

    public void setMetricDatatypeMap(Map<String, Integer> metricDatatypeMap) {
        this.metricDatatypeMap = metricDatatypeMap;
    }

    @Override
    public Integer getMetricColIndex() {
        return metricColIndex;
    }

    public void setMetricColIndex(Integer metricColIndex) {
        this.metricColIndex = metricColIndex;
    }

    @Override
    public Integer getMetricRowIndex() {
        return metricRowIndex;
    }

    public void setMetricRowIndex(Integer metricRowIndex) {
        this.metricRowIndex = metricRowIndex;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    @Override
    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public boolean isShowMetricNumber() {
        return showMetricNumber;
    }

    @Override
    public void setShowMetricNumber(boolean showMetricNumber) {
        this.showMetricNumber = showMetricNumber;
    }

    public boolean isNeedMergeCells() {
        return needMergeCells;
    }

    public void setNeedMergeCells(boolean needMergeCells) {
        this.needMergeCells = needMergeCells;
    }

    public boolean isNeedHandleIndents() {
        return needHandleIndents;
    }

    public void setNeedHandleIndents(boolean needHandleIndents) {
        this.needHandleIndents = needHandleIndents;
    }

    public String getVarFlagStr() {
        return varFlagStr;
    }

    @Override
    public void setVarFlagStr(String varFlagStr) {
        this.varFlagStr = varFlagStr;
    }

    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    /**
     * The members an approval bill covers, by dimension number: the report lays out only these in those dimensions.
     */
    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    @Override
    @JSONField(serialize = false)
    public Long getReportProcessId() {
        // Same value as getProcessId.
        return processId;
    }

    /**
     * A dynamic report has no float rows or columns.
     */
    @Override
    @JSONField(serialize = false)
    public Map<String, Set<String>> getFloatMembers() {
        return new HashMap<>(0);
    }

    // ---------------------------------------------------------------- layout

    @Override
    public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel) {
        // Empty when no model cache can be found. Each page entry with a dimension gives that
        // dimension its expanded members; a later entry for the same dimension replaces an earlier
        // one.
        Map<String, Set<Member>> result = new LinkedHashMap<>(16);
        IModelCacheHelper cache = modelCache(templateModel);
        if (cache == null) {
            return result;
        }
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            if (entry.getDimension() == null) {
                continue;
            }
            String dimNumber = entry.getDimension().getNumber();
            result.put(dimNumber, new LinkedHashSet<>(expand(cache, templateModel, dimNumber, entry.getMembers())));
        }
        return result;
    }

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        IModelCacheHelper cache = modelCache(templateModel);
        // With no model cache, no partition setting or no book, the call does nothing and the
        // sheet and all state stay as before.
        if (cache == null || templateModel.getPartitionSetting() == null || ebook == null) {
            return;
        }
        // modelId is set only when still missing, so a manager that already has one keeps it;
        // initModelObj also fills busModelid.
        if (modelId == null) {
            initModelObj(templateModel);
        }
        // Copied into a new map so the manager's view map and the template's stay separate; a
        // template without views gives an empty map.
        dimemsionViews = new HashMap<>(templateModel.getDimemsionViews() == null ? new HashMap<>(0) : templateModel.getDimemsionViews());
        // The previous formula map is kept when the template has none.
        if (templateModel.getFormulaMap() != null) {
            formulaMap = templateModel.getFormulaMap();
        }
        buildPageViewDims(templateModel);
        List<List<CellDimMember>> rows = new ArrayList<>(16);
        List<List<CellDimMember>> cols = new ArrayList<>(16);
        // layoutPartitions fills rows and cols with one member combination per line and returns
        // the header dimensions in order.
        rowpartitionDims = layoutPartitions(cache, templateModel, templateModel.getPartitionSetting().getRowPartition(), rows);
        colpartitionDims = layoutPartitions(cache, templateModel, templateModel.getPartitionSetting().getColPartition(), cols);

        ISheet sheet = ebook.getSheet(0);
        // Cleared first so headers from an earlier layout do not remain.
        sheet.clear();
        // Example: start "B3" parses to {2, 1}, so the header rows start at row 2 and the header
        // columns at column 1, both 0-based; no start position gives {0, 0}.
        int[] start = parsePosition(templateModel.getPartitionSetting().getPartitionInfo() == null ? null
                : templateModel.getPartitionSetting().getPartitionInfo().getStartposition());
        sheet.setDimRowStart(start[0]);
        sheet.setDimColStart(start[1]);
        // The value area begins below one header row per column dimension and right of one header
        // column per row dimension. Example: start B3, two column dimensions and three row
        // dimensions give value row start 4 and value column start 4.
        sheet.setValueAreaRowStart(start[0] + colpartitionDims.size());
        sheet.setValueAreaColStart(start[1] + rowpartitionDims.size());
        // The metric dimension among the column dimensions means metric headers sit on a header
        // row. Example: column dims [Period, Metric] and start row 2 give metricRowIndex 3; a
        // missing metric gives null.
        int metricRow = colpartitionDims.indexOf(METRIC);
        int metricCol = rowpartitionDims.indexOf(METRIC);
        metricRowIndex = metricRow < 0 ? null : start[0] + metricRow;
        metricColIndex = metricCol < 0 ? null : start[1] + metricCol;

        rowpartitionDimMems = new HashMap<>(16);
        // Combination i goes to sheet row valueAreaRowStart + i, and its member k goes to header
        // column dimColStart + k. Each combination has exactly one member per dimension because
        // layoutPartitions skips partitions whose dimensions differ, so get(k) stays in range.
        for (int i = 0; i < rows.size(); i++) {
            int row = sheet.getValueAreaRowStart() + i;
            rowpartitionDimMems.put(row, rows.get(i));
            for (int k = 0; k < rowpartitionDims.size(); k++) {
                writeHeader(cache, sheet.getECell(row, sheet.getDimColStart() + k), rowpartitionDims.get(k), rows.get(i).get(k));
            }
        }
        colpartitionDimMems = new HashMap<>(16);
        for (int i = 0; i < cols.size(); i++) {
            int col = sheet.getValueAreaColStart() + i;
            colpartitionDimMems.put(col, cols.get(i));
            for (int k = 0; k < colpartitionDims.size(); k++) {
                writeHeader(cache, sheet.getECell(sheet.getDimRowStart() + k, col), colpartitionDims.get(k), cols.get(i).get(k));
            }
        }
        // The maximum counts only grow, never shrink, so a shorter layout keeps the earlier sheet
        // size.
        sheet.setMaxRowCount(Math.max(sheet.getMaxRowCount(), sheet.getRealMaxRows()));
        sheet.setMaxColumnCount(Math.max(sheet.getMaxColumnCount(), sheet.getRealMaxCols()));
        toDeleteData.clear();
    }

    /**
     * Each page dimension shows the first member of its scope.
     */
    protected void buildPageViewDims(ITemplateModel templateModel) {
        // Rebuilt on every call; a dimension whose scope is empty gets no page entry at all.
        pageViewDims = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<Member>> entry : resolvePageMemberScope(templateModel).entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Member first = entry.getValue().iterator().next();
                pageViewDims.put(entry.getKey(), new PageViewDimMember(entry.getKey(), first.getId(), first.getNumber(), first.getName(), first.isLeaf()));
                // Records a datatype only when the page dimension is the metric.
                putDatatype(entry.getKey(), first);
            }
        }
    }

    /**
     * Dimension number of the metric dimension, used both for cache lookups and as the marker in
     * the header dimension lists.
     */
    protected static final String METRIC = "Metric";

    /**
     * The manager's own modelId is preferred and the template's is the fallback; null when neither
     * is set.
     */
    protected IModelCacheHelper modelCache(ITemplateModel templateModel) {
        Long id = modelId;
        if (id == null && templateModel != null) {
            id = templateModel.getModelId();
        }
        return id == null ? null : ModelCacheContext.getOrCreate(id);
    }

    /**
     * The dimensions of the partitions (those of the first, the metric last when it has metrics) and, in rows,
     * every combination of their members, partition after partition.
     */
    private List<String> layoutPartitions(IModelCacheHelper cache, ITemplateModel templateModel, List<RowColPartition> partitions,
            List<List<CellDimMember>> combos) {
        // The first partition with any dimension fixes the header dimensions; a later partition
        // whose dimension list differs, order included, is skipped entirely. Example: one
        // partition with 2 entities and 3 metrics gives dims [Entity, Metric] and 6 combinations,
        // the entity outer and the metric inner.
        List<String> dims = new ArrayList<>(8);
        for (RowColPartition partition : partitions) {
            List<String> partDims = new ArrayList<>(8);
            List<List<CellDimMember>> lists = new ArrayList<>(8);
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                // Entries without a dimension are left out of both partDims and lists, so the two
                // stay aligned by position.
                if (entry.getDimension() == null) {
                    continue;
                }
                String dimNumber = entry.getDimension().getNumber();
                partDims.add(dimNumber);
                List<CellDimMember> cellMembers = new ArrayList<>(16);
                for (Member member : expand(cache, templateModel, dimNumber, entry.getMembers())) {
                    cellMembers.add(new CellDimMember(member.isLeaf(), member.getNumber()));
                }
                lists.add(cellMembers);
            }
            // The metric always becomes the last dimension of the partition, and only when the
            // partition has metrics.
            if (partition.getMetricDimMmebers() != null && !partition.getMetricDimMmebers().isEmpty()) {
                partDims.add(METRIC);
                List<CellDimMember> metrics = new ArrayList<>(16);
                for (IMetricDimMmeber metricDef : partition.getMetricDimMmebers()) {
                    // Each metric definition is expanded on its own, so every member it yields
                    // carries that definition's decimal count and sign.
                    for (Member member : expand(cache, templateModel, METRIC, Collections.singletonList(metricDef))) {
                        putDatatype(METRIC, member);
                        metrics.add(new MetricCellDimMember(member.isLeaf(), member.getNumber(), toInt(member.getDatatype()),
                                metricDef.getDecimalnum(), metricDef.getSign()));
                    }
                }
                lists.add(metrics);
            }
            if (dims.isEmpty()) {
                dims.addAll(partDims);
            } else if (!dims.equals(partDims)) {
                continue;
            }
            // A partition whose dimension list was empty reaches here with no lists and yields no
            // combinations.
            cartesian(lists, 0, new ArrayList<>(lists.size()), combos);
        }
        return dims;
    }

    /**
     * Depth-first: the first list is the outermost loop, and a copy of current is added at full
     * depth. Example: [[E1, E2], [M1, M2, M3]] gives E1M1, E1M2, E1M3, E2M1, E2M2, E2M3; an empty
     * lists argument or any empty inner list gives none.
     */
    private static void cartesian(List<List<CellDimMember>> lists, int depth, List<CellDimMember> current, List<List<CellDimMember>> out) {
        if (lists.isEmpty()) {
            return;
        }
        if (depth == lists.size()) {
            out.add(new ArrayList<>(current));
            return;
        }
        for (CellDimMember member : lists.get(depth)) {
            current.add(member);
            cartesian(lists, depth + 1, current, out);
            // Removes the member just added so current can be reused for the next sibling.
            current.remove(current.size() - 1);
        }
    }

    /**
     * The members the template's members stand for with their scope (self, children, all below...), in tree
     * order, without repeats, narrowed to an approval bill's members where it has some in that dimension.
     */
    protected List<Member> expand(IModelCacheHelper cache, ITemplateModel templateModel, String dimNumber, Collection<? extends IDimensionMember> defs) {
        // The view id comes from the template's views, not the manager's copy.
        Long viewId = templateModel.getDimemsionViews() == null ? null : templateModel.getDimemsionViews().get(dimNumber);
        Map<String, Member> result = new LinkedHashMap<>(16);
        if (defs == null) {
            return new ArrayList<>(0);
        }
        for (IDimensionMember def : defs) {
            if (def == null || def.getNumber() == null) {
                continue;
            }
            // A scope above 0 asks the cache for the sorted members in that scope; scope 0, or an
            // empty or null answer, falls back to the member itself, and an unknown number yields
            // nothing.
            List<Member> members = def.getScope() > 0 ? cache.getMemberSort(dimNumber, viewId, def.getNumber(), def.getScope()) : null;
            if (members == null || members.isEmpty()) {
                Member self = viewId == null ? cache.getMember(dimNumber, def.getNumber()) : cache.getMember(dimNumber, viewId, def.getNumber());
                members = self == null ? Collections.emptyList() : Collections.singletonList(self);
            }
            for (Member member : members) {
                // Keyed by member number, so a member reached from two definitions keeps the place
                // of its first appearance.
                result.putIfAbsent(member.getNumber(), member);
            }
        }
        // A dimension missing from the bill map, or with an empty list, stays unfiltered. Example:
        // bill ids [10, 12] and expanded ids 10, 11, 12 leave 10 and 12.
        List<Long> billMembers = approveBillDimMembers == null ? null : approveBillDimMembers.get(dimNumber);
        List<Member> list = new ArrayList<>(result.values());
        if (billMembers != null && !billMembers.isEmpty()) {
            list.removeIf(member -> !billMembers.contains(member.getId()));
        }
        return list;
    }

    /**
     * Only metric members with a datatype are recorded; a later member with the same number
     * overwrites the earlier entry.
     */
    protected void putDatatype(String dimNumber, Member member) {
        if (METRIC.equals(dimNumber) && member.getDatatype() != null) {
            metricDatatypeMap.put(member.getNumber(), toInt(member.getDatatype()));
        }
    }

    /**
     * Trims the text first; null or non-numeric text gives 0. Example: " 2 " gives 2 and "x" gives
     * 0.
     */
    private static int toInt(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Row and column (0-based) of a position like "B3"; (0, 0) when there is none.
     */
    protected static int[] parsePosition(String position) {
        int[] result = {0, 0};
        if (position == null || position.isEmpty()) {
            return result;
        }
        int i = 0;
        int col = 0;
        String text = position.trim().toUpperCase();
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            // Letters count in base 26 with A as 1. Example: "AA" is 1 * 26 + 1 = 27, which
            // becomes column 26 once 1 is subtracted.
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        result[1] = Math.max(col - 1, 0);
        result[0] = i < text.length() ? Math.max(toInt(text.substring(i)) - 1, 0) : 0;
        return result;
    }

    /**
     * Shows the member name, or its number when the cache does not know it; with the matching show
     * flag the number is put in front. Example: number E01 with name Head office shows "E01 Head
     * office". The user objects set here are what collapseNode and expandNode read back.
     */
    protected void writeHeader(IModelCacheHelper cache, ECell cell, String dimNumber, CellDimMember cellMember) {
        Member member = cache.getMember(dimNumber, cellMember.getDimMemberNumber());
        boolean withNumber = METRIC.equals(dimNumber) ? showMetricNumber : showNumber;
        String name = member == null ? cellMember.getDimMemberNumber() : member.getName();
        cell.setValue(withNumber && member != null ? member.getNumber() + " " + name : name);
        cell.setUserObject("dimnumber", dimNumber);
        cell.setUserObject("number", cellMember.getDimMemberNumber());
        cell.setUserObject("isLeaf", cellMember.isIsleaf());
        // A member unknown to the cache is taken as level 1.
        cell.setUserObject("level", member == null ? 1 : member.getLevel());
        // Non-leaf headers start marked expanded; leaf headers get no groupNode value here.
        if (!cellMember.isIsleaf()) {
            cell.setUserObject("groupNode", GroupNodeTypeEnum.EXPEND.getIndex());
        }
    }

    // ---------------------------------------------------------------- outline

    /**
     * Hides the rows (or columns) below a header member whose members in its dimension lie under it; the cell
     * becomes collapsed. The result holds the sheet indexes taken out ("indexes").
     */
    public Map<String, Object> collapseNode(int r, int c) {
        Map<String, Object> result = new HashMap<>(4);
        List<Integer> indexes = new ArrayList<>(16);
        result.put("indexes", indexes);
        ISheet sheet = ebook == null ? null : ebook.getSheet(0);
        ECell cell = sheet == null ? null : sheet.getECellNotAdd(r, c);
        // Cells that writeHeader never filled lack these keys, so the call returns an empty index
        // list and changes nothing.
        if (cell == null || cell.getUserObject("dimnumber") == null || cell.getUserObject("level") == null) {
            return result;
        }
        // A row header is left of the value area and at or below its first row; any other cell is
        // taken as a column header.
        boolean isRow = c < sheet.getValueAreaColStart() && r >= sheet.getValueAreaRowStart();
        int level = (Integer) cell.getUserObject("level");
        String number = (String) cell.getUserObject("number");
        int end = isRow ? sheet.getRealMaxRows() : sheet.getRealMaxCols();
        // Walks forward from the next line, skipping lines that repeat the same member number, and
        // stops at the first header with no level or a level not deeper than this one. Example: a
        // level 2 cell at row 5 with rows 6 and 7 at level 3 and row 8 at level 2 gives indexes
        // [6, 7].
        for (int i = (isRow ? r : c) + 1; i < end; i++) {
            ECell next = isRow ? sheet.getECellNotAdd(i, c) : sheet.getECellNotAdd(r, i);
            Integer nextLevel = next == null ? null : (Integer) next.getUserObject("level");
            if (next != null && number != null && number.equals(next.getUserObject("number"))) {
                continue;
            }
            if (nextLevel == null || nextLevel <= level) {
                break;
            }
            indexes.add(i);
        }
        // Removes from the last index backwards, so each removal does not move the lines still
        // waiting to be removed.
        for (int k = indexes.size() - 1; k >= 0; k--) {
            removeLine(sheet, indexes.get(k), isRow);
        }
        // The cell is marked collapsed even when nothing was removed.
        cell.setUserObject("groupNode", GroupNodeTypeEnum.COLLAPSE.getIndex());
        return result;
    }

    /**
     * Shows the direct children of a collapsed header member right after it, one row (or column) each, with
     * the other members of that row (or column); the cell becomes expanded. The result holds how many were
     * added ("count") and their header cells ("cells").
     */
    public Map<String, Object> expandNode(int r, int c) {
        Map<String, Object> result = new HashMap<>(4);
        List<ECell> cells = new ArrayList<>(16);
        result.put("count", 0);
        result.put("cells", cells);
        ISheet sheet = ebook == null ? null : ebook.getSheet(0);
        ECell cell = sheet == null ? null : sheet.getECellNotAdd(r, c);
        IModelCacheHelper cache = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        // An already expanded cell returns at once, so repeated calls do not insert the children
        // twice.
        if (cell == null || cache == null || cell.getUserObject("dimnumber") == null
                || Integer.valueOf(GroupNodeTypeEnum.EXPEND.getIndex()).equals(cell.getUserObject("groupNode"))) {
            return result;
        }
        String dimNumber = (String) cell.getUserObject("dimnumber");
        boolean isRow = c < sheet.getValueAreaColStart() && r >= sheet.getValueAreaRowStart();
        List<String> dims = isRow ? rowpartitionDims : colpartitionDims;
        List<CellDimMember> base = isRow ? rowpartitionDimMems.get(r) : colpartitionDimMems.get(c);
        // k is the position of the clicked dimension in the header lists; it stays -1 when the
        // dimension is not a header dimension of that direction, and the call then changes
        // nothing.
        int k = dims.indexOf(dimNumber);
        Long viewId = dimemsionViews.get(dimNumber);
        Member parent = viewId == null ? cache.getMember(dimNumber, (String) cell.getUserObject("number"))
                : cache.getMember(dimNumber, viewId, (String) cell.getUserObject("number"));
        if (k < 0 || base == null || parent == null) {
            return result;
        }
        // Children are inserted in the order the cache returns them.
        List<Member> children = cache.getDirect(parent);
        int at = isRow ? r : c;
        for (Member child : children) {
            // at is advanced before each insert, so the first child lands right after the clicked
            // line and each later one after the previous. Example: row 5 with 3 children gives
            // rows 6, 7 and 8, and the old row 6 moves to 9.
            at++;
            insertLine(sheet, at, isRow);
            // Copies the clicked line's members and replaces only the expanded dimension, so the
            // other dimensions repeat the parent line.
            List<CellDimMember> members = new ArrayList<>(base);
            members.set(k, new CellDimMember(child.isLeaf(), child.getNumber()));
            (isRow ? rowpartitionDimMems : colpartitionDimMems).put(at, members);
            for (int d = 0; d < dims.size(); d++) {
                ECell header = isRow ? sheet.getECell(at, sheet.getDimColStart() + d) : sheet.getECell(sheet.getDimRowStart() + d, at);
                writeHeader(cache, header, dims.get(d), members.get(d));
                // Only the expanded dimension's cell is reported; non-leaf children start
                // collapsed, replacing the expanded mark writeHeader gave them.
                if (d == k) {
                    if (!child.isLeaf()) {
                        header.setUserObject("groupNode", GroupNodeTypeEnum.COLLAPSE.getIndex());
                    }
                    cells.add(header);
                }
            }
        }
        cell.setUserObject("groupNode", GroupNodeTypeEnum.EXPEND.getIndex());
        result.put("count", children.size());
        return result;
    }

    /**
     * Deletes the line through the sheet, then drops the entry at index and moves every later key
     * down by one, so the map keeps matching the sheet rows (columns).
     */
    private void removeLine(ISheet sheet, int index, boolean isRow) {
        if (isRow) {
            sheet.delRow(index);
        } else {
            sheet.delColumn(index);
        }
        Map<Integer, List<CellDimMember>> mems = isRow ? rowpartitionDimMems : colpartitionDimMems;
        Map<Integer, List<CellDimMember>> shifted = new HashMap<>(mems.size());
        for (Map.Entry<Integer, List<CellDimMember>> entry : mems.entrySet()) {
            if (entry.getKey() < index) {
                shifted.put(entry.getKey(), entry.getValue());
            } else if (entry.getKey() > index) {
                shifted.put(entry.getKey() - 1, entry.getValue());
            }
        }
        mems.clear();
        mems.putAll(shifted);
    }

    private void insertLine(ISheet sheet, int index, boolean isRow) {
        // Edits the sheet's table directly: a row insert adds an empty row list, and a column
        // insert adds a null slot to each row long enough to hold it, while shorter rows are left
        // alone.
        List<List<ECell>> table = sheet.getTable();
        if (isRow) {
            if (index <= table.size()) {
                table.add(index, new ArrayList<>(16));
            }
        } else {
            for (List<ECell> cells : table) {
                if (cells != null && index <= cells.size()) {
                    cells.add(index, null);
                }
            }
        }
        // Every cell is given its new position, since inserting into the lists moves cells without
        // updating their own row and column.
        for (int r = 0; r < table.size(); r++) {
            List<ECell> cells = table.get(r);
            for (int i = 0; cells != null && i < cells.size(); i++) {
                if (cells.get(i) != null) {
                    cells.get(i).setRowAndCol(r, i);
                }
            }
        }
        Map<Integer, List<CellDimMember>> mems = isRow ? rowpartitionDimMems : colpartitionDimMems;
        Map<Integer, List<CellDimMember>> shifted = new HashMap<>(mems.size() + 1);
        for (Map.Entry<Integer, List<CellDimMember>> entry : mems.entrySet()) {
            // Keys at or after index move up by one; the new line's key is left for the caller to
            // fill.
            shifted.put(entry.getKey() >= index ? entry.getKey() + 1 : entry.getKey(), entry.getValue());
        }
        mems.clear();
        mems.putAll(shifted);
    }
}
