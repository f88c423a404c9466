/*
 * Supplies the rows of the sub-model sync log report. It joins the report's filter conditions with
 * its fast-filter ones, limits main models to those the current user may access, and reads the log
 * entity with the newest sync date first.
 */
package kd.epm.eb.formplugin.sonmodel.sync.log;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.model.permission.MemberPermHelper;

public class BgmdSubModelSyncLogReportListPlugin extends AbstractReportListDataPlugin {

    private final String algoKey = this.getClass().getName();
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> qFilters = filter.getQFilters();
        if (filter.getFastFilter() != null) {
            // Fast-filter conditions go into the same list as the report filters, so both reach
            // the one query below.
            qFilters.addAll(filter.getFastFilter().getQFilters());
        }

        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
        // Added on every query, so a log whose main model is outside the user's permitted set is
        // never returned, whatever the other filters say.
        qFilters.add(new QFilter("mainmodel", "in", limitedModelListByUser));
        DataSet logDataSet = QueryServiceHelper.queryDataSet(algoKey,
                "bgmd_submodelsync_log","id, mainmodel, submodel, modulename" +
                        ",syncbasedata, changetype, syncdate, syncstatus, syncuser, syncfailedreason", qFilters.toArray(new QFilter[0]),"syncdate desc");
        return logDataSet;
    }
}
