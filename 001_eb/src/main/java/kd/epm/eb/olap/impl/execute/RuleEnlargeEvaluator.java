package kd.epm.eb.olap.impl.execute;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Finds where a rule enlarges data: a right side item whose dataset lacks a dimension of the left
 * side's dataset, and that does not name a member of it, gives the same value to every member of
 * that dimension on the left.
 */
public class RuleEnlargeEvaluator {

    private final RuleDto ruleDto;
    private final Set<String> dimNumbers;
    private final IModelCacheHelper modelCache;

    /**
     * @param dimNumbers the dimensions of the left side's dataset
     */
    public RuleEnlargeEvaluator(RuleDto ruleDto, Set<String> dimNumbers, IModelCacheHelper modelCache) {
        this.ruleDto = ruleDto;
        this.dimNumbers = dimNumbers;
        this.modelCache = modelCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Set<String> getDimNumbers() {
        return dimNumbers;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    /**
     * The left side's dimensions the right item of the key neither has in its dataset nor fixes;
     * empty for a key that is not a member item of the rule.
     */
    public Set<String> getNotFixedDims(String memberKey) {
        Map<String, Set<String>> itemMembers = ruleDto.getRightPageMembers() == null ? null : ruleDto.getRightPageMembers().get(memberKey);
        if (itemMembers == null) {
            return new HashSet<>(0);
        }
        Set<String> accounts = itemMembers.get(SysDimensionEnum.Account.getNumber());
        if (accounts == null || accounts.isEmpty()) {
            return new HashSet<>(0);
        }
        // The item's dataset is taken from its first account member. An item without an account,
        // or whose account has no dataset, enlarges nothing.
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accounts.iterator().next());
        if (account == null || account.getDatasetId() == null) {
            return new HashSet<>(0);
        }
        Set<String> itemDims = new HashSet<>(modelCache.getDimensionMap(account.getDatasetId()).keySet());
        Set<String> notFixed = new LinkedHashSet<>(4);
        // Example: left dataset dims {Account, Entity, Product}, the item's dataset {Account,
        // Entity}, the item fixes no Product: result {Product}. Order follows dimNumbers.
        for (String dim : dimNumbers) {
            if (!itemDims.contains(dim) && !itemMembers.containsKey(dim)) {
                notFixed.add(dim);
            }
        }
        return notFixed;
    }
}
