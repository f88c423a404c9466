/*
 * Replaces the column members of the difference-analysis grid with the members reached from one
 * column member, then rebuilds the whole spread. beforeExecute prepares the model cache helper,
 * member permission cache and spread container, and hands the first two to the spread manager.
 * doExecute finds the clicked column member and loads its drill range, or its parent for a
 * negative range. It then clears every column after the first in both sheet and front-end, reloads
 * the column dimension, rebuilds the column area and sends the whole workbook to the front-end.
 * afterExecute caches the spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 下钻维度（列）成员
 */
public class DrillColDimCommand extends DiffAnalyzeCommand {
    private String dimNumber;
    private String memNumber;
    /**
     * Drill range passed to the member lookup; any negative value means drilling up to the parent
     * instead.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    /**
     * Decides which way updateDrillDownLevel is told to move; it is set through setDrillDown and
     * is separate from the sign of range.
     */
    private boolean isDrillDown = true;

    public DrillColDimCommand(String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Each dependency is built only when not already set, so values given through the setters
        // are kept; the permission cache needs the helper, so the order matters.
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
            // Lets the spread manager use the same helper and permission cache as this command in
            // its later builds.
            spreadManager.setModelCacheHelper(this.modelCacheHelper);
            spreadManager.setMemberPerm(this.memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // 获取当前列维度节点
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        if (dimNumber == null || memNumber == null || colCellDimMembers == null || spreadManager == null) {
            return;
        }
        DiffCellDimMember member = null;
        // The first column member matching both dimension and member number is used; with no match
        // the command ends without changes.
        for (DiffCellDimMember cellDimMember : colCellDimMembers) {
            if (cellDimMember != null && dimNumber.equals(cellDimMember.getDimNumber()) && memNumber.equals(cellDimMember.getMemNumber())) {
                member = cellDimMember;
                break;
            }
        }
        if (member == null) {
            return;
        }
        // 当推算的级次为负数时，为当前成员的父成员
        boolean isDrillUp = range < 0;
        List<Member> cacheMembers = null;
        if (isDrillUp) {
            Member cacheMember = modelCacheHelper.getMember(dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber);
            // No parent lookup happens when the parent number is null or equals the dimension
            // number; cacheMembers then stays null and the command stops.
            if (cacheMember != null && cacheMember.getParentNumber() != null
                    && !cacheMember.getParentNumber().equals(dimNumber)) {
                cacheMembers = DiffAnalyzeHelper.getMember(modelCacheHelper, memberPerm, dimNumber, spreadManager.getDimemsionViews().get(dimNumber), cacheMember.getParentNumber(), RangeEnum.ONLY.getIndex());
            }
        } else {
            // 获取成员集内容
            cacheMembers = DiffAnalyzeHelper.getMember(modelCacheHelper, memberPerm, dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);
        }
        // An empty member set leaves the grid untouched, because this check comes before anything
        // is deleted.
        if (cacheMembers == null || cacheMembers.size() <= 0) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        Dimension colDimension = spreadManager.getColDimension();

        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();

        // 删除老的列数据标识内容
        // 取当前实际列数
        int maxCol = sheet.getRealMaxCols();
        List<Integer> indexes = new ArrayList<Integer>(maxCol - 1);
        // Deletes from the last column down to column 1, keeping column 0. With 5 columns it
        // removes 4, 3, 2 and 1, and the same descending list goes to the front-end.
        for (int i = maxCol - 1; i > 0; i--) {
            sheet.delColumn(i);
            indexes.add(i);
        }
        spreadContainer.deleteRowCol(null, indexes);
        // 清除后端对象维度中的数据
        colDimension.clearMember();
        // 向后端对象维度增加成员数据
        for (Member m : cacheMembers) {
            // Cached members are converted to model members before being added to the column
            // dimension.
            colDimension.add(kd.epm.eb.common.model.Member.loadFormCache(m));
        }

        // 更新行成员中节点标识
        if (rowCellDimMembers != null && rowCellDimMembers.size() > 0) {
            // Clearing the refreshed flag makes every row member count as not yet refreshed for
            // the new columns.
            rowCellDimMembers.forEach(c -> {
                if (c != null) {
                    c.setRefreshed(false);
                }
            });
        }
        // 重新刷新指标方案，并设置到后台对象中
        spreadManager.setDiffAnalyzeScheme(formPlugin.refreshMetas(formPlugin.getSchemeConfig()));

        // 重新构建列区域
        List<ECell> updateUICells = spreadManager.buildReportColPartition();
        // 强制刷新一把任务节点标识
        spreadManager.getRowCellDimMembers().forEach(rc -> {
            if (rc != null) {
                rc.setRefreshed(false);
            }
        });
        // 重新生成表格
        try {
            String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
            // The workbook JSON is GZIP-compressed and Base64-encoded, then sent with a base64
            // prefix so the front-end replaces the whole spread.
            byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
            spreadContainer.rebuildSpread("base64" + new String(bb));

            //增加冻结列
            spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
            // 仅允许编辑数据区
            spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
            // 设置第一列为200宽度
            spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
            // 关闭工具栏显示
            spreadContainer.closeToolbar();
            // 刷新操作栏行类型
            DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);

        } catch (Exception e) {
            log.error(e);
            // Any failure while rebuilding is logged and rethrown as a business exception carrying
            // the original message.
            throw new KDBizException(ThrowableHelper.getMessage(e));
        }

        // 设置下钻状态
        if (isDrillDown) {
            // 下钻 updateUICells为空不设置
            if (updateUICells != null && updateUICells.size() > 0) {
                formPlugin.updateDrillDownLevel(true);
            }
        } else {
            // 上钻
            formPlugin.updateDrillDownLevel(false);
        }
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }

    public boolean isDrillDown() {
        return isDrillDown;
    }

    public void setDrillDown(boolean drillDown) {
        isDrillDown = drillDown;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setting a helper before execute stops beforeExecute from building one from the model id.
     */
    public DrillColDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillColDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public DrillColDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
