package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * The state of a report laid out from a template: its book of cells, the members shown for page dimensions, the
 * dimension views, the row and column header dimensions with the members each row and column stands for, the
 * formulas on cells, and the report process it belongs to.
 */
public interface IEbSpreadManager {

    IEBook getEbook();

    void setEbook(IEBook ebook);

    Map<String, PageViewDimMember> getPageViewDims();

    Map<String, Long> getDimemsionViews();

    /**
     * Dimension number to the numbers of every member the report lays out in that dimension.
     */
    Map<String, Set<String>> getAlldimensionWithMembers();

    List<String> getRowpartitionDims();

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

    Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col);

    Map<String, Map<String, String>> getFormulaMap();

    void setFormulaMap(Map<String, Map<String, String>> formulaMap);

    boolean isHasFloat();

    String getProcessType();

    void setProcessType(String processType);

    Long getProcessId();

    void setProcessId(Long processId);
}
