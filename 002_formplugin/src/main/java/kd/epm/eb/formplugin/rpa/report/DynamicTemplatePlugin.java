/*
 * Preview-only dynamic template view used as a sub-page. It switches on preview mode before the
 * parent's new-data handling and overrides the parent's refresh, lock, rebuild, button-style and
 * callback hooks with empty bodies so their parent versions do not run. Cell clicks are passed
 * straight to the parent.
 */
package kd.epm.eb.formplugin.rpa.report;

import java.util.EventObject;
import java.util.List;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.pageinteraction.SubPage;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

public class DynamicTemplatePlugin extends DynamicTemplateProcess implements SubPage {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Set before super.afterCreateNewData so the parent's setup already sees preview mode.
        super.setIsPreview(true);
        super.afterCreateNewData(e);
    }

    @Override
    protected void refreshBtnUnitStyle() {

    }

    protected void invokeWorkOperations() {
    }

    @Override
    protected void firstRefreshData() {

    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {

    }

    @Override
    protected void rebuildPageView() {

    }

    @Override
    public String getSpreadKey(){
        // Key of the spread control on the form.
        return "ebreport";
    }

    @Override
    public void cellClick(SpreadSelector currentSelector) {
        super.cellClick(currentSelector);
    }
}
