/*
 * Converts nothing: both directions return null, so callers get neither a rule function nor a
 * formula token list from this converter.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class IAFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		return null;
	}

	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		return null;
	}

}
