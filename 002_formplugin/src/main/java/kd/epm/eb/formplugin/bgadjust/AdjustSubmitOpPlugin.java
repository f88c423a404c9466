/*
 * Hands all data entities of the submit operation to AdjustSubmitOp when the operation transaction
 * begins, so its work shares that transaction.
 */
package kd.epm.eb.formplugin.bgadjust;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.adjust.AdjustSubmitOp;

/**
 * 调整单提交操作插件：校验单据，开启调减占用参数时记录调减数
 */
public class AdjustSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        AdjustSubmitOp.get().submit(e.getDataEntities());
    }
}
