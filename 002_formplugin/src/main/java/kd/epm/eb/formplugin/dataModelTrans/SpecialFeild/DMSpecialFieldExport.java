/*
 * Dispatches export special handling by table or entity name. It supplies extra SQL filters per
 * table, per-entity condition maps from entity-specific helpers, a validity check and a line-skip
 * decision. Only analysis canvas rows can be skipped, by delegating to
 * DMSpecialFieldExecAnalysisCanvas.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.IDMSpeicalFieldExportInterFace;

import org.apache.commons.lang3.StringUtils;

public class DMSpecialFieldExport implements IDMSpeicalFieldExportInterFace {
	/**
	 * The holder class creates the singleton lazily on the first getInstance call.
	 */
	private static class InnerClass {
        private static DMSpecialFieldExport instance = new DMSpecialFieldExport();
    }
 
    public static DMSpecialFieldExport getInstance() {
        return InnerClass.instance;
    }
    
    private DMSpecialFieldExport() {
    	
    }
	
    
    
	/**
	 * 返回对应表的特殊过滤条件
	 * @return 过滤条件，无特殊条件时为空字符串
	 */
    @Override
	public String getSpeicalFilterStr(String table,DataModelExportParam dmParam) {
		String filter ="";
		switch( table ) {
			// Member quotes are limited to the exported model's number, resource '01' and member
			// numbers starting with '@'. For example, model number M1 yields " fmodelnumber= 'M1'
			// and fresource = '01' and fmembernumber like '@%' ".
			case "t_eb_member_quote" :{
				filter = StringUtils.join(new String[] {
						" fmodelnumber= '",dmParam.getModelNumber(),"' and fresource = '01' and fmembernumber like '@%' "
				});
				break;
			}
			default:
				break;
		}	
		return filter;
	}
	/**
	 * 按业务对象返回特殊过滤条件
	 *   String 表示列名
	 *   Set<String> 特殊要求的条件值
	 * @return 无特殊条件时返回空集合
	 */
    @Override
	public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number,String entityName,DynamicObject obj){
		Map<String, Set<String>> dimMap = null;
		
    	switch( entityName ){
			case "eb_templateentity": {
				dimMap = DMSpecialFeildTemplate.getInstance().getSpeicalFieldString_Export(modelId,number,entityName,obj);
				break;
			}
			case "eb_examine":{
				dimMap = DMSpecialFeildExamine.getInstance().getSpeicalFieldString_Export(modelId,number,entityName,obj);
				break;
	    	}
			case "eb_bizruleset":{
				dimMap = DMSpecialFeildBizruleSet.getInstance().getSpeicalFieldString_Export(modelId,number,entityName,obj);
				break;
			}
			// Offset rules use the business organisation map for the model instead of a per-entity
			// helper.
			case "eb_offsetrule" :
				dimMap = DataModelExportService.getInstance().getBizOrg(modelId);
				break;
			case "eb_task":{
				dimMap = DMSpecialFeildTask.getInstance().getSpeicalFieldString_Export(modelId,number,entityName,obj);
				break;
			}
			   
		
			default:
					
		}
	
		// Unknown entities and helpers returning null both give an empty map, so this method never
		// returns null.
		return null == dimMap ?  new HashMap<String, Set<String> >(16) :  dimMap;
	}
	/**
	 * 校验数据，校验不通过时返回信息
	 * @return 校验信息，通过时为 null
	 */
	@Override
	public String checkDataIsValid( String tableName , Row rowData) {
		
		
		// Both branches return null, so every row passes validation.
		if( null == rowData ) {
			return null;
		}
    	
    	return null;
	}
	
	/**
	 * 对于返回状态为true的行，进行跳过，不进行处理
	 */
	@Override
	public boolean isSkipLine(String table, Row rowData,DataModelExportParam dmParam) {
		
		// The table name match ignores case, and rows of any other table are never skipped.
		if( "t_eb_analysiscanvas".equalsIgnoreCase(table) ){
			return 	DMSpecialFieldExecAnalysisCanvas.getInstance().checkAllItemMatchCurrenModel(rowData, dmParam);
		}
		
		return false;
	}
    
 


}
