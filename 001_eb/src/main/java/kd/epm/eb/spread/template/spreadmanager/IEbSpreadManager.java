package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * The state of a report laid out from a template: its book of cells, the members shown for page dimensions, the
 * dimension views, the row and column header dimensions with the members each row and column stands for, the
 * formulas on cells, and the report process it belongs to.
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    /**
     * The row and column maps hold indexes into this book, so a new book must keep the same
     * layout.
     */
    void setEbook(IEBook ebook);

    Map<String, PageViewDimMember> getPageViewDims();

    Map<String, Long> getDimemsionViews();

    /**
     * Dimension number to the numbers of every member the report lays out in that dimension.
     */
    Map<String, Set<String>> getAlldimensionWithMembers();

    /**
     * Dimension numbers of the row headers; each row's member list in getRowpartitionDimMems
     * follows this order.
     */
    List<String> getRowpartitionDims();

    /**
     * Dimension numbers of the column headers; each column's member list in getColpartitionDimMems
     * follows this order.
     */
    List<String> getColpartitionDims();

    /**
     * Row index to the members that row stands for, in the order of {@link #getRowpartitionDims()}.
     */
    Map<Integer, List<CellDimMember>> getRowpartitionDimMems();

    /**
     * Column index to the members that column stands for, in the order of {@link #getColpartitionDims()}.
     */
    Map<Integer, List<CellDimMember>> getColpartitionDimMems();

    /**
     * The members of a row by dimension number (empty when the row stands for none).
     */
    Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row);

    /**
     * Same as getRowpartitionDimMemsByRow, for a column: empty when the column stands for none.
     */
    Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col);

    Map<String, Map<String, String>> getFormulaMap();

    void setFormulaMap(Map<String, Map<String, String>> formulaMap);

    boolean isHasFloat();

    String getProcessType();

    void setProcessType(String processType);

    Long getProcessId();

    void setProcessId(Long processId);

    /**
     * The areas of a fixed report (none for a dynamic one).
     */
    List<MultiAreaManager> getMultiAreaManager();

    /**
     * The area the cell at (row, col) lies in, with the cell's place in it; null when it lies in none.
     */
    AreaInfo getAreaInfoByRowCol(int row, int col);

    /**
     * Takes the model (and business model) of the template the report is laid out from.
     */
    void initModelObj(ITemplateModel templateModel);

    /**
     * The model taken by initModelObj from the template.
     */
    Model getModelobj();

    /**
     * The business model taken by initModelObj with the model.
     */
    Long getBusModelid();

    /**
     * Lays the report out from its template: the page members, and the rows and columns of header members
     * (every combination of the members of the row, and of the column, dimensions) with their header cells.
     */
    void buildReportManager(ITemplateModel templateModel);

    /**
     * The members of the page dimensions that the report may switch to, by dimension number.
     */
    Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel);

    /**
     * The cells whose values were deleted since the last save, each as row, {@link #getDeleteSepar()}, column.
     */
    Set<String> getToDeleteData();

    /**
     * Splits each entry of getToDeleteData into row and column: if it were ",", the entry "3,5"
     * would be row 3, column 5.
     */
    String getDeleteSepar();

    /**
     * Metric number to its data type (the index of MetricDataTypeEnum).
     */
    Map<String, Integer> getMetricDatatypeMap();

    /**
     * The header column that holds the metric of each row, null when the metric is not a row dimension.
     */
    Integer getMetricColIndex();

    /**
     * The header row that holds the metric of each column, null when the metric is not a column dimension.
     */
    Integer getMetricRowIndex();

    void setShowNumber(boolean showNumber);

    void setShowMetricNumber(boolean showMetricNumber);

    void setVarFlagStr(String varFlagStr);

    /**
     * The report process the report's data belongs to.
     */
    Long getReportProcessId();

    /**
     * Dimension number to the members that float rows or columns of the report stand for.
     */
    Map<String, Set<String>> getFloatMembers();
}
