/*
 * Copies the rows selected in a bill list as new records of the same form within one model, giving
 * each copy a unique name and number. The existing names and numbers are collected first. Each
 * selected object is then cloned, renamed, and passed through the subclass hooks. The new numbers
 * are rechecked against the database, and everything is saved in one transaction. paras must carry
 * a numeric model id and the formId.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对象复制，包括一层子对象
 */
public class AnalyseTmpCopyBase {

	/**
	 * A source value longer than 46 characters keeps only its first 45 characters before "copy" is
	 * appended.
	 */
	private static final int MAX_NUMBER_COUNT = 46;//名称、编码截断长度

	private static final String KEY_FORMID = "formId";
	
	/** 模型id **/
	protected static final String KEY_MODEL = "model";

	public void copyData(BillList list, Map<String, String> paras) {
		if (list.getSelectedRows() == null || list.getSelectedRows().size() == 0) {
			return;
		}

		Set<String> numberset = new HashSet<>(16);
		Set<String> nameset = new HashSet<>(16);
		QFilter modelqfilter = new QFilter(KEY_MODEL, "=", Long.valueOf(paras.get(KEY_MODEL)));
		
		// Loading every name and number of the model up front lets getCopyName pick unused values
		// without a query per row.
		try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(), paras.get(KEY_FORMID), "name, number",
				new QFilter[] {modelqfilter}, null);) {
			while (alldata.hasNext()) {
				Row row = alldata.next();
				numberset.add(row.getString("number"));
				nameset.add(row.getString("name"));
			}
		}

		Map<Object, DynamicObject> dynas = list.getModel().loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
		Set<DynamicObject> dynamicObjects = new HashSet<>(dynas.values());
		if (dynas != null) {
			copyData(dynamicObjects, nameset, numberset, paras);
		}

	}

	private void copyData(Set<DynamicObject> dynamics, Set<String> nameset, Set<String> numberset, Map<String, String> paras) {
		if (dynamics == null || dynamics.size() == 0) {
			return;
		}
		List<String> numberlist = new ArrayList<>(dynamics.size());
		Collection<DynamicObject> tosaveebobjs = new ArrayList<>(dynamics.size());
		Map<String, String> valuesMap = new HashMap<>(16);
		for (DynamicObject dynamic : dynamics) {
			DynamicObject cloneobj = (DynamicObject) OrmUtils.clone(dynamic, true, true);//拷贝主表对象
			
			String temp_name = cloneobj.getString("name");
			// For example, a 50-character name becomes its first 45 characters plus "copy" (49
			// characters), and "Plan" becomes "Plancopy".
			String name = temp_name.length() > MAX_NUMBER_COUNT ? temp_name.substring(0, MAX_NUMBER_COUNT - 1) + "copy" : temp_name
					+ "copy";
			cloneobj.set("name", this.getCopyName(name, nameset, 1));// 名称赋值
			// Adding each chosen name to the set stops two copies in the same batch from getting
			// the same name.
			nameset.add(cloneobj.getString("name"));// 名称进行累计

			String temp_number = cloneobj.getString("number");
			String number = temp_number.length() > MAX_NUMBER_COUNT ? temp_number.substring(0, MAX_NUMBER_COUNT - 1) + "copy"
					: temp_number + "copy";
			cloneobj.set("number", this.getCopyName(number, numberset, 1));// 编码赋值
			numberset.add(cloneobj.getString("number"));// 编码累计
			numberlist.add(cloneobj.getString("number"));
			
			//其他字段覆盖
			getCloneObjOtherFields(cloneobj);
			
			//保存之前的一些工作
			if (!beforeSave(dynamic, cloneobj)) {
				continue;
			}
			// Only clones accepted by beforeSave are recorded, mapping source id to clone id, and
			// saved. The subclass hooks use this map to link the copied data.
			valuesMap.put(dynamic.getString("id"), cloneobj.getString("id"));
			tosaveebobjs.add(cloneobj);
		}
		// Numbers of all clones, including those beforeSave rejected, are checked. Any number
		// already present in the model throws before saveData runs.
		this.queryNumberRepeat(numberlist.toArray(new String[0]), paras);
		
		//其他需要保存的数据
		List<Collection<DynamicObject>> saveDys = getOtherSaveData(dynamics, valuesMap);
		// A null result cancels saving entirely, while an empty list still lets the main records
		// be saved.
		if (saveDys == null) {
			return;
		}
		//保存主单数据
		saveDys.add(tosaveebobjs);
		this.saveData(saveDys, dynamics, valuesMap, paras);
	}

	private void queryNumberRepeat(String[] numbers, Map<String, String> paras) {
		QFilter qmodel = new QFilter(KEY_MODEL, "=", Long.valueOf(paras.get(KEY_MODEL)));
		QFilter qfnumber = new QFilter("number", "in", numbers);
		DynamicObjectCollection numberCol = QueryServiceHelper.query(paras.get(KEY_FORMID), "number", new QFilter[] { qmodel, qfnumber });
		if (numberCol != null && numberCol.size() > 0) {
			List<String> tip = new ArrayList<>(16);
			for(DynamicObject num:numberCol) {
				tip.add(num.getString("number"));
			}
			throw new KDBizException(ResManager.loadResFormat("所选数据复制时会产生重复的编码：（%1）请先修改编码", "AnalyseTmpCopyBase_0", "epm-eb-formplugin", String.join(",", tip)));
		}
	}

	/**
	 * 获取复制时的名称
	 * 
	 * @param name
	 * @param nameset
	 * @param i
	 * @return
	 */
	private String getCopyName(String name, Set<String> nameset, int i) {
		if (nameset.contains(name)) {
			if (name.length() > MAX_NUMBER_COUNT) {
				// For example, if "Plancopy" is taken, a non-digit last character gets 1 appended
				// ("Plancopy1"). If that is also taken, the trailing digit is replaced by the next
				// index ("Plancopy2"). Names over 46 characters are cut to 39 characters plus
				// "copy" and the index.
				name = name.substring(0, MAX_NUMBER_COUNT - 7) + "copy" + i;
			} else {
				char ss = name.charAt(name.length() - 1);
				try {
					Integer.parseInt(String.valueOf(ss));
					name = name.substring(0, name.length() - 1) + i;
				} catch (NumberFormatException e) {
					name = name + i;
				}
			}
			return this.getCopyName(name, nameset, i + 1);// 序号递增后重新校验
		}

		return name;
	}

	private void saveData(List<Collection<DynamicObject>> saveDys, Set<DynamicObject> dynamics, Map<String, String> valuesMap, Map<String, String> params) {
		// A failure in any save or in quoteAfterSave marks the transaction for rollback and is
		// rethrown as a KDBizException with the original message.
		try (TXHandle tx = TX.required()) {
			try {
				if (saveDys.size() > 0) {
					for(Collection<DynamicObject> saveDy: saveDys) {
						SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
					}
				}
				//保存后一些引用重置
				quoteAfterSave(dynamics, valuesMap, params);
				
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}

		}
	}
	
	/***** START 可扩展方法 *******************/
	
	protected void quoteAfterSave(Set<DynamicObject> dynamics, Map<String, String> valuesMap, Map<String, String> params) {
		
	}

	protected List<Collection<DynamicObject>> getOtherSaveData(Set<DynamicObject> dynamics, Map<String, String> valuesMap) {
		return new ArrayList<>(16);
	}

	protected void getCloneObjOtherFields(DynamicObject cloneobj) {
		
	}
	
	/**
	 * Returning false drops this clone from saving and from valuesMap.
	 */
	protected boolean beforeSave(DynamicObject sourceObj, DynamicObject cloneobj) {
		return true;
	}
	/******* END 可扩展方法*******************/

}
