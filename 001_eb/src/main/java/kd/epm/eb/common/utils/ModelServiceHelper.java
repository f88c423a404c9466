package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries on models (epm_model).
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * One model of the given report type with the selected fields, or null when there is none;
     * which one is not determined.
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
        return QueryServiceHelper.queryOne("epm_model", selectFields, new QFilter("reporttype", "=", reportType).toArray());
    }
}
