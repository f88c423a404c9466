/*
 * Builds fully populated collection-scheme objects for a data-gather run.
 * getDataTransCollectScheme loads the active schemes of a model and turns each row into a
 * DataGatherCollectScheme, filling its suitable organisations, GL settings and dimension mapping
 * while the row is read. It then collects the member-mapping IDs from those dimension mappings,
 * fetches the mappings in one call and attaches each one to its dimension entry. This order is
 * required, because member mappings can only be attached once the dimension mappings exist.
 * setExcuteAndCollectOrgMix is called separately and narrows a scheme's organisations to those of
 * a hand-call parameter.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherGL;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDim;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingDimEntry;
import kd.epm.eb.business.dataGather.entity.DataGatherMappingMember;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Singleton service that loads active collection schemes for a model and attaches their GL
 * settings, dimension mappings and member mappings. queryCollectSchemes derives its own isBgm value
 * from the call parameters, so concurrent calls for different applications do not affect each other.
 */
public class DataGatherCollectSchemeService {

	private static final Log log=LogFactory.getLog(DataGatherCollectSchemeService.class);
	
	private DataGatherCollectSchemeService(){		
	}
	
	/**
	 * Holder class: the JVM initialises it, and so creates the single instance, only when
	 * getInstance first touches it.
	 */
	private static class InnerClass{
		private static DataGatherCollectSchemeService instance = new DataGatherCollectSchemeService();
	}
	
	public static DataGatherCollectSchemeService getInstance(){
		return InnerClass.instance;
	}
	
	/**
	 * Fails with a business exception before any query when no scheme IDs are given. Otherwise the
	 * returned schemes already carry member mappings, looked up by the positive mapping IDs of
	 * their dimension entries.
	 */
	public List<DataGatherCollectScheme> getDataTransCollectScheme(Long modelID,List<Long> collectSchemeIds,DataGatherHandCallParam param) {
		
		if(collectSchemeIds==null||collectSchemeIds.size()==0) {
			DataGatherCommon.doLogWithTime(0l, "collectSchemeIds is null or 0 ", log);
			throw new KDBizException(ResManager.loadKDString("采集方案为空！", "DataGatherCollectSchemeService_0", "epm-eb-business", new Object[0]));
		}
		
		List<DataGatherCollectScheme> dataScheme = queryCollectSchemes(modelID,collectSchemeIds,param);
		
		DataGatherCommon.doLogWithTime(0l, "begin getMemberMappingIDs: " + collectSchemeIds.toString(), log);
		// The IDs are gathered in a set, so a mapping shared by several schemes or entries is
		// fetched once and then attached to each of them.
		Set<Long> memberMappingIDs = getMemberMappingIDs(dataScheme);
		List<DataGatherMappingMember> memberMappings =  DataGatherMappingMemberService.getInstance().getDataGatherMappingMember(memberMappingIDs);
		DataGatherCommon.doLogWithTime(0l, "begin setMemberMapping: " + collectSchemeIds.toString(), log);
		setMemberMapping(dataScheme,memberMappings);
		
		return dataScheme;
	}
	
	/**
	 * Stores the organisation numbers that suit the scheme and, when the execute scheme has a
	 * hand-call parameter, also appear in it; without that parameter the scheme's full list is
	 * kept. Example: suitable {A,B,C} and hand-call {B,C,D} give {B,C}.
	 */
	public void setExcuteAndCollectOrgMix(DataGatherExecuteScheme excuteSchemeInfo,DataGatherCollectScheme collectSchemeInfo) {

		// The list is copied into a new set, so retainAll below leaves the scheme's own
		// suitable-org list unchanged.
		Set<String> mixOrgs = new HashSet<>(collectSchemeInfo.getSuitOrgs());
		
		DataGatherCommon.doLogWithTime(0l, " collectSchemeInfo.OrgNums: " + collectSchemeInfo.getSuitOrgs().toString(), log);
		
		DataGatherHandCallParam handCalParam = excuteSchemeInfo.getHandCallParam();
		if(handCalParam!=null) {
			DataGatherCommon.doLogWithTime(0l, " handCalParam.OrgNums: " + handCalParam.getOrgNums().toString(), log);
			mixOrgs.retainAll(handCalParam.getOrgNums());
		}
		
		DataGatherCommon.doLogWithTime(0l, " mixOrgs.OrgNums: " + mixOrgs.toString(), log);
		
		collectSchemeInfo.setMixOrgs(mixOrgs);
	}

	/**
	 * Loads the eb_collectionconfig rows matching the IDs, the model and status 1, and converts
	 * each one into a scheme with GL and dimension-mapping data. A business exception is thrown
	 * when no row is loaded.
	 */
	private List<DataGatherCollectScheme> queryCollectSchemes(Long modelID,List<Long> collectSchemeIds,DataGatherHandCallParam param){
		// isBgm is decided per call from param and controls both the extra dataset field and the
		// reading of dataset.id below.
		boolean isBgm=DataGatherRunService.checkAppNum(param, ApplicationTypeEnum.BGM);
		String selectFields="id,number,name,model,entityrang,currency,periodtype,status,entitydimmap.dimnumber,entitydimmap.dimname,entitydimmap.fieldtable,"
				+ "entitydimmap.fieldid,entitydimmap.fieldname,entitydimmap.dimmap,entitydimmap.dimassign,"
				+ "entityyearmap.budgetyear,entityyearmap.accyearid,entityperiodmap.accperiod,entityperiodmap.budgetperiod,entityperiodmap.fiscalyear,"
				+ "businessentry,standard,accountform,booktype ";
		
		// the BGM application additionally needs the dataset of each scheme
		if(isBgm) {
			selectFields=String.join(",", selectFields,"dataset");			
		}
		

		// Requested IDs that are disabled or belong to another model are dropped without notice;
		// only the remaining ones are loaded.
		QFilter qFilter = new QFilter("id", "in", collectSchemeIds);
		qFilter.and(new QFilter("model", "=", modelID));
		qFilter.and(new QFilter("status", "=", "1"));
		
		String formID=DataGatherCommon.EB_COLLECTIONCONFIG;
		
		List<DataGatherCollectScheme> returns = new ArrayList<>(DataGatherCommon.initSize);
		
		DynamicObject[] dataRows = BusinessDataServiceHelper.load(formID, selectFields, qFilter.toArray());
		
		if(dataRows == null || dataRows.length==0) {
			DataGatherCommon.doLogWithTime(0l, " queryCollectSchemes: null or 0", log);
			throw new KDBizException(ResManager.loadKDString("没有获取到采集方案！", "DataGatherCollectSchemeService_0", "epm-eb-business", new Object[0]));
		}
		
		DataGatherCommon.doLogWithTime(0L, " queryCollectSchemes:" + collectSchemeIds.size(), log);
		
		for(DynamicObject dataRow:dataRows) {
			
			// A second status check on each row, in addition to the query filter; rows whose
			// status is not true are skipped.
			if(!dataRow.getBoolean("status")) {
				continue;
			}
			
			DataGatherCollectScheme collectScheme = new DataGatherCollectScheme();
			// Every scheme built here is marked as a GL gather.
			collectScheme.setGatherApp("GL");
			
			collectScheme.setModelID(modelID);
			collectScheme.setModelNumber(dataRow.getString("model.shownumber"));
			collectScheme.setModelName(dataRow.getString("model.name"));
			
			collectScheme.setID(dataRow.getLong("id"));
			collectScheme.setNumber(dataRow.getString("number"));
			collectScheme.setName(dataRow.getString("name"));
			
			collectScheme.setStatus(dataRow.getBoolean("status"));
			collectScheme.setTargetCurrencyID(dataRow.getLong("currency.id"));
			collectScheme.setTargetCurrencyNumber(dataRow.getString("currency.number"));
			collectScheme.setTargetCurrencyName(dataRow.getString("currency.name"));
			
			// The entity range text is resolved against the model into the suitable organisation
			// numbers that setExcuteAndCollectOrgMix later intersects.
			setSuitOrgs(modelID,collectScheme,dataRow.getString("entityrang"));
			
			setGlGather(collectScheme, dataRow);
			
			// Built from the same row and the call parameters; its member-mapping entries stay
			// without mappings until setMemberMapping runs.
			setDimMpping(collectScheme, dataRow, param);
			
			if(isBgm) {
				collectScheme.setDatasetId(dataRow.getLong("dataset.id"));			
			}
			
			returns.add(collectScheme);		
		}	
		
		return returns;		
	}
	
	/**
	 * Attaches the fetched member mappings to the dimension entries of each scheme; does nothing
	 * when either list is null or empty.
	 */
	private void setMemberMapping(List<DataGatherCollectScheme> colSchemes,List<DataGatherMappingMember> memberMappings){
		if(memberMappings==null || memberMappings.size()==0)return;
		if(colSchemes==null || colSchemes.size()==0) return;
		for(DataGatherCollectScheme colScheme:colSchemes) {
			if(colScheme.getDimMpping()==null && colScheme.getDimMpping().getDimMemberMapping()==null) {
				continue;
			}
			getMemberMapping(colScheme.getDimMpping().getDimMemberMapping(), memberMappings);
		}	
	}
	
	/**
	 * Sets on each entry the first member mapping whose FID equals the entry's mapping ID, found
	 * by linear scan. Example: entries with IDs 5 and 0 and mappings with FIDs {5,7} give entry 5
	 * mapping 5 and skip entry 0. Entries with no match keep their current mapping.
	 */
	private void getMemberMapping(List<DataGatherMappingDimEntry> mappingDimEntrys,List<DataGatherMappingMember> memberMappings){
		if(memberMappings==null || memberMappings.size()==0)return;
		if(mappingDimEntrys==null || mappingDimEntrys.size()==0)return;
		for(DataGatherMappingDimEntry mappingDimEntry:mappingDimEntrys) {
			Long mappingID = mappingDimEntry.getDimMappingID();
			if(mappingID==0l) {
				continue;
			}		
			for(DataGatherMappingMember memberMapping:memberMappings) {
				if(memberMapping.getFID().equals(mappingID)) {
					mappingDimEntry.setMemberMapping(memberMapping);
					break;
				}
			}
		}
	}
	
	/**
	 * Collects the positive mapping IDs from all schemes' dimension entries; returns null rather
	 * than an empty set when there are no schemes.
	 */
	private Set<Long> getMemberMappingIDs(List<DataGatherCollectScheme> colSchemes){
		if(colSchemes==null || colSchemes.size()==0)return null;
		Set<Long> returns = new HashSet<Long>(DataGatherCommon.initSize);
		for(DataGatherCollectScheme colScheme:colSchemes) {
			List<DataGatherMappingDimEntry> dimEntryMappings = colScheme.getDimMpping().getDimMemberMapping();
			if(dimEntryMappings==null || dimEntryMappings.size()==0)continue;
			for(DataGatherMappingDimEntry entry:dimEntryMappings) {
				Long mappingID=entry.getDimMappingID();
				if(mappingID>0l) {
					returns.add(entry.getDimMappingID());
				}
			}
		}
		return returns;
	}
	
	private void setSuitOrgs(Long modelID,DataGatherCollectScheme collectScheme,String suitOrgJson) {
		List<String> suitOrgs = DataCollectionService.getEntityRang(suitOrgJson, modelID);
		collectScheme.setSuitOrgs(suitOrgs);
	}
	
	/**
	 * Copies the accounting table, business organisations, base currency, period type and book
	 * type from the row into a new DataGatherGL. A null row leaves the GL settings empty.
	 */
	private void setGlGather(DataGatherCollectScheme collectScheme,DynamicObject dataRow) {

		DataGatherGL glGather = new DataGatherGL();
		
		if(dataRow != null) {

			DynamicObject accounttable = (DynamicObject) dataRow.get("accountform");
			DynamicObjectCollection orgs = (DynamicObjectCollection) dataRow.get("businessentry");
			DynamicObject basecurrency = (DynamicObject) dataRow.get("standard");
			DynamicObject periodtype = (DynamicObject) dataRow.get("periodtype");
			DynamicObject bookstype = (DynamicObject) dataRow.get("booktype");
			
			// This check runs before any organisation or field is read, so a scheme without a book
			// type produces no partial GL settings.
			if(bookstype==null) {
				throw new KDBizException(ResManager.loadKDString("总账账簿没有设置账簿类型！", "DataGatherCollectSchemeService_1", "epm-eb-business", new Object[0]));
			}
			
			List<DataGatherGLMember> glOrgs = new ArrayList<>(DataGatherCommon.initSize);
			
			DataGatherGLMember glMember=null;
			
			// Each business entry holds its organisation under fbasedataid; its ID, number and
			// name are copied in entry order.
			for(DynamicObject org:orgs) {
				glMember = new DataGatherGLMember();
				glMember.setId(org.getLong("fbasedataid.id"));
				glMember.setNumber(org.getString("fbasedataid.number"));
				glMember.setName(org.getString("fbasedataid.name"));
				glOrgs.add(glMember);	
			}
			
			glGather.setGlOrgs(glOrgs);
			
			glGather.setPeriodTypeID(periodtype.getLong("id"));
			glGather.setPeriodTypeNumber(periodtype.getString("number"));
			glGather.setPeriodTypeName(periodtype.getString("name"));
			
			glGather.setBookType(bookstype.getLong("id"));
			glGather.setBookTypeNumber(bookstype.getString("number"));
			glGather.setBookTypeName(bookstype.getString("name"));
			
			glGather.setCurrencyID(basecurrency.getLong("id"));
			glGather.setCurrencyNumber(basecurrency.getString("number"));
			glGather.setCurrencyName(basecurrency.getString("name"));
			
			glGather.setAccountTableID(accounttable.getLong("id"));
			glGather.setAccountTableNumber(accounttable.getString("number"));
			glGather.setAccountTableName(accounttable.getString("name"));
			
		}
		
		collectScheme.setGlGather(glGather);	
		
	}
	
	private void setDimMpping(DataGatherCollectScheme collectScheme,DynamicObject dataRow,DataGatherHandCallParam param) {
		
		DataGatherMappingDim dimMpping = new DataGatherMappingDim();	
		
		// The mapping service fills the new object in place from the row and the parameters.
		DataGatherMappingDimService.getInstance().getDataGatherMappingDim(dimMpping, dataRow,param);
		
		collectScheme.setDimMpping(dimMpping);
		
	}
	
}
