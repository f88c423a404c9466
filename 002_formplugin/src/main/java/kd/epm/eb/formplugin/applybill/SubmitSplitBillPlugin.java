/*
 * Shows the planned split of a submitted bill as a read-only list and waits for the user's
 * confirmation. The list arrives Base64-serialized in the "SubmitSplitInfo" custom parameter, and
 * each element fills one entry row with bill number, split org and users. The confirm button
 * returns only the marker "confirm" to the parent and closes the form.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applybill.PreSubmitSplitInfo;
import kd.epm.eb.common.utils.StringUtils;

public class SubmitSplitBillPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e){
        String submitSplitInfo = (String) this.getView().getFormShowParameter().getCustomParam("SubmitSplitInfo");
        List<PreSubmitSplitInfo> splitInfoList = null;
        // With a null or empty parameter the entry grid keeps its default rows.
        if (StringUtils.isNotEmpty(submitSplitInfo)){
            splitInfoList = SerializationUtils.deSerializeFromBase64(submitSplitInfo);

            IDataModel dataModel = getModel();
            // Clearing first and then creating exactly as many rows as list items makes row index
            // 0..n-1 line up with list order.
            dataModel.deleteEntryData("entryentity");
            dataModel.batchCreateNewEntryRow("entryentity", splitInfoList.size());
            int rowCount = 0;
            for (PreSubmitSplitInfo splitInfo : splitInfoList){
                dataModel.setValue("billnumber",splitInfo.getBillNumber(), rowCount);
                dataModel.setValue("splitorg",splitInfo.getSplitOrgId(), rowCount);
                // The user id collection is passed as an array.
                dataModel.setValue("users",splitInfo.getSplitUserIds().toArray(), rowCount);
                rowCount += 1;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"btn_confirm"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();

        if("btn_confirm".equals(itemKey)){
            // The parent receives only this marker and none of the grid data.
            getView().returnDataToParent("confirm");
            getView().close();
        }
    }

}
