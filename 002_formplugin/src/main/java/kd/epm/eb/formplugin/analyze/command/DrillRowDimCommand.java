/*
 * Expands one row of the difference-analysis grid by inserting member rows for a dimension member
 * beneath it. beforeExecute prepares the model cache helper, member permission cache and spread
 * container as needed, and shares the first two with the spread manager. doExecute marks the row
 * as collapsible and has DiffAnalyzeHelper insert the members into the back-end. It then mirrors
 * the new rows and values in the front-end, refreshes their group markers and runs a nested
 * RefreshCellDataCommand for their data. afterExecute caches the spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DrillTypeEnum;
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
 * 下钻维度（第一列）成员
 */
public class DrillRowDimCommand extends DiffAnalyzeCommand {
    /**
     * Grid row being expanded; also used as an index into the spread manager's row member list.
     */
    private int row;
    private String dimNumber;
    private String memNumber;
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    /**
     * Scheme handed on to the nested data refresh.
     */
    private DiffAnalyzeScheme diffAnalyzeScheme;

    public DrillRowDimCommand(int row, String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager,DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Dependencies are built only when absent, so values from the setters survive; the
        // permission cache needs the helper first.
        if (modelCacheHelper == null && spreadManager != null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        if (memberPerm == null && modelCacheHelper != null && spreadManager != null) {
            memberPerm = MemberPermCacheServiceHelper.build(null,
                    spreadManager.getModelid(), modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }

        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(this.modelCacheHelper);
            spreadManager.setMemberPerm(this.memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (dimNumber == null || memNumber == null) {
            return;
        }

        // 获取操作行父节点信息
        DiffCellDimMember parentCellDimMember = spreadManager.getRowCellDimMembers().get(row);
        if (parentCellDimMember != null) {
            // 父节点标识是否需要变更
            boolean isDrill = !parentCellDimMember.getDimNumber().equals(dimNumber);
            // 标识父节点进行收起操作
            getSpreadContainer().setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(
                    row,
                    0,
                    GroupNodeTypeEnum.COLLAPSE.getIndex(),
                    isDrill ? DrillTypeEnum.DEFAULT.getIndex() : DrillTypeEnum.NONE.getIndex(),
                    parentCellDimMember.getTi()
            )));
        }

        // 获取要下钻的成员成员集
        List<Member> cacheMembers = DiffAnalyzeHelper.getMember(getModelCacheHelper(), getMemberPerm(), dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);
        // 添加成员显示结构并还原现有单元格内容
        List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, cacheMembers);
        // With no cells, no front-end rows are inserted, but the row keeps the collapse marker set
        // above.
        if (updateUICells == null || updateUICells.size() <= 0) {
            return;
        }
        // 批量操作前端插行
        spreadContainer.insertRowsBelow(row, updateUICells.size(), true);
        // 批量更新前端单元格内容
        spreadContainer.updateCellValue2(updateUICells);
        // 刷新操作栏行类型
        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1, updateUICells.size(), spreadManager.getEbook().getSheet(0));
        // 刷新数据
        new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(),diffAnalyzeScheme,spreadManager).execute(formPlugin);
        // 仅允许编辑数据区
        spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public DrillRowDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillRowDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public DrillRowDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
