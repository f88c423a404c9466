/*
 * Bean of the settings a range F7 opens with and returns through. Most fields default to false, 0
 * or null. pattern is RANGE, rangeType DEFAULT, and enableView, mustSelected and
 * showDisableVisible are true. So a caller needs to set only what differs from these. defaultRange
 * is the one field whose accessors differ in type: it is set as a RangeEnum but read back as index
 * text. List fields such as qFilters, userRange and con_list are held by reference, so a caller
 * that changes a list it passed in or got back changes these settings too.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Settings of a range F7 (member range selection): what it may pick from (business model,
 * dataset, filters, range kinds), how it shows, and where its answer goes.
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否可选择属性（自定义属性值）
     */
    private boolean openProperty;
    /**
     * Starts as RANGE, so an F7 whose caller sets no pattern picks members with ranges.
     */
    private F7PatternEnum pattern = F7PatternEnum.RANGE;
    /**
     * Holds the platform callback object itself.
     */
    private CloseCallBack closeCallBack;
    private FormShowParameter showParameter;
    private Long bizModelId;
    private Long datasetId;
    /**
     * Null until set.
     */
    private List<QFilter> qFilters;
    /** 缓存已选成员的标识 */
    private String sign;
    /** 序列化的浮动成员 */
    private String memberInfo;
    /** 值为 "isNeedVar" 时可选变量 */
    private String isNeedVar;
    /**
     * Stays 0 when not set.
     */
    private int variableType;
    /**
     * False unless set.
     */
    private boolean multiVariable;
    private boolean singleSelect;
    /**
     * True by default, so an F7 may use views unless the caller turns this off.
     */
    private boolean enableView = true;
    /**
     * False unless set, so no permission check is asked for by default.
     */
    private boolean needPermCheck;
    private boolean queryDecompose;
    /**
     * True by default; set it false to allow closing with nothing chosen.
     */
    private boolean mustSelected = true;
    /**
     * False unless set.
     */
    private boolean lockRangeSelect;
    /**
     * True by default, while showDisable below starts false, so by default the first is on and the
     * second is off.
     */
    private boolean showDisableVisible = true;
    private boolean showDisable;
    /**
     * False unless set.
     */
    private boolean showLevel;
    /**
     * Starts as DEFAULT rather than null, so getRangeType never returns null unless a caller sets
     * null.
     */
    private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;
    /** 可选的范围（RangeEnum 的 index） */
    private List<String> userRange;
    /**
     * Kept as the enum; the getter returns its index text instead, so set and get use different
     * types.
     */
    private RangeEnum defaultRange;
    /** The members (with their ranges) already chosen, shown as selected when the F7 opens. */
    private List<kd.epm.eb.common.dao.formula.MemberCondition> con_list;

    /**
     * Returns the held list, so changes through it change these settings.
     */
    public List<kd.epm.eb.common.dao.formula.MemberCondition> getCon_list() {
        return con_list;
    }

    public void setCon_list(List<kd.epm.eb.common.dao.formula.MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public boolean isOpenProperty() {
        return openProperty;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public void setPattern(F7PatternEnum pattern) {
        this.pattern = pattern;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public void setShowParameter(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Returns the filter list itself, not a copy.
     */
    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(String memberInfo) {
        this.memberInfo = memberInfo;
    }

    public String getIsNeedVar() {
        return isNeedVar;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    public boolean isMultiVariable() {
        return multiVariable;
    }

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isNeedPermCheck() {
        return needPermCheck;
    }

    public void setNeedPermCheck(boolean needPermCheck) {
        this.needPermCheck = needPermCheck;
    }

    public boolean isQueryDecompose() {
        return queryDecompose;
    }

    public void setQueryDecompose(boolean queryDecompose) {
        this.queryDecompose = queryDecompose;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public F7RangeTypeEnum getRangeType() {
        return rangeType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    public List<String> getUserRange() {
        return userRange;
    }

    /**
     * Stores the given list by reference.
     */
    public void setUserRange(List<String> userRange) {
        this.userRange = userRange;
    }

    /** The index (as text) of the range picked first, or null. */
    public String getDefaultRange() {
        // A null range returns null instead of calling getIndStr; otherwise it yields the
        // constant's index as text.
        return defaultRange == null ? null : defaultRange.getIndStr();
    }

    /**
     * Takes the enum although the getter returns text.
     */
    public void setDefaultRange(RangeEnum defaultRange) {
        this.defaultRange = defaultRange;
    }
}
