/*
 * Queries the model's adjustment lines whose adjusted amount is non-zero and turns each into an
 * array of member ids. It then gives every value cell whose members match one of those arrays a
 * shared background style in the context. Each id array is filled in FIELDS order and passed to
 * sameMembers alongside DIMS, so the two arrays must keep the same length and order.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;

/**
 * Marks with a background colour the value cells that hold adjusted data: an adjustment (eb_decomposeadjust line
 * with a non-zero adjusted amount) of the cell's entity, account, budget period, version, data type, currency and
 * audit trail.
 */
public class CellMarkerForAdjustDataColorController implements ISpreadStyleControl {

    private static final String ADJUST_COLOR = "#FFF2CC";

    /**
     * Dimensions paired by position with FIELDS: DIMS[i] is the dimension whose member id is read
     * from FIELDS[i].
     */
    private static final String[] DIMS = {
            SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber()};

    private static final String[] FIELDS = {"entity", "account", "budgetperiod", "version", "datatype", "currency", "audittrail"};

    @Override
    public void control(SpreadStyleControlContext context) {
        // Without a template model or model id, no styles are added.
        Long modelId = context.getTemplateModel() == null ? null : context.getTemplateModel().getModelId();
        if (modelId == null) {
            return;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("eb_decomposeadjustsub.adjusttrial", "!=", 0));
        List<long[]> adjusts = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_decomposeadjust", String.join(",", FIELDS), filter.toArray())) {
            // Reads the queried fields into ids in FIELDS order, one array per returned row.
            long[] ids = new long[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                ids[i] = row.getLong(FIELDS[i]);
            }
            adjusts.add(ids);
        }
        // With no adjustments, the value cells are not scanned at all.
        if (adjusts.isEmpty()) {
            return;
        }
        // Every value cell is tested against every adjustment until one matches, so the cost grows
        // with cells times adjustments.
        List<LockCellCollector.ValueCell> cells = LockCellCollector.valueCells(context.getEbSpreadManager()).stream()
                .filter(cell -> adjusts.stream().anyMatch(ids -> LockCellCollector.sameMembers(cache, cell.getMembers(), DIMS, ids)))
                .collect(Collectors.toList());
        // All matching cells share one AreasStyle appended to the context; only bkc is set on it.
        if (!cells.isEmpty()) {
            CellStyleInfo style = new CellStyleInfo();
            style.setBkc(ADJUST_COLOR);
            context.getAreasStyles().add(new AreasStyle(LockCellCollector.toAreas(cells), style));
        }
    }
}
