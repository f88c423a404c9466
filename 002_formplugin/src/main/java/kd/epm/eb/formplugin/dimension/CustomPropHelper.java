/*
 * Resolves custom properties of a budget model against dimension members. The two
 * getDimMembByCusProp overloads turn property-value ids into the ids of the members that hold
 * them. The other two methods build nested lookup maps from the cached eb_custompropertyvalue
 * entity. Member-to-value links are read directly from t_eb_memberpropertyvalue with one bind
 * placeholder per id, and property metadata comes from BusinessDataServiceHelper.loadFromCache
 * filtered by model. The methods share no state, can be called in any order, and each returns a
 * new mutable HashMap or HashSet.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.dao.formula.MembPropPO;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;

public class CustomPropHelper {

    /**
     * 根据自定义属性获取成员
     */
    public static Set<Long> getDimMembByCusProp(Set<Long> propVals) {
        Set<Long> membIds = new HashSet<>(16);

        // A null or empty input skips the query and returns an empty set, so an empty IN list is
        // never sent to the database.
        if (propVals != null && propVals.size() > 0) {
            StringBuilder sb = new StringBuilder("select fid from t_eb_memberpropertyvalue where fpropertyvalueid in(");
            // getBatchParamsSql is sized to the number of values, so the placeholder count matches
            // the array bound as parameters.
            sb.append(SqlBatchUtils.getBatchParamsSql(propVals.size()));
            sb.append(')');
            try (DataSet dataSet = DB.queryDataSet("getDimMembByCusProp", new DBRoute("EPM"), sb.toString(), propVals.toArray())) {
                for (Row row : dataSet) {
                    // A member linked to several of the requested values appears only once,
                    // because the results go into a set.
                    membIds.add(row.getLong("fid"));
                }
            }
        }
        return membIds;
    }

    /**
     * 查询成员, 属性没有对应成员的,添加默认成员0
     */
    public static Set<Long> getDimMembByCusProp(Set<Long> propVals, boolean addDefaultRecord) {
        Set<Long> membIds = getDimMembByCusProp(propVals);
        // 0L is added only when values were supplied and nothing matched. For example, input
        // {11,12} with no links returns {0}, while null or an empty input returns {}.
        if (addDefaultRecord && membIds.isEmpty() && propVals != null && propVals.size() > 0) {
            membIds.add(0L);
        }
        return membIds;
    }


    /**
     * @return dimId->propNum->MembPropPO
     */
    public static Map<Long, Map<String, MembPropPO>> getAllMembPropInfo(Long modelId) {
        QFBuilder qf = new QFBuilder();
        qf.add("property.model", "=", modelId);
        // Every value of every custom property in the model is loaded in one call. The property's
        // own fields come through the property reference, so one row per value is enough to
        // rebuild both levels.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue",
                "id,number,name,property.id,property.number,property.name,property.dimension",
                qf.toArrays());
        Map<Long, Map<String, MembPropPO>> result = new HashMap<>(16);
        for (DynamicObject obj : objectDynamicObjectMap.values()) {
            DynamicObject property = obj.getDynamicObject("property");
            Long dimId = property.getLong("dimension.id");
            String propNum = property.getString("number");
            // The outer key is the property's dimension id and the inner key is the property
            // number; the first value seen for a dimension creates its map.
            Map<String, MembPropPO> allPropInfo = result.computeIfAbsent(dimId, key -> new HashMap<>(16));

            //属性及属性值的管理
            MembPropPO propPO = allPropInfo.computeIfAbsent(propNum, key -> {
                MembPropPO po = new MembPropPO();
                String propName = property.getString("name");
                Long propId = property.getLong("id");
                po.setId(propId);
                po.setName(propName);
                po.setNumber(propNum);
                po.setVal(false);
                return po;
            });

            String propValName = obj.getString("name");
            String propValNum = obj.getString("number");
            Long propValId = obj.getLong("id");
            MembPropPO propValPO = new MembPropPO();
            propValPO.setId(propValId);
            propValPO.setNumber(propValNum);
            propValPO.setName(propValName);
            propValPO.setVal(true);
            // Values are stored as val=true children keyed by value number, so two values with the
            // same number under one property keep only the last. For example, property P with
            // values V1 and V2 in dimension 3 gives {3:{P:node P with children V1,V2}}.
            propPO.getChilds().put(propValNum, propValPO);
        }
        return result;
    }


    /**
     * 获取维度下成员都有哪些自定义属性和属性值
     *
     * @return dimId->memberId->propNum->list propValnum
     */
    public static Map<Long, Map<Long, Map<String, Set<String>>>> getAllPropInfOnMemb(Long modelId, Long dimId) {
        QFBuilder qb = new QFBuilder("property.model", "=", modelId);
        // With a null dimId, every dimension of the model is covered.
        if (dimId != null) {
            qb.add("property.dimension", "=", dimId);
        }
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", "id,number,property.id,property.number,property.dimension", qb.toArrays());
        Map<Long,Map<String,Object>> propInfo = new HashMap<>(10);
        for (DynamicObject dynamicObject : objectDynamicObjectMap.values()) {
            DynamicObject property = dynamicObject.getDynamicObject("property");
            Long dimensionId = property.getLong("dimension.id");
            Long propValId= dynamicObject.getLong("id");
            String propValNum = dynamicObject.getString("number");
            String propNum = property.getString("number");

            // propInfo maps each property-value id to its dimension, property number and value
            // number. The SQL rows below carry only ids and are translated through this map
            // without another query.
            Map<String, Object> info = new HashMap<>(3);
            info.put("dimId",dimensionId);
            info.put("propValNum",propValNum);
            info.put("propNum",propNum);
            propInfo.put(propValId,info);
        }

        Map<Long,Map<Long,Map<String,Set<String>>>> result = new HashMap<>(16);
        // No values means no bind parameters, so the method returns before building an empty IN
        // clause.
        if(propInfo.size()==0){
            return result;
        }

        StringBuilder sb = new StringBuilder("select fid as memberId,fpropertyvalueid as propValId from t_eb_memberpropertyvalue where fpropertyvalueid in (");
        // The parameter array comes from the same key set that sized the placeholder list, so the
        // two counts always match.
        sb.append(SqlBatchUtils.getBatchParamsSql(propInfo.size())).append(')');

        try (DataSet dataSet = DB.queryDataSet("getAllPropInfOnMemb", new DBRoute("epm"), sb.toString(), propInfo.keySet().toArray())) {
            for (Row row : dataSet) {
                Long dimMembId = row.getLong("memberId");
                Long propValId = row.getLong("propValId");
                Map<String, Object> info = propInfo.get(propValId);
                // Rows whose value id is not in propInfo are skipped rather than being cast from
                // null.
                if(info!=null){
                    Long dimensionId = (Long)info.get("dimId");
                    String propNum = (String)info.get("propNum");
                    String propValNum = (String)info.get("propValNum");

                    // Builds dimension → member → property number → value numbers. For example,
                    // member 7 holding values V1 and V2 of property P in dimension 3 ends up as
                    // {3:{7:{P:[V1,V2]}}}, and a repeated link adds nothing new to the set.
                    Map<Long,Map<String,Set<String>>> dimResult = result.computeIfAbsent(dimensionId,key->new HashMap<>(16));
                    Map<String,Set<String>> membResult = dimResult.computeIfAbsent(dimMembId,key->new HashMap<>(16));
                    Set<String> valNums = membResult.computeIfAbsent(propNum,key->new HashSet<>(16));
                    valNums.add(propValNum);
                }
            }
        }
        return result;
    }
}
