package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * One area of a fixed template: its cell range, the dimensions on its rows and columns, where it floats, the
 * float rules, its own view point dimensions and its sheet of cells.
 */
public interface IMultiAreaSetting {

    /**
     * The area's range, such as "B3:F20".
     */
    String getAreaRange();

    /**
     * The start cell of the range ("B3" for "B3:F20"), the key every per-area map uses.
     */
    String getAreaRangeStart();

    /**
     * Where the data starts inside the area, as "col:row" offsets from the area's first cell.
     */
    String getStartPosition();

    /**
     * 0 when the area floats (rows are added at run time), otherwise the area is fixed.
     */
    int getFloatOnWhere();

    /**
     * Float rules of this area; an area may carry several, each with its own row span and column.
     */
    List<MultiAreaSetting.FloatInfo> getFloatInfos();

    List<String> getRowdims();

    List<String> getColdims();

    /**
     * Property lists keyed by dimension. This is the one part the interface lets callers replace;
     * everything else is read only through it.
     */
    Map<String, List<PropertyObj>> getDimPropertys();

    void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys);

    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    ISheet getAreaSheet();
}
