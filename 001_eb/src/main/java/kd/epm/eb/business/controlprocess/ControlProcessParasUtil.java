/*
 * Loads the budget-control registration entries for every bill-type node of the bill structure and
 * groups them in memory. getAllRegBills first calls queryBills to collect the bill ids. It then
 * queries the registrations for those ids, limited to six field and operation types. Finally it
 * builds a map from bill id to registration type to a list of ParaInfo. getRegBillsFromCache
 * returns a freshly built result of getAllRegBills on each call.
 */
package kd.epm.eb.business.controlprocess;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.BillFieldTypeEmum;

public class ControlProcessParasUtil {


    /**
     * 查询单据结构中所有单据类型的节点.
     */
    public static DynamicObjectCollection queryBills() {
    	// Only nodes whose billtype equals the BILL enum number are kept, so other nodes of the
    	// structure tree are left out.
    	QFilter levelqfilter = new QFilter("billtype", QCP.equals, BgBillTreeTypeEnum.BILL.getNumber());
    	 // The parent's id, name, number and isfromouter are selected too, so callers can show
    	 // each bill together with its parent node.
    	 String selectFields = "id, name, number,isfromouter,parent.id,parent.name,parent.number,parent.isfromouter";
         return QueryServiceHelper.query("eb_structofbill", selectFields, new QFilter[] {levelqfilter});
    }

    /**
     * 将所有的预算管控的单据及其注册项目加载到内存当中.
     * 按单据id、参数类型分组.
     */
    public static Map<Long,Map<String,List<ParaInfo>>> getAllRegBills(){
    	DynamicObjectCollection bills = ControlProcessParasUtil.queryBills();
    	List<Long> billids = new ArrayList<Long>(16);
    	for(DynamicObject bill : bills){
    		billids.add(bill.getLong("id"));
    	}
    	QFilter bizidqfilter = new QFilter("bizUnitId", QCP.in, billids);
    	// These six type numbers decide which registration rows count as control parameters; a row
    	// of any other type never reaches the map.
    	List<String> types = Lists.newArrayList(BillFieldTypeEmum.CONTROLVALUE.getNumber(),
                BillFieldTypeEmum.TAKEOPERATION.getNumber(),
                BillFieldTypeEmum.RUNOPERATION.getNumber(),
                BillFieldTypeEmum.RETURNOPERATION.getNumber(),
                BillFieldTypeEmum.CLEAROPERATION.getNumber(),
                BillFieldTypeEmum.WRITEOFFFIELD.getNumber());
    	QFilter typeqfilter = new QFilter("type", QCP.in, types);
    	String selectfields = "id, bizUnitId, type, name, number";
    	DynamicObjectCollection regbills = QueryServiceHelper.query("eb_bgcontrolbizreg", selectfields, new QFilter[] {bizidqfilter, typeqfilter});
    	Map<Long,Map<String,List<ParaInfo>>> maps = new HashMap<Long,Map<String,List<ParaInfo>>>(16);
    	for(DynamicObject regbill : regbills){
    		Long bizUnitId = regbill.getLong("bizUnitId");
    		// The first row seen for a bill creates both its type map and the first list.
    		if(maps.get(bizUnitId) == null){
    			Map<String,List<ParaInfo>> regtypes = new HashMap<String,List<ParaInfo>>(16);
        		List<ParaInfo> regbillinfo = new ArrayList<ParaInfo>(16);
        		regbillinfo.add(new ParaInfo(
        				regbill.getString("name"), regbill.getString("number"), regbill.getLong("id"),regbill.getString("type")));
        		regtypes.put(regbill.getString("type"), regbillinfo);
        		maps.put(bizUnitId, regtypes);
    		}else{
    			Map<String,List<ParaInfo>> regtypes = maps.get(bizUnitId);
    			// For a bill already in the map, a new type starts its own list and a repeated
    			// type appends. For example, rows (bill 1, A), (1, A), (1, B) give {1: {A: [r1,
    			// r2], B: [r3]}}, with lists in query order.
    			if(regtypes.get(regbill.getString("type")) == null){
    				List<ParaInfo> regbillinfo = new ArrayList<ParaInfo>(16);
            		regbillinfo.add(new ParaInfo(
            				regbill.getString("name"), regbill.getString("number"), regbill.getLong("id"),regbill.getString("type")));
            		regtypes.put(regbill.getString("type"), regbillinfo);
    			}else{
    				regtypes.get(regbill.getString("type")).add(
    						new ParaInfo(regbill.getString("name"), regbill.getString("number"), regbill.getLong("id"),regbill.getString("type")));
    			}
    			// This re-puts the same map object already stored for the bill, so the map's
    			// contents do not change.
    			maps.put(bizUnitId, regtypes);
    		}
    	}
    	return maps;
    }

    public static Map<Long,Map<String,List<ParaInfo>>> getRegBillsFromCache(IPageCache pagecache){
    	return getAllRegBills();
    }

}
