/*
 * Runs the canvas design, preview and released view page, relaying events between the browser
 * canvas script (through CustomItemEvent) and the canvas, sandbox, comment, compare and log
 * services. afterCreateNewData caches the canvas id and loadData rebuilds the page from the
 * activated sandbox; preview, close preview, publish, cover and a sandbox switch all end in
 * loadData again. The page cache is the shared state: ids, status, designMode, calcType and the
 * item a dialog is editing. Config works in two halves: customEvent opens a modal form and
 * closedCallBack routes its result by action id. In saved status, most toolbar clicks and all
 * custom events first check a shared edit lock.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxDataService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCommentService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCompareService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.CalcType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.Status;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.AnalysisService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemService;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CompareModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants.Event;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 画布设计，预览页面
 */
public class AnalysisCanvasDesignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Shared logger. closeVarOrChart logs business errors here, and customEvent logs each incoming
     * event name and argument at info level.
     */
    private static final Log log = LogFactory.getLog(AnalysisCanvasDesignPlugin.class);

    /**
     * 初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The caller passes the canvas id as a string custom parameter named id. It is cached as
        // text because every later getCanvasId call converts it from the page cache, so it must be
        // stored before loadData runs.
        String canvasId = (String) formShowParameter.getCustomParam("id");
        this.getPageCache().put("canvasId", canvasId);
        this.loadData();
    }


    /**
     * Rebuilds the whole page from the stored canvas and its activated sandbox. It refreshes the
     * cached canvasStatus, usedBoxId, calcType and designMode, fills the components with sandbox
     * data, builds report views, calculates, sends one init event to the browser and resets
     * toolbar visibility. The numbered steps must stay in this order: calc needs the data loaded
     * by step 1 and the views built by step 2, and the init event must carry the calculated items.
     */
    private void loadData() {
        long canvasId = this.getCanvasId();
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        // The status is cached so that itemClick, customEvent and setShowBtn can branch on it
        // without loading the canvas again.
        String canvasStatus = canvas.getStatus();
        this.getPageCache().put("canvasStatus", canvasStatus);
        // 组件配置信息
        List<CustomItem> itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
        // isNotEmpty also guards a null list, which parseArray yields when the stored item text is
        // null.
        if (CollectionUtils.isNotEmpty(itemList)) {
            ModelHelper.resetItems(itemList);
        }
        // 页面配置信息
        PageConfig pageConfig = JSON.parseObject(canvas.getPage(), PageConfig.class);

        // The activated sandbox decides where data is read from. Its id is cached as usedBoxId,
        // and from then on getUsedBoxId, the comment filter and the config dialogs all use it.
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().loadActivated(canvasId);
        this.getPageCache().put("usedBoxId", String.valueOf(canvasBox.getId()));

        // 记录当前挂载沙盘的计算类型
        if (ModelHelper.isBaseBox(canvasBox)) {
            this.getPageCache().put("calcType", CalcType.BASE.name());
        } else {
            this.getPageCache().put("calcType", CalcType.CALC.name());
        }

        // 挂载沙盘
        this.getModel().setValue("btn_sandbox", canvasBox.getId());

        // 设计模式标识
        boolean designMode;
        // designMode is chosen in three cases. A released canvas is always shown outside design
        // mode. A first load with nothing cached starts in design mode. Otherwise the cached value
        // is kept: doPreviewEvent sets it to false and doClosePreviewEvent sets it to true, and
        // this is how preview mode survives the reload.
        if (Status.RELEASE.getValue().equals(canvasStatus)) {
            designMode = false;
            this.getPageCache().put("designMode", Boolean.FALSE.toString());
        } else if (StringUtils.isEmpty(this.getPageCache().get("designMode"))) {
            designMode = true;
            this.getPageCache().put("designMode", Boolean.TRUE.toString());
        } else {
            designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        }

        // 1、读取沙盘内的组件数据，并初始化到组件中
        AnalysisService.getInstance().getItemDataFromBox(itemList, canvasBox, this.getView());

        // 2、报表组件，构造虚拟视图
        IReportHelper.build(itemList, this.getView());

        // 3、进行计算
        AnalysisService.getInstance()
                .calc(canvasBox.getId(), itemList, null, OptType.ALL, this.getView());

        // 4、更新页面配置信息
        CustomItemEvent.getInstance()
                .sendDataInitEvent(this.getView(), itemList, pageConfig, designMode, canvasBox.getType());
        // 5、设置按钮是否展示
        setShowBtn(canvasBox);
    }

    /**
     * 注册plugin的监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The sandbox field gets this plugin as its F7 listener, so beforeF7Select can replace the
        // lookup form and narrow the drop-down.
        BasedataEdit model = this.getControl("btn_sandbox");
        model.addBeforeF7SelectListener(this);

        // The toolbar is null-checked, so a form layout without toolbarap still registers the
        // comment button listeners below.
        Toolbar toolbar = this.getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }

        this.addClickListeners("btn_add_comment", "btn_del_comment", "btn_refresh_comment");
    }

    /**
     * F7事件监听
     *
     * @param evt before f7 select event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 参看点击挂载沙盘动作
        if ("click".equals(evt.getSourceMethod())) {
            // For a click, the default lookup form is replaced by the box list form, opened
            // modally. The current box id and the canvas id go along as custom parameters, and the
            // form's close result comes back through closedCallBack under selectBoxCloseCallback.
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.setFormId("eb_analysiscanvas_boxlist");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "selectBoxCloseCallback"));
            fsp.setCustomParam("usedBoxId", this.getPageCache().get("usedBoxId"));
            fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
            fsp.setShowTitle(true);
            this.getView().showForm(fsp);
        }
        // 下拉列表，仅保留本画布挂载的沙盘
        if ("getLookUpList".equals(evt.getSourceMethod())) {
            // Typed look-ups list only the boxes whose canvasid equals this canvas.
            evt.addCustomQFilter(new QFilter("canvasid", "=", this.getCanvasId()));
        }
    }


    /**
     * 执行changeset事件，即界面字段发生修改时触发
     *
     * @param e 属性改变的参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("btn_sandbox".equals(key)) {
            // Only the first change set entry is read. A null new value, as when the field is
            // cleared, is ignored, so the activated box and the page stay as they were. Otherwise
            // the chosen box is made the activated one in storage before loadData reads it back.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String sandboxId = newVal.getString("id");
                AnalysisCanvasBoxService.getInstance().updateActivatedBox(IDUtils.toLong(sandboxId), this.getCanvasId());
                // 重绘图表
                this.loadData();
            }
        }
    }

    /**
     * 顶部工具栏条目点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // While the cached status is saved, every toolbar item except btn_close first checks or
        // renews the edit lock. When another user holds the lock, refreshLockInfo has already
        // shown who it is and the click is dropped. btn_close skips the check, so a locked-out
        // user can still leave.
        if (!"btn_close".equals(key) && Status.SAVE.getValue().equals(this.getPageCache().get("canvasStatus"))) {
            if (this.refreshLockInfo()) {
                return;
            }
        }
        switch (key) {
            case "btn_save":
                // Save, preview, publish and calc do no work here. They ask the browser script for
                // the current canvas, and the work happens in customEvent when the script replies
                // with the matching event and its JSON.
                CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_SAVE);
                break;
            case "btn_preview":
                // The loading mask shown here is hidden in the finally block of doPreviewEvent.
                // The same pairing holds for publish and calc.
                this.getView().showLoading(new LocaleString(""));
                CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_PREVIEW);
                break;
            case "btn_close_preview":
                this.doClosePreviewEvent();
                break;
            case "btn_publish":
                this.getView().showLoading(new LocaleString(""));
                CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_PUBLISH);
                break;
            case "btn_calc":
                // calcType is written before the calc request, so the cached value says whether
                // this run is a simulated or a base calculation by the time the script's reply
                // reaches doCalcEvent.
                this.getPageCache().put("calcType", CalcType.CALC.name());
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("拼命计算中...",
                        "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin")));
                CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CALC);
                break;
            case "btn_calc_base":
                this.getPageCache().put("calcType", CalcType.BASE.name());
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("拼命计算中...",
                        "AnalysisCanvasDesignPlugin_4", "epm-eb-formplugin")));
                CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CALC);
                break;
            case "btn_cover":
                // checkAnalysisCanvasStatus loads the canvas from storage again. If the canvas is
                // now in saved status, cover is refused and the user is offered to close the page
                // through confirmQuit.
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("该画布已被调整为暂存状态，请确认退出！", "AnalysisCanvasDesignPlugin_19",
                                    "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                // Cover runs only after the user confirms, in confirmCallBack under confirmCover.
                this.getView().showConfirm(ResManager.loadKDString("覆盖过程需要执行规则计算，可能耗时较长，确定用模拟数据覆盖基准数据？",
                        "AnalysisCanvasDesignPlugin_5", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirmCover", this));
                break;
            case "btn_comment":
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("该画布已被调整为暂存状态，请确认退出！", "AnalysisCanvasDesignPlugin_19",
                                    "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                // commentShow records whether the comment panel is open, and a missing value
                // parses as false. On the first click the list is refreshed, the right panel is
                // shown and expanded, and true is stored. The next click hides and collapses the
                // panel and stores false. setShowBtn removes the key, so every reload starts with
                // the panel closed.
                String commentShow = this.getPageCache().get("commentShow");
                boolean showFlag = Boolean.parseBoolean(commentShow);
                // 刷新列表
                if (!showFlag) {
                    this.refreshCommentList();
                }
                SplitContainer splitContainer = this.getControl("splitcontainerap");
                splitContainer.hidePanel(SplitDirection.right, showFlag);
                splitContainer.setCollapse("splitpanelap1", showFlag);
                this.getPageCache().put("commentShow", String.valueOf(!showFlag));
                break;
            default:
                // 不处理
        }
    }

    /**
     * 页面控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        // A source control without a key is ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "btn_add_comment":
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("该画布已被调整为暂存状态，请确认退出！", "AnalysisCanvasDesignPlugin_19",
                                    "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                // An empty or missing comment only shows a tip. A saved comment is tied to the
                // canvas and the currently used box. The save is logged, and the input is cleared
                // before the list is refreshed.
                Object comment = this.getModel().getValue("field_comment");
                if (comment == null || StringUtils.isEmpty(comment.toString())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请填写批注！",
                                    "AnalysisCanvasDesignPlugin_8", "epm-eb-formplugin"));
                    return;
                }
                AnalysisCanvasCommentService.getInstance()
                        .save(this.getCanvasId(), this.getUsedBoxId(), comment.toString());
                String opName = ResManager.loadKDString("添加批注", "AnalysisCanvasDesignPlugin_27",
                        "epm-eb-formplugin");
                String opDesc = ResManager.loadKDString("添加成功。", "AnalysisCanvasDesignPlugin_10",
                        "epm-eb-formplugin");
                AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
                this.getView().showSuccessNotification(opDesc);
                this.getModel().setValue("field_comment", "");
                this.refreshCommentList();
                break;
            case "btn_del_comment":
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("该画布已被调整为暂存状态，请确认退出！", "AnalysisCanvasDesignPlugin_19",
                                    "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Only the first selected row is checked here and later deleted. With no
                // selection, nothing happens.
                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }
                AnalysisCanvasComment selectedComment = AnalysisCanvasCommentService.getInstance().load(ids.get(0));
                // The current user must be the comment's creator, compared as long ids, and the
                // comment must still be inside its five-minute window. Both checks run before the
                // confirm box; the delete itself runs in doDelComment.
                if (RequestContext.get().getCurrUserId() != IDUtils.toLong(selectedComment.getCreatorId())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只能撤销自己的批注。",
                                    "AnalysisCanvasDesignPlugin_11", "epm-eb-formplugin"));
                    return;
                }
                if (this.checkIfRevoke(selectedComment.getCreateDate())) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("超过5分钟，不能再撤销该批注。",
                                    "AnalysisCanvasDesignPlugin_13", "epm-eb-formplugin"));
                    return;
                }
                this.getView()
                        .showConfirm(ResManager.loadKDString("确定撤销该条批注？",
                                        "AnalysisCanvasDesignPlugin_9", "epm-eb-formplugin"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDelComment", this));
                break;
            case "btn_refresh_comment":
                this.refreshCommentList();
                break;
            default:
                // 不处理
        }
    }

    /**
     * 批注删除判断时间，创建超过5分钟返回true
     */
    private boolean checkIfRevoke(String createDate) {
        // Parses the stored creation time, adds five minutes and compares the result with the
        // current time. For a comment created six minutes ago the end time is one minute in the
        // past, so true is returned and revocation is refused. At exactly five minutes the end
        // time equals now, the strict less-than fails, and false is returned. A creation time that
        // does not parse is rethrown unchecked as a RuntimeException.
        final Date dateStart;
        try {
            dateStart = DateTimeUtils.parseDate(createDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        final Date dateEnd = DateTimeUtils.addMinute(dateStart, 5);
        return dateEnd.getTime() < new Date().getTime();
    }

    /**
     * 检查画布状态是否为暂存
     */
    private boolean checkAnalysisCanvasStatus() {
        // Reads the status from storage rather than the cached canvasStatus, so it sees a status
        // change made after the page loaded.
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(this.getCanvasId());
        return Status.SAVE.getValue().equals(canvas.getStatus());
    }

    /**
     * 刷新右侧列表
     */
    private void refreshCommentList() {
        // Shows only the comments for this canvas and the used box, newest id first. The selection
        // is cleared before the refresh, so no row stays selected across it.
        QFilter filter = new QFilter("canvasid", "=", this.getCanvasId());
        filter.and("sandboxid", "=", this.getUsedBoxId());
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.setFilterParameter(new FilterParameter(filter, "id desc"));
        billList.refresh();
    }

    /**
     * Sets toolbar visibility for the cached status and mode, then sets the calc buttons for the
     * box type. It always closes the comment panel and the rule panel and removes commentShow, so
     * the next btn_comment click opens the panel.
     */
    private void setShowBtn(AnalysisCanvasBox canvasBox) {
        if (Status.SAVE.getValue().equals(this.getPageCache().get("canvasStatus"))) {
            this.setSaveShowBtn();
        } else {
            this.setReleaseShowBtn();
        }
        this.setCalcShowBtn(canvasBox);

        SplitContainer splitContainer = this.getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.right, true);
        this.getPageCache().remove("commentShow");
        this.getView().setVisible(false, "showbizrulepanel");
    }

    /**
     * In saved status the editing buttons and the preview buttons are shown exclusively. Design
     * mode shows save, preview, publish and close; preview shows close preview and the sandbox
     * picker. Comment and cover are hidden in both.
     */
    private void setSaveShowBtn() {
        boolean designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        if (designMode) {
            this.getView().setVisible(true, "btn_save", "btn_preview", "btn_publish", "btn_close");
            this.getView().setVisible(false, "btn_close_preview", "btn_sandbox");
        } else {
            this.getView().setVisible(false, "btn_save", "btn_preview", "btn_publish", "btn_close");
            this.getView().setVisible(true, "btn_close_preview", "btn_sandbox");
        }
        this.getView().setVisible(false, "btn_comment", "btn_cover");
    }

    /**
     * A released canvas hides all editing and preview buttons and shows the sandbox picker, close,
     * comment and cover.
     */
    private void setReleaseShowBtn() {
        this.getView()
                .setVisible(false, "btn_save", "btn_preview", "btn_close_preview", "btn_publish");
        this.getView().setVisible(true, "btn_sandbox", "btn_close", "btn_comment", "btn_cover");
    }

    /**
     * Runs after the status-specific methods and may override their cover visibility. Both calc
     * buttons start hidden and stay hidden in design mode. Outside design mode, a base box shows
     * btn_calc_base and hides btn_calc and btn_cover. Any other box shows btn_calc and leaves
     * cover as the status method set it.
     */
    private void setCalcShowBtn(AnalysisCanvasBox canvasBox) {
        // 都不展示
        this.getView().setVisible(false, "btn_calc", "btn_calc_base");
        // 设计模式下不展示计算按钮
        boolean designMode = Boolean.parseBoolean(this.getPageCache().get("designMode"));
        if (designMode) {
            return;
        }
        // 根据具体当前是哪种基准沙盘展示
        if (canvasBox != null) {
            if (ModelHelper.isBaseBox(canvasBox)) {
                this.getView().setVisible(true, "btn_calc_base");
                this.getView().setVisible(false, "btn_calc", "btn_cover");
            } else {
                this.getView().setVisible(false, "btn_calc_base");
                this.getView().setVisible(true, "btn_calc");
            }
        }
    }

    /**
     * 获取当前编辑画布的id
     */
    private long getCanvasId() {
        // Converted on every call from the cached text written in afterCreateNewData.
        return IDUtils.toLong(this.getPageCache().get("canvasId"));
    }

    /**
     * 挂载的沙盘id
     */
    private long getUsedBoxId() {
        // Reads the box id cached by loadData, so it reflects the box that was loaded last.
        return IDUtils.toLong(this.getPageCache().get("usedBoxId"));
    }

    /**
     * 发布
     */
    private void publish() {
        // Only changes the stored status to released and logs it. doPublishEvent saves the layout
        // before this call and reloads after it.
        Long id = this.getCanvasId();
        AnalysisCanvasService.getInstance()
                .updateStatus(Status.RELEASE, Collections.singletonList(id));
        String opName = ResManager.loadKDString("发布", "AnalysisCanvasDesignPlugin_2", "epm-eb-formplugin");
        String opDesc = ResManager.loadKDString("发布成功。", "AnalysisCanvasDesignPlugin_1", "epm-eb-formplugin");
        AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
        this.getView().showSuccessNotification(opDesc);
    }

    /**
     * 覆盖、撤销批注、退出确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Each confirm box acts only on a Yes result; any other result leaves the page as it is.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmCover".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.doCoverData();
            }
        } else if ("confirmDelComment".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.doDelComment();
            }
        } else if ("confirmQuit".equals(key)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.getView().close();
            }
        }
    }

    /**
     * 画布上事件动作共用窗口事件处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Every modal opened by this page names one of these action ids in its CloseCallBack. The
        // six component config dialogs share closeVarOrChart and differ only in the component type
        // string passed, which picks the model key to update.
        String actionId = e.getActionId();
        switch (actionId) {
            case "qingConfigCloseCallback":
                closeCallbackQingConfig(e);
                break;
            case ("varConfigCloseCallback"):
                closeVarOrChart(e, "slider");
                break;
            case "chartConfigCloseCallback":
                closeVarOrChart(e, "chart");
                break;
            case "bizConfigCloseCallback":
                closeVarOrChart(e, "bizindicator");
                break;
            case "tabConfigCloseCallback":
                closeVarOrChart(e, "table");
                break;
            case "reportConfigCloseCallback":
                closeVarOrChart(e, "report");
                break;
            case "dupontConfigCloseCallback":
                closeVarOrChart(e, "dupontnode");
                break;
            case "selectimgCloseCallback":
                closeCallbackSelectImg(e);
                break;
            case "selectBackgroundImgCloseCallback":
                closeCallbackSetBackgroundImg(e);
                break;
            case "dropdownConfigCloseCallback":
                closeCallbackDropdownConfig(e);
                break;
            case "relateConfigCloseCallback":
                closeCallbackRelateConfig(e);
                break;
            case "selectBoxCloseCallback":
                closeCallbackSelectSandbox(e);
                break;
            default:
                // 不处理
        }
    }

    //////////////////////////////// 事件处理 /////////////////////////////////////////

    /**
     * 返回清单配置事件
     */
    private void closeCallbackQingConfig(ClosedCallBackEvent e) {
        // The item being configured is read back from the customItem cache entry written when the
        // dialog opened. If the dialog closes without return data, or with any event other than
        // ok, the item is removed from the canvas, whether or not it was just added. On ok, only
        // the first config entry of the returned list is sent.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
        if (returnData == null) {
            // 删除掉add的图表组件
            CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            return;
        }
        String event = returnData.get("event").toString();
        if ("ok".equals(event)) {
            List<Map<String, String>> qingConfigList = (List<Map<String, String>>) returnData.get("data");
            // 设置到js
            CustomItemEvent.getInstance().sendQingEvent(this.getView(), qingConfigList.get(0));
        } else {
            // 删除掉add的图表组件
            CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
        }
    }


    /**
     * Cancelling the image picker removes the item only when its add flag is set, so an existing
     * image component survives a cancelled edit. A non-ok event that carries data changes nothing.
     */
    private void closeCallbackSelectImg(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            CustomItem item = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
            if ((Boolean) item.getC().get("add")) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
            return;
        }
        String event = returnData.get("event").toString();
        if ("ok".equals(event)) {
            CustomItem customItem = (CustomItem) returnData.get("data");
            CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), Collections.singletonList(customItem));
        }
    }


    /**
     * Background image selection updates only the page config, so there is no item to remove on
     * cancel.
     */
    private void closeCallbackSetBackgroundImg(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        if (returnData == null) {
            return;
        }
        String event = returnData.get("event").toString();
        if ("ok".equals(event)) {
            PageConfig pageConfig = (PageConfig) returnData.get("data");
            CustomItemEvent.getInstance().sendPageConfigEvent(this.getView(), pageConfig);
        }
    }

    /**
     * Uses the same remove-on-cancel rule as closeVarOrChart: a new component is removed when the
     * dialog is closed or cancelled, and an existing one is kept. On ok, the returned list of
     * items is redrawn as a whole.
     */
    private void closeCallbackDropdownConfig(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
        Boolean isAdd = AnalysisCanvasControlHelper.isAdd(item);
        if (returnData == null) {
            if (isAdd) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
        } else {
            String event = returnData.get("event").toString();
            if ("ok".equals(event)) {
                List<CustomItem> CustomItems = (List<CustomItem>) returnData.get("data");
                CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), CustomItems);
            } else {
                if (isAdd) {
                    CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
                }
            }
        }
    }

    /**
     * Replaces the item's relation ids with the comma-separated ids returned by the dialog. Empty
     * pieces are dropped, so a value of a,,b gives the list a and b, and a missing ids value gives
     * an empty list, which clears all relations. An item without a model is sent back unchanged.
     * The redraw is sent whenever return data exists.
     */
    private void closeCallbackRelateConfig(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
        if (returnData == null) {
            return;
        }
        String relateIds = returnData.get("ids") == null ? "" : returnData.get("ids").toString();
        BaseModel model = ModelHelper.getModel(item);
        if (model != null) {
            List<String> relateIdList = Arrays.stream(relateIds.split(","))
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            model.setRelationId(relateIdList);
            ModelHelper.updateModel(item, model);
        }
        CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), Collections.singletonList(item));
    }

    /**
     * 返回组件各种配置事件，更新到画布，下发计算
     */
    private void closeVarOrChart(ClosedCallBackEvent e, String type) {
        // Handles the result of the six component config dialogs in numbered steps, with type
        // naming the model class and key to update. The old model is captured before the returned
        // data replaces it. This lets the selector helper compare old and new models for an
        // existing component, or build from the new model alone for a new one.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        CustomItem item = JSON.parseObject(this.getPageCache().get("customItem"), CustomItem.class);
        Boolean isAdd = AnalysisCanvasControlHelper.isAdd(item);
        if (returnData == null) {
            // 删除掉add的图表组件
            if (isAdd) {
                CustomItemEvent.getInstance().sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
            }
            return;
        }
        try {
            String event = returnData.get("event").toString();
            if ("ok".equals(event)) {
                // （1）更新组件模型数据
                List<CustomItem> selectItems = AnalysisCanvasRememberHelper.getSelectItems(this.getPageCache().get("canvasId"));
                List<CustomItem> returnItems = new ArrayList<>(16);
                BaseModel oldModel = null;
                BaseModel newModel = null;
                switch (type) {
                    case "slider":
                        oldModel = ModelHelper.getModel(item, VarModel.class);
                        item.getC().put("varModel", returnData.get("data"));
                        newModel = ModelHelper.getModel(item, VarModel.class);
                        break;
                    case "chart":
                        oldModel = ModelHelper.getModel(item, ChartModel.class);
                        item.getC().put("chartModel", returnData.get("data"));
                        newModel = ModelHelper.getModel(item, ChartModel.class);
                        break;
                    case "bizindicator":
                        oldModel = ModelHelper.getModel(item, BizModel.class);
                        item.getC().put("bizModel", returnData.get("data"));
                        newModel = ModelHelper.getModel(item, BizModel.class);
                        break;
                    case "table":
                        oldModel = ModelHelper.getModel(item, TabModel.class);
                        item.getC().put("tabModel", returnData.get("data"));
                        newModel = ModelHelper.getModel(item, TabModel.class);
                        break;
                    case "report":
                        oldModel = ModelHelper.getModel(item, ReportModel.class);
                        // Only the report branch casts the returned data to ReportModel before
                        // storing it; the other branches store it as returned.
                        final ReportModel data = (ReportModel) returnData.get("data");
                        item.getC().put("reportModel", data);
                        newModel = ModelHelper.getModel(item, ReportModel.class);
                        break;
                    case "dupontnode":
                        oldModel = ModelHelper.getModel(item, DupontModel.class);
                        item.getC().put("dupontModel", returnData.get("data"));
                        newModel = ModelHelper.getModel(item, DupontModel.class);
                        break;
                    default:
                        break;
                }
                // （2）更新联动组件记忆
                final List<CustomItem> itemSelector;
                // isAdd picks how the linked selector components are derived: a new item needs
                // only its new model, while an edited item compares the old and new models.
                if (isAdd) {
                    itemSelector = AnalysisCanvasControlHelper.getNewItemSelector(newModel, item, selectItems);
                } else {
                    itemSelector = AnalysisCanvasControlHelper.getModifyItemSelector(oldModel, newModel, item, selectItems);
                }
                // Changed selectors have their remembered state refreshed and their options
                // rebuilt. They are then calculated and redrawn together with the edited item.
                if (CollectionUtils.isNotEmpty(itemSelector)) {
                    AnalysisCanvasControlHelper.refreshRememberBySelectModel(String.valueOf(this.getCanvasId()), itemSelector, item.getId());
                    // 联动组件配置方案迁移
                    ModelHelper.buildOption(itemSelector, this.getView());
                    returnItems.addAll(itemSelector);
                }
                // （3）下发计算
                List<CustomItem> itemList = new ArrayList<>(itemSelector.size() + 1);
                itemList.addAll(returnItems);
                itemList.add(item);
                if ("report".equals(type)) {
                    // 构造虚拟视图配置
                    IReportHelper.build(itemList, this.getView());
                }
                // Calculation runs against the currently used box, not the box in the item.
                AnalysisService.getInstance()
                        .calc(this.getUsedBoxId(), itemList, null, OptType.ALL, this.getView());
                // （4）清除其他沙盘内item-id数据
                if (!isAdd) {
                    // 清除其他沙盘中同样id的组件数据
                    AnalysisCanvasBoxDataService.getInstance()
                            .clearOtherBoxItemData(this.getCanvasId(), this.getUsedBoxId(), item.getId());
                }
                // （5）组件重绘
                CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), itemList);
            } else {
                if (isAdd) {
                    CustomItemEvent.getInstance()
                            .sendDataRemoveEvent(this.getView(), Collections.singletonList(item));
                }
            }
        } catch (KDBizException ex) {
            // A KDBizException from any step is logged and shown as an error, and EVENT_CLEAR is
            // sent to the script. Other exception types are not caught here.
            log.error(ex.getMessage(), ex);
            this.getView().showErrorNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        }
    }

    private void closeCallbackSelectSandbox(ClosedCallBackEvent e) {
        // 选择挂载沙盘窗口
        Long id;
        // The box list may return a selected-row collection, of which only the first primary key
        // is used, or a bare id. A missing or empty id leaves the field untouched. Otherwise the
        // id is written to btn_sandbox, the field that propertyChanged handles.
        if (e.getReturnData() instanceof ListSelectedRowCollection) {
            id =
                    IDUtils.toLong(
                            ((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues()[0]);
        } else {
            id = IDUtils.toLong(e.getReturnData());
        }
        if (IDUtils.isNotEmptyLong(id)) {
            this.getModel().setValue("btn_sandbox", id);
        }
    }

    /**
     * 自定义事件处理
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Entry point for every message the browser canvas script sends. In saved status the edit
        // lock is checked first. When another user holds it, all events are dropped except a
        // request for a new item id, which is still answered but with id 0. Otherwise the event
        // name selects one handler, and names not matched here are ignored.
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        // 在页面操作时，判断当前操作的画布是否被其他人逻辑锁定
        if (Status.SAVE.getValue().equals(this.getPageCache().get("canvasStatus"))) {
            if (this.refreshLockInfo()) {
                if (eventName.equals(Event.EVENT_GET_ITEM_ID.getName())) {
                    this.getItemId(eventArgs, true);
                }
                return;
            }
        }
        log.info("customEvent eventName:{}, arg:{}", eventName, eventArgs);
        if (eventName.equals(Event.EVENT_SAVE.getName())) {
            this.doSaveEvent(eventArgs);
        } else if (eventName.equals(Event.EVENT_PREVIEW.getName())) {
            this.doPreviewEvent(eventArgs);
        } else if (eventName.equals(Event.EVENT_PUBLISH.getName())) {
            this.doPublishEvent(eventArgs);
        } else if (eventName.equals(Event.EVENT_CALC.getName())) {
            this.doCalcEvent(eventArgs);
        } else if (eventName.equals(Event.EVENT_BOX_COMPARE.getName())) {
            this.doBoxCompareEvent(eventArgs);
        } else if (eventName.equals(Event.EVENT_QING_CONFIG.getName())) {
            // Qing and image events cache the raw event argument as customItem. The component
            // config events instead go through cacheSelectItems, which takes the item out of a
            // wrapper object.
            this.getPageCache().put("customItem", eventArgs);
            this.openQingConfigPage(e);
        } else if (eventName.equals(Event.EVENT_VAR_CONFIG.getName())) {
            String item = this.cacheSelectItems(eventArgs);
            this.openVarConfigPage(item);
        } else if (eventName.equals(Event.EVENT_CHART_CONFIG.getName())) {
            String item = this.cacheSelectItems(eventArgs);
            this.openChartConfigPage(item);
        } else if (eventName.equals(Event.EVENT_BIZ_CONFIG.getName())) {
            String item = this.cacheSelectItems(eventArgs);
            this.openBizConfigPage(item);
        } else if (eventName.equals(Event.EVENT_TAB_CONFIG.getName())) {
            String item = this.cacheSelectItems(eventArgs);
            this.openTableConfigPage(item);
        } else if (eventName.equals((Event.EVENT_REPORT_CONFIG.getName()))) {
            String item = this.cacheSelectItems(eventArgs);
            this.openReportConfigPage(item);
        } else if (eventName.equals(Event.EVENT_DUPONT_CONFIG.getName())) {
            String item = this.cacheSelectItems(eventArgs);
            this.openDupontConfigPage(item);
        } else if (eventName.equals(Event.EVENT_SELECT_IMG.getName())) {
            this.getPageCache().put("customItem", eventArgs);
            this.openImg(e);
        } else if (eventName.equals(Event.EVENT_SET_BACKGROUND_IMG.getName())) {
            this.openBackgroundImg(e);
        } else if (eventName.equals(Event.EVENT_GET_ITEM_ID.getName())) {
            this.getItemId(eventArgs, false);
        } else if (eventName.equals(Event.EVENT_COMP_CONFIG.getName())) {
            openCompConfig(e);
        } else if (eventName.equals(Event.EVENT_RELATE_CONFIG.getName())) {
            openRelateConfig(e);
        } else if (eventName.equals(Event.EVENT_VIEW_COMPUTE_PROCESS.getName())) {
            this.viewComputeProcess(eventArgs);
        }
    }

    /**
     * Splits the wrapper argument into the item and the full item list and caches both as JSON
     * text. It saves the select components by canvas id so closeVarOrChart can read them back. A
     * missing key becomes the text null through String.valueOf. Returns the item JSON for the
     * dialog to edit.
     */
    private String cacheSelectItems(String eventArgs) {
        // eventArgs -> {
        //      "item": {}
        //      "items": {}
        // }
        JSONObject jsonObj = JSON.parseObject(eventArgs);
        final String item = String.valueOf(jsonObj.get("item"));
        final String items = String.valueOf(jsonObj.get("items"));
        this.getPageCache().put("customItem", item);
        this.getPageCache().put("customItems", items);
        // 选择组件存入缓存中
        List<CustomItem> customItems = JSONObject.parseArray(items, CustomItem.class);
        // When no list is parsed, no select memory is saved, but the item is still returned.
        if (customItems != null) {
            List<CustomItem> selectItemList = ModelHelper.getItems("select", customItems);
            AnalysisCanvasRememberHelper.saveSelectItems(this.getPageCache().get("canvasId"), selectItemList);
        }
        return item;
    }

    /**
     * 覆盖基准数据
     */
    private void doCoverData() {
        try {
            // Cover runs through the service for the used box, and loadData then redraws from the
            // covered data. An AnalysisCanvasException is shown as a tip and followed by
            // EVENT_CLEAR. The loading mask is hidden on every path.
            long canvasId = this.getCanvasId();
            AnalysisService.getInstance().coverData(canvasId, this.getUsedBoxId(), this.getView());
            this.loadData();
            String opName = ResManager.loadKDString("覆盖基准数据", "AnalysisCanvasDesignPlugin_24",
                    "epm-eb-formplugin");
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1覆盖成功。", "AnalysisCanvasDesignPlugin_25",
                    "epm-eb-formplugin", canvasId);
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("覆盖成功。", "AnalysisCanvasDesignPlugin_6",
                            "epm-eb-formplugin"));
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 撤销批注
     */
    private void doDelComment() {
        try {
            // The selection is read again after the confirm box, and again only the first selected
            // row is deleted.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            AnalysisCanvasCommentService.getInstance().delete(ids.get(0));
            this.refreshCommentList();

            String opName = ResManager.loadKDString("批注撤销", "AnalysisCanvasDesignPlugin_26",
                    "epm-eb-formplugin");
            String opDesc = ResManager.loadKDString("撤销成功。", "AnalysisCanvasDesignPlugin_12",
                    "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView().showSuccessNotification(opDesc);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 保存画布
     */
    private void doSaveEvent(String eventArgs) {
        // eventArgs is the canvas content the script sent back for btn_save, and updateCanvas
        // writes it as given. A successful save is logged with the canvas id.
        try {
            long canvasId = this.getCanvasId();
            AnalysisCanvasService.getInstance().updateCanvas(canvasId, eventArgs);
            String opName = ResManager.loadKDString("保存", "AnalysisCanvasDesignPlugin_23",
                    "epm-eb-formplugin");
            String opDesc = ResManager.loadResFormat("沙盘模拟id：%1保存成功", "AnalysisCanvasDesignPlugin_30",
                    "epm-eb-formplugin", canvasId);
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalysisCanvasDesignPlugin_3",
                    "epm-eb-formplugin"));
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 预览画布
     */
    private void doPreviewEvent(String eventArgs) {
        // The canvas is saved first. designMode is then cached as false before loadData, so the
        // reload stays in preview instead of starting in design mode.
        try {
            AnalysisCanvasService.getInstance().updateCanvas(this.getCanvasId(), eventArgs);
            this.getPageCache().put("designMode", Boolean.FALSE.toString());
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 退出预览
     */
    private void doClosePreviewEvent() {
        try {
            this.getView().showLoading(new LocaleString(""));
            // Setting designMode to true before loadData switches back to the design toolbar.
            // Nothing is saved when leaving preview.
            this.getPageCache().put("designMode", Boolean.TRUE.toString());
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 发布
     */
    private void doPublishEvent(String eventArgs) {
        // Order matters here. The current layout is saved, the status is set to released, and
        // loadData then reads the new status, which turns designMode off and shows the released
        // toolbar.
        try {
            AnalysisCanvasService.getInstance().updateCanvas(this.getCanvasId(), eventArgs);
            this.publish();
            this.loadData();
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 计算
     */
    private void doCalcEvent(String eventArgs) {
        try {
            // eventArgs -> {
            //      "items": [],
            //      "type": "",
            //      "param": {},
            // }
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            final List<CustomItem> itemList = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            // The operation type string from the script is mapped through OptType.find, and the
            // result drives both beforeCalc and the scope passed to calc.
            String type = jsonObj.getString("type");
            // 获取前端传递操作类型
            OptType optType = OptType.find(type);
            String param = jsonObj.getString("param");
            this.beforeCalc(itemList, optType, param);
            // Results are calculated in the used box and the same items are redrawn. The run is
            // logged with the box id.
            long usedBoxId = this.getUsedBoxId();
            AnalysisService.getInstance().calc(usedBoxId, itemList, null, optType, this.getView());
            // 重绘组件
            CustomItemEvent.getInstance().sendDataUpdateEvent(this.getView(), itemList);
            String opName = ResManager.loadKDString("模拟测算", "AnalysisCanvasDesignPlugin_28",
                    "epm-eb-formplugin");
            String opDesc = ResManager.loadResFormat("沙盘id：%1模拟测算完成", "AnalysisCanvasDesignPlugin_29",
                    "epm-eb-formplugin", usedBoxId);
            AnalysisLogService.getInstance().writeOperateLog(opName, opDesc, this.getView());
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    // 计算前处理
    private void beforeCalc(List<CustomItem> itemList, OptType optType, String param) {
        // 1、选择、报表，构建选择成员、虚拟视图
        if (optType == OptType.ALL
                || optType == OptType.SELECTOR_CHANGE
                || optType == OptType.REL_QUERY) {
            // ALL, SELECTOR_CHANGE and REL_QUERY rebuild selector members and report virtual views
            // before calc. VIRTUAL only stores its param as viewArea, and any other type does
            // neither. In every case the param is cached as calcParam, even when it is null.
            IReportHelper.build(itemList, this.getView());
        }
        // 2、如果是查看更多，存入缓存中暂存
        else if (optType == OptType.VIRTUAL) {
            this.getPageCache().put("viewArea", param);
        }
        // 3、其他参数
        this.getPageCache().put("calcParam", param);
    }

    /**
     * 沙盘对比
     */
    private void doBoxCompareEvent(String eventArgs) {
        // Collects the select, slider, dupont node and report components from the sent list. It
        // asks the compare service for the clicked item's comparison for this canvas and sends the
        // result back to the script as one event. The loading mask shown here is hidden in
        // finally.
        try {
            this.getView().showLoading(new LocaleString(""));
            // eventArgs -> {
            //      "item": {},
            //      "items": []
            // }
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            final CustomItem evtItem =
                    jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            final List<CustomItem> allItems =
                    jsonObj.getJSONArray("items").toJavaList(CustomItem.class);

            final List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);
            final List<CustomItem> sliderItemList = ModelHelper.getItems("slider", allItems);
            final List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", allItems);
            final List<CustomItem> reportItemList = ModelHelper.getItems("report", allItems);
            List<CustomItem> otherItemList = Lists.newArrayList();
            otherItemList.addAll(filterItemList);
            otherItemList.addAll(sliderItemList);
            otherItemList.addAll(dupontItemList);
            otherItemList.addAll(reportItemList);

            Long canvasId = IDUtils.toLong(this.getPageCache().get("canvasId"));
            CompareModel compareModel =
                    AnalysisCanvasCompareService.getInstance()
                            .getBoxCompareData(canvasId, otherItemList, evtItem, this.getView());
            CustomItemEvent.getInstance().sendBoxCompareEvent(this.getView(), compareModel);
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 打开清单配置界面
     */
    private void openQingConfigPage(CustomEventArgs e) {
        // The raw event argument is passed as customItem, and the result comes back under
        // qingConfigCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_qingcon");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "qingConfigCloseCallback"));
        fsp.setCustomParam("customItem", e.getEventArgs());
        this.getView().showForm(fsp);
    }

    private void openVarConfigPage(String customItem) {
        // The component config dialogs all share one shape: a modal that receives the item JSON,
        // the canvas id and the used box id. Each has a callback id that closedCallBack maps to
        // closeVarOrChart with that component's type, here slider.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_varconf");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "varConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }


    /**
     * Chart components; closedCallBack maps this result to closeVarOrChart with type chart.
     */
    private void openChartConfigPage(String customItem) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_chart");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "chartConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    /**
     * Business indicator components; closedCallBack maps this result to closeVarOrChart with type
     * bizindicator.
     */
    private void openBizConfigPage(String customItem) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_biz");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "bizConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    /**
     * Table components; closedCallBack maps this result to closeVarOrChart with type table, which
     * stores it under tabModel.
     */
    private void openTableConfigPage(String customItem) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_table");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "tabConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    /**
     * Report components. On return, closeVarOrChart with type report also rebuilds the virtual
     * view before calc.
     */
    private void openReportConfigPage(String customItem) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_report");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "reportConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    /**
     * Dupont node components; closedCallBack maps this result to closeVarOrChart with type
     * dupontnode.
     */
    private void openDupontConfigPage(String customItem) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_dupont");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dupontConfigCloseCallback"));
        fsp.setCustomParam("customItem", customItem);
        fsp.setCustomParam("canvasId", String.valueOf(this.getCanvasId()));
        fsp.setCustomParam("usedBoxId", String.valueOf(this.getUsedBoxId()));
        this.getView().showForm(fsp);
    }

    /**
     * 选择图片
     */
    private void openImg(CustomEventArgs e) {
        // openImg and openBackgroundImg open the same manage form. They differ only in the
        // parameter name, the type value (customItem or pageConfig) and the callback id.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_manage");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectimgCloseCallback"));
        fsp.setCustomParam("customItem", e.getEventArgs());
        fsp.setCustomParam("type", "customItem");
        this.getView().showForm(fsp);
    }

    private void openBackgroundImg(CustomEventArgs e) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_manage");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "selectBackgroundImgCloseCallback"));
        fsp.setCustomParam("pageConfig", e.getEventArgs());
        fsp.setCustomParam("type", "pageConfig");
        this.getView().showForm(fsp);
    }

    /**
     * 联动配置视图
     */
    private void openCompConfig(CustomEventArgs e) {
        // eventArgs -> {
        //      "item": {},
        //      "items": []
        // }
        JSONObject jsonObj = JSON.parseObject(e.getEventArgs());
        // Opens the config dialog for an existing component. If the component has a model whose
        // dataset no longer exists, a KDBizException stops the call before anything is cached.
        // Select components are saved for closeVarOrChart, the item is cached as customItem, and
        // the dialog is chosen by component type; an unknown type opens nothing.
        CustomItem evtItem = jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
        // 检查选择的数据集是否还存在
        BaseModel baseModel = ModelHelper.getModel(evtItem);
        if (baseModel != null) {
            if (!AnalysisCanvasRememberHelper.checkDatasetExisted(baseModel.getDataset())) {
                throw new KDBizException(ResManager.loadKDString("数据集已不存在，请删除该组件。",
                        "AnalysisCanvasDesignPlugin_20", "epm-eb-formplugin"));
            }
        }
        // 组件中联动索取选择组件信息
        List<CustomItem> allItems = jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
        // 仅保留选择组件进行记忆存储
        List<CustomItem> selectItemList = ModelHelper.getItems("select", allItems);
        AnalysisCanvasRememberHelper.saveSelectItems(this.getPageCache().get("canvasId"), selectItemList);
        // 打开对应的配置界面
        String json = JSON.toJSONString(evtItem);
        this.getPageCache().put("customItem", json);
        switch (evtItem.getType()) {
            case "slider":
                this.openVarConfigPage(json);
                break;
            case "chart":
                this.openChartConfigPage(json);
                break;
            case "bizindicator":
                this.openBizConfigPage(json);
                break;
            case "table":
                this.openTableConfigPage(json);
                break;
            case "report":
                this.openReportConfigPage(json);
                break;
            case "dupontnode":
                this.openDupontConfigPage(json);
                break;
            default:
                // 不处理
        }
    }

    /**
     * 选择联动组件视图
     */
    private void openRelateConfig(CustomEventArgs e) {
        // eventArgs -> {
        //      "item": {}
        // }
        JSONObject jsonObj = JSON.parseObject(e.getEventArgs());
        // Only the item is cached; the whole argument goes to the relate dialog.
        this.getPageCache().put("customItem", jsonObj.getString("item"));
        this.openRelateConfig(e.getEventArgs());
    }

    /**
     * 获取条目id
     *
     * @param isDLock 画布是否被他人锁定，锁定时返回0
     */
    private void getItemId(String eventArgs, boolean isDLock) {
        // A locked page answers with 0 instead of a new id. The event argument is echoed back
        // under type, next to itemId.
        String itemId = isDLock ? "0" : String.valueOf(ID.genLongId());
        final JSONObject data = new JSONObject(2);
        data.fluentPut("type", eventArgs);
        data.fluentPut("itemId", itemId);
        CustomItemEvent.getInstance().sendItemIdEvent(this.getView(), data);
    }

    /**
     * 选择联动组件视图
     *
     * @param evtArgs eventArgs -> {
     *                "item": {}
     *                }
     */
    private void openRelateConfig(String evtArgs) {
        // The relate dialog receives the raw wrapper argument and reports back under
        // relateConfigCloseCallback.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_relate");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "relateConfigCloseCallback"));
        fsp.setCustomParam("evtArgs", evtArgs);
        this.getView().showForm(fsp);
    }

    /**
     * 查看模拟详情
     */
    private void viewComputeProcess(String eventArgs) {
        // Looks up the dimension info behind the clicked item in the used box, using the component
        // type's item service and the select components. If no info is found, no view opens. Read
        // permission on the model, dataset and members is checked before the rule view opens
        // inside showbizrulepanel. This panel is made visible here and hidden again by setShowBtn
        // on the next reload.
        try {
            // eventArgs -> {
            //      "item": {},
            //      "items": [],
            //      "param": {}
            // }
            JSONObject jsonObj = JSON.parseObject(eventArgs);
            CustomItem evtItem =
                    jsonObj.getJSONObject("item").toJavaObject(CustomItem.class);
            List<CustomItem> allItems =
                    jsonObj.getJSONArray("items").toJavaList(CustomItem.class);
            List<CustomItem> filterItemList = ModelHelper.getItems("select", allItems);

            AnalysisCanvasBox canvasBox =
                    AnalysisCanvasBoxService.getInstance().load(this.getUsedBoxId());
            ItemService itemService = ItemService.getInstance(evtItem.getType());
            DimInfoDto dimInfo =
                    itemService.getDimInfo(
                            canvasBox,
                            evtItem,
                            filterItemList,
                            jsonObj.getJSONObject("param"),
                            this.getView());
            if (dimInfo == null) {
                return;
            }

            AnalysisCanvasUtils.checkPermRead(
                    dimInfo.getModelId(), dimInfo.getDatasetId(), dimInfo.getMemberInfo());

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("allDimNum", dimInfo.getMemberInfo());
            formShowParameter.setCustomParam("modelId", dimInfo.getModelId());
            formShowParameter.setCustomParam("templateId", dimInfo.getTemplateId());
            formShowParameter.setCustomParam("dataSetId", dimInfo.getDatasetId());
            formShowParameter.setCustomParam("analysisCanvasId", canvasBox.getCanvasId());
            formShowParameter.setCustomParam("analysisBoxId", canvasBox.getId());
            formShowParameter.setCustomParam(
                    "dimViewMap", SerializationUtils.toJsonString(dimInfo.getViewMap()));
            // A report-type descriptor with process id 0 and a localized title is passed as JSON
            // under the class name key.
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setReportProcessIdLong(0L);
            reportOrTaskPojo.setTitleString(ResManager.loadKDString("沙盘模拟",
                    "AnalysisCanvasListPlugin_15", "epm-eb-formplugin"));
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.name());
            formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(), JsonUtils.getJsonString(reportOrTaskPojo));
            formShowParameter.setFormId("eb_bizruleshowforreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            this.getView().showForm(formShowParameter);
            this.getView().setVisible(true, "showbizrulepanel");
        } catch (AnalysisCanvasException ex) {
            this.getView().showTipNotification(ex.getMessage());
            CustomItemEvent.getInstance().sendEvent(this.getView(), Event.EVENT_CLEAR);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * 判断编辑锁
     *
     * @return 画布被其他用户锁定时返回true
     */
    private boolean refreshLockInfo() {
        // The lock is one shared cache entry per canvas that holds the holder's user info as JSON.
        // If the entry is empty, this user takes the lock. If the entry names this user, it is
        // written again with the 1800 expiry argument. Only when another user's id is stored does
        // the method show that user's name and return true. Every saved-status custom event and
        // every toolbar click except close comes through here, so active editing keeps renewing
        // the lock.
        String userId = String.valueOf(UserUtils.getUserId());
        String canvasId = this.getPageCache().get("canvasId");
        String userInfo = AnalysisCanvasControlHelper.getUserInfo();
        String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + canvasId, String.class);
        if (StringUtils.isEmpty(fromCacheUserInfo)) {
            CacheServiceHelper.put("analysisCanvas:lock:" + canvasId, userInfo, 1800);
            return false;
        }
        JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
        // The ids are compared as strings: the current id is turned into text and compared with
        // the stored userId value.
        if (userId.equals(getUserInfo.get("userId"))) {
            CacheServiceHelper.put("analysisCanvas:lock:" + canvasId, userInfo, 1800);
            return false;
        }
        this.getView()
                .showTipNotification(
                        ResManager.loadResFormat(
                                "用户：[%1]正在编辑中。",
                                "AnalysisCanvasListPlugin_12",
                                "epm-eb-formplugin",
                                getUserInfo.get("userName")));
        return true;
    }

    /**
     * 页面关闭前
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The super call runs first. The lock entry is then read and removed only if its userId
        // matches, so closing a page while another user holds the lock leaves their entry in
        // place.
        super.beforeClosed(e);
        // 释放画布编辑锁
        String canvasId = this.getPageCache().get("canvasId");
        // Releases the edit lock on close only when the current user is the one holding it.
        String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + canvasId, String.class);
        if (StringUtils.isNotEmpty(fromCacheUserInfo) && String.valueOf(UserUtils.getUserId())
                .equals(JSONObject.parseObject(fromCacheUserInfo).get("userId"))) {
            CacheServiceHelper.remove("analysisCanvas:lock:" + canvasId);
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

}
