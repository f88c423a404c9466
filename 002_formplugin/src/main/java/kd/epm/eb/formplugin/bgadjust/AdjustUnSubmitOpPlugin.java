/*
 * Hands all data entities of the unsubmit operation to AdjustUnSubmitOp when the operation
 * transaction begins, so its work shares that transaction.
 */
package kd.epm.eb.formplugin.bgadjust;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.adjust.AdjustUnSubmitOp;

/**
 * 调整单撤销提交操作插件：校验单据，冲回提交时记录的调减数
 */
public class AdjustUnSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AdjustUnSubmitOp.get().unSubmit(e.getDataEntities());
    }
}
