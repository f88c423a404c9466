/*
 * Picks, from selected cells (each a map of dimension number to member number), those that can be
 * spread over periods: the cell's BudgetPeriod member has members below it and the member of every
 * other dimension is a leaf. Kept cells go into a PeriodDisPageDomain, together with a map from
 * each kept period to its leaf periods. Those leaves are found by leafPeriods, which uses isUnder
 * to walk each period member's chain of parents. A cell lacking any dataset dimension, or a
 * selection with no qualifying cell, ends in a KDBizException.
 */
package kd.epm.eb.common.utils.PeriodDistribution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;

/**
 * 期间拆分：从所选单元格中取出可拆分的明细数据。
 */
public class PeriodDistributionUtils {

    private PeriodDistributionUtils() {
    }

    /**
     * Keeps the cells whose period member has lower periods to spread into and whose other members
     * are all detail (leaf) members; each cell must name a member of every dimension of the dataset.
     * Null when no cell can be distributed (the user is told).
     */
    public static PeriodDisPageDomain filterDetailMember(List<Map<String, String>> cells, Long datasetId, IModelCacheHelper modelCache) {
        // Only null or empty input returns null; when cells are given but none qualifies, the
        // method throws at the end instead.
        if (cells == null || cells.isEmpty()) {
            return null;
        }
        String periodDim = SysDimensionEnum.BudgetPeriod.getNumber();
        Set<String> dims = modelCache.getDimensionMap(datasetId).keySet();
        PeriodDisPageDomain domain = new PeriodDisPageDomain();
        for (Map<String, String> cell : cells) {
            // One null or incomplete cell stops the whole selection, even after valid cells; keys
            // beyond the dataset's dimensions are allowed.
            if (cell == null || !cell.keySet().containsAll(dims)) {
                throw new KDBizException(ResManager.loadKDString("请先选择完整的维度成员。", "PeriodDistributionCommand_0", "epm-eb-formplugin", new Object[0]));
            }
            Member period = modelCache.getMember(periodDim, cell.get(periodDim));
            // A period that is not found, or is already a leaf, has nothing below it to spread
            // into, so the cell is skipped without error.
            if (period == null || period.isLeaf()) {
                continue;
            }
            boolean detail = true;
            for (String dim : dims) {
                if (periodDim.equals(dim)) {
                    continue;
                }
                Member member = modelCache.getMember(dim, cell.get(dim));
                // An unknown member is treated like a non-leaf one and drops the cell.
                if (member == null || !member.isLeaf()) {
                    detail = false;
                    break;
                }
            }
            if (!detail) {
                continue;
            }
            domain.getCells().add(cell);
            // computeIfAbsent gathers each distinct period's leaves once: three kept cells on the
            // same period P give one entry, P mapped to its leaf list.
            domain.getPeriodMembers().computeIfAbsent(period.getNumber(), k -> leafPeriods(modelCache, periodDim, k));
        }
        if (domain.getCells().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选单元格没有可拆分的明细数据，请选择非明细期间、其他维度为明细成员的单元格。",
                    "PeriodDistributionUtils_0", "epm-eb-common", new Object[0]));
        }
        return domain;
    }

    /** The detail periods under the given period, in the dimension's order. */
    private static List<String> leafPeriods(IModelCacheHelper modelCache, String periodDim, String periodNumber) {
        List<String> leaves = new ArrayList<>(16);
        // Scans every member of the period dimension, so the leaves follow the order getMembers
        // returns.
        for (Member member : modelCache.getMembers(periodDim)) {
            if (member.isLeaf() && isUnder(member, periodNumber)) {
                leaves.add(member.getNumber());
            }
        }
        return leaves;
    }

    private static boolean isUnder(Member member, String ancestorNumber) {
        // The walk starts at the parent, so a member never counts as under itself; it ends where
        // the parent is null.
        for (Member p = member.getParent(); p != null; p = p.getParent()) {
            if (ancestorNumber.equals(p.getNumber())) {
                return true;
            }
        }
        return false;
    }
}
