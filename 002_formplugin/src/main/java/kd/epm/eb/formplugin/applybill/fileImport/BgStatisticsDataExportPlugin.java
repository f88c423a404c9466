/*
 * Widens the export's bill range to a whole scheme. getBillNumbers starts from the given bill
 * number, reads that bill's apply scheme within the model, and then adds the number of every bill
 * of the same scheme and model.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 统计页面的数据导出：单据范围为集中审批显示的申报单，没有时为单据所在方案的全部申报单；
 * 选了统计维度的模板按该维度汇总导出。
 */
public class BgStatisticsDataExportPlugin extends BgApplyBillDataExportPlugin {

    /**
     * A single shared instance is created eagerly and handed out by getInstance.
     */
    private static final BgStatisticsDataExportPlugin instance = new BgStatisticsDataExportPlugin();

    public static BgStatisticsDataExportPlugin getInstance() {
        return instance;
    }

    @Override
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        Set<String> billNumbers = new HashSet<>(16);
        // The given number goes in first, so it is in the result even when the bill or its scheme
        // is not found. When the scheme query returns it again, the set keeps only one copy.
        billNumbers.add(applyBillNumber);
        QFilter filter = new QFilter("billnumber", "=", applyBillNumber).and("model", "=", modelId);
        kd.bos.dataentity.entity.DynamicObject bill = QueryServiceHelper.queryOne("eb_bgapplybill", "applyscheme", filter.toArray());
        if (bill != null && bill.get("applyscheme") != null) {
            QFilter schemeFilter = new QFilter("applyscheme", "=", bill.get("applyscheme")).and("model", "=", modelId);
            QueryServiceHelper.query("eb_bgapplybill", "billnumber", schemeFilter.toArray())
                    .forEach(row -> billNumbers.add(row.getString("billnumber")));
        }
        return billNumbers;
    }
}
