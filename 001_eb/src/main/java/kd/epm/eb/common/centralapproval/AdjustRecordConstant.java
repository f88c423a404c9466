/*
 * Fixed column definitions for declaration adjustment records, kept as parallel key and name
 * lists, plus lists that sort every key into one column kind. All of them are fixed-size lists.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 申报调整记录的固定列：标识与名称一一对应（同下标）。调整分录中的固定列标识后加分录序号（如 approver2），
 * 驳回明细分录中的不加。列类型按标识归入基础资料、日期、文本、数值几类；基础资料列的实体与 BASE_FIELD_KEYS 同下标。
 */
public final class AdjustRecordConstant {

    /** 调整前数据列：单据编号 */
    public static final List<String> PRE_FILED_KEYS = Collections.singletonList("billno");
    /**
     * Each names list must match its keys list in size and order, since keys and names are paired
     * by index.
     */
    public static final List<String> PRE_FILED_NAMES = Collections.singletonList("单据编号");

    /** 审批计划相关的固定列 */
    public static final List<String> APPROVE_PLAN_FILED_KEYS = Arrays.asList("approveclassify", "approve_adjustentity");
    public static final List<String> APPROVE_PLAN_FILED_NAMES = Arrays.asList("审批分类", "调整方");

    /** 调整相关的固定列 */
    public static final List<String> ADJUST_FIX_FIELD_KEYS = Arrays.asList("approver", "adminorg", "approvedate", "btn_showreject");
    public static final List<String> ADJUST_FIX_FIELD_NAMES = Arrays.asList("调整人", "调整组织", "调整时间", "驳回明细");

    /** 驳回明细分录的固定列 */
    public static final List<String> REJECT_FIX_FIELD_KEYS = Arrays.asList("rejector", "rejectdate", "rejectbillno", "adjuster", "adjustdate");
    public static final List<String> REJECT_FIX_FIELD_NAMES = Arrays.asList("驳回人", "驳回时间", "驳回单", "调整人", "调整时间");

    /** 基础资料列及其实体（同下标） */
    public static final List<String> BASE_FIELD_KEYS = Arrays.asList("approver", "adminorg", "rejector", "rejectbillno", "adjuster");
    /**
     * Index i here is the entity of BASE_FIELD_KEYS at index i. For example, index 3 pairs
     * rejectbillno with eb_bgrejectbill, while approver, rejector and adjuster all pair with
     * bos_user.
     */
    public static final List<String> BASE_ENTITY_ID = Arrays.asList("bos_user", "bos_adminorg", "bos_user", "eb_bgrejectbill", "bos_user");

    public static final List<String> DATE_FIELD_KEYS = Arrays.asList("approvedate", "rejectdate", "adjustdate");
    /**
     * Each of the twelve fixed keys appears in exactly one kind list: five base data, three date
     * and four text. A new fixed column needs a kind entry as well.
     */
    public static final List<String> TEXT_FIELD_KEYS = Arrays.asList("billno", "approveclassify", "approve_adjustentity", "btn_showreject");
    /**
     * No fixed column is numeric, so this list is empty and immutable, and adding to it throws
     * UnsupportedOperationException.
     */
    public static final List<String> NUMBER_FIELD_KEYS = Collections.emptyList();

    private AdjustRecordConstant() {
    }
}
