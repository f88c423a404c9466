/*
 * Declares a list data provider with no overrides, behaving like ListDataProvider.
 */
package kd.epm.eb.formplugin.template;

import kd.bos.mvc.list.ListDataProvider;

public class TemplateListDataProviderOld extends ListDataProvider {

}
