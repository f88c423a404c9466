/*
 * Keeps history rows that link a business-data member to a model and dimension, and turns selected
 * history rows into mapping entries. write resolves, from an entity and a property path, the
 * base-data entity the property points to, then refreshes the modify date of a matching history
 * row or inserts a new one, in its own transaction. importHistory takes the selected history rows
 * that carry a chosen member and whose business number exists in the base data but is not yet in
 * the mapping. It batch-inserts them as mapping entries and deletes the imported history records,
 * both in one transaction.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;

public class BgMemberMapHisUtils {

	private static Log log = LogFactory.getLog(BgMemberMapHisUtils.class);
	
	/**
	 * Returns without writing when the model, entity or property is missing, when the member lacks
	 * a number or name, or when the property does not resolve to a base-data entity.
	 */
	public static void write(Long modelId, String entityNumber, String propValue, Member bizMember) {
		if (modelId == null 
				|| StringUtils.isEmpty(entityNumber) 
				|| StringUtils.isEmpty(propValue) 
				|| verify(bizMember))
			return;
		
		String businessdata = getPropBusinessData(entityNumber, propValue);
		if (businessdata == null) return;
		// A history row is identified by model, base-data entity, dimension number and business
		// member number together.
		String sql = "select fid from t_eb_dimmemberhistory where fmodelid = ? and fbusinessdata = ? and fdimension = ? and fbiznumber = ?";
		Object[] params = new Object[] { modelId, businessdata, bizMember.getDimension().getNumber(), bizMember.getNumber() };
		DBRoute epm = DBRoute.of("epm");
		try(DataSet ds = DB.queryDataSet("queryMemberMapHistory", epm, sql, params)) {
			if (ds != null) {
				Date date = new Date();
				// Existing row: only fmodifydate is refreshed. Otherwise a row is inserted with a
				// new global id and the same date as create and modify date.
				if (ds.hasNext()) {
					Row row = ds.next();
					sql = "update t_eb_dimmemberhistory set fmodifydate = ? where fid = ?";
					params = new Object[] { date, row.getLong("fid") };
				} else {
					sql = "insert into t_eb_dimmemberhistory (fid, fmodelid, fbusinessdata, fdimension, fbiznumber, fbizname, fcreatedate, fmodifydate) values (?,?,?,?,?,?,?,?)";
					params = new Object[] { DBServiceHelper.genGlobalLongId(), modelId, businessdata, bizMember.getDimension().getNumber(), bizMember.getNumber(), bizMember.getName(), date, date };
				}
				writeData(sql, params);
			}
		}
	}
	
	private static void writeData(String sql, Object[] params) {
		
		// requiresNew runs the write in a separate transaction, so it commits or rolls back apart
		// from the caller's. Failures are logged and swallowed, never thrown to write's caller.
		try(TXHandle tx = TX.requiresNew("eb_dimmemberhistory")) {
			try {
				DB.execute(DBRoute.of("epm"), sql, params);
			} catch (Throwable ex) {
				tx.markRollback();
				log.error("save member mapping history error:", ex);
			}
		}
	}
	
	/**
	 * Returns true when the member cannot be recorded, i.e. it is null or lacks a number or name;
	 * callers then skip the write.
	 */
	private static boolean verify(Member member) {
		return (member == null 
				|| StringUtils.isEmpty(member.getNumber()) 
				|| StringUtils.isEmpty(member.getName()));
	}
	
	private static String getPropBusinessData(String entityNumber, String propValue) {
		String businessdata = null;
		if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(propValue)) return businessdata;
		DynamicObjectType dataType = MetadataServiceHelper.getDataEntityType(entityNumber);
		if (dataType != null) {
			businessdata = getPropBusinessData(dataType, propValue);
		}
		return businessdata;
	}
	
	/**
	 * Splits at the first dot only. Example: "entry.material" looks up "entry"; if that is an
	 * entry property, "material" is resolved in the entry's row type and a base-data property
	 * there yields its base entity id. Any other property type returns null.
	 */
	private static String getPropBusinessData(DynamicObjectType dt, String propValue) {
		String businessdata = null;
		if (dt == null || StringUtils.isEmpty(propValue)) return businessdata;
		int index = propValue.indexOf(".");
		String propName = index >= 0 ? propValue.substring(0, index) : propValue;
		if (propName == null) return businessdata;
		DynamicProperty property = dt.getProperty(propName);
		if (property instanceof EntryProp) {
			// Without a dot, an entry property name is looked up again inside its own row type.
			String lastProp = index >= 0 ? propValue.substring(index + 1) : propValue;
			businessdata = getPropBusinessData((EntryProp) property, lastProp);
		} else if (property instanceof BasedataProp) {
			businessdata = getPropBusinessData((BasedataProp) property);
		}
		return businessdata;
	}
	
	private static String getPropBusinessData(EntryProp prop, String propValue) {
		String businessdata = null;
		if (prop == null || StringUtils.isEmpty(propValue)) return businessdata;
		// Only entries whose row type is a DynamicObjectType can be descended into; otherwise null
		// is returned.
		IDataEntityType itemType = prop.getDynamicCollectionItemPropertyType();
		if (itemType instanceof DynamicObjectType) {
			businessdata = getPropBusinessData((DynamicObjectType) itemType, propValue);
		}
		return businessdata;
	}
	
	private static String getPropBusinessData(BasedataProp prop) {
		return prop != null ? prop.getBaseEntityId() : null;
	}
	
	/**
	 * 导入历史成员映射关系
	 */
	public static boolean importHistory(Long mappingId, String businessData, DynamicObjectCollection historys, int[] rows) {
		// Stays false when inputs are empty or no selected row carries a member, in which case
		// nothing is written.
		boolean result = false;
		if (mappingId == null || mappingId == 0L || StringUtils.isEmpty(businessData) || historys == null || historys.isEmpty())
			return result;
		Set<String> bizNumbers = new HashSet<>();
		DynamicObject history = null;
		DynamicObject mapping = null;
		DynamicObject member = null;
		DataSet ds;
		// rows holds indexes into historys for the selected lines; only those lines are
		// considered, here and in the insert loop.
		int rowCount = rows.length;
		for (int i = 0; i < rowCount; i++) {
			history = historys.get(rows[i]);
			if (history.get("members") != null) {
				bizNumbers.add(history.getString("biznumber"));
			}
		}
		if (!bizNumbers.isEmpty()) {
			Map<String, Long> bizObjMap = new HashMap<>();
			QFBuilder builder = new QFBuilder();
			builder.add(new QFilter("number", "in", bizNumbers));
			Collection<Map<String, Object>> bizObjs = null;
			// Queries the base-data entity named by businessData for id and number; bizObjMap maps
			// each business number found to its id.
			try(DataSet ds2 = QueryServiceHelper.queryDataSet("queryBaseData", businessData, "id, number", builder.toArray(), null)) {
				bizObjs = CommonServiceHelper.transDataSet(ds2);
				if (bizObjs != null && !bizObjs.isEmpty()) {
					for (Map<String, Object> bizObj : bizObjs) {
						bizObjMap.put((String) bizObj.get("number"), (Long) bizObj.get("id"));
					}
				}
			}
			// The set is reused to hold the business numbers already present in this mapping,
			// whatever their entry status.
			bizNumbers.clear();
			DBRoute epm = DBRoute.of("epm");
			String sql = "select fbiznumber from t_eb_membermapping where fid = ?";
			ds = DB.queryDataSet("queryMapping", epm, sql, new Object[] { mappingId });
			try {
				if (ds != null) {
					Row row = null;
					while (ds.hasNext()) {
						row = ds.next();
						bizNumbers.add(row.getString("fbiznumber"));
					}
				}
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
			
			Object[] params = null;
			String bizNumber = null;
			sql = "insert into t_eb_membermapping(fid, fentryid, fseq, fentrystatus, fbizmemberid, fbiznumber, fbizname, fdimmemberid, fdimmemnumber, fdimmemname) values (?,?,?,?,?,?,?,?,?,?)";
			SqlBatchUtils utils = SqlBatchUtils.getInstance(sql);
			// TX.required joins an existing transaction if there is one, so the inserts and the
			// history delete commit or roll back together.
			try (TXHandle tx = TX.required("eb/mapping/import-" + mappingId)) {
				Set<Long> historyIds = new HashSet<>();
				try {
					rowCount = rows.length;
					for (int i = 0; i < rowCount; i++) {
						history = historys.get(rows[i]);
						member = history.getDynamicObject("members");
						if (member == null)
							continue;
						bizNumber = history.getString("biznumber");
						// 跳过业务数据中不存在或已有映射的成员
						if (!bizObjMap.containsKey(bizNumber) || bizNumbers.contains(bizNumber)) {
							continue;
						}
						historyIds.add(history.getLong("id"));
						// Inserted with fseq 0 and fentrystatus 1, the status that loadMapping
						// filters on, so new entries are active at once.
						params = new Object[]{ mappingId, DBServiceHelper.genGlobalLongId(), 0, 1,
								bizObjMap.get(history.getString("biznumber")), history.getString("biznumber"),
								history.getString("bizname"), member.getLong("id"), member.getString("number"),
								member.getString("name") };
						utils.addBatch(params);
					}
					// All inserts go to the database in one batch before the imported history
					// records are deleted.
					utils.executeBatch();
					builder.clear();
					builder.add(new QFilter("id", "in", historyIds));
					DeleteServiceHelper.delete("eb_mappinghistory", builder.toArray());
					// True once the batch and delete have run, even if every selected row was
					// skipped.
					result = true;
				} catch (Throwable ex) {
					// Any failure marks the transaction for rollback, undoing both inserts and
					// delete, and is rethrown to the caller.
					tx.markRollback();
					throw ex;
				}
			}
		}
		return result;
	}
}
