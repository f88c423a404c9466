/*
 * Reads budget control balances for a model through AdjustHelper.queryBalance and returns them
 * either as a JSON array of per-balance maps or as totals of six amounts. Both public methods go
 * through query, which returns an empty list when the model id is null or there are no rows, and
 * both then return null. The class holds no state, and its one instance is shared through
 * getInstance.
 */
package kd.epm.eb.formplugin.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算余额查询（web api）：各行为维度编码到成员编码，按行的期间类型分别查询控制余额。
 */
public class QueryBudgetBalance {

    /**
     * The only instance; with no fields, calls share nothing.
     */
    private static final QueryBudgetBalance INSTANCE = new QueryBudgetBalance();

    private QueryBudgetBalance() {
    }

    public static QueryBudgetBalance getInstance() {
        return INSTANCE;
    }

    /**
     * The balances of the rows as a JSON array (one object per balance, see IBudgetBalance.toMap);
     * null when no balance is found.
     */
    public String queryBudgetBalance(Long modelId, List<Map<String, String>> members) throws Exception {
        // An empty result, including a null model or no rows, gives null rather than an empty
        // array.
        Collection<IBudgetBalance> balances = query(modelId, members);
        if (balances.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> maps = new ArrayList<>(balances.size());
        for (IBudgetBalance balance : balances) {
            maps.add(balance.toMap());
        }
        return JSONUtils.toString(maps);
    }

    /**
     * The totals over the balances of all rows: budget, budgetOccupation, occupation, execute,
     * actual and balance; null when no balance is found.
     */
    public Map<String, BigDecimal> queryTotalBalance(Long modelId, List<Map<String, String>> members) {
        Collection<IBudgetBalance> balances = query(modelId, members);
        if (balances.isEmpty()) {
            return null;
        }
        // Insertion order keeps the keys in the order listed below, budget first.
        Map<String, BigDecimal> totals = new LinkedHashMap<>(8);
        for (IBudgetBalance balance : balances) {
            add(totals, "budget", balance.getBudget());
            add(totals, "budgetOccupation", balance.getBudgetOccupation());
            add(totals, "occupation", balance.getOccupation());
            add(totals, "execute", balance.getExecute());
            add(totals, "actual", balance.getActual());
            add(totals, "balance", balance.getBalance());
        }
        return totals;
    }

    private Collection<IBudgetBalance> query(Long modelId, List<Map<String, String>> members) {
        // No query is run without a model and at least one row of members.
        if (modelId == null || members == null || members.isEmpty()) {
            return new ArrayList<>(0);
        }
        return AdjustHelper.queryBalance(modelId, members, null, null, null);
    }

    private static void add(Map<String, BigDecimal> totals, String key, BigDecimal value) {
        // merge stores the first value of a key as it is and adds later ones; a null amount counts
        // as zero, so budgets 100, null and 50 total 150.
        totals.merge(key, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
    }
}
