/*
 * Carries the same five pieces as ExamineCheckResultForExamine: the examine definition, shared
 * members, differing dimensions, the member-key dimension map and the result items. It leaves out
 * the overall result, id and number. Fields are set only through the five-argument constructor,
 * and only getters follow.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * 审核报告中一个稽核的明细（存为分录的 otherinfo JSON）：稽核定义、各行相同的成员、逐行不同的维度、
 * 各成员键用到的维度及结果项。
 */
public class ExamineReportOtherInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ExamineDto examineDto;
    private Map<String, String> sameMembers;
    private List<String> diffDimensions;
    private Map<String, Set<String>> memberKeyUsedDimMap;
    private List<ExamineCheckResultItem> examineCheckResultItemList;

    /**
     * Leaves every field null, and no method shown here sets them afterwards.
     */
    public ExamineReportOtherInfo() {
    }

    /**
     * Keeps each argument reference as it is, so later changes to those collections are visible
     * through the getters.
     */
    public ExamineReportOtherInfo(ExamineDto examineDto, Map<String, String> sameMembers, List<String> diffDimensions,
            Map<String, Set<String>> memberKeyUsedDimMap, List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineDto = examineDto;
        this.sameMembers = sameMembers;
        this.diffDimensions = diffDimensions;
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }
}
