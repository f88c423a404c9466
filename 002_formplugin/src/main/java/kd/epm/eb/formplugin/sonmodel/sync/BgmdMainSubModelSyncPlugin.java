/*
 * Backs the dialog where a main-model administrator picks sync options for one main/sub model pair
 * and hands them back to the form that opened it. When the data is created, the two model fields
 * are locked, then filled from the Base64-serialized "subMainModelIdMap" custom parameter, and the
 * modify and delete options are ticked. Clicking either of the two buttons first checks that the
 * user's permitted model set holds the main model id. It then packs the ids, numbers, six option
 * flags as 1/0 and a "type" into an ordered map, returns that map to the parent and closes the
 * view.
 */
package kd.epm.eb.formplugin.sonmodel.sync;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;
import kd.epm.eb.formplugin.sonmodel.sync.constant.BgmdMainSubModelSyncConstant;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncPlugin extends AbstractBaseFormPlugin {

    /**
     * 同步说明
     */
    private static final String LABEL_SYNC_DESC = "label_sync_desc";

    /**
     * 主体系
     */
    private static final String MAINMODEL = "mainmodel";

    /**
     * 子体系
     */
    private static final String SUBMODEL = "submodel";



    /**
     * 修改同步方案
     */
    private static final String BTN_MODIFYSCHEMESYNC = "btn_modifyschemesync";


    /**
     * 增量同步
     */
    private static final String BTN_ADDSYNC = "btn_addsync";

    /**
     * 新增
     */
    private static final String SYNCADD = "syncadd";

    /**
     * 修改
     */
    private static final String SYNCMODIFY = "syncmodify";

    /**
     * 删除
     */
    private static final String SYNCDELETE = "syncdelete";

    /**
     * 表模板
     */
    private static final String SYNCTEMPLATE = "synctemplate";

    /**
     * 审核类型
     */
    private static final String SYNCEXAMINE = "syncexamine";

    /**
     * 业务规则
     */
    private static final String SYNCBIZRULE = "syncbizrule";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置只读
        setEnable();
        // 初始化数据
        initPageData();
        // 默认值
        setDefault();
    }


    /**
     * 设置默认值
     */
    private void setDefault(){
        // Only modify and delete are ticked here; the other four options keep the values they
        // start with.
        getModel().setValue(SYNCMODIFY, true);
        getModel().setValue(SYNCDELETE, true);
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons get a click listener, so click only needs to tell these two keys
        // apart.
        addClickListeners(BTN_MODIFYSCHEMESYNC, BTN_ADDSYNC);
    }

    /**
     * 监听按钮
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A null or empty permitted set stops with a tip; otherwise the main model id must be in
        // it. Because getMainModelId gives 0L for an empty field, an empty main model passes only
        // if 0 is in the set.
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
        if (CollectionUtils.isEmpty(limitedModelListByUser)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。", "", "epm-eb-formplugin"));
            return;
        }

        if (!limitedModelListByUser.contains(getMainModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("只有主体系管理员才能进行体系同步。", "", "epm-eb-formplugin"));
            return;
        }

        // LinkedHashMap keeps the insertion order of the entries; the parent reads them by these
        // exact key names.
        Map<String, Object> returnParamMap = new LinkedHashMap<>(16);
        returnParamMap.put("mainModelId", getMainModelId());
        returnParamMap.put("mainModelNumber", getMainModelNumber());
        returnParamMap.put("subModelId", getSubModelId());
        returnParamMap.put("subModelNumber", getSubModelNumber());

        // Each option becomes 1 or 0, so with only the defaults ticked the map holds syncModify=1
        // and syncDelete=1.
        returnParamMap.put("syncBizRule", getSyncBizRuleIndex());
        returnParamMap.put("syncExamine", getSyncExamineIndex());
        returnParamMap.put("syncTemplate", getSyncTemplateIndex());
        returnParamMap.put("syncAdd", getSyncAddIndex());
        returnParamMap.put("syncDelete", getSyncDeleteIndex());
        returnParamMap.put("syncModify", getSyncModifyIndex());
        // For any other key no "type" entry is put, and the map is still returned.
        if (StringUtils.equals(key, BTN_MODIFYSCHEMESYNC)) {
            returnParamMap.put("type", "modify");
        } else if (StringUtils.equals(key, BTN_ADDSYNC)) {
            returnParamMap.put("type", "add");
        }
        this.getView().returnDataToParent(returnParamMap);
        this.getView().close();
    }

    /**
     * Each of the six flag getters casts the checkbox value to Boolean and unboxes it, so the
     * field must hold a Boolean, and maps true to 1 and false to 0.
     */
    private int getSyncBizRuleIndex() {
        return (Boolean) getModel().getValue(SYNCBIZRULE)? 1 :0;
    }

    private int getSyncExamineIndex() {
        return (Boolean) getModel().getValue(SYNCEXAMINE)? 1 :0;
    }

    private int getSyncTemplateIndex() {
        return (Boolean) getModel().getValue(SYNCTEMPLATE)? 1:0;
    }

    private int getSyncAddIndex() {
        return (Boolean) getModel().getValue(SYNCADD)?1:0;
    }

    private int getSyncDeleteIndex() {
        return (Boolean) getModel().getValue(SYNCDELETE)?1:0;
    }

    private int getSyncModifyIndex() {
        return (Boolean) getModel().getValue(SYNCMODIFY)?1:0;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 处理修改同步方案点击事件
     */
    private void handleModifySchemeSyncClick(EventObject evt) {
        Map<String, Object> returnParamMap = new LinkedHashMap<>(16);
        returnParamMap.put("mainModelId", getMainModelId());
        returnParamMap.put("mainModelNumber", getMainModelNumber());
        returnParamMap.put("subModelId", getSubModelId());
        returnParamMap.put("subModelNumber", getSubModelNumber());
        this.getView().returnDataToParent(returnParamMap);
        this.getView().close();
    }

    /**
     * 取主体系id
     *
     * @return 主体系id
     */
    private Long getMainModelId() {
        // An empty field gives 0L here and "" for the number getters; otherwise the values are
        // read from the referenced DynamicObject's "id" and "shownumber".
        Object value = getModel().getValue(MAINMODEL);
        if (value == null) {
            return 0L;
        }
        return ((DynamicObject) value).getLong("id");
    }

    /**
     * 获取主体系编码
     */
    private String getMainModelNumber() {
        Object value = getModel().getValue(MAINMODEL);
        if (value == null) {
            return "";
        }
        return ((DynamicObject) value).getString("shownumber");
    }

    /**
     * 获取子体系编码
     */
    private String getSubModelNumber() {
        Object value = getModel().getValue(SUBMODEL);
        if (value == null) {
            return "";
        }
        return ((DynamicObject) value).getString("shownumber");
    }

    /**
     * 取子体系id
     *
     * @return 子体系id
     */
    private Long getSubModelId() {
        Object value = getModel().getValue(SUBMODEL);
        if (value == null) {
            return 0L;
        }
        return ((DynamicObject) value).getLong("id");
    }

    /**
     * 设置只读
     */
    private void setEnable() {
        // Both model fields are read-only, so their values can only come from the map passed in by
        // the caller.
        this.getView().setEnable(false, MAINMODEL, SUBMODEL);
    }

    /**
     * 获取子主体系map
     */
    private Map<Long, Long> getSubMainModelIdMap() {
        // The parameter is expected to be a Base64 string that deserializes to a map of sub model
        // id to main model id; a missing parameter yields an empty map.
        Object subMainModelIdMap = this.getView().getFormShowParameter().getCustomParam("subMainModelIdMap");
        if (subMainModelIdMap == null) {
            return Maps.newHashMap();
        }
        return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(subMainModelIdMap.toString());
    }

    /**
     * 初始化页面数据
     */
    private void initPageData() {
        // The description text is set before the map check, so it shows even when no model pair
        // was passed.
        Label label = this.getControl(LABEL_SYNC_DESC);
        label.setText(BgmdMainSubModelSyncConstant.SYNC_DESC.loadKDString());
        Map<Long, Long> subMainModelIdMap = getSubMainModelIdMap();
        // With an empty map the fields stay unset, and the getters used by click then return 0L
        // and "".
        if (subMainModelIdMap == null || subMainModelIdMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要同步的主子体系。", "", ""));
            return;
        }
        // Each entry writes its value as the main model and its key as the sub model, so with
        // several entries only the last pair iterated remains on the form.
        for (Map.Entry<Long, Long> entry : subMainModelIdMap.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            this.getModel().setValue(MAINMODEL, value);
            this.getModel().setValue(SUBMODEL, key);
        }
    }
}
