package kd.epm.eb.spread.adaptor;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The spread service of a fixed report: a changed cell's event carries the area of the template it lies in.
 */
public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractFormPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }

    /**
     * The base cellValueUpdate calls this for each posted cell, before the plugin sees the event.
     */
    @Override
    protected CellValueEvent newCellValueEvent(AbstractReportPlugin reportPlugin, ECell cell, Object oldValue, Object newValue) {
        CellValueEvent event = super.newCellValueEvent(reportPlugin, cell, oldValue, newValue);
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
        // Without a spread manager, the event goes out as the base class builds it, with no area
        // info.
        if (spreadManager != null) {
            event.setAreaInfo(spreadManager.getAreaInfoByRowCol(cell.getRow(), cell.getCol()));
        }
        return event;
    }
}
