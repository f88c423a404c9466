/*
 * Locks the value cells of rolling forecasts that fall before the forecast starts. It walks the
 * report's value cells once to gather the data type and budget period numbers that occur together.
 * It then queries the model's data type members and keeps those of the rolling budget scenario
 * that have a start date, and queries the budget periods for their end dates. Last, it locks each
 * cell whose period ends strictly before its data type's start. Each query runs once for the
 * report, not once per cell.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationScenarioEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the value cells of a rolling forecast that lie before its start: the data type belongs to the rolling
 * scenario and the cell's budget period ends before the data type's start date.
 */
public class RollCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        Long modelId = context.getTemplateModel() == null ? null : context.getTemplateModel().getModelId();
        if (modelId == null) {
            return;
        }
        String dataTypeDim = SysDimensionEnum.DataType.getNumber();
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        List<LockCellCollector.ValueCell> all = LockCellCollector.valueCells(context);
        Set<String> dataTypes = new HashSet<>(8);
        Set<String> periods = new HashSet<>(16);
        for (LockCellCollector.ValueCell cell : all) {
            // Only cells with both members are gathered; a cell missing either is not locked later
            // either, since its lookups give null.
            if (cell.getMembers().get(dataTypeDim) != null && cell.getMembers().get(periodDim) != null) {
                dataTypes.add(cell.getMembers().get(dataTypeDim));
                periods.add(cell.getMembers().get(periodDim));
            }
        }
        // With no such cells, no queries run.
        if (dataTypes.isEmpty()) {
            return;
        }
        Map<String, Date> rollStarts = new HashMap<>(4);
        QFilter dataTypeFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", dataTypes));
        for (DynamicObject dataType : QueryServiceHelper.query(SysDimensionEnum.DataType.getMemberTreemodel(), "number,bizmodel.number,datestart",
                dataTypeFilter.toArray())) {
            // A data type of another scenario, or one without a start date, is left out, so its
            // cells stay open.
            if (ApplicationScenarioEnum.ROLLBUDGET.getNumber().equals(dataType.getString("bizmodel.number")) && dataType.getDate("datestart") != null) {
                rollStarts.put(dataType.getString("number"), dataType.getDate("datestart"));
            }
        }
        // With no rolling data type in view, the period query is skipped.
        if (rollStarts.isEmpty()) {
            return;
        }
        Map<String, Date> periodEnds = new HashMap<>(16);
        QFilter periodFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", periods));
        for (DynamicObject period : QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(), "number,enddate", periodFilter.toArray())) {
            if (period.getDate("enddate") != null) {
                periodEnds.put(period.getString("number"), period.getDate("enddate"));
            }
        }
        List<LockCellCollector.ValueCell> cells = all.stream().filter(cell -> {
            Date start = rollStarts.get(cell.getMembers().get(dataTypeDim));
            Date end = periodEnds.get(cell.getMembers().get(periodDim));
            // The test is strictly before: a period ending on the start date itself stays open,
            // while one ending the day before is locked.
            return start != null && end != null && end.before(start);
        }).collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }
}
