/*
 * Show-settings step data: the display fields, how many rows to show and how, the fill options,
 * and two maps for member variable values and page dimension members. selectQuote walks the
 * display fields and turns each showField into a condition id or a dimension group id, depending
 * on fieldType. Only those two field types create references; other field types add nothing.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.analysereport.constants.FieldTypeEnum;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;

/**
 * 展示设置步骤：展示字段、展示条数与方式、页面维成员和成员变量的取值。
 */
public class ShowLayout extends FunctionStepData {

    private static final long serialVersionUID = 1L;

    private List<FieldLayout> fieldLayoutList = new ArrayList<>(16);
    private Integer showAmount;
    private String showWay;
    private String fillWay;
    private String fillWayText;
    /**
     * Keyed and valued by Long ids; it has no setter, so entries are added through the getter.
     */
    private Map<Long, Long> memberVarValMap = new HashMap<>(16);
    /**
     * Keyed by String and valued by Long; it has no setter either and is filled through the
     * getter.
     */
    private Map<String, Long> pageDimMembers = new HashMap<>(16);

    public List<FieldLayout> getFieldLayoutList() {
        return fieldLayoutList;
    }

    public void setFieldLayoutList(List<FieldLayout> fieldLayoutList) {
        this.fieldLayoutList = fieldLayoutList;
    }

    public Integer getShowAmount() {
        return showAmount;
    }

    public void setShowAmount(Integer showAmount) {
        this.showAmount = showAmount;
    }

    public String getShowWay() {
        return showWay;
    }

    public void setShowWay(String showWay) {
        this.showWay = showWay;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public String getFillWayText() {
        return fillWayText;
    }

    public void setFillWayText(String fillWayText) {
        this.fillWayText = fillWayText;
    }

    public Map<Long, Long> getMemberVarValMap() {
        return memberVarValMap;
    }

    public Map<String, Long> getPageDimMembers() {
        return pageDimMembers;
    }

    @Override
    public void selectQuote(VarQuoteInfo varQuoteInfo) {
        for (FieldLayout fieldLayout : fieldLayoutList) {
            String showField = fieldLayout.getShowField();
            // Fields with no showField are skipped, so an empty value never reaches
            // Long.parseLong.
            if (showField == null || showField.isEmpty()) {
                continue;
            }
            // The enum value is the receiver of equals, so a null fieldType matches neither branch
            // and adds nothing.
            if (FieldTypeEnum.CONDITION.getValue().equals(fieldLayout.getFieldType())) {
                // If fieldType equals CONDITION's value and showField is "123", then 123 is added
                // to the condition ids. A non-numeric showField throws NumberFormatException and
                // ends the loop.
                varQuoteInfo.addConditionId(Long.parseLong(showField));
            } else if (FieldTypeEnum.DIMGROUP.getValue().equals(fieldLayout.getFieldType())) {
                varQuoteInfo.addDimGroupId(Long.parseLong(showField));
            }
        }
    }
}
