/*
 * Empty form plugin that adds nothing to AbstractFormPlugin's inherited behaviour.
 */
package kd.epm.eb.formplugin.datatype;

import kd.epm.eb.formplugin.AbstractFormPlugin;

public class VersionMemberF7FormPlugin extends AbstractFormPlugin {
}
