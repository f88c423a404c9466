/*
 * Runs budget examine checks for one report or a batch of reports and stores the results. Both
 * entry points first validate the request and fill defaults, then look up the examine formulas
 * bound to each report's template through the per-model ExamineCache. Templates with no bound
 * formula have their stored check reports and annotations deleted. Annotated reports are not
 * re-checked, and their stored result is returned instead. Every other report gets its own
 * ExamineCheckAction, configured with the model, trigger event, executor, dataset, check ranges,
 * template and formulas, whose report is saved through ExamineCheckReportServiceImpl while phase
 * timings are collected in a Stats object and logged.
 */
package kd.epm.eb.business.examinev2.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.business.examinev2.cache.ExamineCacheContext;
import kd.epm.eb.business.examinev2.check.ExamineCheckAction;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 审核服务实现
 */
public class ExamineCheckServiceImpl implements ExamineCheckService {
    public static final Log log = LogFactory.getLog(ExamineCheckServiceImpl.class);
    /**
     * Eagerly created singleton; the private constructor below makes getInstance the only way to
     * obtain the service.
     */
    private static final ExamineCheckService INSTANCE = new ExamineCheckServiceImpl();
    public static final String logTag = "budget-examine-check:";
    private ExamineCheckServiceImpl() {
    }

    public static ExamineCheckService getInstance() {
        return INSTANCE;
    }

    @Override
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        log.info(logTag, request.toString());
        // Must run before the range is read on the next lines, because it throws when the range is
        // null or has no check ranges; it also fills the executor and trigger event later handed
        // to the action.
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("singleCheck");
        stats.appendMessage("reportProcessId is" + request.getReportCheckRange().getReportProcessId());

        //1. 查询绑定的审核公式
        Stats.StatItem queryBindExamine = stats.createLinearStatItem("queryBindExamine");
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(request.getModelId());
        Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(request.getReportCheckRange().getTemplateId());
        // With no bound formula there is nothing to check, so any earlier result and annotation
        // for this report process are removed and null is returned; callers must accept a null
        // report.
        if (examineDtos.isEmpty()) {
            queryBindExamine.append("this template no bind examine,don't need check");
            //删除之前的审核
            ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
            //抹除标注
            ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
            log.info(stats.toString(logTag));
            return null;
        }

        queryBindExamine.append(examineDtos.stream().map(ExamineDto::getNumber).collect(Collectors.toList()));

        //已有标注的报表不再审核，直接返回已有的审核结果
        if (ExamineCheckReportServiceImpl.getInstance().getAnnotationInfo(request.getModelId(), request.getReportCheckRange().getReportProcessId()) != null) {
            stats.appendMessage("this report has annotation,don't need check.");
            ExamineCheckReport examineCheckReport = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcess(request.getReportCheckRange().getReportProcessId());
            // An annotation without a stored report: the deletes clear the leftover annotation,
            // the method returns the null report, and no check runs on this call.
            if (examineCheckReport == null) {
                //删除之前的审核
                ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
                //抹除标注
                ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(Lists.newArrayList(request.getReportCheckRange().getReportProcessId()));
            }
            log.info(stats.toString(logTag));
            return examineCheckReport;
        }

        //2. 执行审核
        Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(request.getReportCheckRange().getDatasetId());
        List<ExamineBo> examineBos = examineDtos.stream().map(v -> new ExamineBo(v, busModelId, request.getVarValues())).collect(Collectors.toList());
        ExamineCheckAction examineCheckAction = new ExamineCheckAction();
        examineCheckAction.setModelId(request.getModelId());
        examineCheckAction.setTargetEvent(request.getTriggerEvent());
        examineCheckAction.setExecutorId(request.getExecutorId());
        examineCheckAction.setDatasetId(request.getReportCheckRange().getDatasetId());
        examineCheckAction.setCheckRangeList(request.getReportCheckRange().getCheckRangeList());
        examineCheckAction.setTemplateId(request.getReportCheckRange().getTemplateId());
        examineCheckAction.setReportProcessId(request.getReportCheckRange().getReportProcessId());
        examineCheckAction.setExamineBoList(examineBos);
        // Id-to-number map covering every template of the model, not only this report's template.
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(request.getModelId());
        examineCheckAction.setTemplateIdToNumMap(templateInfoMap);
        // Linear stat items mark phase boundaries; the returned item is not needed, only its
        // creation time.
        stats.createLinearStatItem("doExamine");
        ExamineCheckReport examineCheckReport = examineCheckAction.doExamineCheck();
        stats.createLinearStatItem("saveReport");
        // Persisted before returning, so the caller gets the same report that was stored.
        ExamineCheckReportServiceImpl.getInstance().saveCheckReport(examineCheckReport);
        log.info(stats.toString(logTag));
        return examineCheckReport;
    }

    @Override
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        log.info(logTag, request.toString());
        checkRequestAndSetDefaultValue(request);
        Stats stats = new Stats("multiCheck");

        //1. 按照模板聚合
        List<ReportCheckRange> reportCheckRangeList = request.getReportCheckRangeList();
        // Removals from this set in the loop below happen after the two bulk queries have run, so
        // they only affect the later log message.
        Set<Long> reportProcessId = reportCheckRangeList.stream().map(ReportCheckRange::getReportProcessId).collect(Collectors.toSet());
        stats.appendMessage("reportProcessId is" + reportProcessId);
        //1.1 查询db中已经存在的审核结果
        List<ExamineCheckReport> examineCheckReports = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessList(reportProcessId);
        // The query must return at most one report per report process id, because Collectors.toMap
        // throws IllegalStateException on a duplicate key.
        Map<Long, ExamineCheckReport> dbReportHasMap = examineCheckReports.stream().collect(Collectors.toMap(ExamineCheckReport::getReportProcessId, v -> v));
        //1.2 查询已有的标注，有标注且已有审核结果的直接跳过
        Map<Long, Long> annotationMap = ExamineCheckReportServiceImpl.getInstance().getAnnotationInfos(request.getModelId(), reportProcessId);

        stats.createLinearStatItem("queryExamine");
        // Grouping by template lets the bound formulas be fetched once per template; the grouping
        // map gives no fixed template order.
        Map<Long, List<ReportCheckRange>> tempReportPrecess = reportCheckRangeList.stream()
                .collect(Collectors.groupingBy(ReportCheckRange::getTemplateId));
        Long modelId = request.getModelId();
        ExamineCache examineCache = ExamineCacheContext.getOrCreate(modelId);
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(request.getModelId());
        // Shared across templates and keyed by formula number, so a formula bound to two templates
        // is built once and keeps the busModelId of whichever template reached it first.
        Map<String, ExamineBo> examineBoMap = Maps.newLinkedHashMap();
        List<ExamineCheckReport> examineCheckReportList = new ArrayList<>(16);
        //需要保存进db的数据
        List<ExamineCheckReport> toSave = new ArrayList<>(16);
        //2. 已经获取了审核和模板，开始进行审核
        for (Map.Entry<Long, List<ReportCheckRange>> entry : tempReportPrecess.entrySet()) {
            Long tempId = entry.getKey();
            Stats.StatItem doExamine = stats.createLinearStatItem("doExamine,temp:" + tempId);
            Set<ExamineDto> examineDtos = examineCache.getExamineByTempId(tempId);
            // CollectionUtils.isEmpty also treats a null set as empty, so such templates are
            // cleaned up the same way as the single path.
            if (CollectionUtils.isEmpty(examineDtos)) {
                doExamine.append("this template no bind examine,don't need check");
                List<Long> needDelReportProcessIds = entry.getValue().stream()
                        .map(ReportCheckRange::getReportProcessId)
                        .collect(Collectors.toList());
                // These ids are dropped from the working set because their results were deleted
                // rather than checked.
                reportProcessId.removeAll(needDelReportProcessIds);
                //删除之前的审核
                ExamineCheckReportServiceImpl.getInstance().deleteCheckReport(needDelReportProcessIds);
                //抹除标注
                ExamineCheckReportServiceImpl.getInstance().delAnnotationInfos(needDelReportProcessIds);
                continue;
            }
            //通过数据集获取业务模型
            Long busModelId = ModelCacheContext.getOrCreate(request.getModelId()).getBusModelByDataSet(entry.getValue().get(0).getDatasetId());
            List<ExamineBo> examineBos = Lists.newArrayListWithExpectedSize(examineDtos.size());
            for (ExamineDto examineDto : examineDtos) {
                examineBos.add(examineBoMap.computeIfAbsent(examineDto.getNumber(), v -> new ExamineBo(examineDto, busModelId, request.getVarValues())));
            }
            List<ReportCheckRange> reportCheckRanges = entry.getValue();
            doExamine.append("reportProcessSize:" + reportCheckRanges.size());
            //2.1 针对一个模板下的所有报表进行处理
            for (ReportCheckRange reportCheckRange : reportCheckRanges) {
                // Skipping needs both an annotation and a stored report. An annotated report with
                // no stored result is checked again here, unlike in singleCheck. Skipped reports
                // go into the returned list but not into toSave.
                if (annotationMap.containsKey(reportCheckRange.getReportProcessId()) && dbReportHasMap.containsKey(reportCheckRange.getReportProcessId())) {
                    reportProcessId.remove(reportCheckRange.getReportProcessId());
                    doExamine.append("this report has annotation,don't need check:" + reportProcessId);
                    examineCheckReportList.add(dbReportHasMap.get(reportCheckRange.getReportProcessId()));
                    continue;
                }
                // Each report gets a fresh action, while the examineBos list is shared by all
                // reports of the template.
                ExamineCheckAction examineCheckAction = new ExamineCheckAction();
                examineCheckAction.setModelId(request.getModelId());
                examineCheckAction.setTargetEvent(request.getTriggerEvent());
                examineCheckAction.setExecutorId(request.getExecutorId());
                examineCheckAction.setDatasetId(reportCheckRange.getDatasetId());
                examineCheckAction.setCheckRangeList(reportCheckRange.getCheckRangeList());
                examineCheckAction.setTemplateId(reportCheckRange.getTemplateId());
                examineCheckAction.setReportProcessId(reportCheckRange.getReportProcessId());
                examineCheckAction.setExamineBoList(examineBos);
                examineCheckAction.setTemplateIdToNumMap(templateInfoMap);
                ExamineCheckReport examineCheckReport = examineCheckAction.doExamineCheck();
                examineCheckReportList.add(examineCheckReport);
                toSave.add(examineCheckReport);
            }
        }
        stats.createLinearStatItem("saveReport,size:" + toSave.size());
        // Everything is saved in one call after the loop, so an exception thrown by any check
        // leaves this batch unsaved.
        ExamineCheckReportServiceImpl.getInstance().saveCheckReport(toSave);
        log.info(stats.toString(logTag));
        return examineCheckReportList;
    }

    /**
     * Batch validation: an empty model id throws. A missing executor defaults to the current user
     * and a missing trigger event defaults to PREPARING_CHECK. Every range in the list must pass
     * checkReportCheckRange, so one bad range rejects the whole batch.
     */
    private void checkRequestAndSetDefaultValue(MultiExamineCheckRequest request) {
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        for (ReportCheckRange reportCheckRange : request.getReportCheckRangeList()) {
            checkReportCheckRange(reportCheckRange);
        }
    }

    /**
     * Same rules as the batch variant, applied to the request's single range.
     */
    private void checkRequestAndSetDefaultValue(SingleExamineCheckRequest request) {
        if (IDUtils.isEmptyLong(request.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "ExamineCheckServiceHelper_2", "epm-eb-business"));
        }
        if (IDUtils.isEmptyLong(request.getExecutorId())) {
            request.setExecutorId(RequestContext.getOrCreate().getCurrUserId());
        }
        if (request.getTriggerEvent() == null) {
            request.setTriggerEvent(TriggerEventEnum.PREPARING_CHECK);
        }
        checkReportCheckRange(request.getReportCheckRange());
    }

    /**
     * Rejects a null range or one with no check ranges, using the same "report is empty" business
     * exception.
     */
    private void checkReportCheckRange(ReportCheckRange reportCheckRange) {
        if (reportCheckRange == null || CollectionUtils.isEmpty(reportCheckRange.getCheckRangeList())) {
            throw new KDBizException(ResManager.loadKDString("报表为空，请检查。", "ExamineCheckServiceHelper_3", "epm-eb-business"));
        }
    }
}
