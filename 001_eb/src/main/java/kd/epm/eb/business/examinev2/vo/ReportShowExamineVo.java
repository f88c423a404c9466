/*
 * Bundles what an analysis report's drill-through needs about one audit line: the line's basic
 * data, whether it passed on the current report context, whether the "more" button shows, and the
 * per-row rule detail held in a ReportShowExamineRow.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;

import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * @Classname: ReportShowExamineVo
 * @Description: 综合分析报表穿透中审核相关属性
 */
public class ReportShowExamineVo implements Serializable {
    /** 审核条线基本信息*/
    private ExamineDto examineDto;
    /**  审核条线在当前报表环境上的审核结果(审核是否通过)*/
    private ExamineCheckResultEnum examineCheckResultEnum;
    /**是否显示更多按钮，默认true*/
    private boolean showMore;
    /**具体行的审核规则*/
    private ReportShowExamineRow reportShowExamineRow;

    /**
     * showMore starts true, so callers only set it when the button is to be hidden;
     * reportShowExamineRow stays null until its setter is called.
     */
    public ReportShowExamineVo(ExamineDto examineDto, ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineDto = examineDto;
        this.examineCheckResultEnum = examineCheckResultEnum;
        this.showMore=true;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public ReportShowExamineRow getReportShowExamineRow() {
        return reportShowExamineRow;
    }

    public void setReportShowExamineRow(ReportShowExamineRow reportShowExamineRow) {
        this.reportShowExamineRow = reportShowExamineRow;
    }

}
