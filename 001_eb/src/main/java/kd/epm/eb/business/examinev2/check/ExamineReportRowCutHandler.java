/*
 * Trims the row items of examine check results so the stored report log stays near a row limit.
 * Each result goes through handler, which applies the current trim mode, adds the result's
 * remaining row count to a running total and keeps the result. When the total passes reportMaxRow,
 * it switches to keeping only failed rows and re-trims every result kept so far. If the total is
 * still over the limit, it cuts every result to the sampling size. Modes only escalate and are
 * never turned off.
 */
package kd.epm.eb.business.examinev2.check;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;

/**
 * 报表勾稽关系日志保存裁剪处理
 */
public class ExamineReportRowCutHandler {
    /**
     * Compared after unboxing, so a null limit or sampling size throws NullPointerException on
     * first use.
     */
    private final Integer reportMaxRow;
    private final Integer samplingRowSize;
    private int allRowSize;
    private boolean onlyStoreNoPass;
    private boolean allStoreSimple;
    private List<ExamineCheckResultForExamine> resultList = new ArrayList<>(16);

    public ExamineReportRowCutHandler(Integer reportMaxRow, Integer samplingRowSize) {
        this.reportMaxRow = reportMaxRow;
        this.samplingRowSize = samplingRowSize;
    }

    public void handler(ExamineCheckResultForExamine examineResult) {
        if (allStoreSimple) {
            allStoreSimple(examineResult);
        } else if (onlyStoreNoPass) {
            onlyStoreNoPass(examineResult);
        }

        // Counted after trimming, so the total reflects what will actually be stored.
        allRowSize += examineResult.getExamineCheckResultItemList().size();
        resultList.add(examineResult);

        // Already in the smallest mode, so there is nothing further to escalate.
        if (allStoreSimple) {
            return;
        }

        if (allRowSize > reportMaxRow) {
            if (!onlyStoreNoPass) {// 1.处理失败项
                setStoreNoPassTrue();
            }
            // Re-checked because setStoreNoPassTrue recounts. With reportMaxRow 100, a total of
            // 120 that drops to 40 stays in no-pass mode, while one that drops only to 110 moves
            // on to sampling.
            if (!allStoreSimple && allRowSize > reportMaxRow) {// 2.处理通过项、跳过项
                setStoreSimpleTrue();
            }
        }
    }

    private void setStoreSimpleTrue() {
        allStoreSimple = true;
        // Reset because every kept result is re-trimmed and counted again from zero.
        allRowSize = 0;
        for (ExamineCheckResultForExamine examineCheckResultForExamine : resultList) {
            int rowSize = allStoreSimple(examineCheckResultForExamine);
            allRowSize += rowSize;
        }
    }

    private void setStoreNoPassTrue() {
        onlyStoreNoPass = true;
        allRowSize = 0;
        for (ExamineCheckResultForExamine examineCheckResultForExamine : resultList) {
            int rowSize = onlyStoreNoPass(examineCheckResultForExamine);
            allRowSize += rowSize;
        }
    }

    private int allStoreSimple(ExamineCheckResultForExamine examineResult) {
        if (examineResult.getExamineCheckResultItemList().size() > samplingRowSize) {
            // subList is a view backed by the original list, not a separate copy.
            List<ExamineCheckResultItem> examineCheckResultItems = examineResult.getExamineCheckResultItemList().subList(0, samplingRowSize);
            examineResult.setExamineCheckResultItemList(examineCheckResultItems);
        }
        // Yields the row count left after any truncation, for example 5 when 12 rows are cut to a
        // sampling size of 5.
        return Math.min(samplingRowSize, examineResult.getExamineCheckResultItemList().size());
    }

    private int onlyStoreNoPass(ExamineCheckResultForExamine examineResult) {
        if (examineResult.getExamineCheckResultEnum() == ExamineCheckResultEnum.Pass) {
            // 通过的勾稽关系只保留抽样行
            if (examineResult.getExamineCheckResultItemList().size() > samplingRowSize) {
                List<ExamineCheckResultItem> examineCheckResultItems = examineResult.getExamineCheckResultItemList().subList(0, samplingRowSize);
                examineResult.setExamineCheckResultItemList(examineCheckResultItems);
            }
            return Math.min(samplingRowSize, examineResult.getExamineCheckResultItemList().size());
        }
        // 未通过的勾稽关系只保留未通过的行
        List<ExamineCheckResultItem> noPassRow = examineResult.getExamineCheckResultItemList().stream().filter(item -> item.getMainRow().getCheckResult() == ExamineRowCheckResultEnum.NoPass).collect(Collectors.toList());
        examineResult.setExamineCheckResultItemList(noPassRow);
        return noPassRow.size();
    }
}
