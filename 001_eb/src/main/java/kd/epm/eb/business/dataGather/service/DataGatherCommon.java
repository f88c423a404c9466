/*
 * Shared constants and static helpers for the data-gather services. They cover log formatting with
 * the current user, form identifiers, default dimension members, and conversions from dimension
 * maps and GL settings into ordered maps, arrays and sets. The ThreadLocal fields keep a separate
 * value per thread, so concurrent gather runs on different threads do not see each other's lists
 * or keys.
 */
package kd.epm.eb.business.dataGather.service;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.common.utils.ObjectSerialUtil;

public class DataGatherCommon {
		
	public static final String LOGINFO = "DataGather:";
	
	/**
	 * Used as the initial capacity of lists and sets built by the gather services.
	 */
	public static final Integer initSize = 16;
	
	public static final Integer sqlBatch = 8000;
	
	public static final String EB_COLLECTIONCONFIG = "eb_collectionconfig";
	
	public static final String EB_EBDIMMEMBERMAP = "eb_ebdimmembermap";
	
	public static final String EB_GLGATHERDATA = "eb_datagatherdata";
	
	
	public static final String PERIOD_FIX = "M_M";
	
	public static final String YEAR_FIX = "FY";
	
	public static final String CON_INFO_SPLIT="--";
	
	public static final String CON_FORM_GLORG="gl_org";
	
	public static final String NOMATCHINFO="ERR!";
	
	public static final ThreadLocal<Map<String, List<Integer>>> INDEX_LIST = new ThreadLocal<Map<String, List<Integer>>>();

	public static final ThreadLocal<String> GL_TYPE_KEY = new ThreadLocal<String>();

	public static final ThreadLocal<List<Long>> MEMBER_ID_LIST = new ThreadLocal<List<Long>>();
	
	public static final ThreadLocal<Set<String>> GL_SUB_MEMBERS = new ThreadLocal<Set<String>>();
	
	// a positive beginTime (System.nanoTime) replaces the message with the info and the elapsed milliseconds
	public static void doLogWithTime(long beginTime,String info,Log log) {
		
		// The default message is built from the prefix, the current request user's name, the
		// separator and info.
		String logInfo=StringUtils.join(new String[]{LOGINFO,RequestContext.get().getUserName(),CON_INFO_SPLIT,info});
		
		if(beginTime>0l) {
			// Example: a beginTime taken 2,500,000 ns earlier logs info, the separator and 2,
			// since the conversion to milliseconds truncates.
			logInfo=StringUtils.join(new Serializable[]{info,CON_INFO_SPLIT,TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - beginTime)});
		}
		
		log.info(logInfo);

	}
	
	/**
	 * Returns the fixed default member number for each listed dimension key and an empty string
	 * for any other key. A null dimKey throws, because a switch on a String dereferences it.
	 */
	public static String getDefaultDimNumber(String dimKey) {
		
		String returns="";
		
		switch (dimKey) {
		case "InternalCompany":
			returns="ICNone";
			break;
		case "ChangeType":
			returns="DataIntegration";
			break;
		case "Version":
			returns="ACTUAL";
			break;
		case "AuditTrail":
			returns="EntityInput";
			break;
		case "DataType":
			returns="Actual";
			break;
		case "Process":
			returns="IRpt";
			break;
		case "Scenario":
			returns="NoScenario";
			break;
		default:
			break;
		}
		
		return returns;
		
	}
	
	/**
	 * Returns the map's values ordered by allDimKey, with null for keys the map lacks, or null
	 * when the map is null or empty. Example: keys [Entity, Account] and map {Account=A1} give
	 * {Entity=null, Account=A1}.
	 */
	public static LinkedHashMap<String, String> getDimValuesLinkedHashMap(List<String> allDimKey,Map<String, String> ebDimMap){
		
		if(ebDimMap==null || ebDimMap.size()==0) {
			return null;
		}
		
		LinkedHashMap<String, String> returns= new LinkedHashMap<String, String>(ebDimMap.size());
		
		for(String dimKey:allDimKey) {
			returns.put(dimKey, ebDimMap.get(dimKey));
		}
		
		return returns;
		
	}
	
	public static String conform2Str(LinkedHashMap<String, String> ebDims) {	
		return ObjectSerialUtil.toJson(ebDims);	
	}
	
	/**
	 * The array is sized by the larger of the map and allDimKey, and filled from allDimKey, so keys
	 * missing from the map give null; a shorter allDimKey leaves trailing nulls.
	 */
	public static String[] getDimValueByDimOrd(List<String> allDimKey,Map<String, String> ebDimMap){
		
		if(ebDimMap==null || ebDimMap.size()==0) {
			return null;
		}
		
		// Example: a map of 3 entries and keys [A,B] give an array of length 3 holding the values
		// for A and B, followed by null.
		String[] returns= new String[Math.max(ebDimMap.size(), allDimKey.size())];
		int i=0;
		for(String dimKey:allDimKey) {
			returns[i]=ebDimMap.get(dimKey);		
			i++;	
		}
		
		return returns;
		
	}
	
	/**
	 * Returns the GL organisation IDs in collection order. Returns null when there are no GL
	 * settings or no organisation list; an empty list gives an empty array.
	 */
	public static long[] getGlOrgIds(DataGatherGL glParams){
		
		if(glParams==null || glParams.getGlOrgs()==null) {
			return null;
		}
		
		Collection<DataGatherGLMember> glOrgCols = glParams.getGlOrgs();
		long[] glOrgs = new long[glOrgCols.size()];
		
		int i=0;
		for(DataGatherGLMember glOrgCol:glOrgCols) {
			glOrgs[i]=glOrgCol.getId();
			i++;
		}
		
		return glOrgs;
		
	}
	
	/**
	 * Collects numbers when isShowNum is true, otherwise names, into a set, so duplicate numbers
	 * or names collapse and the order is not kept.
	 */
	public static Set<String> getGlOrgNameOrNums(DataGatherGL glParams,boolean isShowNum){
		
		if(glParams==null || glParams.getGlOrgs()==null) {
			return null;
		}
		
		Collection<DataGatherGLMember> glOrgCols = glParams.getGlOrgs();
		Set<String> glOrgs = new HashSet<String>(glOrgCols.size());		
		for(DataGatherGLMember glOrgCol:glOrgCols) {
			if(isShowNum) {
				glOrgs.add(glOrgCol.getNumber());
			}else {
				glOrgs.add(glOrgCol.getName());
			}
		}	
		return glOrgs;	
	}
	
	/**
	 * Prefixes info with ERR! to mark a value that found no match; a null info gives "ERR!null" by
	 * string concatenation.
	 */
	public static String getNoMatchInfo(String info) {
		return NOMATCHINFO+info;
	}
	
}
