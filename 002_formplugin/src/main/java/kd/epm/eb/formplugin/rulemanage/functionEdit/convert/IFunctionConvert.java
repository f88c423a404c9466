/*
 * Contract for turning one rule function's editor token tree into a RuleFunction and back, using
 * the model cache to resolve dimensions and members.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public interface IFunctionConvert {

	IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo);

	FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction);

}
