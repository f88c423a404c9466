/*
 * Builds and sends the quick analysis menu for the selection's start cell. displayMenuItems asks
 * subMenus for the items. subMenus scans the spread manager's value cells for the one at the
 * selection's start. It looks each of that cell's members up in the model's cache. The container
 * then gets either the parent item with those items or a delete of it.
 */
package kd.epm.eb.spread.analyze;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.lockcontroller.LockCellCollector;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The quick analysis items of the spread's context menu for the selected value cell: one item to drill into
 * each dimension whose member in the cell is not a leaf (key "quickanalyze_" and the dimension number). With no
 * value cell selected, or nothing to drill into, the menu is taken away.
 */
public class QuickAnalyzeMenuList {

    /**
     * The parent item's key and the prefix of each item's key: a dimension numbered "Account"
     * gives "quickanalyze_Account".
     */
    public static final String MENU_KEY = "quickanalyze";

    private final IEbSpreadManager spreadManager;
    private final SpreadSelector selector;
    private final ISpreadContainer spreadContainer;

    public QuickAnalyzeMenuList(IEbSpreadManager spreadManager, SpreadSelector selector, ISpreadContainer spreadContainer) {
        this.spreadManager = spreadManager;
        this.selector = selector;
        this.spreadContainer = spreadContainer;
    }

    public void displayMenuItems() {
        // With no container nothing is sent, so the menu is neither added nor removed.
        if (spreadContainer == null) {
            return;
        }
        List<Map<String, Object>> subMenus = subMenus();
        // An empty list deletes the parent item instead of showing it with no children.
        if (subMenus.isEmpty()) {
            spreadContainer.deleteContextMenuItems(MENU_KEY);
            return;
        }
        spreadContainer.addContextMenuItems(MENU_KEY, ResManager.loadKDString("交互式分析", "QuickAnalyzeMenuList_0", "epm-eb-spread"),
                subMenus, new ContextMenuWorkArea().setViewport(true));
    }

    private List<Map<String, Object>> subMenus() {
        List<Map<String, Object>> subMenus = new ArrayList<>(8);
        // A missing manager, selector or model yields an empty list, which removes the menu.
        if (spreadManager == null || selector == null || spreadManager.getModelobj() == null) {
            return subMenus;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        for (LockCellCollector.ValueCell cell : LockCellCollector.valueCells(spreadManager)) {
            // Only the selection's start row and column are matched, so a range selection is
            // judged by its top-left cell.
            if (cell.getRow() != selector.getStartRow() || cell.getCol() != selector.getStartCol()) {
                continue;
            }
            // Keeps the cell's member order, so the items follow the order of its dimensions.
            Map<String, String> drillable = new LinkedHashMap<>(8);
            for (Map.Entry<String, String> entry : cell.getMembers().entrySet()) {
                Member member = cache.getMember(entry.getKey(), entry.getValue());
                // A member the cache doesn't know gets no item, just as a leaf doesn't.
                if (member != null && !member.isLeaf()) {
                    Dimension dimension = cache.getDimension(entry.getKey());
                    // Falls back to the dimension number as the text when the cache has no such
                    // dimension.
                    drillable.put(entry.getKey(), dimension == null ? entry.getKey() : dimension.getName());
                }
            }
            drillable.forEach((dimNumber, name) -> {
                Map<String, Object> item = new LinkedHashMap<>(2);
                item.put("key", MENU_KEY + "_" + dimNumber);
                item.put("text", name);
                subMenus.add(item);
            });
            // Only the first value cell at that position is used.
            break;
        }
        return subMenus;
    }
}
