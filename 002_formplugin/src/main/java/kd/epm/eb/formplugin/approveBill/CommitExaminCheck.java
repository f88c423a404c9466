/*
 * Runs the reconciliation (勾稽) rules bound to an approval bill's report templates and turns the
 * results into a yes/no answer for the submission. batchCheckExamine loads and parses each
 * template that has rules in the model's ExamineCache. doCheckExamine then asks
 * getReportCheckRange for one ReportCheckRange per template, or per report record in CheckInList
 * mode, and sends all of them in a single MultiExamineCheckRequest to
 * ExamineCheckServiceImpl.multiCheck. Each range merges area row/column members, page-locked
 * members from getPageMems, and members the template references. The results choose the
 * notification shown on the form view and whether to return false, which blocks the submission.
 * They can also append an annotation notice to the approve note of the passed-in
 * ApproveBillSubMitInfo.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 描  述：审批单提交时执行勾稽公式检查。
 *
 */

public class CommitExaminCheck {

    private static final Log log = LogFactory.getLog(CommitExaminCheck.class);

    /**
     * Page dimensions whose members come from the submission context (organisation, year period,
     * data type, version) instead of from the template. Both getPageMems overloads switch on
     * exactly these four numbers.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity","BudgetPeriod","DataType","Version");


    /**
     *   批量检查勾稽公式
     *   ExamineExecTypeEnum类型为列表中的检查时，按每张上报表分别检查
     */
    public boolean batchCheckExamine(ExamineExecTypeEnum execTypeEnum, ApproveBillSubMitInfo rptInfo, IFormView formView, IBgTaskExecutePlugin formPlugin){
        // With no report records there is nothing to check, so the submission is allowed (true).
        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if(rptTemps == null || rptTemps.size() == 0){
            return true;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptTemps);
        // Report variable values are resolved once, from the first record's task list id, and
        // every template and range below shares them.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(String.valueOf(rptInfo.getRptProcessType()),
                rptInfo.getSubmitDims().getModelId(), rptInfo.getRptTemps().iterator().next().getTaskListId());
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(rptInfo.getSubmitDims().getModelId());

        List<ITemplateModel> templateModels = new ArrayList<>(tempids.size());
        for (Long temp: tempids){
            // Templates with no examine rule in the cache are skipped before any database load, so
            // only templates that can produce a check result are parsed.
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(temp);
            if(CollectionUtils.isEmpty(examineDtos)){
                continue;
            }
            // The template entity supplies the layout JSON ("data") and the base info copied into
            // BgTemplate below.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(temp,"eb_templateentity");
            String data = (String) dyna.get("data");
            // A template without stored layout JSON is left out of the check.
            if(StringUtils.isEmpty(data)){
                continue;
            }
            BgTemplate templateBaseInfo = new BgTemplate();
            templateBaseInfo.setId(dyna.getLong("id"));
            templateBaseInfo.setName(dyna.getString("name"));
            templateBaseInfo.setNumber(dyna.getString("number"));
            templateBaseInfo.setDataunit(dyna.getString("dataunit"));
            templateBaseInfo.setModelID(dyna.getLong("model.id"));
            templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
            templateBaseInfo.setBizModel(dyna.getLong("dataset.businessmodel.id"));
            // The dataset id set here is read again later to get the dataset's dimension list and
            // to resolve dimension views per area.
            templateBaseInfo.setDatasetID(dyna.getDynamicObject("dataset").getLong("id"));
            templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
            ITemplateModel templateModel;
            if (StringUtils.isNotEmpty(data)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
            } else {
                templateModel = TemplateFactory.buildTemplateModel();
            }
            // Base info must be attached because doCheckExamine groups records by its template id
            // and getReportCheckRange reads the id and dataset id from it.
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            templateModels.add(templateModel);
        }
        if(CollectionUtils.isEmpty(templateModels)){
            // Only the list check tells the user that no template has rules bound. Every mode
            // still returns true, so submission goes ahead.
            if(ExamineExecTypeEnum.CheckInList == execTypeEnum) {
                formView.showTipNotification(ResManager.loadKDString("模板未绑定勾稽关系，不能进行勾稽检查。", "BgExamineCheckCommand_1", "epm-eb-formplugin"));
            }
            return true;
        }
        return doCheckExamine(execTypeEnum, formPlugin, formView, modelCache, templateModels, rptInfo, varValues);
    }

    /**
     * Page members for a whole-submission check. For each page dimension, Entity becomes the
     * submitted org plus all its descendants (RangeEnum.ALL) in the submit view. BudgetPeriod
     * becomes the year period's RangeEnum.ALL range, found without a view id. DataType and Version
     * each become their single submitted member. Any other page dimension takes the template's
     * referenced members from allDimMems. A template with no page dimensions yields an empty map.
     */
    private Map<String, Collection<String>> getPageMems(ApproveBillSubMitInfo rptInfo, IModelCacheHelper modelCache, Map<String, Collection<String>> allDimMems,
                                                        ITemplateModel templateModel) {
        Map<String,Collection<String >> pageMembers = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if(pageMems == null || pageMems.size() == 0){
            return pageMembers;
        }
        Set<String > members = null;
        for(IPageDimensionEntry pageMem: pageMems){
            String dimKey = pageMem.getDimension().getNumber();
            // Context dimensions are filled from the submit dims and then skip the generic
            // allDimMems lookup through the continue below.
            if(replaceDimSets.contains(dimKey)) {
                Long orgViewId = rptInfo.getSubmitDims().getViewId();
                switch (dimKey){
                    case "Entity":
                        Member member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getOrgId());
                        if (member != null) {
                            members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(o -> o.getNumber()).collect(Collectors.toSet());
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "BudgetPeriod":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getYearPeriodId());
                        members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(o -> o.getNumber()).collect(Collectors.toSet());
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getDataTypeId());
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                    case "Version":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getVersionId());
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                }
                continue;
            }
            // A page dimension the template does not reference maps to null here, because
            // allDimMems.get returns null for a missing key.
            pageMembers.put(dimKey, allDimMems.get(dimKey));
        }
        return pageMembers;
    }

    /**
     * Same as the submission-level overload, except that Entity is taken from the individual
     * report record's org. In CheckInList mode this makes each record be checked against its own
     * organisation subtree. BudgetPeriod, DataType and Version still come from the submit dims.
     */
    private Map<String, Collection<String>> getPageMems(ApproveBillSubMitInfo rptInfo, ApproveBillRptTemp approveBillRptTemp,
                                                        Map<String, Collection<String>> allDimMems,
                                                        IModelCacheHelper modelCache, ITemplateModel templateModel) {
        Map<String,Collection<String >> pageMembers = new HashMap<>(16);
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if(pageMems == null || pageMems.size() == 0){
            return pageMembers;
        }
        Set<String > members = null;
        for(IPageDimensionEntry pageMem: pageMems){
            String dimKey = pageMem.getDimension().getNumber();
            if(replaceDimSets.contains(dimKey)) {
                Long orgViewId = rptInfo.getSubmitDims().getViewId();
                switch (dimKey){
                    case "Entity":
                        // Per-record org: records of the same template but of different orgs get
                        // different Entity page members.
                        Member member = modelCache.getMember(dimKey, approveBillRptTemp.getOrgId());
                        if (member != null) {
                            members = modelCache.getMember(dimKey, orgViewId, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(o -> o.getNumber()).collect(Collectors.toSet());
                        }
                        pageMembers.put(dimKey, members);
                        break;
                    case "BudgetPeriod":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getYearPeriodId());
                        members = modelCache.getMember(dimKey, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(o -> o.getNumber()).collect(Collectors.toSet());
                        pageMembers.put(dimKey, members);
                        break;
                    case "DataType":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getDataTypeId());
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                    case "Version":
                        member = modelCache.getMember(dimKey, rptInfo.getSubmitDims().getVersionId());
                        pageMembers.put(dimKey, Sets.newHashSet(member.getNumber()));
                        break;
                }
                continue;
            }
            pageMembers.put(dimKey, allDimMems.get(dimKey));
        }
        return pageMembers;
    }


    /**
     * Builds one request for all templates, runs it, and maps the outcome. It returns false when
     * any report is not a pass, with a NoPass message or an annotatable-failure message. Otherwise
     * it returns true, warning on NoPassIgnore, and may append an annotation notice to the approve
     * note.
     */
    private boolean doCheckExamine(ExamineExecTypeEnum execTypeEnum, IBgTaskExecutePlugin formPlugin,
                                   IFormView formView,
                                   IModelCacheHelper modelCache,
                                   List<ITemplateModel> templateModels,
                                   ApproveBillSubMitInfo rptInfo,
                                   Map<String, Map<String, String>> varValues
    ) {
        MultiExamineCheckRequest multiExamineCheckRequest = new MultiExamineCheckRequest();
        multiExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        multiExamineCheckRequest.setModelId(formPlugin.getModelId());
        // The trigger event marks this check as a budget table submission.
        multiExamineCheckRequest.setTriggerEvent(TriggerEventEnum.BUDGET_TABLE_SUBMIT);

        List<ReportCheckRange> reportCheckRanges = new ArrayList<>(templateModels.size());
        // The same list object is attached before being filled, so the ranges added in the loop
        // below travel with the request.
        multiExamineCheckRequest.setReportCheckRangeList(reportCheckRanges);
        multiExamineCheckRequest.setVarValues(varValues);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());

        // 缓存按照模板id的分类的上报记录
        Map<Long, List<ApproveBillRptTemp>> reportProcessMap = Collections.emptyMap();
        if(execTypeEnum == ExamineExecTypeEnum.CheckInList) {
            // Example: records A (template 1, org X) and B (template 1, org Y) give two ranges for
            // template 1, one per org. Other modes keep the empty map and build one range per
            // template.
            reportProcessMap = rptInfo.getRptTemps().stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getTempId));
        }
        for (ITemplateModel templateModel : templateModels) {
            if(execTypeEnum == ExamineExecTypeEnum.CheckInList){
                List<ApproveBillRptTemp> approveBillRptTemps = reportProcessMap.get(templateModel.getTemplateBaseInfo().getId());
                // A parsed template with no record in this submission contributes no range in list
                // mode.
                if(approveBillRptTemps!=null) {
                    for (ApproveBillRptTemp approveBillRptTemp : approveBillRptTemps) {
                        ReportCheckRange reportCheckRange = getReportCheckRange(approveBillRptTemp, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                        if (reportCheckRange != null) {
                            reportCheckRanges.add(reportCheckRange);
                        }
                    }
                }
            } else{
                // A null record makes getReportCheckRange use the submission's org and the first
                // report id of the template.
                ReportCheckRange reportCheckRange = getReportCheckRange(null, modelCache, memberPropCache, templateModel, rptInfo, varValues);
                if (reportCheckRange != null) {
                    reportCheckRanges.add(reportCheckRange);
                }
            }
        }
        // If every template and area was filtered out, the service is not called and submission is
        // allowed.
        if(CollectionUtils.isEmpty(reportCheckRanges)) return true;
        List<ExamineCheckReport> examineCheckReports = ExamineCheckServiceImpl.getInstance().multiCheck(multiExamineCheckRequest);
        // true when at least one report result's isPass() is false; any such result makes this
        // method return false.
        boolean result = examineCheckReports.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass());
        if (result) {
            // NoPass distinguishes a hard failure from a failure that the message asks the user to
            // annotate.
            boolean match = examineCheckReports.stream().anyMatch(e -> {
                return e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPass;
            });
            if (match) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin"));
            } else {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(可批注)，请对不通过的报告批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin"));
            }
            return false;
        } else {
            // This branch runs only when every result passes, so a NoPassIgnore match here is a
            // passing difference that gets a warning instead of the success message.
            boolean match = examineCheckReports.stream().anyMatch(e -> {
                return e.getExamineCheckResultEnum() == ExamineCheckResultEnum.NoPassIgnore;
            });
            if (match) {
                formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(不影响提交)，请对不通过的报告批注说明。", "BgExamineCheckCommand_6", "epm-eb-formplugin"));
            } else {
                formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin"));
            }
            // Annotation results also pass. The notice is appended on a new line ("\r\n") to any
            // existing approve note, changing rptInfo for the caller.
            boolean hasAnnotation = examineCheckReports.stream().anyMatch(e ->{
                return ExamineCheckResultEnum.Annotation == e.getExamineCheckResultEnum();
            });
            if(hasAnnotation){
                String msg = ResManager.loadKDString("【勾稽检查】当前待审批表存在勾稽差异，已进行批注说明，请关注","CommitExaminCheck_0", "epm-eb-formplugin");
                if(StringUtils.isNotEmpty(rptInfo.getApproveNote())){
                    rptInfo.setApproveNote(rptInfo.getApproveNote()+"\r\n"+msg);
                }else {
                    rptInfo.setApproveNote(msg);
                }
            }
            return true;
        }
    }

    /**
     * Builds the check range of one template. approveBillRptTemp is null for a whole-submission
     * check and one report record in CheckInList mode. Returns null when no area produces a range.
     */
    private ReportCheckRange getReportCheckRange(ApproveBillRptTemp approveBillRptTemp, IModelCacheHelper modelCache,
                                                 MemberPropCache memberPropCache, ITemplateModel templateModel,
                                                 ApproveBillSubMitInfo rptInfo, Map<String, Map<String, String>> varValues) {

        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetID);
        // 获取当前模板中所有引用的维度成员
        Map<String, Collection<String>> allDimMems = templateModel.retrieveQuoteMembersWithChildren(modelCache.getModelobj().getId(), memberPropCache, varValues);
        Long reportOrgId;
        Map<String, Collection<String>> pageDims;
        // The record's org, when present, drives both the Entity page members and the Entity
        // narrowing of floating areas below.
        if(approveBillRptTemp!=null){
            reportOrgId = approveBillRptTemp.getOrgId();
            pageDims =  getPageMems(rptInfo, approveBillRptTemp, allDimMems, modelCache, templateModel);
        }else{
            // 页面锁定维度
            reportOrgId = rptInfo.getSubmitDims().getOrgId();
            pageDims = getPageMems(rptInfo, modelCache, allDimMems, templateModel);
        }
        /**
         * list对象存储的数据如下：
         * 包含所有当前模板参与勾稽的范围
         */
        List<CheckRange> mapList = new ArrayList<>(16);
        // Counts only the areas that are kept, so range indexes run 0, 1, 2… without gaps.
        int rangeIndex = 0;
        // Per dimension, the members allowed by the template's scope given the page members. It is
        // used to narrow areas whose getFloatOnWhere() is 0.
        Map<String, Set<String>> floatMemberMap = FixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues);

        // A FixTemplateModel yields one CheckRange per area range. Any other template model yields
        // a single range over the dataset's dimensions.
        if (templateModel instanceof  FixTemplateModel) {
            FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
            for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                /**
                 * map存储的数据如下：包含所有的参与勾稽的维度
                 * key维度
                 * value维度下的成员
                 */
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixTemplateModel.retrieveRowColMembersWithScope(areaIndex);
                // An area with no row/column members adds no range.
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    continue;
                }

                for (Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()) {
                    // key是维度，value是维度下面的成员
                    Set<String> areaMembers = new HashSet<>(16);
                    for (kd.epm.eb.common.model.Member member : entry.getValue()) {
                        // A property-type member expands to the members that refer to that
                        // property value; no refs adds nothing.
                        if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
                            Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(entry.getKey(), member.getLongNumber());
                            if (CollectionUtils.isNotEmpty(refMembers)) {
                                areaMembers.addAll(refMembers);
                            }
                        } else {
                            // Variables are swapped for the real member number first. A non-ONLY
                            // range is then expanded through the model cache in the area's
                            // dimension view, while ONLY adds just that member.
                            String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
                            if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                                Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, entry.getKey(), areaIndex);
                                List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                                if (cacheMems != null) {
                                    areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }
                            } else {
                                areaMembers.add(realDimByVar);
                            }
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                if (multiAreaSetting.getFloatOnWhere() == 0 ) {
                    // 检查当前空间中所有的维度，其中一个维度有不在空间范围中，不做勾稽检查
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }
                    boolean hasEmpty = false;
                    for(Map.Entry<String, Set<String>> dim: areaMemberMap.entrySet()){
                        Set<String> floatMembers = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        // 空间范围中可能没有这个维度
                        if(floatMembers == null){
                            continue;
                        }
                        // For Entity, the scope is first cut to the reporting org and its
                        // descendants in the area's view. Example: scope {A,B,C}, org A's subtree
                        // {A,A1} gives {A}; area members {A,B} then keep {A}.
                        if(SysDimensionEnum.Entity.getNumber().equals(dim.getKey())){
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetID, dim.getKey(), areaIndex);
                            Member submitMember = modelCache.getMember(dim.getKey(), dimensionViewId, reportOrgId);
                            if (submitMember != null) {
                                Set<String> members = modelCache.getMember(dim.getKey(), dimensionViewId, submitMember.getNumber(), RangeEnum.ALL.getIndex()).stream().map(o -> o.getNumber()).collect(Collectors.toSet());
                                floatMembers.retainAll(members);
                            }
                        }
                        // If any dimension's intersection is empty, the area cannot hold checked
                        // data and the whole area is skipped.
                        memNumbers.retainAll(floatMembers);
                        if(memNumbers.isEmpty()){
                            hasEmpty = true;
                            break;
                        }
                    }
                    if(hasEmpty){
                        continue;
                    }
                }
                // Every dataset dimension must get a non-empty member set. Area members come
                // first, then page-locked members, then referenced members, and finally the
                // dimension's none member.
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    // 如果包含，说明是行、列、添加的页面维度因为行列已经覆盖过。如果不包含参与勾稽的维度顺序，有可能是页面引用维度也有可能是模型上所有的成员
                    if(areaMemberMap.containsKey(dimNumber)){
                        continue;
                    }else if(pageDims.containsKey(dimNumber)){
                        // 优先于页面锁定的维度添加进入,报表上报的时候 页面锁定的维度是按照上报表所在的组织来锁定的
                        areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                        continue;
                    }
                    Collection<String> dimMembers = allDimMems.get(dimNumber);
                    // 如果某个维度下面没有成员，则添加一个无成员进去
                    // 如果所有上报表中的维度都没有设置值，则添加上模型下面的无维度
                    if (CollectionUtils.isEmpty(dimMembers)) {
                        // Example: a dimension the template never references is checked only at
                        // its none member.
                        areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        areaMemberMap.put(dimNumber, new HashSet<>(dimMembers));
                    }
                }
                // The range index is taken before incrementing, so the first kept area gets index
                // 0.
                mapList.add(new CheckRange(rangeIndex++, null, areaMemberMap));
            }
        } else {
            // Non-fixed templates have no area ranges, so page members and referenced members fill
            // every dimension of the dataset.
            Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
            for(Dimension dimension: dimensionList ){
                String dimNumber = dimension.getNumber();
                if(pageDims.containsKey(dimNumber)){
                    // 优先于页面锁定的维度添加进入,报表上报的时候 页面锁定的维度是按照上报表所在的组织来锁定的
                    areaMemberMap.put(dimNumber, new HashSet<>(pageDims.get(dimNumber)));
                    continue;
                }
                Collection<String> dimMembers = allDimMems.get(dimNumber);
                // 如果某个维度下面没有成员，则添加一个无成员进去
                // 如果所有上报表中的维度都没有设置值，则添加上模型下面的无维度
                if(CollectionUtils.isEmpty(dimMembers)){
                    areaMemberMap.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                }else{
                    areaMemberMap.put(dimNumber, new HashSet<>(dimMembers));
                }
            }
            // The single range of a non-fixed template always has index 0.
            mapList.add(new CheckRange(rangeIndex, null, areaMemberMap));
        }
        if(CollectionUtils.isEmpty(mapList)){
            // Returning null tells doCheckExamine to leave this template or record out of the
            // request.
            return null;
        }
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        if(approveBillRptTemp!=null) {
            // In record mode the range carries that record's report id. Otherwise it carries the
            // first report id that getRptIds returns for this template among the submission's
            // records.
            reportCheckRange.setReportProcessId(approveBillRptTemp.getRptId());
        }else{
            Set<Long> rptIds = ApproveBillCommon.getRptIds(rptInfo.getRptTemps(), templateModel.getTemplateBaseInfo().getId());
            reportCheckRange.setReportProcessId(rptIds.iterator().next());
        }
        reportCheckRange.setCheckRangeList(mapList);
        return reportCheckRange;
    }

}
