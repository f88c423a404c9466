/*
 * Runs the list page of sandbox-simulation canvases. itemClick sends each toolbar button to its
 * action on the rows selected in the "billlistap" list: new, copy, delete, modify, refresh,
 * publish or cancel publish. Copy, delete and the two publish actions call AnalysisCanvasService,
 * write an operation log and refresh the list. Deleting takes two steps: itemClick refuses
 * released canvases and asks for confirmation, and confirmCallBack runs delData only when the
 * answer is Yes. Opening a SAVE-status canvas in the designer claims an edit marker in the cache
 * under "analysisCanvas:lock:<id>", and checkCanvasEdit reads that same marker to block
 * publishing.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 描述：沙盘模拟画布列表插件
 */
public class AnalysisCanvasListPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 刷新列表
        refreshListData();
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the toolbar and hyperlink listeners, this adds a filter listener that appends
        // the same name filter that the setFilter override also adds, so the list is restricted on
        // both filter paths.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = getControl("billlistap");
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(setFilterEvent -> {
            QFilter qFilter = getListQFilter();
            setFilterEvent.getQFilters().add(qFilter);
        });
    }

    /**
     * The single list restriction, shared by setFilter, the registered filter listener and
     * refreshListData: only rows whose name is not null are shown.
     */
    private QFilter getListQFilter() {
        return new QFilter("name", "is not null", "");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = getControl("billlistap");
        // The selection is read once before the switch for the branches that need a count;
        // copyData, publish and delData read it again themselves.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (key) {
            case "btn_new":
                openEditPage(null);
                break;
            case "btn_copy":
                copyData();
                break;
            case "btn_del":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                            "AnalysisCanvasListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    // All selected ids are checked in one status query, and a single RELEASE row
                    // blocks the whole delete. For example, selecting three canvases of which one
                    // is released deletes none of them.
                    List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                    DynamicObjectCollection dynamicObjects = AnalysisCanvasService.getInstance().queryStatus(ids);
                    if (dynamicObjects.stream().anyMatch(dynamicObject -> AnalysisCanvasConstants.Status.RELEASE.getValue().equals(dynamicObject.getString("status")))) {
                        this.getView().showTipNotification(ResManager.loadKDString("已发布状态分析画布不可删除。",
                                "AnalysisCanvasListPlugin_13", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // Nothing is deleted here; the "confirmDel" callback id sends the answer to
                    // confirmCallBack, which calls delData only on Yes.
                    this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？",
                                    "AnalysisCanvasListPlugin_5", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                }
                break;
            case "btn_modify":
                // Modify needs exactly one row, so selecting zero or two rows shows a tip and
                // opens nothing.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行要修改的数据。",
                            "AnalysisCanvasListPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Long pkId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
                openEditPage(pkId.toString());
                break;
            case "btn_refresh":
                refreshListData();
                break;
            case "btn_pub_cancel":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                            "AnalysisCanvasListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Cancelling publication returns canvases to SAVE without checking edit markers.
                publish(AnalysisCanvasConstants.Status.SAVE);
                break;
            case "btn_publish":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                            "AnalysisCanvasListPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // If any selected canvas is marked as being edited, checkCanvasEdit throws, so
                // publish never runs and no status is changed.
                checkCanvasEdit();
                publish(AnalysisCanvasConstants.Status.RELEASE);
                break;
            default:
                break;
        }
    }

    /**
     * Reapplies the filter and clears the selection, so rows selected before a delete, copy or
     * publish are not reused by the next button click.
     */
    private void refreshListData() {
        QFilter qFilter = getListQFilter();
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(qFilter);
        // 清除所有行(包括分录)的选中状态
        billList.setClearSelection(true);
        billList.refresh();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // In admin mode the check decides whether the click is stopped before the designer opens.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        super.hyperLinkClick(e);
        // The cast relies on the hyperlink coming from the bill list; the row's primary key is the
        // canvas id.
        Object primaryKey = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        openDesignPage(primaryKey.toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                delData();
            }
        }
    }

    /**
     * A null or empty id opens the modal in ADDNEW mode; any other id opens it in EDIT mode for
     * that record. Both modes use the "addCloseCallback" action, so closedCallBack can go on to
     * open the designer for the saved id.
     */
    private void openEditPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas");
        CloseCallBack closeCallBack = new CloseCallBack(this, "addCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("isAdd", false);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("修改沙盘模拟画布", "AnalysisCanvasListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("isAdd", true);
            showParameter.setCaption(ResManager.loadKDString("新增沙盘模拟画布", "AnalysisCanvasListPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);

    }

    /**
     * Only SAVE-status canvases take an edit marker; a canvas in any other status opens the
     * designer directly. The marker is a cached JSON user record, and the distributed lock only
     * makes the read-check-write of that marker atomic.
     */
    private void openDesignPage(String id) {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(IDUtils.toLong(id));
        String status = canvas.getStatus();
        if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(status)) {
            String userId = String.valueOf(UserUtils.getUserId());
            String userInfo = AnalysisCanvasControlHelper.getUserInfo();
            // This first read, done without the lock, quickly turns away a user when another user
            // already holds the marker. The same user passes the check and can reopen the canvas.
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12", "epm-eb-formplugin", getUserInfo.get("userName")));
                return;
            }
            DLock dLock = DLock.createReentrant("analysisCanvas:dLock:" + id);
            dLock.fastMode();
            // fastMode with tryLock does not wait; if another session is in the middle of claiming
            // the marker, this attempt fails at once and goes to the else branch.
            boolean b = dLock.tryLock();
            try {
                if (b) {
                    // The marker is read again under the lock because another user may have
                    // written it between the first read and taking the lock.
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    if (getUserInfo != null && !getUserInfo.get("userId").equals(userId)) {
                        this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12", "epm-eb-formplugin", getUserInfo.get("userName")));
                        return;
                    }
                    // 编辑占用标记，1800 秒后失效
                    CacheServiceHelper.put("analysisCanvas:lock:" + id, userInfo, 1800);
                } else {
                    // Failing to get the lock is treated as someone else editing, and the tip
                    // names the user stored in the marker.
                    fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
                    getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
                    this.getView().showTipNotification(ResManager.loadResFormat("用户：[%1]正在编辑中，请稍后再试！", "AnalysisCanvasListPlugin_12", "epm-eb-formplugin", getUserInfo.get("userName")));
                    return;
                }
            } finally {
                dLock.unlock();
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        // The page id is built from this list's page id and the canvas id, so opening the same
        // canvas again from this list targets the same designer page.
        showParameter.setPageId("eb_analysiscanvas_design_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_analysiscanvas_design");
        CloseCallBack closeCallBack = new CloseCallBack(this, "openDesignCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3", "epm-eb-formplugin", canvas.getName()));
        showParameter.setCustomParam("id", id);
        showParameter.setShowTitle(true);
        this.getView().showForm(showParameter);
    }

    /**
     * Any edit marker blocks publishing, including one held by the current user, because userId is
     * not compared here. The first canvas found with a marker is logged and a KDBizException
     * aborts the whole click.
     */
    private void checkCanvasEdit() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return;
        }
        selectedRows.forEach(selectedRow -> {
            Long id = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
            String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
            JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
            if (getUserInfo != null) {
                AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
                String opName = ResManager.loadKDString("发布", "AnalysisCanvasListPlugin_17", "epm-eb-formplugin", new Object[0]);
                String opDesc = ResManager.loadResFormat("存在沙盘：%1被用户：[%2]编辑中,不能点击发布。", "AnalysisCanvasListPlugin_16", "epm-eb-formplugin", canvas.getName(), getUserInfo.get("userName"));
                AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
                throw new KDBizException(opDesc);
            }
        });
    }

    /**
     * Runs after confirmation and reads the selection again at that moment; if it is empty,
     * nothing is deleted or logged.
     */
    private void delData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        AnalysisCanvasService.getInstance().delete(ids);

        // 日志记录
        String opName = ResManager.loadKDString("删除", "AnalysisCanvasListPlugin_19", "epm-eb-formplugin", new Object[0]);
        // The log lists every deleted id in list form, for example "[101, 102]".
        String opDesc = ResManager.loadResFormat("沙盘模拟id:%1删除成功。", "AnalysisCanvasListPlugin_7", "epm-eb-formplugin", ids.toString());
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasListPlugin_23", "epm-eb-formplugin", new Object[0]));
        refreshListData();

    }

    /**
     * Copy needs exactly one selected row; the service creates the copy from that id and the list
     * is refreshed so the new row appears.
     */
    private void copyData() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行要复制的数据。",
                    "AnalysisCanvasListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        AnalysisCanvasService.getInstance().copy(id);
        // 日志记录
        String opName = ResManager.loadKDString("复制", "AnalysisCanvasListPlugin_10", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("沙盘模拟id：%1复制成功。", "AnalysisCanvasListPlugin_9", "epm-eb-formplugin", id);
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisCanvasListPlugin_20", "epm-eb-formplugin", new Object[0]));
        refreshListData();
    }

    /**
     * The status argument picks the branch: RELEASE publishes and SAVE cancels publication. Both
     * update every selected id in one service call, then log and notify. An empty selection
     * returns before the refresh.
     */
    private void publish(AnalysisCanvasConstants.Status status) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        if (status == AnalysisCanvasConstants.Status.RELEASE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.RELEASE, ids);

            // 日志记录
            String opName = ResManager.loadKDString("发布", "AnalysisCanvasListPlugin_17", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1发布成功。", "AnalysisCanvasListPlugin_14", "epm-eb-formplugin", ids.toString());
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "AnalysisCanvasListPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        if (status == AnalysisCanvasConstants.Status.SAVE) {
            AnalysisCanvasService.getInstance().updateStatus(AnalysisCanvasConstants.Status.SAVE, ids);
            // 日志
            String opName = ResManager.loadKDString("取消发布", "AnalysisCanvasListPlugin_18", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1取消发布成功。", "AnalysisCanvasListPlugin_11", "epm-eb-formplugin", ids.toString());
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功。", "AnalysisCanvasListPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        refreshListData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("addCloseCallback".equals(actionId) && MapUtils.isNotEmpty(returnData)) {
            String id = returnData.get("id").toString();
            if (StringUtils.isNotEmpty(id)) {
                openDesignPage(id);
            }
        }
        refreshListData();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getListQFilter());
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    private void checkIsSelectOneData(List<Long> canvasIds) {
        if (canvasIds.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。",
                    "AnalysisCanvasListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

}
