/*
 * Works out which organization and template tree nodes a report preparation list may show for a
 * scheme, and which report processes of one organization may be listed. getEntityTreeIdSet and
 * getTemplateTreeIdSet cut the scheme's organizations and templates down to the user's
 * permissions, except for model managers. Templates then stay only if the root entity member
 * quotes them, or if an organization they quote (via entityIdQuoteInTemplate) is dispatched or
 * lies in a dispatched organization's range. getCurrentEntityAllReportProcess joins these pieces:
 * it loads the processes, builds the quote maps once and runs canAddReportProcess per process with
 * a per-call range cache. The lazily created TemplateEntityPermHelper field is the only state kept
 * between calls.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListHelper {


    /**
     * Returns null rather than a cache for an empty model id, so callers that pass the result on
     * get the null-helper branches of the methods below.
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }

        return ModelCacheContext.getOrCreate(modelId);
    }

    /**
     * 可用组织树节点集合（有模板权限的组织则没有权限,而且选择对象中的组织，该部分为树中所有的节点）
     */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long dataSetId, Long entityViewId) {
        // Returned unchanged when any of the three ids is empty; entityViewId is not checked and
        // is handed on to the scheme lookup as is.
        Set<Long> result = new HashSet<>(16);
        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId) || IDUtils.isEmptyLong(dataSetId)) {
            return result;
        }

        // 组织权限帮助类
        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        // 获取组织维度权限
        EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();

        // 获取方案所属的组织
        Set<Long> entityPermInScheme = templateEntityPermHelper.getEntityPermInScheme(schemeId, getModelCacheHelper(modelId), entityViewId);
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        // 方案所属组织与有权限的组织的交集
        if (!modelManager) {
            Set<Long> hasPermOrgIdSet = entityDimPermHelper.getHasPermOrgIdSet(modelId, dataSetId);
            // retainAll narrows the set returned by getEntityPermInScheme in place, so the result
            // is that set itself, holding only scheme organizations the user also has dimension
            // permission on for this data set.
            entityPermInScheme.retainAll(hasPermOrgIdSet);
        }
        return entityPermInScheme;
    }

    /**
     * 可用模板树
     *
     * @param dispatchEntityIdSet       组织调度的组织
     * @param templateQuoteEntityMap    模板引用的组织
     */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId, Long entityViewId,
                                          Set<Long> dispatchEntityIdSet,
                                          Map<Long, Set<Long>> templateQuoteEntityMap) {

        // Built from two sources: scheme templates that the user may use and that the root entity
        // member quotes, plus templates from templateQuoteEntityMap that reach a dispatched
        // organization.
        Set<Long> result = new HashSet<>(16);

        if (IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(schemeId)) {
            return result;
        }

        // With no dispatched organization nothing can be kept, so the permission and quote queries
        // are skipped entirely.
        if (CollectionUtils.isEmpty(dispatchEntityIdSet)) {
            return result;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 模板权限帮助类
        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();

        TemplateUserPermHelper templateUserPermHelper = new TemplateUserPermHelper();
        // 方案中的模板
        Set<Long> templatePermInScheme = templateEntityPermHelper.getTemplatePermInScheme(schemeId);

        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        // 方案中的模板与有权限的模板的交集
        if (!modelManager) {
            Set<Long> hasPermTemplateIdSet = templateUserPermHelper.getHasPermTemplateIdSet(modelId);
            // Model managers skip this intersection and keep every template of the scheme.
            templatePermInScheme.retainAll(hasPermTemplateIdSet);
        }

        // 页面引用组织的中模板
        Set<Long> quoteTemplateIdSetInPageDim = getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // 取交集
        if (CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim)) {
            // A template quoted by the root entity member is taken as soon as it is also in the
            // permitted scheme set; the dispatch check below does not apply to it.
            for (Long templateId : templatePermInScheme) {
                if (quoteTemplateIdSetInPageDim.contains(templateId)) {
                    result.add(templateId);
                }
            }
        }

        // templateQuoteEntityMap is an in/out argument: it is filled only when the caller passes
        // an empty map, so a map filled by an earlier call is reused without querying the quotes
        // again.
        if (templateQuoteEntityMap != null && templateQuoteEntityMap.size() == 0) {
            // 获取模板引用到的所有组织
            Map<Long, Set<Long>> templateQuoteEntityIdSet =
                    entityIdQuoteInTemplate(templatePermInScheme,modelCacheHelper, schemeId, entityViewId, modelId);

            templateQuoteEntityMap.putAll(templateQuoteEntityIdSet);
        }


        // 计算调度组织及其下级
        Map<Long, Set<Long>> entityMap = new HashMap<>(16);
        // Builds an index from every member in the RangeEnum.ALL range of each dispatched
        // organization back to the dispatched ids that cover it. Example: dispatch {10}, range of
        // 10 is {10, 11, 12}, giving {10:{10}, 11:{10}, 12:{10}}.
        for (Long entityId : dispatchEntityIdSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
            // 被调度的组织在当前方案组织视图中不存在
            if(member == null){
                // A dispatched id missing from this organization view adds no entries, so
                // templates can reach it only by quoting the id directly.
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), RangeEnum.ALL.getIndex());
            for(Member rangeMember : members){
                Set<Long> longs = entityMap.computeIfAbsent(rangeMember.getId(), t -> new HashSet<>(16));
                longs.add(entityId);
            }
        }

        // With no quote map only the templates quoted by the root entity member are returned.
        if (templateQuoteEntityMap == null) {
            return result;
        }
        // 判断模板是否需保留
        for (Map.Entry<Long, Set<Long>> entry : templateQuoteEntityMap.entrySet()) {
            Long templateId = entry.getKey();
            Set<Long> entityInTemplateSet = entry.getValue();
            // 是否包含有调度的组织
            boolean hasRetain = false;
            // First check: the template quotes a dispatched organization itself.
            for (Long aLong : dispatchEntityIdSet) {
                if (entityInTemplateSet.contains(aLong)) {
                    hasRetain = true;
                    break;
                }
            }
            if (hasRetain) {
                result.add(templateId);
            } else {
                // Second check: the template quotes any member found in the range index. Example:
                // template T quotes {12}; 12 is not dispatched, but entityMap.get(12) is {10}, so
                // T is kept.
                for (Long aLong : entityInTemplateSet) {
                    Set<Long> longs = entityMap.get(aLong);
                    if (CollectionUtils.isNotEmpty(longs)) {
                        result.add(templateId);
                        break;
                    }
                }
            }

        }
        return result;
    }


    /**
     * 页面只是引用了组织并且只引用了那个记录
     * 页面引用组织中的的模板
     */
    public Set<Long> getQuoteTemplateIdSetInPageDim(IModelCacheHelper modelCacheHelper, Long modelId) {
        // An empty set here makes callers treat no template as quoted by the root entity member.
        if (modelCacheHelper == null) {
            return new HashSet<>(16);
        }
        // The root entity member is looked up by the entity dimension number itself; its dimension
        // id and its id form the query to MemberQuoteService.queryQuote for template quotes.
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Entity.getNumber());
        Dimension entityDim = entityMember.getDimension();
        Set<Long> rootEntityId = new HashSet<>(16);
        rootEntityId.add(entityMember.getId());
        Set<Long> templateIdSet = (Set<Long>)DispatchServiceHelper
                .invokeBizService("epm", "eb", "MemberQuoteService"
                        , "queryQuote"
                        , new Object[]{modelId, entityDim.getId(), rootEntityId, MemberQuoteResourceEnum.Template.getType()});
        // Returned as the remote service gives it, after an unchecked cast to Set<Long>.
        return templateIdSet;
    }


    /**
     * 查询范围取组织，
     */
    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long entityViewId, Long entityId, Integer entityRange) {
        // Empty when there is no cache helper or the id is not a member in this view.
        Set<Long> result = new HashSet<>(16);
        if(modelCacheHelper == null){
            return result;
        }

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if(member == null){
            return result;
        }

        // The range members are fetched by the member's number, not its id, then turned into an id
        // set. Example: if member 5 has number N and range r on N yields members 5 and 8, the
        // result is {5, 8}.
        List<Member> rangeMembers = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), entityRange);
        return rangeMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());

    }

    /**
     * 通过引用的组织找到模板
     * 获取模板引用的组织
     */
    public Map<Long, Set<Long>> entityIdQuoteInTemplate(Set<Long> templateIdSet,
                                                        IModelCacheHelper modelCacheHelper,
                                                        Long schemeId,
                                                        Long entityViewId,
                                                        Long modelId) {
        // Maps each template id to the ids of every organization it quotes after range, variable
        // and attribute values are expanded.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if(modelCacheHelper == null){
            return result;
        }

        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber()
                , SysDimensionEnum.Entity.getNumber());
        Dimension entityDim = entityMember.getDimension();

        // The quote map is keyed template id, then dimension id, and each entry is an Object[] of
        // member id, range and type string, as read in the loop below.
        Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap =
                (Map<Long, Map<Long, List<Object[]>>>)DispatchServiceHelper.invokeBizService(
                        "epm", "eb", "MemberQuoteService", "queryTemplateQuote",
                        new Object[]{templateIdSet});

        // 变量也要处理
        Set<Long> varIdSet = getVarIdSet(memberTemplateQuoteMap);
        Map<String, String> entityVarMap = varIdSet.isEmpty()
                ? new HashMap<>(16)
                : getSchemeEntityVarMap(modelId, entityDim, schemeId);
        Map<Long, String> varIdNumMap = varIdSet.isEmpty() ? new HashMap<>(16) : getVarIdNumMap(varIdSet);

        // Created on the first attribute-value quote and then reused for the rest of the loop.
        MemberPropCache memberPropCache = null;
        for (Long templateId : templateIdSet) {
            // Every requested template gets an entry, possibly empty, even when it has no quotes
            // or none on the entity dimension.
            Set<Long> entityQuoteIdSet = result.computeIfAbsent(templateId, t -> new HashSet<>(16));
            Map<Long, List<Object[]>> memberQuoteMap= memberTemplateQuoteMap.get(templateId);
            if (memberQuoteMap == null || memberQuoteMap.size() == 0) {
                continue;
            }
            // Only quotes on the entity dimension count; quotes on other dimensions are ignored
            // here.
            List<Object[]> directQuoteMember= memberQuoteMap.get(entityDim.getId());
            if (directQuoteMember == null) {
                continue;
            }
            // The type in each entry is a string, so the enum types are turned into strings once
            // per template to compare with equals.
            String MEMBER = MemberTypeEnum.MEMBER.getType() + "";
            String VARIABLE = MemberTypeEnum.VARIABLE.getType() + "";
            String ATTRIBUTEVALUE = MemberTypeEnum.ATTRIBUTEVALUE.getType() + "";
            for (Object[] idRangeType : directQuoteMember) {
                // Entries that are null or not exactly three elements long are skipped rather than
                // failing the cast.
                if(idRangeType == null || idRangeType.length != 3){
                    continue;
                }
                Long memId = IDUtils.toLong(idRangeType[0]);
                Integer memRange = (Integer) idRangeType[1];
                String memType = (String) idRangeType[2];
                if (MEMBER.equals(memType)) {
                    entityQuoteIdSet.addAll(parseEntityRangeIdSet(modelCacheHelper, entityViewId, memId, memRange));
                } else if (VARIABLE.equals(memType)) {
                    String varNumber = varIdNumMap.get(memId);
                    if (StringUtils.isNotBlank(varNumber)) {
                        String orgFoundByVar = entityVarMap.get(varNumber);
                        if (StringUtils.isNotBlank(orgFoundByVar)) {
                            List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgFoundByVar, memRange);
                            if (members != null && members.size() > 0){
                                members.forEach(e -> entityQuoteIdSet.add(e.getId()));
                            }
                        }
                    }
                } else if (ATTRIBUTEVALUE.equals(memType)) {
                    // Attribute-value quotes add every entity member carrying that property value;
                    // the quoted range is not used in this branch.
                    if (memberPropCache == null) memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                    List<Member> members = memberPropCache.getMembersByPropValues(entityDim.getId(), memId);
                    if (members != null && members.size() > 0){
                        members.forEach(e -> entityQuoteIdSet.add(e.getId()));
                    }
                }
            }
        }
        return result;
    }

    private Map<String, String> getSchemeEntityVarMap(Long modelId, Dimension entityDim, Long schemeId) {
        // Keys are cut to the part before the first "!", so keys that share that prefix collapse
        // into one, with the last one put winning.
        Map<String,String> entityVarMap = Maps.newLinkedHashMap();
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getIndex()+"", modelId, schemeId);
        // No variable values for the scheme gives an empty map, so every variable quote resolves
        // to nothing.
        if (varValues == null) return entityVarMap;

        Map<String, String> entityVarMapWithName = varValues.get(entityDim.getNumber());
        if (entityVarMapWithName != null) {
            for (Map.Entry<String, String> entry : entityVarMapWithName.entrySet()) {
                String key = entry.getKey();
                entityVarMap.put(key.split("!")[0], entry.getValue());
            }
        }

        return entityVarMap;
    }

    /**
     * 获取type类型的引用成员
     */
    private Set<Long> getQuoteMemIdByType(Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap,
                                          MemberTypeEnum memberTypeEnum){
        // Collects the member ids of every quote of the given type across all templates and all
        // dimensions, not only the entity dimension.
        Set<Long> varIds = Sets.newHashSet();
        if(memberTemplateQuoteMap == null || memberTypeEnum == null){
            return varIds;
        }

        String MEMTYPE = memberTypeEnum.getType() + "";
        for (Map.Entry<Long, Map<Long, List<Object[]>>> entry : memberTemplateQuoteMap.entrySet()) {
            Map<Long, List<Object[]>> dimId2MemInfo = entry.getValue();
            for (List<Object[]> memIdRangeTypes : dimId2MemInfo.values()) {
                for (Object[] memIdRangeType : memIdRangeTypes) {
                    if(memIdRangeType == null || memIdRangeType.length != 3){
                        continue;
                    }
                    // The third element is compared with the type as a string; entries with a
                    // different type or shape are skipped.
                    if(MEMTYPE.equals(memIdRangeType[2])){
                        varIds.add(IDUtils.toLong(memIdRangeType[0]));
                    }

                }
            }

        }

        return varIds;
    }

    private Set<Long> getVarIdSet(Map<Long, Map<Long, List<Object[]>>> memberTemplateQuoteMap) {
        return getQuoteMemIdByType(memberTemplateQuoteMap, MemberTypeEnum.VARIABLE);
    }

    private Map<Long, String> getVarIdNumMap(Set<Long> varIds) {
        // Reads id and number of the given variable ids in one query; ids with no row simply have
        // no entry in the result.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_periodvariable",
                "id, number",
                new QFilter[]{new QFilter("id", "in", varIds)});
        Map<Long, String> varIdNumberMap = new LinkedHashMap<>(16);
        if (CollectionUtils.isEmpty(query)) {
            return varIdNumberMap;
        }
        for (DynamicObject value : query) {
            // Null rows are skipped and a repeated id keeps the last number read.
            if (value == null) {
                continue;
            }
            varIdNumberMap.put(value.getLong("id"), value.getString("number"));
        }
        return varIdNumberMap;
    }


    /**
     * 获得组织树根节点
     */
    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper) {
        TreeNode rootNode = new TreeNode();
        // Without a cache helper the node gets the localized default label and an empty id, so it
        // does not point at any member.
        if(modelCacheHelper == null){
            rootNode.setText(ResManager.loadKDString("组织", "ReportPreparationListPlugin_38",
                    "epm-eb-formplugin", new Object[0]));
            rootNode.setId("");
            rootNode.setParentid("");
            return rootNode;
        }
        // The root is the entity member whose number equals the entity dimension number; its name
        // and id become the node's text and id.
        Member rootEntityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Entity.getNumber());
        rootNode.setText(rootEntityMember.getName());
        rootNode.setParentid("");
        rootNode.setId(rootEntityMember.getId() + "");
        return rootNode;
    }


    /**
     * 获得模版树根节点
     */
    public TreeNode getTemplateRootNode(Long modelId) {
        // Starts with the localized default label and an empty id; a missing model id or catalog
        // keeps it that way.
        TreeNode rootNode = new TreeNode();
        rootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3",
                "epm-eb-formplugin", new Object[0]));
        rootNode.setId("");
        rootNode.setParentid("");

        if(IDUtils.isEmptyLong(modelId)){
            return rootNode;
        }

        // Looks only for top-level catalogs of the model, whose parent id is 0.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("parent.id", "=", 0);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog"
                , "id, parent.id, name"
                , filter.toArray());
        if(CollectionUtils.isEmpty(query)){
            return rootNode;
        }

        // Only the first row returned is used, and only its name; the id stays empty.
        DynamicObject dynamicObject = query.get(0);

        rootNode.setText(dynamicObject.getString("name"));
        rootNode.setId("");
        rootNode.setParentid("");

        return rootNode;
    }

    /**
     * 判断节点是否可加
     * 逻辑1：页面上只引用了组织，则按之前的逻辑来，即页面上的组织+调度的组织
     * 逻辑2：下挂的模板引用了组织，则取，当前节点的所有上级组织在模板中是否有，有则加节点。
     */
    public boolean canAddReportProcess(Map<Long, Set<Object>>templateEntityRangeMap, Long templateId, Long entityId,
                                       Set<Long> quoteTemplateIdSetInPageDim,
                                       Map<Long, Set<Long>> entityIdQuoteInTemplate,
                                       IModelCacheHelper modelCacheHelper, Long entityViewId,
                                       Map<String, List<Member>> entityRangeCache) {


        // 模板被调度的组织
        Set<Object> dispatchEntityId = templateEntityRangeMap.get(templateId);
        // A template with no dispatch entries in the scheme never allows a process.
        if(CollectionUtils.isEmpty(dispatchEntityId)){
            return false;
        }

        // 页面组织中的模板是否引用了组织
        boolean entityInPageDimTemplate = CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim) && quoteTemplateIdSetInPageDim.contains(templateId);

        if (!entityInPageDimTemplate) {
            // 模板是否引用了组织
            if(entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0){
                return false;
            }
            Set<Long> entityInTemplate = entityIdQuoteInTemplate.get(templateId);
            if (CollectionUtils.isEmpty(entityInTemplate)) {
                return false;
            }
            // An organization not quoted directly still passes if any member in its RangeEnum.ALL
            // range is quoted by the template.
            if (!entityInTemplate.contains(entityId)) {
                List<Member> memberList = null;
                if(entityRangeCache != null){
                    // This list is cached under entityId + "#50" in the same map that holds the
                    // dispatch range lists, so repeated processes of one organization skip the
                    // lookup.
                    memberList = entityRangeCache.get(entityId + "#50");
                }
                if(memberList == null){
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
                    if(member != null){
                        memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                                member.getNumber(), RangeEnum.ALL.getIndex());
                        if(memberList != null && entityRangeCache != null){
                            entityRangeCache.put(entityId + "#50", memberList);
                        }
                    }
                }

                // If the organization is not in this view the list stays null and this check is
                // passed instead of failing.
                if(memberList != null){
                    boolean flag = false;
                    for (Member rangeMember : memberList) {
                        if(entityInTemplate.contains(rangeMember.getId())){
                            flag = true;
                            break;
                        }
                    }
                    if(!flag){
                        return false;
                    }
                }
            }
        }

        // 组织是否调度
        if (dispatchEntityId.contains(entityId)) {
            return true;
        }

        // 调度的组织id+#+范围
        boolean inDispatchEntityRange = false;
        // The String entries take the form "orgId#range"; each is expanded to its member list and
        // checked for the organization, stopping at the first hit. Example: "1002#r" whose range
        // members include 2000 passes entity 2000.
        for (Object entityRangeObj : dispatchEntityId) {
            List<Member> memberList = null;
            // Entries that are not strings were covered by the contains check above.
            if (!(entityRangeObj instanceof String)) {
                continue;
            }
            String entityRange = entityRangeObj.toString();
            if(entityRangeCache != null){
                memberList = entityRangeCache.get(entityRange);
            }
            // Expanded lists are stored in the cache keyed by the whole entry string, so each
            // entry is resolved once per call of the caller.
            if(memberList == null) {
                String[] split = entityRange.split("#");
                Long orgId = Long.parseLong(split[0]);
                int range = Integer.parseInt(split[1].trim());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgId);
                // A dispatched id missing from this view is skipped, leaving that entry without a
                // match.
                if (member != null) {
                    if(entityRangeCache != null) {
                        memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                                member.getNumber(), range);
                        if (memberList != null) {
                            entityRangeCache.put(entityRange, memberList);
                        }
                    }
                }
            }
            if(memberList!= null){
                for (Member rangeMember : memberList) {
                    if (rangeMember.getId().equals(entityId)) {
                        inDispatchEntityRange = true;
                        break;
                    }
                }
            }
            if (inDispatchEntityRange) {
                break;
            }
        }
        return inDispatchEntityRange;
    }

    private TemplateEntityPermHelper templateEntityPermHelper = null;
    /**
     * Created on first use and kept on this instance, so repeated calls share one helper.
     */
    public TemplateEntityPermHelper getTemplateEntityPermHelper(){
        if(templateEntityPermHelper == null){
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long orgViewId, Long schemeId,
                                                                Long currentEntityId, Set<Long> templateIds){

        // Returned empty when there are no templates or no current organization, before any
        // process or quote query.
        List<ReportProcess> result = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(templateIds)){
            return result;
        }

        if(IDUtils.isEmptyLong(currentEntityId)){
            return result;
        }

        // Loads only the processes of the current organization for the given period, data type,
        // version and templates.
        Set<Long> entityIds = new HashSet<>(4);
        entityIds.add(currentEntityId);
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(modelId,
                periodId, dataTypeId, versionId, entityIds, templateIds);
        // The root entity quote set, the template quote map and the dispatch map are built once
        // here and shared by every check in the loop.
        Set<Long> quoteTemplateIdSetInPageDim =
                getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // 模板引用的组织
        Map<Long, Set<Long>> entityIdQuoteInTemplate =
                entityIdQuoteInTemplate(templateIds, modelCacheHelper, schemeId, orgViewId, modelId);
        Map<Long, Set<Object>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(schemeId);
        // Range lists are cached for this call only, so each organization or dispatch range is
        // expanded once however many processes share it.
        Map<String, List<Member>> entityRangeCache = new HashMap<>(16);
        for(ReportProcess reportProcess : reportProcessList){
            Long entityId = reportProcess.getEntityId();
            Long templateId = reportProcess.getTemplateId();
            boolean canAdd = canAddReportProcess(templateEntityRangeMap,
                    templateId, entityId,
                    quoteTemplateIdSetInPageDim, entityIdQuoteInTemplate, modelCacheHelper, orgViewId, entityRangeCache);
            // A process is kept only when canAddReportProcess allows its template and organization
            // pair; the rest are left out.
            if(canAdd){
                result.add(reportProcess);
            }
        }
        entityRangeCache = null;

        return result;
    }
}
