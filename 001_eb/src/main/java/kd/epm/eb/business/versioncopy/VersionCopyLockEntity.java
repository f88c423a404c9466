/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package kd.epm.eb.business.versioncopy;

public class VersionCopyLockEntity {
}
