/*
 * Answers whether a dataset in a model is still referenced, each method running one existence
 * query against a different entity (templates, business rule sets, apply templates); true means at
 * least one matching record exists.
 */
package kd.epm.eb.business.utils;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 
 * 类描述
 * 判断数据集是否被引用
 */
public class DatasetCheckUtil {
	/**
	 * 校验是否被模板引用
	 * @param modelId
	 * @param datasetId
	 * @return 被模板引用时返回true
	 */
	public static boolean checkQutoByTemplate(Long modelId,Long datasetId){
		QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
		QFilter datasetFilter = new QFilter("dataset", QCP.equals, datasetId);
		return QueryServiceHelper.exists("eb_templateentity", new QFilter[]{modelFilter,datasetFilter});
	}
	//bizModels
	public static boolean checkQutoByBizrule(long modelIdLong, long datasetIdLong) {
		QFilter modelFilter = new QFilter("model", QCP.equals, modelIdLong);
		// Matches by substring of the bizmodels text rather than equality, so dataset id 12 also
		// matches a rule set whose bizmodels text contains 123.
		QFilter datasetFilter = new QFilter("bizmodels", QCP.like, "%"+datasetIdLong+"%");
		return QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{modelFilter,datasetFilter});
	}
	//applyTemplate
	public static boolean checkQutoByApllyTemplate(Long modelId,Long datasetId){
		QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
		QFilter datasetFilter = new QFilter("dataset", QCP.equals, datasetId);

		boolean exists = QueryServiceHelper.exists("eb_applytemplate", new QFilter[] { modelFilter, datasetFilter });

		return exists;
	}
	
}
