/*
 * Moves the current member one place up among its siblings by swapping its display sequence (dseq)
 * with the nearest sibling above it. doAction runs the base doAction and, if the action is still
 * allowed, calls upMember inside a LogStats trace that the finally block writes to the log.
 * upMember refuses a preset member on either side of the swap and loads the sibling with the
 * largest smaller dseq. It then saves both rows and lowers the cached member's sequence in
 * DimManagerInfo.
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

public class MemberUpAction extends MemberMoveAction {

    public MemberUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            LogStats stats = new LogStats("budget-log : ");
            stats.addInfo("begin-up-member.");
            try {
                // The finally block writes the end marker and the log line even when upMember
                // returns early or throws.
                upMember(stats);
            } finally {
                stats.addInfo("end-up-member.");
                log.info(stats.toString());
            }
        }
    }


    /*上移：
        1、取当前成员的 dseq
        2、取同级中 dseq 小于当前成员且最大的成员
        3、交换两者的 dseq*/
    private void upMember(LogStats stats) {
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // Only member entities that have a dataset property are filtered by dataset and loaded
        // with it, so siblings in other datasets are never swap candidates.
        boolean hasDataset = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("dataset");
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getId(),
                entityNumber,
                hasDataset ? "id, number, dseq, membersource, dataset" : "id, number, dseq, membersource");

        //预置成员，不允许通过调整序号改变排序
        if (MemberSourceEnum.PRESET.getIndex().equals(selectMember.getString("membersource"))) {
            getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序", "DimensionManagerList_16", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        int begin_sel_seq = selectMember.getInt("dseq");

        // A dseq of 1 or below is treated as already first without querying siblings.
        if (begin_sel_seq <= 1) {
            getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionManagerList_15", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        QFBuilder builder = new QFBuilder();
        // 2. 取同级中的上一个成员
        builder.add("model", "=", getDimInfo().getModel().getId());
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        builder.add("parent", "=", getDimInfo().getMember().getParentId());
        if (hasDataset) {
            DynamicObject dataset = selectMember.getDynamicObject("dataset");
            // A member with no dataset is matched against siblings whose dataset is 0.
            builder.add("dataset", "=", dataset == null ? 0L : dataset.getPkValue());
        }
        // With descending dseq order and a limit of 1, the query returns the closest sibling
        // above; for dseq 5 with siblings at 2 and 4 it returns the one at 4, even when gaps
        // exist.
        builder.add("dseq", "<", begin_sel_seq);
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                "queryMemBrother",
                getDimInfo().getDimension().getMembermodel(),
                "id",
                builder.toArray(),
                "dseq desc",
                1);
        // No sibling with a smaller dseq means the member is already first, even if its own dseq
        // is above 1.
        if (dcs == null || dcs.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionManagerList_15", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        DynamicObject targetMember = dcs.get(0);
        // The query row holds only id, so the full record is reloaded to read and write dseq; null
        // means the row could not be loaded by that id.
        targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"), getDimInfo().getDimension().getMembermodel(),
                "id, number, dseq, membersource");
        if (targetMember == null) {
            return;
        }
        // Swapping with a preset member would change that member's position, so this is refused
        // too.
        if ( MemberSourceEnum.PRESET.getIndex().equals(targetMember.getString("membersource"))) {
            getView().showTipNotification(ResManager.loadKDString("不允许改变预置成员顺序", "DimensionManagerList_16", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        stats.addInfo("targetMember-begin:number = " + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq"));

        // 3. 交换顺序
        int target_sel_Seq = targetMember.getInt("dseq");
        // Example: selected at 5 and target at 4 become 4 and 5, and both rows are saved in one
        // call.
        targetMember.set("dseq", begin_sel_seq);
        selectMember.set("dseq", target_sel_Seq);
        SaveServiceHelper.save(new DynamicObject[]{selectMember, targetMember});
        stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" + selectMember.getInt("dseq") + ", beginSeq=" + begin_sel_seq);
        stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq") + ", beginSeq=" + target_sel_Seq);

        // Adjusts the cached sequence by one rather than copying target_sel_Seq, so it equals the
        // saved dseq when the two values were adjacent.
        getDimInfo().getMember().setSeq(getDimInfo().getMember().getSeq() - 1);
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

}
