/*
 * Serves the model list page with three toolbar actions: a data query, a multi-model upgrade and a
 * rollback. The upgrade runs as a chain of modal forms. The confirm form closes with action
 * "upgradeConfirm", which opens the check form. That form closes with "showUpgradeCheck", and a
 * "success" result refreshes the list. Selected model ids pass between the forms as a
 * Base64-serialized List<Long> under the custom parameter "modelIds". Every path first checks that
 * the user administers the chosen models, and which branch runs depends on the shared upgrade lock
 * and progress state held by UpgradeProgressUtil and UpgradesHelper.
 */
package kd.epm.eb.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.epm.eb.business.ebupgrades.utils.UpgradeProgressUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesRecordHelper;
import kd.epm.eb.business.ebupgrades.utils.UpgradesServiceImpl;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class EbModelList extends BgmdModelList {

    /**
     * Dispatches on the toolbar item key; the parent handler always runs first, and keys other
     * than the three handled here are left to it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_cleardata".equals(key)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The data query works on a single model, so both an empty selection and a multi-row
            // selection are rejected with the same tip.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "EbModelList_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            ListSelectedRow listSelectedRow = selectedRows.get(0);
            // List rows are keyed by model id, so the primary key is the Long id the permission
            // list and the target form expect.
            Long modelId = (Long) listSelectedRow.getPrimaryKeyValue();
            // The model must appear in the list returned for the current user; otherwise the query
            // is refused and the row's name is shown in the message.
            List<Long> listModelHasPermByUserId = new ArrayList<>(MemberPermHelper.getLimitedModelListByUser());
            if (!listModelHasPermByUserId.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户不是体系“%1”的管理员，不能进行数据查询。", "EbModelList_4", "epm-eb-formplugin", new Object[]{listSelectedRow.getName()}));
                return;
            }
            openEpmClearData(modelId);
        } else if ("upgrade".equals(key)) {
            upgradeModel();
        } else if ("testrollback".equals(key)) {
            // rollBack reports whether anything was rolled back, so false means there was no
            // rollback data, not that it failed.
            boolean rolledBack = UpgradeProgressUtil.rollBack();
            if (rolledBack) {
                this.getView().showSuccessNotification(ResManager.loadKDString("回滚成功", "EbModelList_13", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无可回滚数据", "EbModelList_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Unlike the data query, the upgrade accepts several selected rows and treats them as one
     * batch.
     */
    private void upgradeModel() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "EbModelList_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> needUpgradeModel = new ArrayList<>(16); // 需要升级的所有体系
        List<Long> oldEbModelList = new ArrayList<>(16);  // 旧版模型列表
        UserUtils.getUserId();
        // Every selected model must be among these ids. The first one missing aborts the whole
        // batch before any upgrade state is checked, so no partial upgrade starts.
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        for (ListSelectedRow selectedRow : selectedRows) {
            Long modelId = (Long) selectedRow.getPrimaryKeyValue();
            if (!modelIds.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户非所有待升级体系的管理员,不可执行升级", "EbModelList_12", "epm-eb-formplugin", new Object[0]));
                return;
            }
            needUpgradeModel.add(modelId);
            // Old-format models are collected only to decide whether the normal upgrade branch
            // applies when no other upgrade state is pending.
            final boolean oldEbModel = ModelServiceHelper.isOldEbModel(modelId);
            if (oldEbModel) oldEbModelList.add(modelId);
        }
        // The branches are ordered. A held lock shows the running progress rather than starting
        // another upgrade, then an already-upgraded batch is refused, then a failed upgrade is
        // retried. A failed automatic rollback is retried before confirming, a pending pre-upgrade
        // runs, and only then does the presence of old models start a normal upgrade.
        if (UpgradesHelper.isUpLocked()) {
            // 已有升级操作
            showUpgradeProgress();
        } else if (UpgradeProgressUtil.reUpgradeTest(needUpgradeModel)) {
            // 已升级
            this.getView().showTipNotification(ResManager.loadKDString("当前数据中心费用预算体系已升级", "EbModelList_5", "epm-eb-formplugin", new Object[0]));
        } else if (UpgradeProgressUtil.upgradeFailed()) {
            // A previous upgrade failed, so the batch goes straight back to the confirmation form
            // for another attempt.
            openUpgradeConfirm(needUpgradeModel);
        } else if (UpgradeProgressUtil.upgradeRollFailed()) {
            // 自动回滚失败
            boolean success = UpgradeProgressUtil.rollBack();
            // The confirmation reopens only once the rollback succeeds; otherwise the user is told
            // to contact an administrator.
            if (success) {
                openUpgradeConfirm(needUpgradeModel);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("自动回滚失败,请联系管理员", "EbModelList_6", "epm-eb-formplugin", new Object[0]));
            }
        } else if (UpgradeProgressUtil.doPreUpgrades(needUpgradeModel)) {
            // 预先升级
            EBThreadPoolExecutor.executeOnce(() -> {
                // The pre-upgrade runs on a pool thread under the task name "doPreUpgrades", so
                // the progress form can open at once instead of waiting for it.
                UpgradesServiceImpl.getInstance().doPreUpgrades(UpgradesRecordHelper.getMainRecordNew(null));
            }, "doPreUpgrades");
            // 打开升级进度页面
            showUpgradeProgress();
        } else if (CollectionUtils.isNotEmpty(oldEbModelList)) {
            // 正常升级
            openUpgradeConfirm(needUpgradeModel);
        } else {
            // Reached when no lock or upgrade state applies and none of the selected models is an
            // old-format model.
            this.getView().showMessage(ResManager.loadKDString("当前数据中心不存在需要升级的费用预算体系", "EbModelList_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * The lock is checked again because several branches in upgradeModel call this method; if
     * another upgrade took the lock, the progress form is shown instead.
     */
    private void openUpgradeConfirm(List<Long> needUpgradeModel) {
        boolean upLocked = UpgradesHelper.isUpLocked();
        if (upLocked) {
            showUpgradeProgress();
            return;
        }

        Map<String, Object> params = new HashMap<>(16);
        // The ids travel as a Base64 string because custom params carry serializable values;
        // showUpgradeCheck later decodes the list the confirm form returns.
        params.put("modelIds", SerializationUtils.serializeToBase64(needUpgradeModel));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradeconfirm");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级提示", "EbModelList_8", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "upgradeConfirm" routes this form's close event to closedCallBack, which
        // starts the upgrade check.
        CloseCallBack closeCallBack = new CloseCallBack(this, "upgradeConfirm");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * New-style and old-style pages take different form ids and different parameter keys
     * ("MODELID" versus "model") for the same model id.
     */
    private void openEpmClearData(Object primaryKeyValue) {
        FormShowParameter formShow = new FormShowParameter();
        if (isNewEbForm()) {
            formShow.setFormId("epm_dataanalyse");
            formShow.setCustomParam("MODELID", primaryKeyValue);
        } else {
            formShow.setFormId("epm_olapdataclear");
            formShow.setCustomParam("model", primaryKeyValue);
        }
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.setCaption(ResManager.loadKDString("数据查询", "EbModelList_3", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(formShow);
    }

    /**
     * Continues the modal chain: a confirmed upgrade opens the check form, and a successful check
     * reloads the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals("upgradeConfirm")) {
            // 确认升级————>开启升级检查
            showUpgradeCheck(e);
        } else if ("showUpgradeCheck".equals(actionId)) {
            // 升级检查成功后刷新列表
            Object returnData = e.getReturnData();
            // Only the exact string "success" triggers the refresh; null or any other return value
            // leaves the list as it is.
            boolean success = Objects.equals("success", returnData);
            if (success) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Empty return data ends the chain here, so the check form does not open.
     */
    private void showUpgradeCheck(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }

        // The return value must be a Base64 string of a serialized List<Long>; an empty list also
        // stops here.
        List<Long> models = (List<Long>) SerializationUtils.deSerializeFromBase64((String) (returnData));
        if (CollectionUtils.isNotEmpty(models)) {
            doShowUpgradeCheck(models);
        }
    }

    /**
     * Opens the check form with the models to check, re-encoded the same way; its close event
     * comes back under "showUpgradeCheck".
     */
    private void doShowUpgradeCheck(List<Long> models) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelIds", SerializationUtils.serializeToBase64(models));

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_upgradecheck");
        parameter.setCustomParams(params);
        parameter.setCaption(ResManager.loadKDString("费用预算升级检查", "EbModelList_9", "epm-eb-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showUpgradeCheck");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the modal progress form with a fixed running message; its close action
     * "ebModelUpgrade" matches no branch in closedCallBack, so only the parent handler sees it.
     */
    private void showUpgradeProgress() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_upgradeprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("费用预算升级", "EbModelList_10", "epm-eb-formplugin", new Object[0]));
        showParameter.setCustomParam("msg", ResManager.loadKDString("正在执行费用预算升级", "EbModelList_11", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "ebModelUpgrade");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * On new-style pages the upgrade and rollback buttons are hidden, leaving only actions that
     * apply to them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        boolean newEbForm = isNewEbForm();
        if (newEbForm) {
            this.getView().setVisible(false, "upgrade", "testrollback");
        }
    }
}
