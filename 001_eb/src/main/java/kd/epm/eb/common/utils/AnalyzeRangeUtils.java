package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Expands stored member range conditions (member + range, property values, variables) into the
 * member numbers they cover.
 */
public class AnalyzeRangeUtils {

    /**
     * The numbers of the members of the dimension (in the view, null for the dimension's own tree)
     * that the conditions cover, in order.
     *
     * @param varValues variable number to the member number it stands for; variables with no value
     *                  (or a null map) are skipped
     * @param onlyLeaf  keep only leaf members
     */
    public static Set<String> analyzeMemberConditionToMember2(String dimNumber, Long viewId, List<MemberCondition> conditions,
                                                              IModelCacheHelper modelCache, MemberPropCache memberPropCache,
                                                              Map<String, String> varValues, boolean onlyLeaf) {
        // Keeps insertion order and drops duplicates from overlapping conditions.
        Set<String> numbers = new LinkedHashSet<>(16);
        // No conditions give an empty set, never null.
        if (conditions == null || conditions.isEmpty()) {
            return numbers;
        }
        for (MemberCondition condition : conditions) {
            if (condition == null) {
                continue;
            }
            // A property condition adds the members that hold the property value named by its long
            // number. It adds nothing without a property cache or long number, and it ignores
            // range and variables.
            if (condition.isProp()) {
                // 属性值：带该属性值的成员
                if (memberPropCache != null && StringUtils.isNotEmpty(condition.getLongnumber())) {
                    for (String number : memberPropCache.getRefMembersByLongNumber(dimNumber, condition.getLongnumber())) {
                        // A number that has no member in the view yields nothing here, since
                        // addMember drops null.
                        addMember(numbers, modelCache.getMember(dimNumber, viewId, number), onlyLeaf);
                    }
                }
                continue;
            }
            String number = condition.getNumber();
            // A variable is replaced by the member number it stands for. An unset variable gives
            // null, and the condition is skipped.
            if (condition.isVariable()) {
                number = varValues == null ? null : varValues.get(condition.getNumber());
            }
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // An empty range means the member alone. Otherwise the text is the range's index;
            // blanks are trimmed, and text that is not an integer throws NumberFormatException.
            int range = StringUtils.isEmpty(condition.getRange()) ? RangeEnum.ONLY.getIndex() : Integer.parseInt(condition.getRange().trim());
            // Level ranges apply only with a level above 0; otherwise the range goes to the lookup
            // below.
            if (condition.getRangeLevel() > 0 && (range == RangeEnum.LEVEL.getIndex() || range == RangeEnum.LEVEL_EXCLUDE.getIndex())) {
                // 层级范围：指定层级的成员
                for (Member member : modelCache.getMembers(viewId, dimNumber)) {
                    // These members come from the whole view, not from under the condition's
                    // member. LEVEL takes every member at that level; LEVEL_EXCLUDE takes the same
                    // but leaves out the condition's own member.
                    if (member.getLevel() == condition.getRangeLevel()
                            && (range == RangeEnum.LEVEL.getIndex() || !number.equals(member.getNumber()))) {
                        addMember(numbers, member, onlyLeaf);
                    }
                }
                continue;
            }
            // Any other range goes to the cache's lookup by range index.
            for (Member member : modelCache.getMember(dimNumber, viewId, number, range)) {
                addMember(numbers, member, onlyLeaf);
            }
        }
        return numbers;
    }

    private static void addMember(Set<String> numbers, Member member, boolean onlyLeaf) {
        // onlyLeaf drops parent members from every kind of condition.
        if (member != null && (!onlyLeaf || member.isLeaf())) {
            numbers.add(member.getNumber());
        }
    }
}
