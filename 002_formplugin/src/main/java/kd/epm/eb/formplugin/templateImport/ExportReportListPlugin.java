/*
 * A form plugin with no members of its own; all behaviour comes from its base class.
 */
package kd.epm.eb.formplugin.templateImport;

import kd.epm.eb.budget.formplugin.AbstractBaseFormPlugin;

public class ExportReportListPlugin extends AbstractBaseFormPlugin {

}
