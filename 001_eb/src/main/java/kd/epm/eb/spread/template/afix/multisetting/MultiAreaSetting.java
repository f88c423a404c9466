/*
 * Holds one area of a fixed template as a plain bean: the range text, the data start, the float
 * flag, the float rules, the row and column dimension lists, the dimension properties, the area's
 * own view point entries and a sheet. Every collection field starts empty and the sheet starts as
 * a new ESheet, so a fresh setting can be filled through its getters. Each setter swaps in the
 * given object itself, which may be null. The nested FloatInfo carries the offsets and partition
 * of each float rule, and both types are Serializable so a whole setting can travel with the
 * template model.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class MultiAreaSetting implements IMultiAreaSetting, Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;
    private String startPosition;
    /**
     * Starts at -1 rather than 0, so a new setting does not read as floating until a caller sets
     * the value.
     */
    private int floatOnWhere = -1;
    /**
     * Getters hand out these live lists and maps, so adding to what a getter returns changes this
     * setting.
     */
    private List<FloatInfo> floatInfos = new ArrayList<>(16);
    private List<String> rowdims = new ArrayList<>(16);
    private List<String> coldims = new ArrayList<>(16);
    private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>(16);
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>(16);
    /**
     * Each setting gets its own new sheet, so areas share cells only if a caller passes the same
     * sheet to setAreaSheet.
     */
    private ISheet areaSheet = new ESheet();

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    @JSONField(serialize = false)
    public String getAreaRangeStart() {
        // Returns null for a null range, and the whole text when it has no colon, since split then
        // yields a single piece.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public void setAreaViewpointmembentry(List<IViewPointDimensionEntry> areaViewpointmembentry) {
        this.areaViewpointmembentry = areaViewpointmembentry;
    }

    @Override
    public ISheet getAreaSheet() {
        return areaSheet;
    }

    public void setAreaSheet(ISheet areaSheet) {
        this.areaSheet = areaSheet;
    }

    /**
     * A float rule of an area: the rows (offsets inside the area, start and end) and the column it floats at, the
     * partition giving the floating dimensions and the range type new members are taken with.
     */
    public static class FloatInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The offsets and the range type are ints, so they read as 0 until they are set.
         */
        private int row_offset;
        private int rowEnd_offset;
        private int col_offset;
        private int rangeType;
        /**
         * Defaults to a new partition, so getPartition returns non-null unless setPartition was
         * given null.
         */
        private RowColPartition partition = new RowColPartition();

        public int getRow_offset() {
            return row_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }

        public int getRangeType() {
            return rangeType;
        }

        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }
    }
}
