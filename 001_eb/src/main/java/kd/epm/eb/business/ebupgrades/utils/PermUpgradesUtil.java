/*
 * Gathers the data needed to migrate permissions. getModelManagers finds the users who manage each
 * model, both listed directly and reached through user groups, which are resolved for all models
 * in one query on bos_usergroupstaff. getEpmRoleIds reads the role ids bound to the DIM_EPM_MODEL
 * control type with plain SQL on the sys route. getEbUpgradesPermMap reads a bundled workbook that
 * maps each old page and permission item to its new page and item.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.pojo.EntityMetaPerm;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PermUpgradesUtil {

    /**
     * Holds no state, so the single shared instance serves all callers.
     */
    private static final PermUpgradesUtil instance = new PermUpgradesUtil();

    /**
     * Zero-based column indices in the workbook: old page in column 1, its item in 3, new page in
     * 5, its item in 7.
     */
    private static final int EB_Page_Index = 1;
    private static final int EB_Page_Item_Index = 3;
    private static final int NBG_Page_Index = 5;
    private static final int NBG_Page_Item_Index = 7;

    public static PermUpgradesUtil getInstance() {

        return instance;
    }


    /**
     * Manager lists may hold the same user more than once, for example when a user is listed
     * directly and is also in a listed group.
     */
    public Map<Long, List<Long>> getModelManagers(List<Long> modelIds) {

        Map<Long, List<Long>> modelManagers = new HashMap<>(16);

        QFilter qFilter = new QFilter("model", "in", modelIds);

        // The query returns one row per permission entry, so a model can appear on many rows.
        DynamicObjectCollection modelPermDynamics = QueryServiceHelper.query("epm_modelperm", "model.id, modelpermentry.eusers.id, modelpermentry.etype", new QFilter[]{qFilter});

        if (modelPermDynamics.size() == 0) {
            return modelManagers;
        }

        Map<Long, List<Long>> modelManageGroups = new HashMap<>(16);
        Set<Long> userGroups_all = new HashSet<>(16);

        for (DynamicObject modelPermDynamic : modelPermDynamics) {

            // Fresh per row, so each set holds at most the one id read from that row.
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> userGroups = new HashSet<>(16);

            String type = modelPermDynamic.getString("modelpermentry.etype");
            Long uid = modelPermDynamic.getLong("modelpermentry.eusers.id");

            // Entries without a user or group id are skipped.
            if (uid == 0L) {
                continue;
            }

            // Any entry type other than bos_user is treated as a user group id.
            if ("bos_user".equals(type)) {
                userIds.add(uid);
            } else {
                userGroups.add(uid);
                userGroups_all.add(uid);
            }


            long modelId = modelPermDynamic.getLong("model.id");

            if (modelId != 0) {

                // a model has one row per permission entry, so collect them all
                modelManagers.computeIfAbsent(modelId, k -> new ArrayList<>(16)).addAll(userIds);
                modelManageGroups.computeIfAbsent(modelId, k -> new ArrayList<>(16)).addAll(userGroups);

            }
        }

        // Every group id from every row is resolved at once, rather than one query per model.
        Map<Long, List<Long>> groupUsers = queryAllUsersByGroupIds(userGroups_all);

        // Iterating the requested ids gives a model that has only group entries its own list of
        // managers.
        for (Long modelId : modelIds) {

            List<Long> userGroups = modelManageGroups.get(modelId);

            if (userGroups == null || userGroups.size() == 0) {
                continue;
            }

            List<Long> manageUsers = modelManagers.computeIfAbsent(modelId, k -> new ArrayList<>(16));

            for (Long userGroup : userGroups) {

                List<Long> users = groupUsers.get(userGroup);

                if (users != null) {
                    manageUsers.addAll(users);
                }
            }
        }

        return modelManagers;
    }


    /**
     * Groups with no staff rows are absent from the returned map, so callers must allow for a null
     * lookup.
     */
    private Map<Long, List<Long>> queryAllUsersByGroupIds(Collection<Long> userGroups) {

        Map<Long, List<Long>> groupMap = new HashMap<>(16);

        QFilter userGroupFilter = new QFilter("usergroup", "in", userGroups);

        DynamicObjectCollection userGroupCollection = QueryServiceHelper.query("bos_usergroupstaff", "user, usergroup", new QFilter[]{userGroupFilter});

        for (DynamicObject userGroup : userGroupCollection) {

            Long userGroupId = userGroup.getLong("usergroup");

            List<Long> userIds = groupMap.computeIfAbsent(userGroupId, k -> new ArrayList<>(16));
            userIds.add(userGroup.getLong("user"));

        }

        return groupMap;
    }

    public List<String> getEpmRoleIds() {

        List<String> roleIds = new ArrayList<>(16);

        // The subquery picks the control type by its number, and the outer query keeps roles of
        // that type.
        String sql = " select fid from t_perm_role where fdimtypeid in " +
                "(select fid from t_perm_ctrltype where fnumber = 'DIM_EPM_MODEL')";

        // The try-with-resources block closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("queryRoles", DBRoute.of("sys"), sql)) {
            while (ds.hasNext()) {

                Row row = ds.next();

                roleIds.add(row.getString("fid"));

            }
        }

        return roleIds;
    }

    /**
     * Keyed by old page; the first row for a page fixes its new page, and later rows only add item
     * pairs, with a repeated old item taking the last row's new item.
     */
    public Map<String, EntityMetaPerm> getEbUpgradesPermMap() {

        Map<String, EntityMetaPerm> permMap = new HashMap<>(16);

        try (InputStream in = this.getClass().getClassLoader()
                .getResourceAsStream("ebpermupgrades/eb_permupgrades.xlsx")) {

            // A missing workbook gives an empty map, not an error.
            if (in == null) {
                return permMap;
            }
            try (XSSFWorkbook book = new XSSFWorkbook(in)) {

                XSSFSheet sheet = book.getSheetAt(0);

                int rowCount = sheet.getLastRowNum();

                // Row 0 is the header; getLastRowNum is inclusive, hence the <= bound.
                for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {

                    XSSFRow row = sheet.getRow(rowIndex);
                    if (row == null) {
                        continue;
                    }

                    String page_Eb = getValue(row.getCell(EB_Page_Index));
                    String item_Eb = getValue(row.getCell(EB_Page_Item_Index));
                    String page_Nbg = getValue(row.getCell(NBG_Page_Index));
                    String item_Nbg = getValue(row.getCell(NBG_Page_Item_Index));

                    // Rows missing any of the four values are skipped as a whole.
                    if (StringUtils.isEmpty(page_Eb) || StringUtils.isEmpty(page_Nbg) ||
                            StringUtils.isEmpty(item_Eb) || StringUtils.isEmpty(item_Nbg)) {
                        continue;
                    }

                    EntityMetaPerm entityMetaPerm = permMap.get(page_Eb);

                    if (entityMetaPerm == null) {
                        entityMetaPerm = new EntityMetaPerm();
                        entityMetaPerm.setCurEntity(page_Eb);
                        entityMetaPerm.setMapEntity(page_Nbg);
                        permMap.put(page_Eb, entityMetaPerm);
                    }

                    Map<String, String> permItemMap = entityMetaPerm.getPermItemMap();
                    permItemMap.put(item_Eb, item_Nbg);

                }


            }


        } catch (IOException ex) {
            throw new KDBizException("load eb_permupgrades error!");
        }

        return permMap;
    }

    /**
     * A missing cell reads as an empty string; non-empty values come back trimmed.
     */
    private String getValue(XSSFCell cell) {

        String value = "";

        if (cell != null) {
            value = cell.getStringCellValue();
        }

        return StringUtils.isNotEmpty(value) ? value.trim() : value;
    }
}
