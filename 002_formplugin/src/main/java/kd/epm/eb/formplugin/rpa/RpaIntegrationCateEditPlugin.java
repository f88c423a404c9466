/*
 * Edit form for an RPA integration catalog node in a model, optionally placed under a parent node.
 * New nodes take their model and parent from the opener's custom parameters and get the parent's
 * name and a sequence number from the DAO; loaded nodes only show the parent's name. Save is
 * checked here in order (code format, code unique within the model, non-empty name), and the first
 * failure cancels it. After a successful save, the saved ids go back to the opener and the form
 * closes.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCateDao;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class RpaIntegrationCateEditPlugin extends AbstractBasePlugin {


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Copies the parent's name into the parentname display field; a node with no parent leaves
        // that field unchanged.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            this.getModel().setValue("parentname", parent.getString("name"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Long modelId = IDUtils.toLong(map.get("model"));
        // When no parent parameter is given, the id is empty: only the model is set, with no
        // parent, name or sequence.
        Long parentId = IDUtils.toLong(map.get("parent"));
        this.getModel().setValue("model", modelId);
        if (IDUtils.isNotEmptyLong(parentId)) {
            DynamicObject dy = RpaIntegrationCateDao.getInstance().load(parentId);
            this.getModel().setValue("parent", parentId);
            this.getModel().setValue("parentname", dy != null ? dy.getString("name") : null);
            // The sequence for the new node under this parent comes from the DAO.
            int seq = RpaIntegrationCateDao.getInstance().getCurNodeSequence(modelId, parentId);
            this.getModel().setValue("sequence", seq);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the data as unchanged so that closing the form does not prompt about unsaved
        // edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String oprtype = ((FormOperate) args.getSource()).getType();
        if ("save".equals(oprtype)) {
            String number = (String) this.getModel().getValue("number");
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            // Each failed check cancels the save and returns, so the user sees only the first
            // problem.
            if (!CheckStringsUtil.check(number)) {
                //编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。
                this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试。", "RpaIntegrationCateEditPlugin_0", "epm-eb-formplugin",
                        new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // 同一体系下已存在相同的目录编码
            if (RpaIntegrationCateDao.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")), model.getLong("id"), number)) {
                this.getView().showErrorNotification(ResManager.loadKDString("同一体系下不能存在相同的目录编码。", "RpaIntegrationCateEditPlugin_1", "epm-eb-formplugin", new Object[0]));

                args.setCancel(true);
                return;
            }
            OrmLocaleValue name = ((OrmLocaleValue) this.getModel().getValue("name"));
            // The name is checked last; there is no return because nothing follows the cancel.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                //名称是必填项
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "RpaIntegrationCateEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only a Save that passed validation returns its success pk ids to the parent form and
        // closes; other operations leave the form open.
        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                this.getView().returnDataToParent(ids);
                this.getView().close();
            }
        }
    }
}
