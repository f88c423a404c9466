package kd.epm.eb.common.permission;

import java.util.Set;

/**
 * A user's data permissions on the members of a model's dimensions within a business model, read
 * once and kept for repeated checks.
 */
public interface IMemberPermCache {

    /** The numbers of the dimension's members the user may not read (empty when unrestricted). */
    Set<String> getNopermMems(String dimNumber);

    /** Whether the user may not read the member. */
    boolean isNoperm(String dimNumber, String memberNumber);

    /** Whether the user may write the member. */
    boolean hasWritePerm(String dimNumber, String memberNumber);
}
