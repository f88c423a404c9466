/*
 * Shapes the Excel template and exported rows for expense budget adjustment bills. init reads the
 * model and bill type from the parameters, loads the hidden and mandatory column lists and the
 * model's custom dimensions, and adds more hidden detail columns. addBillColsInfo reads that
 * state, so init must run first: it prunes head columns, drops the entryentity group, and in
 * adjdetailentity sets mandatory flags, renames custom dimension columns and removes hidden ones.
 * After each detail row is filled, its decimal places are adjusted.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

import org.apache.poi.ss.usermodel.Row;

/**
 * 支出预算调整通用单据导入导出类
 */
public class ExpenseBudgetAdjustExportPlugin extends AbstractBillExportHandler {

	/**
	 * 不需要显示的数据列
	 */
	private List<String> headHiddenColumns;
	private List<String> detailHiddenColumns;
	/**
	 * 必须输入的数据列
	 */
	private List<String> mustInputColumns;

	private Long modelId;
	/**
	 * 单据类型，为1时隐藏调剂组号列
	 */
	private String billType;
	/**
	 * 自定义维度
	 */
	private Map<String, Dimension> customDimMap;


	@Override
	public void init(IFormView formview, Map<String, Object> params, String entityKey) {
		super.init(formview, params, entityKey);
		this.modelId = (Long) params.get("model");
		this.billType = (String) params.get("billtype");
		this.headHiddenColumns = AdjustImpExpUtil.getHeadHiddenColumns();
		this.detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
		this.mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
		// Bill type "1" hides the adjustment group number column; for any other type the column is
		// kept and later made mandatory with a fixed title.
		if ("1".equals(billType)) {
			this.detailHiddenColumns.add("groupnum");
		}

		this.customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);
		//可导入的自定义维度
		int maxCustomDimSize = customDimMap.size();
		//去掉不可导入的自定义维度
		for (int i = maxCustomDimSize + 1; i < 7; i++) {
			this.detailHiddenColumns.add("customdim" + i);
		}
	}

	@Override
	public void addBillColsInfo(BillColGroup colConfig) {
		//设置columnconfig
		super.addBillColsInfo(colConfig);
		//移除预置中不需要模板显示的字段
		//1、过滤主档不需要显示的字段
		Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
		Iterator<Map.Entry<String, ExcelCol>> headIterator= headColumnMap.entrySet().iterator();
		while (headIterator.hasNext()) {
			Map.Entry<String, ExcelCol> headEntry = headIterator.next();
			String fieldKey = headEntry.getKey();
			for (String column : headHiddenColumns) {
				// Prefix matching means a hidden entry also hides every key that begins with it;
				// removing through the iterator avoids a concurrent modification error.
				if (fieldKey.startsWith(column)) {
					headIterator.remove();
					break;
				}
			}
		}
		//2、移除不需要显示的字段
		Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
		Iterator<Map.Entry<String, BillColGroup> > childIterator = childMap.entrySet().iterator();
		while (childIterator.hasNext()) {
			Map.Entry<String, BillColGroup> childEntry = childIterator.next();
			String fieldKey = childEntry.getKey();
			//3、移除entryentity分录
			if ("entryentity".equals(fieldKey)) {
				childIterator.remove();
				continue;
			}
			//4、移除分录不需要显示的字段
			if ("adjdetailentity".equals(fieldKey)) {
				BillColGroup billColGroup = childEntry.getValue();
				Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
				Iterator<Map.Entry<String, ExcelCol> > detailIterator = detailColumnMap.entrySet().iterator();
				while (detailIterator.hasNext()) {
					Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
					String key = excelColEntry.getKey();
					ExcelCol excelCol = excelColEntry.getValue();
					//5、设置必填列
					if (mustInputColumns.contains(key)) {
						excelCol.setMustInput(true);
					}
					//6、单据类型不为1时调剂组号为必输项
					if ("groupnum".equals(key) && !"1".equals(billType)) {
						excelCol.setTitle(ResManager.loadKDString("调剂组号",
								"OverallBudgetAdjustImportPlugin_1",
								"epm-eb-formplugin",
								new Object[0]));
						excelCol.setMustInput(true);
					}
					//7、设置自定义维度列名为实际维度名称
					for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
						// The trailing dot limits the match to keys of the form dimension key plus
						// dot plus subfield; such columns are cast to BaseDataCol and take the
						// dimension's real name.
						String customDimKey = customDimEntry.getKey() + ".";
						Dimension customDim = customDimEntry.getValue();
						if (key.startsWith(customDimKey)) {
							BaseDataCol col = (BaseDataCol)excelCol;
							col.setTitle(customDim.getName());
						}
					}
					//8、移除分录中不需要显示的字段
					for (String column : detailHiddenColumns) {
						if (key.startsWith(column)) {
							detailIterator.remove();
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void afterFillOneEntryRow(BillColGroup entryGroup, DynamicObject entryRow, Row row){
		// The superclass fills the Excel row first; scaling then adjusts the numeric cells'
		// decimal places from the entry row's data.
		super.afterFillOneEntryRow(entryGroup, entryRow, row);
		//处理分录行数值的小数位
		AdjustImpExpUtil.scaleBigDecimal(entryGroup, entryRow, row);

	}

}
