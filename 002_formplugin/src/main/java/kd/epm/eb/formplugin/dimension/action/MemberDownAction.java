/*
 * Moves the selected dimension member one place down among its siblings by swapping its display
 * sequence with the next sibling's. doAction first runs the shared move-action chain, and only if
 * isDoAction is still true does it call downMember. downMember runs inside a LogStats trace that
 * is logged even when it throws. It loads the member, rejects preset members, finds the nearest
 * following sibling, swaps the two dseq values, saves both rows and bumps the cached member's seq.
 * The tree refresh and refocus after the move come from MemberMoveAction.afterAction.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberDownAction extends MemberMoveAction {
    public MemberDownAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            LogStats stats = new LogStats("budget-log : ");
            stats.addInfo("begin-down-member.");
            try {
                downMember(stats);
            } finally {
                stats.addInfo("end-down-member.");
                log.info(stats.toString());
            }
        }
    }

    private void downMember(LogStats stats) {
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // 当前节点选中成员
        boolean hasDataset = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("dataset");
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getId(),
                entityNumber, hasDataset ? "id, number, dseq, membersource, dataset" : "id, number, dseq, membersource");
        // Checked against the freshly loaded row rather than the cached member info, so a preset
        // member is refused even if the cached source is stale.
        if (MemberSourceEnum.PRESET.getIndex().equals(selectMember.getString("membersource"))) {
            getView().showTipNotification(
                    ResManager.loadKDString("不允许改变预置成员顺序", "DimensionManagerList_16", "epm-eb-formplugin"));
            return;
        }
        QFBuilder builder = new QFBuilder();

        builder.add("model", "=", getDimInfo().getModel().getId());
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        builder.add("parent", "=", getDimInfo().getMember().getParentId());
        if (hasDataset) {
            DynamicObject dataset = selectMember.getDynamicObject("dataset");
            // A member with no dataset is compared against dataset 0, so siblings are looked up
            // only within the same dataset value.
            builder.add("dataset", "=", dataset == null ? 0L : dataset.getPkValue());
        }
        // Strictly greater dseq, ordered by dseq and limited to one row, gives the immediate next
        // sibling; with sibling dseqs 3, 5 and 9 and the member at 3, the row at 5 is returned.
        builder.add("dseq", ">", selectMember.getInt("dseq"));
        DynamicObjectCollection dcs = QueryServiceHelper.query("queryMemBrother", entityNumber, "id", builder.toArray(),
                "dseq", 1);
        if (dcs != null && dcs.size() > 0) {
            // 获取同级节点
            DynamicObject targetMember = dcs.get(0);
            // The query returned only id, so the sibling is reloaded as a full entity that can be
            // modified and saved.
            targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"),
                    getDimInfo().getDimension().getMembermodel(),
                    "id, number, dseq, membersource");
            if (targetMember == null) return;
            // A preset sibling blocks the swap too, so a preset member is never pushed up by a
            // move of its neighbour.
            if (MemberSourceEnum.PRESET.getIndex().equals(targetMember.getString("membersource"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("不允许改变预置成员顺序", "DimensionManagerList_16", "epm-eb-formplugin"));
                return;
            }
            int selectSeq = selectMember.getInt("dseq");
            int targetDeq = targetMember.getInt("dseq");
            // Swaps the values; with the member at 3 and the target at 5, the member ends at 5 and
            // the target at 3.
            targetMember.set("dseq", selectSeq);
            selectMember.set("dseq", targetDeq);
            // 保存节点
            SaveServiceHelper.save(new DynamicObject[]{selectMember, targetMember});
            stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" + selectMember.getInt("dseq") + ", beginSeq=" + selectSeq);
            stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq") + ", beginSeq=" + targetDeq);
            // 更新当前成员顺序
            getDimInfo().getMember().setSeq(getDimInfo().getMember().getSeq() + 1);
        } else {
            // No sibling with a larger dseq means the member is already last at its level.
            getView().showTipNotification(
                    ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionManagerList_17", "epm-eb-formplugin"));
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
