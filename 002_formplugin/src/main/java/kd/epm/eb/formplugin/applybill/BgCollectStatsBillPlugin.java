/*
 * Configures the collect bill's statistics form. Template ids come from the statistics
 * dimension-column map in the show parameter when that map exists, and from the parent otherwise.
 * The form hides the stats button set and disables the collecting organization.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.BillFieldStatus;

public class BgCollectStatsBillPlugin extends BgCollectBillPlugin {
    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // The template ids are the map's keys. A map that exists but is empty yields an empty list
        // instead of falling back to the parent.
        Map<Long, Set<String>> statsDimColumnSet = getStatsDimColumnSet(formShowParameter);
        if(statsDimColumnSet != null){
            return new ArrayList<>(statsDimColumnSet.keySet());
        }
        return super.getTempIdsFromFormParam(formShowParameter);
    }

    @Override
    protected void initBillBaseInfo() {
        super.initBillBaseInfo();
        setNewBillBaseInfo();
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_statsForm2Hide);
    }

    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
        fieldStatus.addDisableKeys(new String[]{"collectorg"});
    }
}
