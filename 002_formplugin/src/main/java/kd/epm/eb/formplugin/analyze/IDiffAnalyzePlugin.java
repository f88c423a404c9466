package kd.epm.eb.formplugin.analyze;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * A difference analysis page as its commands and menu actions use it: its scheme, its grid (spread manager and
 * container), the model and dataset it reads, the member pickers of its page dimensions and its page cache.
 */
public interface IDiffAnalyzePlugin extends IFormPlugin {

    IFormView getView();

    String getSpreadKey();

    SpreadContainer getspreadContainer();

    SpreadSelector getSpreadSelector();

    IDiffAnalyzeSpreadManager getSpreadManager();

    /**
     * Keeps the spread manager in the page cache for the next request.
     */
    void cacheSpreadManager();

    /**
     * The scheme as the page's columns entry now stands.
     */
    DiffAnalyzeScheme getSchemeConfig();

    /**
     * The scheme with its analysis columns worked out again (data rows, expressions) for the page's members.
     */
    DiffAnalyzeScheme refreshMetas(DiffAnalyzeScheme scheme);

    /**
     * Whether the grid's data may be read with the scheme (it is complete); tells the user what is missing.
     */
    boolean canRefreshCellData(DiffAnalyzeScheme scheme);

    Long getModelId();

    Long getDatasetId();

    IModelCacheHelper getModelCacheHelper();

    IMemberPermCache getMemberPerm();

    /**
     * The dimensions of the dataset, in their order.
     */
    List<Dimension> getAllDimension();

    /**
     * The dimensions the scheme's columns name.
     */
    Set<String> getSchemeDims();

    /**
     * Dimension number to the key of its (single) member picker of the page.
     */
    Map<String, String> getF7KeyDimMap();

    /**
     * Dimension number to the key of its multiple member picker of the page.
     */
    Map<String, String> getF7KeyDimMapMulti();

    /**
     * Control key of a dimension picker to its dimension number.
     */
    Map<String, String> getDimCtrlKeyMap();

    /**
     * The dimension views chosen in the columns entry: dimension number, "_A" and the column id to the view id.
     */
    Map<String, Long> getEntryDimensionViews();

    /**
     * The columns' indexes to their names.
     */
    Map<String, String> getColIndexNameMap();

    /**
     * Puts the members in the multiple member picker of the dimension.
     */
    void setMultiSelectMembers(String dimNumber, List<Member> members);

    /**
     * Shows the members of the selected cell in the status bar.
     */
    void displayDimInfoOnStatusBar(SpreadSelector selector);

    /**
     * Counts a drill down (or up) of the column dimension.
     */
    void updateDrillDownLevel(boolean increaseLevel);

    /**
     * Values in the page cache are kept as strings and last only as long as this page.
     */
    default String getCache(String key) {
        return getView().getPageCache().get(key);
    }

    default void setCache(String key, String value) {
        getView().getPageCache().put(key, value);
    }

    /**
     * Whether the selection is a row header (first column) standing for a member.
     */
    default boolean isClickRowDimCell(SpreadSelector selector) {
        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
        // Only column 0 holds row headers. Without a selection, a spread manager or a row member
        // list, the answer is false.
        if (selector == null || spreadManager == null || selector.getStartCol() != 0 || spreadManager.getRowCellDimMembers() == null) {
            return false;
        }
        int row = selector.getStartRow();
        // The row must fall inside the row member list. A null entry is a row that stands for no
        // member.
        return row >= 0 && row < spreadManager.getRowCellDimMembers().size() && spreadManager.getRowCellDimMembers().get(row) != null;
    }

    /**
     * Whether the selection is a column header (first row, past the first column) standing for a member.
     */
    default boolean isClickColDimCell(SpreadSelector selector) {
        IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
        // Row 0 holds the column headers, and column 0 is left out because it belongs to the row
        // headers.
        if (selector == null || spreadManager == null || selector.getStartRow() != 0 || selector.getStartCol() <= 0
                || spreadManager.getColCellDimMembers() == null) {
            return false;
        }
        int col = selector.getStartCol();
        // The column is already known to be above 0, so only the upper bound of the column member
        // list is checked.
        return col < spreadManager.getColCellDimMembers().size() && spreadManager.getColCellDimMembers().get(col) != null;
    }
}
