package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * Locks the value cells whose members break a dimension relation of the template: for each relation
 * (epm_dimmemberrelation rows of the template's relations, enabled ones), the cell's members of the relation's
 * dimensions must be those of one of its rows. Used by dynamic and fixed reports alike.
 */
public class DimRelationLockController implements ISpreadLockControl {

    private static final int RELATION_DIMS = 6;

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
        if (template == null || cache == null || template.getDimRelations() == null || template.getDimRelations().isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> all = LockCellCollector.valueCells(context);
        if (all.isEmpty()) {
            return;
        }
        Set<String> dims = new LinkedHashSet<>(all.get(0).getMembers().keySet());
        all.forEach(cell -> dims.addAll(cell.getMembers().keySet()));
        Map<Long, List<Map<String, String>>> relations = loadRelations(context.getTemplateModel().getModelId(), template.getDimRelations(), cache, dims);
        if (relations.isEmpty()) {
            return;
        }
        List<LockCellCollector.ValueCell> cells = all.stream()
                .filter(cell -> relations.values().stream().anyMatch(rows -> breaks(rows, cell.getMembers())))
                .collect(Collectors.toList());
        LockCellCollector.lock(context, cells);
    }

    /**
     * The enabled rows of each relation, each as dimension number to member number (the member ids of a row are
     * found among the report's dimensions; a value that is no member of them, such as a property value, is left
     * out).
     */
    public static Map<Long, List<Map<String, String>>> loadRelations(Long modelId, List<Long> relationIds, IModelCacheHelper cache, Set<String> dims) {
        StringBuilder fields = new StringBuilder("relationid,status");
        for (int i = 1; i <= RELATION_DIMS; i++) {
            fields.append(",dimension").append(i);
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("relationid", "in", relationIds));
        Map<Long, List<Map<String, String>>> result = new HashMap<>(8);
        Map<Long, Member> members = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimmemberrelation", fields.toString(), filter.toArray())) {
            if (!row.getBoolean("status")) {
                continue;
            }
            Map<String, String> combination = new HashMap<>(8);
            for (int i = 1; i <= RELATION_DIMS; i++) {
                long id = row.getLong("dimension" + i);
                Member member = id == 0L ? null : members.computeIfAbsent(id, k -> find(cache, dims, k));
                if (member != null && member.getDimension() != null) {
                    combination.put(member.getDimension().getNumber(), member.getNumber());
                }
            }
            if (!combination.isEmpty()) {
                result.computeIfAbsent(row.getLong("relationid"), k -> new ArrayList<>(16)).add(combination);
            }
        }
        return result;
    }

    private static Member find(IModelCacheHelper cache, Set<String> dims, Long id) {
        for (String dim : dims) {
            Member member = cache.getMember(dim, id);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /**
     * Whether no row of the relation has the cell's members in the relation's dimensions the cell has.
     */
    private static boolean breaks(List<Map<String, String>> rows, Map<String, String> cellMembers) {
        boolean constrained = false;
        for (Map<String, String> row : rows) {
            boolean matches = true;
            for (Map.Entry<String, String> entry : row.entrySet()) {
                String member = cellMembers.get(entry.getKey());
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
        return constrained;
    }
}
