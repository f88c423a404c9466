/*
 * Lets a user download the stored validset text of a business relation log entry from its list
 * view. The toolbar click handler reads the focused row's primary key, loads that record from
 * eb_businessrelationlog, passes its validset field to DataModelCommon for a JSON file URL, and
 * sends the browser a download action.
 */
package kd.epm.eb.formplugin.dimension.dimensionrelation;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

import org.apache.commons.lang3.time.DateFormatUtils;

public class BusinessrelationlogListPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would never fire for the toolbar's download button.
        this.addItemClickListeners("toolbarap");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("download".equals(key)){
            BillList list = (BillList) getControl("billlistap");
            // Uses the focused row rather than checked rows, so only one record is exported; null
            // means nothing is focused.
            Long pkId = (Long) list.getFocusRowPkId();
            if(pkId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "BusinessModelListPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "eb_businessrelationlog");

            // The file name gets today's date as eight digits in yyyyMMdd form after the validset_
            // prefix.
            String url = DataModelCommon.getInstance().downloadJsonFile(dynamicObject.getString("validset"),"validset_" + DateFormatUtils.format(new Date(), "yyyyMMdd"));

            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("download",url);
        }
    }
}
