/*
 * Adjusts the delete step of a bizmodel view entry save so that dimension rows are deleted
 * selectively. Insert rows are first grouped by bizmodel id, collecting for each bizmodel the
 * dimension ids stored in its view entries minus those being inserted. The delete for that
 * bizmodel then excludes those ids, while bizmodels with no such ids use the plain delete in one
 * batch. Finally the delete parameters are removed from sqlValues so the caller does not run them
 * again.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;

public class DMSpecialFieldViewentrySave {
    private static class InnerClass {
        private static DMSpecialFieldViewentrySave instance = new DMSpecialFieldViewentrySave();
    }

    public static DMSpecialFieldViewentrySave getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFieldViewentrySave() {

    }

    /**
     * Both the insert and delete lists must be present in sqlValues. The collection step must run
     * first because the delete step reads the map it fills.
     */
    public void bizmodelDimDelete( Map<String,String> sqlStrs, Map<String, List<Object[]>> sqlValues ){
        // 如果主数据有需删除的数据，那么需要判断下，其下的数据是否有需拷贝的维度
        List<Object[]> deleteArr = sqlValues.get("delete");
        // 将需要拷贝的维度按 父id分类
        List<Object[]> insertArr = sqlValues.get("insert");
        Map<Long, Set<Long>> tmpMap = new HashMap<>(16);
        arrangeNoDeleteData(insertArr, tmpMap);
        // 构造所有删除对象父级id 和其下待保存的维度id
        execDeleteBizmodelDim(sqlStrs, deleteArr, tmpMap);
        // 剔除删除数据
        sqlValues.remove("delete");


    }

    /**
     * Rows are read with the bizmodel id at index 0 and the dimension id at index 3; rows shorter
     * than four, or with either id not a Long, are ignored.
     */
    private void arrangeNoDeleteData(List<Object[]> insertArr, Map<Long, Set<Long>> tmpMap) {
        for (Object[] objects : insertArr) {
            if( objects == null || objects.length < 4 ){
                continue;
            }
            Long bizmodelId = loadId(objects[0]);
            Long dimId = loadId(objects[3]);
            if( IDUtils.isNull(dimId) || IDUtils.isNull(bizmodelId) ){
                continue;
            }
            Set<Long> dbDimenIds = tmpMap.get(bizmodelId);
            // Stored dimensions are queried once per bizmodel, and later rows reuse and shrink the
            // cached set. When the query returns nothing the bizmodel is not cached, so its next
            // row queries again.
            if( dbDimenIds == null  ){
                QFilter qFilter = new QFilter("id","=",bizmodelId);
                DynamicObjectCollection collection = QueryServiceHelper.query(
                        DataModelTransEnum.bizmodel.getFormID(), "viewentry.dimension.id",
                        qFilter.toArray() );
                if( collection.size() == 0 ){
                    continue;
                }
                dbDimenIds = collection.stream().map(o -> o.getLong("viewentry.dimension.id")).collect(Collectors.toSet());
            }
            // Example: stored dimensions {1,2,3} with inserts for 2 and 3 leave {1}.
            dbDimenIds.remove(dimId);
            tmpMap.put(bizmodelId,dbDimenIds);
        }
    }

    private void execDeleteBizmodelDim( Map<String,String> sqlStrs, List<Object[]> deleteArr, Map<Long, Set<Long>> tmpMap ){
        String initSql = sqlStrs.get("delete");
        SqlBuilder sql = new SqlBuilder();
        List<Object[]> initParams = new ArrayList<>( deleteArr.size() * 2 + 1 );
        for (Object[] objects : deleteArr) {
            if( objects == null || objects.length == 0 ){
                continue;
            }
            Long bizmodelId = loadId(objects[0]);
            Set<Long> dimIdSet = tmpMap.get(bizmodelId);
            // A bizmodel with no remaining ids, including one never seen among the inserts, gets
            // the plain delete with its full original parameters.
            if( dimIdSet == null || dimIdSet.size() == 0 ){
                // 不存在则加入初始执行sql列表
                initParams.add( objects );
            }else {
                // The added clause relies on the base delete binding the bizmodel id as its only
                // parameter, which is put first, followed by one placeholder per kept dimension.
                // With the set {1} the statement ends in "and fdimensionid not in (?);" with
                // params [bizmodelId, 1].
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(initSql);
                stringBuilder.append(" and fdimensionid not in (");
                List<String> placeholders = new ArrayList<>( dimIdSet.size() * 2 + 1 );
                List<Object> paramList = new ArrayList<>( dimIdSet.size() * 2 + 1 );
                for (Long dimId : dimIdSet) {
                    placeholders.add("?");
                    paramList.add(dimId);
                }
                stringBuilder.append(String.join(",",placeholders));
                stringBuilder.append(");");
                paramList.add(0, objects[0] );
                sql.append(stringBuilder.toString(), paramList);
            }
        }

        // Plain deletes run as a single batch; the filtered ones run as one combined statement
        // built up in the SqlBuilder.
        if( initParams.size() > 0 ) {
            DB.executeBatch(BgFormConstant.DBROUTE, initSql, initParams);
        }
        if( !sql.isEmpty() ) {
            DB.execute(BgBaseConstant.epm, sql);
        }

    }

    private Long loadId(Object value){
        // Only Long values are accepted; any other type, including null, yields null so the row is
        // skipped.
        if( !(value instanceof Long) ){
            return null;
        }
        return (Long) value;
    }

}
