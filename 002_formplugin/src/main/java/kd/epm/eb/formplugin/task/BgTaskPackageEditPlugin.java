/*
 * Backs the edit form of a task package. On open, it loads an existing package and its variable
 * rows into the form, or reserves a new id for a new package. On save, it validates the form, then
 * writes the package, its variable values and its member references in one transaction. The page
 * cache holds the model, task package and business model ids that later calls read, so
 * afterCreateNewData must run before saving. updateVarTips keeps the variable entry in step with
 * the variables used by the templates of the package's sub-tasks, and folds budget-period year
 * variables into a single row. F7 pickers are limited to the current model, and the variable
 * picker is also limited to the row's dimension.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteDelete;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.business.task.service.BgTaskDeployService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 任务包（eb_tasklist）编辑：任务包的基本信息、期间/版本/数据类型、变量取值（t_eb_taskvariableset）和成员引用。
 * 子类在此之上编辑任务包下的子任务；保存按钮先 {@link #checkBeforeSave()}，通过后 {@link #saveTaskPageInfo()}。
 * <p>
 * 打开参数：KEY_MODEL_ID（体系）、taskPackageId（任务包，新建时不传）、bizModelId（业务模型）。
 */
public abstract class BgTaskPackageEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * This entity is used both for the queries on open and for the save, so the field lists in
     * both places must exist on it.
     */
    protected static final String TASK_PACKAGE = "eb_tasklist";
    /** 变量分录：维度、变量、所选成员（名称 variable，JSON variablejson） */
    protected static final String VAR_ENTRY = "varentryentity";
    protected static final String VAR_DIMENSION = "dimension";
    protected static final String VAR_NUMBER = "variablenumber";
    /** 模板所用变量的提示 */
    protected static final String VAR_TIPS = "vartips";

    private static final String BASE_YEAR_VAR = "@BaseY";

    protected final BgTaskDeployService taskDeployService = BgTaskDeployService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Registering these fields lets beforeF7Select apply the model filter to their pickers.
        this.addF7SelectListener(this, "bizmodel", "year", "version", "datatype", VAR_NUMBER);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = this.getModelId();
        // The model id is cached under both the "KEY_MODEL_ID" and "model" keys, so readers of
        // either key get the same value.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.getPageCache().put("model", String.valueOf(modelId));
        Long taskPackageId = IDUtils.toLong(this.getFormCustomParam("taskPackageId"));
        // A new package gets a global id here, before its first save. The duplicate checks (id !=
        // current), the variable rows and the member quotes can then all use that same id.
        if (IDUtils.isEmptyLong(taskPackageId)) {
            taskPackageId = DB.genGlobalLongId();
        }
        setCache("taskPackageId", String.valueOf(taskPackageId));
        // An explicit bizModelId parameter takes precedence over the business model stored on the
        // package; see below.
        Long bizModelId = IDUtils.toLong(this.getFormCustomParam("bizModelId"));

        // The loaded values are set between beginInit and endInit, the model's init mode, rather
        // than as ordinary edits.
        this.getModel().beginInit();
        this.getModel().setValue("model", modelId);
        // This returns null for a newly generated id, which leads to the else branch below.
        DynamicObject taskPackage = QueryServiceHelper.queryOne(TASK_PACKAGE,
                "id,number,name,description,bizmodel,year,version,datatype,orgview",
                new QFilter("id", "=", taskPackageId).toArray());
        if (taskPackage != null) {
            for (String field : new String[]{"number", "name", "description", "bizmodel", "year", "version", "datatype", "orgview"}) {
                this.getModel().setValue(field, taskPackage.get(field));
            }
            if (IDUtils.isEmptyLong(bizModelId)) {
                bizModelId = taskPackage.getLong("bizmodel");
            }
            // Saved variable rows are loaded only for a package that already exists.
            loadVarEntry(taskPackageId);
        } else if (IDUtils.isNotEmptyLong(bizModelId)) {
            this.getModel().setValue("bizmodel", bizModelId);
        }
        this.getModel().endInit();
        // The cache is written only for a non-empty id, so getBizModelId falls back to the cached
        // value only when one was given or stored.
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            setCache("bizModelId", String.valueOf(bizModelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Both toolbar keys lead to the same check-then-save sequence.
        if ("btn_save".equals(evt.getItemKey()) || "save".equals(evt.getItemKey())) {
            // checkBeforeSave returns true when it found and reported a problem, so saving happens
            // only on false.
            if (!checkBeforeSave()) {
                saveTaskPageInfo();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (!(e.getSource() instanceof BasedataEdit)) {
            return;
        }
        String key = ((BasedataEdit) e.getSource()).getKey();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // The variable picker is limited to the model and, when the row already has a dimension,
        // to that dimension. A row without a dimension lists all of the model's variables.
        if (VAR_NUMBER.equals(key)) {
            QFilter filter = new QFilter("model", "=", this.getModelId());
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(VAR_DIMENSION, e.getRow());
            if (dimension != null) {
                filter.and(new QFilter("dimension", "=", dimension.getLong("id")));
            }
            param.getListFilterParameter().setFilter(filter);
        } else if ("bizmodel".equals(key) || "year".equals(key) || "version".equals(key) || "datatype".equals(key)) {
            param.getListFilterParameter().setFilter(new QFilter("model", "=", this.getModelId()));
        }
    }

    // ---------------------------------------------------------------- page cache

    protected void setCache(String key, String value) {
        // A null value removes the key, so getCache then returns null rather than the text "null".
        if (value == null) {
            this.getPageCache().remove(key);
        } else {
            this.getPageCache().put(key, value);
        }
    }

    protected String getCache(String key) {
        return this.getPageCache().get(key);
    }

    /** 当前打开的子任务（子任务页签的 key）。 */
    protected Long getCurSubTaskId() {
        return IDUtils.toLong(getCache("subTaskId"));
    }

    /** 当前任务包；新建的任务包在打开时就分配了 id。 */
    protected Long getCurTaskPackageId() {
        return IDUtils.toLong(getCache("taskPackageId"));
    }

    /** 任务包的业务模型：页面上所选的，未选时为打开时带入的。 */
    protected Long getBizModelId() {
        // A business model selected on the page takes precedence. The cached id is used only when
        // the field holds no object.
        Object bizModel = this.getModel().getValue("bizmodel");
        if (bizModel instanceof DynamicObject) {
            return ((DynamicObject) bizModel).getLong("id");
        }
        return IDUtils.toLong(getCache("bizModelId"));
    }

    // ---------------------------------------------------------------- save

    /** 保存前校验，有问题（已提示）时返回 true。 */
    protected boolean checkBeforeSave() {
        // The check short-circuits: variables are checked only after the package fields pass, so
        // at most one error notification is shown per save.
        return checkTaskPackageInfo() || checkVariableInfo();
    }

    /** 保存任务包与变量取值，并重建成员引用。 */
    protected void saveTaskPageInfo() {
        Long taskPackageId = this.getCurTaskPackageId();
        // The package object and the variable rows, with their newly generated entry ids, are
        // built before the transaction begins.
        DynamicObject taskPackage = taskPackageObject(taskPackageId, this.getModelId(), this.getBizModelId(), this.getModel().getDataEntity());
        List<Object[]> varInfoParams = this.getVarInfoParams();
        // The package save, the replacement of the variable rows and the rebuild of the member
        // quotes share one transaction. On any Throwable, markRollback is called and the error is
        // rethrown, so none of these writes is committed alone.
        try (TXHandle tx = TX.required("saveTaskPackage")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{taskPackage});
                // All stored rows of the package are deleted and the current rows inserted again,
                // so removed rows disappear and each save gives the rows new entry ids.
                DB.execute(DBRoute.of("epm"), "DELETE FROM t_eb_taskvariableset WHERE fid = ?;", new Object[]{taskPackageId});
                if (!varInfoParams.isEmpty()) {
                    DB.executeBatch(DBRoute.of("epm"), "insert into t_eb_taskvariableset(FId,fentryid,fseq,fdimension,fvariablenumber,fvariable,fvariablejsontext) VALUES (?,?,?,?,?,?,?)", varInfoParams);
                }
                // Quotes are deleted before they are rebuilt from the saved object, so a member
                // that was cleared on the form no longer counts as referenced.
                deleteDimQuote(taskPackageId.toString());
                updateDimQuote(taskPackage);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // This point is reached only if the transaction block threw nothing. The form is then
        // marked unchanged.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BgTaskPackageEditPlugin_2", "epm-eb-formplugin"));
        this.getModel().setDataChanged(false);
    }

    /**
     * 由页面数据得到要保存的任务包：已存在的取出后更新，新的补上创建信息。
     */
    protected DynamicObject taskPackageObject(Long taskPackageId, Long modelId, Long bizModelId, DynamicObject dataEntity) {
        DynamicObject taskPackage = BusinessDataServiceHelper.loadSingle(TASK_PACKAGE,
                "id,model,bizmodel,number,name,description,year,version,datatype,orgview,creater,createdate,modifier,modifydate",
                new QFilter("id", "=", taskPackageId).toArray());
        // loadSingle yields null for a package that has not been saved yet. In that case a new
        // object is made with the id reserved on open and with the creator fields filled in.
        if (taskPackage == null) {
            taskPackage = BusinessDataServiceHelper.newDynamicObject(TASK_PACKAGE);
            taskPackage.set("id", taskPackageId);
            taskPackage.set("creater", UserUtils.getUserId());
            taskPackage.set("createdate", TimeServiceHelper.now());
        }
        taskPackage.set("model", modelId);
        // An empty business model id is stored as null, not as 0.
        taskPackage.set("bizmodel", IDUtils.isEmptyLong(bizModelId) ? null : bizModelId);
        String number = dataEntity.getString("number");
        // An empty number is replaced with "BgTaskList-" plus the current milliseconds; for
        // example, 123456 ms gives "BgTaskList-123456".
        taskPackage.set("number", StringUtils.isEmpty(number) ? "BgTaskList-" + System.currentTimeMillis() : number);
        for (String field : new String[]{"name", "description", "year", "version", "datatype", "orgview"}) {
            taskPackage.set(field, dataEntity.get(field));
        }
        // The modifier and modify date are set on every save, including the first.
        taskPackage.set("modifier", UserUtils.getUserId());
        taskPackage.set("modifydate", TimeServiceHelper.now());
        return taskPackage;
    }

    /**
     * 变量分录的插入行：任务包id、分录id、次序（从 1 起）、维度、变量、所选成员名称、所选成员 JSON。
     */
    protected List<Object[]> getVarInfoParams() {
        List<Object[]> params = new ArrayList<>(16);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(VAR_ENTRY);
        if (rows == null || rows.isEmpty()) {
            return params;
        }
        // One batch call reserves an id for each row, and ids[i] is used as the entry id of row i.
        long[] ids = DB.genGlobalLongIds(rows.size());
        Long taskPackageId = this.getCurTaskPackageId();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The sequence starts at 1 for the first row. loadVarEntry orders by this sequence, so
            // the saved row order comes back on the next open.
            params.add(new Object[]{taskPackageId, ids[i], i + 1, row.getLong(VAR_DIMENSION + ".id"), row.getLong(VAR_NUMBER + ".id"),
                    row.getString("variable"), row.getString("variablejson")});
        }
        return params;
    }

    /** 任务包名称、编码唯一，期间、版本、数据类型必填；有问题（已提示）时返回 true。 */
    protected boolean checkTaskPackageInfo() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String name = dataEntity.getString("name");
        // Name, year, version and data type are required. Description, number and org view may be
        // left empty.
        if (StringUtils.isEmpty(name) || dataEntity.get("year") == null || dataEntity.get("version") == null
                || dataEntity.get("datatype") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务包的名称、预算期间、版本和数据类型必须填写。", "BgTaskPackageEditPlugin_3", "epm-eb-formplugin"));
            return true;
        }
        // The name must be unique within the model. The current package's id is excluded so that
        // re-saving does not clash with itself, and the name is compared after trimming.
        QFilter sameName = new QFilter("model", "=", this.getModelId());
        sameName.and(new QFilter("name", "=", name.trim()));
        sameName.and(new QFilter("id", "!=", this.getCurTaskPackageId()));
        if (QueryServiceHelper.exists(TASK_PACKAGE, sameName.toArray())) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前体系下已存在该任务包名称。", "BgTaskPackageEditPlugin_4", "epm-eb-formplugin"));
            return true;
        }
        String number = dataEntity.getString("number");
        // The number is checked for duplicates only when one was entered. An empty number is
        // generated at save time instead.
        if (StringUtils.isNotEmpty(number)) {
            QFilter sameNumber = new QFilter("model", "=", this.getModelId());
            sameNumber.and(new QFilter("number", "=", number.trim()));
            sameNumber.and(new QFilter("id", "!=", this.getCurTaskPackageId()));
            if (QueryServiceHelper.exists(TASK_PACKAGE, sameNumber.toArray())) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前体系下已存在该任务包编码。", "BgTaskPackageEditPlugin_5", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    /** 模板用到的每个变量都要选定成员；有未填的（已提示）时返回 true。 */
    protected boolean checkVariableInfo() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(VAR_ENTRY);
        // A form with no variable entry passes the check.
        if (rows == null) {
            return false;
        }
        List<String> unfilled = new ArrayList<>(4);
        for (DynamicObject row : rows) {
            // A row counts as unfilled when it has a variable but no member JSON; rows without a
            // variable are ignored. Two unfilled variables A and B give the message text "A,B".
            if (row.get(VAR_NUMBER) != null && StringUtils.isEmpty(row.getString("variablejson"))) {
                unfilled.add(row.getString(VAR_NUMBER + ".number"));
            }
        }
        if (!unfilled.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadResFormat("变量%1未设置取值。", "BgTaskPackageEditPlugin_6", "epm-eb-formplugin", String.join(",", unfilled)));
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- variables

    /** 任务包下各子任务关联的模板（已保存的）。 */
    protected Set<Long> getAllSubTaskRelTemplates() {
        // A linked set removes templates shared by several sub-tasks while keeping the order in
        // which they were first found.
        Set<Long> templateIds = new LinkedHashSet<>(16);
        List<Long> subTaskIds = new ArrayList<>(16);
        for (DynamicObject task : taskDeployService.getSubTaskData(this.getModelId(), this.getCurTaskPackageId())) {
            subTaskIds.add(task.getLong("id"));
        }
        // Only the template ids, the keys of each inner map, are collected here.
        taskDeployService.getSubTaskRelTemplates(subTaskIds, this.getModelId())
                .values().forEach(templates -> templateIds.addAll(templates.keySet()));
        return templateIds;
    }

    /** 各模板的变量按维度合并去重：维度编码 - 变量编码。 */
    protected Map<String, List<String>> mergeTemplateVarInfo(Map<Long, Map<String, List<String>>> templateVarInfo) {
        // For each dimension, this takes the union of the variables across templates, in
        // first-seen order. A null outer map yields an empty result, and null inner maps are
        // skipped. For example, {t1: {P: [a]}, t2: {P: [a, b], E: [c]}} gives {P: [a, b], E: [c]}.
        Map<String, Set<String>> merged = new LinkedHashMap<>(8);
        if (templateVarInfo != null) {
            for (Map<String, List<String>> dimVars : templateVarInfo.values()) {
                if (dimVars == null) {
                    continue;
                }
                dimVars.forEach((dim, vars) -> merged.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).addAll(vars));
            }
        }
        Map<String, List<String>> result = new LinkedHashMap<>(merged.size());
        merged.forEach((dim, vars) -> result.put(dim, new ArrayList<>(vars)));
        return result;
    }

    /**
     * 按模板用到的变量更新变量分录与提示：删去不再用到的变量行，为新用到的变量补行（预算期间的年度变量合为 @BaseY），
     * 已有行的取值保留。varInfo 为 null 时由任务包下全部子任务的模板算出。
     */
    protected void updateVarTips(Map<String, List<String>> varInfo) {
        if (varInfo == null) {
            varInfo = mergeTemplateVarInfo(TemplateVarCommonUtil.getTemplateVarInfo(getAllSubTaskRelTemplates()));
        }
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        Map<String, Set<String>> needed = new LinkedHashMap<>(8);
        // Budget-period variables are folded into @BaseY, so for example a budget period using
        // [@LastY, @NextY] needs only {@BaseY}.
        varInfo.forEach((dim, vars) -> vars.forEach(var -> needed.computeIfAbsent(dim, k -> new LinkedHashSet<>(4)).add(foldVar(dim, var))));

        DynamicObjectCollection rows = this.getModel().getEntryEntity(VAR_ENTRY);
        List<Integer> delRows = new ArrayList<>(4);
        Set<String> exist = new LinkedHashSet<>(8);
        // A row is marked for deletion when it lacks a dimension or variable, or when its variable
        // is no longer needed. Rows that are kept are recorded as "dim_var" so that no duplicate
        // row is added for them.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String dim = row.getString(VAR_DIMENSION + ".number");
            String var = row.getString(VAR_NUMBER + ".number");
            if (dim == null || var == null || !needed.containsKey(dim) || !needed.get(dim).contains(var)) {
                delRows.add(i);
            } else {
                exist.add(dim + "_" + var);
            }
        }
        if (!delRows.isEmpty()) {
            // Rows are removed in one call with the indexes from the single scan above, before new
            // rows are appended.
            this.getModel().deleteEntryRows(VAR_ENTRY, delRows.stream().mapToInt(Integer::intValue).toArray());
        }
        Map<String, Long> varIds = getVariableIds(needed);
        StringBuilder tips = new StringBuilder();
        for (Map.Entry<String, Set<String>> entry : needed.entrySet()) {
            Dimension dimension = modelCache.getDimension(entry.getKey());
            // A dimension not found in the model cache adds no tip text and no rows.
            if (dimension == null) {
                continue;
            }
            // Entries are joined with "；", so two dimensions give a tip like "Name1：a,b；Name2：c".
            tips.append(tips.length() > 0 ? "；" : "").append(dimension.getName()).append("：").append(String.join(",", entry.getValue()));
            for (String var : entry.getValue()) {
                // Variables that already have a row are skipped, which keeps the members already
                // chosen. Variables with no eb_periodvariable record under that dimension are also
                // skipped, but they still appear in the tips.
                if (exist.contains(entry.getKey() + "_" + var) || varIds.get(entry.getKey() + "_" + var) == null) {
                    continue;
                }
                int row = this.getModel().createNewEntryRow(VAR_ENTRY);
                this.getModel().setValue(VAR_DIMENSION, dimension.getId(), row);
                this.getModel().setValue(VAR_NUMBER, varIds.get(entry.getKey() + "_" + var), row);
            }
        }
        this.getModel().setValue(VAR_TIPS, tips.toString());
        // The entry grid is refreshed after its rows were deleted and created.
        this.getView().updateView(VAR_ENTRY);
    }

    private String foldVar(String dim, String var) {
        // The test is on the prefix, and it applies to the budget-period dimension only. A
        // variable of the same name in another dimension is not folded.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)
                && (var.startsWith("@NextY") || var.startsWith(BASE_YEAR_VAR) || var.startsWith("@LastY"))) {
            return BASE_YEAR_VAR;
        }
        return var;
    }

    /** 维度编码_变量编码 - 变量（eb_periodvariable）id。 */
    private Map<String, Long> getVariableIds(Map<String, Set<String>> needed) {
        Map<String, Long> ids = new HashMap<>(16);
        Set<String> numbers = new LinkedHashSet<>(16);
        // The numbers from all dimensions are pooled into one query. The key built below includes
        // the dimension number, so the same variable number under two dimensions stays apart.
        needed.values().forEach(numbers::addAll);
        if (numbers.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and(new QFilter("number", "in", new ArrayList<>(numbers)));
        for (DynamicObject var : QueryServiceHelper.query("eb_periodvariable", "id,number,dimension.number", filter.toArray())) {
            ids.put(var.getString("dimension.number") + "_" + var.getString("number"), var.getLong("id"));
        }
        return ids;
    }

    private void loadVarEntry(Long taskPackageId) {
        // Ordering by fseq restores the order in which the rows were saved.
        List<Object[]> rows = DB.query(DBRoute.of("epm"),
                "select fdimension, fvariablenumber, fvariable, fvariablejsontext from t_eb_taskvariableset where fid = ? order by fseq",
                new Object[]{taskPackageId}, rs -> {
                    List<Object[]> list = new ArrayList<>(8);
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4)});
                    }
                    return list;
                });
        // Existing rows are cleared first, so a reload does not add duplicates.
        this.getModel().deleteEntryData(VAR_ENTRY);
        for (Object[] var : rows) {
            int row = this.getModel().createNewEntryRow(VAR_ENTRY);
            this.getModel().setValue(VAR_DIMENSION, var[0], row);
            this.getModel().setValue(VAR_NUMBER, var[1], row);
            this.getModel().setValue("variable", var[2], row);
            this.getModel().setValue("variablejson", var[3], row);
        }
    }

    // ---------------------------------------------------------------- member quotes

    /** 删除任务包的成员引用。 */
    protected void deleteDimQuote(String taskPackageId) {
        // All member quotes registered for this package under the task-list resource type are
        // removed.
        QuoteDelete.get().delete(MemberQuoteResourceEnum.TaskList.getType(), IDUtils.toLong(taskPackageId));
    }

    /** 登记任务包引用的业务模型与预算期间、版本、数据类型成员。 */
    protected void updateDimQuote(DynamicObject taskPackage) {
        Long modelId = IDUtils.toLong(taskPackage.getLong("model"));
        Long taskPackageId = taskPackage.getLong("id");
        Long bizModelId = taskPackage.getLong("bizmodel");
        IModelCacheHelper modelCache = this.getIModelCacheHelper();
        List<MemberQuoteDao> quotes = new ArrayList<>(4);
        // The business model is recorded only when the package has one, with 0 as its model-side
        // and dimension ids.
        if (IDUtils.isNotEmptyLong(bizModelId)) {
            quotes.add(new MemberQuoteDao(modelId, 0L, 0L, bizModelId, MemberTypeEnum.BUSINESS_MODEL,
                    MemberQuoteResourceEnum.TaskList, taskPackageId));
        }
        String[][] fields = {{"year", SysDimensionEnum.BudgetPeriod.getNumber()}, {"version", SysDimensionEnum.Version.getNumber()},
                {"datatype", SysDimensionEnum.DataType.getNumber()}};
        for (String[] field : fields) {
            // A member id of 0 means the field is empty. Such fields, and those whose dimension is
            // missing from the model cache, add no quote.
            long memberId = taskPackage.getLong(field[0] + ".id");
            Dimension dimension = modelCache.getDimension(field[1]);
            if (memberId != 0L && dimension != null) {
                quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), memberId,
                        MemberQuoteResourceEnum.TaskList, taskPackageId));
            }
        }
        // Nothing is saved when the package references neither a business model nor any member.
        if (!quotes.isEmpty()) {
            QuoteSave.get().save(quotes);
        }
    }
}
