/*
 * Reads cube cells, either as stored or as worked out by rules. `queryList` reads the money
 * measure for a set of dimensions, filtering each dimension that has members, and maps each
 * result's member numbers back to dimensions by position. `queryByRule` drops unrelated rules and
 * falls back to `queryList` when no rules are left or a dataset dimension has no members.
 * Otherwise it preloads the stored scope into a `RuleCalc`, enumerates every member combination,
 * and evaluates each one through `RuleCalc.value`. That evaluation recurses through right-side
 * items into other cells, possibly in other datasets, caching stored and computed values and
 * guarding against cycles.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.Parse2RPN;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Cube reads for the product's services: the stored cells of a scope, or the cells of a scope
 * worked out by rules (a cell a rule's left side covers takes the rule's value, worked out from
 * the cells its right side reads, which may themselves be rule cells).
 */
public class OlapCommService {

    /**
     * Holder idiom: the instance is created on the first `getInstance` call, and class
     * initialisation makes this thread-safe.
     */
    private static class InnerClass {
        private static final OlapCommService instance = new OlapCommService();
    }

    public static OlapCommService getInstance() {
        return InnerClass.instance;
    }

    private OlapCommService() {
    }

    /**
     * The stored cells of every member combination of the request's scope that holds a value.
     */
    public List<BGCell> queryList(QueryRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        // Uses the request's own dimension list when it is non-empty; otherwise it uses the
        // dataset's dimensions, or the whole model's dimensions when there is no dataset.
        String[] dims = dimensions(modelCache, request);
        Map<String, Set<String>> memberInfo = request.getMemberInfo() == null ? Collections.emptyMap() : request.getMemberInfo();
        SelectCommandInfo command = new SelectCommandInfo();
        command.addDims(dims);
        command.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        for (String dim : dims) {
            Set<String> members = memberInfo.get(dim);
            // A dimension with a null or empty member set gets no filter, so every member of it is
            // read.
            if (members != null && !members.isEmpty()) {
                command.addFilter(dim, members.toArray(new String[0]));
            }
        }
        List<IKDCell> cells = new OlapServiceCaller().query(KDOlapRequestUtils.of(request.getModelId(), request.getDatasetId(), command, true));
        List<BGCell> result = new ArrayList<>(cells.size());
        for (IKDCell cell : cells) {
            String[] numbers = cell.getMeta().getNumber();
            Map<String, String> memberMap = new LinkedHashMap<>(dims.length);
            // Numbers line up with `dims` by position; extra numbers are ignored, and missing
            // trailing dimensions are left out of the map.
            for (int i = 0; i < dims.length && i < numbers.length; i++) {
                memberMap.put(dims[i], numbers[i]);
            }
            // A cell with no value object keeps a null value rather than being dropped.
            result.add(new BGCell(memberMap, cell.getValue() == null ? null : cell.getValue().getValue()));
        }
        return result;
    }

    /**
     * The cells of the request's scope with the request's rules applied. Only combinations with a
     * value (stored or worked out) are returned.
     */
    public List<BGCell> queryByRule(AlgoCalcRequest request) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        Map<String, Set<String>> memberInfo = request.getMemberInfo() == null ? Collections.emptyMap() : request.getMemberInfo();
        // Copied so that `removeIf` below leaves the request's own rule list untouched.
        List<RuleDto> rules = new ArrayList<>(request.getRules());
        if (request.getOptions().isNeedFilterRule()) {
            // Removes every rule that `RuleRelationService.checkRelate` does not match against the
            // scope's members and the rule's left members.
            rules.removeIf(rule -> !RuleRelationService.checkRelate(memberInfo, rule.getLeftMembers()));
        }
        String[] dims = datasetDimensions(modelCache, request.getDatasetId());
        // Enumerating combinations needs at least one member for every dataset dimension. If any
        // is missing, or no rules remain, a plain stored read is returned with no rules applied.
        if (rules.isEmpty() || Arrays.stream(dims).anyMatch(dim -> memberInfo.get(dim) == null || memberInfo.get(dim).isEmpty())) {
            return queryList(request);
        }
        RuleCalc calc = new RuleCalc(modelCache, request, rules);
        // Preloads every stored cell of the scope under the calculator's key, so the lookups
        // inside `value` rarely need to query again.
        for (BGCell cell : queryList(request)) {
            calc.stored.put(calc.key(request.getDatasetId(), cell.getMemberMap()), cell.getValue());
        }
        List<BGCell> result = new ArrayList<>(16);
        // Every combination is evaluated, even ones with no stored value, because a rule may
        // produce a value there. For example, 3 entities × 2 accounts × 4 periods gives 24
        // evaluations, and null results are dropped.
        for (Map<String, String> combination : combinations(dims, memberInfo)) {
            Object value = calc.value(request.getDatasetId(), combination);
            if (value != null) {
                result.add(new BGCell(combination, value));
            }
        }
        return result;
    }

    private static String[] dimensions(IModelCacheHelper modelCache, QueryRequest request) {
        if (request.getDimensions() != null && !request.getDimensions().isEmpty()) {
            return request.getDimensions().toArray(new String[0]);
        }
        return datasetDimensions(modelCache, request.getDatasetId());
    }

    private static String[] datasetDimensions(IModelCacheHelper modelCache, Long datasetId) {
        return datasetId == null ? modelCache.getDimensionNums() : modelCache.getDimensionNums(datasetId);
    }

    /**
     * Cartesian product, built one dimension at a time from a single empty map. For example, dims
     * [A, B] with A {a1, a2} and B {b1} go [{}] → [{A:a1}, {A:a2}] → [{A:a1, B:b1}, {A:a2, B:b1}].
     * Every dimension must have a non-null set.
     */
    private static List<Map<String, String>> combinations(String[] dims, Map<String, Set<String>> memberInfo) {
        List<Map<String, String>> combinations = new ArrayList<>(16);
        combinations.add(new LinkedHashMap<>(dims.length));
        for (String dim : dims) {
            List<Map<String, String>> next = new ArrayList<>(combinations.size() * memberInfo.get(dim).size());
            for (Map<String, String> combination : combinations) {
                for (String member : memberInfo.get(dim)) {
                    Map<String, String> copy = new LinkedHashMap<>(combination);
                    copy.put(dim, member);
                    next.add(copy);
                }
            }
            combinations = next;
        }
        return combinations;
    }

    /**
     * One rule calculation: stored values read once, rule values worked out on demand and kept.
     */
    private static class RuleCalc {
        private final IModelCacheHelper modelCache;
        private final QueryRequest request;
        private final List<RuleDto> rules;
        private final Map<RuleDto, IExpress> rights = new HashMap<>(8);
        private final Map<String, Object> stored = new HashMap<>(64);
        private final Set<String> read = new HashSet<>(64);
        private final Map<String, Object> computed = new HashMap<>(64);
        private final Set<String> computing = new HashSet<>(8);

        RuleCalc(IModelCacheHelper modelCache, QueryRequest request, List<RuleDto> rules) {
            this.modelCache = modelCache;
            this.request = request;
            this.rules = rules;
        }

        /**
         * Joins the dataset id and the cell's member in each dimension of that dataset, in dataset
         * order. For example, dataset 7 with dims [Entity, Account] and {Entity:E1, Account:A1}
         * gives "7|E1|A1". Members of other dimensions are ignored, and an absent dimension writes
         * "null".
         */
        String key(Long datasetId, Map<String, String> members) {
            StringBuilder key = new StringBuilder().append(datasetId);
            for (String dim : datasetDimensions(modelCache, datasetId)) {
                key.append('|').append(members.get(dim));
            }
            return key.toString();
        }

        /**
         * The value of a cell: the value of the first rule whose left side covers it, else the
         * stored one.
         */
        Object value(Long datasetId, Map<String, String> cell) {
            String key = key(datasetId, cell);
            // `containsKey` is used rather than a null check, so a computed null is returned from
            // the cache instead of being recomputed.
            if (computed.containsKey(key)) {
                return computed.get(key);
            }
            // If this key is already being computed further up the call chain, its rule is skipped
            // and the stored value is used. This cuts cycles such as a rule whose right side reads
            // its own left cell, directly or through other rules.
            RuleDto rule = computing.contains(key) ? null : ruleOf(cell);
            if (rule == null) {
                return stored(datasetId, cell, key);
            }
            // The key is marked before evaluation and unmarked in `finally`, so a failing
            // calculation does not leave it blocked.
            computing.add(key);
            try {
                // Each item of the right side is resolved by `itemValue` against this cell, which
                // may recurse into `value` for other cells.
                Object value = AlgoCalcUtils.calc(right(rule), item -> itemValue(rule, item.getKey(), cell));
                computed.put(key, value);
                return value;
            } finally {
                computing.remove(key);
            }
        }

        /**
         * The first covering rule in list order wins, so the order of the rules decides overlaps.
         */
        private RuleDto ruleOf(Map<String, String> cell) {
            for (RuleDto rule : rules) {
                if (covers(rule, cell)) {
                    return rule;
                }
            }
            return null;
        }

        private boolean covers(RuleDto rule, Map<String, String> cell) {
            // Every dimension on the left side must be present in the cell with one of the listed
            // members. A rule with no left members covers every cell, subject to the leaf test.
            for (Map.Entry<String, Set<String>> left : rule.getLeftMembers().entrySet()) {
                String member = cell.get(left.getKey());
                if (member == null || !left.getValue().contains(member)) {
                    return false;
                }
            }
            LeafFeature feature = rule.getNewLeafFeature();
            // A null feature is treated like ALL.
            if (feature == LeafFeature.ALL || feature == null) {
                return true;
            }
            // A cell counts as leaf only when no member found in the cache is a non-leaf; members
            // the cache does not find do not count against it. NOTLEAF therefore needs at least
            // one non-leaf member.
            boolean leaf = true;
            Map<String, Long> viewMap = request.getViewMap() == null ? modelCache.getViewsByDataSet(request.getDatasetId()) : request.getViewMap();
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                Member member = modelCache.getMember(entry.getKey(), viewMap.get(entry.getKey()), entry.getValue());
                if (member != null && !member.isLeaf()) {
                    leaf = false;
                    break;
                }
            }
            return feature == LeafFeature.LEAF ? leaf : !leaf;
        }

        /**
         * Prefers the parse formula when it is not blank. If the parsed top level is a binary
         * expression, only its right operand is kept; any other expression is used whole. Each
         * rule is parsed once per calculation.
         */
        private IExpress right(RuleDto rule) {
            return rights.computeIfAbsent(rule, r -> {
                String formula = StringUtils.isNotBlank(r.getFormulaStringForParse()) ? r.getFormulaStringForParse() : r.getFormulaString();
                Parse2RPN parse = new Parse2RPN(formula);
                parse.parse();
                IExpress expr = parse.getExpr();
                return expr instanceof BinaryExpr ? ((BinaryExpr) expr).getRight() : expr;
            });
        }

        /**
         * The value of a right side item for a cell: the item's members, the cell's members for
         * the dimensions the item does not name (the period moved by the item's offset), and the
         * none member for the dimensions of the item's dataset the cell lacks.
         */
        private Object itemValue(RuleDto rule, String itemKey, Map<String, String> cell) {
            Map<String, Set<String>> itemMembers = rule.getRightPageMembers().get(itemKey);
            // An item with no page members has no value.
            if (itemMembers == null) {
                return null;
            }
            Long datasetId = request.getDatasetId();
            // If the item's first account member belongs to a dataset, the item is read from that
            // dataset, and the target cell is built from that dataset's dimensions.
            Set<String> accounts = itemMembers.get(SysDimensionEnum.Account.getNumber());
            if (accounts != null && !accounts.isEmpty()) {
                Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accounts.iterator().next());
                if (account != null && account.getDatasetId() != null) {
                    datasetId = account.getDatasetId();
                }
            }
            Integer offset = rule.getOffsetMap() == null ? null : rule.getOffsetMap().get(itemKey);
            Map<String, String> target = new LinkedHashMap<>(16);
            for (Dimension dimension : modelCache.getDimensionMap(datasetId).values()) {
                String dim = dimension.getNumber();
                Set<String> members = itemMembers.get(dim);
                String member;
                // A member the item names takes precedence over the cell's own member, and only
                // the first member of the item's set is used.
                if (members != null && !members.isEmpty()) {
                    member = members.iterator().next();
                } else if (cell.containsKey(dim)) {
                    member = cell.get(dim);
                    // The offset moves only the budget period, and only when the item does not
                    // name the period itself. If no member exists at that offset, the whole item
                    // has no value.
                    if (offset != null && offset != 0 && SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                        Member moved = modelCache.getMemberOffset(dim, member, offset);
                        if (moved == null) {
                            return null;
                        }
                        member = moved.getNumber();
                    }
                } else {
                    // Dimensions of the target dataset that the current cell lacks take their none
                    // member.
                    member = dimension.getNoneNumber();
                }
                target.put(dim, member);
            }
            // The target is evaluated through `value`, so it may itself be worked out by a rule.
            return value(datasetId, target);
        }

        private Object stored(Long datasetId, Map<String, String> cell, String key) {
            // A cell outside the preloaded scope is queried alone, with one member per dimension,
            // and only once. Marking it in `read` means a cell with no stored value is not queried
            // again.
            if (!stored.containsKey(key) && !read.contains(key)) {
                read.add(key);
                Map<String, Set<String>> scope = new LinkedHashMap<>(cell.size());
                cell.forEach((dim, member) -> scope.put(dim, Collections.singleton(member)));
                for (BGCell found : OlapCommService.getInstance().queryList(new QueryRequest(request.getModelId(), datasetId, scope))) {
                    stored.put(key(datasetId, found.getMemberMap()), found.getValue());
                }
            }
            return stored.get(key);
        }
    }
}
