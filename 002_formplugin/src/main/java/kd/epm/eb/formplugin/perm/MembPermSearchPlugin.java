/*
 * Lets a user look up which members of one dimension a chosen user or user group does or does not
 * hold a given permission on, and clear the member-permission cache. The model, dimension and
 * business-range lookups are narrowed before they open, and changing the model resets the two
 * dependent fields. Choosing a user clears the user group, and the reverse. The search button
 * checks the inputs, gets member ids from DimMembPermHelper, resolves names through the model
 * cache and refills the entry grid. The clean button asks for confirmation, then raises every
 * version row in eb_datapermversion by one.
 */
package kd.epm.eb.formplugin.perm;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 成员权限查询插件
 */
public class MembPermSearchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry grid that searchPerm empties and refills on each search.
     */
    private static final String entryentity   = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Registering for these three fields is what makes beforeF7Select run before each of their
        // lookups opens.
        this.addF7SelectListener(this, "dimension","bizrange","model");
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String f7Key = beforeF7SelectEvent.getProperty().getName();
        switch (f7Key) {
            case "dimension":
            case "bizrange":
                // Only records of the selected model are listed, and getModelId throws when no
                // model is chosen, so opening these lookups first shows the "choose a model"
                // message instead.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", this.getModelId()));
                break;
            case "model":
                // The view-based filters from ModelUtil restrict which models the lookup offers;
                // the missing break only falls into default, which does nothing more.
                List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
                beforeF7SelectEvent.getCustomQFilters().addAll(modelFilter);
            default:
                break;
        }
    }

    @Override
    public Long getModelId() {
        // Reads the id of the selected model, so callers of this method never receive null; an
        // empty field becomes a business exception.
        final Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "MembPermSearchPlugin_0"
                    , "epm-eb-formplugin"));
        }
        return modelId;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propKey = event.getProperty().getName();
        Object newVal  = event.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case "model":
                // 清空维度和业务模型
                this.getModel().setValue("dimension",null);
                this.getModel().setValue("bizrange",null);
                this.setBizCtrlRangeView();
                break;
            case "user":
                // Only a non-null new value clears the other field, so emptying the user field
                // leaves a chosen user group in place.
                if (newVal != null) {
                    this.getModel().setValue("usergroup", null);
                }
                break;
            case "usergroup":
                if (newVal != null) {
                    this.getModel().setValue("user", null);
                }
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "search":
                this.searchPerm();
                break;
            case "clean":
                // Nothing is cleared here; the callback id routes the answer to confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("是否清除所有体系的成员权限缓存？",
                                "MembPermSearchPlugin_7", "epm-eb-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener("cleanPermCache", this));
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Other callback ids are ignored, and the cache is cleared only when the answer is Yes.
        if (callBackId.equals("cleanPermCache")) {
            final int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                this.cleanPermCache();
            }
        }
    }

    private void setBizCtrlRangeView() {
        final Long modelId = (Long) this.getValue("model", "id");
        // With no model selected, the field's visibility is left as it was; otherwise bizrange is
        // shown only for models that isBGMDModel accepts.
        if (modelId != null) {
            this.getView().setVisible(ModelServiceHelper.isBGMDModel(modelId), "bizrange");
        }
    }

    /**
     * 查询指定用户/用户组在指定维度下的成员权限
     */
    private void searchPerm() {
        // 1.查询参数校验
        Long modelId = this.getModelId();   // 体系id
        // Inputs are checked in order: model, dimension, business range, user or group, then
        // permission type; the first missing one throws before the grid is touched.
        String dimNum = (String) this.getValue("dimension","number");
        if (dimNum == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择维度", "MembPermSearchPlugin_1"
                    , "epm-eb-formplugin"));
        }
        // 非集团管理模型暂不支持业务模型
        Long bizRangeId = (Long) this.getValue("bizrange", "id");
        if (ModelServiceHelper.isBGMDModel(modelId)) {
            if (bizRangeId == null || bizRangeId == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择业务模型", "MembPermSearchPlugin_8"
                        , "epm-eb-formplugin"));
            }
        }
        else {
            // For other models the business range field is ignored and 0 is passed on as the range
            // id.
            bizRangeId = 0L;
        }
        Long userId = (Long)this.getValue("user", "id");        // 用户
        Long userGrouopId = (Long)this.getValue("usergroup", "id");     // 用户组
        // If both fields held a value the user id would be used, but propertyChanged keeps at most
        // one of them filled.
        if (userId == null && userGrouopId == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择用户或用户组", "MembPermSearchPlugin_2"
                    , "epm-eb-formplugin"));
        }
        String permTypeNum = (String) this.getValue("permtype", null);
        if (permTypeNum == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择权限类型", "MembPermSearchPlugin_3"
                    , "epm-eb-formplugin"));
        }
        // The permission type field holds its number as text, which is parsed to an int and mapped
        // to the enum.
        DataPermTypeEnum permTypeEnum = DataPermTypeEnum.getPermTypeEnumByPermNum(Integer.parseInt(permTypeNum));
        boolean needHasPerm = (boolean) this.getValue("needhasperm", null);     // 有权限/无权限
        // 2.查询此维度下有/无权限的成员
        Set<Long> membIds = DimMembPermHelper.getPermMembIds(userId == null ? userGrouopId : userId
                , dimNum, modelId, bizRangeId, permTypeEnum, needHasPerm);
        // The grid is emptied before either branch runs, so a null result leaves an empty grid
        // with only the tip shown.
        IDataModel dataModel = this.getModel();
        // 3.清空表格后填入成员
        dataModel.deleteEntryData(entryentity);
        // A null set is not the same as an empty set: an empty set leaves the grid empty and shows
        // no tip.
        if (membIds == null) {  // 管理员或维度不控制权限--无法看到当前维度下的权限情况
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户/用户组是当前体系的管理员或当前维度不控制%1权限"
                    , "MembPermSearchPlugin_4", "epm-eb-formplugin", permTypeEnum.getPermName()));
        }
        else {
            DynamicInfoCollection membInfo = new DynamicInfoCollection("memberInfo - name,id,number"
                    , new String[]{"name", "id", "number"});
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (Long membId : membIds) {
                // An id missing from the model cache still gets a row with empty name and number,
                // so there is one row per returned id.
                Member member = modelCacheHelper.getMember(dimNum, membId);
                if (member != null) {
                    membInfo.addInfo(new Object[]{member.getName(), membId, member.getNumber()});
                }
                else {
                    membInfo.addInfo(new Object[]{"", membId, ""});
                }
            }
            // 将查询的成员填入表格，缓存中找不到的成员名称和编码为空
            if (!membInfo.isEmpty()) {
                // All rows are created in one batch and then filled by index, in the order of
                // membInfo, which follows the iteration order of the id set.
                dataModel.batchCreateNewEntryRow(entryentity, membInfo.getValues().size());
                int rowNum = 0;
                for (DynamicInfoCollection.InfoObject memb : membInfo.getValues()) {
                    DynamicObject row = dataModel.getEntryRowEntity(entryentity, rowNum);
                    row.set("name", memb.getValueByPropName("name"));
                    row.set("id", memb.getValueByPropName("id"));
                    row.set("number", memb.getValueByPropName("number"));
                    rowNum++;
                }
            }
        }
        // 4.显示表格
        this.getView().updateView(entryentity);
    }

    /**
     * 清理缓存
     */
    private void cleanPermCache() {
        // 版本表中对应版本号 + 1，即可达到清理缓存的目的
        DynamicObject[] allVersionObjs = BusinessDataServiceHelper.load("eb_datapermversion","id,version"
                , null);
        // Loading with a null filter takes every row across all models; each version goes up by
        // one, for example 5 becomes 6, and all rows are saved in one call. The success message is
        // shown even when the table is empty.
        if (allVersionObjs != null && allVersionObjs.length > 0) {
            for (DynamicObject obj : allVersionObjs) {
                obj.set("version", obj.getLong("version") + 1);
            }
            SaveServiceHelper.save(allVersionObjs);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("清理成功", "MembPermSearchPlugin_6"
                , "epm-eb-formplugin"));
    }
}
