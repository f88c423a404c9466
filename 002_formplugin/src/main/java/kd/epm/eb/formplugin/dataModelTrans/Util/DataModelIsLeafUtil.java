/*
 * Recomputes the isleaf flag of every member in each dimension of a model from the parent links
 * stored in the database: a member counts as a leaf exactly when no member of the same dimension
 * names it as its parent. For each dimension taken from the model cache, member ids and parent ids
 * are loaded, split into leaf and non-leaf sets, and each set is loaded and saved with its flag.
 * When asked, the model cache is rebuilt afterwards.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class DataModelIsLeafUtil {

    /**
     * Keys of the map that getNeedUpdateSets returns.
     */
    public final static String LEAF = "leaf";
    public final static String NOTLEAF = "notleaf";

    public static void repairDimMemberLeafStatus(Long modelId,Boolean isRefreshCache){
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<Long, Dimension> dimensions = modelCacheHelper.getDimensions();
        // Capacity for each dimension's parent-id set. For example, 8 dimensions give 8*1.75+1 =
        // 15.
        int initSize=(int) (dimensions.size()*1.75+1);
        Iterator<Map.Entry<Long, Dimension>> iterator = dimensions.entrySet().iterator();
        // 遍历所有维度，刷新成员的isleaf数据
        while (iterator.hasNext()){
            Map.Entry<Long, Dimension> next = iterator.next();
            Dimension dimension = next.getValue();
            String dimensionNumber = dimension.getNumber();
            // The member entity is looked up from the dimension number, ignoring case.
            String entityName = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimensionNumber);
            Set<Long> parentIdSet = new HashSet<>(initSize);
            // 获取所有成员id，并将父节点id收集到parentIdSet
            Set<Long> ids = loadDBParentIdAndNotLeafSet(modelCacheHelper,dimension,parentIdSet,entityName);
            // 准备更新状态
            updateIsLeafStatus(entityName,parentIdSet,ids);
        }
        // Runs only after every dimension has been saved, so the rebuilt cache reads the new
        // flags.
        if(Boolean.TRUE.equals(isRefreshCache)){
            // 刷新缓存
            ModelCacheContext.getOrCreate(modelId,true);
        }
    }

    // 查询维度下所有成员的id，并收集父节点id
    private static Set<Long> loadDBParentIdAndNotLeafSet(IModelCacheHelper modelCacheHelper,Dimension dimension, Set<Long> parentIdSet,String entityName) {
        Set<Long> idSet = new HashSet<>(16);
        Long modelId = modelCacheHelper.getModelobj().getId();
        QFilter qFilter = new QFilter("model.id","=",modelId);
        qFilter.and(new QFilter("dimension.id","=",dimension.getId()));
        // Filtering by both model and dimension keeps parent links within this dimension, so a
        // member counts as a parent only for its own dimension.
        DataSet ds = QueryServiceHelper.queryDataSet(entityName, entityName, "id,parent.id,isleaf",qFilter.toArray(), "");
        try(DataSet s= ds){
            while(ds != null && ds.hasNext()) {
                Row row = ds.next();
                // 设置父节点
                parentIdSet.add(row.getLong("parent.id"));
                Long id;
                // Ids are kept only when IDUtils.isNotNull accepts them, while parent ids are
                // added without that check.
                if(IDUtils.isNotNull(id = row.getLong("id"))){
                    idSet.add(id);
                }
            }
        }
        return idSet;
    }

    // 修改状态
    private static void updateIsLeafStatus(String entityName,Set<Long> parentIdSet,Set<Long> pkIds){
        // Every member is rewritten, even one whose flag is already correct. A null map means the
        // dimension has no members, so nothing is saved.
        Map<String, Set<Long>> needUpdateIds= getNeedUpdateSets(parentIdSet,pkIds);
        if(needUpdateIds==null){
            return;
        }
        queryAndModifyIsleaf(entityName,needUpdateIds.get(LEAF),true);
        queryAndModifyIsleaf(entityName,needUpdateIds.get(NOTLEAF),false);
    }

    // 获取需要更新为父节点或者子节点的集合
    private static Map<String, Set<Long>> getNeedUpdateSets(Set<Long> parentIdSet, Set<Long> pkIds) {
        Map<String, Set<Long>> returns = new HashMap<>(5);
        Set<Long> notLeafs = new HashSet<>(16);
        Set<Long> leafs = new HashSet<>(16);
        if(CollectionUtils.isEmpty(pkIds)){
            return null;
        }
        // Example: members 1, 2 and 3, where 2 and 3 have parent 1, give notleaf {1} and leaf {2,
        // 3}.
        for(Long pkId:pkIds){
            if(parentIdSet.contains(pkId)){
                notLeafs.add(pkId);
            }else{
                leafs.add(pkId);
            }
        }
        returns.put(LEAF,leafs);
        returns.put(NOTLEAF,notLeafs);
        return returns;
    }

    //进行批量更新
    private static void queryAndModifyIsleaf(String entityName,Set<Long> pkIds,boolean isLeaf) {
        if(CollectionUtils.isEmpty(pkIds)){
            return;
        }
        // Loads only id and isleaf, sets the flag on each member and saves them all in one update
        // call.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName,
                "id,isleaf",
                new QFilter("id","in",pkIds).toArray());
        for(int i=0;i<dynamicObjects.length;i++){
            dynamicObjects[i].set("isleaf",isLeaf);
        }
        SaveServiceHelper.update(dynamicObjects);
    }
}
