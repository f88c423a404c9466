// Stand-in for the host platform: the base of an entity operation's plugin (named on an op:ENTITY/KEY registry line).
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    /** Fired in the operation's transaction, before its own work; a KDBizException thrown here cancels the operation. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
