/*
 * Keeps a member of the matching "IC_" view in step with the internal-company parent chosen for an
 * organization view member on ViewMemberEditPlugin. checkICViewMember compares the parent number
 * cached under ICMEMBINFO with the form's current one, then deletes, adds or moves that member
 * inside a transaction and pushes the view's datasets to the OLAP dimension update. Each helper
 * finds the IC view from the edited view's number and the model id, and every helper except the
 * sync throws when that view is missing. Any error rolls the transaction back and is rethrown as a
 * business exception.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 更新组织视图成员时，同时更新对应的往来组织（IC）视图成员
 */
public class ICViewMembUpdatePlugin {
    /**
     * The editing plugin supplies all form values, the page cache and the model id, so this class
     * has no state of its own.
     */
    private ViewMemberEditPlugin viewMemberEditPlugin;

    public ICViewMembUpdatePlugin(ViewMemberEditPlugin viewMemberEditPlugin) {
        this.viewMemberEditPlugin = viewMemberEditPlugin;
    }

    public void checkICViewMember() {
        String oldICMembInfo = viewMemberEditPlugin.getPageCache().get("ICMEMBINFO");
        String newICMembInfo = viewMemberEditPlugin.getICmembInfo();

        try(TXHandle tx = TX.required()) {
            try {
                // Old set and new null deletes, old null and new set adds, both null or equal does
                // nothing, and any other change moves the member. The no-change return skips both
                // the OLAP sync and the cache write.
                if (oldICMembInfo != null && newICMembInfo == null) { // 删除IC视图下的成员
                    deleteICmember(oldICMembInfo);

                } else if (oldICMembInfo == null && newICMembInfo != null) { // 新增IC视图下的成员
                    addICmember(newICMembInfo);

                } else if ((oldICMembInfo == null && newICMembInfo == null)
                        || (oldICMembInfo.equals(newICMembInfo))) { // 不同步IC视图的成员
                    return;

                } else { // 更新IC视图下的成员
                    updateICmember(newICMembInfo, oldICMembInfo);
                }
                // 立即进行同步IC视图到立方体
                syncOlapDataIcEntity();

            } catch (Throwable e) {
                // The original cause's message is carried into the business exception text.
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("更新往来组织成员失败：%1","ICViewMembUpdatePlugin_0", "epm-eb-formplugin", e.getMessage()));
            }
        }

        // 更新上次填的往来组织信息缓存
        viewMemberEditPlugin.getPageCache().put("ICMEMBINFO", newICMembInfo);
    }

    private void syncOlapDataIcEntity() {
        // The IC view is found by prefixing the organization view's number; for example, view V01
        // maps to IC_V01 in the same model.
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id",
                "number,model", new Object[]{"IC_" + entityViewNum, modelId});

        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        // Only the datasets tied to the IC view are passed to the InternalCompany dimension
        // update.
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, viewId);
        ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets,
                SysDimensionEnum.InternalCompany.getNumber(), config);
    }

    private void deleteICmember(String oldParentNum) {
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();
        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id",
                "number,model", new Object[]{"IC_" + entityViewNum, modelId});
        if (viewId == null){
            throw new KDBizException(ResManager.loadKDString("未找到该组织视图对应的往来组织视图","ICViewMembUpdatePlugin_1", "epm-eb-formplugin"));
        }

        // The member is matched by IC view and the form's member number, since the IC member uses
        // the same number as the organization member.
        QFBuilder qb = new QFBuilder();
        String number = (String) viewMemberEditPlugin.getValue("number",null);
        qb.add("view", "=", viewId);
        qb.add("number", "=", number);

        // The old parent's id is looked up before the delete so that updateParentIsLeaf can be
        // called on it once the child is gone.
        Long oldParentId = (Long)CommonServiceHelper.getValueFromDB("eb_viewmember", "id",
                "number,view", new Object[] { oldParentNum,  viewId});

        DeleteServiceHelper.delete("eb_viewmember", qb.toArrays());
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember", oldParentId);
    }

    private void addICmember(String parentNum) {
        DynamicObject memb = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");

        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();

        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id",
                "number,model", new Object[]{"IC_" + entityViewNum, modelId});
        if (viewId == null){
            throw new KDBizException(ResManager.loadKDString("未找到该组织视图对应的往来组织视图","ICViewMembUpdatePlugin_1", "epm-eb-formplugin"));
        }

        // The parent is looked up by its number inside the IC view, and its id and long number
        // become the new member's parent link and path prefix.
        DynamicObject parentObj = CommonServiceHelper.getDynamicObject("eb_viewmember",
                "id,longnumber", "number,view", new Object[] { parentNum, viewId});

        Long parentId = parentObj.getLong("id");
        memb.set("parent", parentId);
        memb.set("id", GlobalIdUtil.genGlobalLongId());
        memb.set("membersource", 0);
        memb.set("model", modelId);
        memb.set("dimension", CommonServiceHelper.getValueFromDB("epm_dimension", "id",
                "number,model", new Object[]{SysDimensionEnum.InternalCompany.getNumber(),modelId}));

        memb.set("enable", 1);
        memb.set("status", "C");
        memb.set("level", 4); // 视图成员层级
        String number = (String) viewMemberEditPlugin.getValue("number",null);
        // The base member is fetched or created from the member number and model.
        memb.set("memberid", DimensionServiceHelper.getOrNewICBaseMember(number, modelId)); // 基础成员Id
        memb.set("view", viewId);
        // longnumber:里面不含视图编码
        memb.set("longnumber", parentObj.getString("longnumber") + "!" + number);
        memb.set("aggoprt", viewMemberEditPlugin.getValue("aggoprt", null));
        memb.set("name", viewMemberEditPlugin.getValue("name",null));

        // The new member goes after its siblings: a current maximum of 5 under this parent gives
        // 6.
        int dseq = CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember",
                parentId, null);
        memb.set("dseq", ++dseq);
        memb.set("isleaf", 1); // 是否末级

        // number:里面不含视图编码
        memb.set("number", number);

        memb.set("modifier", UserUtils.getUserId());
        memb.set("modifydate", TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[] { memb });

        // The parent is refreshed after the save, once it has gained this child.
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember", parentId);
    }

    private void updateICmember(String newParentNum, String oldParentNum) {
        String entityViewNum = (String) viewMemberEditPlugin.getValue("view", "number");
        Long modelId = viewMemberEditPlugin.getModelId();

        Long viewId = (Long) CommonServiceHelper.getValueFromDB("eb_dimensionview", "id",
                "number,model", new Object[]{"IC_" + entityViewNum, modelId});
        if (viewId == null){
            throw new KDBizException(ResManager.loadKDString("未找到该组织视图对应的往来组织视图","ICViewMembUpdatePlugin_1", "epm-eb-formplugin"));
        }

        DynamicObject newParentObj = CommonServiceHelper.getDynamicObject("eb_viewmember",
                "id,longnumber", "number,view", new Object[] { newParentNum, viewId});
        String number = (String) viewMemberEditPlugin.getValue("number",null);

        Long newParentId = newParentObj.getLong("id");
        String newLongNumber = newParentObj.getString("longnumber") + "!" + number;
        int dseq = CommonServiceHelper.getMaxDseqOfSameLevel("eb_viewmember",
                newParentId, null);
        ++dseq;


        // A direct SQL update in the EPM route changes only the parent, long number and sequence
        // of the row that has this IC view id and number; modifier and modify date are left as
        // they were.
        String sql = "update t_eb_viewmember set fparentid = ? ,flongnumber = ? ,fdseq = ? where fviewid = ? and fnumber = ?";
        DBRoute route = new DBRoute("EPM");
        DB.update(route, sql, new Object[]{newParentId, newLongNumber, dseq, viewId, number});

        // Both parents are refreshed, because the old one has lost a child and the new one has
        // gained one.
        Long oldParentId = (Long)CommonServiceHelper.getValueFromDB("eb_viewmember", "id",
                "number,view", new Object[] { oldParentNum,  viewId});
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember", oldParentId);
        CommonServiceHelper.updateParentIsLeaf("eb_viewmember", newParentId);
    }
}
