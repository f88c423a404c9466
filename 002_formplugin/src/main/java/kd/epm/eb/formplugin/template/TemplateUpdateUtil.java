/*
 * Declares an empty utility class with no fields or methods.
 */
package kd.epm.eb.formplugin.template;

public class TemplateUpdateUtil {

}
