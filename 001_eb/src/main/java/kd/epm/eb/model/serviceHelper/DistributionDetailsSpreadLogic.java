/*
 * Expands one dimension member into a set of member ids by a numeric range code: the member
 * itself, direct children, all descendants, siblings, or leaf-only or non-leaf-only descendants.
 * chooseMethodByRange picks the case and calls a query helper. Each helper builds a QFilter list,
 * loads the matching rows through BusinessDataServiceHelper.loadFromCache, and the caller keeps
 * only their ids. Under the template distribution detail type, the self-including cases skip the
 * entity dimension's root member. The nested TreeNode class is a string-keyed node with two-way
 * parent and child links.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.DetailTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;

/**
 * 数据分配明细（适用成员明细 + 范围参数）
 */
public class DistributionDetailsSpreadLogic {

    /**
     * Shared by all instances, yet the instance initializer below reassigns it on every
     * construction, using the runtime class of the new object.
     */
    protected static WatchLogger log;

    {
        log=BcmLogFactory.getWatchLogInstance(this.getClass());
    }

    /**
     * Builds descendant filters: model when modelid is given, a long number prefix match when
     * needQueryLongNumber is set, an exclusion for the two named entities, and isleaf equal to
     * leafFlag when it is non-null.
     */
    private List<QFilter> buildQueryAllChildFilter(String entity, Object entityid, Long modelid, Integer leafFlag,
                                                   boolean needQueryLongNumber, boolean needAddDelExchangeRatePlanFilter, boolean includeSelf){
        List<QFilter> filterList = new ArrayList<>();
        if(modelid != null){
            filterList.add(new QFilter("model","=",modelid));
        }

        if(needQueryLongNumber){
            // The pattern is the member's long number, then "!", then a wildcard. For long number
            // A!B it matches A!B!C and deeper rows but not A!B itself, which is why the descendant
            // cases add the member separately.
            Object longNumber = this.getOrgMemLongNumber(entity, entityid);
            filterList.add( new QFilter("longnumber", "like", longNumber + "!" + "%"));
        }

        // Only these two entities get an extra exclusion: member tree rows flagged isexchangerate,
        // or version rows whose isactual is "1", are dropped; other entities pass through
        // unchanged.
        if(needAddDelExchangeRatePlanFilter){
            if("epm_entitymembertree".equals(entity)){
                filterList.add( new QFilter("isexchangerate", "=", false));
            }else if("bcm_eb_versionmember".equals(entity)){
                filterList.add( new QFilter("isactual", "!=", "1"));
            }
        }

        if(leafFlag != null){
            filterList.add( new QFilter("isleaf","=",leafFlag));
        }

        return filterList;
    }

    /**
     * Reads the long number through the cached single-object load and returns null when the load
     * yields no object.
     */
    private Object getOrgMemLongNumber(String entity, Object entityid){
        DynamicObject orgMember = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, "longnumber");
        return orgMember != null? orgMember.get("longnumber") : null;
    }

    /**
     * chooseMethodByRange passes 1 here for leaf-only descendants and 0 for non-leaf-only; the
     * prefix and exclusion filters are always on.
     */
    private List<DynamicObject> queryAllChild(String entity, Long entityid, Long modelid, Integer leafFlag){
        List<QFilter> filters = this.buildQueryAllChildFilter(entity,entityid,modelid,leafFlag, true, true, true);
        return new ArrayList<>( BusinessDataServiceHelper.loadFromCache(entity,"id,number,name, copyfrom", filters.toArray(new QFilter[0])).values() );
    }

    private List<DynamicObject> queryAllChild(String entity, Long entityid, Long modelid){
        List<QFilter> filters = this.buildQueryAllChildFilter(entity, entityid, modelid, null, true, true, true);
        return new ArrayList<>( BusinessDataServiceHelper.loadFromCache(entity,"id,number,name,isleaf,copyfrom,parent,level,dseq", filters.toArray(new QFilter[0]),"dseq").values() );
    }

    private List<QFilter> buildQueryDirectChild(String entity, Collection<?> entityIds, String parent, boolean needAddDelExchangeRatePlanFilter){
        List<QFilter> filterList = new ArrayList<>(16);

        if(parent != null){
            filterList.add(new QFilter(parent,"in",entityIds));
        }

        if(needAddDelExchangeRatePlanFilter){
            if("epm_entitymembertree".equals(entity)){
                filterList.add( new QFilter("isexchangerate", "=", false));
            }else if("bcm_eb_versionmember".equals(entity)){
                filterList.add( new QFilter("isactual", "!=", "1"));
            }
        }

        return filterList;
    }

    /**
     * The parent field must equal this one id, so only direct children match, ordered by dseq and
     * with the exclusion filter applied.
     */
    private List<DynamicObject> queryDirectChild(String entity, Long entityid,  String parent){
        return new ArrayList<>( BusinessDataServiceHelper.loadFromCache(entity,"id, number, name, isleaf, copyfrom", this.buildQueryDirectChild(entity, Collections.singletonList(entityid), parent,true).toArray(new QFilter[0]),"dseq").values() );
    }

    /**
     * A first query collects the parent value of each given member. The returned filters then
     * select rows of the model with one of those parents, skipping the row numbered like the
     * entity dimension. The given member is among the results: member 7 under parent 3 yields
     * every child of 3, 7 included.
     */
    private List<QFilter> buildQueryAllBrothersFilters(String entity, Collection<?> entityIds, Long modelid, String parent){
        QFilter filter = new QFilter("id","in", entityIds);
        Set<Object> parentIds = new HashSet<>();
        DynamicObjectCollection queryAllParentDyn = QueryServiceHelper.query(entity, parent, filter.toArray());
        for(DynamicObject dyn : queryAllParentDyn){
            parentIds.add(dyn.get(parent));
        }

        List<QFilter> filterList = new ArrayList<>();
        filter = new QFilter("model","=",modelid);
        filterList.add(filter);
        filterList.add( new QFilter(parent,"in", parentIds));
        filterList.add( new QFilter("number","!=", SysDimensionEnum.Entity.getNumber()));
        return filterList;
    }
    /**
     * Siblings of one member, the member itself included, ordered by dseq.
     */
    private List<DynamicObject> queryAllBrothers(String entity, Long entityId, Long modelid, String parent){
        return new ArrayList<>( BusinessDataServiceHelper.loadFromCache(entity,"id, number, name, isleaf, copyfrom",
                this.buildQueryAllBrothersFilters(entity, Collections.singletonList(entityId), modelid, parent).toArray(new QFilter[0])
                ,"dseq").values() );
    }

    /**
     * A code with no case, such as 80 or 100, returns an empty set, and the HashSet collapses
     * duplicates. Example: code 30 for member 5 with children 6 and 7 gives {5, 6, 7}, or only {6,
     * 7} when 5 is the entity root under template distribution.
     */
    Set<Long> chooseMethodByRange(String entity, int value, Long entityid, Long modelid, String parent, DetailTypeEnum type){
        Set<Long> templateSet = new HashSet<>();
        switch(value){
            case 10://自身成员
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                break;
            case 20: //直接下级
                for(DynamicObject mem : this.queryDirectChild(entity,entityid,parent)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 30://自身 + 直接下级
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                for(DynamicObject mem : this.queryDirectChild(entity,entityid,parent)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 40://所有下级
                for(DynamicObject mem : this.queryAllChild(entity,entityid,modelid)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 50: //自身 + 所有下级
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                for(DynamicObject mem : this.queryAllChild(entity,entityid,modelid)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 60: //所有同级
                for(DynamicObject mem : this.queryAllBrothers(entity,entityid,modelid,parent)){
                    templateSet.add(mem.getLong("id"));
                }
                // The sibling query includes the member itself, so removing it leaves only the
                // others; code 70 skips this removal.
                templateSet.remove(entityid);
                break;
            case 70: //自身 + 所有同级
                for(DynamicObject mem : this.queryAllBrothers(entity,entityid,modelid,parent)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 90://所有明细子级
                // isleaf 1 keeps only leaf descendants; the member itself is not added, even when
                // it is a leaf.
                for(DynamicObject mem : this.queryAllChild(entity,entityid,modelid,1)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 110: //自身 + 所有非明细子级
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                // isleaf 0 keeps only non-leaf descendants, so leaves below the member are left
                // out.
                for(DynamicObject mem : this.queryAllChild(entity,entityid,modelid,0)){
                    templateSet.add(mem.getLong("id"));
                }
                break;
            default:
                break;
        }
        return templateSet;
    }

    /**
     * Only the template distribution type runs a query. It reports true when the entity member
     * tree has a row with this id whose number is the entity dimension's number. Every other type
     * returns false, so the member is added.
     */
    private boolean isOrgRootMember(Long entityid, DetailTypeEnum type) {
        if(DetailTypeEnum.TEMPLATEDIS == type){
            QFilter filter = new QFilter("id", "=", entityid);
            QFilter filter2 = new QFilter("number", "=", SysDimensionEnum.Entity.getNumber());
            return QueryServiceHelper.exists("epm_entitymembertree", new QFilter[]{filter, filter2});
        }
        return false;
    }

    /**
     * addChild also sets the child's parent, so both link directions stay consistent.
     */
    static class TreeNode {
        private String id;
        private TreeNode parent;
        private List<TreeNode> children;
        private DynamicObject data;

        public TreeNode(String id, DynamicObject data) {
            this.children = new ArrayList<>();
            this.id = id;
            this.data = data;
        }

        public String getId() {
            return this.id;
        }

        public TreeNode getParent() {
            return this.parent;
        }

        public void setParent(TreeNode parent) {
            this.parent = parent;
        }

        public List<TreeNode> getChildren() {
            return this.children;
        }

        public void addChild(TreeNode child) {
            this.children.add(child);
            child.setParent(this);
        }

        public DynamicObject getData() {
            return this.data;
        }
    }
}
