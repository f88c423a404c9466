/*
 * Carries the shared state of one pass of lock rules over a report: the spread manager and
 * template they read, the process they may consult, a stop flag, and the locked-style areas they
 * add to in turn.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * What the lock rules of a report work on: the report's spread manager and template, its process, and the locked
 * areas they collect.
 */
public class SpreadLockContext {

    /**
     * The page members, header members and areas come from here; AllCellLockController and
     * PageViewDimNoLeafController call it without a null check.
     */
    private final IEbSpreadManager ebSpreadManager;
    private final ITemplateModel templateModel;
    private Long processId;
    private String processType;
    /**
     * A rule such as AllCellLockController sets this to tell the caller that no later rule should
     * run; nothing here resets it.
     */
    private boolean stopcommand;
    /**
     * LockCellCollector.lockAreas fills this in rule order, one AreasStyle for each rule that
     * locks something; the getter returns this list itself, not a copy.
     */
    private final List<AreasStyle> areasStyles = new ArrayList<>(16);

    public SpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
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
}
