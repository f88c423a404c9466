/*
 * List plugin for approver relations that adds nothing to its base list plugin.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.epm.eb.formplugin.AbstractListPlugin;

public class ApproveUserRelations extends AbstractListPlugin {
}
