/*
 * Works on examine (check) rules. It takes the member placeholders out of a formula, turns them
 * into maps from dimension to member numbers, and resolves those numbers to members or period
 * variables through the model cache. From these it builds display text and member references.
 * Ranges are read as JSON or in the older group form: parseRange picks the form by a leading '('
 * and upgradeExamineRangeData rewrites old ranges as JSON. findMembInfoStr and mapDimMembNums keep
 * placeholders in the same order, and changeFormulaShow pairs markers with infos by that position.
 * Only the range upgrade is an instance method; it goes through the lazily created singleton.
 */
package kd.epm.eb.business.examine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 勾稽关系的公式与适用范围的解析。
 * <p>
 * A check formula is stored with each member placeholder in double quotes:
 * {@code "Template|12345#Account|A1,Entity|E1"} (the template part only when the placeholder is
 * taken from a template). Read back, each quoted placeholder becomes a marker {@code #nnnnK}
 * (six characters) and its text goes to a list, in order. The range is stored as JSON, dimension
 * number to its member conditions; older rows hold {@code (Dim|member!range,...)} groups.
 */
public class ExamineServiceHelper {

    private static final Log log = LogFactory.getLog(ExamineServiceHelper.class);

    private static final String EXAMINE = "eb_examine";
    private static final String TEMPLATE = "Template";
    private static final String DATASET = "dataset";

    /**
     * The instance is created on the first getInstance call, and class loading guarantees it is
     * created once.
     */
    private static class InnerClass {
        private static final ExamineServiceHelper instance = new ExamineServiceHelper();
    }

    public static ExamineServiceHelper getInstance() {
        return InnerClass.instance;
    }

    private ExamineServiceHelper() {
    }

    /**
     * Takes the quoted member placeholders out of a stored formula: adds the text of each to the
     * list and gives back the formula with a {@code #nnnnK} marker in its place.
     */
    public static String findMembInfoStr(List<String> membInfoStrList, String formulaStr) {
        // A null or empty formula comes back unchanged and adds nothing to the list.
        if (StringUtils.isEmpty(formulaStr)) {
            return formulaStr;
        }
        StringBuilder sb = new StringBuilder(formulaStr.length());
        int count = 0;
        int i = 0;
        while (i < formulaStr.length()) {
            char c = formulaStr.charAt(i);
            // A quote with no closing quote after it is copied as plain text, and scanning goes
            // on.
            int end = c == '"' ? formulaStr.indexOf('"', i + 1) : -1;
            if (end < 0) {
                sb.append(c);
                i++;
                continue;
            }
            membInfoStrList.add(formulaStr.substring(i + 1, end));
            // The counter is taken modulo 10000 so a marker is six characters. The formula
            // "A|1"+"B|2" gives the list [A|1, B|2] and the text #0000K+#0001K. After #9999K the
            // numbers start again at #0000K.
            sb.append('#').append(String.format("%04d", count++ % 10000)).append('K');
            i = end + 1;
        }
        return sb.toString();
    }

    /**
     * Parses the placeholder texts: adds one formula info per text to the list (when given) and
     * gives back the member numbers of each dimension they name (the dataset left out).
     */
    public static Map<String, Set<String>> mapDimMembNums(List<ExamineFormulaInfo> examineFormulaInfos, List<String> membInfoStrList) {
        Map<String, Set<String>> dimMapMembNums = new LinkedHashMap<>(16);
        for (String membInfoStr : membInfoStrList) {
            ExamineFormulaInfo info = new ExamineFormulaInfo();
            DynamicInfoCollection members = new DynamicInfoCollection(
                    ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
                    new String[]{"id", "number", "name", "dimNum"});
            String text = membInfoStr;
            // Text before the first '#' is the template part and is always dropped. Only
            // "Template|" followed by a numeric id sets the template: "Template|12345#Account|A1"
            // gives id 12345 and the text "Account|A1".
            int templateEnd = text.indexOf('#');
            if (templateEnd >= 0) {
                String template = text.substring(0, templateEnd);
                if (template.startsWith(TEMPLATE + '|')) {
                    String templateId = template.substring(TEMPLATE.length() + 1).trim();
                    if (StringUtils.isNumeric(templateId)) {
                        info.setTemplateId(Long.valueOf(templateId));
                    }
                }
                text = text.substring(templateEnd + 1);
            }
            for (String pair : StringUtils.split(text, ',')) {
                int split = pair.indexOf('|');
                // Pairs with no '|' or an empty dimension are skipped.
                if (split <= 0) {
                    continue;
                }
                String dimNum = pair.substring(0, split).trim();
                String number = pair.substring(split + 1).trim();
                // Every pair goes into the info, the dataset included; only the returned map
                // leaves the dataset out.
                members.addInfo(null, number, null, dimNum);
                if (!DATASET.equalsIgnoreCase(dimNum)) {
                    dimMapMembNums.computeIfAbsent(dimNum, k -> new LinkedHashSet<>()).add(number);
                }
            }
            info.setDynamicInfoCollection(members);
            if (examineFormulaInfos != null) {
                examineFormulaInfos.add(info);
            }
        }
        return dimMapMembNums;
    }

    /**
     * The members of each dimension with their id (as text), number and name; a period
     * variable is looked up among the model's period variables.
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfo(Map<String, Set<String>> dimMapMembNums, Long modelId) {
        Map<String, DynamicInfoCollection> result = new HashMap<>(dimMapMembNums.size());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, Set<String>> entry : dimMapMembNums.entrySet()) {
            String dimNum = entry.getKey();
            DynamicInfoCollection infos = new DynamicInfoCollection(dimNum, new String[]{"id", "number", "name"});
            Set<String> variables = new LinkedHashSet<>(4);
            for (String number : entry.getValue()) {
                // A number already resolved in this dimension is not looked up again.
                if (infos.getInfoByOneProp("number", number) != null) {
                    continue;
                }
                Member member = modelCache.getMember(dimNum, number);
                if (member != null) {
                    infos.addInfo(String.valueOf(member.getId()), member.getNumber(), member.getName());
                } else {
                    // Numbers that are not members of the dimension are later looked up together
                    // as period variables. If the dimension is not in the cache, they are dropped.
                    variables.add(number);
                }
            }
            Dimension dimension = modelCache.getDimension(dimNum);
            if (!variables.isEmpty() && dimension != null) {
                QFilter filter = new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "in", variables);
                for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "id,number,name", filter.toArray())) {
                    infos.addInfo(variable.getString("id"), variable.getString("number"), variable.getString("name"));
                }
            }
            // Every dimension gets an entry, even when none of its numbers resolve.
            result.put(dimNum, infos);
        }
        return result;
    }

    /**
     * As {@link #qureyDimMembInfo(Map, Long)} for the members the range conditions name.
     */
    public static Map<String, DynamicInfoCollection> qureyDimMembInfoByMemberCondition(Map<String, List<MemberCondition>> dimMembNumMap, Long modelId) {
        Map<String, Set<String>> dimMapMembNums = new LinkedHashMap<>(dimMembNumMap.size());
        dimMembNumMap.forEach((dimNum, conditions) -> {
            // A dimension whose condition list is null still gets an empty set, so it still
            // appears in the result.
            Set<String> numbers = dimMapMembNums.computeIfAbsent(dimNum, k -> new LinkedHashSet<>());
            if (conditions != null) {
                conditions.forEach(condition -> numbers.add(condition.getNumber()));
            }
        });
        return qureyDimMembInfo(dimMapMembNums, modelId);
    }

    /**
     * The formula as shown in lists: each placeholder becomes "template|main dimension|member"
     * (the template part when it has one), the rest of the text stays.
     */
    public static String changeFormulaShow(String formulaStr, Map<String, DynamicInfoCollection> dimMembFullInfo, Map<Long, String> templateInfoMap,
                                           Dimension mainDimension) {
        if (StringUtils.isEmpty(formulaStr)) {
            return formulaStr;
        }
        List<String> membInfoStrList = new ArrayList<>(8);
        String markedFormula = findMembInfoStr(membInfoStrList, formulaStr);
        List<ExamineFormulaInfo> infos = new ArrayList<>(membInfoStrList.size());
        mapDimMembNums(infos, membInfoStrList);
        StringBuilder sb = new StringBuilder(formulaStr.length());
        int count = 0;
        for (int i = 0; i < markedFormula.length(); i++) {
            char c = markedFormula.charAt(i);
            // A marker is a '#' with 'K' five characters later; the digits are not checked. After
            // all infos are used, later markers stay as text.
            if (c != '#' || i + 5 >= markedFormula.length() || markedFormula.charAt(i + 5) != 'K' || count >= infos.size()) {
                sb.append(c);
                continue;
            }
            ExamineFormulaInfo info = infos.get(count++);
            List<String> parts = new ArrayList<>(3);
            if (info.getTemplateId() != null && templateInfoMap != null && templateInfoMap.get(info.getTemplateId()) != null) {
                parts.add(templateInfoMap.get(info.getTemplateId()));
            }
            for (DynamicInfoCollection.InfoObject memb : info.getDynamicInfoCollection().getValues()) {
                String dimNum = memb.getValueByPropName("dimNum");
                // Only members of the main dimension add parts: the dimension name, then the
                // member name, or the number when the member is not found.
                if (mainDimension == null || !mainDimension.getNumber().equals(dimNum)) {
                    continue;
                }
                String number = memb.getValueByPropName("number");
                DynamicInfoCollection members = dimMembFullInfo == null ? null : dimMembFullInfo.get(dimNum);
                DynamicInfoCollection.InfoObject full = members == null ? null : members.getInfoByOneProp("number", number);
                parts.add(mainDimension.getName());
                parts.add(full == null ? number : full.getValueByPropName("name"));
            }
            // When neither a template name nor a main-dimension member applies, the raw
            // placeholder text is shown. count has already moved on, hence count - 1.
            if (parts.isEmpty()) {
                parts.add(membInfoStrList.get(count - 1));
            }
            sb.append(String.join("|", parts));
            // Together with the loop's own i++, this skips all six marker characters.
            i = i + 5;
        }
        return sb.toString();
    }

    /**
     * The members an examine refers to, by dimension and by the view of the dimension in the
     * business model (0 when it has none): those of the range conditions and of the formula.
     */
    public static Map<String, Map<Long, Set<String>>> parseDimViewRangeStr2Map(Long modelId, long bizModelId, String rangeDimInfo, String formula) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(bizModelId);
        Map<String, Set<String>> dimMembers = new LinkedHashMap<>(16);
        parseRange(rangeDimInfo).forEach((dimNum, conditions) -> {
            Set<String> numbers = dimMembers.computeIfAbsent(dimNum, k -> new LinkedHashSet<>());
            conditions.forEach(condition -> {
                // Blank member numbers from the range are left out here.
                if (StringUtils.isNotBlank(condition.getNumber())) {
                    numbers.add(condition.getNumber());
                }
            });
        });
        List<String> membInfoStrList = new ArrayList<>(8);
        findMembInfoStr(membInfoStrList, formula);
        mapDimMembNums(null, membInfoStrList).forEach((dimNum, numbers) -> dimMembers.computeIfAbsent(dimNum, k -> new LinkedHashSet<>()).addAll(numbers));
        Map<String, Map<Long, Set<String>>> result = new LinkedHashMap<>(dimMembers.size());
        dimMembers.forEach((dimNum, numbers) -> {
            if (!numbers.isEmpty()) {
                // A dimension with no view in the business model goes under view id 0.
                Long viewId = viewMap == null || viewMap.get(dimNum) == null ? 0L : viewMap.get(dimNum);
                result.computeIfAbsent(dimNum, k -> new HashMap<>(2)).put(viewId, numbers);
            }
        });
        return result;
    }

    /**
     * Saves the member references of every examine of the model: the members (and period
     * variables) of its range and of its formula.
     */
    public static void createMemberReference(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (DynamicObject examine : QueryServiceHelper.query(EXAMINE, "id,rangediminfo,formula", new QFilter("model", "=", modelId).toArray())) {
            Long resourceId = examine.getLong("id");
            Map<String, Set<String>> dimMembers = new LinkedHashMap<>(16);
            parseRange(examine.getString("rangediminfo")).forEach((dimNum, conditions) ->
                    conditions.forEach(condition -> dimMembers.computeIfAbsent(dimNum, k -> new LinkedHashSet<>()).add(condition.getNumber())));
            List<String> membInfoStrList = new ArrayList<>(8);
            findMembInfoStr(membInfoStrList, examine.getString("formula"));
            mapDimMembNums(null, membInfoStrList).forEach((dimNum, numbers) -> dimMembers.computeIfAbsent(dimNum, k -> new LinkedHashSet<>()).addAll(numbers));
            for (Map.Entry<String, Set<String>> entry : dimMembers.entrySet()) {
                Dimension dimension = modelCache.getDimension(entry.getKey());
                // Dimensions the model cache does not know are skipped, with all their numbers.
                if (dimension == null) {
                    continue;
                }
                Set<String> variables = new LinkedHashSet<>(2);
                for (String number : entry.getValue()) {
                    // A null number, which a range condition can give, is ignored.
                    Member member = number == null ? null : dimension.getMember(number);
                    if (member != null) {
                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),
                                MemberQuoteResourceEnum.Examine, resourceId));
                    } else if (number != null) {
                        variables.add(number);
                    }
                }
                if (variables.isEmpty()) {
                    continue;
                }
                QFilter filter = new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "in", variables);
                // Numbers that match neither a member nor a period variable of the dimension
                // produce no reference.
                for (DynamicObject variable : QueryServiceHelper.query("eb_periodvariable", "id", filter.toArray())) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), variable.getLong("id"), MemberTypeEnum.VARIABLE,
                            MemberQuoteResourceEnum.Examine, resourceId));
                }
            }
        }
        if (!quotes.isEmpty()) {
            // The references of every examine of the model go out in one service call, and none is
            // made when there are none.
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
        }
    }

    /**
     * Rewrites the ranges of the model's examines still stored as {@code (Dim|member!range,...)}
     * groups into the JSON of member conditions.
     */
    public void upgradeExamineRangeData(Long modelId) {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject examine : kd.bos.servicehelper.BusinessDataServiceHelper.load(EXAMINE, "id,rangediminfo",
                new QFilter("model", "=", modelId).toArray())) {
            String range = examine.getString("rangediminfo");
            // Only ranges in the old form are rewritten; JSON ranges are skipped, so running it
            // again changes nothing.
            if (StringUtils.isBlank(range) || !range.trim().startsWith("(")) {
                continue;
            }
            // "(Entity|E1!2,E2)(Account| )" becomes Entity with E1 (range "2") and E2 (no range),
            // and Account with an empty list.
            examine.set("rangediminfo", JSON.toJSONString(parseOldRange(range)));
            changed.add(examine);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            log.info("examine ranges upgraded: " + changed.size() + " of model " + modelId);
        }
    }

    private static Map<String, List<MemberCondition>> parseRange(String rangeDimInfo) {
        if (StringUtils.isBlank(rangeDimInfo)) {
            return new LinkedHashMap<>(0);
        }
        if (rangeDimInfo.trim().startsWith("(")) {
            return parseOldRange(rangeDimInfo);
        }
        Map<String, List<MemberCondition>> range = JSON.parseObject(rangeDimInfo, new TypeReference<LinkedHashMap<String, List<MemberCondition>>>() {
        });
        if (range == null) {
            return new LinkedHashMap<>(0);
        }
        // Null condition lists become empty lists, so callers can iterate without null checks.
        range.replaceAll((dimNum, conditions) -> conditions == null ? new ArrayList<>(0) : conditions);
        return range;
    }

    /**
     * {@code (Dim|A!1,B!2)(Dim2| )}: each group a dimension with its members and their ranges.
     */
    private static Map<String, List<MemberCondition>> parseOldRange(String range) {
        Map<String, List<MemberCondition>> result = new LinkedHashMap<>(8);
        int start = range.indexOf('(');
        while (start >= 0) {
            int end = range.indexOf(')', start);
            // A '(' with no ')' after it ends the parsing, and any text after it is ignored.
            if (end < 0) {
                break;
            }
            String group = range.substring(start + 1, end);
            int split = group.indexOf('|');
            if (split > 0) {
                // A dimension that appears in two groups gets the conditions of both in one list.
                List<MemberCondition> conditions = result.computeIfAbsent(group.substring(0, split).trim(), k -> new ArrayList<>(4));
                addConditions(conditions, StringUtils.split(group.substring(split + 1), ','));
            }
            start = range.indexOf('(', end);
        }
        return result;
    }

    private static void addConditions(Collection<MemberCondition> conditions, String[] members) {
        for (String member : members) {
            // Blank tokens such as the " " in "(Account| )" add no condition, leaving that
            // dimension with an empty list.
            if (StringUtils.isBlank(member)) {
                continue;
            }
            // The last '!' splits number from range: "A!B!3" gives number "A!B" and range "3";
            // with no '!', the range is not set.
            int split = member.lastIndexOf('!');
            MemberCondition condition = new MemberCondition();
            condition.setNumber((split < 0 ? member : member.substring(0, split)).trim());
            if (split >= 0) {
                condition.setRange(member.substring(split + 1).trim());
            }
            conditions.add(condition);
        }
    }
}
