/*
 * Rewrites the permission rows of EPM roles during an upgrade. backData copies their rows from
 * t_perm_rolepermdetial into a backup table. execute loads each role's perm_roleperm record,
 * removes every row of the EB application and re-adds the rows that have a mapping, under the
 * mapped entity and permission item. rollBack deletes the current rows and restores them from the
 * backup. The EPM role id list is loaded once per run and reset by release.
 */
package kd.epm.eb.business.ebupgrades.tasks;

import java.util.ArrayList;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.interfaces.AbstractUpgradesTask;
import kd.epm.eb.business.ebupgrades.pojo.EntityMetaPerm;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 角色分配中的权限规则处理
 */
public class RolePermUpgradesTask extends AbstractUpgradesTask{

    /**
     * backData and rollBack both select rows of role_detail_table through the same filter on
     * role_perm_table, so the rows that are restored are the ones that were backed up.
     */
    private static final String role_detail_table_bak = "t_perm_rolepermdetial_epm_bak";
    private static final String role_perm_table = "t_perm_roleperm";
    private static final String role_detail_table = "t_perm_rolepermdetial";
    private static final String role_table = "perm_roleperm";
    // 缓存EPM角色ID
    private List<String> epmRoleIds = null;
    @Override
    public void backData() {
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        List<String> epmRoleIds = getEpmRoleIds();
        // With no EPM roles there is nothing to back up.
        if(epmRoleIds.size() == 0)
            return;
        QFilter qFilter = new QFilter("froleid","in",epmRoleIds);
        // Detail rows are selected through their link to role_perm_table rows whose froleid is one
        // of the EPM roles.
        String filterParam = instance.getRefFilter(role_perm_table,qFilter);
        // 备份数据
        instance.backupsData(role_detail_table,role_detail_table_bak,"sys",filterParam);
    }

    /**
     * 获取EPM角色ID
     */
    private List<String> getEpmRoleIds(){
        // Loaded on first use; release sets it back to null, so a later run reads the role list
        // again.
        if(epmRoleIds == null){
            epmRoleIds = PermUpgradesUtil.getInstance().getEpmRoleIds();
        }
        return epmRoleIds;
    }

    @Override
    public void execute() {
        QFilter qFilter = new QFilter("roleid","in",getEpmRoleIds());
        // Ids of perm_roleperm records for the EPM roles are collected first, then loaded as full
        // objects together with their roleperm entries.
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, role_table, null);
        DynamicObject[] rolePerms = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(role_table));
        // Maps an old entity number to its target entity and to the replacement item for each old
        // permission item.
        Map<String, EntityMetaPerm> ebUpgradesPermMap = PermUpgradesUtil.getInstance().getEbUpgradesPermMap();
        // 业务应用
        AppInfo appInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
        String appId = appInfo.getId();
        for (DynamicObject rolePerm : rolePerms) {
            String roleId = rolePerm.getString("roleid.id");
            DynamicObjectCollection rolePermDetails = rolePerm.getDynamicObjectCollection("roleperm");
            Map<String, List<String>> toAddPermItems = new HashMap<>(16);
            Iterator<DynamicObject> iterator = rolePermDetails.iterator();
            while (iterator.hasNext()) {
                DynamicObject rolePermDetail = iterator.next();
                // Holds bizapp.id, which is compared with the EB application id; rows of other
                // applications are left untouched.
                String appNumber = rolePermDetail.getString("bizapp.id");
                // 只处理EPM的分录
                if(!appId.equals(appNumber))
                    continue;
                String entityNumber = rolePermDetail.getString("entity.number");
                // Every EB row is removed, whether mapped or not. A new row is added only when the
                // row's entity has an EntityMetaPerm and its item has a non-empty replacement,
                // e.g. entity E with item P mapped to P2 under entity M adds the row (M, P2). Two
                // rows that map to the same item add two rows.
                EntityMetaPerm entityMetaPerm = ebUpgradesPermMap.get(entityNumber);
                if(entityMetaPerm != null){
                    String mapEntity = entityMetaPerm.getMapEntity();
                    Map<String, String> permItemMap = entityMetaPerm.getPermItemMap();
                    String permItem = rolePermDetail.getString("permitem.id");
                    String replacePerm = permItemMap.get(permItem);
                    if(StringUtils.isNotEmpty(replacePerm)){
                        // 后续新增到表单
                        List<String> permItems = toAddPermItems.computeIfAbsent(mapEntity, k -> new ArrayList<>(16));
                        permItems.add(replacePerm);
                    }
                }
                // 移除当前分录
                iterator.remove();
            }
            // New rows are added only after the iterator finishes, so the loop above never visits
            // or removes them.
            addAllPermItems(rolePermDetails, toAddPermItems, roleId);
        }
        // 保存结果
        SaveServiceHelper.save(rolePerms);
        PermissionServiceHelper.clearAllCache();
    }

    /**
     * 添加数据
     */
    private void addAllPermItems(DynamicObjectCollection rolePermDetails, Map<String, List<String>> toAddPermItems, String roleId) {
        // Each listed item becomes one new row tagged with the EB application id, the target
        // entity number and the role id.
        AppInfo appInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
        String appId = appInfo.getId();
        for (Map.Entry<String, List<String>> permItemEntry : toAddPermItems.entrySet()) {
            String entityNumber = permItemEntry.getKey();
            List<String> items = permItemEntry.getValue();
            for (String item : items) {
                DynamicObject rolePermDetail = rolePermDetails.addNew();
                rolePermDetail.set("bizapp",appId);// EB应用
                rolePermDetail.set("entity",entityNumber);
                rolePermDetail.set("permitem",item);
                rolePermDetail.set("droleid",roleId);
            }
        }
    }

    @Override
    public void loadData() {

    }

    @Override
    public void rollBack() {
        // Current rows are deleted before the backup is copied back, so restored rows do not sit
        // beside the rewritten ones. The entity and permission caches are cleared afterwards so
        // the restored rows are read again.
        UpgradesTaskUtil instance = UpgradesTaskUtil.getInstance();
        List<String> epmRoleIds = getEpmRoleIds();
        if(epmRoleIds.size() == 0)
            return;
        QFilter qFilter = new QFilter("froleid","in",epmRoleIds);
        String filterParam = instance.getRefFilter(role_perm_table,qFilter);
        // 删除当期数据
        instance.delDataWithoutRef(role_detail_table,"sys",filterParam);
        // 恢复备份数据
        instance.reCoverFromBak(role_detail_table,role_detail_table_bak,"sys",filterParam);
        // 清理实体缓存
        instance.clearDataEntityCache(role_table);
        // 清空权限缓存
        PermissionServiceHelper.clearAllCache();
    }

    @Override
    public void release() {
        epmRoleIds = null;
    }

}
