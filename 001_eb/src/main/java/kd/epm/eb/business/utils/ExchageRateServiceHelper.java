/*
 * Narrows member queries for exchange-rate handling and checks whether an organization has
 * ordinary children besides its exchange-rate nodes.
 */
package kd.epm.eb.business.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.QFBuilder;

public class ExchageRateServiceHelper {
	
	public static void saveExchangeRate(List<Pair<String,String>> dimMemberIds,DynamicObject dataRow,String field,BigDecimal fieldValue,String opNumber){
    }
	
	public static void saveExchangeRate4Rows(List<Pair<String,String>> dimMemberIds,List<DynamicObject> dataRows,String field,String opNumber,boolean isDelete){

    }
	
	/**
	 * ANDs one extra condition onto the given filter by member tree number: exchange-rate members
	 * are excluded for the entity tree, actual-data members for the version member tree; a null
	 * filter or any other tree number adds nothing.
	 */
	public static void delExchangeRatePlanFilter(QFilter qFilter, String memberTreeNumber) {
		if(qFilter==null){
    		return;
    	}
		if("epm_entitymembertree".equals(memberTreeNumber)){
    		qFilter.and(new QFilter("isexchangerate", QCP.equals, false));
    	}else if("bcm_eb_versionmember".equals(memberTreeNumber)){
    		qFilter.and( new QFilter("isactual", QCP.not_equals, "1") );//不等于实际数
    	}else if("epm_versionmembertree".equals(memberTreeNumber)){
    		
    	}
    }
	
	/**
     * 判断组织下是否除汇率对应节点外是否还有组织，有返回true，没有返回false 
     * @param id 组织
     * @return
     */
    public static boolean ifOrgHaveChildExceptExc(Object id) {
    	QFBuilder qf=new QFBuilder();
    	qf.add("parent", QCP.equals, id);
    	qf.add("isexchangerate", QCP.equals, false);
    	// queryOne yields the first direct child that is not an exchange-rate node, or null when
    	// none exists.
    	Object obj=QueryServiceHelper.queryOne("epm_entitymembertree", "id", qf.toArray());
    	if(obj!=null) {
    		return true;
    	}else {
    		return false;
    	}
    }
}
