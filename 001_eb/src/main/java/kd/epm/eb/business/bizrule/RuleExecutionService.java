package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * 规则链执行：保存后的变动单元格触发引用它们的规则，规则算出的左侧单元格存入立方体，
 * 其中值有变动的再触发下游规则，直到没有变动。
 */
public class RuleExecutionService {

    private static final Log log = LogFactory.getLog(RuleExecutionService.class);

    /** up to this many target cells per rule are worked out in one request over their members */
    private static final int CROSS_FACTOR = 4;

    private static class InnerClass {
        private static final RuleExecutionService instance = new RuleExecutionService();
    }

    public static RuleExecutionService getInstance() {
        return InnerClass.instance;
    }

    private RuleExecutionService() {
    }

    /**
     * Runs the enabled rules of the business model that read the changed cells, saves what they
     * work out and goes on with the cells whose value that changed. A chain of n rules ends after
     * at most n + 1 rounds, so a cycle of rules does not run for ever.
     *
     * @param ruleTemplateInfo the template the save comes from (null: any); its scope limits the
     *                         rules to those whose left side lies in it
     * @param datasetId        the dataset the cells were saved to (the events pass the business
     *                         model itself, which is taken as it is)
     * @param exeType          the scene, a RuleExecuteTypeEnum type, for the log
     */
    public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> changedCells, String exeType) {
        // Nothing runs when the model, dataset or changed cells are missing.
        if (modelId == null || datasetId == null || changedCells == null || changedCells.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        if (bizModelId == null) {
            // A dataset with no business model is taken as the business model id itself.
            bizModelId = datasetId;
        }
        List<RuleDto> rules = RuleService.getInstance().listRuleFromCache2(bizModelId);
        // The template scope limits the rules only when it is non-empty.
        if (ruleTemplateInfo != null && ruleTemplateInfo.getTemplateScope() != null && !ruleTemplateInfo.getTemplateScope().isEmpty()) {
            rules.removeIf(rule -> !RuleRelationService.checkRelate(ruleTemplateInfo.getTemplateScope(), rule.getLeftMembers()));
        }
        if (rules.isEmpty()) {
            return;
        }
        log.info("executeRuleChain type:" + exeType + " model:" + modelId + " bizModel:" + bizModelId
                + " cells:" + changedCells.size() + " rules:" + rules.size());
        // the changed cells of the round, with the rule that wrote them (null: the caller's save)
        Map<RuleDto, List<BGCell>> round = new LinkedHashMap<>(2);
        // The caller's cells are keyed by null, so no rule skips them as its own output.
        round.put(null, new ArrayList<>(changedCells));
        // The loop stops after rules.size() + 1 rounds, which ends a cycle of rules. With 3 rules,
        // rounds 0 to 3 run, and it stops earlier once a round changes nothing.
        for (int i = 0; i <= rules.size() && !round.isEmpty(); i++) {
            Map<RuleDto, List<BGCell>> next = new LinkedHashMap<>(rules.size());
            for (RuleDto rule : rules) {
                Map<String, Map<String, String>> targets = new LinkedHashMap<>(16);
                for (Map.Entry<RuleDto, List<BGCell>> entry : round.entrySet()) {
                    // A skipSelf rule is not triggered by cells it wrote itself, but cells written
                    // by other rules still trigger it.
                    if (entry.getKey() == rule && rule.isSkipSelf()) {
                        continue;
                    }
                    for (BGCell cell : entry.getValue()) {
                        addTargets(modelCache, rule, bizModelId, cell.getMemberMap(), targets);
                    }
                }
                if (targets.isEmpty()) {
                    continue;
                }
                // Targets are keyed by their members, so a cell reached through several items or
                // cells is worked out once.
                List<BGCell> changed = execute(modelCache, rule, modelId, ruleDataset(modelCache, rule, datasetId), targets.values());
                if (!changed.isEmpty()) {
                    next.put(rule, changed);
                }
            }
            round = next;
        }
    }

    /**
     * Adds the left cells of the rule that a right item reading the cell makes change.
     */
    private void addTargets(IModelCacheHelper modelCache, RuleDto rule, Long bizModelId, Map<String, String> cell, Map<String, Map<String, String>> targets) {
        // A rule with no dataset of its own and no account dataset yields no targets here.
        Long datasetId = ruleDataset(modelCache, rule, null);
        if (datasetId == null) {
            return;
        }
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizModelId);
        for (Map.Entry<String, Map<String, Set<String>>> item : rule.getRightMembers().entrySet()) {
            Map<String, Set<String>> itemMembers = item.getValue();
            // Only right items that read this cell add targets.
            if (!reads(itemMembers, cell)) {
                continue;
            }
            Integer offset = rule.getOffsetMap() == null ? null : rule.getOffsetMap().get(item.getKey());
            List<Map<String, String>> cells = new ArrayList<>(1);
            // The search starts with one empty partial cell, and each dimension multiplies the
            // candidates.
            cells.add(new LinkedHashMap<>(16));
            for (Dimension dimension : modelCache.getDimensionMap(datasetId).values()) {
                String dim = dimension.getNumber();
                Set<String> left = rule.getLeftMembers().get(dim);
                Set<String> members = new LinkedHashSet<>(4);
                Set<String> named = itemMembers.get(dim);
                // The && binds first: the item names members for this dimension, or the cell lacks
                // the dimension.
                if (named != null && !named.isEmpty() || !cell.containsKey(dim)) {
                    // the item fixes this dimension (or the cell lacks it): every left member depends on it
                    if (left != null && !left.isEmpty()) {
                        members.addAll(left);
                    } else if (cell.containsKey(dim)) {
                        for (Member member : modelCache.getMembers(viewMap.get(dim), dim)) {
                            if (rule.getNewLeafFeature() != LeafFeature.LEAF || member.isLeaf()) {
                                members.add(member.getNumber());
                            }
                        }
                    } else {
                        // When the cell lacks the dimension and the left side leaves it open, the
                        // dimension's none member is used.
                        members.add(dimension.getNoneNumber());
                    }
                } else {
                    String member = cell.get(dim);
                    if (offset != null && offset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        // the item reads the period offset places from the left cell's
                        Member moved = modelCache.getMemberOffset(dim, member, -offset);
                        member = moved == null ? null : moved.getNumber();
                    }
                    // A member outside the left side's members, or a period move that fails, gives
                    // no target for this item.
                    if (member == null || left != null && !left.isEmpty() && !left.contains(member)) {
                        members.clear();
                    } else {
                        members.add(member);
                    }
                }
                // A dimension with no members empties all candidates, and the item contributes
                // nothing.
                if (members.isEmpty()) {
                    cells.clear();
                    break;
                }
                // This is the cross product: 2 partial cells and 3 members give 6.
                List<Map<String, String>> expanded = new ArrayList<>(cells.size() * members.size());
                for (Map<String, String> partial : cells) {
                    for (String member : members) {
                        Map<String, String> copy = new LinkedHashMap<>(partial);
                        copy.put(dim, member);
                        expanded.add(copy);
                    }
                }
                cells = expanded;
            }
            for (Map<String, String> target : cells) {
                // The key joins members in dimension order. The first map stored under a key is
                // kept.
                targets.putIfAbsent(String.join("|", target.values()), target);
            }
        }
    }

    /**
     * Whether a right item reads the cell: the cell holds one of the item's members in each
     * dimension the item names.
     */
    private static boolean reads(Map<String, Set<String>> itemMembers, Map<String, String> cell) {
        for (Map.Entry<String, Set<String>> entry : itemMembers.entrySet()) {
            // A dimension the item names no members for does not restrict it. A named dimension
            // missing from the cell means the cell is not read.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String member = cell.get(entry.getKey());
            if (member == null || !entry.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works out the rule for the target cells, saves the values and gives back the cells whose
     * value changed.
     */
    private List<BGCell> execute(IModelCacheHelper modelCache, RuleDto rule, Long modelId, Long datasetId, java.util.Collection<Map<String, String>> targets) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        for (Map<String, String> target : targets) {
            target.forEach((dim, member) -> scope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member));
        }
        // Members are multiplied until the product exceeds targets × CROSS_FACTOR; it is a long so
        // it cannot overflow. Example: 3 targets allow a product up to 12 in one request, and
        // anything more makes one request per target.
        long cross = 1L;
        for (Set<String> members : scope.values()) {
            cross = cross * members.size();
            if (cross > (long) targets.size() * CROSS_FACTOR) {
                break;
            }
        }
        List<Map<String, Set<String>>> requests = new ArrayList<>(1);
        if (cross <= (long) targets.size() * CROSS_FACTOR) {
            requests.add(scope);
        } else {
            for (Map<String, String> target : targets) {
                Map<String, Set<String>> single = new LinkedHashMap<>(target.size());
                target.forEach((dim, member) -> single.put(dim, Collections.singleton(member)));
                requests.add(single);
            }
        }
        // These keys must be built in the same dimension order as the keys at 961, or no returned
        // cell will match.
        Set<String> wanted = new LinkedHashSet<>(targets.size());
        targets.forEach(target -> wanted.add(String.join("|", target.values())));
        String[] dims = modelCache.getDimensionNums(datasetId);
        List<BGCell> values = new ArrayList<>(targets.size());
        for (Map<String, Set<String>> memberInfo : requests) {
            AlgoCalcRequest request = new AlgoCalcRequest(modelId, datasetId, memberInfo, Collections.singletonList(rule));
            for (BGCell cell : OlapCommService.getInstance().queryByRule(request)) {
                StringBuilder key = new StringBuilder();
                for (String dim : dims) {
                    key.append(key.length() == 0 ? "" : "|").append(cell.getMemberMap().get(dim));
                }
                // A cross-product request also returns cells that are not targets. Those are
                // dropped here.
                if (wanted.contains(key.toString())) {
                    values.add(cell);
                }
            }
        }
        // Nothing is saved when no target cell came back.
        if (values.isEmpty()) {
            return values;
        }
        // Only the cells whose value changed are returned, and only those trigger the next round.
        List<BGCell> changed = SaveBizTemplate.newInstance().doService(new SaveRequest(modelId, datasetId, values));
        log.info("rule " + rule.getNumber() + " worked out " + values.size() + " cells, " + changed.size() + " changed");
        return changed;
    }

    /**
     * The dataset a rule writes to: the one set on the rule, else that of its left account,
     * else the given one.
     */
    private static Long ruleDataset(IModelCacheHelper modelCache, RuleDto rule, Long defaultDatasetId) {
        // The dataset comes from the rule first, then from the account on its left side, then from
        // the given default.
        if (rule.getDataSetId() != null) {
            return rule.getDataSetId();
        }
        Set<String> accounts = rule.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
        if (accounts != null && !accounts.isEmpty()) {
            // Only the first left account is looked at.
            Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accounts.iterator().next());
            if (account != null && account.getDatasetId() != null) {
                return account.getDatasetId();
            }
        }
        return defaultDatasetId;
    }

    /**
     * Keeps a rule log detail: the host's save inserts a new row and updates a stored one.
     */
    public void insertOrUpdateLogDetail(DynamicObject logDetail) {
        // Null is ignored.
        if (logDetail == null) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{logDetail});
    }

    /**
     * Sends a notice to the model's managers: the title, then the content with the error's message.
     */
    public void sendMessage(Long modelId, Exception e, String title, String content) {
        Set<Long> userIds = ModelServiceHelper.getManagersByModel(modelId);
        if (userIds.isEmpty()) {
            log.warn("no manager of model " + modelId + " to notify: " + title);
            return;
        }
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(title);
        // The error's message is added on a new line, unless it is null or the same as the title.
        String message = e == null || e.getMessage() == null || e.getMessage().equals(title) ? "" : "\n" + e.getMessage();
        messageInfo.setContent(content + message);
        messageInfo.setType("notice");
        messageInfo.setUserIds(new ArrayList<>(userIds));
        messageInfo.setSendTime(new Date());
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
