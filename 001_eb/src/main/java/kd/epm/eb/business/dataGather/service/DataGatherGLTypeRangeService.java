/*
 * Builds the range of members that a general-ledger source type can return, keyed by the string
 * from DataGatherGLTypeRangeUtils.getGLTypeKey. A bd_asstacttype id is resolved per assistant
 * accounting type row. Each row is read according to its value type: base data, an assistant data
 * group, or a custom single number. Any other form id is read as base data. Every query ends in a
 * DataSet that DataGatherGLTypeRangeUtils.getAssValuesFromMap turns into DataGatherGLMember lists.
 * The resulting DataGatherGLTypeRange objects carry the members plus the type's form id, id,
 * number and name.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherGLMember;
import kd.epm.eb.business.dataGather.entity.DataGatherGLTypeRange;

/**
 * gl返回值类型
 *
 */
public class DataGatherGLTypeRangeService {

    /**
     * Initial capacity for the maps and lists created here.
     */
    private static final Integer initSize = 16;


    /**
     * Holder class: the JVM creates the single instance when getInstance first touches InnerClass,
     * so no locking is needed.
     */
    private static class InnerClass {
        private static DataGatherGLTypeRangeService instance = new DataGatherGLTypeRangeService();
    }

    public static DataGatherGLTypeRangeService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherGLTypeRangeService() {
    }

    /**
     * Public entry used by DataGatherGLTypeRangeUtils.getGLTypeRange; the result may be null when
     * no bd_asstacttype row matches.
     */
    public Map<String,DataGatherGLTypeRange> getDataGatherGLTypeRange(String formId, Long fid){
        return queryGLRangeTypeByIds(formId, fid);
    }

    /**
     * 根据对应的类型id查询其包含的成员（科目以外的）
     *
     * @return Map<String,DataGatherGLTypeRange>
     */
    private Map<String,DataGatherGLTypeRange> queryGLRangeTypeByIds(String formId, Long fid) {
        // Assistant accounting types need per-row handling; every other form id is queried
        // directly as base data.
        if("bd_asstacttype".equalsIgnoreCase(formId)){
            return queryAssValuesByAss(formId, fid);
        }
        return queryAssValuesByBase(formId,fid);
    }


    /**
     * 取基础资料
     *
     * @return Map<String,DataGatherGLTypeRange>
     */
    private Map<String,DataGatherGLTypeRange> queryAssValuesByBase(String formId, Long fid){
        // A null fid passes no id list, so the query returns every row of the form instead of one
        // record.
        DataSet assValuesBase = queryAssValueInfoByBase(formId, fid == null ? null : Collections.singletonList(fid));
        Map<String,DataGatherGLTypeRange> objs = new HashMap<>(initSize);

        DataGatherGLTypeRange obj = new DataGatherGLTypeRange();

        obj.setSubMembers(DataGatherGLTypeRangeUtils.getInstance().getAssValuesFromMap(assValuesBase));
        obj.setTypeFormId(DataGatherGLTypeRangeUtils.getInstance().getAccountFormId(formId));
        // A missing fid is stored as 0, so the map key is built from 0 rather than from null.
        obj.setTypeId(fid==null?0L:fid);

        // The map always holds exactly one entry here, under the key derived from the normalized
        // form id and the type id.
        String glTypeKey = DataGatherGLTypeRangeUtils.getInstance().getGLTypeKey(obj);
        objs.put(glTypeKey,obj);
        return objs;
    }

    /**
     * 根据基础资料生成科目辅助核算的范围
     *
     * @param formId 会计科目的formid
     * @param fid    会计科目的字段id
     * @return Map<String, DataGatherGLTypeRange>
     */
    private Map<String,DataGatherGLTypeRange> queryAssValuesByAss(String formId, Long fid) {
        //step1.查询辅助核算
        DynamicObject[] assTypeDataDys = getAssTypeAndSourceInfo(fid);
        // Returns null instead of an empty map; getGLTypeRange checks for both null and size zero.
        if(assTypeDataDys == null || assTypeDataDys.length == 0){
            return null;
        }
        Map<String,DataGatherGLTypeRange> objs = new HashMap<>(initSize);
        for (DynamicObject assTypeDataDy : assTypeDataDys) {
            DataGatherGLTypeRange obj = new DataGatherGLTypeRange();
            // queryAssValuesByAssSingle also writes the flex field, value type, number and name
            // onto obj; the form id and type id are set after it, so those two come from the
            // arguments.
            obj.setSubMembers(queryAssValuesByAssSingle(assTypeDataDy,obj));
            obj.setTypeFormId(DataGatherGLTypeRangeUtils.getInstance().getAccountFormId(formId));
            obj.setTypeId(fid==null?0L:fid);
            String glTypeKey = DataGatherGLTypeRangeUtils.getInstance().getGLTypeKey(obj);
            objs.put(glTypeKey,obj);
        }
        return objs;
    }

    /**
     * 设置辅助核算组对象
     * @param obj DataGatherGLTypeRange
     * @param groupDy DynamicObject
     */
    private void setAssGroupObj(DataGatherGLTypeRange obj,DynamicObject groupDy){
        // Copies the assistant data group's identity onto the range object; called only from
        // queryAssValueInfoByAss once the group has been found.
        obj.setParentId(groupDy.getLong("parent.id"));
        obj.setTypeId(groupDy.getLong("id"));
        obj.setTypeNumber(groupDy.getString("number"));
        obj.setTypeName(groupDy.getString("name"));

    }

    /**
     * 单条辅助核算来源
     *
     * @param obj           成员范围的返回对象
     * @param assTypeDataDy 辅助核算的dy对象
     * @return 成员集合
     */
    private List<DataGatherGLMember> queryAssValuesByAssSingle(DynamicObject assTypeDataDy,DataGatherGLTypeRange obj){
        if(assTypeDataDy == null){
            return null;
        }

        // These fields are written onto obj before the members are loaded, so they are set even
        // when the value type matches no case.
        obj.setFlexField(assTypeDataDy.getString("flexfield"));
        obj.setValueType(assTypeDataDy.getInt("valuetype"));
        obj.setTypeNumber(assTypeDataDy.getString("valuesource.number"));
        obj.setTypeName(assTypeDataDy.getString("valuesource.name"));

        List<DataGatherGLMember> members = new ArrayList<>(initSize);
        // Branches on the value type read as a string: "1" loads base data, "2" loads the
        // assistant data group's details, "3" creates one member that holds only the row's number,
        // and any other value leaves the list empty.
        switch (assTypeDataDy.getString("valuetype")){
            case "1"://基础资料
                // The value source's number is used as the form id to query, with no id filter, so
                // all rows of that base data form are loaded.
                DataSet assValuesBase = queryAssValueInfoByBase(assTypeDataDy.getString("valuesource.number"),null);
                // Can become null when the query returns no DataSet, for example gl_org with no
                // accounting organizations.
                members = DataGatherGLTypeRangeUtils.getInstance().getAssValuesFromMap(assValuesBase);
                break;
            case "2"://辅助资料
                DataSet assValuesAss = queryAssValueInfoByAss(assTypeDataDy,obj);
                members = DataGatherGLTypeRangeUtils.getInstance().getAssValuesFromMap(assValuesAss);
                break;
            case "3"://自定义

                DataGatherGLMember glMember = new DataGatherGLMember();
                glMember.setNumber(assTypeDataDy.getString("number"));
                members.add(glMember);
                break;
            default:
                break;
        }
        return members;
    }

    /**
     * 查询辅助核算类型表信息(不区分租户)
     *
     * @param fid 辅助核算的id
     * @return DynamicObject[]
     */
    private DynamicObject[] getAssTypeAndSourceInfo(Long fid){
        // assistanttype is included because queryAssValueInfoByAss reads assistanttype.id from the
        // loaded rows.
        String selectFields = "number,valuetype,flexfield,valuesource,assistanttype ";
        // The always-true "1 = 1" condition gives a base filter that later conditions can be
        // and-ed onto; with a null fid, every bd_asstacttype row is loaded.
        QFilter qFilter = new QFilter("1","=",1);
        if(fid != null){
            qFilter = qFilter.and(new QFilter("id","=",fid));
        }
        return BusinessDataServiceHelper.load("bd_asstacttype", selectFields, qFilter.toArray());
    }

    /**
     * Builds the field list from the entity's own properties, so only columns that exist are
     * requested. For example, an entity with parent and isleaf but no level yields "
     * id,number,name ,parent,isleaf ". gl_org returns an empty string because
     * queryAssValueInfoByBase diverts it before the fields are used.
     */
    private String getSelectFields(String formId){
        if (formId.equalsIgnoreCase("gl_org")){
            return "";
        }
        DynamicObjectType objType = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        DataEntityPropertyCollection propertys = objType.getProperties();

        StringBuilder builder = new StringBuilder();
        builder.append(" id,number,name ");

        if (propertys.containsKey("parent")) {
            builder.append(",parent");
        }
        if (propertys.containsKey("level")) {
            builder.append(",level");
        }
        if (propertys.containsKey("longnumber")) {
            builder.append(",longnumber");
        }
        if (propertys.containsKey("isleaf")) {
            builder.append(",isleaf ");
        }
        return builder.toString();
    }

    /**
     * 查询基础资料类型信息(不区分租户)
     *
     * @return DataSet
     */
    private DataSet queryAssValueInfoByBase(String formId, Collection<Long> fids){
        // The fields are computed from the form id as passed in, before it is remapped below; the
        // two org branches replace them with their own aliased list.
        String selectFields = getSelectFields(formId);
        String filterField ="id";
        QFilter qFilter = new QFilter("1","=",1);

        // gl_org gathers the ids of accounting organizations and re-enters this method as bos_org.
        if (formId.equalsIgnoreCase("gl_org")){
            return queryValueInfoByGlOrg("bos_org");
        }

        // Account tables are read through their accounts: bd_accountview rows whose accounttable
        // is in the given ids.
        if(formId.equalsIgnoreCase("bd_accounttable")){
            formId = "bd_accountview";
            filterField = "accounttable";
        }
        // Organizations are read from the structure entity so that parent, level and long number
        // come from one view. org.id, org.number and org.name are aliased to id, number and name
        // so that getAssValuesFromMap can read every source alike.
        if("bos_org".equals(formId)){
            formId = "bos_org_structure";
            filterField = "org";
            selectFields = "org.id as id,org.number as number,org.name as name,parent,level,longnumber ,isleaf";
            qFilter = qFilter.and(new QFilter("view.number","=", "15"));
        }
        if("bos_adminorg".equals(formId)){
            formId = "bos_adminorg_structure";
            filterField = "org";
            selectFields = "org.id as id,org.number as number,org.name as name,parent,level,longnumber ,isleaf ";
            qFilter = qFilter.and(new QFilter("view.number","=","01"));
        }

        // A null id collection adds no filter, so every row of the (possibly remapped) form is
        // returned.
        if(fids != null){
            qFilter = qFilter.and(new QFilter(filterField ,"in",fids));
        }
        return QueryServiceHelper.queryDataSet("queryAssValueInfoByBase", formId,
                selectFields, qFilter.toArray(), null);
    }

    private  DataSet queryValueInfoByGlOrg(String formId){

        // loadFromCache returns a map of loaded objects; only their ids are needed, and null
        // entries are skipped below.
        String selectFields = "id";
        QFilter qFilter = new QFilter("fisaccounting","=","1");

        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(formId,selectFields,qFilter.toArray());
        if(orgs == null || orgs.size() == 0){
            return null;
        }
        Collection<Long> fids = new ArrayList<>(orgs.size());
        for (Map.Entry<Object, DynamicObject> entry : orgs.entrySet()) {
            DynamicObject org = entry.getValue();
            if (org == null) continue;
            fids.add(org.getLong("id"));
        }
        // Re-enters with "bos_org", so the ids filter bos_org_structure on its org field.
        return queryAssValueInfoByBase(formId,fids);
    }

    /**
     * 辅助核算类型来源为辅助核算的情况(不区分租户)
     *
     * @param assTypeDataRow 辅助核算类型行
     * @param obj 成员范围的返回对象
     * @return DataSet
     */
    private DataSet queryAssValueInfoByAss(DynamicObject assTypeDataRow,DataGatherGLTypeRange obj){
        // Without an assistant data group reference there is nothing to query, and the caller gets
        // a null member list.
        if(assTypeDataRow.getString("assistanttype") == null){
            return null;
        }
        //第一步 查询出辅助资料组信息
        String selectFields = "id,number,name,parent ";
        QFilter qFilter = new QFilter("id","=",assTypeDataRow.getLong("assistanttype.id"));

        DynamicObject groupDy = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdatagroup",
                selectFields, qFilter.toArray());
        if(groupDy == null){
            return null;
        }
        // The group's id, number, name and parent are written onto obj before its detail rows are
        // queried.
        setAssGroupObj(obj,groupDy);

        // Extends the group's field list with isleaf and level, so getAssValuesFromMap fills those
        // fields for detail rows. longnumber is not selected, so these members get no long number.
        selectFields = StringUtils.join(new String[]{selectFields," ,isleaf,level"});
        // Loads every detail row belonging to the group.
        qFilter = new QFilter("group.id","=",groupDy.getLong("id"));
        return QueryServiceHelper.queryDataSet("queryAssValueInfoByBase","bos_assistantdata_detail",
                selectFields, qFilter.toArray(), null);
    }

}
