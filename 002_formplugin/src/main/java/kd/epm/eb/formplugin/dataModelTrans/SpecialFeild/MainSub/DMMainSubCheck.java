/*
 * Decides, while a main model's data is imported into sub-models, which fields of an imported line
 * may be written. isSyncNotNeedUpdate marks the parent, long number and level fields to be left
 * alone during a sub-model sync. canSyncFields keeps a per-table whitelist, and for the entity and
 * view member tables allows the two intercompany flags only for ids listed in the import
 * parameter's entity-by-IC map. The field sets are static constants, and the one instance comes
 * from getInstance.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.TableEntity;

import org.apache.commons.collections4.CollectionUtils;

public class DMMainSubCheck {

    /**
     * These fields are skipped only in a sub-model sync; a regular import still updates them.
     */
    private static final Set<String> notNeedCheckFieldsForSync = Sets.newHashSet("FPARENTID", "FLONGNUMBER", "FLEVEL");

    private static final Set<String> entityCanSyncFields = Sets.newHashSet("FCURRENCYID", "FSYNCDATE", "FSYNCSTATUS", "FPARENTID", "FLEVEL", "FLONGNUMBER");
    private static final Set<String> accountCanSyncFields = Sets.newHashSet("FAGGOPRT", "FACCOUNTTYPE", "FDRCRDIRECT", "FSYNCDATE", "FSYNCSTATUS", "FPARENTID", "FLEVEL", "FLONGNUMBER");
    /**
     * The common set is the base that the entity and account sets repeat and extend; the two
     * modify-time fields are allowed on top of all three.
     */
    private static final Set<String> commonSyncFields = Sets.newHashSet("FSYNCDATE", "FSYNCSTATUS", "FPARENTID", "FLEVEL", "FLONGNUMBER");
    /**
     * These two flags are judged per record id, not per table, in canSyncFields.
     */
    private static final Set<String> icEntityFields = Sets.newHashSet("FISINNERORG", "FISOUTERORG");
    private static final Set<String> modifyDataFields = Sets.newHashSet("FMODIFYTIME", "FMODIFYDATE");

    private static class InnerClass {
        private static DMMainSubCheck instance = new DMMainSubCheck();
    }

    public static DMMainSubCheck getInstance() {
        return DMMainSubCheck.InnerClass.instance;
    }

    private DMMainSubCheck() {

    }

    /**
     * 子模型同步时，不再更新的字段
     */
    public boolean isSyncNotNeedUpdate(String value, DataModelInnerParam innerParam) {
        //分为常规导入和子模型同步
        Boolean subSync = innerParam.getImportParam().getMainSubImportParam().getSubSync();
        //是否为子模型同步
        if (subSync) {
            // The sub-sync flag is unboxed, so the import parameter must have it set to true or
            // false.
            String fieldName = innerParam.getCurrentLine().getFieldName();
            if (notNeedCheckFieldsForSync.contains(fieldName)) {//parent,long_number,level
                return true;
            }
        }
        // Regular imports, and sub-sync fields outside the set, return false, so the field is
        // updated.
        return false;
    }

    public boolean canSyncFields(DataModelInnerParam innerParam, String fieldName, String tableName) {
        // The view member table name is matched ignoring case; the entity, account and
        // user-defined checks below use exact equals.
        if (StringUtils.equalsIgnoreCase(DataModelTransEnum.viewmember.getTableName(), tableName)) {
            if (icEntityFields.contains(fieldName)) {
                DataModelImportParam importParam = innerParam.getImportParam();

                Map<Long, Set<Long>> entityByIc = importParam.getMainSubImportParam().getEntityByIc();
                JSONObject lineJsonObj = innerParam.getCurrentLine().getLineJsonObj();
                // A line without FVIEW cannot be matched to a view, so its intercompany flags are
                // not synced.
                if (lineJsonObj == null || !lineJsonObj.containsKey("FVIEW")) {
                    return false;
                }
                Long fview = lineJsonObj.getLong("FVIEW");
                Long fid = lineJsonObj.getLong("FID");
                // Example: map {100: [5, 6]}, line FVIEW 100 and FID 6 gives true; FID 7 or an
                // FVIEW not in the map gives false.
                Set<Long> longs = entityByIc.get(fview);
                if (CollectionUtils.isNotEmpty(longs)) {
                    return longs.contains(fid);
                }
                return false;
            }
            // Every other view member field syncs.
            return true;
        }

        if (StringUtils.equals(DataModelTransEnum.Entity.getTableName(), tableName)) {
            JSONObject lineJsonObj = innerParam.getCurrentLine().getLineJsonObj();
            if (icEntityFields.contains(fieldName)) {
                DataModelImportParam importParam = innerParam.getImportParam();
                Map<Long, Set<Long>> entityByIc = importParam.getMainSubImportParam().getEntityByIc();
                // For the entity table the map key 0 holds the allowed ids, since entity lines are
                // not tied to a view.
                Set<Long> longs = entityByIc.get(0L);
                if (lineJsonObj != null && lineJsonObj.containsKey("FID")) {
                    Long fid = lineJsonObj.getLong("FID");
                    if (CollectionUtils.isNotEmpty(longs)) {
                        return longs.contains(fid);
                    }
                }
                return false;
            }
            // Any other entity field syncs only if whitelisted; e.g. FCURRENCYID gives true, while
            // a field such as FNAME in no set gives false and keeps the sub-model's value.
            return entityCanSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);
        }
        if (StringUtils.equals(DataModelTransEnum.Account.getTableName(), tableName)) {
            return accountCanSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);
        }
        if (StringUtils.equals(DataModelTransEnum.userdefine.getTableName(), tableName)) {
            return commonSyncFields.contains(fieldName) || modifyDataFields.contains(fieldName);
        }
        if (DataModelTransEnum.bizruleset.getTableName().equalsIgnoreCase(tableName)) {
            // Every rule set field syncs except FSUCCESSORS.
            return !"FSUCCESSORS".equalsIgnoreCase(fieldName);
        }
        // Tables not listed above sync every field.
        return true;
    }

    public boolean isSyncNotNeedTable(TableEntity tableEntity, DataModelInnerParam innerParam, Set<String> updateMainTableSet) {
        // Returns false for every table, so no table is skipped by this check.
        return false;
    }


}
