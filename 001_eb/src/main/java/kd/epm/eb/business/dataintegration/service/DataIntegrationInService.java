/*
 * Runs one data collection from the integration cloud for the dimension members picked on the
 * page, by temporarily rewriting the parameter and filter entries of the cloud copy scheme behind
 * the scheme's trigger. syncData turns the picked members into member numbers and has
 * getFilterParamMap map them onto single source fields. Under a distributed lock per trigger, it
 * clears the copy scheme's entries and writes one string parameter and one "in" filter per source
 * field. It then calls the remote syncExecute service, restores the original rows with
 * restoreEntries and raises an error if the result does not report success.
 */
package kd.epm.eb.business.dataintegration.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 集成云插件源
 */
public class DataIntegrationInService {
    private static final Log log = LogFactory.getLog(DataIntegrationInService.class);

    /**
     * Holder idiom: the single instance is created on the first getInstance call.
     */
    private static class InnerClass{
        private static DataIntegrationInService instance = new DataIntegrationInService();
    }
    public static DataIntegrationInService getInstance(){
        return InnerClass.instance;
    }
    private DataIntegrationInService(){ }

    /**
     * 数据采集 - 采集数据并返回结果
     * @param diDy 集成云数据方案
     * @param paramMap 采集页面勾选的多维数据集维度及其成员 key=维度编码,value=成员列表
     */
    public void syncData(DynamicObject diDy, Map<String, List<Member>> paramMap)  {

        // Reloads the full scheme from the database; only the id of the passed object is used, and
        // the reloaded object replaces it.
        diDy = BusinessDataServiceHelper.loadSingle( diDy.getLong("id"), "eb_integration");
        //维度编码->成员编码列表
        Map<String, List<String>> dimMemberParamMap = paramMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream().map(BaseCache::getNumber).collect(Collectors.toList())));

        //维度编码映射到集成云 维度编码->成员编码列表
        Map<String, List<String>> filterParamMap = getFilterParamMap(diDy, dimMemberParamMap);

        // The trigger is checked before any locking, so a deleted trigger fails without touching
        // the copy scheme.
        long triggerid = diDy.getLong("triggerid.id");
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerid, "isc_data_copy_trigger");
        if (trigger == null) {
            throw new KDBizException(ResManager.loadKDString("\u96c6\u6210\u4e91\u542f\u52a8\u65b9\u6848\u88ab\u5220\u9664", "DataIntegrationInService_1", "epm-eb-business"));
        }
        //防止并发启动
        DLock lock = DLock.create("fi/epm/eb/dataintegrationin/"+triggerid);

        // The lock name includes the trigger id, so two collections on the same trigger run one
        // after the other. The outer finally releases it on every path.
        lock.lock();
        try{
            //清除复制方案参数
            long dataCopyId = trigger.getLong("data_copy.id");
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(dataCopyId, "isc_data_copy");
            // A second, independent load of the same copy scheme. Its collections are never
            // modified, so they keep the original rows that the finally block later restores.
            DynamicObject dataCopyBak = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy.id"), "isc_data_copy");
            MainEntityType mainEntity = (MainEntityType)dataCopy.getDataEntityType();
            DynamicObjectCollection params = dataCopy.getDynamicObjectCollection("param_entries");
            DynamicObjectCollection filters = dataCopy.getDynamicObjectCollection("filter_entries");

            DynamicObjectCollection paramsBak = dataCopyBak.getDynamicObjectCollection("param_entries");
            DynamicObjectCollection filtersBak = dataCopyBak.getDynamicObjectCollection("filter_entries");

            // The old entries are cleared and saved before the new ones are added, so the service
            // only sees the filters built for this run.
            params.clear();
            filters.clear();
            SaveServiceHelper.save(new DynamicObject[] {dataCopy});
            OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[] { dataCopy }, OperateOption.create());

            //生成参数
            HashMap<String, Object> filterMap = Maps.newHashMapWithExpectedSize(20);

            // Entity types used to create new rows for the two entry collections.
            EntityType paramType = mainEntity.getAllEntities().get("param_entries");
            EntityType filterType = mainEntity.getAllEntities().get("filter_entries");
            for( Map.Entry<String, List<String>> entry :  filterParamMap.entrySet() ) {
                // Each source field gets a variable; for example, source field org yields var_org,
                // declared as a string parameter and referenced by an "in" filter on column org.
                String varName = "var_"+entry.getKey();

                DynamicObject param = new DynamicObject(paramType);
                param.set("params_name", varName);
                param.set("params_data_type", "string");
                params.add(param);

                DynamicObject filter = new DynamicObject(filterType);
                filter.set("filter_column", entry.getKey());
                filter.set("filter_compare", "in");
                filter.set("filter_value_var", varName);
                filters.add(filter);

                // Each member number is wrapped in double quotes as it stands; members A and B
                // give the value ["A","B"].
                String valStr = entry.getValue().stream().map( e->"\""+e+"\"").collect(Collectors.joining(","));
                filterMap.put(varName, "["+ valStr +"]");
            }

            // Persists the new entries, then reloads the scheme so that the restore below works on
            // the saved state.
            SaveServiceHelper.save(new DynamicObject[]{dataCopy});
            //重新加载复制方案
            dataCopy = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy.id"), "isc_data_copy");
            log.info("syncExecute_filterMap:"+ JSON.toJSONString(filterMap));
            //缓存采集的参数
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
            // Stores the page selection, still in page dimension and member numbers before any
            // mapping, under a key that includes the trigger id.
            cache.put("dataintegrationinFilter"+triggerid, JSON.toJSONString(dimMemberParamMap));

            //执行启动方案
            String trNumber = trigger.getString("number");
            // Declared outside the inner try so the restore in finally runs even when the call
            // throws, while the result stays usable afterwards.
            Map<String, Object> resMap;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> res = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
                        "ISCDataCopyService", "syncExecute", new Object[]{trNumber, filterMap}
                );
                resMap = res;
                log.info("\u6267\u884c\u542f\u52a8\u65b9\u6848\u8fd4\u56de\u7ed3\u679c\uff1a"+JSON.toJSONString(resMap));
            } finally {
                //恢复复制方案原有的参数与过滤条件
                restoreEntries(dataCopy.getDynamicObjectCollection("param_entries"), paramsBak);
                restoreEntries(dataCopy.getDynamicObjectCollection("filter_entries"), filtersBak);
                SaveServiceHelper.save(new DynamicObject[]{dataCopy});
            }


            // A missing result, a missing success flag or false all count as failure.
            Boolean success = MapUtils.getBoolean(resMap, "success");
            if (success == null || !success) {
                String errorMsg = MapUtils.getString(resMap, "msg");
                if (errorMsg != null) {
                    // Drops everything from the first occurrence of "http" onward, so only the
                    // leading text of the message reaches the user.
                    int _index = errorMsg.indexOf("http");
                    if (_index >= 0) {
                        errorMsg = errorMsg.substring(0, _index);
                    }
                }
                log.error("\u6267\u884c\u91c7\u96c6\u65b9\u6848\u5931\u8d25:" + errorMsg);
                throw new KDBizException(ResManager.loadResFormat("\u6267\u884c\u91c7\u96c6\u65b9\u6848\u5931\u8d25:%1", "DataIntegrationInService_0", "epm-eb-business", errorMsg));
            }
        }finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the entries with copies of the backed-up rows, property by property.
     */
    private void restoreEntries(DynamicObjectCollection entries, DynamicObjectCollection backup) {
        // Replaces the target rows: one new row for each backup row, with every property of the
        // backup row's type copied across, including its values as read from the backup load.
        entries.clear();
        for (DynamicObject doj : backup) {
            DataEntityPropertyCollection properties = doj.getDataEntityType().getProperties();
            DynamicObject dynamicObject = entries.addNew();
            for (IDataEntityProperty prop : properties) {
                dynamicObject.set(prop,doj.get(prop));
            }
        }
    }

    /**
     * 获取要过滤出的数据和成员
     * @param diDy 集成云数据方案
     * @param pageParamMap 维度编码->成员编码列表
     * @return 要过滤出的数据和成员
     */
    private Map<String, List<String>> getFilterParamMap(DynamicObject diDy, Map<String, List<String>> pageParamMap){
        // Keyed by target dimension number; Collectors.toMap throws IllegalStateException if two
        // mapping rows share a target dimension.
        DynamicObjectCollection dimmapCol = diDy.getDynamicObjectCollection("dimmapentity");
        List<DataIntegrationDimMap> dimMapList = DataIntegrationDimMap.of(dimmapCol);
        Map<String, DataIntegrationDimMap> tarDimNumberMap = dimMapList.stream().collect(Collectors.toMap(DataIntegrationDimMap::getDimtarget, e -> e));

        //成员映射方案ID -> 成员编码映射
        Map<Long, Map<String, String>> srcDimMemberMapperMap = DataIntegrationDataService.getInstance().buildDimMemberMapperMap(dimMapList, Boolean.FALSE,false);
        Map<Long, Map<String, String>> tarDimMemberMapperMap = DataIntegrationDataService.getInstance().buildDimMemberMapperMap(dimMapList,Boolean.TRUE,  false);

        // The model cache is used only to get the dimension name for the conflict message.
        IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(diDy.getLong("modelid.id"));
        Map<String, List<String>> filterParamMap = Maps.newHashMapWithExpectedSize(20);

        for(Map.Entry<String, List<String>> entry :  pageParamMap.entrySet() ){
            String dimNumber = entry.getKey();
            List<String> members = entry.getValue();

            Dimension dimension = tarModelCache.getDimension(dimNumber);

            DataIntegrationDimMap dimMapper = tarDimNumberMap.get(dimNumber);
            String[] srcArr = StringUtils.split(dimMapper.getDimsource(), ",");

            //只处理目标维度对应一个源维度的情况
            if(srcArr==null || srcArr.length != 1){
                continue;
            }
            String srcField = srcArr[0];
            if(StringUtils.isBlank(srcField)){
                continue;
            }
            List<String> valList = new ArrayList<>(members.size());
            for(String memberNumber : members){
                Map<String, String> srcMemberMapperMap = srcDimMemberMapperMap.get(dimMapper.getDimmembmapid());
                //成员映射方案与默认映射规则冲突时提示
                if(srcMemberMapperMap!=null && srcMemberMapperMap.containsKey(memberNumber)){
                    String tarVal = srcMemberMapperMap.get(memberNumber);
                    if( !memberNumber.equals(tarVal)){
                        throw new KDBizException(ResManager.loadResFormat("%1\u9ed8\u8ba4\u6620\u5c04\u89c4\u5219(%2)\u4e0e\u6210\u5458\u6620\u5c04\u65b9\u6848(%3)\u51b2\u7a81\uff0c\u8bf7\u4fee\u6539\u6210\u5458\u6620\u5c04\u65b9\u6848\u540e\u518d\u6b21\u91cd\u8bd5\u3002",
                                "DataIntegrationInService_2", "epm-eb-business",
                                dimension.getName(),memberNumber+"->"+memberNumber, memberNumber+"->"+tarVal));
                    }
                }

                //按成员映射转换成员编码
                Map<String, String> tarMemberMapperMap = tarDimMemberMapperMap.get(dimMapper.getDimmembmapid());
                // A member found in the table is replaced by its mapped number; otherwise it is
                // kept. For example, members [E1,E2] with E1→O1 under source field org give
                // org→[O1,E2].
                if(tarMemberMapperMap!=null && tarMemberMapperMap.containsKey(memberNumber)){
                    memberNumber  = tarMemberMapperMap.get(memberNumber);
                }
                valList.add(memberNumber);
            }
            filterParamMap.put(srcField,valList);
        }
        // Only page dimensions that pass the checks appear in the result; an empty page map gives
        // an empty result.
        return filterParamMap;
    }
}
