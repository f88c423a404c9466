/*
 * Shows budget warning figures for the accounts a user follows. The user sets model, entity, year,
 * period and currency, then adds accounts through the account picker, which is filtered to the
 * chosen model. Each change of the account field rebuilds the detail grid. It queries monthly
 * budget balances for every selected account and writes budget, occupied, executed, available and
 * execution-rate columns. Deleting grid rows also removes the matching accounts from the account
 * field, and the five header fields must all be set before accounts are added or balances are
 * queried.
 */
package kd.epm.eb.formplugin.apphome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 我的关注预算预警插件
 */
public class MyAttentionPlugin extends AbstractFormPlugin {
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click listeners are registered for five button keys, but the click handler below acts
		// only on maddop and mdelop.
		this.addClickListeners("maddop","mdelop","delop","addop","editop");
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		switch (source.getKey()) {
		case "maddop":
			maddRow();
			break;
		case "mdelop":
			mdelRow();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 新增科目
	 */
	public void maddRow() {
		// All five header values are required because refreshEntryentity builds every balance
		// query from them and returns without querying when any is missing.
		if (getModel().getValue("model")==null || getModel().getValue("entity")==null 
				|| getModel().getValue("year")==null || getModel().getValue("period")==null
				|| getModel().getValue("currency")==null) {
			this.getView().showTipNotification(ResManager.loadKDString("请保证体系、组织、期间、年份、币别不为空！", "MyAttentionPlugin_0", "epm-eb-formplugin", new Object[] {}));
			return;
		}
		DynamicObject dc = (DynamicObject)getModel().getValue("model");
		// The picker is restricted to the chosen model before click() opens it; accounts picked
		// there land in the multi-select account field, whose change makes propertyChanged rebuild
		// the grid.
		filterModel(dc,"account");
		BasedataEdit base = (BasedataEdit) this.getControl("account");
		base.click();
	}
	
	/**
	 * 删除科目
	 */
	public void mdelRow() {
		IDataModel model = this.getModel();
		EntryGrid entryGrid = (EntryGrid) this.getControl("mentryentity");
		// Rows come from the current grid selection; with nothing selected the loop removes no
		// account.
		int[] rows = entryGrid.getSelectRows();
		DynamicObjectCollection doc = (DynamicObjectCollection) model.getValue("account");
		for (int index : rows) {
			// Each selected grid row is matched to its account by the shown name, so neither the
			// grid order nor the selection order matters.
			String subject = String.valueOf(model.getValue("msubject", index));
			for (int j = 0; j < doc.size(); j++) {
				// The break stops at the first account with that name, so at most one account is
				// removed per selected row.
				if (((DynamicObject) doc.get(j).get("fbasedataid")).get("name").toString().equals(subject)) {
					doc.remove(j);
					break;
				}
			}
		}
		// The grid rows are removed by row index and the "account" collection by matched name.
		model.deleteEntryRows("mentryentity", rows);
		// Writing the reduced collection back keeps the account field in step with the grid rows
		// just deleted.
		model.setValue("account",doc);
		this.getView().updateView("account");
		this.getView().updateView("mentryentity");
	}
	
	/**
	 * 合并科目以及余额数据
	 * @param iBudgetBalances
	 * @param dcs
	 */
	public void getAccount(Collection<IBudgetBalance> iBudgetBalances,DynamicObjectCollection dcs) {
		String mentryentity = "mentryentity";
		IDataModel model = this.getModel();
		model.deleteEntryData(mentryentity);//删除明细的所有数据
		if (iBudgetBalances!=null && !iBudgetBalances.isEmpty()) {
				if (iBudgetBalances.size() > 0) {
					// One row per balance is created up front and then filled by position i,
					// following the collection's iteration order.
					model.batchCreateNewEntryRow(mentryentity, iBudgetBalances.size());
					int i = 0;
					for (IBudgetBalance balance : iBudgetBalances) {
						DynamicObject entryentity = model.getEntryRowEntity("mentryentity", i);
						entryentity.set("msubject", balance.getAccount(true).getName());
						// 预算、占用、执行、可用、预算执行率
						entryentity.set("budget", Objects.isNull(balance.getBudget())?"0.00":balance.getBudget().setScale(2,BigDecimal.ROUND_HALF_EVEN));
						entryentity.set("taken", Objects.isNull(balance.getOccupation())?"0.00":balance.getOccupation().setScale(2,BigDecimal.ROUND_HALF_EVEN));
						entryentity.set("run",Objects.isNull(balance.getExecute())?"0.00":balance.getExecute().setScale(2,BigDecimal.ROUND_HALF_EVEN));
						entryentity.set("avaliable", Objects.isNull(balance.getBalance())?"0.00":balance.getBalance().setScale(2,BigDecimal.ROUND_HALF_EVEN));
						// The execution rate is execute × 100 / budget rounded to two places, then
						// turned into a double; execute 50 and budget 200 give 25.00, written as
						// 25.0%. A zero or missing budget, or a missing execution, shows 0.00%.
						if (balance.getExecute() != null
								&& (balance.getBudget() != null && balance.getBudget().compareTo(BigDecimal.ZERO) != 0)) {
							entryentity.set("predictreal", (balance.getExecute()
									.multiply(new BigDecimal("100.00")).divide(balance.getBudget(), 2, BigDecimal.ROUND_HALF_EVEN))
									.doubleValue() + "%");
						} else {
							entryentity.set("predictreal", "0.00%");
						}
							i++;
					}
					//合并
					if (iBudgetBalances.size() < dcs.size()) {// 科目数量多于余额数量时，补充无余额的科目行
						for (DynamicObject object : dcs) {// 科目
							String number = ((DynamicObject) object.get("fbasedataid")).get("number").toString();
							boolean matched = false;
							for (IBudgetBalance balance : iBudgetBalances) {// 预算余额
								String balanceNumber = balance.getAccount(true).getNumber();
								if (number.equals(balanceNumber)) {
									matched = true;
									break;
								}
							}
							// An account counts as matched when its number equals some balance's
							// account number; each unmatched account gets an appended row with
							// only its name set.
							if (!matched) {
								// The row count is read before the row is created, so it is the
								// index of the new row.
								int line = this.getModel().getEntryRowCount(mentryentity);
								model.createNewEntryRow(mentryentity);
								DynamicObject entryentity = model.getEntryRowEntity("mentryentity", line);
								entryentity.set("msubject",
										((DynamicObject) object.get("fbasedataid")).get("name").toString());
							}
						}
					}
				}
			} else { // 如果 iBudgetBalances为null，即预算余额为空
				// With no balances, which includes a failed or empty query, every selected account
				// gets a name-only row.
				for (DynamicObject object : dcs) {// 科目
					int line = this.getModel().getEntryRowCount(mentryentity);
					model.createNewEntryRow(mentryentity);
					DynamicObject entryentity = model.getEntryRowEntity("mentryentity", line);
					entryentity.set("msubject", ((DynamicObject) object.get("fbasedataid")).get("name").toString());
				}
			}
		this.getView().updateView(mentryentity);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only changes to the account field rebuild the grid; changing one of the five header
		// fields leaves it as it is.
		if (key.equals("account")) {
			refreshEntryentity();
		}
	}
	
	private void refreshEntryentity() {
		if (getModel().getValue("model")==null || getModel().getValue("entity")==null 
				|| getModel().getValue("year")==null || getModel().getValue("period")==null
				|| getModel().getValue("currency")==null) {
			return;
		}
		DynamicObjectCollection dcs = (DynamicObjectCollection) getModel().getValue("account");
		long modelid =0;
		BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
		// 组装预算余额查询维度
		List<Map<String, String>> dimlist = new ArrayList<>(16);
		Map<String, String> accountMap =null;
		// One query map is built per account, carrying that account's number plus the header
		// entity, currency, year and period numbers.
		for (DynamicObject dynamicObject : dcs) {//遍历科目
			accountMap = new HashMap<>(16);
			DynamicObject basedoc = (DynamicObject) dynamicObject.get("fbasedataid");
			accountMap.put(SysDimensionEnum.Account.getNumber(), basedoc.getString("number"));
			// modelid is set inside the loop, so with no accounts selected it stays 0 and
			// queryBalance receives an empty dimension list.
			modelid =((DynamicObject) getModel().getValue("model")).getLong("id");
			String entityNumber = ((DynamicObject) getModel().getValue("entity")).getString("number");
			accountMap.put(SysDimensionEnum.Entity.getNumber(), entityNumber);
			String currencyNumber = ((DynamicObject) getModel().getValue("currency")).getString("number");
			accountMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
			String yearNumber = ((DynamicObject) getModel().getValue("year")).getString("number");
			accountMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
			String periodNumber = ((DynamicObject) getModel().getValue("period")).getString("number");
			accountMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
			dimlist.add(accountMap);
		}
		// 余额维度，默认为月份维度
		Collection<String> type = new ArrayList<>(16);
		type.add(BgControlSettingTypeEnum.MONTH.getNumber());
		Collection<IBudgetBalance> iBudgetBalances = null;
		try {
			iBudgetBalances = bgControlCaller.queryBalance(modelid, dimlist,type);
		} catch (Exception e) {
			// 查询失败时按无余额数据处理
		}
		getAccount(iBudgetBalances,dcs);
	}
	
	/**
	 * 过滤指定体系科目
	 * @param dc
	 */
	public void filterModel(DynamicObject dc,String name) {
		// A null model only shows a notice and leaves the picker filter unchanged.
		if (dc==null) {
			this.getView().showTipNotification(ResManager.loadKDString("您无任何体系权限，请先选择体系", "MyAttentionPlugin_1", "epm-eb-formplugin", new Object[] {}));
			return;
		}
		BasedataEdit basedataEdit=(BasedataEdit) this.getControl(name);
		// The filter keeps members of the given model and drops the one whose number is Account.
		basedataEdit.setQFilter(
				new QFilter("model", "=", dc.getLong("id"))
				.and(new QFilter("number", "!=", "Account")));
	}
}
