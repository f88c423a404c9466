/*
 * Rewrites the functional permissions that users hold on the models being upgraded. backData
 * copies the permission detail rows tied to those models' permission headers into a backup table,
 * and rollBack restores them from it. execute loads each user's permission header with its entries
 * and removes every entry whose entity type is an old EB page. A non-manager gets mapped
 * replacement items, and a model manager gets all new-page items. It then saves everything in one
 * batch and clears the permission cache. The model-to-manager lookup is computed once and kept in
 * a field until release drops it.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.context.UpgradesContext;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.pojo.EntityMetaPerm;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.EBPermissionUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;

public class FunPermUpgradesTask extends AbstractUpgradesTask {
    /**
     * Maps a model id to the ids of its manager users. getModelManagers fills it lazily and
     * release resets it to null.
     */
    private Map<Long, List<Long>> modelManagers = null;

    /**
     * backData copies detail rows into this table, and rollBack reads them back from it.
     */
    private final static String detail_table_bak = "t_perm_userpermdetail_epm_bak";
    private final static String perm_table = "t_perm_userperm";
    private final static String detail_table = "t_perm_userpermdetail";

    /**
     * Only these apps' function permission items are read by getAllPermItems; all other apps are
     * skipped.
     */
    private static final List<String> upgradeApps = Arrays.asList(ApplicationTypeEnum.EB.getAppnum(),
            ApplicationTypeEnum.BGC.getAppnum());

    public FunPermUpgradesTask() {
    }

    @Override
    public void backData() {
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        // The filter selects permission header rows on the upgraded models with the model
        // dimension type, and getRefFilter turns it into the filter applied to the detail table.
        QFilter qFilter = new QFilter("forgid", "in", toUpModelIds);
        qFilter.and("fdimtype", "=", "DIM_EPM_MODEL");

        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        instance.backupsData(detail_table, detail_table_bak, "sys",
                instance.getRefFilter(perm_table, qFilter));
    }

    /**
     * The first call decides the result: later calls return the cached map even if they pass
     * different ids, until release clears it.
     */
    private Map<Long, List<Long>> getModelManagers(List<Long> toUpModelIds) {
        if (modelManagers == null) {
            modelManagers = PermUpgradesUtil.getInstance().getModelManagers(toUpModelIds);
        }
        return modelManagers;
    }

    @Override
    public void execute() {
        // 统计所有实体下的管理员
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        Map<Long, List<Long>> modelManagers = getModelManagers(toUpModelIds);

        PermUpgradesUtil instance = PermUpgradesUtil.getInstance();
        Map<String, EntityMetaPerm> ebUpgradesPermMap = instance.getEbUpgradesPermMap();

        // Split by getAllPermItems: "nbg" holds new-page EB entities, the EB key holds the
        // remaining EB entities, and the BGC key holds BGC entities.
        Map<String, Map<String, List<String>>> allPermItems = getAllPermItems();
        Map<String, List<String>> allPermItem_nbg = allPermItems.get("nbg");
        Map<String, List<String>> allPermItem_eb = allPermItems.get(ApplicationTypeEnum.EB.getAppnum());
        Map<String, List<String>> allPermItem_bgc = allPermItems.get(ApplicationTypeEnum.BGC.getAppnum());

        // 处理权限
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType("DIM_EPM_MODEL");
        // Both dimension types returned for the model dimension are queried, but new detail rows
        // are written with the second one only.
        List<String> dimTypes = new ArrayList<>(16);
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);
        String detailDimType = dimTypeInfo[1];

        QFilter qFilter = new QFilter("org", "in", toUpModelIds);
        qFilter.and("dimtype", "in", dimTypes);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "perm_userperm", null);

        // The headers are loaded as full objects so that their entry collections can be edited in
        // place and saved.
        DynamicObject[] perms = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("perm_userperm"));

        for (DynamicObject perm : perms) {
            long modelId = perm.getLong("org_id");
            long userId = perm.getLong("user_id");

            List<Long> managers = modelManagers.get(modelId);
            // Managers get a blanket grant instead of item-by-item mapping.
            boolean isManager = managers.contains(userId);

            DynamicObjectCollection userPermEntry = perm.getDynamicObjectCollection("entryentity");
            Map<String, List<String>> toAddPermItems = new HashMap<>(16);
            Iterator<DynamicObject> iterator = userPermEntry.iterator();
            // An explicit iterator is used so that entries can be removed while the collection is
            // being walked.
            while (iterator.hasNext()) {
                DynamicObject userPermDetail = iterator.next();
                String entityType = userPermDetail.getString("entitytype.number");

                // BGC entity types are kept as they are, and this check runs first, so an entity
                // type listed under both BGC and EB is kept too.
                if (allPermItem_bgc.containsKey(entityType)) {
                    continue;
                }
                // Entity types outside the old EB set are kept, and these include new-page
                // entities and those of other apps.
                if (!allPermItem_eb.containsKey(entityType)) {
                    continue;
                }

                // Example: an entry for entity X with item A, where X maps to entity Y and A maps
                // to B, queues B under Y. If no replacement exists, the item is simply dropped.
                if (!isManager) {
                    EntityMetaPerm entityMetaPerm = ebUpgradesPermMap.get(entityType);
                    if (entityMetaPerm != null) {
                        Map<String, String> permItemMap = entityMetaPerm.getPermItemMap();
                        String permItem = userPermDetail.getString("permitem.id");
                        String replaceItem = permItemMap.get(permItem);
                        if (StringUtils.isNotEmpty(replaceItem)) {
                            String mapEntity = entityMetaPerm.getMapEntity();
                            List<String> items = toAddPermItems.computeIfAbsent(mapEntity, k -> new ArrayList<>(16));
                            items.add(replaceItem);
                        }
                    }
                }
                // Every old EB entry is removed, whether or not it got a replacement and whether
                // or not the user is a manager.
                iterator.remove();
            }
            if (isManager) {
                // For a manager the map is still empty at this point, because the mapping branch
                // was skipped, so the new-page items are the only grants.
                toAddPermItems.putAll(allPermItem_nbg);
            }

            // The new rows go into the same entry collection, so saving the header writes the old
            // entries' removal and the new grants together.
            addAllPermItems(userPermEntry, toAddPermItems, userId, modelId, detailDimType);
        }
        // A single batch save runs after the loop, and the permission cache is then cleared so
        // that stale grants are not served.
        SaveServiceHelper.save(perms);
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * Builds a map from app number to entity number to permission items, with EB's entities split
     * by NewEbAppUtil.isNewEbPage into the "nbg" key and the EB key.
     */
    private Map<String, Map<String, List<String>>> getAllPermItems() {
        // Map<AppNum, Map<EntityNum, List<PermItem>>>
        Map<String, Map<String, List<String>>> allPermItems = new HashMap<>(16);

        Map<String, Map<String, List<String>>> funcPermItems = EBPermissionUtils.getInstance().getPermItem()
                .getFuncPermItems();
        for (Map.Entry<String, Map<String, List<String>>> funPermItemEntry : funcPermItems.entrySet()) {
            String appNum = funPermItemEntry.getKey();
            Map<String, List<String>> permItemMap = funPermItemEntry.getValue();

            if (!upgradeApps.contains(appNum)) {
                continue;
            }

            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appNum);
            if (ApplicationTypeEnum.BGC == app) {
                allPermItems.put(app.getAppnum(), permItemMap);
                continue;
            }

            Map<String, List<String>> permItemMap_Eb = new HashMap<>(16);
            Map<String, List<String>> permItemMap_Nbg = new HashMap<>(16);
            for (Map.Entry<String, List<String>> permItemEntry : permItemMap.entrySet()) {
                String entityKey = permItemEntry.getKey();
                List<String> items = permItemEntry.getValue();

                boolean newEbPage = NewEbAppUtil.isNewEbPage(entityKey);
                if (newEbPage) {
                    permItemMap_Nbg.put(entityKey, items);
                } else {
                    permItemMap_Eb.put(entityKey, items);
                }
            }

            allPermItems.put(ApplicationTypeEnum.EB.getAppnum(), permItemMap_Eb);
            allPermItems.put("nbg", permItemMap_Nbg);
        }
        return allPermItems;
    }

    /**
     * Each (entity, item) pair becomes one new detail row with the fixed control mode, source and
     * no business role. Every row takes the EB app id as its business app, even when the entity
     * was mapped from another entity.
     */
    private void addAllPermItems(DynamicObjectCollection userPermEntry, Map<String, List<String>> toAddPermItems,
                                 Long userId, Long modelId, String detailDimType) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
        String appId = appInfo.getId();
        for (Map.Entry<String, List<String>> permItemEntry : toAddPermItems.entrySet()) {
            String entityNumber = permItemEntry.getKey();
            List<String> items = permItemEntry.getValue();
            for (String item : items) {
                DynamicObject userPermDetail = userPermEntry.addNew();
                userPermDetail.set("bizapp", appId);
                userPermDetail.set("controlmode", "10");
                userPermDetail.set("source", "1");
                userPermDetail.set("bizroleid", 0L);
                userPermDetail.set("userfield", userId);
                userPermDetail.set("dim_id", modelId);
                userPermDetail.set("dim_type", detailDimType);
                userPermDetail.set("includesub", "0");
                userPermDetail.set("entitytype", entityNumber);
                userPermDetail.set("permitem", item);
            }
        }
    }

    @Override
    public void rollBack() {
        UpgradesContext globalContext = getGlobalContext();
        List<Long> toUpModelIds = globalContext.getToUpModelIds();
        QFilter qFilter = new QFilter("forgid", "in", toUpModelIds);
        qFilter.and("fdimtype", "=", "DIM_EPM_MODEL");

        // The current detail rows are deleted before the backup is copied back, so that rows added
        // by execute do not remain alongside the restored ones. Both caches are then cleared so
        // that later reads see the restored rows.
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        String filterParam = instance.getRefFilter(perm_table, qFilter);
        instance.delDataWithoutRef(detail_table, "sys", filterParam);
        instance.reCoverFromBak(detail_table, detail_table_bak, "sys", filterParam);

        instance.clearDataEntityCache("perm_userperm");
        PermissionServiceHelper.clearAllCache();
    }

    @Override
    public void release() {
        modelManagers = null;
    }

    @Override
    public void loadData() {
    }

}
