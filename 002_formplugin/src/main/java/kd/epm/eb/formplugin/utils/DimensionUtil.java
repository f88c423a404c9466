package kd.epm.eb.formplugin.utils;

import java.util.Set;

import com.google.common.collect.Sets;

/**
 * Helpers about dimensions for the form plugins.
 */
public class DimensionUtil {

    /**
     * The member trees that can grow too large to be shown spread out: the organisation and the
     * account trees.
     */
    private static final Set<String> EXPAND_TO_SECOND_LEVEL_MEMBER_MODELS = Sets.newHashSet(
            "epm_entitymembertree", "epm_accountmembertree");

    private DimensionUtil() {
    }

    /**
     * Whether the multiple member F7 of this member entity (e.g. epm_entitymembertree) shows its
     * tree expanded to the second level only, rather than every node spread out.
     */
    public static boolean isExpand2SecondLevel4MultiMemberF7(String memberModel) {
        // Null gives false. The name is lower-cased first, so mixed-case names match the
        // lower-case entries.
        return memberModel != null && EXPAND_TO_SECOND_LEVEL_MEMBER_MODELS.contains(memberModel.toLowerCase());
    }
}
