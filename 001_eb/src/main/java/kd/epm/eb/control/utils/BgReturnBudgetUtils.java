/*
 * Reverses a bill's earlier control records. Each record with an amount is cloned with its amount
 * negated, for example 120.50 becomes -120.50, so the cube nets back to zero. The clones are
 * written to their models' cubes and the original records are deleted, both in one transaction.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;

/**
 * 退还预算: gives back what a bill has taken before it is controlled again. The bill's records are
 * written to the cube once more with their amounts negated, and deleted from the record table.
 */
public class BgReturnBudgetUtils {

    private static final Log log = LogFactory.getLog(BgReturnBudgetUtils.class);

    public static void returnBudget(IControlParameter parameter, List<BgControlRecord> records) {
        if (parameter == null || records == null || records.isEmpty()) {
            return;
        }
        // One entry per model id, keeping the first record's model, so batchSaveOlap gets each
        // model once.
        Map<Long, BizModel> models = new LinkedHashMap<>();
        List<BgControlRecord> reverses = new ArrayList<>(records.size());
        for (BgControlRecord record : records) {
            // A record without an amount gets no reversing clone, yet it is still in the set
            // deleted below.
            if (record.getAmount() == null) {
                continue;
            }
            if (record.getBizModel() != null) {
                models.putIfAbsent(record.getBizModel().getId(), record.getBizModel());
            }
            BgControlRecord reverse = record.getClone();
            reverse.setAmount(record.getAmount().negate());
            reverses.add(reverse);
        }
        log.info("budget-control-log : return budget " + parameter.getEntityNumber() + ":" + parameter.getBizId() + " records size = " + reverses.size());
        // Any failure in the save or the delete marks the transaction for rollback before
        // rethrowing, so the cube write and the record deletion succeed or fail together.
        try (TXHandle tx = TX.required()) {
            try {
                BgControlRecordUtils.batchSaveOlap(models.values(), reverses);
                BgControlRecordUtils.delete(new HashSet<>(records));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
