package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * What the style rules of a report work on: the report's spread manager and template, and the styles and
 * enumeration cells (cells with a list of values) they collect.
 */
public class SpreadStyleControlContext {

    private final IEbSpreadManager ebSpreadManager;
    private final ITemplateModel templateModel;
    /**
     * Only held here: a rule sets it, and the code that runs the rules reads it.
     */
    private boolean stopcommand;
    /**
     * The getters below hand out these lists themselves. Rules add to them in place, so styles
     * pile up in the order the rules run.
     */
    private final List<AreasStyle> areasStyles = new ArrayList<>(16);
    /**
     * Cells to be turned into list cells. They are filled by the enumeration rules.
     */
    private final List<ECell> enumCells = new ArrayList<>(16);

    public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        // Neither argument is checked for null. Rules that call getEbSpreadManager() without a
        // check need a manager.
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public List<ECell> getEnumCells() {
        return enumCells;
    }
}
