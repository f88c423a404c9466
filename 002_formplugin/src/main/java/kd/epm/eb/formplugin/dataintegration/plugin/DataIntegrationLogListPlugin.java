/*
 * Lists the logs of one integration scheme and controls how a log row opens. Clicking a row's
 * hyperlink opens that log's detail list in a new tab, passing the row's key both as a list filter
 * and as the "logId" custom parameter. When the page was opened for an output scheme, the
 * deletedatainfo column is removed before the columns are built.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据集成日志
 */
public class DataIntegrationLogListPlugin extends AbstractListPlugin{


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        super.billListHyperLinkClick(args);
        // Cancelling stops the default bill form from opening, so the detail list opens instead.
        args.setCancel(Boolean.TRUE);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // The focused row's key is the log id; the detail page's Excel export reads it back from
        // "logId".
        Object focusRowPkId = billList.getFocusRowPkId();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("eb_integration_logdet");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setCustomParam("logId",focusRowPkId);
        lsp.getListFilterParameter().setQFilters( Collections.singletonList(new QFilter("logId", "=", focusRowPkId)));
        lsp.setCloseCallBack(new CloseCallBack(this, "logdet_close"));
        getView().showForm(lsp);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Set by the scheme list's log button; when it is absent all columns are kept.
        Object integration = formShowParameter.getCustomParam("integration");
        if(integration!=null){//根据方案id,获取方案单据 的界面类型
            QFilter qFilter = new QFilter("id", "=", integration);
            // The scheme's type is read from eb_integration_out using the id passed in by the
            // opener.
            DynamicObject diDy= QueryServiceHelper.queryOne("eb_integration_out","id,number,name,type",qFilter.toArray());
            String type = diDy.getString("type");
            if("output".equals(type)){ //输出方案 删除 “删除status”列
                List<IListColumn> listColumns = args.getListColumns();
                Iterator<IListColumn> iterator = listColumns.iterator();
                // Removing through the iterator avoids a concurrent modification error; the loop
                // stops after the first matching column.
                while(iterator.hasNext()){
                    IListColumn column = iterator.next();
                    if("deletedatainfo".equals(column.getListFieldKey())){
                        iterator.remove();
                        break;
                    }
                }
                args.setListColumns(listColumns);
            }
        }

        // The base class runs after the column list has been trimmed, so it sees the reduced set.
        super.beforeCreateListColumns(args);
    }
}
