package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The state of a difference analysis grid: its book (one sheet), the model, dataset and business model it reads,
 * the dimension views, the row dimension (first column), the column dimension (a column per member, beside the
 * scheme's analysis columns), the common (page) dimensions with their one member each, the member each row and
 * column header stands for, the row that holds the scheme's column names, and the data unit shown.
 */
public interface IDiffAnalyzeSpreadManager {

    /**
     * Always one sheet for a difference analysis grid.
     */
    IEBook getEbook();

    Long getModelid();

    Long getDatasetid();

    Long getBusmodelid();

    Map<String, Long> getDimemsionViews();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    void setMemberPerm(IMemberPermCache memberPerm);

    /**
     * Row index to the member its first column stands for (null for rows that stand for none).
     */
    List<DiffCellDimMember> getRowCellDimMembers();

    /**
     * Column index to the member of the column dimension it stands for (null for columns that stand for none).
     */
    List<DiffCellDimMember> getColCellDimMembers();

    Dimension getRowDimension();

    Dimension getColDimension();

    /**
     * The columns follow the column dimension through buildReportColPartition, which lays them out
     * again from its members.
     */
    void setColDimension(Dimension colDimension);

    List<Dimension> getCommonDimension();

    DiffAnalyzeScheme getDiffAnalyzeScheme();

    /**
     * The scheme's analysis columns are placed beside the column dimension's members by
     * buildReportColPartition.
     */
    void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme);

    /**
     * Lays the columns out again from the column dimension's members and the scheme's analysis columns; returns
     * the header cells made.
     */
    List<ECell> buildReportColPartition();

    /**
     * The row whose cells hold the names of the scheme's analysis columns.
     */
    int getSchemeRowIndex();

    boolean isHideEmptyRows();

    /**
     * The data unit shown: amounts are divided by 10 to its power ("0" or empty for none).
     */
    String getDataUnit();

    /**
     * Same form as getDataUnit, for example "4" shows 123450000 as 12345.
     */
    void setDataUnit(String dataUnit);
}
