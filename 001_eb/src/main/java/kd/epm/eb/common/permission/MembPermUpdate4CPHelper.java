package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.DimMembPermVerHelper;

/**
 * Keeps the member permissions right after a member was cut and pasted under another parent. The
 * records keep their own bits per member; what a parent passes down (DATAPERMEXTENDS) follows the
 * tree as it now stands, so the moved member loses what its old parents passed down and gets what
 * its new ones do. What was worked out from the old tree is dropped by raising the dimension's
 * permission version.
 */
public class MembPermUpdate4CPHelper {

    private MembPermUpdate4CPHelper() {
    }

    /**
     * @param cutMemberId the moved member
     * @param newParentId its new parent
     * @param bizCtrlRangeId the control range concerned (0 for all)
     * @param oldLongNum the moved member's long number before the paste
     * @param newParentLongNum the new parent's long number
     */
    public static void updateAfterMembCP(Long modelId, Long dimId, String dimNumber, Long cutMemberId, Long newParentId,
            Long bizCtrlRangeId, String oldLongNum, String newParentLongNum) {
        // A member that is still a direct child of the new parent keeps its permissions. For
        // example, parent "A!B" and old "A!B!C" returns here, while "A!B!C!D" does not. A null
        // long number always raises the version.
        if (oldLongNum != null && newParentLongNum != null && oldLongNum.startsWith(newParentLongNum + "!")
                && oldLongNum.indexOf('!', newParentLongNum.length() + 1) < 0) {
            // 仍在原上级下，权限不变
            return;
        }
        // Only the version is raised. The stored records are left as they are.
        DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimId, "memberCutPaste:" + cutMemberId + "->" + newParentId);
    }
}
