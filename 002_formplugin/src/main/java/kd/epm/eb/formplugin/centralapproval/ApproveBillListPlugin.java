/*
 * Approval bill list plugin that adds no members to the filter container base it extends.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.bos.form.control.events.ClickListener;
import kd.epm.eb.formplugin.filterContainerModelListPlugin;

public class ApproveBillListPlugin extends filterContainerModelListPlugin implements ClickListener {

}
