/*
 * Drives a list page of decompose schemes. Each toolbar click first passes through
 * beforeItemClick, which records the working model id under the page-cache key KEY_MODEL_ID and
 * limits edit and stop to a single row. itemClick then sends the click to the add, start, stop,
 * delete, progress or recalculate handler. Starting an adjust scheme and deleting schemes both
 * wait for a confirmation dialog, and confirmCallBack resumes the action; the scheme to start is
 * kept serialized in the page cache between the two requests. getModelId, the filter-container
 * hooks and setFilter all share the cached model id to limit rows to one model or to all visible
 * models. A custom data provider shows budget period names, and packageData plus afterBindData
 * colour the status column.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DecomposeSchemeService;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DecomposeSchemeListPlugin extends AbstractListPlugin {
    /**
     * Property key read both on scheme rows and on task rows in targetSchemeStart.
     */
    private static final String FIELD_STATUS = "status";

    private static final String FIELD_ID = "id";

    private static final String SCHEME = "scheme";

    /**
     * Callback id of the confirmation shown before an adjust scheme starts; confirmCallBack
     * matches on it.
     */
    private static final String ADJUST_START = "adjustStart";

    /**
     * Status strings gathered by packageData in the order rows are packaged; loadCellStyles uses
     * position i as row i and then clears the list.
     */
    private List<String> list = new LinkedList<>();
    private static final String FORM_SCHEME = "eb_decompose_scheme";

    private static final String FORM_PROCESS = "bgm_decompose_process";

    private static final String FORM_TASK = "eb_decompose_task";

    private static final String DECOMPOSE_ADD = "decompose_add";

    private static final String DECOMPOSE_EDIT = "decompose_edit";
    private static final String DECOMPOSE_START = "decompose_start";

    private static final String DECOMPOSE_STOP = "decompose_stop";
    public static final String DECOMPOSE_DEL = "decompose_del";
    public static final String DELETE_SCHEME_CONFIRM = "delete_scheme_confirm";
    public static final String DECOMPOSE_PROCESS = "decompose_process";

    private static final String BTN_RECALCULATE = "btn_recalculate";

    private static final String FORM_ID_RECALCULATE = "eb_decompose_recalculate";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";

    private DecomposeSchemeService decomposeSchemeService = DecomposeSchemeService.getInstance();

    /**
     * Page-cache flag set when a search picks no model; while it is present, setFilter widens the
     * main-org filter to every visible model.
     */
    private static final String IS_NO_LIMIT_KEY = "IS_NO_LIMIT_FLAG";

    private static final Log log = LogFactory.getLog(DecomposeSchemeListPlugin.class);

    /**
     * Hands the list a clone of the original entity type, so the page works on its own copy; a
     * failed clone is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        try {
            args.setNewEntityType((MainEntityType) args.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-blank cached value wins, so a cached "0" returns 0 rather than falling back to the
     * parent's model id.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isBlank(modelId)){
            return super.getModelId();
        }else{
            return Long.parseLong(modelId);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Resolves the model id for the next action in this order: no control filters means the user's
     * saved choice; otherwise the first "model.id" filter value; otherwise 0 for add; otherwise
     * the model of the single selected row; otherwise 0.
     */
    private void loadModelId(String clickKey) {
        IListView listview = (IListView) this.getView();
        // 选择单据列表
        ListSelectedRowCollection selectSchemeList = listview.getSelectedRows();
        ControlFilters controlFilters = this.getControlFilters();
        if (controlFilters == null) {
            Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            // Returns early, so a model id taken from the user's saved choice is not saved back
            // again.
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            return;
        }
        List<Object> filter = controlFilters.getFilter("model.id");
        // Only the first filter value counts, and a value whose string form is empty is treated as
        // no filter.
        if (CollectionUtils.isNotEmpty(filter) && filter.get(0) != null && !"".equals(String.valueOf(filter.get(0)))) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(filter.get(0)));
        } else if (DECOMPOSE_ADD.equals(clickKey)) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
        } else if (!CollectionUtils.isEmpty(selectSchemeList) && selectSchemeList.size() <= 1){
                Object primaryKeyValue = selectSchemeList.get(0).getPrimaryKeyValue();
                // Only a Long key is looked up; any other key type stores 0.
                if(primaryKeyValue instanceof Long){
                    Long id = (Long) primaryKeyValue;
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_decompose_scheme","model");
                    this.getPageCache().put("KEY_MODEL_ID", dynamicObject.getString("model.id"));
                }else{
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
                }
        }else {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(0L));
        }
        // Reads back the value just written to the cache and stores it as the user's choice when
        // IDUtils reports it as not null.
        Long modelId = this.getModelId();
        if (IDUtils.isNotNull(modelId)) {
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
        }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Each loaded row's budgetperiod holds comma-separated period member ids, and this
        // provider replaces them with member names from the row's model cache. For example,
        // "101,,102" skips the blank entry, drops any id the cache can't resolve, and joins the
        // remaining names with commas.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    Long model = datum.getLong("model.id");
                    // Rows without a model keep their raw budgetperiod text.
                    if (IDUtils.isNull(model)){
                        continue;
                    }
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);

                    String budgetperiod = datum.getString("budgetperiod");
                    String[] split = budgetperiod.split(",");
                    List<String> names = new ArrayList<>(10);
                    for (String s : split) {
                        if (StringUtils.isBlank(s)){
                            continue;
                        }
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(s));
                        if (member != null){
                            names.add(member.getName());
                        }
                    }
                    datum.set("budgetperiod",String.join(",",names));
                }
                return data;
            }
        });
    }
    /**
     * Skips the parent's listener registration when the list already has selected rows; with a
     * null source or no selection, registration runs as usual.
     */
    @Override
    public void registerListener(EventObject e) {
        ListView source = (ListView) e.getSource();
        if (source == null) {
            super.registerListener(e);
            return;
        }
        ListSelectedRowCollection selectedRows = source.getSelectedRows();
        if (selectedRows != null && selectedRows.size() != 0) {
            return;
        }
        super.registerListener(e);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        // Only the number column is checked: a blank entity id on the view raises a business
        // exception, and any other case does nothing.
        String column = event.getFieldName();

        if (NUMBER.equals(column)) {
            String source = this.getView().getEntityId();

            if (StringUtils.isBlank(source)) {
                throw new KDBizException("view is null.");
            }

        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Runs before every toolbar item so the cached model id reflects the current filter or
        // selection before itemClick handlers and beforeDoOperation read it.
        this.loadModelId(itemKey);
        switch (itemKey) {
            case DECOMPOSE_EDIT:
            case DECOMPOSE_STOP:
                // getSelectSchemeList throws when nothing is selected, so edit or stop with no
                // selection fails here.
                ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
                if (selectSchemeList.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    // Cancelling stops the click from reaching itemClick.
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if (DECOMPOSE_ADD.equals(key)) {
            // Opens the scheme form as a modal; closedCallBack refreshes the list when the form
            // returns data.
            BaseShowParameter param = new BaseShowParameter();
            param.setFormId(FORM_SCHEME);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
            this.getView().showForm(param);
        } else if (DECOMPOSE_START.equals(key)) {
            // 分解
            this.decomposeStart();
        } else if (DECOMPOSE_STOP.equals(key)) {
            // 取消分解
            this.decomposeStop();
        } else if (DECOMPOSE_DEL.equals(key)) {
            // 删除
            this.decomposeDelete();
        } else if (DECOMPOSE_PROCESS.equals(key)) {
            // 查看分解进度
            this.decomposeProcess();
        }else if (BTN_RECALCULATE.equals(key)) {
            // 重新汇总
            openRecalculateView();
        }
    }

    /**
     * Needs exactly one row, because getSelectSchemeList rejects zero and the check below rejects
     * more than one. Schemes still in SAVE status are refused, and otherwise the progress page
     * opens in a new tab with the scheme id as a custom parameter.
     */
    private void decomposeProcess() {
        ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
        if (selectSchemeList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }

        ListSelectedRow listSelectedRow = selectSchemeList.get(0);
        // An empty object is built only to get the full entity type, so loadSingle reads every
        // scheme field, status included.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
            dynamicObject.getDynamicObjectType());
        // 仅非暂存状态的分解方案可以查看分解任务明细
        if (EffStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
            this.getView().showTipNotification(ResManager.loadKDString("非暂存状态才可查询分解进度", "DecomposeSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_PROCESS);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        param.setCustomParam("schemeId", selectSchemeList.get(0).getPrimaryKeyValue());
        // Reuses the DECOMPOSE_ADD callback id, so closedCallBack refreshes the list when the
        // progress page returns data.
        param.setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ADD));
        this.getView().showForm(param);
    }

    /**
     * Only asks for confirmation; the delete itself runs in confirmCallBack, which reads the
     * selection again at that time.
     */
    private void decomposeDelete() {
        ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
        if (CollectionUtils.isEmpty(selectSchemeList)){
            return;
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否删除？", "TargetSchemeListPlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(DELETE_SCHEME_CONFIRM, this));
    }

    /**
     * 获取选中的行
     */
    private ListSelectedRowCollection getSelectSchemeList() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection list = listview.getSelectedRows();
        // An empty selection raises a business exception, so callers never receive an empty
        // collection; this method does not limit the selection to one row.
        if (list.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        return list;
    }

    /**
     * Acts on the first selected row only, and only a scheme in START status can be stopped.
     */
    private void decomposeStop() {
        ListSelectedRowCollection list = this.getSelectSchemeList();
        if (list.size() > 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme =
                BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), dynamicObject.getDynamicObjectType());
            // Caches the serialized scheme under the key also used by the start path; the stop
            // path itself never reads it back.
            this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));

            if (!EffStatus.START.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅分解中状态的分解方案可以取消分解。", "DecomposeSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            decomposeStop(scheme);
        }
    }

    /**
     * Puts the scheme back into SAVE status and stamps the modify time and operator. It then saves
     * the scheme, clears the selection and refreshes the list.
     */
    private void decomposeStop(DynamicObject scheme) {
        scheme.set(FIELD_STATUS, EffStatus.SAVE.getNumber());
        scheme.set("modifytime", TimeServiceHelper.now());
        scheme.set("modifyoperator", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[] {scheme}, OperateOption.create());
        IListView listView = (IListView)this.getView();
        listView.clearSelection();
        listView.refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("方案取消分解成功。", "DecomposeSchemePlugin_10", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Needs exactly one selected scheme in SAVE status, and the service check against already
     * started base schemes runs before branching. Adjust schemes go through a confirmation dialog
     * first, while all other types call schemeStart directly.
     */
    private void decomposeStart() {
        ListSelectedRowCollection list = this.getSelectSchemeList();
        if (list.size() > 0) {
            if (list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次仅可针对一条分解方案进行执行分解操作。", "DecomposeSchemePlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FORM_SCHEME);
            DynamicObject scheme =
                BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), dynamicObject.getDynamicObjectType());
            // Must happen before the adjust confirmation, because confirmCallBack runs in a later
            // request and restores the scheme only from this cache entry.
            this.getPageCache().put(SCHEME, SerializationUtils.serializeToBase64(scheme));

            if (!EffStatus.SAVE.getNumber().equals(scheme.getString(FIELD_STATUS))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅暂存状态的分解方案可以执行分解。", "DecomposeSchemePlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }

            //校验基础方案中是否包含已启用的方案
            decomposeSchemeService.validHasStartingScheme(scheme);

            if (SchemeType.ADJUST.getValue().equals(scheme.getString(TYPE))) {
                beforeAdjustStart();
            } else {
                schemeStart(scheme);
            }
        }
    }

    /**
     * The scheme starts only if the user answers Yes, through confirmCallBack with the
     * ADJUST_START id.
     */
    private void beforeAdjustStart() {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(ADJUST_START, this);
        String msg = ResManager.loadKDString("执行分解后，将逐级下达分解任务，且执行范围内的数据在分解完成前不允许再次发生审批调整。",
            "DecomposeSchemePlugin_6", "epm-eb-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBackListener);
    }

    /**
     * 二次确认弹窗回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The scheme restored here is the copy cached when start was clicked; it is not reloaded
        // from the database.
        if (ADJUST_START.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String clientData = this.getPageCache().get(SCHEME);
            DynamicObject scheme = (DynamicObject)SerializationUtils.deSerializeFromBase64(clientData);
            schemeStart(scheme);
        } else if (DELETE_SCHEME_CONFIRM.equals(e.getCallBackId())
            && e.getResult() == MessageBoxResult.Yes) {
            // Reads the selection again at confirm time, so rows changed while the dialog was open
            // are what get deleted.
            ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
            schemeDelete(selectSchemeList);
        }
    }

    /**
     * Applies three gates in order: every selected scheme must be in SAVE status, none may have
     * rows in eb_decompose_task, and only then are schemes deleted by id. One non-SAVE scheme
     * aborts the whole batch; for example, with three selected schemes where one is START, nothing
     * is deleted.
     */
    private void schemeDelete(ListSelectedRowCollection scheme) {
        List<Long> schemeIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow:scheme) {
            schemeIds.add((Long)listSelectedRow.getPrimaryKeyValue());
        }
        String tableNameScheme = "eb_decompose_scheme";
        Map<Object, DynamicObject> map =
            BusinessDataServiceHelper.loadFromCache(tableNameScheme, new QFilter[] { new QFilter(FIELD_ID, "in", schemeIds)});
        for (Map.Entry<Object, DynamicObject> next : map.entrySet()) {
            DynamicObject value = next.getValue();
            if (!StringUtils.equals(value.getString(FIELD_STATUS), EffStatus.SAVE.getNumber())) {
                this.getView().showTipNotification(ResManager.loadKDString("仅暂存状态的分解方案可进行删除。", "DecomposeSchemePlugin_4", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        String tableName = "eb_decompose_task";
        QFilter qFilter = new QFilter("scheme", "in", schemeIds);
        // Loads only task ids, because any task at all blocks the delete.
        DynamicObject[] ids = BusinessDataServiceHelper.load(tableName, "id", new QFilter[] {qFilter});
        if (ids.length > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的分解方案含有分解明细记录，不可删除", "DecomposeSchemePlugin_13", "epm-eb-formplugin", new Object[0]));
        } else {
            int count = DeleteServiceHelper.delete(tableNameScheme, new QFilter[] {new QFilter(FIELD_ID, "in", schemeIds)});
            // The success message and view update appear only when at least one row was deleted.
            if (count > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DecomposeSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                this.getView().updateView();
            }
        }

    }

    /**
     * Sends the scheme to the adjust or target start routine by type; any other type leaves
     * startFlag false, so nothing is saved. On success the scheme moves to START status with a new
     * modify time and operator, and the list is refreshed.
     */
    private void schemeStart(DynamicObject scheme) {
        // 分解执行操作
        //是否允许执行
        boolean startFlag = false;
        if (SchemeType.ADJUST.getValue().equals(scheme.getString(TYPE))) {
            startFlag = adjustSchemeStart(scheme);
        } else if (SchemeType.TARGET.getValue().equals(scheme.getString(TYPE))) {
            startFlag = targetSchemeStart(scheme);
        }

        if (startFlag) {
            // 操作成功
            scheme.set(FIELD_STATUS, EffStatus.START.getNumber());
            scheme.set("modifytime", TimeServiceHelper.now());
            scheme.set("modifyoperator", UserUtils.getUserId());
            SaveServiceHelper.save(new DynamicObject[] {scheme}, OperateOption.create());
            IListView listView = (IListView)this.getView();
            listView.clearSelection();
            listView.refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("方案执行成功。", "DecomposeSchemePlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Loads the scheme's tasks whose status is WAIT, CANCEL or START; finding none shows a tip and
     * returns false. CANCEL tasks are reset to WAIT, other tasks keep their status, and every task
     * passes through init2Update before the batch save.
     */
    private boolean targetSchemeStart(DynamicObject scheme) {
        QFilter qFilter = new QFilter("scheme", "=", scheme.getPkValue());
        Integer[] integers = {TaskStatus.WAIT.getValue(), TaskStatus.CANCEL.getValue(),
            TaskStatus.START.getValue()};
        List<Integer> integerList = new ArrayList<>(Arrays.asList(integers));
        qFilter.and("status", "in", integerList);
        String selectProperties = "id,status,dataflag,modifydate,modifier";
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
        if (tasks.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("没有待分解数据。", "DecomposeSchemePlugin_9", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        for (DynamicObject task : tasks) {
            // 分解状态更新为待分解
            if (task.getInt(FIELD_STATUS) == TaskStatus.CANCEL.getValue()) {
                task.set(FIELD_STATUS, TaskStatus.WAIT.getValue());
            }
            DynamicObjectUtil.init2Update(task);
        }

        Object[] save = SaveServiceHelper.save(tasks);
        // The list refreshes only when the save returned rows, but the method returns true either
        // way, so schemeStart still marks the scheme as started.
        if (save.length > 0) {
            IListView listView = (IListView)this.getView();
            //执行成功后取消选中的方案
            listView.clearSelection();
            //刷新方案
            listView.refresh();
        }
        return true;
    }

    private boolean adjustSchemeStart(DynamicObject scheme) {

        // The model cache comes from the model referenced by the scheme, not from the page-cache
        // model id.
        Long modelId = (Long)scheme.getDynamicObject("model").getPkValue();
        IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(modelId);

        //生成任务表中的调整任务
        decomposeSchemeService.saveTaskByScheme(modelCacheContext, scheme);
        //没有抛异常则执行成功
        return true;
    }

    /**
     * DECOMPOSE_ADD covers both the new-scheme form and the progress page; the list refreshes only
     * when the closed page returned non-empty data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IListView listView = (IListView)this.getView();
        if (DECOMPOSE_ADD.equals(actionId)) {
            if (ObjectUtils.isEmpty(e.getReturnData())) {
                return;
            }
            listView.clearSelection();
            listView.refresh();
        }
    }

    /**
     * Replaces the model filter's combo items with the models visible to the user (id and name
     * from epm_model). The cached model becomes the default only if it is visible; otherwise the
     * cache gets the first visible model, or 0, and no default is set. For example, cached 5 with
     * visible {3,5} defaults to 5, while cached 9 caches whichever id the set yields first.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        CommonBaseDataFilterColumn filterColumn =
            (CommonBaseDataFilterColumn)args.getFilterColumn("model.name");
        if (filterColumn == null) {
            return;
        }
        // Passes an empty key so the add branch of loadModelId, which stores 0, never applies
        // here.
        this.loadModelId("");
        Long modelId = this.getModelId();
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView(), false);
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
        //只查可见的模型信息
        DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name",
            modelFilter.toArray(new QFilter[modelFilter.size()]), null);

        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);
        col.forEach(e -> comboItems
            .add(new ComboItem(new LocaleString(e.getString("name")), e.getString(FIELD_ID))));
        filterColumn.setComboItems(comboItems);
        //如果有体系的情况下将体系设支默认值
        if (CollectionUtils.isNotEmpty(modelIds) && IDUtils.isNotNull(modelId)
                && modelIds.contains(modelId)) {
            filterColumn.setDefaultValue(String.valueOf(modelId));
        } else if(CollectionUtils.isNotEmpty(modelIds)){
            modelId = modelIds.stream().findFirst().get();
        } else {
            modelId = 0L;
        }
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
    }


    /**
     * An empty (not null) main-org id list means no model was picked. The list is then filled with
     * every visible model id and the no-limit flag is set; any other search clears the flag.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (args != null) {
            SearchClickEvent searchClickEvent = args.getSearchClickEvent();
            if (searchClickEvent == null) {
                return;
            }

            List<Long> selectMainOrgIds = searchClickEvent.getSelectMainOrgIds();
            if (selectMainOrgIds!=null && selectMainOrgIds.size()==0) {

                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
                args.getSearchClickEvent().getSelectMainOrgIds().addAll(new ArrayList<>(modelIds));
                this.getPageCache().put(IS_NO_LIMIT_KEY, IS_NO_LIMIT_KEY);
            } else {
                this.getPageCache().remove(IS_NO_LIMIT_KEY);
            }
        }
    }

    /**
     * Handles three cases. With no main-org filter, it adds a filter on all visible models. With
     * the no-limit flag, it replaces the main-org filter's values with the visible models.
     * Otherwise it replaces them with the single cached model id. Values are rewritten in place,
     * and only when they are a List.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        boolean isNoLimit = this.getPageCache() != null && StringUtils.isNotEmpty(this.getPageCache().get(IS_NO_LIMIT_KEY)) && this.getPageCache().get(IS_NO_LIMIT_KEY).equals(IS_NO_LIMIT_KEY);

        if (e.getMainOrgQFilter() == null) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            QFilter qFilter = new QFilter("model", "in", modelIds);
            e.getQFilters().add(qFilter);
            return;
        }

        if (isNoLimit) {
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), false);
            if (CollectionUtils.isNotEmpty(modelIds)) {
                Object value = e.getMainOrgQFilter().getValue();
                if (value instanceof List) {
                    ((List<Object>)value).clear();
                    ((List<Object>)value).addAll(new ArrayList<>(modelIds));
                }
            }
        } else {
            Object value = e.getMainOrgQFilter().getValue();
            if (value instanceof List) {
                ((List<Object>)value).clear();
                ((List<Object>)value).add(this.getModelId());
            }
        }
    }

    /**
     * Cancels the New operation when no model id is cached; a cached "0" is not blank, so it
     * passes this check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof New) {
            IPageCache pageCache = this.getPageCache();
            if (pageCache == null || StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * Reacts only to the status column; each packaged row adds one entry to list, with "" for a
     * non-string value. Row order in list therefore follows the order in which rows are packaged.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        if (packageDataEvent == null) {
            return;
        }
        if (packageDataEvent.getRowData()==null){
            return;
        }
        Object source = packageDataEvent.getSource();
        if (source!=null && source instanceof ColumnDesc){
            String fieldKey = ((ColumnDesc) source).getKey();
            if (!FIELD_STATUS.equals(fieldKey)){
                return;
            }
            String statusStr = getStatusStr(packageDataEvent);
            list.add(statusStr);
        }

    }

    private String getStatusStr(PackageDataEvent packageDataEvent) {
        Object status = packageDataEvent.getRowData().get(FIELD_STATUS);
        String statusStr;
        if (status instanceof String){
            statusStr = (String) status;
        } else {
            statusStr = "";
        }
        return statusStr;
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Object source = eventObject.getSource();

        // Styles are applied only when the bound control is a BillList; in that case the statuses
        // gathered during packaging become cell styles.
        if (source instanceof BillList) {
            BillList billList = (BillList)source;
            List<CellStyle> cellStyles = loadCellStyles();
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Builds one style for each collected status, with row i coloured by list entry i, and clears
     * the list so the next bind starts empty.
     */
    private List<CellStyle> loadCellStyles() {
        List<CellStyle> resultList = new ArrayList<>(list.size()*2);
        for (int i = 0; i < list.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            String statusStr = list.get(i);
            String color = selectColor(statusStr);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey(FIELD_STATUS);
            resultList.add(cellStyle);
        }

        list.clear();
        return resultList;
    }

    /**
     * START and FINISHED each get their own foreground colour; every other status, including "",
     * shares a third colour.
     */
    private String selectColor(String statusStr) {
        String color;
        if (EffStatus.START.getNumber().equals(statusStr)){
            color = "#55A0F5";
        } else if (EffStatus.FINISHED.getNumber().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }


    /**
     * 打开重新汇总视图
     */
    private void openRecalculateView() {
        // getSelectSchemeList throws on an empty selection, and more than one row is rejected, so
        // the single selected scheme is always serialized into the form's custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        ListSelectedRowCollection selectSchemeList = this.getSelectSchemeList();
        if (selectSchemeList != null) {
            if (selectSchemeList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前操作只允许选择一条数据", "DecomposeSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }

            if (selectSchemeList.size() == 1) {
                ListSelectedRow listSelectedRow = selectSchemeList.get(0);
                DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
                        "eb_decompose_scheme");
                formShowParameter
                        .setCustomParam("decompose_scheme_selected", ObjectSerialUtil.toSerializedToDynaObj(decomposeScheme));
            }
        }

        formShowParameter.setFormId(FORM_ID_RECALCULATE);
        // Passes this page's id as parentid to the recalculate form.
        formShowParameter.setCustomParam("parentid", this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Model resolution runs after the selection checks; a null model id shows a tip and the
        // form is not opened.
        this.loadModelId("");
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Writes the resolved model id to the cache as a string before the floating form is shown.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        this.getView().showForm(formShowParameter);

    }

}
