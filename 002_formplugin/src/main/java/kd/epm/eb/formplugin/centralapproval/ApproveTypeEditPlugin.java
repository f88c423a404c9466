/*
 * Edit plugin for approval types that adds nothing to its base plugin.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.epm.eb.formplugin.AbstractBasePlugin;

public class ApproveTypeEditPlugin extends AbstractBasePlugin{
}
