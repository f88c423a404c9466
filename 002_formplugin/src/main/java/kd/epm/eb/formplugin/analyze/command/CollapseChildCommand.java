/*
 * Collapses a tree row in the difference-analysis grid by removing the rows beneath it that are
 * indented deeper than it. They come out of the back-end sheet, the row member list and the
 * front-end spread, and the row's group marker is then reset. The row and spread manager come from
 * the constructor. beforeExecute supplies a spread container if none was given, doExecute edits
 * the data, and afterExecute writes the spread manager back to the cache.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class CollapseChildCommand extends DiffAnalyzeCommand {
	/**
	 * Index of the row to collapse; row 0 is never collapsed, and the row must be below the size
	 * of the row member list.
	 */
	private int row;
	private IDiffAnalyzeSpreadManager spreadManager = null;
	private SpreadContainer spreadContainer = null;
	
	public CollapseChildCommand(int row, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer){
		this.row = row;
		this.spreadManager = spreadManager;
		this.spreadContainer = spreadContainer;
	}
	@Override
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		super.beforeExecute(formPlugin);
		if (spreadContainer == null){
			spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
		}
	}
	@Override
	protected void doExecute(IDiffAnalyzePlugin formPlugin) {
		List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if (row > 0 && rowCellDimMembers != null && rowCellDimMembers.size() > row){
        	// 获取操作行父节点信息
        	StyleCell parentStyleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
        	DiffCellDimMember parentCellDimMember = rowCellDimMembers.get(row);
        	if(parentStyleCell != null && parentCellDimMember != null) {
        		// 删除行集合以及删除行控制
        		int parentIndent = parentStyleCell.getTextIndent();
        		int size = rowCellDimMembers.size();
        		List<Integer> rowIndexes = new LinkedList<Integer>();
        		// 寻找子节点
        		for (int i = row + 1; i < size; i++){
        			DiffCellDimMember cellDimMember = rowCellDimMembers.get(i);
        			StyleCell styleCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, i, 0);
        			if (cellDimMember != null && styleCell != null && styleCell.getTextIndent() > parentIndent){
        				rowIndexes.add(i);
        			} else {
        				break;
        			}
        		}
        		if (rowIndexes.size() > 0){
        			// Deleting from the highest index down keeps the lower indexes valid: [3, 4]
        			// becomes [4, 3], so removing row 4 does not shift row 3.
        			Collections.reverse(rowIndexes);
        			// 先操作后端的维度成员
        			for (Integer r : rowIndexes){
        				// The cast selects List.remove(int index) rather than remove(Object),
        				// which would look for an Integer element.
        				rowCellDimMembers.remove((int)r);
        				sheet.delRow(r);
        			}
        			// The front-end rows are removed in one call, once the back-end lists already
        			// match.
        			getSpreadContainer().deleteRowCol(rowIndexes, null);
        		}
        		// A leaf parent gets no group marker; any other parent is marked as expandable
        		// again and keeps its drill type and ti values.
        		getSpreadContainer().setGroupColNode(
                        Collections.singletonList(new CellGroupNodeInfo(row, 0, parentCellDimMember.isIsleaf() ? GroupNodeTypeEnum.NONE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex(),
                                parentCellDimMember.getDrill(), parentCellDimMember.getTi())));
        	}
        }
	}
	@Override
	protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
		super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
	}
	public SpreadContainer getSpreadContainer() {
		return spreadContainer;
	}
	public CollapseChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
		return this;
	}	
}
