package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Locks the value cells whose members break a dimension relation of the template: for each relation
 * (epm_dimmemberrelation rows of the template's relations, enabled ones), the cell's members of the relation's
 * dimensions must be those of one of its rows. Used by dynamic and fixed reports alike.
 */
public class DimRelationLockController implements ISpreadLockControl {

    /**
     * The report's view (the rule itself reads the template and the cells of the context).
     */
    private final IFormView view;

    public DimRelationLockController(IFormView view) {
        this.view = view;
    }

    @Override
    public void control(SpreadLockContext context) {
        BgTemplate template = context.getTemplateModel() == null ? null : context.getTemplateModel().getTemplateBaseInfo();
        IModelCacheHelper cache = LockCellCollector.modelCache(context);
        // Without a template, a model cache or any relation, nothing is locked.
        if (template == null || cache == null || template.getDimRelations() == null || template.getDimRelations().isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> all = LockCellCollector.valueCells(context);
        if (all.isEmpty()) {
            return;
        }
        // The dimensions of all cells are merged in first-seen order and passed to
        // loadRelationRows.
        Set<String> dims = new LinkedHashSet<>(all.get(0).getMembers().keySet());
        all.forEach(cell -> dims.addAll(cell.getMembers().keySet()));
        Map<Long, List<Map<String, String>>> relations = ReportHelper.loadRelationRows(context.getTemplateModel().getModelId(), template.getDimRelations(), cache, dims);
        if (relations.isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> cells = all.stream()
                .filter(cell -> relations.values().stream().anyMatch(rows -> breaks(rows, cell.getMembers())))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }

    /**
     * Whether no row of the relation has the cell's members in the relation's dimensions the cell has.
     */
    private static boolean breaks(List<Map<String, String>> rows, Map<String, String> cellMembers) {
        // This stays false while none of the cell's members is compared. A relation whose rows are
        // empty, or whose dimensions the cell lacks, breaks nothing.
        boolean constrained = false;
        for (Map<String, String> row : rows) {
            boolean matches = true;
            for (Map.Entry<String, String> entry : row.entrySet()) {
                String member = cellMembers.get(entry.getKey());
                // A dimension the cell does not have is not compared. A row whose dimensions the
                // cell lacks entirely therefore matches.
                if (member != null) {
                    constrained = true;
                    if (!member.equals(entry.getValue())) {
                        matches = false;
                        break;
                    }
                }
            }
            if (matches) {
                return false;
            }
        }
        // Example: rows {Entity E1, Account A1} and {Entity E2, Account A2}. A cell with E1 and A2
        // matches no row and is locked. A cell with E1 and no Account matches the first row and
        // stays open.
        return constrained;
    }
}
