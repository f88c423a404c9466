/*
 * Import plugin for approval type lists, declared as an upload listener with no handlers
 * overridden.
 */
package kd.epm.eb.formplugin.centralapproval;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ApproveTypeListImport extends AbstractFormPlugin implements UploadListener {
}
