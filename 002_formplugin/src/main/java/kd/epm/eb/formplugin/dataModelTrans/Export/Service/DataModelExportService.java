/*
 * Gathers, for exporting a planning model's setup, the dimension members and related objects that
 * business records refer to, and builds the tree of exportable items. Rows are read by model id
 * and number with select strings from getSelectFields. getDimMap (delegating to
 * DMSpecialFieldExport) and fieldsHandler turn a row into a map from dimension or form key to
 * member numbers, and convert2NameMap swaps numbers for display names through the model cache.
 * sumMap is the shared merge step, so results from templates, rule formulas and task rows add up
 * in one caller-owned map. Tree building starts at getCurrentNodeChildren and recurses through
 * dimensions, dimension views and member hierarchies.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.DMSpecialFieldExport;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelMetaDataFields;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

import org.apache.commons.lang.StringUtils;

public class DataModelExportService {

    private static final  String CON_VAR_VARKEY = "variable";
    private static final String MAP_FEILD_VAR="variableid";
    private static final int COLLECTION_SIZE = 16;
    private static final String [] ENTITY_NAME_LIST = {"eb_templateentity","eb_examine","eb_bizruleset","eb_offsetrule","eb_task","eb_currencyconvertschem"};

    /**
     * Forms with no name property; tree queries for them select only id and number, and
     * newChildTreeNode then gives their nodes an empty text.
     */
    private static final Set<String> hasNoNameForms = Sets.newHashSet("eb_applytemplate_config");
    /**
     * A tree node whose enum number matches this, ignoring case, gets no children.
     */
    private final static String ANALYSIS_CANVAS = "analysiscanvas";

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single instance, the
     * first time getInstance reaches it.
     */
    private static class DataModelExportServiceHandler{
        private static DataModelExportService dataModelExportService = new DataModelExportService();
        private static DataModelExportService getDataModelExportService() {
            return dataModelExportService;
        }
    }

    public static DataModelExportService getInstance(){
        return DataModelExportService.DataModelExportServiceHandler.getDataModelExportService();
    }

    private DataModelExportService(){

    }



    /**
     * Builds the comma-separated select list for a query on entityName: always id, name and
     * number, then per-form extras, then each base field with its ".number" and ".name" subfields.
     * Example for "eb_bizruleset" with fields [dataset, account]:
     * "id,name,number,usescope,status,datasetid,datasetid.number,datasetid.name,account,account.number,account.name".
     * The result must hold every property that fieldsHandler later reads with the same field
     * names, or reading the row fails.
     */
    public  String getSelectFields(String entityName, List<String> fields){
        String defaultFields = "id,name,number";
        StringBuilder sb = new StringBuilder(defaultFields);
        // The switch is case-sensitive and has no default, so eb_offsetrule and any other form get
        // only the three default fields here.
        switch (entityName){
            case "eb_templateentity":{
                sb.append(",data,templatetype");
                break;
            }
            case "eb_examine":{
                sb.append(",formula,isconntemp,ebtemplates");
                break;
            }
            case "eb_bizruleset":{
                sb.append(",usescope,status");
                break;
            }

            case "eb_task":{
                // The entry fields make the query return one row per task entry, which is why
                // getDimNameMap reads eb_task with a multi-row query.
                sb.append(",description, begintime, time, deadline, entryentity.templateid, entryentity.templatetype, entryentity.seq");
                break;
            }
            case "eb_currencyconvertschem":{
                sb.append(",entityrang_tag");
                break;
            }
        }

        if(fields != null && fields.size() > 0){
            for(String field : fields){
                if(StringUtils.equalsIgnoreCase(entityName,"eb_examine")){
                    // For eb_examine, a field ending in "entity" is read from createorg, and one
                    // ending in "group" from group, whose short code sits in ".code" instead of
                    // ".number".
                    if(StringUtils.endsWithIgnoreCase(field, "entity")){
                        field = "createorg";
                    }

                    if(StringUtils.endsWithIgnoreCase(field, "group")){
                        field = "group";
                        sb.append(',').append(field);
                        sb.append(',').append(field).append(".code");
                        sb.append(',').append(field).append(".name");
                        continue;
                    }
                }

                if(StringUtils.endsWithIgnoreCase(entityName,"eb_bizruleset")
                        && StringUtils.endsWithIgnoreCase(field,"dataset")){
                    field = "datasetid";
                }

                // Task fields ending in "task" are left out of the select list, and fieldsHandler
                // skips a field equal to "task".
                if(StringUtils.endsWithIgnoreCase(entityName,"eb_task")
                        && StringUtils.endsWithIgnoreCase(field,"task")){
                    continue;
                }
                // A currency field stands for two properties, the raw currency and the rate
                // currency, each selected with its number and name.
                if(StringUtils.endsWithIgnoreCase(entityName,"eb_currencyconvertschem")
                        && StringUtils.endsWithIgnoreCase(field,"currency")){
                    List<String> stringList = Arrays.asList("currencyraw","currencyrate");
                    for(String str :stringList){
                        sb.append(',').append(str);
                        sb.append(',').append(str).append(".number");
                        sb.append(',').append(str).append(".name");
                    }
                    continue;
                }
                sb.append(',').append(field);
                sb.append(',').append(field).append(".number");
                sb.append(',').append(field).append(".name");
            }
        }

        return sb.toString();
    }


    /**
     * Parses a rule's fixed-dimension JSON and groups member numbers by dimension number, e.g.
     * entries (Account, A1), (Account, A2), (Entity, E1) give {Account=[A1, A2], Entity=[E1]}.
     * Duplicate numbers collapse in the set.
     */
    public  Map<String, Set<String>> getDimScopeFromFix(String json, Long modelId) {
        Map<String, Set<String>> returnMap = new HashMap<>(COLLECTION_SIZE);
        DynamicInfoCollection dynamicInfo = RuleManageJsonUtil.getDyInfoCollection(json);
        for(DynamicInfoCollection.InfoObject memb : dynamicInfo.getValues()) {
            String dimN = (String) memb.getValueByPropName("dimNum");
            String membN = (String) memb.getValueByPropName("number");
            if(returnMap.get(dimN)!=null){
                returnMap.get(dimN).add(membN);
            }else{
                Set<String> subSet = new HashSet<>();
                subSet.add(membN);
                returnMap.put(dimN, subSet);
            }
        }

        return returnMap;
    }


    /**
     * Returns the base-data field names registered for the form, or an empty list when the form
     * has no DataModelTransEnum entry or no base fields; the list is new and may be changed by the
     * caller.
     */
    public  List<String> getbaseFields(String entityName){
        List<String> fields = new ArrayList<>(COLLECTION_SIZE);
        DataModelTransEnum dataModelEnumEntity = DataModelTransEnum.getEnumByFormID(entityName);
        if(null == dataModelEnumEntity){
            return fields;
        }
        Map<String,String> baseFieldMap = DataModelMetaDataFields.getInstance().getBaseFieldByFormID(entityName,null);
        if(baseFieldMap != null && baseFieldMap.size() > 0){
            fields.addAll(baseFieldMap.keySet());
        }
        return fields;
    }

    /**
     * Turns dimension-to-member maps into dimension-to-number sets. Returns null, not an empty
     * map, for null or empty input, which getExamineRelationTemplate checks for. A member with a
     * null number is stored as the string "null".
     */
    private Map<String, Set<String>> member2Map(Map<String,Collection<Member>> dimMaps){
        if(dimMaps == null || dimMaps.size() == 0){
            return null;
        }
        Map<String, Set<String>> returnMap = new HashMap<>(dimMaps.size());
        for(Map.Entry<String,Collection<Member>> entry : dimMaps.entrySet() ){
            Collection<Member> dimCols = entry.getValue();
            Set<String> dimSet = new HashSet<>(dimCols.size());
            dimCols.forEach(v-> dimSet.add(String.valueOf(v.getNumber())));
            returnMap.put(entry.getKey(),dimSet);
        }
        return returnMap;
    }


    /**
     * Parses the template JSON, collects the members it quotes within their scope, and returns a
     * one-entry map from tempId to those numbers by dimension; the inner value is null when the
     * template quotes none.
     */
    public  Map<Long,Map<String, Set<String>>> getTemplateDimMap(Long tempId,String tempType,String tempData,Long modelId) {
        Map<Long,Map<String, Set<String>>> tempDimMap = new HashMap<>(COLLECTION_SIZE);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(tempData);
        Map<String,Collection<Member>> dimMaps = templateModel.retrieveQuoteMembersWithScope();
        tempDimMap.put(tempId,member2Map(dimMaps));
        return tempDimMap;
    }

    /**
     * Adds one row's base-field values to dimMap, reading each value as field+key, where key is
     * ".name" or ".number". Most fields add one value, merged into an existing key that matches
     * ignoring case, or stored under a new key. Special cases mirror getSelectFields: for
     * eb_examine, entity is read from createorg, and examinecategory is stored under "group", read
     * from "group.code" when key is ".number" because group has no number subfield; bizruleset
     * dataset values come from datasetid; currency stores both raw and rate currencies under the
     * system Currency dimension. These special keys replace any set already held.
     */
    private void fieldsHandler(Map<String, Set<String>> dimMap,List<String> fields,String entityName,DynamicObject obj,String key){
        for(String field : fields){
            if(StringUtils.isBlank(field)){
                continue;
            }
            Set<String> set = new HashSet<>(COLLECTION_SIZE);
            if(StringUtils.equalsIgnoreCase(entityName,"eb_examine")){
                if(StringUtils.equalsIgnoreCase(field, "entity")){
                    field = "createorg";
                }
                if(StringUtils.equalsIgnoreCase(field, "examinecategory")){
                    field = "group";
                    // Examine category example: key ".number" reads "group.code" and key ".name"
                    // reads "group.name"; both land under map key "group".
                    if(key.equalsIgnoreCase(".number")){
                        set.add(obj.getString(field+".code"));
                    }else {
                        set.add(obj.getString(field+key));
                    }
                    dimMap.put(field,set);
                    continue;
                }
            }
            if(StringUtils.equalsIgnoreCase(entityName,"eb_bizruleset")
                    && StringUtils.equalsIgnoreCase(field,"dataset")){
                set.add(obj.getString("datasetid"+key));
                dimMap.put(field,set);
                continue;
            }
            if(StringUtils.equalsIgnoreCase(entityName,"eb_task")
                    && StringUtils.equalsIgnoreCase(field,"task")){
                continue;
            }
            if(StringUtils.equalsIgnoreCase(entityName,"eb_currencyconvertschem")
                    && StringUtils.equalsIgnoreCase(field,"currency")){
                List<String> stringList = Arrays.asList("currencyraw","currencyrate");
                for(String str :stringList){
                    set.add(obj.getString(str+key));
                }
                dimMap.put(SysDimensionEnum.Currency.getNumber(),set);
                continue;
            }
            // A field already in the map, even in other letter case, gets the value added to the
            // existing set instead of a new set replacing it.
            if(containsKey(dimMap,field,obj,key)){
                continue;
            }
            set.add(obj.getString(field+key));
            dimMap.put(field,set);
        }
    }
    /**
     * Returns, for the record of this number in entityName, the member names it refers to by
     * dimension or field: the special-field map from getDimMap converted to names, plus the
     * base-field names from fieldsHandler. The result is null when no record matches. FBASEDATAID
     * is removed from the fields first, so it is neither selected nor read.
     */
    public  Map<String, Set<String>> getDimNameMap(Long modelId,String number,String entityName){
        Map<String, Set<String>> convert2NameMap = null;
        List<String> fields = getbaseFields(entityName);
        removeBaseField(fields);
        // A task comes back as one row per entry line, so every row is read and its name map
        // folded into the first one with sumMap.
        if(StringUtils.equalsIgnoreCase(entityName,"eb_task")){
            DynamicObjectCollection tasks = query(modelId,Sets.newHashSet(number),entityName,fields);
            for(DynamicObject task : tasks){
                Map<String, Set<String>> dimMap = getDimMap(modelId,number,entityName,task);
                if(null == convert2NameMap){
                    convert2NameMap = convert2NameMap(dimMap,modelId);
                }else {
                    sumMap(convert2NameMap,convert2NameMap(dimMap,modelId));
                }
                fieldsHandler(convert2NameMap,fields,entityName,task,".name");
            }
        }else {
            DynamicObject obj = queryOne(modelId,number,entityName,fields);
            if(null==obj){
                return convert2NameMap;
            }
            Map<String, Set<String>> dimMap = getDimMap(modelId,number,entityName,obj);
            // When the special-field map is empty, convert2NameMap returns that same map, so
            // fieldsHandler then adds into it.
            convert2NameMap = convert2NameMap(dimMap,modelId);

            fieldsHandler(convert2NameMap,fields,entityName,obj,".name");
        }


        return convert2NameMap;
    }

    /**
     * Reads at most one row of the form, selected by model id and number, with the select list
     * from getSelectFields.
     */
    private DynamicObject queryOne(Long modelId, String number, String entityName, List<String> fields){
        String selectField = getSelectFields(entityName,fields);
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf1= new QFilter("number", "=", number);
        return QueryServiceHelper.queryOne(entityName, selectField, new QFilter[]{qf, qf1});

    }

    private Map<String, Set<String>> getDimMap(Long modelId,String number,String entityName,DynamicObject obj){
        return DMSpecialFieldExport.getInstance().getSpeicalFieldString_Export(modelId,number,entityName,obj);
    }




    /**
     * Adds to dimMap the numbers of the templates linked to an examine rule, under the
     * template-entity key, and then, for each such template in the model with non-empty data, the
     * members that template quotes, merged through sumMap. Nothing beyond the template numbers is
     * added when the rule links no template.
     */
    public void getExamineRelationTemplate(Map<String, Set<String>> dimMap,Long examineId,Long modelId){

        QFilter qf1 = new QFilter("id", "=",examineId);
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_examine", "id, name, number, ebtemplates", new QFilter[]{qf1});
        if (load != null) {
            Set<Long> tempidSet = new HashSet<>(COLLECTION_SIZE);
            Set<String> tempNumSet = new HashSet<>(COLLECTION_SIZE);
            for (DynamicObject object : load) {
                DynamicObjectCollection ebtemplates = object.getDynamicObjectCollection("ebtemplates");
                if(ebtemplates != null){
                    for(DynamicObject temp :ebtemplates){
                        // An entry whose base-data reference is null is skipped, so deleted or
                        // empty template links add no id or number.
                        if(temp.get("FBasedataId") != null) {
                            tempidSet.add(temp.getLong("FBasedataId.id"));
                            tempNumSet.add(temp.getString("FBasedataId.number"));
                        }
                    }
                }
                // The template number set is put for every loaded rule object, replacing any set
                // already under that key.
                dimMap.put(DataModelTransEnum.templateentity.getNumber(), tempNumSet);
            }
            if(null == tempidSet || tempidSet.size() == 0){
                return;
            }
            QFilter qf = new QFilter("model", "=", modelId);
            QFilter qf2 = new QFilter("id", "in", tempidSet);
            DynamicObjectCollection list = QueryServiceHelper.query("eb_templateentity", "id,name,number,data,templatetype", new QFilter[]{qf,qf2});
            for(DynamicObject object :list){
                String tempData = object.getString("data");
                if(StringUtils.isEmpty(tempData)){
                    continue;
                }
                Long tempId =  object.getLong("id");
                String tempType = object.getString("templatetype");
                Map<Long,Map<String, Set<String>>> tempDimMap = getTemplateDimMap(tempId,tempType,tempData,modelId);
                // getTemplateDimMap can give a null inner map when a template has no members, and
                // such a template is then skipped.
                if(tempDimMap.get(tempId) != null){
                    sumMap(dimMap,tempDimMap.get(tempId));
                }
            }

        }
    }
    /**
     * Adds to dimMap the fixed-dimension members of every account row of the rule whose isleft
     * flag is "0" or "1"; the variable-dimension JSON is selected but not read here. Leaves dimMap
     * unchanged when the rule has no such rows.
     */
    public void  getFormulaAcc(Map<String, Set<String>> dimMap,Long ruleId,Long modelId){
        QFilter accqf = new QFilter("ruleid", "=", ruleId);
        QFilter accqf1 = new QFilter("isleft", "in", Arrays.asList("0","1"));
        String selectFields = "ruleid,account,isleft,memberkey,dimenstionjsonfix,dimenstionjsonvar";
        DynamicObjectCollection list = QueryServiceHelper.query("eb_bizrulesetacc", selectFields, new QFilter[]{accqf, accqf1});
        if(null == list || list.size() == 0){
            return;
        }
        for(DynamicObject object : list){
            String fixJson = object.getString("dimenstionjsonfix");

            Map<String, Set<String>> fixMap = getDimScopeFromFix(fixJson,modelId);
            sumMap(dimMap,fixMap);
        }

    }

    /**
     * Returns a one-entry map from the Entity key to the numbers of the model's organization tree
     * members, leaving out the member numbered RatePreset and every leaf at level 2; a level-2
     * node with children is kept.
     */
    public Map<String, Set<String>> getBizOrg(Long modelId){
        Map<String, Set<String>> dimMap = new HashMap<>(COLLECTION_SIZE);
        Set<String> orgNumberSet = new HashSet<>(COLLECTION_SIZE);
        String selectFields = "id,number,name,parent,mergernode,dseq,isleaf,level";
        QFilter fmodelid = new QFilter("model", "=", modelId);
        QFilter filter = new QFilter("number", "!=", "RatePreset");
        QFilter[] filters = {fmodelid, filter};
        DynamicObjectCollection entitys = QueryServiceHelper.query("epm_entitymembertree", selectFields, filters);
        for(DynamicObject entity : entitys){
            if(entity.getBoolean("isleaf") && entity.getInt("level") == 2){
                continue;
            }
            orgNumberSet.add(entity.getString("number"));
        }
        dimMap.put(DataModelTransEnum.Entity.getNumber(),orgNumberSet);
        return dimMap;
    }



    /**
     * Maps each dimension's member numbers to member names through the model cache. When a number
     * is not a member of that dimension, each number of the same entry is tried as a key of
     * dimMap, and a set found there replaces the entry's name set. Returns the input map itself
     * when it is empty, otherwise a new map.
     */
    private Map<String, Set<String>> convert2NameMap(Map<String, Set<String>> dimMap,Long modelId){
        if(dimMap.size() == 0){
            return dimMap;
        }
        Map<String, Set<String>> nameMap = new HashMap<>(COLLECTION_SIZE);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for(Map.Entry<String, Set<String>> entry : dimMap.entrySet()){
            Set<String> nameSet = nameMap.get(entry.getKey());
            if(null == nameSet){
                nameSet = new HashSet<>(COLLECTION_SIZE);
                nameMap.put(entry.getKey(),nameSet);
            }
            for(String memNumber : entry.getValue()){
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(entry.getKey(),memNumber);
                if(null == member){
                    //维度成员
                    Set<String> numberSet = entry.getValue();
                    for(String number : numberSet){
                        if(dimMap.get(number) != null){
                            nameMap.put(entry.getKey(),dimMap.get(number));
                        }
                    }
                    continue;
                }
                nameSet.add(member.getName());
            }
        }
        return nameMap;
    }

    /**
     * Finds a map key equal to field ignoring case and, if found, adds the row value field+key to
     * that key's set; returns whether a key matched, so the caller adds a new key only when none
     * did.
     */
    private boolean containsKey(Map<String, Set<String>> dimMap,String field,DynamicObject obj,String key ){
        for(Map.Entry<String, Set<String>> entry : dimMap.entrySet()){
            if(StringUtils.equalsIgnoreCase(entry.getKey(),field)){
                entry.getValue().add(obj.getString(field+key));
                return true;
            }
        }
        return false;
    }



    /**
     * Fills a tree node's children from the form its long number stands for, as an enum number or
     * the number of one of the model's user-defined dimensions; any other node is left alone.
     * Forms the enum lists as level-2 main tables (dimension-like forms) get a member hierarchy
     * under each root; other forms get one flat child per row. Dimension children are expanded by
     * calling this again, which relies on each dimension node's long number being its dimension
     * number, and dimension views get their view members through getDimessionViewTreeNode.
     */
    public  void getCurrentNodeChildren(TreeNode node,Long modelId){
        DataModelTransEnum dataModel = DataModelTransEnum.getEnumByNumber(node.getLongNumber());
        if(null == dataModel){
            Map<String,String> userDefineNumberMap = getUserDefineNumberMap(modelId);
            if(!userDefineNumberMap.containsKey(node.getLongNumber())){
                return;
            }
            dataModel = DataModelTransEnum.userdefine;
        }
        if(ANALYSIS_CANVAS.equalsIgnoreCase(dataModel.getNumber())){
            return;
        }
        List<String> formIds = DataModelTransEnum.getMainTableFormIDByLevel(2,OutputTypeEnum.DEFAULT.getCode());
        StringBuilder fields = new StringBuilder("id,number");
        if(!hasNoNameForms.contains(dataModel.getFormID())){
            fields.append(",name");
        }
        if(formIds.contains(dataModel.getFormID())){
            // Hierarchy forms also need isleaf, parent and dimension to place rows under the right
            // dimension and parent node.
            fields.append(",isleaf,parent,dimension");
        }



        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection list = QueryServiceHelper.query(dataModel.getFormID(), fields.toString(), new QFilter[]{qf});
        if(null == list || list.size() == 0){
            return;
        }
        if(formIds.contains(dataModel.getFormID())){
            // The root step sets the node's children to the root members; each root is then
            // expanded from the same row list.
            getDimessionMemberRootNode(list,node,dataModel.getFormID());
            if(node.getChildren() != null){
                for(TreeNode treeNode : node.getChildren()) {
                    getDimessionMemberChildren(list,treeNode);
                }
            }
        }else {
            List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
            for(DynamicObject obj:list){
                TreeNode childNode = newChildTreeNode(obj,node);
                // Each flat child gets the form id as its type, replacing the parent type copied
                // in newChildTreeNode.
                childNode.setType(dataModel.getFormID());
                treeNodes.add(childNode);
            }
            if(treeNodes.isEmpty()){
                return;
            }
            node.setChildren(treeNodes);
            if(StringUtils.equalsIgnoreCase(dataModel.getFormID(),"epm_dimension")){
                treeNodes.forEach( childNode -> getCurrentNodeChildren(childNode,modelId));
            }else if(StringUtils.equalsIgnoreCase(dataModel.getFormID(),"eb_dimensionview")){
               getDimessionViewTreeNode(node,modelId);
            }
        }
    }

    /**
     * Builds the member hierarchy of each dimension-view child of node with one query over all
     * their views. Each child id must parse as a long, or Long.parseLong throws. Rows are then
     * split by view id, and each view's rows make its own root and child nodes.
     */
    private void getDimessionViewTreeNode(TreeNode node,Long modelId){
        List<Long> collect = node.getChildren().stream().mapToLong(treeNode -> Long.parseLong(treeNode.getId())).boxed().collect(Collectors.toList());
        QFilter viewqf = new QFilter("model", "=", modelId);
        QFilter viewqf1 = new QFilter("view", "in", collect);
        DynamicObjectCollection viewList = QueryServiceHelper.query("eb_viewmember", "id,name,number,isleaf,parent,view,dimension",new QFilter[]{viewqf,viewqf1});
        if(null == viewList || viewList.size() == 0){
            return;
        }
        for(TreeNode treeNode : node.getChildren()){
            DynamicObjectCollection memberList = new DynamicObjectCollection();
            for(DynamicObject obj : viewList){
                if(StringUtils.equalsIgnoreCase(treeNode.getId(),obj.getString("view"))){
                    memberList.add(obj);
                }
            }
            getDimessionMemberRootNode(memberList,treeNode,"eb_viewmember");
            if(treeNode.getChildren() != null ){
                for(TreeNode child : treeNode.getChildren()){
                    getDimessionMemberChildren(memberList,child);
                }
            }
        }
    }
    /**
     * Roots are the rows with parent "0" that belong to this node's dimension id; for view members,
     * whose list is already limited to the node's view, every row with parent "0". When none match,
     * the node's children are left as they were.
     */
    private void getDimessionMemberRootNode(DynamicObjectCollection list,TreeNode node,String formId){
        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for(DynamicObject obj:list){
            if(StringUtils.equalsIgnoreCase(obj.getString("parent"),"0") && (StringUtils.equalsIgnoreCase(formId,"eb_viewmember") || StringUtils.equalsIgnoreCase(obj.getString("dimension"),node.getId()))){
                TreeNode childNode = newChildTreeNode(obj,node);
                childNode.setType(formId);
                childNode.setLeaf(obj.getBoolean("isleaf"));
                treeNodes.add(childNode);
            }

        }
        if(treeNodes.isEmpty()){
            return;
        }
        node.setChildren(treeNodes);

    }
    /**
     * Attaches to node every row whose parent equals the node's id, and recurses into each child,
     * so recursion depth equals the hierarchy depth and each level rescans the whole list. Rows
     * whose parent matches no node in the tree are never attached.
     */
    private void getDimessionMemberChildren(DynamicObjectCollection list,TreeNode node) {
        List<TreeNode> treeNodes = new ArrayList<>(COLLECTION_SIZE);
        for (DynamicObject obj : list) {
            if (StringUtils.equalsIgnoreCase(obj.getString("parent"), node.getId())) {
                TreeNode childNode = newChildTreeNode(obj, node);
                childNode.setLeaf(obj.getBoolean("isleaf"));
                treeNodes.add(childNode);
            }
        }
        if (treeNodes.isEmpty()) {
            return;
        }
        node.setChildren(treeNodes);
        treeNodes.forEach(childNode -> getDimessionMemberChildren(list,childNode));
    }



    /**
     * Creates a child node from a row: id, number and name are copied, the parent id is set, and
     * the type is inherited from the parent until the caller overrides it. The parent's data must
     * be a map holding a numeric "level" string, since the child's level is that plus one: parent
     * level "1" gives child level "2".
     */
    private TreeNode newChildTreeNode(DynamicObject obj,TreeNode node){
        TreeNode childNode = new TreeNode();
        childNode.setId(obj.getString("id"));
        // When the row's entity type has no name property, the text and name are empty strings
        // instead of a property lookup that would fail.
        childNode.setText(obj.getDataEntityType().getProperties().get("name") == null?"":obj.getString("name"));
        childNode.setLongNumber(obj.getString("number"));
        childNode.setParentid(node.getId());
        childNode.setType(node.getType());

        Map<String,String> childData = new HashMap<>();
        childData.put("id",obj.getString("id"));
        childData.put("name",obj.getDataEntityType().getProperties().get("name") == null?"":obj.getString("name"));
        childData.put("number",obj.getString("number"));
        Map<String,String> data = (Map)node.getData();
        childData.put("level",String.valueOf(Integer.parseInt(data.get("level"))+1));
        childNode.setData(childData);
        return childNode;
    }

    /**
     * 获取模型下所有的自定义维成员
     * @param modelId
     * @return
     */
    public Map<String,String> getUserDefineNumberMap(Long modelId){
        Map<String,String> definedNumberMap = new HashMap<>(COLLECTION_SIZE);
        // Each result row adds number to name; a repeated number keeps the last name read, and a
        // null data set gives an empty map.
        DataSet defineDimSet = DataModelCommon.getInstance().queryUserDefinDim(modelId);
        if(defineDimSet != null){
            Iterator<Row> iter = defineDimSet.iterator();
            while (iter.hasNext()){
                Row row  =iter.next();
                definedNumberMap.put(row.getString("number"),row.getString("name"));
            }
        }
        return definedNumberMap;
    }

    /**
     * Reads every row of the form in the model whose number is in numberSet, with the select list
     * from getSelectFields.
     */
    private DynamicObjectCollection query(Long modelId, Set<String> numberSet, String entityName, List<String> fields) {
        String selectField = getSelectFields(entityName,fields);
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf1 = new QFilter("number", "in", numberSet);
        return QueryServiceHelper.query(entityName, selectField, new QFilter[]{qf, qf1});
    }

    /**
     * Drops FBASEDATAID from the base fields in place; only the exact upper-case spelling is
     * removed.
     */
    private void removeBaseField(List<String> fields){
       if(fields == null || fields.size() == 0){return;}
        fields.remove("FBASEDATAID");
    }

    /**
     * 直接返回传入的成员集合
     * @param modelId
     * @param memberMap
     * @return
     */
    public Map<String, Set<Long>> sumAllMemberMap(Long modelId,Map<String, Set<Long>> memberMap) {
        return memberMap;
    }

    /**
     * 处理模型成员扩展属性
     * @param modelId
     */
    public void addCustomProperty2EntityMap(Long modelId,Map<String, Set<String>> entityMap) {
        // Adds to entityMap, under "eb_customproperty", the custom property numbers of the
        // dimensions whose members it lists: the Entity dimension when entity-tree members are
        // present, and the dimensions of the listed user-defined members. The first step replaces
        // any set already under that key, and the second adds to it.
        QFilter qmodel = new QFilter("model", "=",modelId);
        //1.维度取扩展属性
        Set<String> entitySet = entityMap.get("epm_entitymembertree");
        if(entitySet != null && entitySet.size() > 0){
            QFilter qnumber = new QFilter("number", "=", SysDimensionEnum.Entity.getNumber());
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qmodel,qnumber});
            // An id of 0 is treated like no Entity dimension, so no custom property query runs.
            if(dimension != null && dimension.getLong("id") != 0){
                QFilter qd = new QFilter("dimension", "=", dimension.getLong("id"));
                DynamicObjectCollection list = QueryServiceHelper.query("eb_customproperty", "id,number", new QFilter[]{qmodel, qd});
                if(list != null && list.size() > 0){
                    Set<String> numberSet = list.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                    entityMap.put("eb_customproperty",numberSet);
                }
            }
        }

        //2.自定义维取扩展属性
        Set<String> userdefineSet = entityMap.get("epm_userdefinedmembertree");
        if(userdefineSet != null && userdefineSet.size() > 0){
            QFilter qnumber1 = new QFilter("number", "in", userdefineSet);
            DynamicObjectCollection userdefines = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,dimension", new QFilter[]{qmodel, qnumber1});
            if(userdefines != null && userdefines.size() > 0){
                Set<Long> userdefineIdSet = userdefines.stream().map(e -> e.getLong("dimension")).collect(Collectors.toSet());
                if(userdefineIdSet != null && userdefineIdSet.size() > 0){
                    QFilter qd = new QFilter("dimension", "in", userdefineIdSet);
                    DynamicObjectCollection list = QueryServiceHelper.query("eb_customproperty", "id,number", new QFilter[]{qmodel, qd});
                    if(list != null && list.size() > 0){
                        Set<String> numberSet = list.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                        Set<String> entityNumberSet = entityMap.get("eb_customproperty");
                        if(entityNumberSet != null){
                            entityNumberSet.addAll(numberSet);
                        }else{
                            entityMap.put("eb_customproperty",numberSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理特殊字段再处理
     * @param entityName
     * @param dimMap
     */
    private void specialHalder(String entityName,Map<String, Set<String>> dimMap){
        if(StringUtils.equalsIgnoreCase(entityName,"eb_examine")){
            Set<String> createorg = dimMap.remove("createorg");
            if(createorg != null){
                if(createorg.contains(null)){
                    createorg.remove(null);
                }
            }
            Set<String> examinecategorySet = dimMap.get("examinecategory");
            if(examinecategorySet == null){
                examinecategorySet = new HashSet<>(COLLECTION_SIZE);
                dimMap.put("examinecategory",examinecategorySet);
            }
            Set<String> group = dimMap.remove("group");
            if(group != null){
                if(group.contains(null)){
                    group.remove(null);
                }
                examinecategorySet.addAll(group);
            }

        }
    }

    /**
     * Merges inputMap into outputMap: sets under shared keys are unioned into the output set, and
     * other keys are added with inputMap's own set objects. inputMap loses every shared key, so
     * callers must not reuse it whole afterwards. Example: output {A=[1]}, input {A=[2], B=[3]}
     * gives output {A=[1, 2], B=[3]} and input {B=[3]}.
     */
    private void sumMap(Map<String, Set<String>> outputMap,Map<String, Set<String>> inputMap){
        Iterator<Map.Entry<String, Set<String>>> it = outputMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<String>> entry = it.next();
            if(inputMap.containsKey(entry.getKey())){
                entry.getValue().addAll(inputMap.get(entry.getKey()));
                inputMap.remove(entry.getKey());
            }
        }
        outputMap.putAll(inputMap);

    }


    /**
     * Renames member-map keys to the form ids that export reads: a key that is already a form id
     * is kept, a user-defined dimension number is merged into the user-defined member tree set, an
     * enum number becomes its form id, and any other key is dropped. Entries with a null key or a
     * null or empty set are skipped. The input sets are placed into the result themselves, so
     * changing one changes both maps.
     */
    private Map<String, Set<String>> convertNumberMap2EntityMap(Map<String, Set<String>> memberMap,Long modelId){
        Map<String, Set<String>> entityMap = new HashMap<>(COLLECTION_SIZE);
        Map<String,String> userDefineNumberMap = getUserDefineNumberMap(modelId);
        Iterator<Map.Entry<String, Set<String>>> it = memberMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<String>> entry = it.next();
            if(null == entry.getKey() ||  null == entry.getValue() ||entry.getValue().size() == 0){continue;}
            // Order matters: form ids are matched first and user-defined dimension numbers before
            // enum numbers, so a key found in more than one is handled by the first check it
            // passes.
            if(DataModelTransEnum.includeFormid(entry.getKey())){
                entityMap.put(entry.getKey(),entry.getValue());
            }else if(userDefineNumberMap.containsKey(entry.getKey())){
                Set<String> userDefineNumberSet = entityMap.get("epm_userdefinedmembertree");
                if(null == userDefineNumberSet){
                    userDefineNumberSet = new HashSet<>(COLLECTION_SIZE);
                    entityMap.put("epm_userdefinedmembertree",userDefineNumberSet);
                }
                userDefineNumberSet.addAll(entry.getValue());
            }else if(DataModelTransEnum.includeNumber(entry.getKey())) {
                entityMap.put(DataModelTransEnum.getEnumByNumber(entry.getKey()).getFormID(), entry.getValue());
            }else {
                continue;
            }
        }
       return entityMap;
    }
}
