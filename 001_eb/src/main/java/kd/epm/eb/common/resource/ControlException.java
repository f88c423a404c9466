/*
 * Each message passes through text, which loads a localized string for "ControlException_" plus a
 * key in the epm-eb-common resource project, with the Chinese text as the default. raise then
 * throws it as a KDBizException. Placeholders are filled with String.format after loading, so a
 * translation has to keep the same %s or %1$s slots. Messages built elsewhere, as in
 * erorrOther(String), notExistMember and errorOutOfBalance, are raised without a resource lookup.
 */
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * The messages of budget control: the void methods raise the control error, the String methods give the message text
 * that callers put together before raising it.
 */
public class ControlException {

    /**
     * This resource project name is passed along with every message key.
     */
    private static final String PROJECT = "epm-eb-common";

    private ControlException() {
    }

    /**
     * The key suffix works as the resource ID. The suffixes 0 to 40 each appear once, so a new
     * message needs a suffix not yet taken.
     */
    private static String text(String message, String key) {
        return ResManager.loadKDString(message, "ControlException_" + key, PROJECT);
    }

    private static void raise(String message) {
        throw new KDBizException(message);
    }

    private static String nameOf(BizModel bizModel) {
        // A null model prints as an empty name instead of failing inside the format call.
        return bizModel == null ? "" : bizModel.getName();
    }

    public static void erorrOther(String message) {
        raise(message);
    }

    /** The error of budget control that carries the given cause (to be handed back to an API caller). */
    public static KDBizException erorrOther(Throwable cause) {
        // An existing KDBizException is handed back unchanged, so its message is not wrapped a
        // second time.
        if (cause instanceof KDBizException) {
            return (KDBizException) cause;
        }
        // A cause without a message uses its class name instead. For example, a bare
        // NullPointerException gives "java.lang.NullPointerException", and the original is kept as
        // the cause.
        KDBizException error = new KDBizException(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage());
        error.initCause(cause);
        return error;
    }

    public static void errorDynamicObject() {
        raise(text("预算控制的单据数据为空。", "0"));
    }

    public static void errorControlParameter() {
        raise(text("预算控制参数为空。", "1"));
    }

    public static void errorBizEntityNumber() {
        raise(text("单据实体编码为空。", "2"));
    }

    public static void errorBizId() {
        raise(text("单据ID为空。", "3"));
    }

    public static void errorBizNumber() {
        raise(text("单据编号为空。", "4"));
    }

    public static void errorOperation() {
        raise(text("预算控制的操作为空。", "5"));
    }

    public static void existMoreModel(Collection<?> models) {
        // Entries are joined with ", ". A BizModel adds its name and any other object adds
        // String.valueOf, so a null entry prints as "null".
        StringBuilder names = new StringBuilder();
        for (Object model : models) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(model instanceof BizModel ? ((BizModel) model).getName() : String.valueOf(model));
        }
        raise(String.format(text("单据匹配到多个预算体系（%s），请检查控制设置。", "6"), names));
    }

    public static void notDefaultBizProp(String entityNumber) {
        raise(String.format(text("单据【%s】未设置默认的业务属性。", "7"), entityNumber));
    }

    public static void propValueIsNull() {
        raise(text("控制维度对应的单据属性值为空。", "8"));
    }

    /** The bill properties (their names, comma separated) that control dimensions read are empty. */
    public static void propValueIsNull(String propNames) {
        // The property names arrive already joined into one string, which fills the single slot of
        // the key 40 text.
        raise(String.format(text("控制维度对应的单据属性【%1$s】值为空。", "40"), propNames));
    }

    public static void notDimensionMapping(BizModel bizModel, String entityNumber) {
        raise(String.format(text("体系【%1$s】下单据【%2$s】没有维度映射。", "9"), nameOf(bizModel), entityNumber));
    }

    public static void notDimensionMappingByLoanBill(String entityNumber, BizModel bizModel, BizOrgUnit orgUnit) {
        raise(String.format(text("体系【%1$s】组织【%2$s】下借款单【%3$s】没有维度映射。", "10"), nameOf(bizModel),
                orgUnit == null ? "" : orgUnit.getName(), entityNumber));
    }

    /** "name(number)" of a member, as listed in the control messages. */
    public static String memberNameAndNumberFormat(Member member) {
        // This needs a non-null member. notExistByMember checks for null before calling it and
        // prints an empty string instead.
        return member.getName() + "(" + member.getNumber() + ")";
    }

    public static void notExistMember(String message) {
        raise(message);
    }

    public static String notExistByMember(Dimension dimension, BizModel bizModel, Member member) {
        // Only the text is returned; a caller can raise it through notExistMember.
        return String.format(text("体系【%1$s】的维度【%2$s】中不存在成员【%3$s】。", "11"), nameOf(bizModel),
                dimension.getName(), member == null ? "" : memberNameAndNumberFormat(member));
    }

    public static String notExistByMember1(Dimension dimension, BizModel bizModel, Long memberId) {
        return String.format(text("体系【%1$s】的维度【%2$s】中不存在ID为【%3$s】的成员。", "12"), nameOf(bizModel),
                dimension.getName(), memberId);
    }

    public static String notExistByMemberFirst(List<String> dimensionNames, BizModel bizModel) {
        // Builds the header line, joining dimension names with the Chinese enumeration comma. The
        // numbered lines from notExistMemberByDim are meant to follow it.
        return String.format(text("体系【%1$s】的维度【%2$s】中以下成员不存在：", "13"), nameOf(bizModel),
                String.join("、", dimensionNames));
    }

    public static String notExistMemberByDim(int index, String dimensionName, List<String> members) {
        // For example, index 1, dimension "Account" and members [A, B] give "1. Account：A、B".
        return index + ". " + dimensionName + "：" + String.join("、", members);
    }

    public static String notLeafByMemberFirst(List<String> dimensionNames, BizModel bizModel) {
        return String.format(text("体系【%1$s】的维度【%2$s】中以下成员不是明细成员：", "14"), nameOf(bizModel),
                String.join("、", dimensionNames));
    }

    public static String notLeafMemberByDim(int index, String dimensionName, List<String> members) {
        // Non-leaf member lines use exactly the same format as missing-member lines.
        return notExistMemberByDim(index, dimensionName, members);
    }

    public static void errorGetRecordMemberDimensionNull() {
        raise(text("取控制记录成员时维度为空。", "15"));
    }

    public static void errorGetRecordMemberNull(String dimensionNumber) {
        raise(String.format(text("控制记录中维度【%s】的成员为空。", "16"), dimensionNumber));
    }

    public static void errorNoExistRecordMember() {
        raise(text("控制记录的成员不存在。", "17"));
    }

    public static void errorRemoveRecordMember() {
        raise(text("移除控制记录成员时维度为空。", "18"));
    }

    public static void errorQueryRecordMember(String dimensionNumber) {
        raise(String.format(text("查询控制记录维度【%s】的成员失败。", "19"), dimensionNumber));
    }

    public static void notModelOrVersion() {
        raise(text("没有找到预算体系或版本。", "20"));
    }

    public static void notControlProcess() {
        raise(text("没有找到控制过程。", "21"));
    }

    public static void notProcessSet(String bizModelName, String orgNumber) {
        raise(String.format(text("体系【%1$s】组织【%2$s】没有设置控制过程。", "22"), bizModelName, orgNumber));
    }

    public static void errorProcessSet() {
        raise(text("控制过程设置有误。", "23"));
    }

    public static void errorEntryDc() {
        raise(text("分录的借贷方向有误。", "24"));
    }

    public static void errorBizModel() {
        raise(text("预算体系为空。", "25"));
    }

    public static void errorQueryTarget() {
        raise(text("没有找到要关闭的预算占用。", "26"));
    }

    public static void moreControlTable() {
        raise(text("单据对应多个控制表。", "27"));
    }

    public static void errorNoControlDimension() {
        raise(text("没有控制维度。", "28"));
    }

    public static void errorOrgNoDynamicObject() {
        raise(text("单据的组织为空。", "29"));
    }

    public static void connectOlapFail() {
        raise(text("连接多维数据库失败。", "30"));
    }

    public static void errorErLoanBill() {
        raise(text("借款单数据有误。", "31"));
    }

    public static void errorWriteOffEntity(String writeOffNumber) {
        raise(String.format(text("冲销设置【%s】的冲销单据为空。", "32"), writeOffNumber));
    }

    public static void errorWriteOffType(String writeOffNumber, DynamicObject bill) {
        raise(String.format(text("冲销设置【%1$s】中单据【%2$s】的冲销类型为空。", "33"), writeOffNumber, billName(bill)));
    }

    public static void errorWriteOffValue(String writeOffNumber, DynamicObject bill) {
        raise(String.format(text("冲销设置【%1$s】中单据【%2$s】的冲销金额为空。", "34"), writeOffNumber, billName(bill)));
    }

    private static String billName(DynamicObject bill) {
        // A null bill gives an empty name; otherwise the bill's "name" property is used.
        return bill == null ? "" : bill.getString("name");
    }

    public static void errorWriteOffMulti() {
        raise(text("一张单据只能对应一个冲销设置。", "35"));
    }

    public static void notDefaultRule(BizModel bizModel) {
        raise(String.format(text("体系【%s】没有默认的控制规则，不可控制。", "36"), nameOf(bizModel)));
    }

    public static void errorBizTime(String prop, Object propValue) {
        raise(String.format(text("单据属性【%1$s】的业务日期【%2$s】无法识别。", "37"), prop, propValue));
    }

    public static void errorOutOfBalance(String controlMessage) {
        raise(controlMessage);
    }

    public static String requestBudget(String bizNo) {
        return String.format(text("单据【%s】申请预算成功。", "38"), bizNo);
    }

    public static String beyondBalanceValueMessage(String value) {
        // The text starts with a comma so that it can be appended directly after a balance
        // message.
        return String.format(text("，超出金额：%s", "39"), value);
    }
}
