/*
 * After a model import, rebuilds the target model's derived data in a fixed order. The steps are
 * member references, template references, a forced cache rebuild, and rule relation updates, fixes
 * and references. They finish with batch member references and the rule graph. All of it runs
 * inside one try block, so a failure at any step is logged and the remaining steps are skipped.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.quote.QuoteTemplateUpgradeService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * 引用
 *
 */
public class DMSpecialFeildQuote {
	
	private static Log log = LogFactory.getLog(DMSpecialFeildQuote.class);

	private static class InnerClass {
		private static DMSpecialFeildQuote instance = new DMSpecialFeildQuote();
	}
	
	public static DMSpecialFeildQuote getInstance() {
		return InnerClass.instance;
	}
	
	private DMSpecialFeildQuote() {
	}
	
	/**
	 * 处理模型引用关系
	 */
	public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam importParam) {

		// Catching Throwable keeps a failure in these follow-up steps from propagating to the
		// caller. The import itself is not rolled back, and the caller is not told.
		try{
			Long modelIdLong = ObjUtils.getLong(importParam.getToModelID());
			// 生成模型引用关系
			ExamineServiceHelper.createMemberReference(modelIdLong);

			// 构建模板引用关系
			addTemplateQuote(result, importParam);

			//重新生成缓存
			ModelCacheContext.getOrCreate(modelIdLong,true);
			//更新规则批关系&引用关系
			RuleRelationService.getInstance().updateOldData(modelIdLong);
			RuleUtils.fixErrorData(modelIdLong);
			RuleUtils.createMemberReference(modelIdLong);
			RuleBatchUtils.createModelMemberReference(modelIdLong);
			//重新生成规则图
			RuleGraphService.getInstance().updateGraphByModel(modelIdLong);
		} catch (Throwable throwable) {
			log.error("doQuoteAfterModelImport", throwable);
		}
	}

	/**
	 * Only the target model id is used: upgradeTemplateQuote rebuilds the template references for
	 * that model.
	 */
	private void addTemplateQuote(DataModelImportResult result, DataModelImportParam importParam) {

		long toModelId = importParam.getToModelID();

		QuoteTemplateUpgradeService quoteTemplateUpgradeService = new QuoteTemplateUpgradeService();
		quoteTemplateUpgradeService.upgradeTemplateQuote(toModelId);
	}
}
