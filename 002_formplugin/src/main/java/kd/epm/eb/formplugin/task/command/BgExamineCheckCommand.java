/*
 * Runs an examine check on the report open in the task form and reports the outcome as a
 * notification and a boolean return value. doExecute hands off to checkCurReportExamine, which
 * stops on an unsaved report and otherwise builds a SingleExamineCheckRequest and sends it to the
 * examine check service. The request's range comes from getReportCheckRange. That method first has
 * replacePageDim replace the page dimensions Entity, BudgetPeriod, DataType and Version with
 * members derived from the report process. A fixed template then yields one CheckRange per
 * qualifying area, and any other template yields a single range. The key given at construction
 * only decides whether a missing check result is announced.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.examinev2.service.ExamineCheckServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang.StringUtils;

public class BgExamineCheckCommand extends BgTaskExecuteCommand implements MainPage {

    private static final Log log = LogFactory.getLog(BgExamineCheckCommand.class);


    /**
     * Only page dimensions whose number is in this set are replaced in replacePageDim. Any other
     * page dimension keeps the members read from the spread.
     */
    private static final Set<String> replaceDimSets = Sets.newHashSet("Entity", "BudgetPeriod", "DataType", "Version");

    /**
     * Compared case-insensitively with "examine_check" and "examine_remark". Only those two keys
     * show a tip when the service returns no result.
     */
    private String key;

    public BgExamineCheckCommand(String key) {
        this.key = key;

    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        checkCurReportExamine(formPlugin);
    }


    // 当前报表勾稽检查
    private void checkCurReportExamine(IBgTaskExecutePlugin formPlugin) {

        // A blank report id in the page cache means the report has not been saved, so the check
        // ends with a tip before any request is built.
        String curReportId = pageCache.get("current_report_id");
        if (StringUtils.isBlank(curReportId)) {
            formView.showTipNotification(ResManager.loadKDString("请先保存当前报表后再进行勾稽检查。", "BgExamineCheckCommand_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The request carries the current user, the model and the PREPARING_CHECK trigger event.
        // The check range and the variable values are added below.
        SingleExamineCheckRequest singleExamineCheckRequest = new SingleExamineCheckRequest();
        singleExamineCheckRequest.setExecutorId(UserUtils.getUserId());
        singleExamineCheckRequest.setModelId(formPlugin.getModelId());
        singleExamineCheckRequest.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);

        ReportCheckRange reportCheckRange = getReportCheckRange(formPlugin);
        singleExamineCheckRequest.setReportCheckRange(reportCheckRange);

        AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
        // Variable values are looked up by process type, model and task process id, with the
        // constant "1" as the last argument. getReportCheckRange passes the template's own
        // variable base in that position instead.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(reportProcessPlugin.getProcessType(), formPlugin.getModelId(), reportProcessPlugin.getTaskProcessId(), "1");
        singleExamineCheckRequest.setVarValues(varValues);
        // Preset to true, so the view returns true when the service gives no result. Only a
        // non-null report overwrites it after the switch.
        formView.setReturnData(true);
        log.info("abc examine BgExamineCheckCommand check start:" + System.currentTimeMillis());
        log.info("reportExamineCheck:" + formPlugin.getModelId() + SerializationUtils.toJsonString(reportCheckRange));
        ExamineCheckReport examineCheckReport = ExamineCheckServiceImpl.getInstance().singleCheck(singleExamineCheckRequest);

        // A null report is taken to mean the template has no examine relation bound. The tip
        // appears only for the two keys; otherwise the method ends silently, still returning the
        // preset true.
        if (examineCheckReport == null) {
            if ("examine_check".equalsIgnoreCase(key) || "examine_remark".equalsIgnoreCase(key)) {
                formView.showTipNotification(ResManager.loadKDString("模板未绑定勾稽关系，不能进行勾稽检查。", "BgExamineCheckCommand_1", "epm-eb-formplugin", new Object[0]));
            }

        } else {
            // Pass and Annotation share the success message, and NoPass and OverRange share the
            // failure message. A result value not listed shows nothing but still sets the return
            // data below.
            switch (examineCheckReport.getExamineCheckResultEnum()) {
                case NoExamine:
                    formView.showTipNotification(ExamineCheckResultEnum.NoExamine.getDescription().loadKDString());
                    break;
                case Pass:
                case Annotation:
                    formView.showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "BgExamineCheckCommand_2", "epm-eb-formplugin", new Object[0]));
                    break;
                case NoPassIgnore:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(不影响提交)，请对不通过的报告批注说明。", "BgExamineCheckCommand_6", "epm-eb-formplugin", new Object[0]));
                    break;
                case NoPassCanAnnotation:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过(可批注)，请对不通过的报告批注说明。", "BgExamineCheckCommand_7", "epm-eb-formplugin", new Object[0]));
                    break;
                case NoPass:
                case OverRange:
                    formView.showTipNotification(ResManager.loadKDString("勾稽检查不通过。", "BgExamineCheckCommand_3", "epm-eb-formplugin", new Object[0]));
                    break;
            }

            // The returned boolean comes from the result enum's isPass, independent of which
            // notification was shown.
            formView.setReturnData(examineCheckReport.getExamineCheckResultEnum().isPass());
        }
        log.info("abc examine BgExamineCheckCommand check end:" + System.currentTimeMillis());
    }


    /**
     * Collects the members to check. For a fixed template each area gives one CheckRange, filled
     * out with every other dataset dimension; for other templates one CheckRange covers all
     * members. Every CheckRange is built with 1 as its first argument and the spread's dimension
     * views.
     */
    private ReportCheckRange getReportCheckRange(IBgTaskExecutePlugin formPlugin) {
        IModelCacheHelper modelCache = this.formPlugin.getReportProcessPlugin().getModelCacheHelper();
        IEbSpreadManager spreadManager = this.formPlugin.getReportProcessPlugin().getSpreadManager();
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        Map<String, Set<String>> floatMemberMap = spreadManager.getFloatMembers();
        List<CheckRange> mapList = new ArrayList<>(16);
        ITemplateModel templateModel = this.formPlugin.getReportProcessPlugin().getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Long processId = formPlugin.getReportProcessPlugin().getProcessId();

        // Done before the area loop, so both the fill-in of missing dimensions and the non-fixed
        // branch see the process-derived page members.
        allDimMems = replacePageDim(modelCache, allDimMems, templateModel, processId);

        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(spreadManager.getProcessType(), this.formPlugin.getModelId(), spreadManager.getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
        if (templateModel instanceof FixTemplateModel) {
            FixTemplateModel _templateModel = (FixTemplateModel) templateModel;

            for (IMultiAreaSetting multiAreaSetting : _templateModel.getAreaRanges()) {
                // The area's start position is the key both for reading its row and column members
                // and for looking up its dimension view.
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                //按照每块起始位置为准，取维度成员。

                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(allDimMems.size());
                Map<String, Collection<Member>> areaRowColMembers = _templateModel
                    .retrieveRowColMembersWithScope(areaIndex);
                // An area with no row or column members contributes no CheckRange.
                if (MapUtils.isEmpty(areaRowColMembers)) {
                    continue;
                }

                for (Map.Entry<String, Collection<Member>> entry : areaRowColMembers.entrySet()) {
                    Set<String> areaMembers = new HashSet<>(16);
                    for (Member member : entry.getValue()) {
                        // Each row/column member is first resolved through the report variables. A
                        // member whose range is ONLY adds just that resolved number. Any other
                        // range is expanded through the model cache under this area's dimension
                        // view. For example, a non-ONLY member for which the cache returns three
                        // members adds those three numbers.
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);

                        if (RangeEnum.ONLY.getIndex() != member.getRange()) {
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, entry.getKey(), areaIndex);
                            List<kd.epm.eb.common.cache.impl.Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            // A null cache result adds nothing for that member, which can leave
                            // the dimension's set empty.
                            if (cacheMems != null) {
                                areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        } else {
                            areaMembers.add(realDimByVar);
                        }
                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                //判断是否需要排除
                if (multiAreaSetting.getFloatOnWhere() == 0) {
                    // Float filter, applied only when the area's floatOnWhere is 0. With no float
                    // members at all, the area is skipped. Otherwise each area dimension that has
                    // float members is narrowed in place to the intersection, and an empty
                    // intersection drops the whole area. Example: area Account {A,B} against float
                    // Account {C} gives an empty set, so no CheckRange is added. Area dimensions
                    // without float members are left as they are.
                    if (MapUtils.isEmpty(floatMemberMap)) {
                        continue;
                    }
                    boolean hasEmpty = false;
                    for (Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()) {
                        Set<String> _members = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if (_members == null) {
                            continue;
                        }
                        memNumbers.retainAll(_members);
                        if (memNumbers.isEmpty()) {
                            hasEmpty = true;
                            break;
                        }
                    }
                    if (hasEmpty) {
                        continue;
                    }
                }

                // Dataset dimensions absent from the area's rows and columns take a copy of the
                // report-wide members, so each area owns its own sets.
                for (Dimension dimension : dimensionList) {
                    String dimNumber = dimension.getNumber();
                    if (areaMemberMap.containsKey(dimNumber)) {
                        continue;
                    }
                    areaMemberMap.put(dimNumber, new HashSet<>(allDimMems.get(dimNumber)));
                }
                mapList.add(new CheckRange(1, dimensionViews,
                    areaMemberMap));
            }
        } else {
            // Non-fixed templates check the whole report in one range, using the page-replaced map
            // directly.
            mapList.add(new CheckRange(1, dimensionViews,
                allDimMems));
        }
        // Dataset and template ids come from the template base info, and the process id from the
        // report process plugin.
        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(formPlugin.getReportProcessPlugin().getProcessId());
        reportCheckRange.setCheckRangeList(mapList);
        return reportCheckRange;
    }

    private Map<String, Set<String>> replacePageDim(IModelCacheHelper modelCache, Map<String, Set<String>> allDimMems, ITemplateModel templateModel, Long processId) {
        // Only the first process returned for the id is used. With no process, or a template
        // without page dimensions, the input map is returned unchanged.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(Lists.newArrayList(processId));
        ReportProcess reportProcess = null;
        if (CollectionUtils.isNotEmpty(reportProcessList)) {
            reportProcess = reportProcessList.get(0);
        }
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        if (reportProcess != null && !CollectionUtils.isEmpty(pageMems)) {
            Map<String, Set<String>> newDimMembers = Maps.newHashMapWithExpectedSize(allDimMems.size());
            for (IPageDimensionEntry pageMem : pageMems) {
                String dimNumber = pageMem.getDimension().getNumber();
                if (!replaceDimSets.contains(dimNumber)) {
                    continue;
                }
                //判断是否为上述维度中的一个
                switch (dimNumber) {
                    case "Entity":
                        Long entityId = reportProcess.getEntityId();
                        kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, entityId);
                        Set<String> members = modelCache.getMember(dimNumber, reportProcess.getEntityViewId(), member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        newDimMembers.put(dimNumber, members);
                        break;
                    case "BudgetPeriod":
                        Long periodId = reportProcess.getPeriodId();
                        member = modelCache.getMember(dimNumber, periodId);
                        members = modelCache.getMember(dimNumber, member.getNumber(), RangeEnum.ALL.getIndex()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                        newDimMembers.put(dimNumber, members);
                        break;
                    case "DataType":
                        Long dataTypeId = reportProcess.getDataTypeId();
                        member = modelCache.getMember(dimNumber, dataTypeId);
                        newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                        break;
                    case "Version":
                        Long versionId = reportProcess.getVersionId();
                        member = modelCache.getMember(dimNumber, versionId);
                        newDimMembers.put(dimNumber, Sets.newHashSet(member.getNumber()));
                        break;
                }
            }
            // If no page dimension is in replaceDimSets, the original map is returned as is.
            if (newDimMembers.isEmpty()) {
                return allDimMems;
            }
            // Dimensions that were not replaced keep their spread members. The result therefore
            // covers every key of allDimMems, with the replaced sets taking precedence over the
            // spread's.
            allDimMems.forEach((dimNumber, memNumbers) -> {
                if (!newDimMembers.containsKey(dimNumber)) {
                    newDimMembers.put(dimNumber, memNumbers);
                }
            });
            return newDimMembers;
        }
        return allDimMems;
    }
}
