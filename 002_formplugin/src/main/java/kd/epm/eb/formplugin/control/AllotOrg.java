/*
 * Assigns organizations to budget control rules, given either as entity members or as custom
 * property values, and checks those assignments against rules already stored for the same budget
 * business model. Implementing forms supply the current selection through getCheckedOrg and the
 * business model through getBussModelId. showOrgAllotForm opens a member picker preloaded with
 * that selection, and its result returns to the plugin under the callback key orgSelect. setOrg
 * replaces a rule's eb_ocntrolrule_allotorg rows with the selection. valideBeforeSave finds other
 * rules sharing a selected organization whose account combinations and validity periods overlap,
 * and returns one message per clash.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 控制规则，控制对象强校验
 */
public interface AllotOrg {

    /**
     *  显示组织分配表单
     */
    default void  showOrgAllotForm(AbstractFormPlugin plugin) {
        // The picker is a custom-range F7 on the Entity dimension with permission checks on and
        // view-only mode off, and it is scoped to the budget business model returned by
        // getBussModelId.
        RangeF7Param param = new RangeF7Param();
        param.setEnableView(false);
        // The picker's result comes back to the plugin's close-callback handling under the action
        // key orgSelect, which is where the new selection is received.
        CloseCallBack closeCallBack=new CloseCallBack(plugin,"orgSelect");
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        //预算模型
        param.setBizModelId(getBussModelId());
        //属性页范围配置
        param.setOpenProperty(true);
        // The range list is locked to the two user ranges set here with ALL as the default, and an
        // empty selection is allowed so that every organization can be removed from a rule.
        param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        param.setDefaultRange(RangeEnum.ALL);
        param.setUserRange(Lists.newArrayList("10", "50"));
        param.setLockRangeSelect(true);
        //允许空选
        param.setMustSelected(false);


        // Reopening the picker shows the current selection. Each entry becomes a condition with
        // range "50", and property-type entries are also marked with setProp(true).
        List<OrgMemberDto> checkedOrg = getCheckedOrg();
        if(!checkedOrg.isEmpty()){
            List<MemberCondition> members = new ArrayList<>(checkedOrg.size());
            for(OrgMemberDto OrgMemberDto:checkedOrg){
                MemberCondition memberCondition = new MemberCondition(OrgMemberDto.getId(), OrgMemberDto.getNumber(), OrgMemberDto.getName(), null, "50");
                if("property".equals(OrgMemberDto.getType())){
                    memberCondition.setProp(true);
                }
                members.add(memberCondition);
            }
            param.setCon_list(members);
        }
        // Opens on the plugin's own model id, which is separate from the budget business model id
        // carried in the param.
        CustomF7utils.openCustomF7Range(plugin.getModelId(),  SysDimensionEnum.Entity.getNumber(), null,
                plugin.getView(), param);
    }

    /**
     *  保存组织
     */
    default void setOrg(DynamicObject dynamicObject){
        // The rule passed in is only modified here and not saved, so the caller has to persist it.
        List<OrgMemberDto> checkedOrgs = getCheckedOrg();
        List<DynamicObject> needSaveRecord  = new ArrayList<>(16);
        StringBuilder showOrgName = new StringBuilder();
        // Every existing allotment row of this rule is deleted before the new rows are built. An
        // empty selection therefore leaves the rule with no assigned organizations and a null
        // showorgrange.
        DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "=", dynamicObject.getLong("id"))});

        // Cleared first so that stale display text does not survive when the new names are empty
        // or too long.
        dynamicObject.set("showorgrange", null);
        checkedOrgs.forEach(checkedOrg ->{
            DynamicObject orgEntity = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            orgEntity.set("allottime", TimeServiceHelper.now());
            orgEntity.set("controlrulemainid", dynamicObject.getLong("id"));
            // Property-type entries only fill the property reference, and allotedorg stays unset
            // for them.
            if("property".equals(checkedOrg.getType())) {
                orgEntity.set("property", checkedOrg.getId());
            }else{
                // Any other type is treated as an organization, and its id is first looked up as a
                // view member. If one is found, the row stores the underlying dimension member
                // (memberid) and the view member id. Otherwise the id itself is stored as the
                // dimension member and allotedorgview stays empty.
                Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", new QFilter("id", "=", checkedOrg.getId()).toArray());
                if(objectMap != null && objectMap.size()>0){
                    Long memberid = objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid");
                    orgEntity.set("allotedorg", memberid);
                    orgEntity.set("allotedorgview", checkedOrg.getId());
                }else{
                    orgEntity.set("allotedorg", checkedOrg.getId());
                }
            }
            needSaveRecord.add(orgEntity);
            // Names are appended with no separator, so names A and B give the text AB.
            showOrgName.append(checkedOrg.getName());
        });

        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("eb_ocntrolrule_allotorg"), needSaveRecord.toArray());
        // The display text is written only when it is non-empty and shorter than 600 characters. A
        // longer list leaves showorgrange null rather than truncating it.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(showOrgName) && showOrgName.length()<600){
            dynamicObject.set("showorgrange", showOrgName.toString());
        }
    }

    /**
     * Returns conflict messages for the rules about to be saved, or an empty list when none are
     * found. Both loops stop once a message exists, so the reported messages all come from one new
     * rule against one existing rule.
     */
    default List<String> valideBeforeSave(DynamicObject[] mainDynamics){
        //返回错误信息
        List<String> errorList = new ArrayList<>(16);
        //控制规则自身冲突校验
        if(mainDynamics.length > 1){
            // The batch is checked against itself only when several rules are saved together. Any
            // message from checkSelf ends validation before the database is queried.
            errorList.addAll(checkSelf(mainDynamics));
            if(!errorList.isEmpty()) {
                return errorList;
            }
        }

        // With nothing selected there is nothing that can clash, so validation ends here.
        List<OrgMemberDto> checkedOrgIds = getCheckedOrg();
        if(CollectionUtils.isEmpty(checkedOrgIds)){
            return  errorList;
        }
        // Entries whose type is neither org nor property take no part in the conflict search.
        List<Long> orgIds = checkedOrgIds.stream().filter(k->"org".equals(k.getType())).map(k->k.getId()).collect(Collectors.toList());
        Set<Long> propertyIds = checkedOrgIds.stream().filter(k->"property".equals(k.getType())).map(k->k.getId()).collect(Collectors.toSet());
        // 视图成员对应的维度成员
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid", QFBuilder.newQFilter().add("id", "in", orgIds).toArray());
        List<Long> dimmemberid = dyList.stream().map(member -> member.getLong("memberid")).collect(Collectors.toList());
        // The raw ids are kept beside the resolved member ids because a selected id may be a
        // dimension member rather than a view member. This mirrors how setOrg stores allotedorg.
        dimmemberid.addAll(orgIds);

        // Expands the selected property values to every property value held by the same members,
        // so a rule assigned to a sibling value of the same organization is also found.
        Map<Long, HashSet<Long>> orgPropretyIdMap = getSameOrgPropretyIds(propertyIds);
        
        //查询出其它组织数据
        QFilter qFilter = new QFilter("controlrulemainid", "not in", Arrays.stream(mainDynamics).map(k->k.getLong("id")).collect(Collectors.toSet()));
        // Candidates are rules outside this batch that belong to the same budget business model.
        qFilter.and( new QFilter("controlrulemainid.bussmodel.id", "=", getBussModelId()));

        // An existing allotment matches when its dimension member, its view member or its property
        // value overlaps the expanded selection.
        QFilter qfOrg = new QFilter("allotedorg.id", "in", dimmemberid).or("allotedorgview.id", "in", orgIds).or("property.id", "in", orgPropretyIdMap.keySet());
        qFilter.and( qfOrg);
        //查询allotorg数据
        List<Map<String,String>> docs=ControlRuleHelper.getAllotorgList(new QFilter[]{qFilter});
        //key:主表，value：该表配置的组织
        Map<Long,List<Map<String,String>>> docOrgMap= new HashMap<>();
        // Groups the matched allotment rows by owning rule id, so each existing rule's messages
        // cover only its rows that overlap the selection.
        for (Map<String, String> doc : docs) {
            Long id = IDUtils.toLong(doc.get("controlrulemainid")) ;
            List<Map<String,String>> ruleDocs = docOrgMap.computeIfAbsent(id, k -> new ArrayList<>());
            ruleDocs.add(doc);

        }
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid"))).collect(Collectors.toSet());
        //获取传入数据的模型
        Object model = mainDynamics[0].get("model");
        // The model comes from the first rule in the batch and is read either as a reference
        // object or as a raw Long id.
        Long modelId =0l;
        if(model instanceof DynamicObject){
            modelId= ((DynamicObject) model).getLong("id");
        }else{
            modelId = (Long)model;
        }
        // The model cache is used only to resolve entity member names for property-based messages.
        IModelCacheHelper modelcache = ModelCacheContext.getOrCreate(modelId);
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(modelId, getBussModelId());

        //加载已分配相同组织的其它控制规则
        DynamicObject dy= BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // Loads the full existing rules so that their account rows and validity dates can be
        // compared.
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(),dy.getDataEntityType());

        for (DynamicObject mainDynamic : mainDynamics) {
            if(CollectionUtils.isNotEmpty(errorList)){
                break;
            }
            DynamicObjectCollection newAccounts=mainDynamic.getDynamicObjectCollection("accounts");
            Map<String,Date> newDateMap= Maps.newHashMapWithExpectedSize(2);
            newDateMap.put("effectiveDate",mainDynamic.getDate("effectivedate"));
            newDateMap.put("invaliddate",mainDynamic.getDate("invaliddate"));
            Map<String, Map<String,Date>> newDimStrMap = new HashMap<>(16);
            //key:科目id，val:所有成员组合
            Map<String, Map<String,DynamicObject>> newRuleMap = new HashMap<>(16);
            // For each account row, ControlRuleHelper.transToStr expands the account and the
            // rule's control dimensions into combination strings. newRuleMap groups these strings
            // by account id so that later only existing rows with the same account are compared.
            // The account id is read from account.id and falls back to the account field when that
            // is null.
            for(DynamicObject newAccount: newAccounts){
                //获取科目维度值
                String temp = newAccount.getString("account.id") == null ? newAccount.getString("account") : newAccount.getString("account.id");
                //得到新单据维度值（key:维度）
                List<String> list = ControlRuleHelper.transToStr(temp, mainDynamic, controlDimMap);
                list.forEach(p ->newDimStrMap.put(p,newDateMap));
                //以科目为主 增加到list中
                newRuleMap.putIfAbsent(temp,new HashMap<>(16));
                Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(temp);
                list.forEach(p ->subNewRuleMap.put(p,mainDynamic));
            }

            for(DynamicObject oldMainObj : oldMainObjs){
                if (CollectionUtils.isNotEmpty(errorList)) {
                    break;
                }
                // The existing rule's combinations and dates are built the same way as the new
                // rule's.
                Map<String,Map<String,Date>> oldDimStrMap = new HashMap<>(16);
                Map<String,Date> dateMap=Maps.newHashMapWithExpectedSize(2);
                dateMap.put("effectiveDate",oldMainObj.getDate("effectivedate"));
                dateMap.put("invaliddate",oldMainObj.getDate("invaliddate"));
                //获取单据中每个科目的id
                DynamicObjectCollection accounts = oldMainObj.getDynamicObjectCollection("accounts");
                String temp;
                for (DynamicObject account : accounts) {
                    //获取科目维度值
                    temp = account.getString("account.id") == null ? account.getString("account") : account.getString("account.id");
                    ControlRuleHelper.transToStr(temp, oldMainObj, controlDimMap).forEach(p ->oldDimStrMap.put(p,dateMap));
                }

                Set<String> newStrDims = newDimStrMap.keySet();
                newStrDims.retainAll(oldDimStrMap.keySet());
                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                List<Map<String,String>> oldDocs = docOrgMap.get(oldMainObj.getLong("id"));

                //循环每个科目
                DynamicObjectCollection oldAccounts = oldMainObj.getDynamicObjectCollection("accounts");
                for(DynamicObject account:oldAccounts){
                    //获取科目维度值
                    String tempAccountId = account.getString("account.id") == null ? account.getString("account") : account.getString("account.id");
                    //得到旧单据维度值（key:科目id  key:维度）
                    List<String> dimensions = ControlRuleHelper.transToStr(tempAccountId, oldMainObj, controlDimMap);
                    // Existing account rows whose account is absent from the new rule are skipped,
                    // so rules on different accounts never clash.
                    Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                    if(subNewRuleMap == null || subNewRuleMap.isEmpty()){
                        continue;
                    }
                    for(String dimension:dimensions){
                        for(Map.Entry<String,DynamicObject> entry: subNewRuleMap.entrySet()){
                            //全部维度校验 必须符合内部确保分配的时候 有这个组织的都是均不带 自定义维度 只有科目一致才获取提示信息
                            //必须符合单自定义维度分配  下一条自定义维度不会在分配 故只判断是否一致即可一
                            //校验策略为：1.非全维度(有一个包含自定义维度)   组合维度全匹配
                            // (2)全维度 自定义维度数量一致，且对应的成员不能相同
                            boolean isOver = false;
                            // A pair of combinations is a candidate in three cases: they are
                            // identical, neither contains a user-defined dimension, or both
                            // contain the same number of user-defined dimensions with different
                            // members. A combination with user-defined dimensions paired with one
                            // without never qualifies. A candidate counts only if
                            // ControlRuleHelper.dateOverlap finds the new rule's period
                            // overlapping the existing rule's period.
                            if(dimension.equals(entry.getKey()) ||
                                    !ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey())
                                    ||( !dimension.equals(entry.getKey()) && ControlRuleHelper.containUserdefined(dimension) && ControlRuleHelper.containUserdefined(entry.getKey())
                                    && ControlRuleHelper.getUserdefinedDimSize(dimension).equals(ControlRuleHelper.getUserdefinedDimSize(entry.getKey()))
                                    && !ControlRuleHelper.getUserdefinedDim(dimension).equals(ControlRuleHelper.getUserdefinedDim(entry.getKey())))){
                                //（1）时间逻辑校验  (2)组件中有是一个包含的关系） (3)包含全部数据
                                if(ControlRuleHelper.dateOverlap(dimension,sdf,entry.getValue().getDate("effectiveDate"),entry.getValue().getDate("invaliddate")
                                        ,oldMainObj.getDate("effectiveDate"),oldMainObj.getDate("invaliddate"))) {
                                    isOver = true;
                                }
                            }

                            // Every matched allotment row of the existing rule yields one message
                            // for each clashing combination pair.
                            if(isOver &&oldDocs != null){
                                for(Map<String,String> doc :oldDocs){
                                    String errMessage = "";
                                    if(doc.get("type") != null && "property".equals(doc.get("type"))){
                                        errMessage+= ResManager.loadKDString("组织：","AllotOrg_1","epm-eb-formplugin",new Object[0]);
                                        // For a property row, the organizations shown are the
                                        // members that carry that property value. They are taken
                                        // from the expanded property map, named through the model
                                        // cache and joined with 、.
                                        HashSet<Long> orgId = orgPropretyIdMap.get(IDUtils.toLong(doc.get("orgId")));
                                        String orgName = orgId.stream().map(k->modelcache.getMember("Entity",k).getName()).collect(Collectors.joining("、"));
                                        errMessage +=orgName;
                                        errMessage +=ResManager.loadKDString("，自定义属性：","AllotOrg_2","epm-eb-formplugin",new Object[0]);
                                        errMessage +=doc.get("orgName");
                                    }else{
                                        errMessage+= ResManager.loadKDString("组织：","AllotOrg_1","epm-eb-formplugin",new Object[0]);
                                        errMessage +=doc.get("orgName");
                                    }

                                    // The wording follows which clash case matched: identical
                                    // combinations, different user-defined members, or
                                    // combinations without user-defined dimensions. The account
                                    // name is read from the existing rule's row, which has the
                                    // same account as the new one.
                                    if(dimension.equals(entry.getKey())){
                                        errMessage+= ResManager.loadResFormat("，科目：%1,已分配相同科目和自定义维度的成员组合的控制方式",
                                                "AllotOrg_3","epm-eb-formplugin",account.getString("account.name"));
                                    }else if(ControlRuleHelper.containUserdefined(dimension)){
                                        errMessage+= ResManager.loadResFormat("，科目：%1,已分配相同科目和不同自定义维度的成员组合的控制方式",
                                                "AllotOrg_4","epm-eb-formplugin",account.getString("account.name"));
                                    }else{
                                        errMessage+= ResManager.loadResFormat("，科目：%1,已分配不带自定义维度成员的控制方式",
                                                "AllotOrg_5","epm-eb-formplugin",account.getString("account.name"));
                                    }
                                    //同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式
                                    if(doc.get("type") != null && "property".equals(doc.get("type")) && propertyIds.stream().noneMatch(k->k.equals(IDUtils.toLong(doc.get("orgId"))))) {
                                        errMessage += ResManager.loadKDString("，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式", "AllotOrg_6", "epm-eb-formplugin", new Object[0]);
                                    }

                                    errMessage += ResManager.loadKDString("，请检查","AllotOrg_7","epm-eb-formplugin",new Object[0]);
                                    errorList.add(errMessage);
                                }
                            }

                        }

                    }
                }
            }

        }


        // Several combination pairs can produce the same text, so duplicates are dropped and
        // first-seen order is kept.
        return errorList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取同一个组织关联的多个自定义属性成员集合(key:任一自定义属性成员  val:同一个组织下其他自定义属性成员集合 包括key本身)
     */
    default Map<Long,HashSet<Long>> getSameOrgPropretyIds(Set<Long> propertyIds){
        // Keys are property value ids and values are the fid member ids that carry them. Every
        // member holding at least one given value is included, so keys also cover those members'
        // other values. For example, if a member holds values 1 and 2 and only 1 is passed, both
        // keys map to that member. An empty input returns an empty map without querying.
        Map<Long,HashSet<Long>> proOrgMap = new HashMap<>(16);
        if(CollectionUtils.isEmpty(propertyIds)) {
            return proOrgMap;
        }
        // The ids are Long values joined with commas into the inner IN list.
        StringBuilder sql =new StringBuilder("select fpropertyvalueid,fid from t_eb_memberpropertyvalue where fid in (select fid from t_eb_memberpropertyvalue where fpropertyvalueid in ( ");
        sql.append(StringUtils.join(propertyIds ,","));
        sql.append("))");
        // try-with-resources closes the DataSet once all rows have been read.
        try (DataSet ds = DB.queryDataSet("dimensionpropertyById", DBRoute.of("epm"), sql.toString(),null)){
            if (ds != null) {
                Row row = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    // A property value held by several members collects all of their ids in one
                    // set.
                    Set<Long> orgIds = proOrgMap.computeIfAbsent(row.getLong("fpropertyvalueid"), k -> Sets.newHashSet());
                    orgIds.add(row.getLong("fid"));

                }
            }
        }
        return proOrgMap;
    }

    /**
     * 获取页面选中的组织
     */
    List<OrgMemberDto> getCheckedOrg();

    /**
     * 自身校验
     */
    default List<String> checkSelf(DynamicObject[] mainObject){
        // By default a batch is not checked against itself, and implementers override this method
        // to report clashes within the batch.
        return Lists.newArrayList();
    }

    /**
     * 获取控制预算模型
     */
    Long getBussModelId();
}
