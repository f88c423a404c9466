/*
 * Shows a list of tasks passed in as the JSON custom parameter "rowEntity" and lets the user send
 * a reminder to the people handling the selected ones. On new data, initData parses the parameter
 * through getRowEntity and fills one grid row per entry, converting the comma-separated dealer ids
 * into a multi-value field. Clicking the sure button runs getSelectUser to gather distinct dealer
 * ids from the selected rows, then openMessage opens a modal message form with those ids
 * serialized to Base64 as "executorid". The click handler here acts only on the sure button.
 */
package kd.epm.eb.formplugin.applyschedule;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskUrgePlugin extends AbstractFormPlugin{

    private final static String CANCEL = "btn_cancel";
    private final static String SURE = "btn_sure";

    private final static String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons get click listeners, but click below reacts only to the sure key.
        addClickListeners(CANCEL,SURE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The cast relies on click events here coming only from the buttons registered above.
        String key = ((Button) evt.getSource()).getKey();
        if(SURE.equals(key)){
            Set<String> set = getSelectUser();
            // An empty set means nothing was selected or no selected row had a dealer; a tip has
            // already been shown, so no form is opened.
            if(set.size() == 0)
                return;
            openMessage(SerializationUtils.serializeToBase64(set));
        }
    }

    /**
     * 获取选中处理人
     */
    private Set<String> getSelectUser(){
        // The set removes repeats, e.g. two selected rows both dealt by user 100 yield one id.
        Set<String> set = new HashSet<>(16);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rows_temp = entryGrid.getSelectRows();
        if (rows_temp.length == 0) {
            // 没有数据被选中
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "BgTaskUrgePlugin_0", "epm-eb-formplugin", new Object[0]));
            return set;
        }
        boolean isExistNoDealer = false;
        for (int row : rows_temp) {
            // Each element of the multi-value dealer field holds its user id under fbasedataid.id,
            // read here as a string.
            DynamicObjectCollection dealerids = (DynamicObjectCollection) this.getModel().getValue("dealerids", row);
            if(CollectionUtils.isNotEmpty(dealerids)){
                for (DynamicObject object : dealerids) {
                    set.add(object.getString("fbasedataid.id"));
                }
            }else {
                isExistNoDealer = true;
            }
        }

        // The warning does not stop the send: ids from the other selected rows are still returned
        // and used.
        if(isExistNoDealer){
            this.getView().showTipNotification(ResManager.loadKDString("存在行数据无处理人。", "BgTaskUrgePlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        return set;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A null result means no parameter was passed, and the grid stays empty.
        ArrayList<HashMap> rowEntity = getRowEntity();
        if(rowEntity != null){
            // Rows are created in one batch and filled through the returned indexes, so grid row
            // indexs[i] takes entry i.
            int[] indexs = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, rowEntity.size());
            for (int i=0; i<rowEntity.size(); i++) {
                int index = indexs[i];
                HashMap map = rowEntity.get(i);
                this.getModel().setValue("entity", map.get("applyinfo"), index);
                // Apply and collect are JSON strings whose id fills number; if both are present,
                // collect is set second and its id wins.
                if(map.get("apply") != null && !"".equals(map.get("apply"))){
                    HashMap applyMap = SerializationUtils.fromJsonString(map.get("apply").toString(), HashMap.class);
                    this.getModel().setValue("number", applyMap.get("id"), index);
                }
                if(map.get("collect") != null && !"".equals(map.get("collect"))){
                    HashMap collectMap = SerializationUtils.fromJsonString(map.get("collect").toString(), HashMap.class);
                    this.getModel().setValue("number", collectMap.get("id"), index);
                }
                if (StringUtils.isNotEmpty((String) map.get("audit"))){
                    this.getModel().setValue("approvebill", map.get("audit"), index);
                    this.getModel().setValue("approvebillid", map.get("auditid"), index);
                }
                this.getModel().setValue("status", map.get("billstatus"), index);
                this.getModel().setValue("dealer", map.get("dealer"), index);
                // Dealer ids arrive as text such as "101,102", which becomes the array [101L,
                // 102L] and is set as the multi-value field.
                String dealerIds = (String) map.get("dealerids");
                if(StringUtils.isNotEmpty(dealerIds)){
                    String[] split = dealerIds.split(",");
                    Object[] ids = new Object[split.length];
                    for(int j=0;j<split.length;j++){
                        ids[j] = IDUtils.toLong(split[j]);
                    }
                    this.getModel().setValue("dealerids", ids, index);
                }
            }
        }
    }


    /**
     * 获取详情实体对象
     * @return ArrayList<HashMap> 实体集合
     */
    private ArrayList<HashMap> getRowEntity(){
        // 获取入参
        String rowEntityData = (String) this.getView().getFormShowParameter().getCustomParam("rowEntity");
        if(StringUtils.isNotEmpty(rowEntityData)){
            // Parsed as a list of maps, one map per grid row, with keys such as applyinfo, apply,
            // collect, audit, billstatus, dealer and dealerids.
            ArrayList<HashMap> rowEntity = ObjectSerialUtil.parseObject(rowEntityData, new TypeReference<ArrayList<HashMap>>() {
            }, new Feature[0]);
            return rowEntity;
        }
        return null;
    }

    /**
     * 打开发消息面板
     * @param executorid 处理人ID集合
     */
    private void openMessage(String executorid){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessageremin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        // The receiving form must decode this value the same way it was encoded, as a Base64
        // serialized set of id strings.
        formShowParameter.setCustomParam("executorid",executorid);

        this.getView().showForm(formShowParameter);
    }

}
