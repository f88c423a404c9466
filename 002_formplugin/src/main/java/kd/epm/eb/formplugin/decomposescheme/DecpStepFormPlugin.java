/*
 * A dialog for editing a name and a number. When created, it fills both fields from the custom
 * params it was opened with. When the toolbar's btn_ok is clicked, it rejects an empty name;
 * otherwise it sends both values back to the parent as a map and closes.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DecpStepFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e){
        fillBackInfo();
    }

    /**
     * 回填信息
     */
    private void fillBackInfo(){
        // The casts assume the params are strings; a param that is missing sets the field to null.
        String number=(String) this.getView().getFormShowParameter().getCustomParam("number");
        String name=(String)this.getView().getFormShowParameter().getCustomParam("name");

        this.getModel().setValue("name",name);
        this.getModel().setValue("number",number);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the "toolbarap" toolbar never reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey=evt.getItemKey();
        // Every other toolbar item is handled only by the parent class.
        if (itemKey.equals("btn_ok")){
            String number=(String)this.getValue("number",null);
            String name=(String)this.getValue("name",null);
            // Only the name is checked; the number can be empty or null and is still returned.
            if (StringUtils.isEmpty(name)){
                this.getView().showTipNotification(ResManager.loadKDString("名称不能为空", "DecpStepFormPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Map<String, String> backData = new HashMap<>();
            backData.put("name",name);
            backData.put("number",number);

            // Data is returned before the view closes, so the parent's close callback receives the
            // map.
            this.getView().returnDataToParent(backData);
            this.getView().close();

        }

    }
}
