/*
 * Opens a modal form for adding a dimension view, and separately rebuilds a view's
 * internal-company members from the dimension's member tree. doAction gets its show parameters
 * from getFormShowParameter, attaches the callback from getCloseBack and shows the form;
 * subclasses override these two hooks to change what opens. syncIcMembers counts the view's
 * current members and stops at five or more. Otherwise it copies the matching default members into
 * new view-member objects with fresh ids and remaps their parent links to those ids. It then
 * replaces the view's rows inside a new transaction and checks the view afterwards.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class ViewAddNewAction extends BaseOperationAction {

    public ViewAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        if (!isBeforeAction()) return;
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCloseCallBack(getCloseBack());
        getView().showForm(showParameter);
    }

    protected FormShowParameter getFormShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        // The form id depends on whether the plugin reports this dimension as a change type. The
        // cast means the plugin must be a BaseDimensionManager.
        if (((BaseDimensionManager) getPlugin()).isChangeType(this.getDimInfo())) {
            showParameter.setFormId("eb_changetypeviewadd");
        } else {
            showParameter.setFormId("eb_organizationview");
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("analyzeByViewId", getDimInfo().getViewId());
        showParameter.setCaption(ResManager.loadKDString("维度视图 - 新增", "DimensionManagerList_45", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    protected CloseCallBack getCloseBack() {
        // The plugin receives the close event under the key "addViewCloseBack", so its handler
        // must recognise that key.
        return new CloseCallBack(getPlugin(), "addViewCloseBack");
    }

    /**
     * These five numbers are looked up in the member tree, and their count matches the threshold
     * of five used below.
     */
    private static final List<String> IC_DEFAULT_MEMBERS = Arrays.asList("InternalCompany", "ICNone", "ICTotal", "ICEntity", "ICOEntity");

    protected void syncIcMembers(@NotNull DimManagerInfo dimInfo) {
        long modelId = dimInfo.getModelId();
        long dimensionId = dimInfo.getDimensionId();
        Long viewId = dimInfo.getViewId();
        // 当有数据时不进行同步
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("view", "=", viewId);
        Map<Object, DynamicObject> viewMembers = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id,number", builder.toArray());
        // 默认成员为5个
        if (viewMembers.size() >= 5) {
            getView().showTipNotification(ResManager.loadKDString("没有可同步的数据。", "DimensionManagerList_58", "epm-eb-formplugin"));
            return;
        }
        builder.clear();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", IC_DEFAULT_MEMBERS);
        String fields = "id,number,name,longnumber,dseq,level,aggoprt,isleaf,parent";
        Map<Object, DynamicObject> dimMembers = BusinessDataServiceHelper.loadFromCache("epm_icmembertree", fields, builder.toArray(), "level");
        String[] field = fields.split(",");
        Long userId = UserUtils.getUserId();
        List<DynamicObject> saveObject = new ArrayList<>(dimMembers.size());
        Map<Long, Long> idMaps = new HashMap<>(8);
        // For each source member, the listed fields are copied. "id" becomes memberid, which
        // points back to the source member, and the new row gets a freshly generated global id.
        // idMaps records the old id against the new one. "parent" temporarily holds the source
        // parent's id.
        for (Map.Entry<Object, DynamicObject> entry : dimMembers.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject viewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            for (String f : field) {
                if ("parent".equals(f)) {
                    viewMember.set(f, value.getLong("parent.id"));
                } else if ("id".equals(f)) {
                    viewMember.set("memberid", value.getString(f));
                    viewMember.set(f, DBServiceHelper.genGlobalLongId());
                    idMaps.put(value.getLong(f), viewMember.getLong(f));
                } else {
                    viewMember.set(f, value.get(f));
                }
            }
            String number = viewMember.getString("number");
            // ICEntity and ICOEntity are forced to be leaves, whatever the source row says.
            if ("ICEntity".equals(number) || "ICOEntity".equals(number))
                viewMember.set("isleaf", "1");
            viewMember.set("membersource", 0);
            viewMember.set("model", modelId);
            viewMember.set("dimension", dimensionId);
            viewMember.set("enable", 1);
            viewMember.set("status", "C");
            viewMember.set("view", viewId);
            viewMember.set("modifier", userId);
            viewMember.set("modifydate", TimeServiceHelper.now());
            saveObject.add(viewMember);
        }
        // If none of the default members were found, the method returns before the delete, so the
        // view's existing rows stay.
        if (saveObject.isEmpty()) return;
        // A second pass is needed because parents are remapped only after every new id exists. For
        // example, source parent 7, copied as new id 501, becomes parent 501. A parent outside the
        // copied set maps to null.
        saveObject.forEach(v -> v.set("parent", idMaps.get(v.getLong("parent"))));
        // The delete and the save share one new transaction. On an exception the error is logged
        // and the transaction is marked for rollback, so the delete is undone and no success tip
        // appears.
        try (TXHandle tx = TX.requiresNew("syncICMembers")) {
            try {
                DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("view", "=", viewId)});
                SaveServiceHelper.save(saveObject.toArray(new DynamicObject[0]));
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "DimensionManagerList_59", "epm-eb-formplugin"));
            } catch (Exception ex) {
                log.error("syncICMembers-error:", ex);
                tx.markRollback();
            }
        } finally {
            // checkView runs in the finally block, so it runs whether the save succeeded or was
            // rolled back.
            CubeUtils.get().checkView(modelId, dimensionId, viewId);
        }
    }
}
