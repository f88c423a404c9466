/*
 * Resets a single report process to TEMPSAVE. It reads template, entity, period, data type and
 * version from the eb_reportprocess row with the given id, and wraps them with the model and
 * entity view into an update request for that one template. ReportProcessAggService then applies
 * the request. Nothing happens when no row matches.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;

public class ApproveBillUtil {
    public static void updateReportStatus(Long modelId, Long processId, Long entityViewId) {
        QFilter qFilter = new QFilter("id", "=", processId);
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,period,dataType,version", qFilter.toArray());
        if (process != null) {
            Set<Long> templateIdSet = new HashSet();
            templateIdSet.add(process.getLong("template"));
            UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(modelId, entityViewId, templateIdSet, process.getLong("entity"), process.getLong("period"), process.getLong("dataType"), process.getLong("version"), 0L, BgTaskStateEnum.TEMPSAVE);
            ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
        }

    }
}
