/*
 * Declares an empty public class; it holds no state and no behaviour.
 */
package kd.epm.eb.business.versioncopy;

public class VersionCopyService {
}
