/*
 * Backs the list of integration query records, with one toolbar action for the default record and
 * two for the schedule flag. When the form is opened with an "integration" custom parameter that
 * points to an output-type flow, the delete-data field is hidden. The default-show action needs
 * exactly one selected row; the two schedule actions set the schedule flag to '1' or '0' on every
 * selected row. Each action writes straight to t_eb_integration_query with DB.execute and then
 * refreshes the list, so the grid shows the stored values.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * @Description 数据采集
 */
public class DataIntegrationQueryListPlugin extends AbstractListPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes the bar_* item keys to itemClick below.
        addItemClickListeners("toolbarap");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object integration = formShowParameter.getCustomParam("integration");
        if (null != integration) {
            //查询采集流程类型
            QFilter qFilter = new QFilter("id", "=", integration);
            // Reads the flow's type from eb_integration_out by the id passed in the custom
            // parameter.
            DynamicObject diDy = QueryServiceHelper.queryOne("eb_integration_out", "id,number,name,type", qFilter.toArray());
            String type = diDy.getString("type");
            //为输出流程时,是否删除数据不可见
            if ("output".equals(type)) {
                this.getView().setVisible(false, new String[]{"isdeletedata"});
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys not listed here fall to default and do nothing beyond the base handler.
        switch (itemKey) {
            case "bar_defaultshow":
                setDefaultShow();
                break;
            case "bar_scheduleenable":
                setScheduleEnable();
                break;
            case "bar_scheduleunable":
                setScheduleUnable();
                break;
            default:
                break;
        }
    }

    /**
     * 设置默认显示，默认显示只有一条
     */
    private void setDefaultShow() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Zero rows and several rows are both rejected, because only one record per integration
        // may be the default.
        if (selectedRows.size() != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "DataIntegrationQueryListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object pk = selectedRows.getPrimaryKeyValues()[0];
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "eb_integration_query");
        // The order matters: first every query of the same integration is reset to '0', then the
        // chosen row is set to '1'. Swapping the two updates would clear the row just marked, so
        // this order leaves exactly one default per integration.
        String sql0 = "update t_eb_integration_query set fdefaultshowstatus='0' where fintegrationid=?";
        // The integration id comes from the loaded record's integrationid reference, not from the
        // list row.
        DB.execute(BgBaseConstant.epm, sql0, new Object[]{dyo.getDynamicObject("integrationid").getLong("id")});
        String sql1 = "update t_eb_integration_query set fdefaultshowstatus='1',fmodifydatefield=? where fid=?";
        // Only the chosen row gets a new modification time; the rows reset above keep theirs.
        DB.execute(BgBaseConstant.epm, sql1, new Object[]{new Date(), pk});
        billList.refreshData();
    }

    /**
     * 启用定时任务
     */
    private void setScheduleEnable() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // The date goes first because it binds to the first "?" in the SQL, and the ids then
            // fill the IN placeholders in order. For example, 3 selected rows give 4 parameters.
            List<Object> params = new ArrayList<>(ids.length + 1);
            params.add(new Date());
            params.addAll(Arrays.asList(ids));
            String sql1 = "update t_eb_integration_query set fschedulestatus='1',fmodifydatefield=? where fid in("
                    + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
            DB.execute(BgBaseConstant.epm, sql1, params.toArray());
            billList.refreshData();
        }
    }

    /**
     * 停用定时任务
     */
    private void setScheduleUnable() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要设置的数据。", "DataIntegrationQueryListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        } else {
            Object[] ids = selectedRows.getPrimaryKeyValues();
            List<Object> params = new ArrayList<>(ids.length + 1);
            params.add(new Date());
            params.addAll(Arrays.asList(ids));
            // Same statement as the enable action except that it writes '0'.
            String sql1 = "update t_eb_integration_query set fschedulestatus='0',fmodifydatefield=? where fid in("
                    + SqlBatchUtils.getBatchParamsSql(ids.length) + ")";
            DB.execute(BgBaseConstant.epm, sql1, params.toArray());
            billList.refreshData();
        }
    }
}
