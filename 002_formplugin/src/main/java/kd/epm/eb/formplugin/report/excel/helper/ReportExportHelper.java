/*
 * Works out which member of each page dimension a report template export should use, and in what
 * order the page dimensions appear. getDimMemberNumberMap is the main path. It loads the template
 * model and asks getDimSelectMembersMap for the members each page dimension may show, with
 * variables resolved, scopes expanded, read permission applied and ids cached in the form's page
 * cache. It then picks one member number per dimension from the default member, the organisation,
 * CNY for currency, or the dimension-relation rules applied through mergeRelation. The sort
 * methods put system dimensions first, in pageDimList order. The form's page cache is the shared
 * state: it holds the current period, the template id and the resolved member ids per template.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; callers use the shared INSTANCE returned by getInstance.
 */
public class ReportExportHelper {

    private ReportExportHelper(){}

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance(){
        return INSTANCE;
    }

    /**
     * Fixed order of system dimension numbers used by both sort methods; dimensions not listed
     * here come after these.
     */
    public static String[] pageDimList = new String[]{
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber()};

    /**
     * Returns a new list: entries of the listed system dimensions come first, in pageDimList
     * order, followed by any other entries in their original order. The passed list is modified,
     * because matched entries are removed from it. For example [Version, CustomA, Entity] becomes
     * [Entity, Version, CustomA].
     */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pageDimensionEntryList){
        if (CollectionUtils.isEmpty(pageDimensionEntryList)) {
            return pageDimensionEntryList;
        }
        // A single entry needs no reordering, so the same list object is returned rather than a
        // copy.
        if (pageDimensionEntryList.size() == 1) {
            return pageDimensionEntryList;
        }

        List<IPageDimensionEntry> result = new ArrayList<>(16);
        // Only the first entry per system dimension number is moved; a second entry with the same
        // number stays in the input and lands among the leftovers.
        for (String s : pageDimList) {
            for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
                if (StringUtils.equals(s, pageDimensionEntry.getDimension().getNumber())) {
                    result.add(pageDimensionEntry);
                    // Removing during the for-each loop works here because the break leaves the
                    // inner loop at once, so its iterator is never advanced after the change.
                    pageDimensionEntryList.remove(pageDimensionEntry);
                    break;
                }
            }
        }
        if (CollectionUtils.isNotEmpty(pageDimensionEntryList)) {
            result.addAll(pageDimensionEntryList);
        }

        return result;
    }

    /**
     * Orders the dimension-to-member map in three passes: system dimensions in pageDimList order,
     * then the template's page dimensions in entry order, then whatever is left. Entries are
     * removed from the passed map as they are placed. Example: {CustomB=b1, Version=v1,
     * CustomA=a1, Entity=e1} with page entries [CustomA, CustomB] gives Entity, Version, CustomA,
     * CustomB.
     */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultPageDimMemberMap,List<IPageDimensionEntry> pagemembentry){
        LinkedHashMap<String, String> result = new LinkedHashMap<>(16);
        // Null or empty input yields a new empty map, not the input.
        if (defaultPageDimMemberMap == null || defaultPageDimMemberMap.size() == 0) {
            return result;
        }
        if (defaultPageDimMemberMap.size() == 1) {
            // With one entry the input map itself is returned, not a LinkedHashMap copy.
            return defaultPageDimMemberMap;
        }
        for (String dimNum : pageDimList) {
            String s = defaultPageDimMemberMap.get(dimNum);
            // Blank values are skipped here but stay in the input map, so the last pass appends
            // them.
            if (StringUtils.isBlank(s)) {
                continue;
            }
            result.put(dimNum, s);
            defaultPageDimMemberMap.remove(dimNum);
        }

        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String dimNum = pageDimensionEntry.getDimension().getNumber();
            String s = defaultPageDimMemberMap.get(dimNum);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            result.put(dimNum, s);
            defaultPageDimMemberMap.remove(dimNum);
        }
        // Leftovers follow the iteration order of whatever map implementation was passed in.
        if (defaultPageDimMemberMap.size()>0){
            result.putAll(defaultPageDimMemberMap);
        }
        return result;
    }


    /**
     * Resolves each dimension-number to member-number entry into a member id. Entries whose member
     * cannot be found are left out, so the result may have fewer keys than the input; null input
     * gives an empty map.
     */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper, ITemplateModel templateModel) {
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        if (null == defaultDimMemberMap) {
            return defaultDimMember;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
            Member member;
            // When the template binds the dimension to a view with a non-empty id, the member is
            // looked up within that view; otherwise it is looked up in the whole dimension.
            if (IDUtils.isNotEmptyLong(dimViewId)) {
                member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
            } else {
                member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            }
            if (null == member) {
                continue;
            }
            defaultDimMember.put(entry.getKey(), member.getId());
        }
        return defaultDimMember;
    }

    /**
     * Chooses one member number per page dimension for the given report process. Each dimension is
     * handled in page entry order. A resolvable default member wins. Otherwise Entity takes
     * orgNumber, Currency takes the CNY member, and other dimensions take a selected member,
     * narrowed by dimension relations where they apply. A dimension with no selected members maps
     * to null.
     */
    public Map<String, String> getDimMemberNumberMap(IFormView formView, Map<Long, Map<String, String>> allPageDimMemberMap, Map<String, Long> defaultDimensionNumberIdMap, Long modelId, Long periodId, ProcessTypeEnum processTypeEnum, Long processId, Long reportProcessId, Long templateId,String orgNumber) {
        // The period is written before any early return, so it is set even when a cached result is
        // reused.
        formView.getPageCache().put("CURRENT_PERIOD", periodId + "");
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A map already held for this report process skips all work below, including the
        // templateId page cache write.
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcessId);
        if (null != dimMemberNumberMap) {
            return dimMemberNumberMap;
        }
        dimMemberNumberMap = new HashMap<>(16);
        // 获取模板定义的成员，根据默认成员和模板定义成员的交集，获取一个模式

        ITemplateModel templateModel = this.getTemplateModel(templateId);
        // Without a template or page dimensions there is nothing to choose, so an empty map is
        // returned.
        if (null == templateModel || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return dimMemberNumberMap;
        }
        final List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();

        // 获得维度选中成员, 并将其转化为真实的值
        final Map<String, List<Member>> getDimSelectMembersMap = this.getDimSelectMembersMap(formView, modelId, processTypeEnum, processId, modelCacheHelper, templateModel, IDUtils.toLong(templateId));

        // 模板参数
        formView.getPageCache().put("templateId", String.valueOf(templateId));

        // 单维与多维过滤
        // 获取关系配置关于维度定义
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(formView, reportProcessId);
        // 维度关系映射
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = new HashMap<>(16);
        // 过滤没关联关系的维度成员
        boolean pagedimInRelation = false;
        // Relation data is only built when at least one page dimension takes part in a dimension
        // relation; otherwise relationMemberMap stays empty and pagedimInRelation stays false.
        if (!dimRelationMap.isEmpty()) {
            for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                IDimension dimension = dimensionEntry.getDimension();
                String number = dimension.getNumber();
                if (dimRelationMap.containsKey(number)) {
                    pagedimInRelation = true;
                    break;
                }
            }
            if (pagedimInRelation){
                // Scope per dimension is the set of ids of its selected members; it bounds the
                // relation pairs that are loaded.
                Map<String, Set<Long>> dimMemberScope = getDimSelectMembersMap.entrySet()
                        .stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()
                                .stream()
                                .map(BaseCache::getId)
                                .collect(Collectors.toSet())));


                // For Entity the scope is replaced by the ids returned by getAllMembers on the
                // orgNumber member, rather than by the selected members.
                if (dimRelationMap.containsKey(SysDimensionEnum.Entity.getNumber())){
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgNumber);
                    List<Member> allMembers = member.getAllMembers();
                    dimMemberScope.put(SysDimensionEnum.Entity.getNumber(),allMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                }

                relationMemberMap = ReportHelper.getDimMemRelationMap(formView, reportProcessId, dimMemberScope);
            }
        }

        // dims grows as the loop runs, so at each step it holds the current dimension and those
        // before it. dimMemberNumberMap only holds earlier dimensions, so relation filtering can
        // only depend on dimensions placed earlier in the page entry list.
        Set<String> dims = new HashSet<>(16);
        for (IPageDimensionEntry dimensionEntry : pagemembentry) {
            IDimension dimension = dimensionEntry.getDimension();
            String number = dimension.getNumber();
            dims.add(number);
            List<Member> dimSelectMembers = getDimSelectMembersMap.get(number);
            Long defaultMemberId = defaultDimensionNumberIdMap.get(number);
            // The default member counts only if its id is non-empty and the model cache still
            // returns a member for it.
            Member member = modelCacheHelper.getMember(number, defaultMemberId);
            if (IDUtils.isNotEmptyLong(defaultMemberId) && member != null) {
                // 默认单元格，且这个成员可用
                dimMemberNumberMap.put(number,member.getNumber());
            } else {
                // Without a usable default, Entity uses orgNumber whatever its selected members
                // are.
                if(SysDimensionEnum.Entity.getNumber().equals(number)){
                    dimMemberNumberMap.put(number,orgNumber);
                }
                else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
                    // 货币维默认取CNY
                    Member cnyMember = modelCacheHelper.getMember(number, "CNY");
                    // If CNY is not found in the currency dimension the value is null.
                    dimMemberNumberMap.put(number, cnyMember != null ? cnyMember.getNumber() : null);
                } else if (CollectionUtils.isNotEmpty(dimSelectMembers)&&dimSelectMembers.size()>0){
                    // finalmember stays null unless the relation steps below find a candidate; if
                    // it stays null, the first selected member is used.
                    String finalmember = null;
                    if (pagedimInRelation) {
                        if (dimRelationMap.containsKey(number)){
                            Set<Member> members = new HashSet<>(dimSelectMembers);
                            boolean hasNotLeaf = false;
                            // Merging is skipped if any earlier dimension that takes part in a
                            // relation has a non-leaf member chosen. A related dimension whose
                            // chosen number no longer resolves to a member is ignored.
                            for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
                                String dim = entry.getKey();
                                if (!dimRelationMap.containsKey(dim)) {
                                    continue;
                                }
                                Member currentMember = modelCacheHelper.getMember(dim, entry.getValue());
                                if (currentMember == null || currentMember.isLeaf()) {
                                    continue;
                                }
                                hasNotLeaf = true;
                                break;
                            }
                            if (!hasNotLeaf) {
                                // 合并关系，该维依赖的维集合内无非叶子节点才进行合并
                                Set<Member> mergeMembers = mergeRelation(modelId, number, members, dims, dimMemberNumberMap, dimRelationMap, relationMemberMap);
                                // 排序，先启用后禁用，在按序号排序，取第一个
                                List<Member> leafMembers = mergeMembers.stream()
                                        .filter(Member::isLeaf)
                                        .sorted(Comparator.comparing(Member::disableToInt).thenComparing((Function<Member, Integer>) BaseCache::getSeq))
                                        .collect(Collectors.toList());
                                // Sorting is ascending on disableToInt, then seq. Candidates with
                                // (disableToInt, seq) of (1,1), (0,5) and (0,2) order as (0,2),
                                // (0,5), (1,1), so the (0,2) member is taken.
                                if (!leafMembers.isEmpty()) {
                                    finalmember = leafMembers.get(0).getNumber();
                                }
                            }
                            // When merging was skipped or left no leaf, this fallback looks at
                            // non-leaf members among all selected members, not the merged set,
                            // using the same ordering.
                            if (finalmember == null ) {
                                // 查找集合中的非叶子成员
                                List<Member> nonLeafMembers = members.stream()
                                        .filter(e -> !e.isLeaf())
                                        .sorted(Comparator.comparing(Member::disableToInt).thenComparing((Function<Member, Integer>) BaseCache::getSeq))
                                        .collect(Collectors.toList());
                                if (!nonLeafMembers.isEmpty()) {
                                    finalmember = nonLeafMembers.get(0).getNumber();
                                }
                            }

                        }
                    }

                    // Reached for dimensions outside any relation, and whenever the relation steps
                    // picked nothing.
                    if (finalmember == null) {
                        Member firstMember = dimSelectMembers.get(0);
                        finalmember = firstMember != null ? firstMember.getNumber() : null;
                    }
                    dimMemberNumberMap.put(number, finalmember);

                } else {
                    // 没有选中成员
                    dimMemberNumberMap.put(number, null);
                }
            }
        }
        return dimMemberNumberMap;
    }

    /**
     * 获取各维度选中的成员，解析结果按模板缓存在页面缓存中
     */
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView formView, Long modelId, ProcessTypeEnum processTypeEnum, Long processId, IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId) {
        // Holds every template's resolved ranges, so entries for other templates survive when this
        // one is written back.
        final Map<Long, Map<String, List<Long>>> allDimSelectMemberIds = new HashMap<>(16);

        final String dimSelectMemberIdsCache = formView.getPageCache().get("allDimSelectMemberIds");
        if (null != dimSelectMemberIdsCache) {
            // The cache value is a Base64 string of the serialised map from templateId to
            // dimension number to member ids.
            final Map<Long, Map<String, List<Long>>> varTaskDimMemsMap = (Map<Long, Map<String, List<Long>>>) SerializationUtils.deSerializeFromBase64(dimSelectMemberIdsCache);
            allDimSelectMemberIds.putAll(varTaskDimMemsMap);
            Map<String, List<Long>> dimSelectMembers = allDimSelectMemberIds.get(templateId);
            // Cached ids are reused only when the template has no variable members, since variable
            // values depend on the process and must be resolved again.
            if (null != dimSelectMembers && !this.hasVarMember(templateModel)) {
                // 当前模板维度范围已解析，直接返回
                return this.switchMemberMap(modelCacheHelper, dimSelectMembers);
            }
        }
        // 将各维度成员的范围进行解析、缓存
        Map<String, List<Long>> dimSelectMembers = new HashMap<>(16);
        // This return does not write the page cache.
        if (null == templateModel || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return new HashMap<>(0);
        }
        // The business model is derived from the template's dataset and used for the
        // read-permission lookup.
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModel = modelCacheHelper.getBusModelByDataSet(datasetID);
        final List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        // Variable values for this process type and process are read once and reused for every
        // dimension.
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(processTypeEnum.getNumber(), templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());

        for (IPageDimensionEntry pageDimensionEntry : pageDimensionEntryList) {
            final IDimension dimension = pageDimensionEntry.getDimension();
            List<IDimensionMember> members = pageDimensionEntry.getMembers();
            String dimNumber = dimension.getNumber();

            Set<Long> permMemIds = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId, bizModel, true);

            List<Long> allSelectMembers = new ArrayList<>(16);
            for (IDimensionMember dimensionMember : members) {
                // The variable is replaced in place on the template's member object, so later
                // reads of this template model see the resolved number.
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    // 处理参数
                    dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValues));
                }
                // Each member expands by its scope, within the template's view for the dimension,
                // into a list of members. One template member can thus add several ids, and
                // overlapping scopes can add the same id twice.
                final List<Member> singleScopeMembers = modelCacheHelper.getMember(dimNumber, templateModel.getDimemsionViews().get(dimNumber), dimensionMember.getNumber(), dimensionMember.getScope());
                if (null != singleScopeMembers && singleScopeMembers.size() > 0) {
                    for (Member singleScopeMember : singleScopeMembers) {
                        // A null permission set means no filtering; otherwise only members whose
                        // id is in the set are kept.
                        if (null == permMemIds || permMemIds.contains(singleScopeMember.getId())) {
                            allSelectMembers.add(singleScopeMember.getId());
                        }
                    }
                }
            }
            // A dimension whose members all fail the permission check is stored with an empty
            // list.
            dimSelectMembers.put(dimNumber, allSelectMembers);
        }
        allDimSelectMemberIds.put(templateId, dimSelectMembers);

        // The whole map, including other templates' entries, is written back as one value.
        formView.getPageCache().put("allDimSelectMemberIds", SerializationUtils.serializeToBase64(allDimSelectMemberIds));
        return this.switchMemberMap(modelCacheHelper, dimSelectMembers);
    }

    /**
     * Turns cached ids back into members through the model cache. Dimensions unknown to the cache,
     * or with empty id lists, are left out. Callers then get null for them and treat them as
     * having no selected members.
     */
    private Map<String, List<Member>> switchMemberMap(IModelCacheHelper modelCacheHelper, Map<String, List<Long>> dimSelectMemberIds) {
        final Map<String, List<Member>> getDimSelectMembersMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : dimSelectMemberIds.entrySet()) {
            final Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            final List<Long> memberIds = entry.getValue();
            if (null == dimension || CollectionUtils.isEmpty(memberIds)) {
                continue;
            }
            final List<Member> members = dimension.getMembers(memberIds);
            getDimSelectMembersMap.put(entry.getKey(), members);
        }
        return getDimSelectMembersMap;
    }

    /**
     * Whether any page dimension member of the template is a variable, whose value depends on the process.
     */
    private boolean hasVarMember(ITemplateModel templateModel) {
        // A null template or missing page entries count as having no variables, which lets cached
        // ranges be reused.
        if (null == templateModel || CollectionUtils.isEmpty(templateModel.getPagemembentry())) {
            return false;
        }
        for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
            String dimNumber = pageDimensionEntry.getDimension().getNumber();
            for (IDimensionMember dimensionMember : pageDimensionEntry.getMembers()) {
                if (TemplateVarUtil.checkIsVar(dimensionMember, dimNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取模板模型
     */
    public ITemplateModel getTemplateModel(Long templateId) {
        // An empty dynamic object of the template entity is created only to obtain its type for
        // loadSingle.
        DynamicObject templateDynamicObject = BusinessDataServiceHelper.loadSingle(templateId, BusinessDataServiceHelper.newDynamicObject("eb_templateentity").getDynamicObjectType());
        return this.getTemplateModel(templateDynamicObject);
    }

    /**
     * 根据模板动态对象获取
     */
    private ITemplateModel getTemplateModel(DynamicObject templateDynamicObject) {
        return TemplateHelper.parseTemplateModel(templateDynamicObject);
    }

    /**
     * 按维度关系过滤成员
     *
     * @param modelId          模型ID
     * @param dimNumber        维度编码
     * @param members          候选成员
     * @param dims             维度列表
     * @param dimMemberNumberMap 维度成员key->number
     * @param dimRelationMap   关联的维度关系
     * @param relationMemberMap  关联的维度关系项
     * @return 过滤后的成员
     */
    public Set<Member> mergeRelation(Long modelId, String dimNumber,
                                      Set<Member> members,
                                      Set<String> dims,
                                      Map<String, String> dimMemberNumberMap,
                                      Map<String, List<String>> dimRelationMap,
                                      Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        // Without any relation configuration the candidates come back unchanged, as they also do
        // for a dimension missing from dimRelationMap.
        if (dimRelationMap.isEmpty()) {
            return members;
        }
        if (dimRelationMap.containsKey(dimNumber)) {
            // Related dimensions are looked up among dims, which at the call site are the current
            // and earlier page dimensions.
            List<String> relationDimList = DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dimNumber, dims, dimRelationMap);
            if (!relationDimList.isEmpty()) {
                for (String dim : relationDimList) {
                    // tarMember is the number already chosen for the related dimension and may be
                    // null if none was chosen.
                    String tarMember = dimMemberNumberMap.get(dim);
                    Set<RelationMember> memberSetByRelationDim = DimensionRelationUtils.getMemberSetByRelationDim(modelId, dimNumber, dim, tarMember, relationMemberMap);
                    Set<String> memberNumberSet = memberSetByRelationDim.stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    // Each related dimension narrows the set further, so the result is an
                    // intersection. Candidates {A1, A2, A3}, a first relation allowing {A1, A3}
                    // and a second allowing {A3, A4} leave {A3}.
                    members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber())).collect(Collectors.toSet());
                }
            } else {
                // 其它维度没有对应维值，取本维关系中的成员及非叶子节点
                Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
                // With no related dimension placed, keep the candidates named as keys in this
                // dimension's own relation pairs, plus every non-leaf member; with no pairs at
                // all, only non-leaf members remain.
                if (null != relationMemberSetMap) {
                    Set<String> memberNumberSet = relationMemberSetMap.keySet().stream().map(RelationMember::getMemberNumber).collect(Collectors.toSet());
                    members = members.stream().filter(e -> memberNumberSet.contains(e.getNumber()) || !e.isLeaf()).collect(Collectors.toSet());
                } else {
                    members = members.stream().filter(e -> !e.isLeaf()).collect(Collectors.toSet());
                }
            }
        }
        return members;
    }

}
