/*
 * Exports the failure rows of one integration log to an Excel file when the toolbar's export
 * button is clicked. The log id comes from the custom parameter the log list sets when it opens
 * this page. The rows are queried from eb_integration_logdet and written into the logdet.xlsx
 * template. The browser then receives a download action for the resulting file address.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;

import org.apache.commons.lang3.time.DateFormatUtils;

public class DataIntegrationLogDetListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this the toolbar's btn_export click would not reach itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "btn_export":
                this.exportExcel();
                break;
            default:
                break;
        }
    }

    /**
     * 导出excel
     */
    private void exportExcel() {
        // Set as "logId" by the log list's hyperlink handler; the export covers only that log's
        // detail rows.
        Object logId = this.getView().getFormShowParameter().getCustomParam("logId");
        QFBuilder qb = new QFBuilder("logid","=",logId);

        String selectFields = "failmsg,datajson,integration.id,integration.number,integration.name";

        //选择字段 做成Excelxlsx文件
        DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_logdet", selectFields, qb.toArrays());
        // The capacity of 10 is only a starting size; the list grows to the query's row count.
        List<String[]> dataList = new ArrayList<>(10);
        for (DynamicObject row : list) {
            String integrationNumber = row.getString("integration.number");
            String integrationName = row.getString("integration.name");
            String failmsg = row.getString("failmsg");
            String datajson = row.getString("datajson");
            // The column order is scheme number, scheme name, failure message and data JSON, and
            // the template's columns must follow it.
            String[] data = {integrationNumber,integrationName,failmsg,datajson};
            dataList.add(data);
        }

        String tempPath = "dataintegration/logdet.xlsx";
        // The current day in yyyyMMdd form is put in place of %1 in the file name.
        String filename = ResManager.loadResFormat("数据集成错误日志%1", "DataIntegrationLogDetListPlugin_new_01", "epm-eb-formplugin", new Object[]{(DateFormatUtils.format(new Date(), "yyyyMMdd"))});
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0,3,0,0);
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename,dataList,sheet);

        // An empty address means nothing was written, so no download is sent.
        if (StringUtils.isNotEmpty(url)) {
            //下载excel
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }
}
