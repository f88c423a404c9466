/*
 * Sets up the audit status query page for collect bills on top of the collect audit plugin. It
 * picks templates from the stats dimension columns when given, hides the stats buttons, disables
 * the entry grid and replaces member show switching.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;

/**
 * 审核状态查询页面---汇总单
 */
public class BgCollectAuditStatsBillPlugin extends BgCollectAuditBillPlugin {

	@Override
	protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {

		Map<Long, Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
		// A null map falls back to the parent's template lookup; otherwise the map's keys are the
		// template ids.
		if (statsDimColumnSet != null) {
			return new ArrayList<>(statsDimColumnSet.keySet());
		}
		return super.getTempIdsFromFormParam(formShowParameter);
	}

	@Override
	protected void setButtonStatus(BillFieldStatus fieldStatus) {
		super.setButtonStatus(fieldStatus);

		fieldStatus.addHideKeys(ApplyBillConstant.btns_statsForm2Hide);
		fieldStatus.addHideKeys(new String[] {"statistics"});
	}
	
	@Override
    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
		super.setOtherControlStatus(fieldStatus);
		
		fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
	}
	

	@Override
	protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
		// The super call is left out, so only these three buttons are hidden here.
		fieldStatus.addHideKeys(new String[] { "changemembershow0", "changemembershow1", "changemembershow2" });
	}

	@Override
	protected String getMemberShowTypeNumber() {
		return "btn_changeshow";
	}

}
