/*
 * Before a query record is saved, fills its integration, dataset, query JSON and delete flag from
 * the opener's custom parameters, and stamps both dates. It rejects a number already used by the
 * same scheme and marks this record as the scheme's default. After a successful save, it returns
 * saveQuerySuccess to the parent and closes.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

public class DataIntegrationQueryEditPlugin extends AbstractFormPlugin {
    public DataIntegrationQueryEditPlugin () {

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            String operation = ((FormOperate)args.getSource()).getOperateKey();
            if ("save".equals(operation)) {
                Date now = new Date();
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // Precondition: the opener must pass integrationid, datasetId, queryJson and
                // isdeletedata. Unboxing a missing Long or Boolean throws NullPointerException.
                long integrationid = (Long) formShowParameter.getCustomParam("integrationid");
                long datasetId = (Long) formShowParameter.getCustomParam("datasetId");
                String queryJson = (String) formShowParameter.getCustomParam("queryJson");
                boolean isdeletedata = (Boolean) formShowParameter.getCustomParam("isdeletedata");
                this.getModel().setValue("integrationid", integrationid);
                this.getModel().setValue("datasetid", datasetId);
                this.getModel().setValue("queryJson", queryJson);
                this.getModel().setValue("isdeletedata", isdeletedata);
                // Creation and modification share one instant, taken once at the start of the
                // save.
                this.getModel().setValue("createdatefield", now);
                this.getModel().setValue("modifydatefield", now);
                String number = (String) this.getModel().getValue("number");
                // Numbers are unique only within one integration scheme. For example, number Q1
                // may exist under scheme 10 and under scheme 11, but not twice under 10. The
                // exception aborts the save.
                QFilter qFilter = new QFilter("integrationid", "=", integrationid);
                qFilter.and(new QFilter("number", "=", number));
                if (QueryServiceHelper.exists("eb_integration_query", qFilter.toArray())) {
                    throw new KDBizException(ResManager.loadKDString("存在相同编码。", "IntegrationQueryEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
                // 保存时将当前查询设为默认显示，并取消该方案下其他查询的默认显示
                this.getModel().setValue("defaultshowstatus",true);
                // This update runs before the save itself, so only the record being saved ends up
                // flagged as the scheme's default.
                String sql = "update t_eb_integration_query set fdefaultshowstatus='0' where fintegrationid=?";
                DB.execute(BgBaseConstant.epm, sql,new Object[]{integrationid});
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operation = ((FormOperate)args.getSource()).getOperateKey();
        // The parent can match saveQuerySuccess in its close callback. On failure the form stays
        // open.
        if ("save".equals(operation) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent("saveQuerySuccess");
            this.getView().close();
        }
    }
}
