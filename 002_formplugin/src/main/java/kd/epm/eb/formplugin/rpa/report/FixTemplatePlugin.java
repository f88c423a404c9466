/*
 * Preview of a fixed report template inside an RPA page that exchanges commands with sibling views
 * through sendMsg. On first refresh it sends ebSpreadLoadData with eb_rpa_cellmapping, and when
 * the spread is built it rebuilds the sheet from a serialized spread passed as a custom show
 * parameter and locks it. On each cell click it stores the selected rows and columns in the page
 * cache, sends clearStyle with eb_rpa_cellmapping and sends lightCell with the same lists to
 * eb_rpa_template_jq. Several parent hooks are overridden with empty bodies so their parent
 * behaviour is suppressed.
 */
package kd.epm.eb.formplugin.rpa.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.formplugin.pageinteraction.SubPage;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;

public class FixTemplatePlugin extends FixReportProcess implements SubPage {
    /**
     * Custom show-parameter key whose value is the serialized spread.
     */
    private static final String SPREADSERIAL = "spreadserial";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Preview mode must be on before the parent's new-data handling runs.
        super.setIsPreview(true);
        super.afterCreateNewData(e);
    }

    @Override
    protected void refreshBtnUnitStyle() {

    }

    protected void invokeWorkOperations() {
    }

    @Override
    protected void firstRefreshData(){
        // 生成模板缓存
        CommandParam comParent = new CommandParam("eb_rpa_template_eb", "eb_rpa_cellmapping", "ebSpreadLoadData");
        sendMsg(this.getView(), comParent);
    }


    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {

    }

    @Override
    public void spreadF7Click(int row, int col){

    }

    protected void rebuildPageView(){}

    @Override
    protected void invokeSpreadJson() {
        // 获取并重构SpreadData
        String spreadserial = (String) getView().getFormShowParameter().getCustomParam(SPREADSERIAL);
        // Rebuild comes first because closing the toolbar, deleting rows and columns, and locking
        // all act on the rebuilt spread.
        getspreadContainer().rebuildSpread(spreadserial);
        // 隐藏Ribbon栏
        getspreadContainer().closeToolbar();
        // 删除行，按钮
        invokeDeleteRowCol(true);
        // 锁定单元格
        getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
    }

    @Override
    public void cellClick(SpreadSelector currentSelector) {
        super.cellClick(currentSelector);

        // 被选择的行列号
        List<Integer> selRows = new ArrayList<>(16);
        List<Integer> selCols = new ArrayList<>(16);
        // Both bounds are inclusive: a selection from row 2 to row 4 gives [2, 3, 4].
        for (int i = currentSelector.getStartRow(); i <= currentSelector.getEndRow(); i++) {
            selRows.add(i);
        }
        for (int i = currentSelector.getStartCol(); i <= currentSelector.getEndCol(); i++) {
            selCols.add(i);
        }
        setEbCacheData(selRows, selCols);

        // 清除选择风格
        CommandParam comParent = new CommandParam("eb_rpa_template_eb", "eb_rpa_cellmapping", "clearStyle");
        sendMsg(this.getView(), comParent);

        // 选择单元格
        CommandParam com = new CommandParam("eb_rpa_template_eb", "eb_rpa_template_jq", "lightCell",selRows,selCols);
        sendMsg(this.getView(), com);
    }

    /**
     * 获取组件的key
     */
    @Override
    public String getSpreadKey(){
        return "ebreport";
    }

    /**
     * 模板的联查，向缓存中添加数据行列信息
     */
    private void setEbCacheData(List<Integer> selRows, List<Integer> selCols) {
        // The first click only sets the marker key to an empty string and stores no selection.
        // From the second click on, eb_report_cell_data holds JSON such as
        // {"selRows":[2,3],"selCols":[1]}.
        String first = getPageCache().get("eb_report_cell_data_1");
        // 首次进入报表联查
        if (first == null){
            getPageCache().put("eb_report_cell_data_1", "");
            return;
        }
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("selRows", selRows);
        dataMap.put("selCols", selCols);
        getPageCache().put("eb_report_cell_data", JSONObject.toJSONString(dataMap));
    }

}
