/*
 * Static helpers for data collection. They read collection records, collection configs and execute
 * plans from the eb_ tables by model, ID or number. They also turn a config's JSON entity range
 * into Entity dimension members through the model cache. getExecuteProjectByEntity chains these
 * steps: from the execute plan to its enabled configs, from the configs to entity member IDs, then
 * down to the IDs in DimMembPermHelper's read-permission set. The class keeps no state; each
 * method works only on its arguments and on platform queries.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 数据采集服务
 */
public class DataCollectionService {


    /**
     * Comma-separated field lists that are passed as the select string to the query and load calls
     * below.
     */
    public static final String FIELDS = "id,model,creator,createtime,appname,appnumber,cloudname,cloudnumber,dseq";

    public static final String COLLECTION = "id,number,name,bookrunner,model,status,entityrang,currency";

    public static final String EXECUTE = "id,status,executeplan,startdate,enddate,supervisors,remind,lastdate,timefield," +
            "settleddate,effday,expday,datetimefield,jobid,scheduleid";


    /**
     * 将秒数拆分为时、分、秒
     */
    public static Map<String, String> timeTransformDate(Integer time) {
        // Example: 3725 gives hour 1; 3725 % 3600 = 125, so minute is 125 / 60 = 2 and second is
        // 125 % 60 = 5. A null argument throws NullPointerException on unboxing. Integer division
        // truncates toward zero, so negative input yields negative parts.
        int hour = time / 3600;

        //减去小时 ,获得当前分钟数
        int minute = (time % 3600) / 60;
        //获取秒数
        int second = (time % 3600) % 60;
        // The LinkedHashMap keeps hour, minute and second in that order for callers that iterate
        // it.
        Map<String, String> timeMap = new LinkedHashMap<>(3);
        timeMap.put("hour", String.valueOf(hour));
        timeMap.put("minute", String.valueOf(minute));
        timeMap.put("second", String.valueOf(second));

        return timeMap;
    }

    /**
     * 通过模型id获取 采集记录
     */
    public static DynamicObjectCollection getQueryDataRecord(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        return QueryServiceHelper.query("eb_collectionrecord", FIELDS, qfBuilder.toArray());
    }


    /**
     * 获取当前模型下所有采集方案
     */
    public static DynamicObjectCollection getQueryCollectionProject(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        return QueryServiceHelper.query("eb_collectionconfig", "id,name,number,status,apprecord", qfBuilder.toArray());
    }


    /**
     * 获取执行计划
     */
    public static DynamicObject[] getQueryExecuteProject(List<Long> ids) {
        // Unlike the query helpers above, this uses BusinessDataServiceHelper.load and returns
        // DynamicObject instances for the given IDs.
        QFBuilder qfBuilder = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.load("eb_collectionexecute", EXECUTE, qfBuilder.toArray());
    }

    /**
     * 获取执行计划
     */
    public static DynamicObject getQueryExecuteProject(String number) {
        QFBuilder qfBuilder = new QFBuilder("number", "=", number);
        return BusinessDataServiceHelper.loadSingle("eb_collectionexecute", EXECUTE, qfBuilder.toArray());
    }


    /**
     * 处理实体范围字段数据 ，返回范围下所包含的实体编码
     */
    public static List<String> getEntityRang(String entity, long modelId) {

        // A null entity throws NullPointerException here. An empty string skips parsing and
        // returns an empty list.
        if (!entity.isEmpty()) {
            List<String> accountIds = new ArrayList<>(16);
            // entity must be a JSON array of objects, each with number and scope. Integer.parseInt
            // below throws NumberFormatException when scope is missing or not numeric.
            List<Map<String, String>> serialize = SerializationUtils.fromJsonStringToList(entity, Map.class);
            IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
            for (Map<String, String> stringMap : serialize) {
                // Each range entry expands into the Entity members that getMember returns for its
                // number and scope. Overlapping entries add the same number more than once,
                // because the list is not de-duplicated.
                List<Member> members = ModelCacheServiceHelper.getMember(model.getModelobj(), SysDimensionEnum.Entity.getNumber(), stringMap.get("number"), Integer.parseInt(stringMap.get("scope")));
                for (Member member : members) {
                    accountIds.add(String.valueOf(member.getNumber()));
                }

            }

            return accountIds;
        }

        return new ArrayList<>();
    }


    /**
     * 获取执行计划下启用方案范围内、有读权限的组织成员id
     */
    public static List<Long> getExecuteProjectByEntity(Long modelId, Long executeId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("id", "=", executeId));
        // Filtering on both model and id means a plan from another model is reported as not found.
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("eb_collectionexecute", "id,name,number,entryentity.project", qfBuilder.toArray());
        if (dynamicObject.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未找到当前方案。", "DataCollectionUtil_0", "epm-eb-formplugin"));
        }
        //方案id
        List<Long> projectId = new ArrayList<>(16);
        // Each returned row adds its entryentity.project value, so a plan with several entries
        // yields several config IDs.
        dynamicObject.forEach(e -> {
            projectId.add(e.getLong("entryentity.project"));
        });

        QFBuilder qf = new QFBuilder("id", "in", projectId);
        // Only configs with status true count; disabled ones contribute no members.
        qf.add(new QFilter("status", "=", true));
        //查找每个方案包含的个体信息
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_collectionconfig", "id,entityrang", qf.toArray());
        //当前方案包含的实体
        List<Long> memberId = new ArrayList<>(16);
        for (DynamicObject object : dynamicObjects) {
            //获取当前方案范围内的
            String entityrang = object.getString("entityrang");
            List<Map<String, String>> entityrangList = SerializationUtils.fromJsonStringToList(entityrang, Map.class);
            // The model cache is fetched once per config, but its lookup depends only on modelId.
            IModelCacheHelper model = ModelCacheContext.getOrCreate(modelId);
            for (Map<String, String> stringMap : entityrangList) {
                // Members from all configs accumulate in one list, so the same ID can appear
                // several times.
                List<Member> members = ModelCacheServiceHelper.getMember(model.getModelobj(), SysDimensionEnum.Entity.getNumber(), stringMap.get("number"), Integer.parseInt(stringMap.get("scope")));
                members.forEach(d -> {
                    memberId.add(d.getId());
                });
            }

        }
        //组织权限管控
        if(memberId.size()==0){
            // With no members in range there is nothing to check permissions against, so the
            // result is empty.
            return new ArrayList<>(1);
        }
        Set<Long> perm = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, 0L, true);
        // A null permission set applies no restriction and returns every collected ID, duplicates
        // included.
        if(perm==null){
            return memberId;
        }
        // An empty permission set means no member is readable, so the result is empty.
        if(perm.size()==0){
            return new ArrayList<>(1);
        }
        // Keeps the permitted IDs that are also in range. Because it streams the Set, each ID
        // appears once, and the order follows the set's iteration order. Example: members [1, 2,
        // 2] and perm {2, 3} give [2].
        return perm.stream().filter(memberId::contains).collect(Collectors.toList());
    }

}
