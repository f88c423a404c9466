/*
 * A list plugin that adds an enable = true filter, so only enabled records are listed, and calls
 * BillListUtil.getUserBillTree at initialization without using its result.
 */
package kd.epm.eb.formplugin.control;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billlist.BillListUtil;

public class StructOfBillF7Plugin extends AbstractListPlugin {

	@Override
	public void initialize() {
		super.initialize();
		BillListUtil billListUtil = new BillListUtil();
		billListUtil.getUserBillTree();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		qFilters.add(new QFilter("enable","=",true));
	}

}
