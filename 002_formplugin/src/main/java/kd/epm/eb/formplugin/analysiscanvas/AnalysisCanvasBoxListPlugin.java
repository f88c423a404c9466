/*
 * Lists the sandbox boxes of one analysis canvas and lets the user pick one to return to the
 * calling page, or add, edit and delete boxes. The canvas id and the id of the box now in use
 * arrive as custom params and go into the page cache when the page is created. setFilter and
 * refreshListData both build their canvasid filter from that cached id, so the cache must be
 * filled before the list queries. New and modify open the eb_analysiscanvas_box form as a modal,
 * and its close callback reloads the list. Deleting takes two steps: itemClick blocks base-type
 * boxes and asks for confirmation, then confirmCallBack runs delData, which deletes, logs and
 * refreshes.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasBoxListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The two ids are kept as strings in the page cache and read back later by the list
        // filter, the edit form parameters and the row preselection in afterBindData.
        this.getPageCache().put("canvasId", (String) formShowParameter.getCustomParam("canvasId"));
        this.getPageCache().put("usedBoxId", (String) formShowParameter.getCustomParam("usedBoxId"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Walks the rows of the current page and preselects the one whose key matches the cached
        // usedBoxId; it stops at the first match, and if no row matches, nothing is selected.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection allRow = billList.getCurrentListAllRowCollection();
        for (int i = 0; i < allRow.size(); i++) {
            ListSelectedRow row = allRow.get(i);
            Long usedBoxId = IDUtils.toLong(this.getPageCache().get("usedBoxId"));
            // equals compares the key object with a Long, so a row matches only when its key is
            // itself a Long of the same value.
            if (row.getPrimaryKeyValue().equals(usedBoxId)) {
                billList.selectRows(i, true);// 设置当前使用的沙盘选择状态
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // btn_ok and btn_cancel are handled in click, and the toolbar items (btn_new, btn_del,
        // btn_modify) are handled in itemClick.
        this.addClickListeners("btn_ok", "btn_cancel");
        this.addItemClickListeners("toolbarap");

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     * For a cached canvasId of "123" this yields canvasid = 123; setFilter and refreshListData
     * both use it, so the first load and later reloads show the same canvas.
     */
    private QFilter getListQFilter() {
        long canvasId = IDUtils.toLong(this.getPageCache().get("canvasId"));

        return new QFilter("canvasid", "=", canvasId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                openEditPage(null);
                break;
            case "btn_del":
                // Every selected row is checked for the base type, since delData deletes every
                // selected row.
                ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
                // With nothing selected, only a tip is shown and no confirmation dialog opens.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1", "epm-eb-formplugin"));
                    return;
                }

                for (ListSelectedRow selectedRow : selectedRows) {
                    Long id = IDUtils.toLong(selectedRow.getPrimaryKeyValue());

                    // Boxes are loaded one by one, and the first base-type box throws, which ends
                    // the handler before the confirmation, so none of the selection is deleted.
                    AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(id);
                    if (AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType())) {
                        throw new KDBizException(ResManager.loadKDString("基准沙盘不能删除。", "AnalysisCanvasBoxListPlugin_7", "epm-eb-formplugin"));
                    }
                }

                // The delete itself runs later in confirmCallBack, which matches this "confirmDel"
                // callback id.
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "AnalysisCanvasBoxListPlugin_2", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirmDel", this));
                break;
            case "btn_modify":
                selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
                // Exactly one row is required, and zero or several selected rows both produce the
                // same tip.
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行要修改的数据。", "AnalysisCanvasBoxListPlugin_3", "epm-eb-formplugin"));
                    return;
                }
                // The key goes through toString to a Long and back to a string, because the edit
                // form takes its pk as a string.
                Long pkId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
                openEditPage(pkId.toString());
                break;
            default:
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // Only the first selected row is returned to the parent, even when several are
            // selected.
            Long pkId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());

            returnDesignPage(pkId.toString());
        } else if ("btn_cancel".equals(ctrlKey)) {
            this.getView().close();
        }
    }

    private void refreshListData() {
        QFilter qFilter = getListQFilter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.setFilterParameter(new FilterParameter(qFilter, "id"));
        // Clearing the selection before the refresh keeps rows that were deleted or edited from
        // staying selected in the reloaded list.
        billList.setClearSelection(true);
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /**
     * 删除二次确认事件。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        if ("confirmDel".equals(key)) {
            // Only a Yes result deletes, and any other result leaves the data unchanged.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                delData();
            }
        }
    }

    /**
     * A null or empty id opens the form in add mode with only canvasId; any other id opens it in
     * edit mode with the pk and the id param. Both modes register "sandboxAddCloseCallback", so
     * closedCallBack refreshes the list after an edit as well as after an add.
     */
    private void openEditPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_box");

        CloseCallBack closeCallBack = new CloseCallBack(this, "sandboxAddCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);

        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);

        showParameter.setShowTitle(true);

        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);

            showParameter.setCustomParam("canvasId", this.getPageCache().get("canvasId"));
            showParameter.setCustomParam("id", id);

            showParameter.setCaption(ResManager.loadKDString("沙盘修改", "AnalysisCanvasBoxListPlugin_4", "epm-eb-formplugin"));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("canvasId", this.getPageCache().get("canvasId"));

            showParameter.setCaption(ResManager.loadKDString("沙盘新增", "AnalysisCanvasBoxListPlugin_5", "epm-eb-formplugin"));
        }

        this.getView().showForm(showParameter);
    }

    private void returnDesignPage(String id) {
        // The id is handed to the parent before the view closes.
        this.getView().returnDataToParent(id);
        this.getView().close();
    }

    /**
     * 删除数据。
     *
     */
    private void delData() {
        // The selection is read again at confirmation time instead of being carried over from
        // itemClick.
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();

        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        // An empty id list returns without deleting, logging or notifying.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        AnalysisCanvasBoxService.getInstance().delete(ids);

        String opName = ResManager.loadKDString("删除", "AnalysisCanvasBoxListPlugin_8", "epm-eb-formplugin");
        // The log text lists every deleted id as one list string, for example [101, 102].
        String opDesc = ResManager.loadResFormat("沙盘id:%1删除成功。", "AnalysisCanvasBoxListPlugin_6", "epm-eb-formplugin", ids.toString());
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasBoxListPlugin_9", "epm-eb-formplugin"));

        this.refreshListData();
    }

    /**
     * 沙盘编辑界面关闭回调事件。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The list reloads whenever the edit form closes, whether or not it saved anything.
        if ("sandboxAddCloseCallback".equals(actionId)) {
            this.refreshListData();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 沙盘列表查询设置过滤条件和排序
        e.getQFilters().add(getListQFilter());
        e.setOrderBy("bseq asc");
    }
}
