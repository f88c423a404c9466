// Stand-in for the host platform: runs an operation of an entity on bills, in the entity store. The operation's type
// is the one the forms registry declares for the entity's form (op:KEY=TYPE), else the key itself (trailing digits
// dropped): save, delete, submit (billstatus A to B), unsubmit (B to A), audit (B to C), unaudit (C to A); any other
// type does nothing. A bill not in the state the operation needs is an error of the result.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.stub.EntityStore;
import kd.bos.stub.FormRegistry;

public class OperationServiceHelper {
    /** Runs the operation on bills given as data entities or as primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String type = typeOf(operationKey, entityNumber);
        List<Object> done = new ArrayList<>();
        for (Object item : dataEntities == null ? new Object[0] : dataEntities) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : EntityStore.find(entityNumber, item);
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if (bill == null) {
                result.addErrorInfo(error(pk, entityNumber + " " + pk + " does not exist"));
                continue;
            }
            String error = run(type, entityNumber, bill);
            if (error == null) {
                done.add(bill.getPkValue());
            } else {
                result.addErrorInfo(error(pk, error));
            }
        }
        result.setSuccessPkIds(done);
        result.setBillCount(dataEntities == null ? 0 : dataEntities.length);
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorInfo().get(0).getMessage());
        }
        return result;
    }

    private static String typeOf(String operationKey, String entityNumber) {
        FormRegistry.FormDef def = FormRegistry.get(entityNumber);
        if (def != null && def.ops.containsKey(operationKey)) {
            return def.ops.get(operationKey);
        }
        return operationKey.replaceAll("\\d+$", "").toLowerCase();
    }

    private static String run(String type, String entityNumber, DynamicObject bill) {
        switch (type) {
            case "save":
                EntityStore.save(bill);
                return null;
            case "delete":
                EntityStore.delete(entityNumber, bill.getPkValue());
                return null;
            case "submit":
                return changeStatus(entityNumber, bill, "A", "B");
            case "unsubmit":
                return changeStatus(entityNumber, bill, "B", "A");
            case "audit":
                return changeStatus(entityNumber, bill, "B", "C");
            case "unaudit":
                return changeStatus(entityNumber, bill, "C", "A");
            default:
                return null;
        }
    }

    private static String changeStatus(String entityNumber, DynamicObject bill, String from, String to) {
        String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
        if (status != null && !status.isEmpty() && !from.equals(status)) {
            return entityNumber + " " + bill.getPkValue() + ": bill status is " + status + ", the operation needs " + from;
        }
        bill.set("billstatus", to);
        EntityStore.save(bill);
        return null;
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk);
        info.setMessage(message);
        return info;
    }
}
