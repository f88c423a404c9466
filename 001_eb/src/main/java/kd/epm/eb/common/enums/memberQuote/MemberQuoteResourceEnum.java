/*
 * Numbers each kind of object that can quote members and names the entity it is stored in;
 * getEnumByIndex maps a stored number back to its kind by scanning the constants, returning null
 * when none matches.
 */
package kd.epm.eb.common.enums.memberQuote;

/**
 * The kinds of objects that quote members, with the entity that holds them.
 */
public enum MemberQuoteResourceEnum {

    /**
     * The type numbers run 1 to 19 without gaps or repeats; a new kind needs an unused number,
     * since the lookup returns the first constant whose type matches.
     */
    Template(1, "eb_templateentity"),
    BizRule(2, "eb_bizruleset"),
    Examine(3, "eb_examine"),
    OffsetRule(4, "eb_offsetrule"),
    TaskList(5, "eb_tasklist"),
    RollInit(6, "eb_rollinit"),
    Scheme(7, "eb_reportscheme"),
    BusinessModel(8, "eb_businessmodel"),
    DimView(9, "eb_dimensionview"),
    ViewMember(10, "eb_viewmember"),
    BGCONTROLRECORD(11, "eb_bgcontrolrecord"),
    AnalysisCanvas(12, "eb_analysiscanvas"),
    VersionCopy(13, "eb_versioncopyrecord"),
    ExamineGroup(14, "eb_examinecategory"),
    ExecAnalyseScheme(15, "eb_execanalysescheme"),
    RPTTEMPLATE(16, "eb_analysereporttemplate"),
    Integration_Mapping(17, "eb_integrationmapping"),
    BizRuleList(18, "eb_bizrulelist"),
    ApplyBill(19, "eb_bgapplybill");

    private final int type;
    private final String entityNumber;

    MemberQuoteResourceEnum(int type, String entityNumber) {
        this.type = type;
        this.entityNumber = entityNumber;
    }

    public int getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public static MemberQuoteResourceEnum getEnumByIndex(int type) {
        for (MemberQuoteResourceEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
