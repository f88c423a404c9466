/*
 * Edit form for a single approval type that belongs to one model. When the form is created, it
 * takes the model id passed in the "model" custom parameter and stores it in the page cache and in
 * the model field. Before a save, it checks that the model is set, that the number passes the
 * allowed-character check and that the name is not empty. It also checks that no other
 * eb_approvaltype row in the same model has the same number or the same name. The first failed
 * check shows a tip and cancels the save. On a close operation, and before the form closes, the
 * data is marked unchanged.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class ApprovalTypeEditPlugin extends AbstractBasePlugin {

    private static final String TOOLBAR = "toolbarap";
    private static final String MODEL = "model";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The list form puts the page-cached model id here as a string; writing the same id to the
        // model field is what beforeDoOperation later reads back as a DynamicObject.
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam(MODEL);
        this.getPageCache().put(MODEL, modelId);
        this.getModel().setValue(MODEL, modelId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();
        if("save".equals(opType)){
            IDataModel dataModel = this.getModel();
            DynamicObject model = (DynamicObject)dataModel.getValue(MODEL);
            // Without a model the duplicate checks below have no scope, so the save is cancelled
            // first.
            if(model == null){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试", "ApprovalTypeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long modelId = model.getLong("id");
            String number = (String)dataModel.getValue("number");
            OrmLocaleValue localeValue = (OrmLocaleValue)this.getModel().getValue("name");
            String name = localeValue.getLocaleValue();
            // Each check returns right after cancelling, so the user only ever sees the first
            // failure.
            if(!CheckStringsUtil.checkAllowNumStart(number)){
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试","ApprovalTypeEditPlugin_1","epm-eb-formplugin",new Object[0]),Integer.valueOf(5000));
                args.setCancel(true);
                return;
            }
            if(StringUtils.isEmpty(name)){
                this.getView().showTipNotification(ResManager.loadKDString("名称为空，请修改后重试",
                        "ApprovalTypeEditPlugin_2","epm-eb-formplugin",new Object[0]),Integer.valueOf(5000));
                args.setCancel(true);
                return;
            }
            QFBuilder qb = new QFBuilder();
            qb.add(MODEL,"=",modelId);
            qb.add("number","=",number);
            // For a record that already exists, its own id is left out of the search, so saving it
            // unchanged does not count as a duplicate of itself; when the id is not a Long, no
            // exclusion is added.
            Object id = dataModel.getValue("id");
            if(id instanceof Long){
                qb.add(new QFilter("id","!=",id));
            }
            if(QueryServiceHelper.exists("eb_approvaltype",qb.toArrays())){
                this.getView().showTipNotification(ResManager.loadKDString("同一体系下已存在相同编码的审批类型",
                        "ApprovalTypeEditPlugin_3","epm-eb-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // The builder is reused, so it is cleared and the model scope is added again before
            // the name check.
            qb.clear();
            qb.add(MODEL,"=",modelId);
            qb.add("name","=",name);
            if(id instanceof Long){
                qb.add(new QFilter("id","!=",id));
            }
            if(QueryServiceHelper.exists("eb_approvaltype",qb.toArrays())){
                this.getView().showTipNotification(ResManager.loadKDString("同一体系下已存在相同名称的审批类型",
                        "ApprovalTypeEditPlugin_4","epm-eb-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // Marking the data unchanged lets the close go ahead without treating edits as pending.
        if("close".equals(opType)){
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }
}
