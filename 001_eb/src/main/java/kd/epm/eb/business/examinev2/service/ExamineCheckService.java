package kd.epm.eb.business.examinev2.service;

import java.util.List;

import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * description: 审核服务定义
 */
public interface ExamineCheckService {
    /**
     * 单张报表的审核
     *
     * @param request 请求参数{@link SingleExamineCheckRequest}
     * @return {@link ExamineCheckReport} 审核结果
     */
    ExamineCheckReport singleCheck(SingleExamineCheckRequest request);

    /**
     * 多张报表的审核
     *
     * @param request 请求参数 {@link MultiExamineCheckRequest}
     * @return {@link ExamineCheckReport} 审核结果列表
     */
    List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request);
}
