/*
 * Builds the rows of a report on template permissions. getRowMeta fixes eight string columns, and
 * several loaders turn users, user groups and one model's budget and apply templates into id →
 * {name, number} maps. getUserAllGroup expands each user's group memberships through UserUtils to
 * include parent groups. Four query methods read eb_templateuser_entity through a filter built
 * from a TemplatePermQueryVo and turn each matching record into an Object[8] in column order,
 * resolving names through those maps. Callers must load the maps first, set the user and group
 * maps on the vo, and pass the template maps and group sets as arguments.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.templateperm.vo.TemplatePermQueryVo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板权限查询报表工具类
 */
public class TemplatePermQueryReportUtil {

    /**
     * 生成报表元数据
     * @return 返回报表元数据
     */
    public static RowMeta getRowMeta() {
        // The order of fields here fixes the index layout that every query method below writes
        // into its Object[8]: 0 object type, 1 name, 2 number, 3 model, 4 template type, 5
        // template name, 6 template number, 7 permission source. Reordering or inserting a column
        // means changing all four row builders together.
        List<Field> fields = new ArrayList<Field>(8);
        Field usertype = new Field("usertype", DataType.StringType);   //对象类型
        fields.add(usertype);
        Field name = new Field("name", DataType.StringType);   //对象名称
        fields.add(name);
        Field number = new Field("number", DataType.StringType);   //对象编码
        fields.add(number);
        Field model = new Field("model", DataType.StringType);   //模型名称
        fields.add(model);
        Field templatetype = new Field("templatetype", DataType.StringType);   //模板类型
        fields.add(templatetype);
        Field templatename = new Field("templatename", DataType.StringType);   //模板名称
        fields.add(templatename);
        Field templatenumber = new Field("templatenumber", DataType.StringType);   //模板编码
        fields.add(templatenumber);
        Field permsource = new Field("permsource", DataType.StringType);   //权限来源
        fields.add(permsource);
        // toArray keeps insertion order, so the RowMeta columns line up with the array indexes
        // used by the row builders.
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 获取所有用户
     * @return 返回所有用户Map
     */
    public static Map<Long,Object[]> getAllUserMap(){
        // Reads every bos_user, because the filter array is empty, and keys the map by id. Each
        // value is {name, number} with the name first, and the query methods read index 0 as the
        // name and index 1 as the number. The capacity of 16 is only a starting size.
        Map<Long,Object[]> userMap = new HashMap<>(16);
        DataSet userDataSet = QueryServiceHelper.queryDataSet("queryUser", "bos_user", "number,id,name", new QFilter[]{}, null);
        while (userDataSet.hasNext()){
            Row next = userDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            String name = next.getString("name");
            // put overwrites, so if two rows had the same id the later row would win.
            userMap.put(id,new Object[]{name,number});
        }
        return userMap;
    }
    
    /**
     * 获取所有用户组
     * @return 返回所有用户组
     */
    public static Map<Long,Object[]> getAllGroupMap(){
        Map<Long,Object[]> groupMap = new HashMap<>(16);
        // Same shape as the user map, but read from bos_usergroup. queryGroupPermData and
        // queryTemplatePermData read both entries. queryUserRefGroupPermData reads only index 0,
        // the name, for the permission-source column.
        DataSet groupDataSet = QueryServiceHelper.queryDataSet("queryGroup", "bos_usergroup", "number,id,name", new QFilter[]{}, null);
        while (groupDataSet.hasNext()){
            Row next = groupDataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            String name = next.getString("name");
            groupMap.put(id,new Object[]{name,number});
        }
        return groupMap;
    }
    
    /**
     * 获取所有预算模板
     * @return 返回所有预算模板
     */
    public static Map<Long,Object[]> getAllBudgetTemplate(Long model){
        Map<Long,Object[]> map = new HashMap<>(16);
        // Only templates whose model equals the given id are loaded. A permission record whose
        // templateid is not in this map still produces a row, but columns 4–6 stay null.
        QFilter qFilter = new QFilter("model","=",model);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBudgetTemplate", "eb_templateentity", "number,id,name", new QFilter[]{qFilter}, null);
        while (dataSet.hasNext()){
            Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            String name = next.getString("name");
            map.put(id,new Object[]{name,number});
        }
        return map;
    }
    
    /**
     * 获取所有申报模板
     * @return 返回所有申报模板结果
     */
    public static Map<Long,Object[]> getAllApplyTemplate(Long model){
        Map<Long,Object[]> map = new HashMap<>(16);
        // Same pattern against eb_applytemplate. The query methods look this map up by a record's
        // applytemplate column, not by templateid.
        QFilter qFilter = new QFilter("model","=",model);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate", "number,id,name", new QFilter[]{qFilter}, null);
        while (dataSet.hasNext()){
            Row next = dataSet.next();
            String number = next.getString("number");
            Long id = next.getLong("id");
            String name = next.getString("name");
            map.put(id,new Object[]{name,number});
        }
        return map;
    }
    
    /**
     * 获取用户所有父级用户组
     * @return key:用户id value:包含所有父级用户组Id Set(自身所在的组Id、所有父级用户组ID)
     */
    public static Map<Long,Set<Long>> getUserAllGroup(Set<Long> userIds){
        // Works in two passes. First it collects each user's direct groups from bos_usergroupstaff
        // into currentMap. Then it replaces each set with the expansion from UserUtils in
        // totalMap. A user with no membership rows never gets a key, so callers get null for that
        // user.
        Map<Long,Set<Long>> currentMap = new HashMap<>(16);
        Map<Long,Set<Long>> totalMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("user","in",userIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryUserAllGroup", "bos_usergroupstaff", "user,usergroup", new QFilter[]{qFilter}, null);
        while (dataSet.hasNext()){
            Row next = dataSet.next();
            Long user = next.getLong("user");
            Long usergroup = next.getLong("usergroup");
            // Get-or-create per user. For example, rows (u1,g1) and (u1,g2) leave currentMap
            // holding u1 → {g1, g2}. Putting the same set back after add does no harm.
            Set<Long> longs = currentMap.get(user);
            if(longs==null){
                longs = new HashSet<>(16);
            }
            longs.add(usergroup);
            currentMap.put(user,longs);
        }
        for(Map.Entry<Long,Set<Long>> next : currentMap.entrySet()){
            Long key = next.getKey();
            Set<Long> value = next.getValue();
            //获取所有的用户组
            Set<Long> allParentUserGroups = UserUtils.getAllParentUserGroups(value);
            totalMap.put(key,allParentUserGroups);
        }
        return totalMap;
    }
    
    /**
     * 用户权限查询
     * @param templatePermQueryVo 选择数据
     * @return 返回查询结果
     */
    public static List<Object[]> queryUserPermData(TemplatePermQueryVo templatePermQueryVo,
                                                   Map<Long,Object[]> allBudgetTemplateData,
                                                   Map<Long,Object[]> allApplyTemplateData){
        // Filter order used by every query method: modelid always comes first. Then selected
        // budget template ids are applied, or apply template ids if none are selected. Then the
        // template type, but only when it is not empty. This method finally restricts to direct
        // grants (usertype bos_user) for the selected users.
        List<Object[]> datas = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObject selectModel = templatePermQueryVo.getModel();
        DynamicObjectCollection users = templatePermQueryVo.getUsers();
        DynamicObjectCollection selectApplyTemplate = templatePermQueryVo.getApplyTemplates();
        DynamicObjectCollection selectBudgetTemplate = templatePermQueryVo.getBudgetTemplates();
        String templateType = templatePermQueryVo.getTemplateType();
        Map<Long, Object[]> allUserMap = templatePermQueryVo.getAllUserMap();
        // The vo must carry a selected model. Its id filters the query and its name fills column 3
        // of every row.
        long modelId = selectModel.getLong("id");
        QFilter model = new QFilter("modelid", "=", modelId);
        Set<Long> userIds = users.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        qfBuilder.add(model);
        // Budget templates take precedence. If budget templates {10, 11} and apply template {20}
        // are both selected, only templateid in (10, 11) is added and the apply selection has no
        // effect.
        if(CollectionUtils.isNotEmpty(selectBudgetTemplate)){
            List<Long> ids = new ArrayList<>(selectBudgetTemplate.size());
            for(DynamicObject dynamicObject : selectBudgetTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("templateid","in",ids);
        }else if(CollectionUtils.isNotEmpty(selectApplyTemplate)){
            List<Long> ids = new ArrayList<>(selectApplyTemplate.size());
            for(DynamicObject dynamicObject : selectApplyTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("applytemplate","in",ids);
        }
        if(StringUtils.isNotEmpty(templateType)){
            qfBuilder.add("templatetype","=",templateType);
        }
        qfBuilder.add("usertype","=","bos_user");
        qfBuilder.add("userid","in",userIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryTemplatePerm", "eb_templateuser_entity", "modelid,usertype,userid,templatetype,templateid,applytemplate", qfBuilder.toArray(), null,200000);
        // One output row per permission record, with no merging, so two records for the same user
        // and template give two rows. Column 7 is left null because these are direct grants.
        while (dataSet.hasNext()){
            Object[] objects = new Object[8];
            Row next = dataSet.next();
            //用户类型
            objects[0] = ResManager.loadKDString("用户","TemplatePermQueryReportUtil_1","epm-eb-formplugin");
            Long userId = next.getLong("userid");
            // The user map comes from the vo, not from the parameters. Every userid returned must
            // be a key in it, because indexes 0 and 1 are read directly.
            Object[] userData = allUserMap.get(userId);
            //用户名称
            objects[1] = userData[0];
            //用户编码
            objects[2] = userData[1];
            //模型名称
            objects[3] = selectModel.getString("name");
            Long templateId = next.getLong("templateid");
            Long applyId = next.getLong("applytemplate");
            String templatetype = next.getString("templatetype");
            // A template type set on the vo overrides each record's own templatetype. When the
            // vo's type is empty, the record decides. Example: vo type "" and record templatetype
            // "1" select the apply branch, keyed by the applytemplate id.
            String type = templateType;
            if(StringUtils.isEmpty(templateType)){
                type = templatetype;
            }
            // "0" looks up templateid in the budget map and "1" looks up applytemplate in the
            // apply map. Any other type, a null map or a missing entry leaves columns 4–6 null.
            // The length==2 check exists only in the budget branch.
            if("0".equals(type) && allBudgetTemplateData!=null){
            	Object[] templateData = allBudgetTemplateData.get(templateId);
            	if(templateData!=null && templateData.length==2){
            		//模板类型
                    objects[4] = ResManager.loadKDString("预算模板","TemplatePermQueryReportUtil_2","epm-eb-formplugin");
                    //模板名称
                    objects[5] = templateData[0];
                    //模板编码
                    objects[6] = templateData[1];
            	}
            }else if("1".equals(type) && allApplyTemplateData!=null){
            	Object[] templateData = allApplyTemplateData.get(applyId);
            	if(templateData!=null){
            	//模板类型
                objects[4] = ResManager.loadKDString("申报模板","TemplatePermQueryReportUtil_3","epm-eb-formplugin");
                //模板名称
                objects[5] = templateData[0];
                //模板编码
                objects[6] = templateData[1];
            	}
            }
            // The row is added even when the template columns could not be filled.
            datas.add(objects);
        }
        return datas;
    }
    
    /**
     * 查询用户继承组权限
     * @param templatePermQueryVo 选择数据
     * @param allBudgetTemplateData 所有预算模板Map数据
     * @param allApplyTemplateData 所有申报模板Map数据
     * @param userAllGroup 用户所有父级用户组Map key:用户id
     * @return 返回查询结果
     */
    public static List<Object[]> queryUserRefGroupPermData(TemplatePermQueryVo templatePermQueryVo,
                                                           Map<Long,Object[]> allBudgetTemplateData,
                                                           Map<Long,Object[]> allApplyTemplateData,
                                                           Map<Long, Set<Long>> userAllGroup){
        // Finds grants a user holds through its groups, including parent groups. It fetches group
        // grants for the union of all the users' groups in one query, then matches them to each
        // selected user in memory.
        List<Object[]> datas = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObject selectModel = templatePermQueryVo.getModel();
        DynamicObjectCollection users = templatePermQueryVo.getUsers();
        DynamicObjectCollection selectApplyTemplate = templatePermQueryVo.getApplyTemplates();
        DynamicObjectCollection selectBudgetTemplate = templatePermQueryVo.getBudgetTemplates();
        Map<Long, Object[]> allGroupMap = templatePermQueryVo.getAllGroupMap();
        String templateType = templatePermQueryVo.getTemplateType();
        // Example: userAllGroup {u1: {g1, g2}, u2: {g2, g3}} gives totalGroupIds {g1, g2, g3}, so
        // one query covers every group of every user.
        Set<Long> totalGroupIds = new HashSet<>(16);
        for(Set<Long> value : userAllGroup.values()){
            totalGroupIds.addAll(value);
        }
        
        Map<Long, Object[]> allUserMap = templatePermQueryVo.getAllUserMap();
        long modelId = selectModel.getLong("id");
        QFilter model = new QFilter("modelid", "=", modelId);
        Set<Long> userIds = users.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        qfBuilder.add(model);
        if(CollectionUtils.isNotEmpty(selectBudgetTemplate)){
            List<Long> ids = new ArrayList<>(selectBudgetTemplate.size());
            for(DynamicObject dynamicObject : selectBudgetTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("templateid","in",ids);
        }else if(CollectionUtils.isNotEmpty(selectApplyTemplate)){
            List<Long> ids = new ArrayList<>(selectApplyTemplate.size());
            for(DynamicObject dynamicObject : selectApplyTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("applytemplate","in",ids);
        }
        if(StringUtils.isNotEmpty(templateType)){
            qfBuilder.add("templatetype","=",templateType);
        }
        // Only group grants are read here. Direct user grants come from queryUserPermData, so the
        // two results together cover both sources.
        qfBuilder.add("usertype","=","bos_usergroup");
        qfBuilder.add("userid","in",totalGroupIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryTemplatePerm", "eb_templateuser_entity", "modelid,usertype,userid,templatetype,templateid,applytemplate", qfBuilder.toArray(), null,200000);
        //结果集只能遍历一次，先缓存以便每个用户都能匹配
        List<Row> rows = new ArrayList<>(16);
        while (dataSet.hasNext()){
            rows.add(dataSet.next());
        }

        // Loops over the selected users, not over the keys of userAllGroup. A grant on one group
        // yields a row for each selected user in that group. A user in g1 and g2, each granted the
        // same template, gets two rows that differ only in column 7.
        for(Long userId : userIds){
            Set<Long> longs = userAllGroup.get(userId);
            // CollectionUtils.isEmpty is also true for null, which covers users that
            // getUserAllGroup gave no key because they have no memberships.
            if(CollectionUtils.isEmpty(longs)){
                continue;
            }
            for (Row next : rows){
                Object[] objects = new Object[8];
                Long groupId = next.getLong("userid");
                // Example: with longs {g1, g2}, a record whose userid is g3 adds nothing for this
                // user.
                if(longs.contains(groupId)){
                    //用户类型
                    objects[0] = ResManager.loadKDString("用户","TemplatePermQueryReportUtil_1","epm-eb-formplugin");
                    // Columns 1–2 describe the user, not the group. The group that passes the
                    // permission on appears only in column 7.
                    Object[] userData = allUserMap.get(userId);
                    //用户名称
                    objects[1] = userData[0];
                    //用户编码
                    objects[2] = userData[1];
                    //模型名称
                    objects[3] = selectModel.getString("name");
                    Long templateId = next.getLong("templateid");
                    Long applyId = next.getLong("applytemplate");
                    String templatetype = next.getString("templatetype");
                    String type = templateType;
                    if(StringUtils.isEmpty(templateType)){
                        type = templatetype;
                    }
                    if("0".equals(type) && allBudgetTemplateData!=null){
                        Object[] templateData = allBudgetTemplateData.get(templateId);
                        if(templateData!=null && templateData.length==2){
                            //模板类型
                            objects[4] = ResManager.loadKDString("预算模板","TemplatePermQueryReportUtil_2","epm-eb-formplugin");
                            //模板名称
                            objects[5] = templateData[0];
                            //模板编码
                            objects[6] = templateData[1];
                        }
                    }else if("1".equals(type) && allApplyTemplateData!=null){
                        Object[] templateData = allApplyTemplateData.get(applyId);
                        if(templateData!=null){
                        //模板类型
                        objects[4] = ResManager.loadKDString("申报模板","TemplatePermQueryReportUtil_3","epm-eb-formplugin");
                        //模板名称
                        objects[5] = templateData[0];
                        //模板编码
                        objects[6] = templateData[1];
                        }
                    }
                    // The group id must be a key in the vo's group map. Only its name goes into
                    // the permission-source column.
                    Object[] groupData = allGroupMap.get(groupId);
                    //继承组名称
                    objects[7] = groupData[0];
                    datas.add(objects);
                }
            }
        }
        return datas;
    }
    
    /**
     * 按用户组进行权限查询
     * @param templatePermQueryVo  选择数据
     * @param allBudgetTemplateData  所有预算模板Map数据
     * @param allApplyTemplateData  所有申报模板Map数据
     * @return 返回查询结果
     */
    public static List<Object[]> queryGroupPermData(TemplatePermQueryVo templatePermQueryVo,
                                                    Map<Long,Object[]> allBudgetTemplateData,
                                                    Map<Long,Object[]> allApplyTemplateData){
        // Same filter as the user query, but it reads only records with usertype bos_usergroup
        // whose userid is one of the selected groups. Grants held by parent groups of a selected
        // group are not expanded here.
        List<Object[]> datas = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObject selectModel = templatePermQueryVo.getModel();
        DynamicObjectCollection groups = templatePermQueryVo.getGroups();
        DynamicObjectCollection selectApplyTemplate = templatePermQueryVo.getApplyTemplates();
        DynamicObjectCollection selectBudgetTemplate = templatePermQueryVo.getBudgetTemplates();
        String templateType = templatePermQueryVo.getTemplateType();
        Map<Long, Object[]> allGroupMap = templatePermQueryVo.getAllGroupMap();
        long modelId = selectModel.getLong("id");
        QFilter model = new QFilter("modelid", "=", modelId);
        Set<Long> groupIds = groups.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        qfBuilder.add(model);
        if(CollectionUtils.isNotEmpty(selectBudgetTemplate)){
            List<Long> ids = new ArrayList<>(selectBudgetTemplate.size());
            for(DynamicObject dynamicObject : selectBudgetTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("templateid","in",ids);
        }else if(CollectionUtils.isNotEmpty(selectApplyTemplate)){
            List<Long> ids = new ArrayList<>(selectApplyTemplate.size());
            for(DynamicObject dynamicObject : selectApplyTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("applytemplate","in",ids);
        }
        if(StringUtils.isNotEmpty(templateType)){
            qfBuilder.add("templatetype","=",templateType);
        }
        qfBuilder.add("usertype","=","bos_usergroup");
        qfBuilder.add("userid","in",groupIds);

        DataSet dataSet = QueryServiceHelper.queryDataSet("queryTemplatePerm", "eb_templateuser_entity", "modelid,usertype,userid,templatetype,templateid,applytemplate", qfBuilder.toArray(), null,200000);
        while (dataSet.hasNext()){
            Object[] objects = new Object[8];
            Row next = dataSet.next();
            //用户类型
            objects[0] = ResManager.loadKDString("用户组","TemplatePermQueryReportUtil_4","epm-eb-formplugin");
            Long userId = next.getLong("userid");
            // Because of the usertype filter, userid holds a group id here, so it is resolved
            // through the group map. It must be present there, since indexes 0 and 1 are read
            // directly.
            Object[] groupData = allGroupMap.get(userId);
            //用户组名称
            objects[1] = groupData[0];
            //用户组编码
            objects[2] = groupData[1];
            //模型名称
            objects[3] = selectModel.getString("name");
            Long templateId = next.getLong("templateid");
            Long applyId = next.getLong("applytemplate");
            String templatetype = next.getString("templatetype");
            String type = templateType;
            if(StringUtils.isEmpty(templateType)){
                type = templatetype;
            }
            if("0".equals(type) && allBudgetTemplateData!=null){
                Object[] templateData = allBudgetTemplateData.get(templateId);
                if(templateData!=null && templateData.length==2){
                    //模板类型
                    objects[4] = ResManager.loadKDString("预算模板","TemplatePermQueryReportUtil_2","epm-eb-formplugin");
                    //模板名称
                    objects[5] = templateData[0];
                    //模板编码
                    objects[6] = templateData[1];
                }
            }else if("1".equals(type) && allApplyTemplateData!=null){
                Object[] templateData = allApplyTemplateData.get(applyId);
                if(templateData!=null){
                //模板类型
                objects[4] = ResManager.loadKDString("申报模板","TemplatePermQueryReportUtil_3","epm-eb-formplugin");
                //模板名称
                objects[5] = templateData[0];
                //模板编码
                objects[6] = templateData[1];
                }
            }
            datas.add(objects);
        }
        return datas;
    }
    
    /**
     * 按模板进行权限查询
     * @param templatePermQueryVo  选择数据
     * @param allBudgetTemplateData  所有预算模板Map数据
     * @param allApplyTemplateData  所有申报模板Map数据
     * @return 返回查询结果
     */
    public static List<Object[]> queryTemplatePermData(TemplatePermQueryVo templatePermQueryVo,
                                                       Map<Long,Object[]> allBudgetTemplateData,
                                                       Map<Long,Object[]> allApplyTemplateData){
        // Adds no user or group filter, so it returns every user and group grant that matches the
        // model, template and type selection, in one list.
        List<Object[]> datas = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObject selectModel = templatePermQueryVo.getModel();
        DynamicObjectCollection selectApplyTemplate = templatePermQueryVo.getApplyTemplates();
        DynamicObjectCollection selectBudgetTemplate = templatePermQueryVo.getBudgetTemplates();
        String templateType = templatePermQueryVo.getTemplateType();
        Map<Long, Object[]> allGroupMap = templatePermQueryVo.getAllGroupMap();
        Map<Long, Object[]> allUserMap = templatePermQueryVo.getAllUserMap();
        long modelId = selectModel.getLong("id");
        QFilter model = new QFilter("modelid", "=", modelId);
        qfBuilder.add(model);
        if(CollectionUtils.isNotEmpty(selectBudgetTemplate)){
            List<Long> ids = new ArrayList<>(selectBudgetTemplate.size());
            for(DynamicObject dynamicObject : selectBudgetTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("templateid","in",ids);
        }else if(CollectionUtils.isNotEmpty(selectApplyTemplate)){
            List<Long> ids = new ArrayList<>(selectApplyTemplate.size());
            for(DynamicObject dynamicObject : selectApplyTemplate){
                ids.add(dynamicObject.getLong("id"));
            }
            qfBuilder.add("applytemplate","in",ids);
        }
        if(StringUtils.isNotEmpty(templateType)){
            qfBuilder.add("templatetype","=",templateType);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("queryTemplatePerm", "eb_templateuser_entity", "modelid,usertype,userid,templatetype,templateid,applytemplate", qfBuilder.toArray(), null,200000);
        while (dataSet.hasNext()){
            Object[] objects = new Object[8];
            Row next = dataSet.next();
            String usertype = next.getString("usertype");
            // Only the exact value bos_usergroup is treated as a group. Any other usertype is
            // labelled as a user and resolved through allUserMap.
            boolean isGroup = StringUtils.equals("bos_usergroup", usertype);
            //用户类型
            objects[0] = isGroup ? ResManager.loadKDString("用户组","TemplatePermQueryReportUtil_4","epm-eb-formplugin") :
                    ResManager.loadKDString("用户","TemplatePermQueryReportUtil_1","epm-eb-formplugin");
            Long userId = next.getLong("userid");
            // Both the group map and the user map on the vo must be filled, and each record's
            // userid must be a key in the map its type picks.
            if(isGroup){
                Object[] groupData = allGroupMap.get(userId);
                //用户组名称
                objects[1] = groupData[0];
                //用户组编码
                objects[2] = groupData[1];
            }else{
                Object[] userData = allUserMap.get(userId);
                //用户名称
                objects[1] = userData[0];
                //用户编码
                objects[2] = userData[1];
            }

            //模型名称
            objects[3] = selectModel.getString("name");
            Long templateId = next.getLong("templateid");
            Long applyId = next.getLong("applytemplate");
            String templatetype = next.getString("templatetype");
            // Same rule as in the other methods: the vo's type wins, and the record's templatetype
            // is used only when the vo's type is empty.
            String type = templateType;
            if(StringUtils.isEmpty(templateType)){
                type = templatetype;
            }
            // The branch is chosen as in the other queries. Column 7 is never set here, because
            // each record is shown as the direct grant it is.
            if("0".equals(type) && allBudgetTemplateData!=null){
                Object[] templateData = allBudgetTemplateData.get(templateId);
                if(templateData!=null && templateData.length==2){
                    //模板类型
                    objects[4] = ResManager.loadKDString("预算模板","TemplatePermQueryReportUtil_2","epm-eb-formplugin");
                    //模板名称
                    objects[5] = templateData[0];
                    //模板编码
                    objects[6] = templateData[1];
                }
            }else if("1".equals(type) && allApplyTemplateData!=null){
                Object[] templateData = allApplyTemplateData.get(applyId);
                if(templateData!=null){
                //模板类型
                objects[4] = ResManager.loadKDString("申报模板","TemplatePermQueryReportUtil_3","epm-eb-formplugin");
                //模板名称
                objects[5] = templateData[0];
                //模板编码
                objects[6] = templateData[1];
                }
            }
            // Rows come out in the order the dataset returns records, since no sort field is
            // passed to queryDataSet.
            datas.add(objects);
        }
        return datas;
    }

}
