/*
 * A dialog that copies member-permission records from one source user or user group to chosen
 * target users and groups, for the dimensions and business models picked on the form. The source
 * user, model and permission group come from a JSON custom parameter parsed once by getPermParam,
 * and every handler reads them from there. On creation the header is filled and the dimension
 * combo is built; changing the business model rebuilds the combo. Toolbar items open user or group
 * lists whose close callback fills the target entry. The confirm button validates the choices,
 * clones the source's main records for each target and hands them to a batch save, then returns
 * "ok" to the parent.
 */
package kd.epm.eb.formplugin.perm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermCopyFormParam;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 成员权限复制 插件
 */
public class MembPermCopyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTN_SURE = "btn_sure";
    private static final String bcr_key = "bizctrlrange";
    private static final String model_key = "model";
    private static final String s_user_key = "s_user";
    private static final String t_user_key = "t_user";
    private static final String s_userType_key = "s_usertype";
    private static final String t_userType_key = "t_usertype";
    private static final String dimList_key = "dimlist";
    /**
     * Appended to the list entity name to form the close-callback action id; closedCallBack
     * matches on it and fillBackUsers strips it to recover the entity name.
     */
    private static final String userSelectSign = "_selectUser";
    private static final String userEntryKey = "userentry";

    /**
     * Cache for the parsed form parameter; read it only through getPermParam, which fills it on
     * first use.
     */
    private PermCopyFormParam permParam = null;

    private static final Log log = LogFactory.getLog(MembPermCopyPlugin.class);

    /**
     * Without these registrations the toolbar, the confirm button and the business-model F7 filter
     * would never reach itemClick, click and beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners(BTN_SURE);
        this.addF7SelectListener(this, bcr_key);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        if (bcr_key.equals(proName)) {
            addBCRF7Filter(beforeF7SelectEvent);
        }

    }

    /**
     * 业务模型F7按当前模型过滤
     */
    private void addBCRF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the business-model picker to the model that initBaseInfo wrote into the model
        // field.
        Long modelId = getModelId();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("model", "=", modelId));
    }

    /**
     * initBaseInfo must run before updateDimList, because the dimension list depends on the model
     * and default business models it sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initBaseInfo();
        updateDimList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // A different business-model selection changes which dimensions are common to all selected
        // models, so the combo is rebuilt.
        if (bcr_key.equals(proName)) {
            updateDimList();
        }
    }

    /**
     * 刷新维度下拉列表并清空已选维度
     */
    private void updateDimList() {
        List<Dimension> dimensionList = getDimListToShow();
        ComboEdit comboEdit = this.getControl(dimList_key);
        List<ComboItem> items = new ArrayList<>(16);
        for (Dimension dimension : dimensionList) {
            // Each item's value is the dimension id as text; getSelectedDimIds parses the stored
            // selection back into ids.
            items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getId().toString()));
        }
        comboEdit.setComboItems(items);
        // Clears the selection because a previously chosen id may no longer be among the new
        // items.
        this.getModel().setValue(dimList_key, null);
    }

    /**
     * 获取要展示的维度
     */
    private List<Dimension> getDimListToShow() {
        PermCopyFormParam permParam = getPermParam();
        boolean isNewEb = isNewEbForm();
        List<Dimension> dimensionList;
        //组件权限：从模型全部维度中获取，并排除组件权限不支持的维度
        if (permParam.getPermGroup() == PermGroupEnum.MANAGER) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            List<Dimension> dimensions = modelCacheHelper.getDimensionList();
            dimensionList = new ArrayList<>(dimensions);
            // Drops dimensions that component permission does not check, plus Process, Scenario
            // and, on the new EB form, InternalCompany.
            dimensionList.removeIf(dim -> DimMembPermHelper.noCheckDimsOnManPerm.contains(dim.getNumber())
                    || SysDimensionEnum.Process.getNumber().equals(dim.getNumber())
                    || SysDimensionEnum.Scenario.getNumber().equals(dim.getNumber())
                    || (isNewEb
                    && SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber())));
        } else {//数据权限 从权限控制维度中获取
            dimensionList = DimMembPermUtil.getPermControlDim(this.getModelId());
            Set<Long> selectedBCRIds = getSelectedBCRIds();
            // Maps each selected business-model id to the ids of the dimensions it references.
            Map<Long, Set<Long>> refDimsByBCRIds = BusinessModelServiceHelper.getInstance().getRefDimsByBCRIds(selectedBCRIds);
            //获取公共维度，只要有一个没有，就判定为非公共维度
            Iterator<Dimension> dimensionIterator = dimensionList.iterator();
            while (dimensionIterator.hasNext()) {
                Dimension dimension = dimensionIterator.next();
                String dimNum = dimension.getNumber();
                boolean allContains = true;
                // If any business model lacks the dimension it is not common. For example, with
                // refs {1,2,3} and {2,3}, dimension 1 fails. With an empty map the loop never runs
                // and the dimension counts as common.
                for (Set<Long> dimIds : refDimsByBCRIds.values()) {
                    if (!dimIds.contains(dimension.getId())) {
                        allContains = false;
                        break;
                    }
                }
                // Account survives even when not common; Process, Scenario and (new EB form)
                // InternalCompany are always removed.
                if ((!allContains && !SysDimensionEnum.Account.getNumber().equals(dimNum))//科目维度始终可选
                        || SysDimensionEnum.Process.getNumber().equals(dimNum)
                        || SysDimensionEnum.Scenario.getNumber().equals(dimNum)
                        || (isNewEb && SysDimensionEnum.InternalCompany.getNumber().equals(dimNum))) {
                    dimensionIterator.remove();
                }
            }
        }
        return dimensionList;
    }

    /**
     * 获取已选择目标用户
     */
    private Set<Long> getSelectedTargetUsers() {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(userEntryKey);
        Set<Long> result = new HashSet<>(entryRows.size());
        // Rows with no target user are skipped, and the set removes duplicates.
        entryRows.forEach(row -> {
            DynamicObject uObj = row.getDynamicObject(t_user_key);
            if (uObj != null) {
                result.add(uObj.getLong("id"));
            }
        });
        return result;
    }

    /**
     * 获取选中维度
     */
    private Set<Long> getSelectedDimIds() {
        Set<Long> result = new HashSet<>(16);
        String dimsStr = (String) this.getValue(dimList_key, null);
        if (notEmpty(dimsStr)) {
            // For example "12,,34" yields {12, 34}; empty segments are skipped.
            for (String dimIdStr : dimsStr.split(",")) {
                if (notEmpty(dimIdStr)) {
                    result.add(Long.valueOf(dimIdStr));
                }
            }
        }
        return result;
    }

    /**
     * 获取需要复制的业务模型
     */
    private Set<Long> getSelectedBCRIds() {
        Set<Long> result = new HashSet<>(16);
        // The picker applies only to data permissions on a non-EB model. Otherwise the single id 0
        // is returned, so the set is never empty and passes the check in doCopyPerm.
        if (needBizCtrlRange()) {// 仅数据权限且非EB模型时需要选择业务模型
            DynamicObjectCollection objs = (DynamicObjectCollection) this.getValue(bcr_key, null);
            if (objs != null) {
                objs.forEach(obj -> result.add(obj.getLong("fbasedataid.id")));
            }
        } else {
            result.add(0L);
        }
        return result;
    }

    /**
     * {业务模型} 字段是否需要选择
     */
    private boolean needBizCtrlRange() {
        PermCopyFormParam permParam = getPermParam();
        return permParam.getPermGroup() == PermGroupEnum.DATA && !permParam.isEbModel();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // true opens bos_user, false opens bos_usergroup.
        if ("seluser".equals(itemKey)) {
            openUserListForm(true);
        } else if ("selusergrouop".equals(itemKey)) {
            openUserListForm(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if (BTN_SURE.equals(btnKey)) {
            doCopyPerm();
        }
    }

    /**
     * 执行成员权限复制
     */
    private void doCopyPerm() {
        // Each check stops with a tip before any query runs, in the order business model,
        // dimension, target.
        Set<Long> selectedBCRIds = getSelectedBCRIds();
        Set<Long> selectedDimIds = getSelectedDimIds();
        Set<Long> selectedTargetUsers = getSelectedTargetUsers();

        if (isEmpty(selectedBCRIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "MembPermCopyPlugin_0", "epm-eb-formplugin"));
            return;
        }
        if (isEmpty(selectedDimIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "MembPermCopyPlugin_1", "epm-eb-formplugin"));
            return;
        }
        if (isEmpty(selectedTargetUsers)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标用户/用户组", "MembPermCopyPlugin_2", "epm-eb-formplugin"));
            return;
        }
        PermCopyFormParam permParam = this.getPermParam();
        //源用户也一并查询，用于后续区分源用户与目标用户的记录
        selectedTargetUsers.add(permParam.getSourceUserId());
        // <主记录id, 主权限记录>
        Map<Long, DimMembPermRecord> mainPermRecord = MembPermRecordUtil.getMainPermRecord(permParam.getModelId(), selectedBCRIds, selectedDimIds, selectedTargetUsers, permParam.getPermGroup());
        // Stops when no main record exists for the source or any target.
        if (!notEmpty(mainPermRecord)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有权限记录可复制", "MembPermCopyPlugin_3", "epm-eb-formplugin"));
            return;
        }
        //记录目标用户已有的主记录id
        Set<Long> tagetUserRefMainRecord = new HashSet<>(16);
        // Records owned by anyone but the source belong to targets. Their ids are kept and removed
        // from the map: {10:source, 11:A, 12:B} leaves map {10} and ids {11, 12}.
        for (Iterator<Map.Entry<Long, DimMembPermRecord>> entryIterator = mainPermRecord.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry<Long, DimMembPermRecord> recordEntry = entryIterator.next();
            if (!permParam.getSourceUserId().equals(recordEntry.getValue().getUid())) {
                tagetUserRefMainRecord.add(recordEntry.getKey());
                entryIterator.remove();//过滤掉，只保留对应源用户的主权限记录
            }
        }
        // Details are loaded after filtering, so only the source's records get them before
        // cloning.
        MembPermRecordUtil.fillDetailRecord(mainPermRecord);

        //待保存的目标用户主权限记录
        List<DimMembPermRecord> toSaveMainRecord = new ArrayList<>(16);
        Long cUser = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        //复制权限
        selectedTargetUsers.remove(permParam.getSourceUserId());
        // Every target gets a clone of every source record. For example, 2 targets × 3 records
        // gives 6 new records, all with the current user as modifier and the same timestamp.
        for (Long targetUser : selectedTargetUsers) {
            for (DimMembPermRecord permRecord : mainPermRecord.values()) {
                DimMembPermRecord newMainRecord = permRecord.cloneObj();
                newMainRecord.setUid(targetUser);
                newMainRecord.setModifierId(cUser);
                newMainRecord.setModifytime(now);
                toSaveMainRecord.add(newMainRecord);
            }
        }
        //构建批量保存所需参数（含复制日志）
        UserInfo userInfo = UserUtils.getUserInfo(permParam.getSourceUserId());
        // When no user info is found (as for a group in initBaseInfo), the log shows the raw
        // source id.
        String logInfo = "sourceUser:" + (userInfo == null ? permParam.getSourceUserId() : userInfo.getName());
        // Carries the targets' existing main-record ids alongside the new records, targets,
        // dimensions, business models and model, tagged as a COPY operation.
        BatchPermSaveArgs saveArgs = new BatchPermSaveArgs(
                tagetUserRefMainRecord, toSaveMainRecord, selectedTargetUsers,
                selectedDimIds, selectedBCRIds, permParam.getModelId(),
                MembPermOpType.COPY
        );
        saveArgs.setLogInfo(logInfo);
        MembPermRecordUtil.batchSavePermRecord(saveArgs);
        //返回父页面
        this.getView().returnDataToParent("ok");
        this.getView().close();

    }

    /**
     * 打开用户列表
     *
     * @param isUser = true时打开用户列表，false时打开用户组列表
     */
    private void openUserListForm(boolean isUser) {
        // The entity name doubles as the t_usertype value that fillBackUsers writes for each
        // chosen row.
        String userType = isUser ? "bos_user" : "bos_usergroup";
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(userType, true);
        List<Long> ignoreUsers = this.getIgnoreUsers();
        List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
        // The not-in filter keeps model managers, already chosen targets and the source out of the
        // list.
        qFilters.add(new QFilter("id", "not in", ignoreUsers));//排除模型管理员、已选用户及源用户

        // For example "bos_user_selectUser" or "bos_usergroup_selectUser".
        String callBackKey = userType + userSelectSign;
        showListForm.setCloseCallBack(new CloseCallBack(this, callBackKey));

        this.getView().showForm(showListForm);
    }

    /**
     * 获取忽略的用户
     */
    private List<Long> getIgnoreUsers() {
        // Duplicates among managers, targets and the source have no effect on the not-in filter.
        List<Long> userIds = new ArrayList<>(16);
        PermCopyFormParam permParam = this.getPermParam();
        Set<Long> managers = ModelServiceHelper.getManagersByModel(permParam.getModelId());
        Set<Long> selectedTargetUsers = this.getSelectedTargetUsers();
        userIds.addAll(managers);
        userIds.addAll(selectedTargetUsers);
        userIds.add(permParam.getSourceUserId());
        return userIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Only callbacks whose id ends with the user-select suffix are handled here; others get
        // only the base handling.
        if (actionId.endsWith(userSelectSign)) {
            this.fillBackUsers(actionId, returnData);
        }

    }

    private void fillBackUsers(String actionId, Object selectedUsers) {
        if (notEmpty(selectedUsers)) {
            // "bos_usergroup_selectUser" becomes "bos_usergroup".
            String userType = actionId.replace(userSelectSign, "");//待填入用户的类型
            ListSelectedRowCollection rows = (ListSelectedRowCollection) selectedUsers;
            IDataModel dataModel = this.getModel();
            // One new entry row per returned row; the loop stops at the shorter of the two counts.
            // Rows already present are not checked here, because the list filter excluded them
            // when it was opened.
            int[] newRowIndexs = dataModel.batchCreateNewEntryRow(userEntryKey, rows.size());
            for (int i = 0; i < newRowIndexs.length && i < rows.size(); i++) {
                ListSelectedRow selectedRow = rows.get(i);
                dataModel.setValue(t_userType_key, userType, newRowIndexs[i]);
                dataModel.setValue(t_user_key, selectedRow.getPrimaryKeyValue(), newRowIndexs[i]);
            }
        }

    }

    /**
     * 初始化基本信息
     */
    private void initBaseInfo() {
        PermCopyFormParam permParam = this.getPermParam();
        this.getModel().setValue(model_key, permParam.getModelId());

        // A source id with no user info is treated as a user group.
        UserInfo userInfo = UserUtils.getUserInfo(permParam.getSourceUserId());
        String userType = userInfo == null ? "bos_usergroup" : "bos_user";

        this.getModel().setValue(s_userType_key, userType);
        this.getModel().setValue(s_user_key, permParam.getSourceUserId());

        // The business-model field is hidden for component permissions or when the model is not a
        // BGMD model.
        if (PermGroupEnum.MANAGER == permParam.getPermGroup() || !ModelServiceHelper.isBGMDModel(permParam.getModelId())) {//组件权限或者非BGMD模型，隐藏业务模型
            this.getView().setVisible(false, new String[]{bcr_key});
        }
        // On the new EB form, data permissions preselect the model's default business model;
        // afterCreateNewData then rebuilds the dimensions from it.
        if (isNewEbForm() && PermGroupEnum.MANAGER != permParam.getPermGroup()) {
            DynamicObject defObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", permParam.getModelId());
            if (defObj != null) {
                this.getModel().setValue(bcr_key, new Object[]{defObj.getLong("id")});
            }
        }
    }

    @Override
    public Long getModelId() {
        // Reads the id of the model field set in initBaseInfo.
        Object modelId = this.getValue(model_key, "id");
        return ConvertUtils.toLong(modelId);
    }

    private PermCopyFormParam getPermParam() {
        if (this.permParam == null) {
            String sourceInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sourceInfo");
            // Without a "sourceInfo" parameter an empty, default-constructed parameter is cached
            // instead.
            if (isEmpty(sourceInfoStr)) {
                this.permParam = new PermCopyFormParam();
            } else {
                this.permParam = SerializationUtils.fromJsonString(sourceInfoStr, PermCopyFormParam.class);
            }
        }
        return this.permParam;
    }

}
