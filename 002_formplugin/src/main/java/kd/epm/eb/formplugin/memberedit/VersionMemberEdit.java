/*
 * Edit form for a single version member backed by epm_versionmembertree; it hides aggoprt and
 * keeps VNone and ACTUAL out of the parent picker.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 版本成员单一编辑
 */
public class VersionMemberEdit extends DimensionMemberBaseEdit {
	/**
	 * 上级成员过滤，排除 VNone 和 ACTUAL
	 */
	@Override
	protected void setParentFilter(BeforeF7SelectEvent evt){

		// The filter is appended to the F7 list's own QFilters, so the event's show parameter must
		// be a ListShowParameter.
		List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
		String[] number={"VNone","ACTUAL"};
		QFilter qfNumber = new QFilter("number", "not in", number);
		qFilters.add(qfNumber);
	}

	@Override
	protected String getTreeModelType() {
		return "epm_versionmembertree";
	}

	@Override
	public void afterBindData(EventObject e) {
		getView().setVisible(Boolean.FALSE, "aggoprt");
		super.afterBindData(e);
	}

}
