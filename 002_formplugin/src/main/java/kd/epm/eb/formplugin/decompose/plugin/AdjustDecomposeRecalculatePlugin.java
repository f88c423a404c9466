/*
 * A dialog that starts a recalculation of adjustment-decomposition data for a chosen dimension
 * combination. On bind it loads a scheme, either the one the recalculate service returns for the
 * model (a run already in progress) or one that the caller passes as a serialized custom
 * parameter, and fills the data type, version, audit trail, currency and budget period fields from
 * it. Every field change rebuilds a QFilter over eb_decomposeadjust, expanding each chosen member
 * to all of its children, and stores it serialized as globalFilter when rows match. OK or
 * Background then hands that filter and the scheme id to AdjustDecomposeRecalculateService and
 * starts the progress bar; the page-cache keys globalFilter, model and recalculate_finished carry
 * state between these requests.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.decompose.service.AdjustDecomposeRecalculateService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.decompose.plugin.listener.RecalculateProgresssListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 刷新重算
 */
public class AdjustDecomposeRecalculatePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entity name used to deserialize the scheme passed in the decompose_scheme_selected custom
     * parameter.
     */
    private static final String FORM_SCHEME = "eb_decompose_scheme";
    /**
     * Holds the comma-separated period names shown to the user; the ids themselves live in
     * BUDGETPERIOD.
     */
    private static final String BUDGETPERIOD_TEXT = "budgetperiodtext";
    /**
     * Holds the chosen period member ids as one comma-separated string, for example "11,12", which
     * loadPeriodParam parses.
     */
    public static final String BUDGETPERIOD = "budgetperiod";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_OK = "btnok";
    private static final String BTN_BACKGROUND = "btnbackground";
    private static final String MODEL = "model";
    public static final String AUDITTAIL = "audittrail";
    public static final String CURRENCY = "currency";

    // F7字段
    private static final String[] F7_ITEMS = {"datatype", "version", AUDITTAIL, CURRENCY};


    /**
     * Set in afterBindData from whichever scheme was loaded; getSchemeId overwrites it from the
     * custom parameter, or returns 0 without touching it when that parameter is blank.
     */
    private Long schemeId;

    @Override
    public void initialize() {
        super.initialize();
        // Each key in F7_ITEMS must name a BasedataEdit control, or the cast in addF7ClickListener
        // fails.
        this.addF7ClickListener(F7_ITEMS);
        IFormView view = this.getView();
        // 初始化时禁用F7、后台执行按钮和期间
        view.setEnable(false, BTN_BACKGROUND, BUDGETPERIOD_TEXT);
        view.setEnable(false, F7_ITEMS);
        getView().setEnable(true,BTN_OK);
    }

    /**
     * F7添加监听器
     */
    private void addF7ClickListener(String... f7Items) {
        // The progress listener is attached in the same method, so calling it a second time would
        // register a second listener on progressbarap.
        for (String key : f7Items) {
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl(key);

            basedataEdit.addBeforeF7SelectListener(this);
        }
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(new RecalculateProgresssListener(getView()));
    }

    @Override
    public void registerListener(EventObject e) {
        // The period text field is clickable so that it opens the period member F7 instead of
        // being typed into.
        addClickListeners(BUDGETPERIOD_TEXT, BTN_OK, BTN_CANCEL,BTN_BACKGROUND);
        super.registerListener(e);
    }

    /** 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();

        switch (key) {
            case BUDGETPERIOD_TEXT:
                switchBudgetperiod(key);
                break;

            case BTN_OK:
                // Once a recalculation has finished, OK closes the view without running
                // execRecal again.
                String finished = this.getPageCache().get("recalculate_finished");
                // Boolean.valueOf gives false for a missing entry, so the first OK click runs the
                // recalculation.
                boolean isFinished = Boolean.valueOf(finished);
                if (isFinished){
                    this.getView().close();
                    break;
                }
                execRecal();
                break;
            case BTN_BACKGROUND:
                // Background starts the same recalculation as OK, then closes the dialog at once
                // instead of keeping the progress bar on screen.
                execRecal();
                this.getView().close();
                break;
            default:
                break;
        }

    }

    private void execRecal(){
        String globalFilterStr = this.getPageCache().get("globalFilter");

        // Nothing is stored under globalFilter until loadRecalculateDataCount has found matching
        // rows, so an OK press before that does nothing.
        if(StringUtils.isBlank(globalFilterStr)){
            return;
        }
        Long modelId = getModelId();
        // The model id is kept as text under the model key; a null id is stored as the string
        // "0L".
        this.getPageCache().put(MODEL, IDUtils.isNull(modelId) ? "0L" :String.valueOf(modelId));
        // 异步执行重算
        AdjustDecomposeRecalculateService instance = AdjustDecomposeRecalculateService.getInstance();
        // The service's cache for this model is cleared before the run starts with the
        // deserialized filter and the id from getSchemeId, which is 0 when no scheme parameter was
        // passed.
        instance.cacheClear(modelId.toString());

        instance.execRecalculate((QFilter) ObjectSerialUtil.deSerializedBytes(globalFilterStr), this.getSchemeId());

        // Saves the parameters of this run with the service, keyed by model id: the period string
        // and the id of each F7 value. Every F7 value must be non-null here, which
        // loadRecalculateDataCount already required before it stored the filter.
        Map<String, Object> cacheMap = new HashMap<>(16);
        cacheMap.put(BUDGETPERIOD, this.getModel().getValue(BUDGETPERIOD));
        for (String f7Item : F7_ITEMS) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(f7Item);
            cacheMap.put(f7Item, value.getLong("id"));
        }

        instance.cacheCurrentTaskParam(modelId.toString(), cacheMap);

        ProgressBar progressbarap = this.getControl("progressbarap");
        progressbarap.start();

        // While the run is in progress OK is disabled and Background is enabled, so the user can
        // leave the run going and close the dialog.
        this.getView().setEnable(false, BTN_OK);
        this.getView().setEnable(true, BTN_BACKGROUND);
    }

    /**
     * 加载方案默认值，若有进行中的重算则显示进度
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Long modelId = this.getModelId();
        // Stays true when the service returns no scheme for the model; false marks a run in
        // progress, for which the match check is skipped.
        boolean flag = true;

        // A non-null scheme from the service is treated as a run already going for this model: the
        // progress bar resumes and the fields show that run's values.
        DynamicObject scheme = AdjustDecomposeRecalculateService.getInstance().loadDynamicObjectByModelId(modelId.toString());

        if (scheme == null) {
            // Otherwise the caller's selected scheme arrives as a serialized string; without it
            // the fields stay empty.
            String schemeSelectedStr = (String) this.getView().getFormShowParameter().getCustomParam("decompose_scheme_selected");
            if (StringUtils.isBlank(schemeSelectedStr)) {
                return;
            }
            scheme = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(FORM_SCHEME, schemeSelectedStr);
        } else {
            ProgressBar progressBar = this.getControl("progressbarap");
            progressBar.start();
            flag = false;

            this.getPageCache().put(MODEL, modelId.toString());
        }

        if (scheme == null) {
            return;
        }

        this.schemeId = scheme.getLong("id");

        // Stops when none of the scheme's period ids exists in the period tree, leaving the
        // buttons as initialize left them.
        if (setDefaultValue(scheme)) {
            return;
        }

        // 如果处理中，不进行计算
        if (flag) {
            loadRecalculateDataCount();
        } else {
            // During a running task neither OK nor Background can be pressed.
            this.getView().setEnable(false, BTN_OK, BTN_BACKGROUND);
        }
    }

    /**
     * 设置默认数据
     *
     * @return 方案期间查询不到成员时返回true
     */
    private boolean setDefaultValue(DynamicObject scheme) {
        //设置F7条件的值
        for (String f7Item : F7_ITEMS) {
            // Only fields the scheme has a value for are copied; any F7 left null makes
            // loadRecalculateDataCount return early.
            Object obj = scheme.get(f7Item);
            if(obj != null){
                this.getView().getModel().setValue(f7Item, obj);

                this.getView().updateView(f7Item);
            }
        }
        // 期间默认为方案的期间
        String periodStrs = scheme.getString(BUDGETPERIOD);
        if (StringUtils.isNotBlank(periodStrs)) {

            List<Object> idList = new ArrayList<>(10);
            // The scheme stores periods as comma-separated ids, for example "11,12" gives [11,
            // 12]; a part that is not numeric makes Long.valueOf throw.
            String[] split = periodStrs.split(",");
            for (String s : split) {
                idList.add(Long.valueOf(s));
            }
            DynamicObjectCollection collection = QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "name", new QFilter[]{new QFilter("id", "in", idList)});

            // True tells afterBindData to stop, so no default period is shown and no match check
            // runs.
            if (collection == null || collection.size() == 0) {
                return true;
            }

            // Names follow the query's result order while the id string keeps the scheme's order,
            // and ids that matched no member still go into BUDGETPERIOD.
            String name = String.join(",", collection.stream().map(dynamic -> dynamic.getString("name")).collect(Collectors.toList()));
            String period = String.join(",", idList.stream().map(String::valueOf).collect(Collectors.toList()));

            this.getModel().setValue(BUDGETPERIOD_TEXT, name);
            this.getModel().setValue(BUDGETPERIOD, period);

            this.getView().updateView(BUDGETPERIOD_TEXT);
            this.getView().updateView(BUDGETPERIOD);
            }
        return false;
    }

    /**
     * 切换期间
     */
    private void switchBudgetperiod(String key) {

        // Opens a single-select F7 over the model's budget-period dimension in which the root
        // can't be chosen. The ids already in BUDGETPERIOD are preselected, and the choice comes
        // back through closedCallBack under the BUDGETPERIOD_TEXT action id.
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()), ListSelectedRow.class.getName());
        f7Param.setCanSelectRoot(false);
        String value = (String) this.getModel().getValue(BUDGETPERIOD);

        if (!kd.epm.eb.common.utils.StringUtils.isEmpty(value)) {
            Set<Long> objects = new HashSet<>(16);

            String[] split = value.split(",");
            // For example "11,12" preselects {11, 12}; an empty value opens the F7 with nothing
            // preselected.
            for (String s : split) {
                objects.add(IDUtils.toLong(s));
            }
            if (!CollectionUtils.isEmpty(objects)) {
                f7Param.setSelectIds(objects);
            }
        }
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, BUDGETPERIOD_TEXT));
    }

    /**
     * 获取模型ID
     */
    @Override
    public Long getModelId() {
        // The dialog reads KEY_MODEL_ID from its parent view's page cache, or from its own when
        // there is no parent; a blank key falls back to the base implementation.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            parentView = this.getView();
        }
        IPageCache pageCache = parentView.getPageCache();

        // 父页面pageCache无数据时使用默认的模型ID
        Long modelId;
        if (pageCache == null || StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
            modelId = super.getModelId();
        } else {
            // A non-numeric cached value makes parseLong throw.
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Null return data leaves both period fields unchanged.
        if (returnData == null) {
            return;
        }

        if (BUDGETPERIOD_TEXT.equals(actionId)) {
            handleBudgetperiod(returnData);
        }
    }

    private void handleBudgetperiod(Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows == null) {
            return;
        }
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (Long) rows.get(i).getPrimaryKeyValue();
        }

        Set<Long> periodIds = new HashSet<>(16);
        Set<String> periodNames = new HashSet<>(16);

        // Sorting by level first puts shallower members before deeper ones, which the parent check
        // below relies on.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,parent,name,number,isleaf,level",
                new QFilter[]{qFilter}, "level,number asc");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        for (DynamicObject dynamicObject : query) {
            Long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),  id);
            List<Member> parents = modelCacheHelper.getParents(member, false);
            // The first member is always kept. A later member is kept when none of its parent ids
            // is already chosen, or when none of its parent names is. Example: if parent P and its
            // child C are both picked, P comes first by level, C's parents contain both P's id and
            // P's name, so C is dropped and only P remains; loadPeriodParam later expands P to its
            // children anyway.
            if(!CollectionUtils.isEmpty(periodIds)){
                List<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toList());
                List<String> names = parents.stream().map(BaseCache::getName).collect(Collectors.toList());
                if(Collections.disjoint(periodIds, collect)){
                    periodIds.add(id);
                    periodNames.add(name);
                }
                if(Collections.disjoint(periodNames, names)){
                    periodIds.add(id);
                    periodNames.add(name);
                }
                continue;
            }
            periodIds.add(id);
            periodNames.add(name);
        }
        // Ids are sorted numerically and names as strings, each on its own, so the n-th name need
        // not belong to the n-th id; duplicate names collapse into one.
        List<Long> collect = periodIds.stream().sorted().collect(Collectors.toList());
        List<String> names = periodNames.stream().sorted().collect(Collectors.toList());

        this.getModel().setValue(BUDGETPERIOD_TEXT, String.join(",", names));
        List<String> periodList =new ArrayList<>(10);
        for(Long periodId : collect){
            periodList.add(String.valueOf(periodId));
        }
        // In propertyChanged only this BUDGETPERIOD change leads to a reload, because the text
        // field is skipped there.
        this.getModel().setValue(BUDGETPERIOD, String.join(",", periodList));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (property == null) {
            return;
        }

        String propertyName = property.getName();

        // Limits every F7 in F7_ITEMS to members of the current model below level 1. Data type and
        // version are further limited to leaf members, while audit trail and currency may also
        // pick parent members.
        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        Long modelId = getModelId();

        qs.add(new QFilter("model", "=", modelId));
        qs.add(new QFilter("level", ">", 1));

        if(!AUDITTAIL.equals(propertyName) && !CURRENCY.equals(propertyName)){
            qs.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (property == null) {
            return;
        }
        String propertyName = property.getName();
        // Any other field change, including the four F7s and BUDGETPERIOD, reruns the match check.
        if (BUDGETPERIOD_TEXT.equals(propertyName)) {
            return;
        }
        loadRecalculateDataCount();
    }


    /**
     * 根据当前条件构造查询条件并检查是否有需要重新计算的数据
     */
    private void loadRecalculateDataCount() {
        // Background is disabled first and is enabled again only when matching rows are found; an
        // early return leaves OK as it was.
        this.getView().setEnable(false, BTN_BACKGROUND);
        // 获取当前每个F7值
        for (String item : F7_ITEMS) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(item);
            if (value == null) {
                return;
            }
        }

        // 获取期间子集
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // The filter starts with the model and gains one in clause per dimension, each member
        // expanded with all of its descendants. For example, version V with children V1 and V2
        // gives version in {V, V1, V2}.
        QFilter globalFilter = new QFilter("model", "=", modelId);

        // True means no usable period was found, so nothing is queried or stored.
        if (loadPeriodParam(modelId, modelCacheHelper, globalFilter)) return;

        // 获取F7值和每个F7的子集构造查询条件
        for (String item : F7_ITEMS) {
            DynamicObject value = (DynamicObject) this.getModel().getValue(item);
            if (value == null) {
                return;
            }
            Long id = value.getLong("id");
            Set<Long> dimenIds = new HashSet<>(Collections.singletonList(id));

            // Each field key is used both as the dimension number for the enum lookup and as the
            // column name in eb_decomposeadjust.
            SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(item);

            loadAllChildren(modelId, modelCacheHelper, dimenIds, dimensionEnum);

            globalFilter.and(new QFilter(item, "in", dimenIds));
        }

        // 查询条件获取分解汇总数据id
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_decomposeadjust","id", globalFilter.toArray());
        if (collection == null || collection.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选定的维度组合下没有需要重新计算的数据。", "AdjustDecomposeRecalculatePlugin_0", "epm-eb-formplugin", new Object[0]));
            // No matching rows: both buttons are disabled and the progress bar is reset to 0.
            this.getView().setEnable(false, BTN_BACKGROUND, BTN_OK);
            ProgressBar progressbarap = this.getControl("progressbarap");
            progressbarap.setPercent(0, "");
        } else {
            this.getView().setEnable(true, BTN_BACKGROUND, BTN_OK);
            // The filter is serialized so that execRecal can rebuild the same QFilter in a later
            // request.
            this.getPageCache().put("globalFilter", ObjectSerialUtil.toByteSerialized(globalFilter));
        }
    }

    /**
     * 获取期间的子项
     *
     * @return 没有可用的期间时返回true
     */
    private boolean loadPeriodParam(Long modelId, IModelCacheHelper modelCacheHelper, QFilter qFilter) {
        Object period = this.getModel().getValue(BUDGETPERIOD);
        // A null or non-string value counts as no period selected.
        if (!(period instanceof String)) {
            return true;
        }
        String[] split = ((String) period).split(",");
        if (split == null || split.length == 0) {
            return true;
        }

        Set<Long> periodSet = new HashSet<>();
        for (String periodStr : split) {
            // Blank parts are skipped, so "11,,12" gives {11, 12}, while a part that is not
            // numeric makes Long.valueOf throw.
            if (StringUtils.isBlank(periodStr)) {
                continue;
            }
            periodSet.add(Long.valueOf(periodStr));
        }

        if (periodSet.size() == 0) {
            return true;
        }

        // Descendants of every chosen period join the same set before the in clause is built, so a
        // parent member also matches rows booked on its children.
        loadAllChildren(modelId, modelCacheHelper, periodSet, SysDimensionEnum.BudgetPeriod);

        qFilter.and(new QFilter(BUDGETPERIOD, "in", periodSet));
        return false;
    }

    private void loadAllChildren(Long modelId, IModelCacheHelper modelCacheHelper, Set<Long> periodSet, SysDimensionEnum dimensionEnum) {
        // The loop runs over a copy because addAllChildSet adds to the set during iteration.
        // Despite the parameter name, the set is used for any dimension, and ids unknown to the
        // model cache are skipped but stay in the set.
        Iterator<Long> iterator = new ArrayList<>(periodSet).iterator();
        while (iterator.hasNext()) {
            Long periodId = iterator.next();
            Member member = modelCacheHelper.getMember(dimensionEnum.getNumber(),  periodId);
            if (member == null) {
                continue;
            }
            addAllChildSet(modelId, periodSet, member,dimensionEnum);
        }
    }

    /**
     * 添加成员的所有子节点
     */
    private void addAllChildSet(Long modelId, Set<Long> periodSet, Member member,SysDimensionEnum dimensionEnum) {

        // The dimension id comes from the member itself and the trailing true is passed straight
        // to DimensionServiceHelper; a null or empty result leaves the set unchanged.
        Set<Long> childrenIds = DimensionServiceHelper.getAllChildrenId(dimensionEnum.getMemberTreemodel(),
                modelId, member.getDimension().getId(), member.getId(), true);
        if (childrenIds != null && childrenIds.size() > 0) {
            periodSet.addAll(childrenIds);
        }
    }

    private Long getSchemeId() {
        // Re-reads the scheme from the custom parameter on every call. It returns 0 when the
        // parameter is blank or deserializes to null, and in those cases schemeId keeps its old
        // value.
        String schemeSelectedStr = (String) this.getView().getFormShowParameter().getCustomParam("decompose_scheme_selected");
        if (StringUtils.isBlank(schemeSelectedStr)) {
            return 0L;
        }
        DynamicObject scheme = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(FORM_SCHEME, schemeSelectedStr);
        if (scheme == null) {
            return 0L;
        }
        schemeId = scheme.getLong("id");
        return schemeId;
    }

}
