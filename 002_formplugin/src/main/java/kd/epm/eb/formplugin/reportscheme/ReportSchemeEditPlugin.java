/*
 * Edits a report scheme that belongs to one model. The chosen business model and org view drive
 * two things: a tree of budget and declaration templates, and a range picker that fills an org
 * grid. Allocating crosses the ticked orgs with the ticked template leaves into two grids that
 * hold the same rows, one ordered by template and one by org, linked by shared row ids. The
 * variable grid is re-derived from the allocated templates' variables after each allocate or
 * unallocate. Saving validates, syncs report processes against the stored assignments, then
 * deletes and re-inserts the scheme, saves member quotes and reassigns rules on a pool thread.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.entity.TebScheme;
import kd.epm.eb.business.reportscheme.entity.TebTemplateAssignOrg;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Registers itself as the before-F7 listener for four lookup fields, so beforeF7Select can narrow
 * their lists to the current model, business model and chosen dimension.
 */
public class ReportSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final String TOOLBARAP = "toolbarap";
    private static final String SAVE = "btn_save";
    /**
     * Org grid filled by the range picker. Each row is an org plus its range, and allocate takes
     * the selected rows as the org side of the cross product.
     */
    private static final String ENTRY_ORG = "entryentity1";

    //已分配模板
    private static final String ENTRY_ALLOCATE_T = "entryentity";
    //已分配组织
    private static final String ENTRY_ALLOCATE_O = "entryentity2";

    private static final String TEMPLATECATALOG_TREE = "treeviewap";
    private static final String ADD_ORG = "org_add";
    private static final String DEL_ORG = "org_del";
    private static final String BIZRANGE = "bizrange";
    private static final String VIEWRANGE = "orgview";
    private static final String NUMBER = "number";
    /**
     * Page cache key for the Base64-serialized set of budget template ids collected while the
     * budget tree is built; it is cleared together with the tree.
     */
    private static final String TEMPLATECACHEIDS = "cacheTmpIds";
    /**
     * Depth bound passed to TreeNode.getTreeNode when the cached template tree is searched.
     */
    private static final int MAX_LEVEL = 20;
    private static final String MODEL = "model";

    private static final String ALLOCATE = "btn_allocate";
    private static final String UNALLOCATE = "btn_unallocate";

    private static final String SHOWWAY = "showway";
    /**
     * Value of the showway field that shows the template-ordered grid; any other value shows the
     * org-ordered one.
     */
    private static final String SHOW_BY_TEMPLATE = "1";

    //变量所填值
    private static final String ADD_VAR = "btn_add";
    private static final String DEL_VAR = "btn_del";
    private static final String ENTRY_VAR = "entryentity3";
    public static final String BD_DIMENSION = "dimension";
    public static final String BD_VARIABLE = "variablenumber";
    public static final String VARIABLE_VALUE = "variable";
    /**
     * Column holding the chosen member as JSON with id, name and number keys. The selectMember
     * callback writes it, and quotes, year checks and F7 preselection read it.
     */
    public static final String VARIABLE_JSON = "variablejson";

    /**
     * New-record path: it runs the same initialisation as a load, then defaults the apply scope to
     * "1".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setInitData();
        //默认应用到本体下全部组织
        getModel().setValue("applyscope", "1");
    }

    /**
     * Reads the model id handed in by the opener. Without it an error is shown and nothing is
     * built, and getModelId then falls back to the model field.
     */
    private void setInitData() {
        String model = (String) getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(model)) {
            getView().showErrorNotification(ResManager.loadKDString("体系为空。", "ReportSchemeEditPlugin_0", "epm-eb-formplugin"));
            return;
        }
        // The model id must be cached before refreshAllEntry, because the tree and record queries
        // call getModelId, which reads the page cache first.
        getPageCache().put(MODEL, model);
        getModel().setValue(MODEL, model);
        //默认为按模板展示
        getModel().setValue(SHOWWAY, "1");
        // Passing false keeps the variable grid and reloads stored assignments when the record
        // already has an id.
        refreshAllEntry(false);

        //默认展示第一个分录已分配模板
        setShowEntry(ENTRY_ALLOCATE_T);
    }

    /**
     * Load path for a stored scheme. Number, business model and org view are locked so saved
     * assignments keep the model and view they were made under, then setInitData rebuilds the
     * grids from the database.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setFieldDisabled();
        //默认应用到本体下全部组织
        setApplyScopeEnable();

        setInitData();
    }

    private void setFieldDisabled() {
        getView().setEnable(Boolean.FALSE, NUMBER, BIZRANGE, VIEWRANGE);
    }

    /**
     * Only one of the two allocation grids is visible at a time. Any key other than the
     * org-ordered grid shows the template-ordered one.
     */
    private void setShowEntry(String entryKey) {
        if (ENTRY_ALLOCATE_O.equals(entryKey)) {
            getView().setVisible(Boolean.FALSE, ENTRY_ALLOCATE_T);
            getView().setVisible(Boolean.TRUE, ENTRY_ALLOCATE_O);
        } else {
            getView().setVisible(Boolean.FALSE, ENTRY_ALLOCATE_O);
            getView().setVisible(Boolean.TRUE, ENTRY_ALLOCATE_T);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        // The variable value column is registered as a click target, so clicking it opens the
        // member picker through click.
        addClickListeners(ADD_ORG, DEL_ORG, ALLOCATE, UNALLOCATE, ADD_VAR, DEL_VAR,VARIABLE_VALUE);

        //业务模型字段注册监听
        BasedataEdit bizRange = this.getControl(BIZRANGE);
        bizRange.addBeforeF7SelectListener(this);

        //组织视图字段注册监听
        BasedataEdit viewRange = this.getControl(VIEWRANGE);
        viewRange.addBeforeF7SelectListener(this);

        //维度变量字段
        BasedataEdit dimension = this.getControl(BD_DIMENSION);
        dimension.addBeforeF7SelectListener(this);

        //变量编码字段
        BasedataEdit var = this.getControl(BD_VARIABLE);
        var.addBeforeF7SelectListener(this);

        //树查询相关监听
        this.addClickListeners("searchbefore", "searchnext");
        Search search = (Search) this.getView().getControl("searchap");
        // Search runs on the lowercased, trimmed text against the template tree; an empty or null
        // text only shows a tip.
        search.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache()
                        , new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "ReportSchemeEditPlugin_1", "epm-eb-formplugin"));
            }
        });
    }

    /**
     * Save runs its steps in a fixed order and stops at the first failure with a notification:
     * auto-number, number and name checks, variable row completeness, at least one allocated
     * template, template variable coverage, year variable validity, process sync, then the
     * delete-and-insert save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (SAVE.equals(key)) {
            //先检查
            Long id = (Long) getModel().getValue("id");
            String number = (String) this.getModel().getValue(NUMBER);
            // Only an unsaved record with no number gets one: "RptScheme-" followed by the current
            // epoch milliseconds. That value passes checkAllowNumStart because it holds only
            // letters, digits and a hyphen.
            if((id == null || id == 0) && StringUtils.isEmpty(number)){
                this.getModel().setValue(NUMBER,"RptScheme-"+System.currentTimeMillis());
            }

            if (!checkNumberAndName()){
                return;
            }
            if (checkEntityIsNull()) {
                this.getView().showTipNotification(ResManager.loadKDString("请将维度变量及变量值填写完整。", "ReportSchemeEditPlugin_2", "epm-eb-formplugin"));
                return;
            }

            List<Long> bgTemplateIds = new ArrayList<>(16);
            Set<Long> applyTempIds = new HashSet<>(16);
            // Template ids come from the template-ordered grid. The budget list can repeat an id
            // allocated to several orgs, while the declaration set cannot.
            selectTemplateId(bgTemplateIds,applyTempIds,ENTRY_ALLOCATE_T);
            if (isEmpty(bgTemplateIds) && isEmpty(applyTempIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("请将模板分配组织或所选模板已不存在。", "ReportSchemeEditPlugin_3", "epm-eb-formplugin"));
                return;
            }

            String errorMessage = checkEntityVariable(bgTemplateIds, applyTempIds);
            if (errorMessage != null && !StringUtils.isEmpty(errorMessage)) {
                this.getView().showErrorNotification(errorMessage);
                return;
            }

            // Only budget template ids are checked for year variables.
            Collection<String> checkInfo = checkYearVarValid(bgTemplateIds);
            if (checkInfo != null && !checkInfo.isEmpty()) {
                this.getView().showErrorNotification(checkInfo.toString());
                return;
            }

            // Process sync compares the grid with the assignments still stored, so it must run
            // before save deletes and rewrites them.
            unallocateRptProcess();
            save();
        }
    }
    /**
     * Rewrites the member quotes of this scheme. With no variable rows, every quote for the scheme
     * resource is deleted. Otherwise each row can yield a variable quote (business model 0) when
     * it has a variable id, and a member quote under the business model when its JSON carries an
     * id. The list is sent to the quote service only when it is non-empty.
     */
    private void addVarQuote(Long resourceId){
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_VAR);
        if(entryEntity==null || entryEntity.isEmpty()){
            // 全部删除
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.Scheme.getType(),
                            Collections.singletonList(resourceId)});
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        Long bizModelId = getBizRangeId();
        entryEntity.forEach(e->{
            Long dimId = e.getLong(BD_DIMENSION+".id");
            Long varId = e.getLong(BD_VARIABLE+".id");
            String varJson = e.getString(VARIABLE_JSON);
            Map<String,Object> memberInfoMap = SerializationUtils.fromJsonString(varJson,Map.class);
            // The stored member id is read as text and parsed back to a Long for the member quote.
            String memberId = memberInfoMap.get("id").toString();
            if(IDUtils.isNotNull(varId)){
                quotes.add(new MemberQuoteDao(getModelId(),0L,dimId,varId,MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.Scheme,resourceId));
            }
            if(kd.bos.util.StringUtils.isNotEmpty(memberId)){
                quotes.add(new MemberQuoteDao(getModelId(),bizModelId,dimId,Long.valueOf(memberId),MemberQuoteResourceEnum.Scheme,resourceId));
            }
        });
        if(quotes.size()>0){
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Builds dimension number -> ("varNumber!varName" -> member number) from every variable row
     * that has JSON. Example: a row with dimension D1, variable number V1, name N and member
     * number M gives {D1: {V1!N: M}}; a second D1 row adds to the same inner map.
     */
    private Collection<String> checkYearVarValid(List<Long> templateIds) {
        int maxRow = getModel().getEntryRowCount(ENTRY_VAR);
        Map<String, Map<String, String>> varValuesMap = new HashMap<>(16);

        for (int i = 0; i < maxRow; i++) {
            String dimensionNum = ((DynamicObject) getModel().getValue(BD_DIMENSION, i)).getString("number");
            DynamicObject varObj = (DynamicObject) getModel().getValue(BD_VARIABLE, i);
            String varNumber = varObj.getString("number");
            String varName = varObj.getString("name");
            Object varJsonValue = getModel().getValue(VARIABLE_JSON, i);
            String varJson = varJsonValue == null ? null : varJsonValue.toString();
            if (varJson != null) {
                Map<String, Object> valueMap = SerializationUtils.fromJsonString(varJson, Map.class);
                Map<String, String> varValues = varValuesMap.get(dimensionNum);
                if (varValues == null) {
                    varValues = new HashMap<>(16);
                }
                // The key joins variable number and name with "!" so the validator can report
                // both.
                varValues.put(varNumber + "!" + varName, valueMap.get("number").toString());
                varValuesMap.put(dimensionNum, varValues);
            }
        }
        return ReportVarUtil.checkYearVarValidBySchemeVarValus(getModelId(), templateIds, varValuesMap);
    }

    /**
     * Checks in this order: number format, number unique in the model, name present in the current
     * language, trimmed name unique in the model. The current id is passed to exist so an edited
     * scheme does not collide with itself. Each failure shows a tip and returns false.
     */
    private boolean checkNumberAndName() {
        Long id = (Long) getModel().getValue("id");
        String number = (String) this.getModel().getValue(NUMBER);
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        if (!checkAllowNumStart(number)){
            getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母或-，请修改后重试","ReportSchemeEditPlugin_22","epm-eb-formplugin"),5000);
            return false;
        }
        //检查重复编码
        boolean existRepeatNumber = ReportSchemeService.getInstance().exist(getModelId(), NUMBER, number, id);
        if (existRepeatNumber) {
            this.getView().showTipNotification(ResManager.loadKDString("体系中已存在该编码的方案，请修改后重试。", "ReportSchemeEditPlugin_23", "epm-eb-formplugin"));
            return false;
        }
        //名称
        //获取名称时，应该要处理多语言情况，取当前语言的版本
        if (StringUtils.isEmpty(name.toString())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前语言环境名称为空,请切换至对应语言后输入名称信息。", "ReportSchemeEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }
        boolean existRepeatName = ReportSchemeService.getInstance().exist(getModelId(), "name", name.toString().trim(), id);
        if (existRepeatName) {
            this.getView().showTipNotification(ResManager.loadKDString("体系中已存在该名称的方案，请修改后重试。", "ReportSchemeEditPlugin_5", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Returns null when the variable feature is off, which the caller's null check lets through.
     * Otherwise any non-empty message from TemplateVarUtil blocks save.
     */
    private String checkEntityVariable(List<Long> bgTempIds, Set<Long> applyTempIds) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return null;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_VAR);
        return TemplateVarUtil.checkVarInTemplate(ModelUtils.getBizModel(getModelId()), entries, bgTempIds, applyTempIds);
    }



    //获取预算模板和申报模板的id
    private void selectTemplateId(List<Long> bgTempIds, Set<Long> applyTempIds, String entryKey) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        String tempTypeKey;
        String tempIdKey;
        if (entryKey.equals(ENTRY_ALLOCATE_T)) {
            tempTypeKey = "templatetype1";
            tempIdKey = "templateid1";
        } else {
            tempTypeKey = "templatetype2";
            tempIdKey = "templateid2";
        }
        for (DynamicObject dynamicObject : entryEntity) {
            String tempType = dynamicObject.getString(tempTypeKey);
            Long tempId = dynamicObject.getLong(tempIdKey);
            if ("1".equals(tempType)) {
                applyTempIds.add(tempId);
            } else if ("0".equals(tempType)) {
                bgTempIds.add(tempId);
            }
        }
    }

    /**
     * Saving is delete-and-insert. An existing scheme first has its stored assignment records and
     * variables removed, then the whole form is written back as one TebScheme, so whatever the
     * grids hold becomes the full stored state.
     */
    private void save() {
        //直接删除,重新插入
        Long id = (Long) getModel().getValue("id");
        boolean isNew = false;
        if (id == null || id == 0) {
            id = GlobalIdUtil.genGlobalLongId();
            isNew = true;
        } else {
            ReportSchemeService.getInstance().deleteRecord(id);
            // 删除变量
            ReportSchemeService.getInstance().deleteVar(id);
        }
        TebScheme scheme = getScheme(id);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_VAR);
        // Variable rows are attached only when present; otherwise the scheme is saved without
        // variables, which deleteVar has already cleared.
        if (entryEntity != null && entryEntity.size() > 0) {
            scheme.setVar(entryEntity);
        }
        ReportSchemeService.getInstance().saveScheme(scheme,isNew);

        // Quotes use the final id, so for a new scheme they refer to the id generated above.
        addVarQuote(id);
        //重新分配模板关联的业务规则
        Long bizRangeId = scheme.getBizRangeId();
        // Rule reassignment covers every template in the new allocation records, deduplicated
        // across orgs.
        Set<Long> templateIds = scheme.getAllocateRecords().stream().map(TebTemplateAssignOrg::getTemplateId).collect(Collectors.toSet());
        // The trace id is captured on the request thread and set inside the pool task, so both log
        // under one trace.
        String traceId = RequestContext.getOrCreate().getTraceId();
        //异步执行
        EpmThreadPools.CommPools.execute(()->{
            RequestContext.getOrCreate().setTraceId(traceId);
        	RuleRelationService.getInstance().reassignRuleToTemplateIds(getModelId(),templateIds,bizRangeId);
        });
        // Writing the id back makes the next save take the update path instead of generating
        // another id.
        getModel().setValue("id", id);
        setFieldDisabled();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportSchemeEditPlugin_6", "epm-eb-formplugin"));
    }

    /**
     * Turns every row of the template-ordered grid into an assignment record. Records are numbered
     * by row order from 1 and stamped with the current user and time. An empty grid throws a
     * business exception that aborts save, and a row without id1 gets a fresh global id.
     */
    private List<TebTemplateAssignOrg> getTempAssignOrgRecord(Long schemeId) {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ALLOCATE_T);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板未分配组织。", "ReportSchemeEditPlugin_7", "epm-eb-formplugin"));
        }
        List<TebTemplateAssignOrg> list = new ArrayList<>(dynamicObjects.size());
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Date time = TimeServiceHelper.now();
        int seq = 1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id1");
            //补齐id
            if (id == null) {
                id = GlobalIdUtil.genGlobalLongId();
            }
            Long templateId = IDUtils.toLong(dynamicObject.get("templateid1"));
            Long orgId = dynamicObject.getLong("orgid2.id");
            String orgRange = dynamicObject.getString("orgrange2");
            //1为申报 0为预算
            String templateType = dynamicObject.getString("templatetype1");
            TebTemplateAssignOrg templateAssignOrg = null;
            // Budget and declaration records use different constructors that take the template id
            // in different argument positions.
            if (templateType.equals("0")) {
                templateAssignOrg = new TebTemplateAssignOrg(id, templateId, orgId, orgRange, userId, time, schemeId, seq, templateType);
            } else if(templateType.equals("1")){
                templateAssignOrg = new TebTemplateAssignOrg(id, orgId, orgRange, userId, time, schemeId, seq, templateId, templateType);
            }
            list.add(templateAssignOrg);
            seq++;
        }
        return list;
    }

    /**
     * Builds the scheme from the header fields and the allocation grid. Creator and modifier are
     * both the current user at the same moment, because save always re-inserts.
     */
    private TebScheme getScheme(Long id) {
        if (id == null) {
            throw new KDBizException(ResManager.loadKDString("方案不存在。", "ReportSchemeEditPlugin_8", "epm-eb-formplugin"));
        }
        RequestContext context = RequestContext.get();
        Long modelId = getModelId();
        Date now = TimeServiceHelper.now();
        TebScheme scheme = new TebScheme();
        scheme.setId(id);
        scheme.setNumber((String) this.getModel().getValue(NUMBER));
        scheme.setName(this.getModel().getValue("name").toString());
        scheme.setApplyscope(getModel().getValue("applyscope").toString());
        scheme.setBizRangeId(((DynamicObject)this.getModel().getValue(BIZRANGE)).getLong("id"));
        scheme.setStatus((Boolean) this.getModel().getValue("status"));
        Object description = this.getModel().getValue("description");
        scheme.setDescription(description == null ? "" : description.toString());

        scheme.setCreatorId(Long.parseLong(context.getUserId()));
        scheme.setCreateTime(now);
        scheme.setModifierId(Long.parseLong(context.getUserId()));
        scheme.setModifyTime(now);
        // The sequence is recomputed on every save as the model's current maximum plus one, e.g. a
        // maximum of 4 gives 5.
        int seq = getMaxSeq(modelId) + 1;
        scheme.setSeq(seq);
        scheme.setModelId(modelId);
        // This later call overrides the business model id set from the field above with the cached
        // value from getBizRangeId.
        scheme.setBizRangeId(getBizRangeId());
        scheme.setOrgViewId(getOrgViewRangeId());

        scheme.setAllocateRecords(getTempAssignOrgRecord(id));
        return scheme;
    }

    private int getMaxSeq(Long modelId) {
        return ReportSchemeService.getInstance().getMaxSeq(modelId);
    }


    /**
     * Routes clicks by control key; keys not listed fall through to the empty default.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case ADD_ORG:
                openOrgSelect();
                break;
            case DEL_ORG:
                deleteOrg();
                break;
            case ALLOCATE:
                allocate();
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE,TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE,TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            case UNALLOCATE:
                unallocate();
                break;
            case ADD_VAR:
                addVarRow();
                break;
            case DEL_VAR:
                delVarRow();
                break;
            case VARIABLE_VALUE:
                showMemberSelect();
                break;
            default:
                break;

        }
    }

    /**
     * Opens a multi-select member picker for the current row's dimension within the business
     * model, with disabled members hidden and close action "selectMember". Dimension and variable
     * must both be set, or a tip is shown and nothing opens. A variable of group type "2" limits
     * the list to level 2 members, and a stored member id is preselected.
     */
    private void showMemberSelect() {
        DynamicObject dimension = (DynamicObject) getModel().getValue(BD_DIMENSION);
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "ReportSchemeEditPlugin_9", "epm-eb-formplugin"));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        // The current row is implied, because getValue is called without a row index.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(), NewF7Utils.getDimension(dimension.getLong("id")), ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizRangeId());
        f7Param.setShowDisableVisible(false);
        DynamicObject variable = (DynamicObject) getModel().getValue(BD_VARIABLE);
        if (variable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变量编码。", "BizRuleVariablePlugin_4", "epm-eb-formplugin"));
            return;
        }
        String grouptype = variable.getString("grouptype");
        if ("2".equals(grouptype)) {
            f7Param.addCustomCommFilter(new QFilter("level", "=", 2));
        }
        String memberJson = (String) getModel().getValue(VARIABLE_JSON);
        if (StringUtils.isNotEmpty(memberJson)) {
            Map<String, Object> memberInfoMap = SerializationUtils.fromJsonString(memberJson, Map.class);
            if(memberInfoMap!=null){
                Long memberId = (Long)memberInfoMap.get("id");
                if(IDUtils.isNotNull(memberId)){
                    f7Param.setSelectId(memberId);
                }
            }
        }
        NewF7Utils.openF7(getView(),f7Param,closeCallBack);
    }

    /**
     * 变量所填分录+行
     */
    private void addVarRow() {
        long bizRangeId = getBizRangeId();
        if (bizRangeId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ReportSchemeEditPlugin_15", "epm-eb-formplugin"));
            return;
        }
        getModel().createNewEntryRow(ENTRY_VAR);
    }

    /**
     * 变量所填分录-行
     */
    private void delVarRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。", "ReportSchemeEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        getModel().deleteEntryRow(ENTRY_VAR, selectRows[0]);
        this.getView().updateView(ENTRY_VAR);
    }


    /**
     * Crosses each selected org row with each selected template leaf. A pair is skipped when its
     * org_template key already exists, when the org expands to no enabled members under its range
     * (counter k), or when it is a declaration template and a member org already holds ten
     * (counter j). Accepted pairs become maps, sorted by template number for one grid and kept in
     * selection order for the other, and then the variable grid is re-derived.
     */
    private void allocate() {
        TreeView treeView = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        //查看同一个组织是否已超过申报模板的限制
        Map<Long, Set<Long>> orgTemplateMap = getOrgTemplateMap();
        //去除目录和没有父节点的项
        selectedNodes.removeIf(e -> ((Boolean) e.get("isParent") || "".equals(e.get("parentid"))));
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ORG);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectedNodes == null || selectedNodes.size() == 0 || selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查是否已勾选模板和组织。", "ReportSchemeEditPlugin_11", "epm-eb-formplugin"));
            return;
        }
        //组织+模板组合是否在分配列表存在
        List<String> existKeys = getExistKeys();
        List<Map<String, String>> allocateLis_org = new ArrayList<>(16);
        // One id per possible pair is generated up front, e.g. 2 orgs by 3 templates gives 6. The
        // index i advances only for accepted pairs, so ids stay unique among them.
        int expectSize = selectRows.length * selectedNodes.size();
        long[] ids = GlobalIdUtil.genGlobalLongIds(expectSize);
        int i = 0;
        int j = 0;
        int k = 0;
        for (int selectRow : selectRows) {
            DynamicObject row = this.getModel().getEntryRowEntity(ENTRY_ORG, selectRow);
            DynamicObject org = row.getDynamicObject("orgid1");
            int range = row.getInt("orgrange1");
            for (Map<String, Object> selectedNode : selectedNodes) {
                Map<String, String> map = new HashMap<>(16);
                String orgId = org.getString("id");
                String number = org.getString(NUMBER);
                String templateId = (String) selectedNode.get("id");
                // Uses the same format as getExistKeys; the range is not part of the key.
                String key = orgId + "_" + templateId;
                //如果存在组织和模板对应组合，则不添加到分配列表
                if (existKeys.contains(key)) {
                    continue;
                }
                String templateType = getTemplateType(selectedNode);
                // Expands the org by its range to enabled members. An empty set means the org has
                // no enabled member under that range in the view.
                Set<Long> orgSet = getOrgs(number, range);
                //orgSet为0，说明应用范围内无该成员
                if(orgSet.size() == 0) {
                        k++;
                        continue;
                }
                //如果超过了申报模板的限制则不添加，前端提示
                if ("1".equals(templateType) && isOutOfLimit(orgSet,orgTemplateMap)) {
                    j++;
                    continue;
                }
                map.put("templatetype", templateType);
                map.put("orgId", orgId);
                map.put("orgNumber", org.getString(NUMBER));
                //应用范围(下同，后缀2表示已分配列表属性)
                map.put("range", String.valueOf(range));
                //模板名称
                String[] split = ((String) selectedNode.get("text")).split(" ");
                map.put("templateId", templateId);
                map.put("templateName", split[1]);
                map.put("templateNumber", split[0]);

                //分配表主键id，需提前生成
                map.put("id", String.valueOf(ids[i]));
                i++;
                allocateLis_org.add(map);
                //保存申报模板限制
                if ("1".equals(templateType)) {
                    // Counting the new declaration allocation here makes later pairs in the same
                    // click respect the limit.
                    addWillAllocateRecords(orgTemplateMap,orgSet,IDUtils.toLong(templateId));
                }
            }
        }
        // Pairs that were neither accepted nor counted by j or k were duplicates. Example: 6
        // expected, 4 accepted, 1 over the limit and 0 empty gives 5 < 6, so the duplicate tip
        // appears along with the limit tip.
        if (allocateLis_org.size() + j + k < expectSize) {
            this.getView().showTipNotification(ResManager.loadKDString("重复的模板与组织组合不会添加到已分配列表。", "ReportSchemeEditPlugin_12", "epm-eb-formplugin"));
        }
        if(j > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("同一个组织不能分配超过十个申报模板", "ReportSchemeEditPlugin_21", "epm-eb-formplugin"));
        }
        if(k > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何组织成员的记录不会添加到已分配列表。"
            , "ReportSchemeEditPlugin_27", "epm-eb-formplugin"));
        }
        if (allocateLis_org.size() == 0) {
            return;
        }

        //排序，方便后边赋值到已分配列表
        List<Map<String, String>> allocateLis_temp = new ArrayList<>(allocateLis_org);
        //模板-组织
        Collections.sort(allocateLis_temp, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                return o1.get("templateNumber").compareTo(o2.get("templateNumber"));
            }
        });

        //填充数据到已分配和待分配列表
        fillAllocateEntryData(allocateLis_temp, allocateLis_org);
        //更新变量提示信息
        updateVarTips();

        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "ReportSchemeEditPlugin_28", "epm-eb-formplugin"));
    }

    //更新变量提示信息：分配模板更新提示信息 直接在前端更新entryentity3
    private void updateVarTips(){
        IModelCacheHelper modelCache = getIModelCacheHelper();
        Map<String,Set<String>> variables = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_VAR);
        if (entryEntity!=null){
            for (DynamicObject dynamicObject : entryEntity) {
                Set<String> values = variables.get(dynamicObject.getString("dimension.number"));
                if (values == null){
                    values = new HashSet<>();
                    values.add(dynamicObject.getString("variablenumber.number"));
                    variables.put(dynamicObject.getString("dimension.number"),values);
                }else{
                    values.add(dynamicObject.getString("variablenumber.number"));
                }
            }
        }
        List<Long> bgTemplateIds = new ArrayList<>(16);
        Set<Long> applyTempIds = new HashSet<>(16);
        selectTemplateId(bgTemplateIds, applyTempIds, ENTRY_ALLOCATE_O);
        Map<String, List<String>> temVariables = getTemplateVariable(bgTemplateIds, applyTempIds);
        // checkVarAndRetErrMessage returns null when variables are switched off, and the variable
        // rows are then left as they are. The method is only useful while isNeedVar is on.
        Map<String, Set<String>> noFillValueVariables = checkVarAndRetErrMessage(variables, temVariables);
        if (noFillValueVariables == null) {
            return;
        }
        createNoFillValueVarRows(modelCache, noFillValueVariables,temVariables);
        this.getView().updateView(ENTRY_VAR);
    }

    //补充新增行：维度变量-变量编码
    private void createNoFillValueVarRows(IModelCacheHelper modelCache,Map<String,Set<String>> noFillValueVariables,Map<String, List<String>> variables){
       //计算变量编码
        Set<String> varNumbers = new HashSet<>(16);
        noFillValueVariables.forEach((key, value) -> varNumbers.addAll(value));
        Map<String, Long> variablesId = getVariablesId(varNumbers, getModelId());
        List<Integer> needDelRows = new ArrayList<>(10);
        // key是纬度编码_变量编码
        Set<String> existVars = new HashSet<>(16);
        /**
         * 首先删除不在已分配模板中的行（因为可能删掉已分配模板）
         * 删除后，直接创建行
         */
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_VAR);
        if (CollectionUtils.isNotEmpty(entries)){
            for (DynamicObject entry : entries) {
                if (entry.get(BD_DIMENSION) == null || entry.get(BD_VARIABLE) == null){
                    // seq is 1-based, so seq - 1 is the row index the delete call expects.
                    needDelRows.add(entry.getInt("seq")-1);
                    continue;
                }
                String dimNumber = entry.getString("dimension.number");
                String varNumber = entry.getString("variablenumber.number");
                existVars.add(dimNumber+"_"+varNumber);
                List<String> temVarNumbers = variables.get(dimNumber);
                if (temVarNumbers == null){
                    needDelRows.add(entry.getInt("seq")-1);
                    continue;
                }

                List<String> multiVar = temVarNumbers.stream().filter(x -> checkMultiVar(dimNumber, x)).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(multiVar) && ! new HashSet<>(variables.get(dimNumber)).contains(varNumber)){
                    needDelRows.add(entry.getInt("seq")-1);
                    continue;
                }
                // Example: templates list only @NextY for BudgetPeriod; a @BaseY row stays, while
                // a @LastY row is deleted.
                if (CollectionUtils.isNotEmpty(multiVar) && ! new HashSet<>(variables.get(dimNumber)).contains(varNumber) && !"@BaseY".equals(varNumber)){
                    needDelRows.add(entry.getInt("seq")-1);
                }
            }
        }
        if (needDelRows.size()>0){
            int[] rows = needDelRows.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows(ENTRY_VAR,rows);
        }

        // The grid is redrawn after the deletions and before new rows are created.
        this.getView().updateView(ENTRY_VAR);
        /** 去掉已存在行后创建新行 */
        for (Map.Entry<String, Set<String>> entry : noFillValueVariables.entrySet()){
            String dimNumber = entry.getKey();
            // 然后判断有问题(不存在)的变量
            Dimension dimension = modelCache.getDimension(dimNumber);
            // 如果编码都不存在
            if (dimension == null){
                // Dimension numbers the model cache does not know get no row.
                continue;
            }
            for (String varNumber : entry.getValue()){
                // 如果是预算期间 (自动取@BaseY)
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) &&
                        (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY") )){
                    // Period variables with these prefixes all collapse to one @BaseY row.
                    varNumber = "@BaseY";
                }
                if (existVars.contains(dimNumber+"_"+varNumber)){
                    continue;
                }
                int newEntryRow = this.getModel().createNewEntryRow(ENTRY_VAR);
                this.getModel().setValue(BD_DIMENSION,dimension.getId(),newEntryRow);
                // The id is looked up by "dimNumber_varNumber". When no variable with that number
                // exists, the variable cell is left empty.
                this.getModel().setValue(BD_VARIABLE,variablesId.get(dimNumber+"_"+varNumber),newEntryRow);
            }
        }
        this.getView().updateView(ENTRY_VAR);
    }

    /**
     * 目前预算期间是一个多变量维度，且为分组变量
     * @param dimNumber
     * @param varNumber
     * @return
     */
    private  Boolean checkMultiVar(String dimNumber, String varNumber){
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
                (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY") );
    }

    public Map<String, Long> getVariablesId(Set<String> varNumbers, Long modelId) {
        Map<String, Long> variableIdMap = new HashMap<>(16);
        QFilter qFilter = new QFilter(MODEL, "=", modelId);
        Set<String> queryNumbers = varNumbers.stream().map(varNumber -> {
            if (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY")) {
                return "@BaseY";
            }
            return varNumber;
        }).collect(Collectors.toSet());
        qFilter.and("number", "in", queryNumbers);
        try (DataSet ds = QueryServiceHelper.queryDataSet("getVariablesId", "eb_periodvariable", "id,number,dimension.number",
                qFilter.toArray(), "dimension")) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                variableIdMap.put(row.getString("dimension.number") + "_" + row.getString("number"), row.getLong("id"));
            }
        }
        return variableIdMap;
    }

    // 获取模板中使用的变量，按维度编码归集
    public Map<String, List<String>> getTemplateVariable(List<Long> bgTemplateIds, Set<Long> applyTempIds) {
        Map<String, List<String>> variables = new HashMap<>(16);
        // 预算模板的变量和维度
        Map<Long, Map<String, List<String>>> variablesInDataset = TemplateVarCommonUtil.getVarDimFromTemplateIds(bgTemplateIds);
        // 申报模板的变量和维度
        Map<Long, Map<String, Set<String>>> applyVariablesInDataset = TemplateVarCommonUtil.getVarDimByApplyTempIds(applyTempIds);
        if (variablesInDataset != null || applyVariablesInDataset != null) {
            variablesInDataset = TemplateVarUtil.mergeVarInfo(variablesInDataset, applyVariablesInDataset);
            // 对应key，数据集里的可用结果并集
            TemplateVarUtil.mergeVariables(variablesInDataset, variables);
        }
        return variables;
    }

    public Map<String, Set<String>> checkVarAndRetErrMessage(Map<String, Set<String>> taskListVariable,
                                                             Map<String, List<String>> taskVariable) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return null;
        }

        // 返回尚未填写的变量
        Map<String, Set<String>> needFillValueVariable = new HashMap<>(16);
        // 如果为空，直接返回
        if (taskVariable == null || taskVariable.size() == 0) {
            return needFillValueVariable;
        }
        for (Map.Entry<String, List<String>> variable : taskVariable.entrySet()) {
            String dimension = variable.getKey();
            Set<String> tmp = new HashSet<>(variable.getValue().size());
            Set<String> taskVarList = taskListVariable.get(dimension);
            for (String varNumber : variable.getValue()) {
                // 如果是预算期间  @NextY @BaseY @LastY 统一取@BaseY
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension) &&
                        (varNumber.startsWith("@NextY") || varNumber.startsWith("@BaseY") || varNumber.startsWith("@LastY"))) {
                    if (taskVarList != null && taskVarList.contains("@BaseY")) {
                        continue;
                    } else {
                        tmp.add("@BaseY");
                        continue;
                    }
                }
                if (taskVarList != null && taskVarList.contains(varNumber)) {
                    continue;
                }

                tmp.add(varNumber);
            }
            if (!tmp.isEmpty()) {
                needFillValueVariable.put(dimension, tmp);
            }
        }

        return needFillValueVariable;
    }

    /**
     * Builds "orgId_templateId" for every allocated row. The range is left out, so the same org
     * and template under another range counts as already allocated.
     */
    private List<String> getExistKeys() {
        List<String> list = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ALLOCATE_T);
        if (entryEntity != null && entryEntity.size() > 0) {
            for (DynamicObject dynamicObject : entryEntity) {
                StringBuilder sb = new StringBuilder();
                sb.append(dynamicObject.getString("orgid2.id")).append("_").append(dynamicObject.get("templateid1"));
                list.add(sb.toString());
            }
        }
        return list;
    }

    //使所有entry填充数据
    //需要对allocateList_org按存储顺序进行排序
    private void fillAllocateEntryData(List<Map<String, String>> allocateLis_temp, List<Map<String, String>> allocateLis_org) {
        int size = allocateLis_temp.size();
        Map<Long, DynamicObject> templates = ReportSchemeService.getInstance().getTemplateByID(getModelId());
        getModel().beginInit();
        // Both lists are the same size, so both grids get size new rows.
        int[] templateIndex = getModel().batchCreateNewEntryRow(ENTRY_ALLOCATE_T, size);
        for (int i = 0; i < allocateLis_temp.size(); i++) {
            int index = templateIndex[i];
            Map<String, String> map = allocateLis_temp.get(i);
            String templateType = map.get("templatetype");
            // An empty type is treated as budget ("0").
            if (StringUtils.isEmpty(templateType)) {
                //预算模板
                templateType = "0";
            }
            Long templateId = IDUtils.toLong(map.get("templateId"));
            DynamicObject dynamicObject = templates.get(templateId);
            if (dynamicObject != null) {
                //模板不存在的情况
                getModel().setValue("templatenumber1", dynamicObject.getString(NUMBER), index);
                getModel().setValue("templatename1", dynamicObject.getString("name"), index);
            }
            getModel().setValue("templateid1", templateId, index);
            getModel().setValue("templatetype1", templateType, index);
            getModel().setValue("orgid2", map.get("orgId"), index);
            getModel().setValue("orgrange2", map.get("range"), index);
            getModel().setValue( "id1", map.get("id"), index);
        }
        int[] orgIndex = getModel().batchCreateNewEntryRow(ENTRY_ALLOCATE_O, size);
        for (int i = 0; i < allocateLis_org.size(); i++) {
            int index = orgIndex[i];
            Map<String, String> map = allocateLis_org.get(i);
            String templateType = map.get("templatetype");
            if (StringUtils.isEmpty(templateType)) {
                //预算模板
                templateType = "0";
            }
            Long templateId = IDUtils.toLong(map.get("templateId"));
            getModel().setValue("orgid3", map.get("orgId"), index);
            getModel().setValue("orgrange3", map.get("range"), index);
            //模板不存在的情况
            DynamicObject dynamicObject = templates.get(templateId);
            if (dynamicObject != null) {
                getModel().setValue("templatenumber2", dynamicObject.getString(NUMBER), index);
                getModel().setValue("templatename2", templates.get(templateId).getString("name"), index);
            }
            getModel().setValue("templateid2", map.get("templateId"), index);
            getModel().setValue( "templatetype2", templateType, index);
            getModel().setValue("id2", map.get("id"), index);
        }
        getModel().endInit();
        String showWay = getShowWay();

        if(SHOW_BY_TEMPLATE.equals(showWay)){
            getView().updateView(ENTRY_ALLOCATE_T);
            getPageCache().put("hasUpdateViewTemplate", "true");
            getPageCache().remove("hasUpdateViewOrg");
        }else{
            getView().updateView(ENTRY_ALLOCATE_O);
            getPageCache().put("hasUpdateViewOrg", "true");
            getPageCache().remove("hasUpdateViewTemplate");
        }
    }

    /**
     * Removes the selected allocations from both grids. Rows come from the grid being shown, and
     * their ids locate the matching rows in the other grid. Budget rows are checked for report
     * processes with approval bills, and declaration rows for declaration forms already generated;
     * if either is found, nothing is removed. Budget triples use org id and an int range,
     * declaration triples use org number and the range text, matching the keys each check compares
     * against.
     */
    private void unallocate() {
        String showWay = getShowWay();
        List<String> ids_temp = new ArrayList<>(16);
        List<String> ids_org = new ArrayList<>(16);
        //预算模板：模板-组织id-应用范围
        List<Triple<Long, Long, Integer>> needUnAllocate = new ArrayList<>(10);
        //申报模板：模板-组织编码-应用范围
        List<Triple<Long, String, String>> aplist = new ArrayList<>(10);

        if(SHOW_BY_TEMPLATE.equals(showWay)){
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ALLOCATE_T);
            int[] rows_temp = entryGrid.getSelectRows();
            int[] rows_org = new int[rows_temp.length];
            if (rows_temp.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的数据。", "ReportSchemeEditPlugin_13", "epm-eb-formplugin"));
                return;
            }
            for (int j : rows_temp) {
                String id = (String) this.getModel().getValue("id1", j);
                ids_temp.add(id);
                Long templateId = IDUtils.toLong(this.getModel().getValue("templateid1", j));
                String orgnumber = ((DynamicObject) this.getModel().getValue("orgid2", j)).getString(NUMBER);
                Long orgId = ((DynamicObject) this.getModel().getValue("orgid2", j)).getLong("id");
                String rangeStr = (String) this.getModel().getValue("orgrange2", j);
                MutableTriple triple = MutableTriple.of(templateId, orgId, Integer.parseInt(rangeStr));
                MutableTriple numberTriple = MutableTriple.of(templateId, orgnumber, rangeStr);
                String templateType = (String) this.getModel().getValue("templatetype1", j);
                //预算模板
                if ("0".equals(templateType)) {
                    needUnAllocate.add(triple);
                }
                //申报模板
                else if ("1".equals(templateType)) {
                    aplist.add(numberTriple);
                }
            }

            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ALLOCATE_O);
            int index = 0;
            // Rows of the other grid are matched by shared id, in that grid's own order.
            for (int i = 0; i < entryEntity.size(); i++) {
                String id = entryEntity.get(i).getString("id2");
                if (ids_temp.contains(id)) {
                    rows_org[index] = i;
                    index++;
                }
            }
            if(checkReportStatus(needUnAllocate)){
                this.getView().showTipNotification(ResManager.loadKDString("选中的模板含有已生成报表记录模板。", "ReportSchemeEditPlugin_17", "epm-eb-formplugin"));
                return;
            }

            if(checkApReportStatus(aplist)){
                this.getView().showTipNotification(ResManager.loadKDString("选中的模板已生成申报单。", "ReportSchemeEditPlugin_20", "epm-eb-formplugin"));
                return;
            }

            this.getModel().deleteEntryRows(ENTRY_ALLOCATE_T, rows_temp);
            this.getModel().deleteEntryRows(ENTRY_ALLOCATE_O, rows_org);
        }else{
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ALLOCATE_O);
            int[] rows_org = entryGrid.getSelectRows();
            int[] rows_temp = new int[rows_org.length];
            if (rows_org.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配的数据。", "ReportSchemeEditPlugin_13", "epm-eb-formplugin"));
                return;
            }

            for (int i = 0; i < rows_org.length; i++) {
                String id = (String) this.getModel().getValue("id2", rows_org[i]);
                ids_org.add(id);
                String templateObj = (String) this.getModel().getValue("templateid2", rows_org[i]);
                // A row without a template id aborts the whole unallocate with a refresh tip.
                if(templateObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString("模板已更新，请刷新页面后重新操作。", "ReportSchemeEditPlugin_19", "epm-eb-formplugin"));
                    return;
                }
                Long templateId = IDUtils.toLong(this.getModel().getValue("templateid2", rows_org[i]));
                String orgnumber = ((DynamicObject) this.getModel().getValue("orgid3", rows_org[i])).getString(NUMBER);
                Long orgId = ((DynamicObject) this.getModel().getValue("orgid3", rows_org[i])).getLong("id");
                String rangeStr = (String) this.getModel().getValue("orgrange3", rows_org[i]);
                MutableTriple triple = MutableTriple.of(templateId, orgId, Integer.parseInt(rangeStr));
                MutableTriple numberTriple = MutableTriple.of(templateId, orgnumber, rangeStr);
                String templateType = (String) this.getModel().getValue("templatetype2", rows_org[i]);
                //预算模板
                if ("0".equals(templateType)) {
                    needUnAllocate.add(triple);
                }
                //申报模板
                else if ("1".equals(templateType)) {
                    aplist.add(numberTriple);
                }
            }

            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ALLOCATE_T);
            int index = 0;
            for (int i = 0; i < entryEntity.size(); i++) {
                String id = entryEntity.get(i).getString("id1");
                if (ids_org.contains(id)) {
                    rows_temp[index] = i;
                    index++;
                }
            }
            if(checkReportStatus(needUnAllocate)){
                this.getView().showTipNotification(ResManager.loadKDString("选中的模板含有已生成报表记录模板。", "ReportSchemeEditPlugin_17", "epm-eb-formplugin"));
                return;
            }
            if(checkApReportStatus(aplist)){
                this.getView().showTipNotification(ResManager.loadKDString("选中的模板已生成申报单。", "ReportSchemeEditPlugin_20", "epm-eb-formplugin"));
                return;
            }
            this.getModel().deleteEntryRows(ENTRY_ALLOCATE_T, rows_temp);
            this.getModel().deleteEntryRows(ENTRY_ALLOCATE_O, rows_org);
        }
        getModel().getEntryEntity(ENTRY_ALLOCATE_T);

        // Removing templates can leave variable rows that are no longer needed, so the variable
        // grid is re-derived.
        updateVarTips();
    }

    /**
     * Returns false for an unsaved scheme or one with no assign records. Otherwise it forms one
     * request per year/data type/version of the assign records, each listing every selected budget
     * pair, and asks whether any of them has an approval bill.
     */
    private boolean checkReportStatus(List<Triple<Long, Long, Integer>> needUnAllocate){
        Long id = (Long)getModel().getValue("id");
        if (IDUtils.isEmptyLong(id)){
            return false;
        }
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return false;
        }
        List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            pdvTripleList.add(MutableTriple.of(dynamicObject.getLong("year"), dynamicObject.getLong("datatype"),
                    dynamicObject.getLong("version")));
        }

        List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(pdvTripleList, needUnAllocate);

        return ReportProcessAggService.getInstance().checkRequestHasApproveBill(deleteRptProcessRequest, getModelId());
    }

    /**
     * The chosen view wins; without one, the business model's view for the Entity dimension is
     * used.
     */
    private Long getOrgViewId(){
        DynamicObject value = (DynamicObject)getModel().getValue(VIEWRANGE);
        if (value != null) {
            return value.getLong("id");
        }
        return BusinessModelServiceHelper.getInstance().getViewId(getBizRangeId(), SysDimensionEnum.Entity.getNumber(), getModelId());
    }

    /**
     * 保存前同步报表流程：
     * 删除已移除的分配记录对应的流程，为新增的分配记录创建流程
     */
    private void unallocateRptProcess() {
        // Keys are "templateId_orgId_range" on both sides. Stored keys missing from the grid go to
        // deletion, and grid keys missing from storage go to creation, each for every year/data
        // type/version in the assign records. Example: stored {A_1_0, B_1_0} and grid {A_1_0,
        // C_2_1} delete B and create C. Unsaved schemes and schemes with no assign records are not
        // synced.
        Long id = (Long) getModel().getValue("id");
        if(id == null || id == 0){
            //此处为新增未保存的情况
            return;
        }
        DynamicObjectCollection schemeAssignRecords = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if (schemeAssignRecords == null || schemeAssignRecords.size() == 0) {
            return;
        }

        //current,现在已分配
        Map<String, Triple<String,String,String>> current = new HashMap<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ALLOCATE_T);
        for(DynamicObject dynamicObject : entryEntity){
            String templateId = dynamicObject.getString("templateid1");
            String orgId = dynamicObject.getDynamicObject("orgid2").getString("id");
            String range = dynamicObject.getString("orgrange2");
            StringBuilder sb = new StringBuilder();
            MutableTriple triple = MutableTriple.of(templateId,orgId,range);
            sb.append(templateId).append("_").append(orgId).append("_").append(range);
            current.put(sb.toString(),triple);
        }
        //needunallocate, 需要删除的分配数据（模板-组织编码-范围）
        List<Triple<Long, String,String>> needUnAllocate = new ArrayList<>(10);
        //needUnAllocateRecords, 需要删除的分配数据（模板-组织id-范围）
        List<Triple<Long, Long,Integer>> needUnAllocateRecords = new ArrayList<>(10);
        //newAllocateRecords, 需要新增的分配数据
        List<Triple<Long, Long,Integer>> newAllocateRecords = new ArrayList<>(10);
        //数据库中已保存的分配记录
        DynamicObjectCollection existObj = ReportSchemeService.getInstance().queryRecordBySchemeId(id);
        Set<String> fromDBRecordSet = new HashSet<>(16);

        //step1:从数据库已存在数据中，按current分类为不存在于current和存在于current
        for (DynamicObject dynamicObject : existObj) {
            StringBuilder sb = new StringBuilder();
            sb.append(dynamicObject.getString("template"))
                    .append("_").append(dynamicObject.getString("org"))
                    .append("_").append(dynamicObject.getString("orgrange"));
            fromDBRecordSet.add(sb.toString());
            //不存在于current中，需要删除
            if(!current.containsKey(sb.toString())){
                // The number-based list only decides whether a delete is needed; the id-based list
                // is what the delete requests carry.
                MutableTriple<Long,String,String> triple = MutableTriple.of(dynamicObject.getLong("template"),dynamicObject.getString("org.number"),dynamicObject.getString("orgrange"));
                needUnAllocateRecords.add(MutableTriple.of(dynamicObject.getLong("template"), dynamicObject.getLong("org.id"), Integer.parseInt(dynamicObject.getString("orgrange"))));
                needUnAllocate.add(triple);
            }
        }

        //step2:找出需要增加的（current中存在，数据库中不存在的）
        for(Map.Entry<String,Triple<String,String,String>> entry : current.entrySet()){
            String key = entry.getKey();
            Triple<String,String,String> value = entry.getValue();
            if(!fromDBRecordSet.contains(key)){
                newAllocateRecords.add(MutableTriple.of(Long.parseLong(value.getLeft()), Long.parseLong(value.getMiddle()), Integer.parseInt(value.getRight())));
            }
        }

        //期间-数据类型-版本
        List<Triple<Long, Long, Long>> pdvTripleList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : schemeAssignRecords) {
            pdvTripleList.add(MutableTriple.of(dynamicObject.getLong("year"), dynamicObject.getLong("datatype"),
                    dynamicObject.getLong("version")));
        }
        //needUnAllocate 不为0，说明需要删除
        if (needUnAllocate.size() != 0) {
            deleteReportProcess(pdvTripleList, needUnAllocateRecords);
        }

        //newAllocateRecords不为0，说明需要增加
        if (newAllocateRecords.size() != 0) {
            createReportProcess(pdvTripleList, newAllocateRecords);
        }
    }

    /**
     * Creation uses the same request builder as deletion; only the service call differs.
     */
    private void createReportProcess(List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> newAllocateRecords) {
        List<BaseRptProcessRequest> deleteRptProcessRequests = createDeleteRptProcessRequest(pdvTripleList, newAllocateRecords);
        ReportProcessAggService.getInstance().saveReportProcess(deleteRptProcessRequests, getModelId());
    }

    private void deleteReportProcess(List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> needUnAllocate) {
        Long modelId = getModelId();
        List<BaseRptProcessRequest> deleteRptProcessRequests = createDeleteRptProcessRequest(pdvTripleList, needUnAllocate);
        ReportProcessAggService.getInstance().deleteReportProcess(deleteRptProcessRequests, modelId);
    }

    //创建报表流程请求
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(List<Triple<Long, Long, Long>> pdvTripleList, List<Triple<Long, Long, Integer>> needUnAllocate) {
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(pdvTripleList)
                ||org.apache.commons.collections.CollectionUtils.isEmpty(needUnAllocate)) {
            return result;
        }
        Long viewId = getOrgViewId();
        Long modelId = getModelId();
        List<BaseRptProcessRequest> deleteRptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();
            List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
            for (Triple<Long, Long, Integer> triple : needUnAllocate) {
                Long templateId = triple.getLeft();
                Long entityId = triple.getMiddle();
                Integer entityRange = triple.getRight();
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId, entityRange);
                templateEntityDtos.add(templateEntityDto);
            }
            BaseRptProcessRequest deleteRptProcessRequest = new BaseRptProcessRequest(modelId, viewId,
                    periodId, dataTypeId, versionId, templateEntityDtos);
            deleteRptProcessRequests.add(deleteRptProcessRequest);
        }
        return deleteRptProcessRequests;
    }

    private String getShowWay() {
        return (String) getModel().getValue(SHOWWAY);
    }

    /**
     * Deletes every selected org row; allocations already made from those rows stay.
     */
    private void deleteOrg() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ORG);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "ReportSchemeEditPlugin_14", "epm-eb-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows(ENTRY_ORG, selectRows);
        this.getView().updateView(ENTRY_ORG);
    }

    /**
     * Handles three close actions: org picker results refill the org grid, member picker results
     * fill value and JSON, and variable picker results fill variable cells.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        //组织选择返回值
        if ("orgSelect".equals(key)) {
            fillDataToOrgEntry(e);
        } else if ("selectMember".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
            // Members go into consecutive rows starting at the first selected row. Filling stops
            // at the first row whose dimension is missing or differs from the starting row's.
            int row = entryGrid.getSelectRows()[0];
            long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
            ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) e.getReturnData();
            if (memberInfo == null) {
                return;
            }
            for (ListSelectedRow memberDetails : memberInfo) {
                DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, row);
                if (dim == null || dim.getLong("id") != dimId) {
                    return;
                }
                Map<String, Object> memberInfoMap = new HashMap<>(16);
                memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
                memberInfoMap.put("name", memberDetails.getName());
                memberInfoMap.put(NUMBER, memberDetails.getNumber());
                String groupType = ((DynamicObject) this.getModel().getValue(BD_VARIABLE, row)).getString("grouptype");
                // For a group type "2" variable, members not at level 2 are skipped and the target
                // row does not advance.
                if ("2".equals(groupType) && !"2".equals(memberDetails.getDataMap().get("level").toString())) {
                    continue;
                }
                getModel().setValue(VARIABLE_VALUE, memberDetails.getName(), row);
                String memberJson = SerializationUtils.toJsonString(memberInfoMap);
                // The row advances only after a member is written, e.g. starting at row 3 with two
                // members fills rows 3 and 4.
                getModel().setValue(VARIABLE_JSON, memberJson, row++);
            }
        } else if ("variableSelect".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
            int row = entryGrid.getSelectRows()[0];
            long dimId = ((DynamicObject) this.getModel().getValue(BD_DIMENSION, row)).getLong("id");
            // The row count is taken before the loop, so any index at or past it creates a new
            // row, which is appended at that index.
            int maxRow = getModel().getEntryRowCount(ENTRY_VAR);
            ListSelectedRowCollection varInfo = (ListSelectedRowCollection) e.getReturnData();
            if (varInfo == null) {
                return;
            }
            // The dimension change handler in propertyChanged clears the variable, value and JSON
            // of a row. So the selected row's value and JSON are saved here and written back after
            // the loop, along with the first chosen variable.
            Object firstVar = null;
            Object memberName = getModel().getValue(VARIABLE_VALUE, row);
            Object memberJson = getModel().getValue(VARIABLE_JSON, row);
            int index = row;
            for (ListSelectedRow detail : varInfo) {
                if (index >= maxRow) {
                    getModel().createNewEntryRow(ENTRY_VAR);
                } else {
                    DynamicObject dim = (DynamicObject) this.getModel().getValue(BD_DIMENSION, index);
                    if (dim != null && dim.getLong("id") != dimId) {
                        // Filling stops at a later row that is bound to another dimension.
                        break;
                    }
                }
                getModel().setValue(BD_DIMENSION, dimId, index);
                if (firstVar == null) {
                    firstVar = detail.getPrimaryKeyValue();
                }
                getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
            }
            getModel().setValue(BD_VARIABLE, firstVar, row);
            getModel().setValue(VARIABLE_VALUE, memberName, row);
            getModel().setValue(VARIABLE_JSON, memberJson, row);
        }
    }


    /**
     * Replaces the org grid with the picker result. Property-type entries expand to the members
     * with that property value that exist in the chosen view; other entries use their member id.
     * Each org is stored as "memberId_scope" in an insertion-ordered set, so a repeat of the same
     * member and scope adds one row, and i counts the distinct entries. The new rows are selected
     * afterwards so allocate can use them at once.
     */
    private void fillDataToOrgEntry(ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() <= 0) {
            return;
        }

        // Existing org rows are cleared before the result is checked, so an empty expansion leaves
        // the grid empty.
        getModel().deleteEntryData(ENTRY_ORG);
        getModel().beginInit();

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<String> valueSet = new LinkedHashSet<>(16);
        int i = 0;
        for (DynamicObject returnDatum : returnData) {
            String scope = returnDatum.getString("scope");
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                //		返回的是propertyrelationid
                long relationId = returnDatum.getLong("mid");
                List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);
                if (org.apache.commons.collections.CollectionUtils.isNotEmpty(members)) {
                    DynamicObject value = (DynamicObject) getModel().getValue(VIEWRANGE);
                    for (Member member : members) {
                        // Members are checked against the view in the orgview field; ones absent
                        // from it are skipped.
                        Member dimensionMember = dimension.getMember(value.getLong("id"), member.getNumber());
                        if (dimensionMember == null) {
                            continue;
                        }
                        boolean add = valueSet.add(member.getId() + "_" + scope);
                        if (add) {
                            i++;
                        }
                    }
                }
            } else {
                boolean add = valueSet.add(returnDatum.getString("memberid") + "_" + scope);
                if (add) {
                    i++;
                }
            }
        }

        if (i == 0) {
            return;
        }
        int[] rowIndex = getModel().batchCreateNewEntryRow(ENTRY_ORG, i);
        int j = 0;
        for (String s : valueSet) {
            // Index 0 is the member id and index 1 is the range scope.
            String[] split = s.split("_");
            getModel().setValue("orgid1", split[0], rowIndex[j]);
            getModel().setValue("orgrange1", split[1], rowIndex[j]);
            j++;
        }
        getModel().endInit();
        getView().updateView(ENTRY_ORG);
        ((EntryGrid) getControl(ENTRY_ORG)).selectRows(rowIndex, 0);
    }

    /**
     * Opens the Entity range picker for the chosen business model and view, with the view locked,
     * permission checks on, property selection allowed and disabled members hidden. The current
     * org rows are passed in as preselected conditions, and the offered range types are limited to
     * the seven listed.
     */
    private void openOrgSelect() {
        //业务模型为空的情况
        long bizRangeId = getBizRangeId();
        if (bizRangeId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "ReportSchemeEditPlugin_15", "epm-eb-formplugin"));
            return;
        }
        long orgViewRangeId = getOrgViewRangeId();
        if (orgViewRangeId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "ReportSchemeEditPlugin_18", "epm-eb-formplugin"));
            return;
        }
        RangeF7Param param = new RangeF7Param();
        //不可选视图
        param.setEnableView(false);
        CloseCallBack closeCallBack = new CloseCallBack(this, "orgSelect");
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setBizModelId(bizRangeId);
        param.setOpenProperty(true);
        param.setShowDisableVisible(false);
        //填充已选成员
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRY_ORG);
        if (entity != null && entity.size() > 0) {
            List<MemberCondition> members = new ArrayList<>(16);
            for (DynamicObject dynamicObject : entity) {
                DynamicObject org = dynamicObject.getDynamicObject("orgid1");
                members.add(new MemberCondition(org.getString(NUMBER), org.getString("name"), null, dynamicObject.getString("orgrange1")));
            }
            param.setCon_list(members);
        }
        param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        param.setUserRange(Arrays.asList(
                String.valueOf(RangeEnum.ONLY.getIndex())
                , String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())
                , String.valueOf(RangeEnum.DIRECTSUB.getIndex())
                , String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())
                , String.valueOf(RangeEnum.ALL.getIndex())
                , String.valueOf(RangeEnum.ALL_DETAIL.getIndex())
                , String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));

        CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber()
                , orgViewRangeId, getView(), param);

    }

    /**
     * The org grid is always cleared. isNeedDelete also clears the variable grid and skips
     * reloading the stored assignments.
     */
    private void refreshAllEntry(boolean isNeedDelete) {
        //刷新模板树
        refreshTree();
        //删除组织数据
        getModel().deleteEntryData(ENTRY_ORG);
        //刷新删除已分配数据
        refreshOrgTemplateEntry(isNeedDelete);
        refreshVarEntry(isNeedDelete);
    }

    private void refreshVarEntry(boolean isNeedDelete) {
        if (isNeedDelete) {
            getModel().deleteEntryData(ENTRY_VAR);
        }
    }

    /**
     * Each stored record fills the template columns from either the budget template or the
     * declaration template field, depending on its type; an empty type counts as budget. The
     * template grid takes records in query order, while the org grid takes a copy sorted by org
     * number with null numbers last.
     */
    private void refreshOrgTemplateEntry(boolean isNeedDelete) {
        getModel().deleteEntryData(ENTRY_ALLOCATE_T);
        getModel().deleteEntryData(ENTRY_ALLOCATE_O);
        Long id = (Long) getModel().getValue("id");
        // A load (isNeedDelete false) refills both grids from the stored records. Changing the
        // business model (true) keeps the stored assignments until save() replaces them.
        if (id != null && id != 0) {
            if (!isNeedDelete) {
                DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryRecordBySchemeId2(id);
                if (dynamicObjects == null || dynamicObjects.size() == 0) {
                    return;
                }
                List<Map<String, String>> allocateLis_temp = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Map<String, String> map = new HashMap<>(16);
                    String templateType = dynamicObject.getString("templatetype");
                    if (StringUtils.isEmpty(templateType)) {
                        //预算
                        templateType = "0";
                    }
                    if ("0".equals(templateType)) {
                        //预算模板
                        map.put("templateId", dynamicObject.getString("template"));
                        map.put("templateName", dynamicObject.getString("template.name"));
                        map.put("templateNumber", dynamicObject.getString("template.number"));
                    } else if ("1".equals(templateType)) {
                        //申报模板
                        map.put("templateId", dynamicObject.getString("applytemplate"));
                        map.put("templateName", dynamicObject.getString("applytemplate.name"));
                        map.put("templateNumber", dynamicObject.getString("applytemplate.number"));
                    }
                    map.put("templatetype", templateType);
                    map.put("orgId", dynamicObject.getString("org"));
                    map.put("orgNumber", dynamicObject.getString("org.number"));
                    map.put("range", dynamicObject.getString("orgrange"));
                    map.put("id", dynamicObject.getString("id"));
                    allocateLis_temp.add(map);
                }
                List<Map<String, String>> allocateLis_org = new ArrayList<>(allocateLis_temp);
                allocateLis_org.sort(Comparator.comparing((Map<String, String> o) -> o.get("orgNumber"),
                        Comparator.nullsLast(Comparator.naturalOrder())));
                fillAllocateEntryData(allocateLis_temp, allocateLis_org);
            }
        }
    }

    /**
     * Rebuilds the template tree for the current business model. The full tree is cached as JSON
     * before empty catalogs are pruned, and getTemplateType reads node types from that cache. The
     * root's parent id is set to "" so allocate can tell it apart. Without a business model, the
     * tree stays empty.
     */
    private void refreshTree() {
        TreeView treeView = (TreeView) this.getControl(TEMPLATECATALOG_TREE);
        treeView.deleteAllNodes();
        TreeNode allNode = getAllNode();
        getPageCache().put("treeCacheName", SerializationUtils.toJsonString(allNode));
        if (allNode != null) {
            deleteNoTempCatalog(allNode);
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TEMPLATECATALOG_TREE));
    }

    /**
     * Removes every node that getNeedDeleteList collected, found by id under the root.
     */
    private void deleteNoTempCatalog(TreeNode root) {
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, MAX_LEVEL);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * Post-order walk: children are visited first, so a catalog whose descendants include a
     * template has its flag raised to "1" before its own flag is read. A child with flag "1" keeps
     * its parent; any other child is collected for removal. Example: catalog C holding template T
     * is kept, while an empty catalog E is removed.
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if (root == null || root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        for (Iterator<TreeNode> it = childs.iterator(); it.hasNext(); ) {
            TreeNode child = it.next();
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
                continue;
            }
            list.add(child);
        }
    }

    /**
     * Builds a synthetic root with id "" and flag "0" over the budget and declaration subtrees,
     * relabelling each subtree's root. Returns null when no business model is set or when neither
     * subtree has a root catalog.
     */
    private TreeNode getAllNode() {
        TreeNode rootNode = null;
        Long bizRangeId = getBizRangeId();
        if (bizRangeId == null || bizRangeId == 0L) {
            return rootNode;
        }
        TreeNode budgetNodes = getAllBudgetTemplateNode(bizRangeId);
        TreeNode applyNodes = getAllApplyTemplateNode(bizRangeId);
        List<TreeNode> children = new ArrayList<>(16);
        if (budgetNodes != null) {
            budgetNodes.setText(ResManager.loadKDString("预算模板", "ReportSchemeEditPlugin_24", "epm-eb-formplugin"));
            children.add(budgetNodes);
        }
        if (applyNodes != null) {
            applyNodes.setText(ResManager.loadKDString("申报模板", "ReportSchemeEditPlugin_25", "epm-eb-formplugin"));
            children.add(applyNodes);
        }
        if (budgetNodes != null || applyNodes != null) {
            rootNode = new TreeNode("", "", ResManager.loadKDString("模板分类", "ReportSchemeEditPlugin_26", "epm-eb-formplugin"));
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("type", "template");
            dataMap.put("flag", "0");
            rootNode.setData(dataMap);
            rootNode.setChildren(children);
        }
        return rootNode;
    }

    /**
     * Budget templates of the model whose status is not "A" and whose dataset belongs to the
     * business model are grouped by catalog id and flagged "1", and their ids are cached. Catalogs
     * are then read ordered by level and sequence, so each parent is met before its children. A
     * catalog with a parent that is empty or "0" becomes the root, and the last such one wins.
     */
    private TreeNode getAllBudgetTemplateNode(Long bizRangeId) {
        if (bizRangeId == null || bizRangeId == 0L) {
            return null;
        }
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizRangeId);

        QFilter modelQf = new QFilter(MODEL, "=", getModelId());
        //非暂存的
        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "A");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);
        //模板目录和所有模板的树结构是分开的，所以要先构建模板树，再构建目录树
        //保存模板目录，模板
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Set<String> templateIds = new HashSet<>(16);

        //模板查询
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus", new QFilter[]{modelQf, tempStatusQf, datasetQf}, NUMBER + " asc")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString(NUMBER));
                treeNode.setText(next.getString(NUMBER) + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                //预算模板
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);

                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        }
        getPageCache().put(TEMPLATECACHEIDS, SerializationUtils.serializeToBase64(templateIds));

        TreeNode rootNode = null;
        //目录查询
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString(NUMBER));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode parentTreeNode = catalogMap.get(parent);
                    List<TreeNode> children = parentTreeNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentTreeNode.setChildren(children);
                    }
                    children.add(treeNode);
                }
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    // The template list becomes the catalog's child list, so child catalogs read
                    // later are appended after its templates.
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        return rootNode;
    }

    /**
     * Same two-pass build for declaration templates with status "1". Their type column stands in
     * for the catalog id, and their ids are not cached.
     */
    private TreeNode getAllApplyTemplateNode(Long bizRangeId) {
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizRangeId);
        QFilter modelQf = new QFilter(MODEL, "=", getModelId());
        QFilter tempStatusQf = new QFilter("templatestatus", "=", "1");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);
        //模板目录和所有模板的树结构是分开的，所以要先构建模板树，再构建目录树
        //保存模板目录，模板
        Map<String, List<TreeNode>> map = new HashMap<>(16);

        //模板查询
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate",
                "id,name,number,templatetype as templatecatalog,templatestatus", new QFilter[]{modelQf, tempStatusQf, datasetQf}, NUMBER)) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString(NUMBER));
                treeNode.setText(next.getString(NUMBER) + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "1");
                //申报模板
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);

                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
            }
        }
        TreeNode rootNode = null;
        //目录查询
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog", "eb_applytemplatelog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString(NUMBER));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode parentTreeNode = catalogMap.get(parent);
                    List<TreeNode> children = parentTreeNode.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        parentTreeNode.setChildren(children);
                    }
                    children.add(treeNode);
                }
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        return rootNode;
    }

    /**
     * Narrows lookups: business models to the current model, org views to the business model's
     * base Entity view and its direct children, and the dimension and variable fields through
     * their helpers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (BIZRANGE.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter(MODEL, "=", getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (VIEWRANGE.equals(key)) {
            //组织视图只取业务模型对应的组织视图及其下级
            Map<String, Long> viewsByBusModel = getIModelCacheHelper().getViewsByBusModelIncludeBase(getBizRangeId());
            Long baseEntityId = null;
            if (MapUtils.isNotEmpty(viewsByBusModel)) {
                // baseEntityId stays null when the business model has no views.
                baseEntityId = viewsByBusModel.get("Entity");
            }

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter(MODEL, "=", getModelId()));
            qFilterList.add(new QFilter("parent", "in", baseEntityId).or("id","=",baseEntityId));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (BD_DIMENSION.equals(key)) {
            //维度变量字段，先去维度变量下找关联的维度，再去查维度
            dimensionSelect(e);
        } else if (BD_VARIABLE.equals(key)) {
            //变量编码字段，通过变量编码的所属维度来进行过滤
            variableSelect(e);
        }
    }

    /**
     * Offers only dimensions that have a dimension variable in the model and are in the business
     * model's view entries. If the business model query returns null, the variable dimensions are
     * offered unfiltered. Does nothing when the variable feature is off.
     */
    private void dimensionSelect(BeforeF7SelectEvent e) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // New filters are appended to the lookup's existing filter list rather than replacing it.
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        //1、选择模型
        QFilter qFilter = new QFilter("model.id", "=", getModelId());
        //2、选取所有变量所属维度的id
        Set<Long> dimensionIds = new HashSet<>(16);
        // 所有变量对应的维度id
        String selects = "id, dimension.id";
        DynamicObjectCollection variableDimension = QueryServiceHelper.query("eb_dimensionvariable", selects, new QFilter[]{qFilter});
        if (variableDimension != null) {
            for (DynamicObject variable : variableDimension) {
                dimensionIds.add(variable.getLong("dimension.id"));
            }
        }
        Set<Long> dimensionId_new = new HashSet<>(16);
        // 只保留业务模型中的维度
        DynamicObjectCollection bizModel = QueryServiceHelper.query("eb_businessmodel"
                , "viewentry.dimension.id", new QFilter[]{qFilter, new QFilter("id", "=", getBizRangeId())});
        if (bizModel != null) {
            Set<Long> finalDimensionIds = dimensionIds;
            bizModel.forEach(p -> {
                long dimensionId = p.getLong("viewentry.dimension.id");
                if (finalDimensionIds.contains(dimensionId)) {
                    dimensionId_new.add(dimensionId);
                }
            });
            dimensionIds = dimensionId_new;
        }
        filters.add(new QFilter("id", "in", dimensionIds));
        e.setFormShowParameter(showParameter);
    }

    private void variableSelect(BeforeF7SelectEvent e) {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        QFilter qFilter = new QFilter("model.id", "=", getModelId());
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_VAR);
        int[] rows = entryGrid.getSelectRows();
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION, rows[0]);
        if (dimension == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "ReportSchemeEditPlugin_9", "epm-eb-formplugin"));
            e.setCancel(Boolean.TRUE);
            return;
        }
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getString("number"))) {
            //期间：分组变量中只显示基准年
            qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));
        } else {
            showParameter.setCustomParam("isShowGroup", "false");
        }
        qFilter.and(new QFilter("dimension.id", "=", dimension.getLong("id")));
        Set<Long> variableIds = new HashSet<>(16);
        // The grid's end index bounds the scan. The selected row is skipped so its own variable
        // stays selectable.
        int maxSize = entryGrid.getEntryData().getEndIndex();
        for (int i = 0; i < maxSize; i++) {
            if (i == rows[0]) {
                continue;
            }
            DynamicObject variable = (DynamicObject) this.getModel().getValue(BD_VARIABLE, i);
            if (variable != null) {
                variableIds.add(variable.getLong("id"));
            }
        }
        if (variableIds.size() > 0) {
            //过滤掉已经选过的变量
            qFilter.and(new QFilter("id", "not in", variableIds));
        }
        qFilter.and(new QFilter("grouptype", "!=", "2").or("number", "=", "@BaseY"));
        filters.add(qFilter);
        showParameter.setCloseCallBack(new CloseCallBack(this, "variableSelect"));
        showParameter.setMultiSelect(true);
        e.setFormShowParameter(showParameter);
    }

    /**
     * Clearing the business model disables the view field and empties tree and grids. A view
     * change clears org and allocation rows, because members depend on the view. A dimension
     * change clears that row's variable, value and JSON.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (BIZRANGE.equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                getPageCache().put(BIZRANGE, newVal.getString("id"));
                // Changing the business model clears the view and reloads the tree and wipes the
                // grids, because templates and orgs depend on the model. Stored assignments are
                // replaced on save.
                getModel().setValue(VIEWRANGE, null);
                getView().setEnable(Boolean.TRUE, VIEWRANGE);
                refreshAllEntry(true);
            } else {
                // Storing null makes getBizRangeId fall back to the field, which is now empty, so
                // it returns 0.
                getPageCache().put(BIZRANGE, null);
                getView().setEnable(Boolean.FALSE, VIEWRANGE);
                cleanEntryAndTree();
            }
        } else if (VIEWRANGE.equals(key)) {
            cleanOrgAndAllocateData();
        } else if (SHOWWAY.equals(key)) {
            String show = (String) e.getChangeSet()[0].getNewValue();
            // Each grid is redrawn the first time it is shown after fillAllocateEntryData marked
            // the other grid as current.
            if (SHOW_BY_TEMPLATE.equals(show)) {
                setShowEntry(ENTRY_ALLOCATE_T);
                String hasUpdateViewTemplate = getPageCache().get("hasUpdateViewTemplate");
                if (StringUtils.isEmpty(hasUpdateViewTemplate)) {
                    getView().updateView(ENTRY_ALLOCATE_T);
                    getPageCache().put("hasUpdateViewTemplate", "true");
                }
            } else {
                setShowEntry(ENTRY_ALLOCATE_O);
                String hasUpdateViewTemplate = getPageCache().get("hasUpdateViewOrg");
                if (StringUtils.isEmpty(hasUpdateViewTemplate)) {
                    getView().updateView(ENTRY_ALLOCATE_O);
                    getPageCache().put("hasUpdateViewOrg", "true");
                }
            }
        } else if (BD_DIMENSION.equals(key)) {
            // Only the row whose dimension changed is cleared.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(BD_VARIABLE, null, rowIndex);
            this.getModel().setValue(VARIABLE_VALUE, null, rowIndex);
            this.getModel().setValue(VARIABLE_JSON, null, rowIndex);
        }
    }

    /**
     * Clears the tree, its cached JSON, the cached template ids and all four grids.
     */
    private void cleanEntryAndTree() {
        // 清空树上所有节点
        TreeView treeView = (TreeView) getControl("treeviewap");
        treeView.deleteAllNodes();
        // 移除树节点缓存信息
        getPageCache().remove("treeCacheName");
        // 移除模板id缓存
        getPageCache().remove(TEMPLATECACHEIDS);
        // 清空变量所填-行
        this.getModel().deleteEntryData(ENTRY_VAR);
        cleanOrgAndAllocateData();
    }

    private void cleanOrgAndAllocateData() {
        // 清空选择的组织-行
        this.getModel().deleteEntryData(ENTRY_ORG);
        // 清空已分配的数据
        this.getModel().deleteEntryData(ENTRY_ALLOCATE_O);
        this.getModel().deleteEntryData(ENTRY_ALLOCATE_T);
    }

    /**
     * The page cache key equals the bizrange field key, so propertyChanged keeps it current. On a
     * miss, the field value is read and cached; with no value, 0 is returned without caching.
     */
    private long getBizRangeId() {
        String bizRangeId = getPageCache().get("bizrange");
        if (StringUtils.isEmpty(bizRangeId)) {
            DynamicObject value = (DynamicObject) getModel().getValue(BIZRANGE);
            if (value == null) {
                return 0L;
            }
            bizRangeId = value.getString("id");
            getPageCache().put("bizrange", bizRangeId);
        }
        return Long.parseLong(bizRangeId);
    }

    /**
     * 0 means no view is chosen, which openOrgSelect rejects.
     */
    private long getOrgViewRangeId() {
        DynamicObject value = (DynamicObject) getModel().getValue("orgview");
        if (value == null) {
            return 0L;
        }
        return Long.parseLong(value.getString("id"));
    }

    /**
     * Uses the same cache-then-field pattern as getBizRangeId; setInitData seeds the cache from
     * the opener's parameter.
     */
    @Override
    public Long getModelId() {
        String modelid = getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelid)) {
            DynamicObject value = (DynamicObject) getModel().getValue(MODEL);
            if (value == null) {
                return 0L;
            }
            modelid = value.getString("id");
            getPageCache().put(MODEL, modelid);
        }
        return Long.parseLong(modelid);
    }

    /**
     * Marks the model unchanged so that closing is not treated as leaving unsaved changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(false);
    }

    /**
     * True when any variable row lacks a dimension, variable, value or JSON. Always false when the
     * variable feature is off.
     */
    private boolean checkEntityIsNull() {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_VAR);
        if (entryEntity != null) {
            for (DynamicObject dynamicObject : entryEntity) {
                if (dynamicObject.get(BD_DIMENSION) == null || dynamicObject.get(BD_VARIABLE) == null
                        || StringUtils.isEmpty(dynamicObject.getString(VARIABLE_VALUE))
                        || StringUtils.isEmpty(dynamicObject.getString(VARIABLE_JSON))
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the type of a selected node from the cached full tree: "0" for budget, "1" for
     * declaration. Returns null when no tree is cached. The cache is deserialized on each call.
     */
    private String getTemplateType(Map<String, Object> selectedNode) {
        String templateType = null;
        String treeCache = getPageCache().get("treeCacheName");
        if(treeCache != null){
            TreeNode rootNode = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), MAX_LEVEL);
            HashMap<String, String> map = (HashMap<String, String>) node.getData();
            templateType = map.get("templatetype");
        }
        return templateType;
    }

    /**
     * True only when the scheme is saved, has assign records, has declaration forms, and one of
     * the selected triples matches a declaration assignment key "templateId_orgNumber_range".
     * Example: a selected (T, O1, 2) matches a stored declaration record for template T, org O1
     * and range 2.
     */
    private Boolean checkApReportStatus(List<Triple<Long, String, String>> list){
        if(list.size() == 0){
            return false;
        }
        Long id = (Long)getModel().getValue("id");
        if (id == null || id == 0){
            return false;
        }
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(id));
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return false;
        }
        boolean existApReport = ReportSchemeService.getInstance().isExistApReport(id);
        if(existApReport){
            //已生成申报单的分配记录：申报模板-组织编码-应用范围
            DynamicObjectCollection existObj = ReportSchemeService.getInstance().queryApRecordBySchemeId(id);
            Map<String, Triple<String,String,String>> current = new HashMap<>(16);
            for (DynamicObject dynamicObject : existObj) {
                String templateId = dynamicObject.getString("applytemplate");
                String orgnumber = dynamicObject.getString("org.number");
                String range = dynamicObject.getString("orgrange");
                StringBuilder sb = new StringBuilder();
                MutableTriple triple = MutableTriple.of(templateId,orgnumber,range);
                sb.append(templateId).append("_").append(orgnumber).append("_").append(range);
                current.put(sb.toString(),triple);
            }
            for(Triple triple : list){
                StringBuilder sb = new StringBuilder();
                sb.append(triple.getLeft().toString()).append("_").append(triple.getMiddle().toString()).append("_").append(triple.getRight().toString());
                if(current.containsKey(sb.toString())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The apply scope cannot be changed on a loaded scheme.
     */
    private void setApplyScopeEnable() {
        getView().setEnable(Boolean.FALSE, "applyscope");
    }

    private Boolean isExistReport(Long schemeId){
        DynamicObjectCollection dynamicObjects = ReportSchemeAssignService.getInstance().queryRecordByScheme(Collections.singletonList(schemeId));
        if(dynamicObjects == null || dynamicObjects.size() == 0){
            return false;
        }
        List<Long> schemeAssignIds = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            schemeAssignIds.add(dynamicObject.getLong("id"));
        }
        return org.apache.commons.collections.CollectionUtils.isNotEmpty(schemeAssignIds);
    }

    /**
     * Adds the template to each member org's set, creating sets as needed.
     */
    private void addWillAllocateRecords(Map<Long,Set<Long>> orgTemplateMap,Set<Long> orgSet,Long templateId){
        if(orgSet != null){
            for(Long orgId : orgSet){
                Set<Long> set = orgTemplateMap.computeIfAbsent(orgId, k->new HashSet<>(16));
                set.add(templateId);
                orgTemplateMap.put(orgId,set);
            }
        }
    }
    //校验组织是否在应用范围内并获取其下所有成员
    private Set<Long> getOrgs(String orgNumber, int range){
        Set<Long> set = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getOrgViewId(), orgNumber, range);
        if (members != null) {
            for (Member member : members) {
                if(!member.isDisable()){
                    set.add(member.getId());
                }
            }
        }
        return set;
    }

    /**
     * True as soon as any member org already maps to ten declaration templates; nine still allows
     * one more.
     */
    private Boolean isOutOfLimit(Set<Long> orgIds, Map<Long,Set<Long>> orgTemplateMap){
        for(Long orgId : orgIds){
            if(orgTemplateMap.get(orgId) != null && orgTemplateMap.get(orgId).size() == 10){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each member org to its declaration template ids from the template-ordered grid,
     * expanding each row's org by its range. Example: an org whose range covers itself and two
     * children adds the template to three entries.
     */
    private Map<Long,Set<Long>> getOrgTemplateMap(){
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRY_ALLOCATE_T);
        Map<Long,Set<Long>> map = new HashMap<>(16);
        for(DynamicObject dynamicObject : dynamicObjects){
            String templateType = dynamicObject.getString("templatetype1");
            if("1".equals(templateType)){
                Long templateId = IDUtils.toLong(dynamicObject.get("templateid1"));
                String orgNumber = dynamicObject.getString("orgid2.number");
                int orgRange = dynamicObject.getInt("orgrange2");
                Set<Long> orgs = getOrgs(orgNumber, orgRange);
                for(Long id :orgs){
                    Set<Long> set = map.computeIfAbsent(id, k->new HashSet<>(16));
                    set.add(templateId);
                    map.put(id,set);
                }
            }
        }
        return map;
    }

    /**
     * Accepts one or more ASCII letters, digits or hyphens. Example: "RS-01" passes, while "RS_01"
     * and "RS.01" fail.
     */
    private boolean checkAllowNumStart(String number){
        Pattern pattern = Pattern.compile("^(?!_)[a-zA-Z0-9\\-]+$");
        Matcher matcher = pattern.matcher(number);
        if(matcher.matches() && !number.contains(".") && !number.contains(",") && !number.contains("，")){
            return true;
        }
        return false;
    }

    private boolean checkAllowNameStart(String name){
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5A-Za-z0-9()_\\-]+$");
        Matcher matcher = pattern.matcher(name);
        if(matcher.matches() && !name.contains(".") && !name.contains(",") && !name.contains("，")){
            return true;
        }
        return false;
    }

    public String getBizCtrlRangeKey() {
        return BIZRANGE;
    }

    /**
     * After the base defaults are set, the apply scope is forced to "1" and hidden.
     */
    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        this.getModel().setValue("applyscope","1");
        this.getView().setVisible(false,"applyscope");
    }

    public boolean triggerPropChange() {
        return true;
    }
}
