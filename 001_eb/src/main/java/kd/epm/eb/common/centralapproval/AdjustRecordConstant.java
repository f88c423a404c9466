package kd.epm.eb.common.centralapproval;

public final class AdjustRecordConstant {
    public static final String ADJUST_FIX_FIELD_KEYS = "adjust_fix_field_keys";
    public static final String ADJUST_FIX_FIELD_NAMES = "adjust_fix_field_names";
    public static final String APPROVE_PLAN_FILED_KEYS = "approve_plan_filed_keys";
    public static final String APPROVE_PLAN_FILED_NAMES = "approve_plan_filed_names";
    public static final String BASE_ENTITY_ID = "base_entity_id";
    public static final String BASE_FIELD_KEYS = "base_field_keys";
    public static final String DATE_FIELD_KEYS = "date_field_keys";
    public static final String NUMBER_FIELD_KEYS = "number_field_keys";
    public static final String PRE_FILED_KEYS = "pre_filed_keys";
    public static final String PRE_FILED_NAMES = "pre_filed_names";
    public static final String REJECT_FIX_FIELD_KEYS = "reject_fix_field_keys";
    public static final String REJECT_FIX_FIELD_NAMES = "reject_fix_field_names";
    public static final String TEXT_FIELD_KEYS = "text_field_keys";
}
