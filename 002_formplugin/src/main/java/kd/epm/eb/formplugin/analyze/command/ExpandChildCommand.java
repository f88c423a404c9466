/*
 * Expands a row header of the difference analysis grid: the member in the first column of the
 * given row has its lower members, by the given range, fetched from its dimension view and
 * inserted as rows under it, and their data is then read. beforeExecute sets up the model cache,
 * the member permissions and the grid container, reusing any already set, and gives the first two
 * to the spread manager before doExecute runs. doExecute marks the parent cell as collapsible,
 * inserts and paints the new rows, and runs a RefreshCellDataCommand over exactly those rows with
 * the same cache, permissions and container. afterExecute puts the changed spread manager back in
 * the page cache, so the next request sees the inserted rows.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 展开行成员：把第一列成员在其维度中的下级（按范围）插入到该行下方，并刷新它们的数据
 */
public class ExpandChildCommand extends DiffAnalyzeCommand {

    /**
     * Index into the spread manager's row member list, which is also the grid row of the header
     * cell to expand.
     */
    private int row;
    /**
     * Passed unchanged to DiffAnalyzeHelper.getMember to choose which lower members are fetched.
     */
    private int range;
    private IDiffAnalyzeSpreadManager spreadManager;
    private DiffAnalyzeScheme diffAnalyzeScheme;
    /**
     * These three stay null until beforeExecute fills them, and are kept on the command so that a
     * second execution reuses them.
     */
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;

    public ExpandChildCommand(int row, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        // The base step runs first; the container built below uses formView, which this class
        // never sets itself.
        super.beforeExecute(formPlugin);
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        // Permissions need the business model of the grid's dataset, so they can only be built
        // once the model cache helper exists.
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build(null,
                    spreadManager.getModelid(), modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
        // The manager gets the same cache and permissions, so helper calls that go through the
        // manager read members the same way this command does.
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> rows = spreadManager.getRowCellDimMembers();
        // A row outside the list, or a row with no member (for example a non-member row), is left
        // alone.
        if (rows == null || row < 0 || row >= rows.size() || rows.get(row) == null) {
            return;
        }
        // Expansion only ever works on the row's own member; the next row is checked against it as
        // its child.
        DiffCellDimMember parent = rows.get(row);
        // 已展开（下一行挂在该行下）时不再重复展开
        if (row + 1 < rows.size() && rows.get(row + 1) != null && rows.get(row + 1).getParent() == parent) {
            return;
        }
        // The view is looked up by the parent's dimension number in the manager's view map.
        List<Member> members = DiffAnalyzeHelper.getMember(modelCacheHelper, memberPerm, parent.getDimNumber(),
                spreadManager.getDimemsionViews().get(parent.getDimNumber()), parent.getMemNumber(), range);
        // The returned cells are what gets painted; none means nothing was inserted, so no grid
        // change follows.
        List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, members);
        if (updateUICells == null || updateUICells.isEmpty()) {
            return;
        }
        // The parent cell becomes a collapse node, so the next click on it folds the new rows; its
        // drill and ti values are passed on as they are.
        spreadContainer.setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(row, 0,
                GroupNodeTypeEnum.COLLAPSE.getIndex(), parent.getDrill(), parent.getTi())));
        // The cell count is used as the count of inserted rows: expanding row 3 with 4 cells
        // inserts rows 4 to 7, and the data refresh below covers rows 4 to 7.
        spreadContainer.insertRowsBelow(row, updateUICells.size(), true);
        spreadContainer.updateCellValue2(updateUICells);
        // Group node types of the new rows are set from their members, starting at the first
        // inserted row.
        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1, updateUICells.size(),
                spreadManager.getEbook().getSheet(0));
        // Only the new rows are read, with the same cache, permissions and container as this
        // command.
        new RefreshCellDataCommand(row + 1, row + updateUICells.size(), diffAnalyzeScheme, spreadManager)
                .setModelCacheHelper(modelCacheHelper).setMemberPerm(memberPerm).setSpreadContainer(spreadContainer).execute(formPlugin);
        // The first sheet is locked again after the edits.
        spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // Without this the inserted rows would be missing from the manager restored on the next
        // request.
        formPlugin.cacheSpreadManager();
    }
}
