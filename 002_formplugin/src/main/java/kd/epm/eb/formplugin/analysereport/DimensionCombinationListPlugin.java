/*
 * Replaces the list's default hyperlink action: clicking a row link opens eb_dimcombination_new as
 * a modal in edit status for the focused row's primary key, with the f7 flag set to "1".
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class DimensionCombinationListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default action is cancelled before the focus check, so a click with no focused row
		// opens nothing.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		Object focusRowPkId = billList.getFocusRowPkId();
		if(focusRowPkId == null){
			return;
		}
		Map<String,Object> openParameter=new HashMap<>(4);
		openParameter.put("formId","eb_dimcombination_new");
		openParameter.put("pkId", focusRowPkId.toString());
		openParameter.put("Status", String.valueOf(OperationStatus.EDIT.getValue()));
		openParameter.put("f7", "1");
		FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);

	}

}
