/*
 * Loads each decompose adjustment of the report's model whose sub-entry task has started, as seven
 * member ids, and locks each value cell that matches any one adjustment in all seven dimensions.
 * DIMS and FIELDS are read in step: index i of DIMS names the dimension whose id lies in field i
 * of FIELDS, so the two orders must stay the same.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells whose adjustment is being decomposed (eb_decomposeadjust lines whose decompose task is
 * running): the cell's entity, account, budget period, version, data type, currency and audit trail are the
 * adjustment's.
 */
public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    private static final String[] DIMS = {
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()};

    private static final String[] FIELDS = {"entity", "account", "budgetperiod", "version", "datatype", "currency", "audittrail"};

    @Override
    public void control(SpreadLockContext context) {
        IModelCacheHelper cache = LockCellCollector.modelCache(context);
        // The query filters on the model id from the template itself, so when only the template
        // base info names the model, the cache is found but nothing is locked.
        Long modelId = context.getTemplateModel() == null ? null : context.getTemplateModel().getModelId();
        if (cache == null || modelId == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("eb_decomposeadjustsub.decomposetask.status", "=", EffStatus.START.getNumber()));
        List<long[]> adjusts = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_decomposeadjust", String.join(",", FIELDS), filter.toArray())) {
            long[] ids = new long[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                // An id of 0 here is skipped by sameMembers, so that dimension matches any member.
                ids[i] = row.getLong(FIELDS[i]);
            }
            adjusts.add(ids);
        }
        // With no running decomposition, no value cells are walked.
        if (adjusts.isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context).stream()
                .filter(cell -> adjusts.stream().anyMatch(ids -> LockCellCollector.sameMembers(cache, cell.getMembers(), DIMS, ids)))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }
}
