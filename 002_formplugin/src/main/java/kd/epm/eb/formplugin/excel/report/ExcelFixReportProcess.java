package kd.epm.eb.formplugin.excel.report;

import java.util.LinkedHashMap;
import java.util.Set;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * The fixed report process serving the Excel client: it answers the requests of {@link IExcelReportProcessService}
 * on the page cache of the opened report.
 */
public class ExcelFixReportProcess extends FixReportProcess implements IExcelReportProcessService {

    private static final String FORM_ID = "eb_reportprocess";

    private ExcelSpreadContainer excelSpreadContainer;

    public ExcelFixReportProcess(ExcelOpenReportParams openReportParams) {
        setView(iniFormView(openReportParams, FORM_ID));
        // The same instance iniFormView gave the view, so messages and spread commands end up in
        // one answer.
        this.spreadContainer = getSpreadContainer(this);
    }

    @Override
    public ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        if (excelSpreadContainer == null) {
            excelSpreadContainer = new ExcelSpreadContainer();
        }
        return excelSpreadContainer;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        return getSpreadContainer(this);
    }

    @Override
    public void refreshViewArea(OlapQuerySync.ViewArea viewArea) {
        refreshCellData(false, viewArea, false);
    }

    /**
     * The member scope of the float cell at the request's cell: no F7 form can open, so the scope goes to the
     * client under "backFloatF7Scopes".
     */
    public LinkedHashMap<String, Object> backFloatF7Scopes(ExcelOpenReportParams openReportParams) {
        // Selected first so the report's selector is on the cell whose F7 is clicked.
        selectCell(openReportParams);
        spreadF7Click(openReportParams.getStartrow(), openReportParams.getStartcol());
        return operates();
    }

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> selectedIds) {
        // A second scope in the same request replaces the first under this key.
        operates().put("backFloatF7Scopes", getF7Result(dimNumber, f7Param));
        return false;
    }

    /**
     * Puts the members the client picked (the request's value) into the float cell at the request's cell.
     */
    public LinkedHashMap<String, Object> setF7Value(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        // Replayed as the close of the "cellF7" form, with the client's pick as its return data.
        closedCallBack(new ClosedCallBackEvent(this, "cellF7", openReportParams.getValue()));
        return operates();
    }

    /**
     * Inserts float rows (the request's value is the count) below the request's cell.
     */
    public LinkedHashMap<String, Object> insertFloatRows(ExcelOpenReportParams openReportParams) {
        selectCell(openReportParams);
        // Replayed as the close of the "insertFloatRows" form; the value is the row count.
        closedCallBack(new ClosedCallBackEvent(this, "insertFloatRows", openReportParams.getValue()));
        return operates();
    }
}
