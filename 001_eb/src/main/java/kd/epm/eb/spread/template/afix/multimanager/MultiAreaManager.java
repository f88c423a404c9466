package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * One area of a fixed report: its range in the sheet and its start point, the row and column dimensions with the
 * members of each line of the area, the members its page and view point dimensions take, where it floats (0 on
 * columns, 1 on rows), its cells (data sheet) and the lines deleted or updated in it.
 */
public class MultiAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Where an area's headers start (row_start, col_start) and where its values start (data_row_start,
     * data_col_start).
     */
    public static class ValueArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private int row_start;
        private int col_start;
        private int data_row_start;
        private int data_col_start;

        public ValueArea() {
        }

        public ValueArea(int row_start, int col_start, int data_row_start, int data_col_start) {
            this.row_start = row_start;
            this.col_start = col_start;
            this.data_row_start = data_row_start;
            this.data_col_start = data_col_start;
        }

        public int getRow_start() {
            return row_start;
        }

        public void setRow_start(int row_start) {
            this.row_start = row_start;
        }

        public int getCol_start() {
            return col_start;
        }

        public void setCol_start(int col_start) {
            this.col_start = col_start;
        }

        public int getData_row_start() {
            return data_row_start;
        }

        public void setData_row_start(int data_row_start) {
            this.data_row_start = data_row_start;
        }

        public int getData_col_start() {
            return data_col_start;
        }

        public void setData_col_start(int data_col_start) {
            this.data_col_start = data_col_start;
        }
    }

    /**
     * The cells of an area, in a sheet of the area's own size.
     */
    public static class AreaData implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Each area starts with its own empty sheet.
         */
        private ISheet dataSheet = new ESheet();

        public ISheet getDataSheet() {
            return dataSheet;
        }

        public void setDataSheet(ISheet dataSheet) {
            this.dataSheet = dataSheet;
        }

        /**
         * The area's cell at (row, col), counted from its first cell; made when absent.
         */
        public ECell getECell(int row, int col) {
            return dataSheet.getECell(row, col);
        }
    }

    private String areaIndex;
    private RangeModel areaRange;
    private String startpoint;
    private int floatonWhere;
    private boolean userStyle;
    private List<String> rowpartitionDims = new ArrayList<>(8);
    private List<String> colpartitionDims = new ArrayList<>(8);
    /**
     * One list per line of the area, its members in the order of rowpartitionDims. byDimension
     * pairs them by position, so both orders must match.
     */
    private List<List<CellDimMember>> rowpartitionDimMems = new ArrayList<>(16);
    private List<List<CellDimMember>> colpartitionDimMems = new ArrayList<>(16);
    private Map<String, PageViewDimMember> areaPageViewDims = new LinkedHashMap<>(8);
    private Map<String, String> viewPointDims = new LinkedHashMap<>(8);
    private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>(8);
    /**
     * Holds each deleted line once, in the order it was added.
     */
    private Set<String> toDeleteData = new LinkedHashSet<>(16);
    private Set<String> updatedData = new LinkedHashSet<>(16);
    private AreaData data = new AreaData();
    private ValueArea valueAreaStart = new ValueArea();
    /**
     * Null until set. When set it holds four values, as getValueAreaEnd describes.
     */
    private Integer[] valueAreaEnd;
    /**
     * Transient and left out of the JSON. A restored area has no manager until one is set again,
     * and until then resolveScopeFuzzySearch returns nothing.
     */
    private transient IEbSpreadManager ebSpreadManager;

    /**
     * The area's key: the first cell of its range ("B3" for "B3:F20"), as the template's per-area maps use it.
     */
    public String getAreaIndex() {
        return areaIndex;
    }

    public void setAreaIndex(String areaIndex) {
        this.areaIndex = areaIndex;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(RangeModel areaRange) {
        this.areaRange = areaRange;
    }

    public String getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint;
    }

    public int getFloatonWhere() {
        return floatonWhere;
    }

    public void setFloatonWhere(int floatonWhere) {
        this.floatonWhere = floatonWhere;
    }

    public boolean isUserStyle() {
        return userStyle;
    }

    public void setUserStyle(boolean userStyle) {
        this.userStyle = userStyle;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }

    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }

    /**
     * The members of a row of the area (counted from the area's first row) by dimension number.
     */
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        // A row outside the recorded lines gives an empty map, not an exception. For example, row
        // 5 with 3 lines recorded gives {}.
        return byDimension(rowpartitionDims, row < 0 || row >= rowpartitionDimMems.size() ? null : rowpartitionDimMems.get(row));
    }

    /**
     * The members of a column of the area (counted from the area's first column) by dimension number.
     */
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return byDimension(colpartitionDims, col < 0 || col >= colpartitionDimMems.size() ? null : colpartitionDimMems.get(col));
    }

    private static Map<String, CellDimMember> byDimension(List<String> dims, List<CellDimMember> members) {
        Map<String, CellDimMember> result = new LinkedHashMap<>(8);
        // Pairs by position and stops at the shorter list, so 3 dimensions with 2 members give 2
        // entries. A dimension listed twice keeps the later member.
        for (int i = 0; members != null && i < members.size() && i < dims.size(); i++) {
            result.put(dims.get(i), members.get(i));
        }
        return result;
    }

    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return areaPageViewDims;
    }

    public void setAreaPageViewDims(Map<String, PageViewDimMember> areaPageViewDims) {
        this.areaPageViewDims = areaPageViewDims;
    }

    /**
     * The members the area's view point dimensions take, by dimension number.
     */
    public Map<String, String> getViewPointDims() {
        return viewPointDims;
    }

    public void setViewPointDims(Map<String, String> viewPointDims) {
        this.viewPointDims = viewPointDims;
    }

    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    /**
     * The lines deleted from the area ("row" + separator + "col"), whose data is cleared on save.
     */
    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public void setToDeleteData(Set<String> toDeleteData) {
        this.toDeleteData = toDeleteData;
    }

    public Set<String> getUpdatedData() {
        return updatedData;
    }

    public void setUpdatedData(Set<String> updatedData) {
        this.updatedData = updatedData;
    }

    public AreaData getData() {
        return data;
    }

    public void setData(AreaData data) {
        this.data = data;
    }

    public ValueArea getValueAreaStart() {
        return valueAreaStart;
    }

    public void setValueAreaStart(ValueArea valueAreaStart) {
        this.valueAreaStart = valueAreaStart;
    }

    /**
     * The area's last row and column of headers and of values: {row end, col end, data row end, data col end}.
     */
    public Integer[] getValueAreaEnd() {
        return valueAreaEnd;
    }

    public void setValueAreaEnd(Integer[] valueAreaEnd) {
        this.valueAreaEnd = valueAreaEnd;
    }

    /**
     * The spread manager of the report the area belongs to (not serialized: the manager sets it again on its
     * areas when it hands them out).
     */
    @JSONField(serialize = false, deserialize = false)
    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    /**
     * The cell of the area's own sheet at (row, col) when it is a float cell, that is it carries the scope
     * (the float partition's dimension entry) new members are taken from; null otherwise.
     */
    public ECell getScopeCell(int row, int col) {
        ISheet sheet = data == null ? null : data.getDataSheet();
        ECell cell = sheet == null ? null : sheet.getECellNotAdd(row, col);
        // A missing data or sheet gives null. A cell with no "scope" user object is not a float
        // cell.
        return cell != null && cell.getUserObject("scope") != null ? cell : null;
    }

    /**
     * The members in the scope of a float dimension entry whose number or name holds the text (ignoring case),
     * in tree order; only those of relationMems when it names some (dimension relations); at most size of them
     * (all when size is negative).
     */
    public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry entry, String text, int size, List<String> relationMems,
            Map<String, Map<String, String>> varValues) {
        List<Member> result = new ArrayList<>(16);
        // There is nothing to search without a dimension and its member definitions.
        if (entry == null || entry.getDimension() == null || entry.getMembers() == null) {
            return result;
        }
        // The model id is taken only from an EbSpreadManager. Any other manager type, or none,
        // gives an empty result.
        Long modelId = ebSpreadManager instanceof EbSpreadManager ? ((EbSpreadManager) ebSpreadManager).getModelId() : null;
        if (modelId == null) {
            return result;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        String dimNumber = entry.getDimension().getNumber();
        // The view is looked up with this area's key as well as the dimension number.
        Long viewId = ebSpreadManager == null ? null : DimensionViewServiceHelper.getViewId(ebSpreadManager.getDimemsionViews(), dimNumber, areaIndex);
        // Null text becomes empty, which matches every member. Both sides are lowercased in the
        // default locale before comparing.
        String key = text == null ? "" : text.toLowerCase();
        // Keeps a member listed once, at its first position, when the scopes of several
        // definitions overlap.
        Set<String> seen = new LinkedHashSet<>(16);
        for (IDimensionMember def : entry.getMembers()) {
            if (def == null || def.getNumber() == null) {
                continue;
            }
            String number = realNumber(def.getNumber(), varValues == null ? null : varValues.get(dimNumber));
            // A scope of 0 or less falls back to 10, as toDimMember does for a blank scope.
            List<Member> scoped = cache.getMemberSort(dimNumber, viewId, number, def.getScope() > 0 ? def.getScope() : 10);
            for (Member member : scoped == null ? new ArrayList<Member>(0) : scoped) {
                // Checked before each member is taken. Size 0 returns an empty list, size 3 stops
                // once 3 are found, and a negative size has no limit.
                if (size >= 0 && result.size() >= size) {
                    return result;
                }
                // Marked as seen before the relation and text filters run, so a member that was
                // filtered out is not tried again under a later definition.
                if (!seen.add(member.getNumber())) {
                    continue;
                }
                // A null or empty relationMems places no restriction.
                if (relationMems != null && !relationMems.isEmpty() && !relationMems.contains(member.getNumber())) {
                    continue;
                }
                String name = member.getName() == null ? "" : member.getName().toLowerCase();
                if (key.isEmpty() || member.getNumber().toLowerCase().contains(key) || name.contains(key)) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * The member a report variable of the dimension stands for (the variable values of a dimension are keyed by
     * the variable's number, then "!" and its name); the number itself when it is no variable.
     */
    private static String realNumber(String number, Map<String, String> dimVarValues) {
        if (dimVarValues != null) {
            for (Map.Entry<String, String> var : dimVarValues.entrySet()) {
                // Compares only the part of the key before the first "!", so "V1!Name" matches
                // number "V1". Values that are null are passed over, and the first match in map
                // order wins.
                if (var.getKey() != null && number.equals(var.getKey().split("!")[0]) && var.getValue() != null) {
                    return var.getValue();
                }
            }
        }
        // A number that matches no variable is returned unchanged.
        return number;
    }
}
