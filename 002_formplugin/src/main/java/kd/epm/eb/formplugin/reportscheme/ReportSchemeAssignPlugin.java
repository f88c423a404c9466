/*
 * Drives a dialog that assigns the chosen report schemes to one fiscal year, version and data type
 * within a model. On open, afterCreateNewData reads the model, the scheme ids, the business ranges
 * and the apply scopes from the show parameters and fills one entry row per scheme. The year,
 * version and data type pickers are replaced by member F7 dialogs in beforeF7Select. On confirm,
 * beforeItemClick checks that the required fields are filled, and itemClick then calls assign.
 * assign checks template page ranges and duplicate apply templates, splits the schemes into new
 * and already-assigned ones, then saves assignment records and report process instances in one new
 * transaction.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.reportscheme.entity.TebSchemeAssign;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.formplugin.utils.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报表下达
 *
 */
public class ReportSchemeAssignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Form field keys; each row of the entry holds the scheme, its business range and its apply
     * scope, and the header holds the model, year, version and data type.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String SCHEME_TEXT = "schemetext";
    private static final String YEAR = "year";
    private static final String VERSION = "version";
    private static final String DATATYPE = "datatype";
    private static final String SCHEME = "scheme";
    private static final String BIZRANGE = "bizrange";
    private static final String BTN_OK = "btn_confirm";
    private static final String MODEL = "model";
    private static final String APPLYSCOPE="applyscope";

    /**
     * Shared service instance that persists the report process instances built in
     * createReportProcess.
     */
    private static final ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each missing parameter below shows an error and stops filling the form, so later fields
        // stay empty and the entry gets no rows.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 获取model
        String model = (String) formShowParameter.getCustomParam(MODEL);
        if (StringUtils.isEmpty(model)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。", "ReportSchemeAssignPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The model is set before anything else because getModelId, which the F7 pickers and
        // queries use, reads it from this field.
        this.getModel().setValue(MODEL, model);

        // 选择的方案
        String schemeIdStr = (String) formShowParameter.getCustomParam("schemeIds");
        if (StringUtils.isEmpty(schemeIdStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织编制方案为空。", "ReportSchemeAssignPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The three lists are matched by index: element i of each belongs to the same scheme, as
        // setEntryValue pairs them that way.
        List<String> schemeIds = SerializationUtils.fromJsonString(schemeIdStr, List.class);

        // 方案对应的业务模型
        String bizRangeStr = (String) formShowParameter.getCustomParam("bizRanges");
        if (StringUtils.isEmpty(bizRangeStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型为空。", "ReportSchemeAssignPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String> bizRanges = SerializationUtils.fromJsonString(bizRangeStr, List.class);
        // 方案对应的报表编制应用范围
        String applyScopeStr = (String) formShowParameter.getCustomParam("applyScopes");
        if (StringUtils.isEmpty(applyScopeStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编制应用范围为空。", "ReportSchemeAssignPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String> applyScopes = SerializationUtils.fromJsonString(applyScopeStr, List.class);

        // tips
        String showText = (String) formShowParameter.getCustomParam("showText");
        // showText may be null; it is set as-is, with no check.
        this.getModel().setValue(SCHEME_TEXT, showText);

        // set value
        this.setEntryValue(schemeIds, bizRanges, applyScopes);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three pickers send their F7 events to beforeF7Select here, and toolbar clicks reach
        // beforeItemClick and itemClick.
        BasedataEdit year = (BasedataEdit) getControl(YEAR);
        year.addBeforeF7SelectListener(this);

        BasedataEdit version = (BasedataEdit) getControl(VERSION);
        version.addBeforeF7SelectListener(this);

        BasedataEdit datatype = (BasedataEdit) getControl(DATATYPE);
        datatype.addBeforeF7SelectListener(this);

        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    /**
     * Any empty list leaves the entry without rows, which beforeItemClick later rejects on
     * confirm. Rows are created for schemeIds.size(), so bizRanges and applyScopes must hold at
     * least as many elements or get(i) throws. Example: schemeIds [a, b] and bizRanges [x, y] give
     * row 0 = a/x and row 1 = b/y.
     */
    private void setEntryValue(List<String> schemeIds, List<String> bizRanges, List<String> applyScopes) {
        if (schemeIds.size() == 0 || bizRanges.size() == 0 || applyScopes.size() == 0) return;

        // 创建entry
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, schemeIds.size());

        // setEntry
        for (int i = 0; i < rows.length; i++) {
            this.getModel().setValue(SCHEME, schemeIds.get(i), rows[i]);
            this.getModel().setValue(BIZRANGE, bizRanges.get(i), rows[i]);
            this.getModel().setValue(APPLYSCOPE, applyScopes.get(i), rows[i]);
        }
    }

    /**
     * 财年，版本，数据类型加过滤器
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Only the year, version and data type fields get a custom picker; other fields keep the
        // default F7.
        String key = e.getProperty().getName();
        if (YEAR.equals(key) || VERSION.equals(key) || DATATYPE.equals(key)) {

            Long modelId = getModelId();
            String dimNumber = getDimNumber(key);

            // A null dimension number leaves the event untouched, so the default picker opens.
            if (dimNumber == null) {
                return;
            }

            // Opens a single-select member picker on the model's dimension. Member view permission
            // is not checked.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());

            // 不校验成员查看权
            f7Param.setVerifyPermission(false);

            // For year, the root cannot be picked but inner nodes can. For version and data type,
            // only leaf members can be picked, with showing of disabled members turned off.
            if (YEAR.equals(key)) {
                f7Param.setCanSelectRoot(false);
            } else {
                f7Param.setOnlySelLeaf(Boolean.TRUE);
                f7Param.setShowDisableVisible(false);
            }

            NewF7Utils.openF7(e, f7Param);
        }


    }

    /**
     * The property key "year" is not a dimension number, so it is mapped to the budget period
     * dimension explicitly. Other keys are resolved through the lower-case number lookup, which
     * may return null.
     */
    protected String getDimNumber(final String propertyKey) {
        if (YEAR.equals(propertyKey)) {
            return SysDimensionEnum.BudgetPeriod.getNumber();
        }
        return SysDimensionEnum.getNumberByLowerCaseNumber(propertyKey);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // beforeItemClick runs first and cancels the click when a required field is empty, so
        // assign can rely on year, version and data type being set.
        if (BTN_OK.equals(key)) {
            this.assign();
        }
    }


    /**
     * Order matters. Template ranges are checked first, then duplicate apply templates; only if
     * both pass are records and process instances written. A failed check shows a message and
     * returns without writing to the transaction.
     */
    private void assign() {
		
        DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);

        DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);

        DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE);

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);

        // Scheme id to business range id. All four collections are keyed by scheme id, so
        // duplicate scheme rows collapse and the last row wins.
        Map<Long, Long> schemeBizmMap = new HashMap<>(16);

        // 方案id和方案应用范围的对照map
        Map<Long, String> schemeApsMap = new HashMap<>(16);

        // 方案id集合
        Set<Long> schemeIds = new HashSet<>(16);

        // Scheme id to its entry row, used later to get the scheme name for error messages.
        Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : dynamicObjects) {
            schemeBizmMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject.getDynamicObject(BIZRANGE).getLong("id"));
            schemeApsMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject.getString(APPLYSCOPE));
            schemeIds.add(dynamicObject.getDynamicObject(SCHEME).getLong("id"));
            schemeDynamicObjectMap.put(dynamicObject.getDynamicObject(SCHEME).getLong("id"), dynamicObject);
        }

        long yearId = year.getLong("id");
        long versionId = version.getLong("id");
        long dataTypeId = datatype.getLong("id");

        String versionName = version.getString("name");
        String datatypeName = datatype.getString("name");

        // 获取方案的首选模板和预算模板
        Map<String, List<Long>> templateMap = getTemplateBySchemeIds(new ArrayList<>(schemeBizmMap.keySet()));


        // On false, the range errors have already been shown, so the method just stops.
        if (!checkAssignCondition(schemeIds, versionId, versionName, dataTypeId, datatypeName)) {
            return;
        }

        // Distinct scheme ids that already have assignments for this year, version and data type
        // in the current model.
        List<Long> schemeSet = this.getSchemesGroup(year.getLong("id"), version.getLong("id"), datatype.getLong("id"));

        // 校验是否存在相同的分派记录,true 是存在
        if (this.isExistSameAssign(templateMap.get("apply"), schemeSet)) {
            // 直接返回
            return;
        }

        // 过滤已下达的方案
        Map<String, Map<Long, Long>> map = filterSaveData(schemeIds, schemeBizmMap, yearId, versionId, dataTypeId);

        // 保存
        try (TXHandle tx = TX.requiresNew("ReportSchemeAssign")) {
            // Any exception marks the new transaction for rollback and is rethrown. That way the
            // assignment records and the process instances are undone together, and the success
            // reply and close only happen when both succeed.
            try {
                // The map is empty only when the entry had no scheme rows.
                if (!schemeBizmMap.isEmpty()) {

                    // 保存分派记录
                    Map<Long, Long> schemeAssignMap = saveRecord(yearId, versionId, dataTypeId, map, schemeApsMap);

                    // 创建进程实例
                    createReportProcess(yearId, versionId, dataTypeId, schemeAssignMap, schemeDynamicObjectMap);

                }

                this.getView().returnDataToParent(ResManager.loadKDString("下达成功。", "ReportSchemeAssignPlugin_15", "epm-eb-formplugin", new Object[0]));

                this.getView().close();
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    // 过滤已经下达的方案
    private Map<String, Map<Long, Long>> filterSaveData(Set<Long> schemeIds, Map<Long, Long> schemeBizmMap, long yearId, long versionId, long datatypeId) {

        // Returns "newData" as scheme to business range taken from the form, for schemes with no
        // assignment yet, and "oldData" as scheme to the business range stored on the existing
        // assignment.
        Map<String, Map<Long, Long>> result = new HashMap<>(16);

        Map<Long, Long> newData = new HashMap<>(16);
        Map<Long, Long> oldData = new HashMap<>(16);

        // With no scheme ids there is nothing to query, so the input map is passed through as
        // newData.
        if (schemeIds.isEmpty()) {
            result.put("newData", schemeBizmMap);
            result.put("oldData", oldData);
            return result;
        }

        Set<Long> ids = new HashSet<>(16);

        // Matches on scheme, year, version, data type and model, the same key used by the
        // duplicate check and the process creation.
        QFilter qFilter = new QFilter(SCHEME, "in", schemeIds);

        qFilter.and("year", "=", yearId);
        qFilter.and("version", "=", versionId);
        qFilter.and("datatype", "=", datatypeId);
        qFilter.and("model", "=", getModelId());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_schemeassign", "id, scheme, bizrange", qFilter.toArray());
        Map<Long, Long> schemeAndAssign = new HashMap<>(16);
        Map<Long, Long> schemeAndBiz = new HashMap<>(16);

        // If several records share a scheme, the last one read wins in both maps.
        dynamicObjectCollection.forEach(e -> {
            schemeAndAssign.put(e.getLong(SCHEME), e.getLong("id"));
            schemeAndBiz.put(e.getLong(SCHEME), e.getLong(BIZRANGE));
        });

        // 找出哪些是新的数据，哪些是老的数据
        schemeBizmMap.forEach((k, v) -> {
            if (schemeAndAssign.containsKey(k)) {
                ids.add(schemeAndAssign.get(k));
                oldData.put(k, schemeAndBiz.get(k));
            } else {
                newData.put(k, v);
            }
        });

        // 更新老的那些数据的 修改信息
        if (!ids.isEmpty()) {
            // Already-assigned schemes get their modify info refreshed instead of a second record
            // being inserted.
            ReportSchemeAssignService.getInstance().updateModifyMsg(ids);
        }

        result.put("newData", newData);
        result.put("oldData", oldData);
        return result;
    }

    /**
     * 获取 方案id,分配id对照表
     *
     * @param schemeObjs
     * @return
     */
    private Map<Long, Long> createSchemeAssignMap(Object[] schemeObjs) {
        // Null or empty input gives an empty map, so no process is created for new records in that
        // case.
        Map<Long, Long> schemeAssignMap = new HashMap<>(16);
        if (schemeObjs == null || schemeObjs.length == 0) {
            return schemeAssignMap;
        }
        for (Object object : schemeObjs) {
            DynamicObject dynamicObject = (DynamicObject) object;
            // Each saved object is cast to DynamicObject and read for its scheme and id fields.
            schemeAssignMap.put(dynamicObject.getLong("scheme"), dynamicObject.getLong("id"));
        }
        return schemeAssignMap;
    }

    /**
     * 获取 方案id,视图对照表
     *
     * @return
     */
    private Map<Long, Long> createSchemeViewMap() {
        // Built from the current entry rows: each scheme id maps to the id of the org view bound
        // to that scheme.
        Map<Long, Long> schemeViewMap = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long schemeId = dynamicObject.getDynamicObject(SCHEME).getLong("id");
            // 视图id
            schemeViewMap.put(schemeId, dynamicObject.getDynamicObject(SCHEME).getLong("orgview.id"));
        }
        return schemeViewMap;
    }

    /**
     * 查询预算模板的组织分配记录
     *
     * @param schemeIdSet
     * @return
     */
    private DataSet queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        // A template type of '0' or a single space is taken as a budget template, which matches
        // how getTemplateBySchemeIds treats a blank type.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fschemeid, ftemplateid, forgid, forgrange from t_eb_templateorg where (ftemplatetype = '0' or ftemplatetype = ' ') and ");

        sqlBuilder.appendIn("fschemeid", schemeIdSet.toArray());
        return DB.queryDataSet("queryTemplateOrg", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Only the keys of schemeAssignMap are used here. They cover both the newly saved schemes and
     * the already-assigned ones merged in by saveRecord.
     */
    private void createReportProcess(Long yearId, Long versionId, Long dataTypeId, Map<Long, Long> schemeAssignMap, Map<Long, DynamicObject> schemeDynamicObjectMap) {
        // 方案视图对照表
        Map<Long, Long> schemeViewMap = createSchemeViewMap();
        // 方案id集合
        Set<Long> schemeIdSet = schemeAssignMap.keySet();
        Long modelId = this.getModelId();

        // 查询方案视图上下级组织范围表中的记录
        DataSet dataSet = queryTemplateOrgRecord(schemeIdSet);
        List<BaseRptProcessRequest> saveRptProcessRequestList = new ArrayList<>(16);
        Map<Long, List<TemplateEntityDto>> viewTemplateEntityDtoListMap = new HashMap<>(16);
        Map<Long, List<TemplateEntityDto>> schemeEntityListMap = new HashMap<>(16);

        // 获得模型缓存对象
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        //按照视图分组
        while (dataSet.hasNext()) {
            // Each row pairs a template with an org and its range. Rows with no template, no org
            // or no view for their scheme are skipped.
            Row next = dataSet.next();
            Long templateid = next.getLong("ftemplateid");
            Long orgid = next.getLong("forgid");
            Long schemeid = next.getLong("fschemeid");
            Integer orgrange = next.getInteger("forgrange");
            // 方案绑定的视图
            Long viewId = schemeViewMap.get(schemeid);
            if (IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) {
                continue;
            }
            // The same entry is added both to its view group, which feeds the save requests, and
            // to its scheme group, which is used only for the member check below.
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
            List<TemplateEntityDto> templateEntityDtoList =
                    viewTemplateEntityDtoListMap.computeIfAbsent(viewId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);

            List<TemplateEntityDto> schemeEntityList =
                    schemeEntityListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(10));
            schemeEntityList.add(templateEntityDto);
        }
        // 校验每个方案都有启用的组织成员
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : schemeEntityListMap.entrySet()) {
            // Each template org row is expanded by its range within the scheme's view, and
            // disabled members are dropped. A scheme left with no members throws, which rolls back
            // the records saved earlier in the transaction. Schemes with no template org rows
            // never enter this map and are not checked.
            Long schemeId = entry.getKey();
            List<TemplateEntityDto> schemeEntityList = entry.getValue();
            Set<Member> memberSet = new HashSet<>(16);
            for (TemplateEntityDto templateEntityDto : schemeEntityList) {
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, schemeViewMap.get(schemeId), templateEntityDto.getEntityId(), templateEntityDto.getEntityRange());
                for (Member member : members) {
                    if (member.isDisable()) {
                        continue;
                    }
                    memberSet.add(member);
                }
            }
            if (CollectionUtils.isEmpty(memberSet)) {
                // The scheme name comes from the entry row stored for that scheme id in assign.
                throw new KDBizException(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。", "ReportSchemeAssignPlugin_24", "epm-eb-formplugin", new Object[]{schemeDynamicObjectMap.get(schemeId).getDynamicObject(SCHEME).getString("name")}));
            }
        }

        //保存记录
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : viewTemplateEntityDtoListMap.entrySet()) {
            Long viewId = entry.getKey();
            List<TemplateEntityDto> value = entry.getValue();
            // One request is built per org view, holding every template and org pair from all
            // schemes bound to that view. For example, schemes A and B both on view 7 give a
            // single request with both lists.
            BaseRptProcessRequest saveRptProcessRequest = new BaseRptProcessRequest(modelId, viewId,
                    yearId, dataTypeId, versionId, value
            );
            saveRptProcessRequestList.add(saveRptProcessRequest);
        }

        // 实时保存进程实例
        reportProcessAggService.saveReportProcess(saveRptProcessRequestList, modelId);
    }


    /**
     * 校验下达的版本、数据类型是否在编制模板的页面维范围内
     *
     * @param schemeIds
     */
    private boolean checkAssignCondition(Set<Long> schemeIds, long versionId, String versionName, long dataTypeId, String dataTypeName) {

        // Error texts are collected across all templates and shown together, so the user sees
        // every out-of-range version and data type at once.
        List<String> errorMsg = new ArrayList<>(16);

        Map<Long, ITemplateModel> templateModelMap = new HashMap<>(16);

        Map<Long, Map<String, Map<String, String>>> schemeVarValueMap = new HashMap<>(16);
        Map<Long, DynamicObject> templateMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // group by yields distinct template and scheme pairs. Only a template type of exactly '0'
        // is matched here.
        sqlBuilder.append("select ftemplateid, fschemeid from t_eb_templateorg where ftemplatetype = '0' and ");
        sqlBuilder.appendIn(" fschemeid ", schemeIds.toArray());
        sqlBuilder.append(" group by ftemplateid, fschemeid");

        DataSet ds = DB.queryDataSet("reportSchemeAssignCheck", DBRoute.of("epm"), sqlBuilder);
        if (ds != null) {

            while (ds.hasNext()) {
                Row row = ds.next();
                long schemeId = row.getLong("fschemeid");
                long templateId = row.getLong("ftemplateid");

                // Each template's name and data are loaded once per template id and reused across
                // schemes.
                DynamicObject templateObj = templateMap.computeIfAbsent(templateId, t -> QueryServiceHelper.queryOne("eb_templateentity", "name, data", new QFilter[]{new QFilter("id", "=", templateId)}));

                String templateData = templateObj.getString("data");

                String templateName = templateObj.getString("name");

                // A template already parsed is skipped, so a template shared by several schemes is
                // checked once, with the variable values of the first scheme read.
                ITemplateModel templateModel = templateModelMap.get(templateId);
                if (templateModel != null) {
                    continue;
                }
                templateModel = TemplateModelJSONUtil.parseITemplateModel(templateData);
                templateModelMap.put(templateId, templateModel);
                // Report variable values are read once per scheme. They are used to resolve
                // variable members on the template's page dimensions.
                Map<String, Map<String, String>> varValueMap = schemeVarValueMap.computeIfAbsent(schemeId, k -> ReportVarUtil.getVarValueFromRptScheme(getModelId(), schemeId));
                Set<IDimensionMember> pageVersionMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(getModelId(), templateId, templateModel, SysDimensionEnum.Version.getNumber(), varValueMap);

                // An empty page member set means the template does not limit the version, so no
                // error is added.
                if (CollectionUtils.isNotEmpty(pageVersionMemberSet)) {

                    Set<Long> memberIdSet = pageVersionMemberSet.stream().map(IDimensionMember::getId).collect(Collectors.toSet());

                    if (!memberIdSet.contains(versionId)) {
                        errorMsg.add(ResManager.loadResFormat("版本：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_12", "epm-eb-formplugin", new Object[]{versionName, templateName}));
                    }
                }

                Set<IDimensionMember> pageDataTypeMemberSet = TemplateModelHelper.getPageMembersFromEBTemplate(getModelId(), templateId, templateModel, SysDimensionEnum.DataType.getNumber(), varValueMap);

                // The data type is checked the same way as the version; an empty set means no
                // limit.
                if (CollectionUtils.isNotEmpty(pageDataTypeMemberSet)) {

                    Set<Long> memberIdSet = pageDataTypeMemberSet.stream().map(IDimensionMember::getId).collect(Collectors.toSet());

                    if (!memberIdSet.contains(dataTypeId)) {
                        errorMsg.add(ResManager.loadResFormat("数据类型：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_13", "epm-eb-formplugin", new Object[]{dataTypeName, templateName}));
                    }
                }
            }
        }

        // The errors are joined one per line under a single message, and false stops assign.
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("下达数据不在编制表的范围内，请检查编制模板。", "ReportSchemeAssignPlugin_11", "epm-eb-formplugin", new Object[0]), String.join("\n", errorMsg), null);
            return false;
        }

        return true;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Checks run in order: model, year, version, data type, then entry rows. The first missing
        // one shows an error and cancels the event, so itemClick does not run assign.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();

        // 点击 "确定" 按钮
        if (BTN_OK.equals(key)) {

            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            if (model == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("体系不存在。", "ReportSchemeAssignPlugin_4", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
            if (year == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“财年”未填写。", "ReportSchemeAssignPlugin_5", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
            if (version == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“版本”未填写。", "ReportSchemeAssignPlugin_6", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE);
            if (datatype == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("“数据类型”未填写。", "ReportSchemeAssignPlugin_7", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
            if (entry == null || entry.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案读取失败。", "ReportSchemeAssignPlugin_8", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * @param
     * @return
     * @Description 根据年度，版本，数据类型， 保存方案到分配表
     */
    private Map<Long, Long> saveRecord(Long yearId, Long versionId, Long datatypeId, Map<String, Map<Long, Long>> map, Map<Long, String> schemeApsMap) {

        // Only new schemes are inserted. Already-assigned ones are merged into the result so that
        // process instances are created for them too.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);

        if (model == null) {
            throw new KDBizException("model is null");
        }


        Map<Long, Long> schemeBizmMap = map.get("newData");

        // 已经下达的
        Map<Long, Long> oldData = map.get("oldData");

        Long modelId = model.getLong("id");
        List<TebSchemeAssign> list = new ArrayList<>(schemeBizmMap.size());
        // 执行人id
        Long userId = this.getUserId();
        // 操作时间
        Date time = TimeServiceHelper.now();
        // 获取最大的序号
        int seq = ReportSchemeAssignService.getInstance().getMaxSeq(modelId);
        for (Map.Entry<Long, Long> entry : schemeBizmMap.entrySet()) {
            seq++;
            Long key = entry.getKey();
            // 获取方案对应的应用范围
            String applyScope = schemeApsMap.get(key);
            // The same timestamp is used for the operation time and, on the next line, the
            // creation date.
            TebSchemeAssign obj = new TebSchemeAssign(key, yearId, datatypeId, versionId, userId, modelId, entry.getValue(), seq, time, applyScope);
            // 设置分配时间
            obj.setCreatedate(time);
            list.add(obj);
        }
        // 直接批量保存
        Object[] objects = ReportSchemeAssignService.getInstance().saveAssignRecord(list);
        // 获取 方案id,分配记录id对照表
        Map<Long, Long> result = createSchemeAssignMap(objects);
        // 最终需要创建进程实例的记录，包括已下达的
        result.putAll(oldData);
        return result;

    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (YEAR.equals(controlKey)) {
            return SysDimensionEnum.BudgetPeriod.getNumber();
        } else if (VERSION.equals(controlKey)) {
            return SysDimensionEnum.Version.getNumber();
        } else if (DATATYPE.equals(controlKey)) {
            return SysDimensionEnum.DataType.getNumber();
        }
        return null;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when the model field is unset, for example when the model parameter was
        // missing on open.
        DynamicObject value = (DynamicObject) this.getModel().getValue(MODEL);
        if (value == null) return 0L;
        return value.getLong("id");
    }

    /**
     * 判断是否存在相同的模板-方案组合记录
     *
     * @param templateSet 首选模板id
     * @param schemeSet   方案id
     * @return true是存在
     */
    private Boolean isExistSameAssign(List<Long> templateSet, List<Long> schemeSet) {
        // Looks up existing records for the already-assigned schemes of this period that use any
        // of the selected apply templates.
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryRecordBySchemeAndTemplate(schemeSet, templateSet);

        // Stops at the first record whose apply template is in the selected list and shows a tip
        // naming the template, scheme, year, version and data type. Records with other templates
        // are ignored.
        if (dynamicObjects.size() != 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                long templateId = dynamicObject.getLong("applytemplate");
                String templateName = dynamicObject.getString("applytemplate.name");
                String schemeName = dynamicObject.getString("scheme.name");
                if (templateSet.contains(templateId)) {
                    DynamicObject year = (DynamicObject) this.getModel().getValue(YEAR);
                    DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
                    DynamicObject datatype = (DynamicObject) this.getModel().getValue(DATATYPE);
                    this.getView().showTipNotification(ResManager.loadResFormat("【%1】模板在【%2】方案中下达到%3-%4-%5，请重新设置方案的模板范围。",
                            "ReportSchemeAssignPlugin_16", "epm-eb-formplugin", new Object[]{templateName, schemeName, year.get("name"), version.get("name"), datatype.get("name")})
                    );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回前端选择的方案的模板
     *
     * @param schemeIds
     * @return key= apply : 非预算模板     budget：预算模板
     */
    private Map<String, List<Long>> getTemplateBySchemeIds(List<Long> schemeIds) {
        // 方案对应的模板和预算模板
        Map<String, List<Long>> templateMap = new HashMap<>(16);

        // 选择方案对应的模板
        DynamicObjectCollection dynamicObjects = ReportSchemeService.getInstance().queryTemplateBySchemeIds(schemeIds);

        // 首选模板id
        List<Long> applyTemplateList = new ArrayList<>(16);
        // 预算模板id
        List<Long> budgetTemplateList = new ArrayList<>(16);

        // Rows are sorted by template type. A blank type counts as "0", a budget template read
        // from the template field. "1" is an apply template read from applytemplate, and any other
        // value is dropped. Both keys are always present, possibly with empty lists.
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String templateType = dynamicObject.getString("templatetype");
                if (StringUtils.isEmpty(templateType)) {
                    // 未赋值时默认就是预算模板
                    templateType = "0";
                }
                if ("0".equals(templateType)) {
                    budgetTemplateList.add(dynamicObject.getLong("template"));
                } else if ("1".equals(templateType)) {
                    applyTemplateList.add(dynamicObject.getLong("applytemplate"));
                }
            }
        }

        templateMap.put("apply", applyTemplateList);
        templateMap.put("budget", budgetTemplateList);

        return templateMap;
    }

    /**
     * 分组
     *
     * @param year
     * @param version
     * @param datatype
     * @return
     */
    private List<Long> getSchemesGroup(long year, long version, long datatype) {

        // 先分组
        DynamicObjectCollection schemeObjects = ReportSchemeAssignService.getInstance().querySchemesGroup(year, version, datatype, this.getModelId());

        // 对方案id去重
        Set<Long> schemeSet = new HashSet<>(16);

        // Scheme ids are de-duplicated through a set, so the returned list has no fixed order.
        for (DynamicObject dynamicObject : schemeObjects) {
            schemeSet.add(dynamicObject.getLong("scheme"));
        }

        return new ArrayList<>(schemeSet);
    }
}
