/*
 * Runs a list page for report schemes within one selected model: the left grid lists the model's
 * schemes and the right grid lists their assignment records. The selected model id is kept in the
 * page cache under the model key. getModelId reads it from there and falls back to the model
 * field, and every refresh, copy, assign and cancel path depends on it. Toolbar items act on the
 * left grid (add, edit, copy, enable or disable, delete, assign), and the cancel and reassign
 * buttons act on the right grid. Child pages report back through close callbacks that reload the
 * matching grid, and propertyChanged handles edits to the model field and the default-assign
 * checkbox.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Implements BeforeF7SelectListener so the model picker's list can be narrowed by beforeF7Select
 * before it opens.
 */
public class ReportSchemeListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String TOOLBAR = "toolbar";

    private static final String ADD = "btn_add";

    private static final String ASSIGN = "btn_assign";

    private static final String ENABLE = "btn_enable";

    private static final String UNABLE = "btn_unable";

    private static final String COPY = "btn_copy";

    private static final String DELETE = "btn_delete";

    private static final String REFRESH = "btn_refresh";

    /**
     * Left grid: one row per scheme of the current model, filled by refreshLeftEntry.
     */
    private static final String ENTRYENTITY_LEFT = "entryentity";

    /**
     * Right grid: one row per assignment record of the current model, filled by refreshRightEntry
     * and read by reassign, cancel and default-assign handling.
     */
    private static final String ENTRYENTITY_RIGHT = "entryentity1";

    private static final String RPT_SCHEME_LEFT = "rptscheme1";

    private static final String RPT_SCHEME_RIGHT = "rptscheme2";

    private static final String BIZRANGE_LEFT = "bizrange1";

    private static final String BIZRANGE_RIGHT = "bizrange2";

    /**
     * Right-grid column that references the assignment record; its id is the key for reassign,
     * cancel and the default-assign database update.
     */
    private static final String RECORD_RIGHT = "assignrecord";

    /**
     * Left-grid status column stored as text "1" (enabled) or "0" (disabled), not as a boolean;
     * refreshLeftEntry writes it and assign checks it.
     */
    private static final String STATUS = "status";

    private static final String DATATYPE = "datatype";

    private static final String YEAR = "year";

    private static final String VERSION = "version";

    private static final String ASSIGN_TIME = "assigntime";

    private static final String MODEL = "model";

    private static final String CANCEL_ASSIGN = "btn_cancel";

    private static final String BTN_REASSIGN = "btn_reassign";

    /**
     * Close-callback ids that let closedCallBack decide which grid to reload: the edit page
     * reloads the left grid, the assign page the right grid.
     */
    private static final String ADD_CLOSECALLBACK = "addcloseback";

    private static final String ASSIGN_CLOSECALLBACK = "assigncloseback";

    public static final String BTN_MULTIDIMRELATION = "btn_multidimrelation";

    private static final String APPLYSCOPE_LEFT = "applyscope1";

    private static final String APPLYSCOPE_RIGHT = "applyscope2";

    /**
     * Upper bound on the length of a generated copy name; copy skips any scheme whose new name
     * would be longer.
     */
    private static final int MAX_NUMBER_COUNT = 50;

    /**
     * Service that creates, checks and deletes report processes for assignments; used by reassign
     * and cancel.
     */
    private final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    private static final Log log = LogFactory.getLog(ReportSchemeListPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Looks up the model remembered for this user; when one is found, it is written to the
        // field and modelChanged caches it and fills both grids.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            this.modelChanged(modelId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The model field gets this plugin as its F7 listener so the picker is filtered by the
        // model filter in beforeF7Select.
        BasedataEdit model = this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);

        this.addItemClickListeners(TOOLBAR);
        // The cancel and reassign buttons go through click(); toolbar items go through
        // itemClick().
        this.addClickListeners(CANCEL_ASSIGN, BTN_REASSIGN);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        // Hyperlink clicks on the left grid let a scheme name open its edit page.
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD:
                openSchemeEditPage(null);
                break;
            case ASSIGN:
                assign();
                break;
            case ENABLE:
            case UNABLE:
                enableAndUnable(key);
                break;
            case COPY:
                copyScheme();
                break;
            case DELETE: {
                // getSelectScheme has already shown a tip and returned null when no row is
                // selected, so there is nothing more to do.
                List<Long> list = getSelectScheme();
                if (list == null) {
                    return;
                }
                // Deletion is only offered when none of the selected schemes has an assignment
                // record; the actual delete happens later in confirmCallBack under the id
                // "confirmDel".
                if (beforeDeleteScheme(list)) {
                    this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据?", "ReportSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDel", this));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("所选方案存在已经下达的方案。", "ReportSchemeListPlugin_2",
                            "epm-eb-formplugin", new Object[0]));
                }
                break;
            }
            // Both grids are reloaded because schemes and their assignment records are stored
            // separately.
            case REFRESH:
                refreshLeftEntry();
                refreshRightEntry();
                break;
            case BTN_MULTIDIMRELATION:
                openDimensionRelPage();
                break;
        }
    }

    private void copyScheme() {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        // Loads the full scheme objects, including their entries, because copy reads fields and
        // entry collections that the grid does not hold.
        DynamicObject[] objects = ReportSchemeService.getInstance().loadSchemes(ids.toArray(new Long[ids.size()]));

        // A failed copy only sets the flag; the loop goes on, so the other selected schemes are
        // still copied and the tip reports that some were skipped.
        boolean hasFail = false;
        for (DynamicObject object : objects) {
            boolean success = copy(object);
            if (!success) {
                hasFail = true;
            }
        }
        // Reloaded whether or not anything failed, so successful copies always show up.
        refreshLeftEntry();
        if (hasFail) {
            this.getView().showTipNotification(ResManager.loadKDString("已跳过名称达到最大长度的方案。", "ReportSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ReportSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Builds a unique name by appending "copy" and then a counter until the name is not in the set
     * the service returns for this field and the original name. Example: for "Plan", with
     * "Plancopy" and "Plancopy1" taken, it tries "Plancopy", then "Plancopy1", then settles on
     * "Plancopy2".
     */
    private boolean copy(DynamicObject obj) {
        String scheme_name = obj.getString("name");
        String newName = scheme_name + "copy";
        Set<String> name = getNumberOrNameList("name", scheme_name);
        int i = 1;
        final String baseName = newName;
        while (name.contains(newName)) {
            newName = baseName + i;
            i++;
        }
        // The length is checked after the suffix is added, so a 45-character name whose copy
        // reaches 52 characters is skipped, and nothing is saved for it.
        if (newName.length() > MAX_NUMBER_COUNT) {
            return false;
        }
        TebScheme scheme = createScheme(obj, newName);
        // Carries the source scheme's entryentity3 collection over to the new scheme before
        // saving.
        scheme.setVar(obj.getDynamicObjectCollection("entryentity3"));
        ReportSchemeService.getInstance().saveScheme(scheme,true);
        return true;
    }

    private Set<String> getNumberOrNameList(String field, String cur) {
        return ReportSchemeService.getInstance().getSchemeName(field, cur);
    }

    /**
     * Creates a new scheme from the source object with a fresh global id, the given name, a
     * "RptScheme-" number built from the current milliseconds, and the current user and time as
     * creator and modifier.
     */
    private TebScheme createScheme(DynamicObject obj, String name) {
        long oldId = obj.getLong("id");
        final RequestContext context = RequestContext.get();
        Long modelId = getModelId();
        Date now = TimeServiceHelper.now();

        TebScheme scheme = new TebScheme();
        long id = GlobalIdUtil.genGlobalLongId();
        scheme.setId(id);
        scheme.setNumber("RptScheme-" + System.currentTimeMillis());

        scheme.setName(name);
        scheme.setBizRangeId(obj.getLong("bizrange.id"));
        scheme.setOrgViewId(obj.getLong("orgview.id"));
        scheme.setStatus(obj.getBoolean("status"));
        scheme.setApplyscope(obj.getString("applyscope"));
        scheme.setDescription(obj.getString("description"));
        // The request context holds the user id as a string, so it is parsed to long for the
        // creator and modifier fields.
        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);
        // Places the copy after every existing scheme of the model; for example, a current maximum
        // of 7 gives the copy 8.
        int seq = getMaxSeq(modelId) + 1;
        scheme.setSeq(seq);
        scheme.setModelId(modelId);

        // The source scheme's assignment rows are read and rebuilt with new ids that point at the
        // new scheme id.
        DynamicObjectCollection oldRecords = getRecord(oldId);
        scheme.setAllocateRecords(getTempAssignOrgRecord(oldRecords, id));
        return scheme;
    }

    private DynamicObjectCollection getRecord(Long oldId) {
        return ReportSchemeService.getInstance().queryRecordBySchemeId2(oldId);
    }

    /**
     * Turns each source assignment row into a new TebTemplateAssignOrg with a fresh id, the
     * current user and time, and the new scheme id. The seq numbers follow the source row order,
     * so three rows get 1, 2 and 3.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(DynamicObjectCollection entryData, Long schemeId) {
        List<TebTemplateAssignOrg> list = new ArrayList<>(entryData.size());
        final Long userId = Long.parseLong(RequestContext.get().getUserId());
        final Date time = TimeServiceHelper.now();
        TebTemplateAssignOrg templateAssignOrg;
        int seq = 1;
        for (DynamicObject dynamicObject : entryData) {
            Long id = GlobalIdUtil.genGlobalLongId();
            Long orgId = dynamicObject.getLong("org");
            String orgRange = dynamicObject.getString("orgrange");
            String templatetype = dynamicObject.getString("templatetype");
            Long templateId = 0L;
            // An empty template type is treated as "0", the same as an explicit template
            // assignment.
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            templateAssignOrg = null;
            if ("0".equals(templatetype)) {
                // 指派模板
                templateId = dynamicObject.getLong("template");
                // Type "0" takes the id from the template field; type "1" below takes it from
                // applytemplate and uses the constructor that receives the template id after the
                // seq.
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templatetype);
            } else if ("1".equals(templatetype)) {
                // 任务指派
                templateId = dynamicObject.getLong("applytemplate");
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq, templateId, templatetype);
            }
            list.add(templateAssignOrg);
            seq = seq + 1;
        }

        return list;
    }

    private int getMaxSeq(Long modelId) {
        return ReportSchemeService.getInstance().getMaxSeq(modelId);
    }

    /**
     * Enables the selected schemes unless the key is the disable item; both cases share the same
     * service call and only differ in the flag and the message.
     */
    private void enableAndUnable(String key) {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        boolean enable = true;
        String msg = ResManager.loadKDString("启用成功。", "ReportSchemeListPlugin_3", "epm-eb-formplugin", new Object[0]);
        if (UNABLE.equals(key)) {
            enable = false;
            msg = ResManager.loadKDString("禁用成功。", "ReportSchemeListPlugin_4", "epm-eb-formplugin", new Object[0]);
        }
        ReportSchemeService.getInstance().updateStatus(enable, ids);
        refreshLeftEntry();
        getView().showSuccessNotification(msg);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes answer on the delete confirmation deletes; deleteScheme reads the grid
        // selection again at that moment.
        if ("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            deleteScheme();
            refreshLeftEntry();
        }
    }

    /**
     * Returns the ids of the schemes in the selected left-grid rows, or null after showing a tip
     * when nothing is selected. Rows with an empty scheme cell are skipped, so the list can be
     * empty but not null.
     */
    private List<Long> getSelectScheme() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。", "ReportSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        List<Long> ids = new ArrayList<>(rows.length);
        for (int row : rows) {
            DynamicObject scheme = (DynamicObject) getModel().getValue(RPT_SCHEME_LEFT, row);
            if (scheme != null) {
                ids.add(scheme.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Returns true only when the service finds no assignment record for any of the given scheme
     * ids; a null or empty result counts as none.
     */
    private boolean beforeDeleteScheme(List<Long> ids) {
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(ids);
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            return false;
        }
        return true;
    }

    private void deleteScheme() {
        List<Long> ids = getSelectScheme();
        if (ids == null) {
            return;
        }
        ReportSchemeService.getInstance().deleteSchemes(ids);
        // Also deletes the member-quote entries registered for these schemes, passing the scheme
        // resource type and the ids to the remote MemberQuoteService "delete" method.
        deleteDimQuote(new HashSet<>(ids));

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportSchemeListPlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    public void deleteDimQuote(Set<Long> billIds){
        // An empty id set returns early so no remote call is made.
        if (CollectionUtils.isEmpty(billIds)){
            return ;
        }
        DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","delete",new Object[]{MemberQuoteResourceEnum.Scheme.getType(), billIds});
    }

    /**
     * Collects the selected schemes and opens the assign dialog for them. Any disabled scheme in
     * the selection stops the whole action. Rows missing a scheme, business range or apply scope
     * are left out of all three lists, which keeps the lists aligned by index for the dialog.
     */
    private void assign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_LEFT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个方案。", "ReportSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String> ids = new ArrayList<>(rows.length);
        List<String> bizRangeIds = new ArrayList<>(rows.length);
        List<String> applyScopes = new ArrayList<>(rows.length);
        StringBuilder sb = new StringBuilder();
        for (int row : rows) {
            DynamicObject scheme = (DynamicObject) getModel().getValue(RPT_SCHEME_LEFT, row);
            DynamicObject bizRange = (DynamicObject) getModel().getValue(BIZRANGE_LEFT, row);
            String applyScope = (String) getModel().getValue(APPLYSCOPE_LEFT, row);
            String status = (String) getModel().getValue(STATUS, row);
            // Status "0" is the disabled value that refreshLeftEntry writes.
            if ("0".equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选方案包含有已禁用的方案，请重新选择。", "ReportSchemeListPlugin_7",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (scheme != null && bizRange != null && applyScope != null) {
                ids.add(scheme.getString("id"));
                applyScopes.add(applyScope);
                String bizRangeId = bizRange.getString("id");
                // Names are joined with a trailing comma and trimmed below; for example, schemes A
                // and B give "A,B," and then "A,B".
                sb.append(scheme.getString("name")).append(",");
                bizRangeIds.add(bizRangeId);
            }
        }
        // 最后一位为逗号，去除
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // 校验指派模板相同
        if (!isExistSameTemplate(IDUtils.toLongs(ids))) {
            openAssignPage(ids, bizRangeIds, applyScopes, sb.toString());
        }
    }

    /**
     * Opens the assign dialog as a modal form and passes the parallel scheme, business-range and
     * apply-scope lists as JSON, together with the model id and the display text. It closes
     * through ASSIGN_CLOSECALLBACK so the right grid is reloaded.
     */
    private void openAssignPage(List<String> schemeIds, List<String> bizRangeIds, List<String> applyScopes, String showText) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_assignscheme");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("bizRanges", SerializationUtils.toJsonString(bizRangeIds));
        showParameter.setCustomParam("schemeIds", SerializationUtils.toJsonString(schemeIds));
        showParameter.setCustomParam(MODEL, String.valueOf(getModelId()));
        showParameter.setCustomParam("showText", showText);
        showParameter.setCustomParam("applyScopes", SerializationUtils.toJsonString(applyScopes));

        CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGN_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        final String key = hyperLinkClickEvent.getFieldName();
        // Only the scheme column's hyperlink is handled; it opens that row's scheme in edit mode.
        if (RPT_SCHEME_LEFT.equals(key)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject value = (DynamicObject) getModel().getValue(RPT_SCHEME_LEFT, rowIndex);
            if (value != null) {
                openSchemeEditPage(value.getString("id"));
            }
        }
    }

    /**
     * Opens the scheme edit page in a new main tab, in edit mode when an id is given and in add
     * mode otherwise. The model is read from the page cache, so a page with no model cached shows
     * the tip instead of opening.
     */
    private void openSchemeEditPage(String id) {
        String model = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportSchemeListPlugin_0",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        // The page id combines this page's id with the scheme id, so each scheme edited from this
        // list has its own page id; for a new scheme the id part is the text "null".
        showParameter.setPageId("eb_rptscheme" + "_" + this.getView().getPageId() + "_" + id);
        showParameter.setFormId("eb_rptscheme");
        showParameter.setCustomParam(MODEL, model);
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        if (StringUtils.isNotEmpty(id)) {
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("方案修改", "ReportSchemeListPlugin_9", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("方案新增", "ReportSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ADD_CLOSECALLBACK.equals(key)) {
            refreshLeftEntry();
        } else if (ASSIGN_CLOSECALLBACK.equals(key)) {
            // The assign dialog may return a message text, which is shown as the success
            // notification before the right grid reloads.
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification((String) closedCallBackEvent.getReturnData());
            }
            refreshRightEntry();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // After either button action the right grid is reloaded, even when the action returned
        // early because no row was selected.
        if (CANCEL_ASSIGN.equals(key)) {
            cancelAssign();
            refreshRightEntry();
        }
        if (BTN_REASSIGN.equals(key)) {
            reAssign();
            refreshRightEntry();
        }
    }

    /**
     * Rebuilds the report processes for the selected assignment records and then stamps them with
     * the current user and time. The id set removes duplicates, and rows are read by index from
     * the right grid's entry.
     */
    private void reAssign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Set<Long> schemeAssignIdSet = new HashSet<>(16);
        for (int row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_RIGHT, row);
            schemeAssignIdSet.add(entryRowEntity.getLong(RECORD_RIGHT + ".id"));
        }
        // Report processes are created before the records are updated, so the assigner and time
        // are only restamped once process creation has returned without an exception.
        reportProcessAggService.createReportProcessBySchemeAssign(getModelId(), schemeAssignIdSet);
        updateAssignRecord(schemeAssignIdSet);
        this.getView().showSuccessNotification(ResManager.loadKDString("重新下达成功。", "ReportSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Loads the eb_schemeassign records by id, using the entity type taken from a new empty
     * object, sets the assigner and assign time on each, and saves them in one call.
     */
    private void updateAssignRecord(Set<Long> assignIds) {
        DynamicObject[] load = BusinessDataServiceHelper.load(assignIds.toArray(), BusinessDataServiceHelper.newDynamicObject("eb_schemeassign").getDynamicObjectType());
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("assigner", this.getUserId());
            dynamicObject.set("assigntime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(load);
    }

    /**
     * Asks the model service for the view id of the entity dimension bound to the given business
     * range in the current model.
     */
    private Long getOrgViewId(Long bizRangeId) {
        return BusinessModelServiceHelper.getInstance().getViewId(bizRangeId, SysDimensionEnum.Entity.getNumber(), getModelId());

    }

    /**
     * Cancels the selected assignments unless reports already exist for them. Each row is checked
     * first for an existing report for its scheme, year, version and data type (counted in i), and
     * then for a report process with an approval bill (counted in j). A row that matches the first
     * check is counted only in i. Rows that pass both checks are queued for deletion; rows missing
     * a record, business range or scheme are skipped without being counted.
     */
    private void cancelAssign() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_RIGHT);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条下达记录。", "ReportSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> records = new ArrayList<>(rows.length);
        boolean isExist = false;
        int i = 0;
        int j = 0;
        List<Integer> toDeleteRows = new ArrayList<>(16);
        for (int row : rows) {
            DynamicObject record = (DynamicObject) getModel().getValue(RECORD_RIGHT, row);
            DynamicObject scheme = (DynamicObject) getModel().getValue(RPT_SCHEME_RIGHT, row);
            DynamicObject bizRange = (DynamicObject) getModel().getValue(BIZRANGE_RIGHT, row);
            DynamicObject year = (DynamicObject) getModel().getValue(YEAR, row);
            DynamicObject version = (DynamicObject) getModel().getValue(VERSION, row);
            DynamicObject datatype = (DynamicObject) getModel().getValue(DATATYPE, row);
            if (record != null && bizRange != null && scheme != null) {
                List<Triple<Long, String, String>> list = new ArrayList<>();
                createTripleList(scheme.getLong("id"), list);
                if (ReportSchemeService.getInstance()
                        .isExistApReport(getModelId(), scheme.getLong("id"), year.getLong("id"),
                                version.getLong("id"),
                                datatype.getLong("id"))) {
                    i++;
                    isExist = true;
                    continue;
                } else if (checkRptProcess(row)) {
                    j++;
                    isExist = true;
                    continue;
                } else {
                    toDeleteRows.add(row);
                    records.add(record.getLong("id"));
                }
            }
        }

        // Deleting the report processes and the assignment records runs in its own new
        // transaction. On any exception the transaction is marked for rollback, the error is
        // logged and an error tip replaces the result messages.
        try (TXHandle tx = TX.requiresNew("cancelAssign")) {
            try {
                List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(toDeleteRows.toArray(new Integer[0]));
                reportProcessAggService.deleteReportProcess(deleteRptProcessRequest, getModelId());
                ReportSchemeAssignService.getInstance().deleteAssignRecord(records);
                // Both blocking tips can appear together. The success message only shows when no
                // row was blocked, so with three rows of which one is blocked, two are cancelled
                // and only the tip appears.
                if (j > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已提交的报表的模板的方案下达记录将不会被取消下达。", "ReportSchemeAssignPlugin_17", "epm-eb-formplugin", new Object[0]));
                }
                if (i > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("存在已生成单据的模板的方案下达记录将不会被取消下达。", "ReportSchemeAssignPlugin_18", "epm-eb-formplugin", new Object[0]));
                }
                if (!isExist) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("取消下达成功。", "ReportSchemeAssignPlugin_19", "epm-eb-formplugin", new Object[0]));
                }
            } catch (Exception exception) {
                log.error("cancelAssign:error", exception);
                tx.markRollback();
                this.getView().showErrorNotification(
                        ResManager.loadKDString("取消下达发生异常，清理联系管理员。", "ReportSchemeAssignPlugin_20", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    // 检查模板已经提交
    private boolean checkRptProcess(int row) {
        Integer[] rows = {row};
        List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(rows);
        return reportProcessAggService.checkRequestHasApproveBill(deleteRptProcessRequest, getModelId());
    }

    /**
     * Builds one report-process request per scheme from the given right-grid row indexes. It
     * combines each scheme's year, version, data type and org view with its template-org rows from
     * eb_templateorg. If several given rows share a scheme, the map keeps the values of the last
     * one. Schemes with no usable template-org row produce no request; for example, rows for
     * schemes 10 and 11, where only 10 has template rows, yield a single request.
     */
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(Integer[] rows) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        Long modelId = getModelId();
        DynamicObjectCollection assignRecordList = getModel().getEntryEntity("entryentity1");
        Set<Long> schemeIdSet = new HashSet<>(16);
        Map<Long, Map<String, Long>> schemeAssignMap = new HashMap<>(16);
        for (int row : rows) {
            DynamicObject dynamicObject = assignRecordList.get(row);
            DynamicObject scheme = dynamicObject.getDynamicObject("rptscheme2");
            // The org view comes from the scheme referenced in the row, not from the row itself,
            // so it is the same for every row of that scheme.
            DynamicObject orgViewObj = scheme.getDynamicObject("orgview");
            long orgViewId = orgViewObj.getLong("id");
            long yearId = dynamicObject.getLong("year.id");
            long versionId = dynamicObject.getLong("version.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long schemeId = scheme.getLong("id");
            schemeIdSet.add(schemeId);
            Map<String, Long> pvdIdMap = schemeAssignMap.computeIfAbsent(schemeId, t -> new HashMap<>(16));
            pvdIdMap.put("year", yearId);
            pvdIdMap.put("version", versionId);
            pvdIdMap.put("datatype", dataTypeId);
            pvdIdMap.put("orgviewid", orgViewId);
        }
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter.toArray());
        Map<Long, List<TemplateEntityDto>> templateEntityDtoMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject scheme = value.getDynamicObject("scheme");
            long schemeId = scheme.getLong("id");
            DynamicObject template = value.getDynamicObject("template");
            DynamicObject org = value.getDynamicObject("org");
            // Template-org rows missing a template or an org cannot form a TemplateEntityDto and
            // are skipped.
            if (template == null || org == null) {
                continue;
            }
            int orgrange = value.getInt("orgrange");
            long templateId = template.getLong("id");
            long orgId = org.getLong("id");
            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            templateEntityDtoList.add(templateEntityDto);
        }
        for (Map.Entry<Long, Map<String, Long>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            Map<String, Long> pvdIdMap = entry.getValue();
            Long year = pvdIdMap.get("year");
            Long version = pvdIdMap.get("version");
            Long datatype = pvdIdMap.get("datatype");
            Long orgviewid = pvdIdMap.get("orgviewid");
            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.get(schemeId);
            if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                continue;
            }
            BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, orgviewid, year, datatype, version, templateEntityDtoList);
            result.add(baseRptProcessRequest);
        }
        return result;
    }

    /**
     * Appends one triple per assignment record of the scheme: the template id, the org number and
     * the org range. The template id comes from template for type "0" or empty and from
     * applytemplate for type "1"; any other type keeps 0. A null record collection leaves the list
     * unchanged.
     */
    private void createTripleList(Long schemeId, List<Triple<Long, String, String>> list) {
        DynamicObjectCollection records = ReportSchemeService.getInstance().queryRecordBySchemeId2(schemeId);
        if (records == null) {
            return;
        }
        for (DynamicObject record : records) {
            String templatetype = record.getString("templatetype");
            Long templateId = 0L;
            if (StringUtils.isEmpty(templatetype)) {
                templatetype = "0";
            }
            if ("0".equals(templatetype)) {
                // 指派模板
                templateId = record.getLong("template");
            } else if ("1".equals(templatetype)) {
                // 任务指派
                templateId = record.getLong("applytemplate");
            }
            String orgnumber = record.getString("org.number");
            String range = record.getString("orgrange");
            list.add(MutableTriple.of(templateId, orgnumber, range));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A model value fills the grids for that model. Clearing the field removes the cached id,
        // so getModelId falls back to the empty field and returns 0; both grids are emptied, and
        // the following refreshRightEntry returns at once because the id is 0.
        if (MODEL.equals(name)) {
            Object obj = getModel().getValue(MODEL);
            // 有值
            if (obj != null) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                modelChanged(modelId);
            } else {
                getPageCache().remove(MODEL);
                this.getModel().deleteEntryData(ENTRYENTITY_LEFT);
                this.getModel().deleteEntryData(ENTRYENTITY_RIGHT);
                refreshRightEntry();
            }
        } else if (StringUtils.equals("defaultassign", name)) {
            // The checkbox event carries the new value in its first change entry; a true value
            // makes the single selected row the only default.
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            boolean result = (boolean) newValue;
            if (result) {
                EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY_RIGHT);
                int[] selectRows = entryGrid.getSelectRows();
                // The other rows are only cleared when exactly one right-grid row is selected;
                // otherwise the values are saved as they stand.
                if (selectRows.length != 1) {
                    return;
                }

                DynamicObjectCollection rightEntries = getModel().getEntryEntity(ENTRYENTITY_RIGHT);

                for (int i = 0; i < rightEntries.size(); i++) {
                    if (i != selectRows[0]) {
                        getModel().setValue("defaultassign", 0, i);
                    }
                }
            }
            // Runs on every default-assign change, checked or cleared, and writes the flags of all
            // right-grid rows.
            updateDefaultAssign();
        }
    }

    /**
     * Writes each right-grid row's default-assign flag to t_eb_schemeassign in one batch. Each
     * parameter pair is ordered as the flag ("1" or "0") followed by the record id, matching the
     * two placeholders in the update statement.
     */
    private void updateDefaultAssign() {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("updat");
        List<Object[]> params = new ArrayList<>(16);
        DynamicObjectCollection rightEntries = getModel().getEntryEntity(ENTRYENTITY_RIGHT);
        for (DynamicObject dynamicObject : rightEntries) {
            Object[] param = new Object[2];
            long assignId = dynamicObject.getLong("assignrecord.id");
            param[1] = assignId;
            boolean defaultassign = dynamicObject.getBoolean("defaultassign");
            if (defaultassign) {
                param[0] = "1";
            } else {
                param[0] = "0";
            }
            params.add(param);
        }
        DB.executeBatch(DBRoute.of("epm"), "update t_eb_schemeassign set fdefaultassign = ? where fid = ?", params);
    }

    public void modelChanged(Long modelId) {
        // The id is cached before the refreshes run, because both refreshes read it back through
        // getModelId.
        getPageCache().put(MODEL, modelId.toString());
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        refreshLeftEntry();
        refreshRightEntry();
    }

    /**
     * Empties the left grid and refills it with the model's schemes, writing the boolean status as
     * "1" or "0". With model id 0 it returns before clearing, so the grid keeps its rows; when the
     * query returns no scheme, the grid stays empty.
     */
    private void refreshLeftEntry() {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(ENTRYENTITY_LEFT);

        String selects = "id,number,bizrange,status,applyscope";
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().querySchemeByModelId(selects, modelId);
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            return;
        }
        dataModel.batchCreateNewEntryRow(ENTRYENTITY_LEFT, dynamicObjects.size());

        for (int i = 0; i < dynamicObjects.size(); i++) {
            // Rows are created in one batch first, so index i lines up with the i-th queried
            // scheme.
            dataModel.setValue(RPT_SCHEME_LEFT, dynamicObjects.get(i).get("id"), i);
            dataModel.setValue(BIZRANGE_LEFT, dynamicObjects.get(i).getLong("bizrange"), i);
            dataModel.setValue(APPLYSCOPE_LEFT, dynamicObjects.get(i).getString("applyscope"), i);
            boolean status = dynamicObjects.get(i).getBoolean("status");
            dataModel.setValue(STATUS, status ? "1" : "0", i);
        }
    }

    /**
     * Empties the right grid and refills it with the model's assignment records; the record id
     * goes into the assignment-record column, which later actions use as their key. Model id 0
     * returns before anything is cleared.
     */
    private void refreshRightEntry() {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData(ENTRYENTITY_RIGHT);

        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByModel(modelId);
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            return;
        }
        dataModel.batchCreateNewEntryRow(ENTRYENTITY_RIGHT, dynamicObjects.size());

        for (int i = 0; i < dynamicObjects.size(); i++) {
            dataModel.setValue(RPT_SCHEME_RIGHT, dynamicObjects.get(i).get("scheme"), i);
            dataModel.setValue(BIZRANGE_RIGHT, dynamicObjects.get(i).getLong("bizrange"), i);
            dataModel.setValue(APPLYSCOPE_RIGHT, dynamicObjects.get(i).get("applyscope"), i);
            dataModel.setValue(YEAR, dynamicObjects.get(i).getLong("year"), i);
            dataModel.setValue(DATATYPE, dynamicObjects.get(i).getLong("datatype"), i);
            dataModel.setValue(VERSION, dynamicObjects.get(i).getLong("version"), i);
            dataModel.setValue(ASSIGN_TIME, dynamicObjects.get(i).get("assigntime"), i);
            dataModel.setValue(RECORD_RIGHT, dynamicObjects.get(i).get("id"), i);
            dataModel.setValue("defaultassign", dynamicObjects.get(i).get("defaultassign"), i);
        }
    }

    /**
     * Adds the model filter from ModelUtil to the model field's own filters, or to a new list when
     * the field has none, before the picker list opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Returns the cached model id. When the cache is empty it reads the model field, caches its id
     * and returns it, or returns 0 when the field is empty. Example: with an empty cache and a
     * field holding model 123, it caches "123" and returns 123.
     */
    @Override
    public Long getModelId() {
        String modelId = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject modelObj = (DynamicObject) getModel().getValue(MODEL);
            if (modelObj == null) {
                return 0L;
            }
            modelId = modelObj.getString("id");
            getPageCache().put(MODEL, modelId);
        }
        return Long.parseLong(modelId);
    }

    /**
     * Returns true, after showing a tip, as soon as one task-assigned template (type "1") is found
     * under two different scheme names. Template assignments (type "0" or empty) are ignored.
     * Example: template 5 listed for schemes "A" and "B" gives the set {A, B} of size 2, which
     * returns true. The same scheme listed twice keeps the set at size 1.
     */
    private Boolean isExistSameTemplate(List<Long> schemeIds) {
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);
        Map<Long, Set<String>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Set<String> set = null;
            String templateType = dynamicObject.getString("templatetype");
            if (StringUtils.isEmpty(templateType)) {
                templateType = "0";
            }
            String templateName = null;
            Long templateId = 0L;
            if ("0".equals(templateType)) {
                // 指派模板
                continue;
            } else if ("1".equals(templateType)) {
                // 任务指派
                templateId = dynamicObject.getLong("applytemplate");
                templateName = dynamicObject.getString("applytemplate.name");
            }
            if (null == map.get(templateId)) {
                set = new HashSet<>(16);
            } else {
                set = map.get(templateId);
            }
            set.add(dynamicObject.getString("scheme.name"));
            map.put(templateId, set);
            if (set.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("模板%1在方案%2中同时存在，不能同时下达。", "ReportSchemeListPlugin_14", "epm-eb-formplugin", new Object[]{templateName, set.toString()}));
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the dimension-relation list for the current model in a new main tab. The page id is
     * fixed for this page, so when that tab is already open it is activated and refreshed through
     * sendFormAction instead of a second one opening.
     */
    private void openDimensionRelPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epm_multidimrelationlist");
        formShowParameter.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{formShowParameter.getFormId(), "_", getView().getPageId()}));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack());
        formShowParameter.setCaption(ResManager.loadKDString("维度映射关系列表", "ReportSchemeListPlugin_15",
                "epm-eb-formplugin", new Object[0]));
        IFormView parentView = this.getView().getParentView();
        // When this page has a parent view, the new tab is opened under that parent's page id.
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        IFormView childFormView = this.getView().getView(formShowParameter.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Hides the business-range and apply-scope columns of both grids; the refreshes still fill
     * them, and assign still reads them.
     */
    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // 隐藏业务范围与适用范围列
        getView().setVisible(false, new String[]{"bizrange1", "bizrange2", "applyscope1", "applyscope2"});
    }

}
