/*
 * Builds and carries the editable state of a control process: a base record plus one row per bill.
 * convertTo reads a stored record's entry rows sorted by bill number, resolves each parameter
 * column's comma-separated numbers against the parameters registered for that bill, and then
 * appends a blank row for every queried bill not yet present. putInModel writes this state into
 * the form model, replacing the entry rows by index. updateRowInfo then edits one row's cell, and
 * createSaveEntry turns the rows that report needing save into entries. List index and entry row
 * index stay aligned, so the row order must not change between these calls.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.business.controlprocess.ControlProcessParasUtil;
import kd.epm.eb.business.controlprocess.ParaInfo;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.ControlProcessParaEnum;

public class ControlProcessInfo implements Serializable {
	
	/**
	 * Id, name and number of the process record; it is null when convertTo got no record, and then
	 * putInModel leaves the header fields alone.
	 */
	private SimpleObject baseInfo;
	/**
	 * Rows in display order; the list index doubles as the entry row index used by putInModel,
	 * updateRowInfo and createSaveEntry.
	 */
	private List<ControlProcessRowInfo> rowInfos;
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -625391775964266910L;

	
	
	
	/**
	 * getBaseInfo
	 * @return the baseInfo
	 */
	public SimpleObject getBaseInfo() {
		return baseInfo;
	}

	/**
	 * setBaseInfo
	 * @param baseInfo the baseInfo to set
	 */
	public void setBaseInfo(SimpleObject baseInfo) {
		this.baseInfo = baseInfo;
	}

	/**
	 * getRowInfos
	 * @return the rowInfos
	 */
	public List<ControlProcessRowInfo> getRowInfos() {
		return rowInfos;
	}

	/**
	 * setRowInfos
	 * @param rowInfos the rowInfos to set
	 */
	public void setRowInfos(List<ControlProcessRowInfo> rowInfos) {
		this.rowInfos = rowInfos;
	}
	
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside the list and NullPointerException if
	 * rows were never set.
	 */
	public ControlProcessRowInfo getRowInfo(int index) {
		return rowInfos.get(index);
	}

	/**
	 * DynamicObject convert to ControlProcessInfo
	 * 
	 * @param doj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static ControlProcessInfo convertTo(DynamicObject doj) {

		ControlProcessInfo info = new ControlProcessInfo();

		// Registered parameters keyed first by bill id, then by field-type number; each stored row
		// looks up its bill here.
		Map<Long, Map<String, List<ParaInfo>>> regBills = ControlProcessParasUtil.getAllRegBills();
		DynamicObjectCollection allbills = ControlProcessParasUtil.queryBills();

		List<ControlProcessRowInfo> rowInfos = new ArrayList<>(16);
		// Ids of bills that already have a row, so the closing loop adds each remaining bill only
		// once.
		List<Long> existbillid = new ArrayList<>(16);


		if (doj != null) {
			info.setBaseInfo(new SimpleObject(doj.getLong("id"), doj.getString("name"), doj.getString("number")));

			DynamicObjectCollection entryentity = doj.getDynamicObjectCollection("entryentity");
			// Sorts the entry collection in place by bill number before rows are built, so the row
			// order does not depend on the stored order.
			entryentity.sort(Comparator.comparing(o -> o.getDynamicObject("bill").getString("number")));
			for (DynamicObject children : entryentity) {
				ControlProcessRowInfo rowInfo = new ControlProcessRowInfo();

				long billid = children.getLong("bill.id");
				String billName = children.getString("bill.name");
				String billNumber = children.getString("bill.number");
				boolean billisfromouter = children.getBoolean("bill.isfromouter");

				rowInfo.setBill(new BillObject(billid, billName, billNumber,billisfromouter));
				existbillid.add(billid);

				long appId = children.getLong("application.id");
				String appName = children.getString("application.name");
                String appNumber = children.getString("application.number");
				boolean appisfromouter = children.getBoolean("bill.isfromouter");
                rowInfo.setApplication(new BillObject(appId, appName, appNumber,appisfromouter));

				rowInfo.setWriteOffs(children.getBoolean("writeoffs"));
				rowInfo.setWriteOffsField(children.getString("writeoffsfield"));
				rowInfo.setWriteOffsFieldName(children.getString("writeoffsfieldcn"));
				rowInfo.setWriteoffscheme(children.getLong("writeoffscheme.id"));
				rowInfo.setWriteoffschemecn(children.getString("writeoffschemecn"));
				rowInfo.setSerqfilter(children.getString("serqfilter"));
				rowInfo.setCondition(children.getString("condition"));
				rowInfo.setPriority(children.getString("priority"));

				// A bill with no registered parameters keeps its row but gets no parameter cells.
				Map<String, List<ParaInfo>> maps = regBills.get(billid);
				if(maps == null) {
					rowInfos.add(rowInfo);
					continue;
				}

				for (String col : ControlProcessConstant.cols) {
					// A column is skipped when it has no mapped field type, when its value is
					// empty, or when the bill has no parameters of that type.
					BillFieldTypeEmum billfield = ControlProcessParaEnum.getFieldtype(col);
					if (billfield == null) {
						continue;
					}

					String colvalue = children.getString(col);
					if (colvalue == null || colvalue.isEmpty()) {
						continue;
					}

					String oppnumber = billfield.getNumber();
					List<ParaInfo> paraInfos = maps.get(oppnumber);
					if (paraInfos == null) {
						continue;
					}
					
					// Accepts both full-width and ASCII commas as separators, so "a，b,c" becomes
					// [a, b, c]. Tokens are not trimmed, so " b" does not match the number b.
					String replace = colvalue.replace("，", ",");
					String[] colValues = replace.split(",");
					List<String> values = Arrays.asList(colValues);

					// Keeps the registered parameters whose number is among the tokens, in
					// registration order rather than token order; tokens that match nothing are
					// dropped.
					List<SimpleObject> collect = paraInfos.stream().filter(k -> values.contains(k.getNumber()))
							.map(k -> new SimpleObject(k.getFid(), k.getName(),k.getNumber())).collect(Collectors.toList());
					
					// A column whose tokens match nothing gets no cell at all rather than an empty
					// list.
					if(!collect.isEmpty()) {
						rowInfo.setCell(col, collect);
					}
				}

				rowInfos.add(rowInfo);

			}

		}

		// Each queried bill missing from the record gets a blank row, with its parent as the
		// application and write-off off, placed after the sorted rows.
		for (DynamicObject bill : allbills) {

			if (existbillid.contains(bill.getLong("id"))) {
				continue;
			}

			ControlProcessRowInfo nullrowInfo = new ControlProcessRowInfo();

			long billid = bill.getLong("id");
			String billname = bill.getString("name");
			String billnumber = bill.getString("number");
			boolean billisfromouter = bill.getBoolean("isfromouter");

			long appid = bill.getLong("parent.id");
            String appname = bill.getString("parent.name");
            String appnumber = bill.getString("parent.number");
			boolean appisfromouter = bill.getBoolean("parent.isfromouter");


            nullrowInfo.setBill(new BillObject(billid, billname, billnumber,billisfromouter));
            nullrowInfo.setApplication(new BillObject(appid, appname, appnumber,appisfromouter));
            nullrowInfo.setWriteOffs(false);
            rowInfos.add(nullrowInfo);
		}

		info.setRowInfos(rowInfos);

		return info;
	}
	
	
	/**
	 * putInModel
	 * @param model
	 * @param view 
	 */
	public void putInModel(IDataModel model,IFormView view) {
		if(baseInfo != null) {
			model.setValue("number", baseInfo.getNumber());
			model.setValue("name", baseInfo.getName());
			model.setValue("pkid", baseInfo.getId());
		}
		
		// With no rows, the entry grid is left as it was and is not cleared.
		if (rowInfos != null && !rowInfos.isEmpty()) {
			
			// Clears the old entries and then creates exactly rowInfos.size() rows, so entry row i
			// is filled from rowInfos element i.
			model.deleteEntryData(ControlProcessConstant.ENTRYENTITY);
			model.batchCreateNewEntryRow(ControlProcessConstant.ENTRYENTITY, rowInfos.size());
			for (int i = 0; i < rowInfos.size(); i++) {
				ControlProcessRowInfo rowInfo = rowInfos.get(i);
				DynamicObject entryobj = model.getEntryRowEntity(ControlProcessConstant.ENTRYENTITY, i);
				rowInfo.putInRow(entryobj);
			}
			
			// Refreshes only the entry grid, after all rows are written.
			view.updateView(ControlProcessConstant.ENTRYENTITY);
		}
		
	}


	public void updateRowInfo(int row, String operation, List<SimpleObject> value) {
		// Puts the value under the operation key in the cell map of the row at that rowInfos
		// index, replacing any earlier list.
		rowInfos.get(row).getCells().put(operation, value);
	}

	public List<DynamicObject> createSaveEntry() {
		List<DynamicObject> saves = new ArrayList<>(16);

		for (int i = 0; i < rowInfos.size(); i++) {
			ControlProcessRowInfo rowInfo = rowInfos.get(i);
			if(rowInfo.needSave()) {
				// The sequence is the list position plus one, so rows that are skipped leave gaps:
				// if rows 0 and 2 are saved, they get 1 and 3.
				DynamicObject saveEntry = rowInfo.createSaveEntry(i+1);
				// A row may report needing save yet return null, and that row is then left out.
				if(saveEntry!=null) {
					saves.add(saveEntry);
				}
			}

		}

		return saves;
	}
}
