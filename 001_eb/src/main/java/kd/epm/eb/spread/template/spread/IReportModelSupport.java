package kd.epm.eb.spread.template.spread;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * A plugin that holds the spread manager of a report and keeps it in its page cache.
 */
public interface IReportModelSupport {

    IEbSpreadManager getSpreadManager();

    void setEbSpreadManager(IEbSpreadManager ebSpreadManager);

    void cacheSpreadManager();
}
