/*
 * Picker dialog that lists the business cloud with number FI paired with the app with number gl,
 * and hands the chosen pair back to the form that opened it. The entry rows are built when the
 * form's data is created. On confirm, the first selected row is copied into a string map,
 * serialized to Base64 and returned to the parent before the dialog closes.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class DataCollectionAppList extends AbstractListPlugin {

    private static final String APP_NUMBER = "FI";
    private static final String APPLY_NUMBER = "gl";
    public static final String ENTRYENTITY = "entryentity";
    public static final String BTN_CONFIRM = "btn_confirm";
    public static final String TOOLBARAP = "toolbarap";



    @Override
    public void afterCreateNewData(EventObject e) {
        refreshEntity();
    }

    /**
     * Each cloud numbered FI adds a new row with its name, number and id. The gl app's fields are
     * then written into the row whose index is held in entryRow, which is the last row added, or
     * row 0 when no cloud matched.
     */
    private void refreshEntity() {
          DynamicObjectCollection clouds = BizCloudServiceHelp.getAllBizClouds();
        DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
        int entryRow=0;
        for( DynamicObject cloud: clouds ){
            if(APP_NUMBER.equals(cloud.getString("number"))){
               entryRow= getModel().createNewEntryRow(ENTRYENTITY);
                DynamicObject entryentity = getModel().getEntryRowEntity(ENTRYENTITY, entryRow);
                entryentity.set("cloudname",cloud.getString("name"));
                entryentity.set("cloudnumber",cloud.getString("number"));
                entryentity.set("cloudid",cloud.getString("id"));
            }
        }
        // Every app numbered gl writes to the same row, so if several matched, the last one's
        // values stay.
        for( DynamicObject app: apps ){
            if(APPLY_NUMBER.equals(app.getString("number"))){
                DynamicObject entryentity = getModel().getEntryRowEntity(ENTRYENTITY, entryRow);
                entryentity.set("appname",app.getString("name"));
                entryentity.set("appnumber",app.getString("number"));
                entryentity.set("appid",app.getString("id"));
            }
        }

        // Needed so that rows added through the model show up in the grid.
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{TOOLBARAP});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the first selected row is returned; with nothing selected a tip is shown and the
        // dialog stays open.
        if(BTN_CONFIRM.equals(itemKey) ){
            EntryGrid control = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = control.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","DataCollectionAppList_0", "epm-eb-formplugin", new Object[0]));
            } else {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
                Map<String,String> appMap =new HashMap<>(16);
                appMap.put("cloudname",entryRowEntity.getString("cloudname"));
                appMap.put("cloudnumber",entryRowEntity.getString("cloudnumber"));
                appMap.put("cloudid",entryRowEntity.getString("cloudid"));
                appMap.put("appname",entryRowEntity.getString("appname"));
                appMap.put("appnumber",entryRowEntity.getString("appnumber"));
                appMap.put("appid",entryRowEntity.getString("appid"));
                // The parent gets a Base64 string rather than the map itself and must deserialize
                // it to read the six keys.
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(appMap));
                this.getView().close();
            }

        }
    }


}
