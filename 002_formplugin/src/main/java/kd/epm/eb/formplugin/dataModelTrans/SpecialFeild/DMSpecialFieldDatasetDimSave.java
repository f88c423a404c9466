/*
 * Runs an import's dataset-dimension deletes with a filter built from the rows that are about to
 * be inserted. For each dataset, the dimension IDs currently stored are read, and the IDs in the
 * insert batch are removed from that set. Deletes for that dataset then exclude the remaining IDs.
 * Afterwards the delete parameters are dropped from the shared value map.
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

/**
 * 删除数据集维度,保留本次导入中的维度
 */
public class DMSpecialFieldDatasetDimSave {

    private static class InnerClass {
        private static DMSpecialFieldDatasetDimSave instance = new DMSpecialFieldDatasetDimSave();
    }

    public static DMSpecialFieldDatasetDimSave getInstance() {
        return InnerClass.instance;
    }

    private DMSpecialFieldDatasetDimSave() {
    }


    /**
     * Expects "delete" and "insert" keys in sqlValues and a "delete" statement in sqlStrs; the
     * statement's only placeholder must be the dataset ID.
     */
    public void datasetDimDelete(Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        List<Object[]> deleteArr = sqlValues.get("delete");
        List<Object[]> insertArr = sqlValues.get("insert");
        Map<Long, Set<Long>> tmpMap = new HashMap<>(16);
        // step1 归集集合
        arrangeNoDeleteData(insertArr, tmpMap);
        // step2 执行删除
        execDeleteDatasetDim(sqlStrs, deleteArr, tmpMap);
        // step3 删除执行值
        sqlValues.remove("delete");
    }

    /**
     * tmpMap ends up holding, for each dataset, the stored dimension IDs that this insert batch
     * does not contain. Insert rows carry the dataset ID at index 0 and the dimension ID at index
     * 3.
     */
    private void arrangeNoDeleteData(List<Object[]> insertArr, Map<Long, Set<Long>> tmpMap) {
        for (Object[] objects : insertArr) {
            if (objects == null || objects.length < 4) {
                continue;
            }
            Long datasetId = loadId(objects[0]);
            Long dimId = loadId(objects[3]);
            if (IDUtils.isNull(dimId) || IDUtils.isNull(datasetId)) {
                continue;
            }

            // The database is queried only the first time a dataset appears; later insert rows
            // remove their dimension from the cached set. A dataset with no stored dimensions gets
            // no entry.
            Set<Long> dbDimenIds = tmpMap.get(datasetId);
            if (dbDimenIds == null) {
                QFilter qFilter = new QFilter("id", "=", datasetId);
                DynamicObjectCollection collection = QueryServiceHelper.query(DataModelTransEnum.dataset.getFormID(), "entryentity.datasetdim.id", qFilter.toArray());
                if (collection.size() == 0) {
                    continue;
                }
                dbDimenIds = collection.stream().map(dynamicObject -> dynamicObject.getLong("entryentity.datasetdim.id")).collect(Collectors.toSet());
            }

            dbDimenIds.remove(dimId);

            tmpMap.put(datasetId, dbDimenIds);
        }
    }

    private void execDeleteDatasetDim(Map<String, String> sqlStrs, List<Object[]> deleteArr, Map<Long, Set<Long>> tmpMap) {
        String initSql = sqlStrs.get("delete");

        SqlBuilder sql = new SqlBuilder();

        List<Object[]> initParams = new ArrayList<>(deleteArr.size() * 2 + 1);
        for (Object[] objects : deleteArr) {
            if (objects == null || objects.length == 0) {
                continue;
            }
            Long datasetId = loadId(objects[0]);
            Set<Long> dimIdSet = tmpMap.get(datasetId);
            // Without a set of IDs to keep, the delete runs unchanged as part of a batch, using
            // the row's own parameters.
            if (dimIdSet == null || dimIdSet.size() == 0) {
                initParams.add(objects);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(initSql);

                // Example: dataset 10 is inserted with dimensions 1 and 2 while dimensions 1, 2
                // and 3 are stored. The delete becomes "... and fdatasetdim not in (?)" with
                // parameters [10, 3], so dimension 3 is kept.
                stringBuilder.append(" and fdatasetdim not in (");
                List<String> placeholders = new ArrayList<>(dimIdSet.size() * 2 + 1);
                List<Object> paramList = new ArrayList<>(dimIdSet.size() * 2 + 1);
                for (Long dimId : dimIdSet) {
                    placeholders.add("?");
                    paramList.add(dimId);
                }
                stringBuilder.append(String.join(",", placeholders));
                stringBuilder.append(");");

                // The dataset ID goes first because it fills the original statement's placeholder,
                // ahead of the IN-list values.
                paramList.add(0, objects[0]);

                sql.append(stringBuilder.toString(), paramList);
            }
        }


        // Plain deletes run as a single batch on BgFormConstant.DBROUTE, while filtered deletes
        // are collected into one SqlBuilder and run on BgBaseConstant.epm.
        if (initParams.size() > 0) {
            DB.executeBatch(BgFormConstant.DBROUTE, initSql, initParams);
        }

        if (!sql.isEmpty()) {
            DB.execute(BgBaseConstant.epm, sql);
        }


    }


    private Long loadId(Object value) {
        // Any value that is not a Long becomes null, so those insert rows are skipped and those
        // delete rows run unfiltered.
        if (!(value instanceof Long)) {
            return null;
        }
        return (Long) value;
    }

}
