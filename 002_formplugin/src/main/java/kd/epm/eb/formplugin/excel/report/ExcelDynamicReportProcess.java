/*
 * Runs a dynamic report for the Excel client. The constructor builds the report form view from the
 * open parameters and then installs one ExcelSpreadContainer, which both container getters hand
 * back. Refreshing a view area reloads cell data for just that area through the inherited
 * refreshCellData.
 */
package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * The dynamic report process serving the Excel client: it answers the requests of {@link IExcelReportProcessService}
 * on the page cache of the opened report.
 */
public class ExcelDynamicReportProcess extends DynamicReportProcess implements IExcelReportProcessService {

    private static final String FORM_ID = "eb_reportprocess";

    private ExcelSpreadContainer excelSpreadContainer;

    public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams) {
        // The view is set first. The container is then created once and stored in the inherited
        // spreadContainer field, so that field and every later getter call share one instance.
        setView(iniFormView(openReportParams, FORM_ID));
        this.spreadContainer = getSpreadContainer(this);
    }

    @Override
    public ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin) {
        // The container is created lazily on first call; later calls, from either getter, return
        // the same object.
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
}
