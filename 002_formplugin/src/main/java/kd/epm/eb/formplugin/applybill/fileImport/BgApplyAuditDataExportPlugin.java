/*
 * Widens the set of bills exported during audit to the given bill plus the apply bills related to
 * it and the bills that getRefedBillNums returns for it. All numbers go into one set, so a bill
 * found by more than one lookup appears once. A single eagerly created instance is shared through
 * getInstance.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.business.centralapproval.CentralAppBillService;

/**
 *
 * 审核时导出导入模板，单据范围包含本次申报单及其关联、被引用的申报单
 */
public class BgApplyAuditDataExportPlugin extends BgApplyBillDataExportPlugin {

    private static final BgApplyAuditDataExportPlugin instance = new BgApplyAuditDataExportPlugin();

    public static BgApplyAuditDataExportPlugin getInstance() {
        return instance;
    }

    @Override
    protected Set<String> getBillNumbers(String applyBillNumber, Long modelId) {
        Set<String> billNumbers = new HashSet<String>(16);
        billNumbers.add(applyBillNumber);

        CentralAppBillService instance = CentralAppBillService.getInstance();

        // 关联的申报单一起导出
        Set<String> billNos = instance.getAllApplyBillNumbers(billNumbers);
        billNumbers.addAll(billNos);

        // 被引用的单据
        Set<String> referBillNums = CentralAppBillService.getInstance().getRefedBillNums(applyBillNumber,modelId);
        billNumbers.addAll(referBillNums);
        return billNumbers;
    }
}
