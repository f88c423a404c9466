/*
 * Holds the outcome of checking one examine: the examine definition, its overall result, its
 * number and id, and the result items built for it. Items are added one at a time through
 * addExamineCheckResultItem. sameMembers holds the members every row shares, diffDimensions the
 * dimensions that vary from row to row, and memberKeyUsedDimMap the dimensions each member key
 * uses. All other members are plain accessors, and each setter stores the reference it is given.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

public class ExamineCheckResultForExamine implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list so addExamineCheckResultItem works before any setter is called;
     * setExamineCheckResultItemList swaps in the caller's own list object.
     */
    private List<ExamineCheckResultItem> examineCheckResultItemList = new ArrayList<>(16);
    private List<String> diffDimensions;
    private ExamineDto examineDto;
    /**
     * Overall result of the examine; it is null until set, and ExamineCheckResultEnum.worse treats
     * null as better than any result.
     */
    private ExamineCheckResultEnum examineCheckResultEnum;
    private Long examineId;
    private Map<String, String> sameMembers;
    private Map<String, Set<String>> memberKeyUsedDimMap;
    private String examineNumber;

    public List<ExamineCheckResultItem> getExamineCheckResultItemList() {
        return examineCheckResultItemList;
    }

    public void setExamineCheckResultItemList(List<ExamineCheckResultItem> examineCheckResultItemList) {
        this.examineCheckResultItemList = examineCheckResultItemList;
    }

    public List<String> getDiffDimensions() {
        return diffDimensions;
    }

    public void setDiffDimensions(List<String> diffDimensions) {
        this.diffDimensions = diffDimensions;
    }

    public ExamineDto getExamineDto() {
        return examineDto;
    }

    public void setExamineDto(ExamineDto examineDto) {
        this.examineDto = examineDto;
    }

    public ExamineCheckResultEnum getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }

    public void setExamineCheckResultEnum(ExamineCheckResultEnum examineCheckResultEnum) {
        this.examineCheckResultEnum = examineCheckResultEnum;
    }

    public Long getExamineId() {
        return examineId;
    }

    public Map<String, String> getSameMembers() {
        return sameMembers;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        return memberKeyUsedDimMap;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public void addExamineCheckResultItem(ExamineCheckResultItem examineCheckResultItem) {
        // Appends to whichever list is current, so a list passed earlier to
        // setExamineCheckResultItemList is modified in place.
        examineCheckResultItemList.add(examineCheckResultItem);
    }

    public void setExamineNumber(String examineNumber) {
        this.examineNumber = examineNumber;
    }

    public void setExamineId(Long examineId) {
        this.examineId = examineId;
    }

    public void setSameMembers(Map<String, String> sameMembers) {
        this.sameMembers = sameMembers;
    }

    public void setMemberKeyUsedDimMap(Map<String, Set<String>> memberKeyUsedDimMap) {
        this.memberKeyUsedDimMap = memberKeyUsedDimMap;
    }
}
