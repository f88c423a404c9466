/*
 * Holds the entity name under which remembered user values are stored.
 */
package kd.epm.eb.business.userremember.constants;

public class UserRememberConstants {
	public static final String EPM_USERREMEMBER = "epm_userremember";
}
