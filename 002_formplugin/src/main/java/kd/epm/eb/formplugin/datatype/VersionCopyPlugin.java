package kd.epm.eb.formplugin.datatype;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 *     版本拷贝插件
 */
public class VersionCopyPlugin extends AbstractFormPlugin {
}
