/*
 * beforeExecuteSqlWithResult runs upgrade at most once per database, guarded by the done-marker.
 * upgrade first reads every old permission row into groups of model, dimension and user, with the
 * permission bits merged per member. It then writes one main record and its detail rows for each
 * group whose user has no record yet. Last, it bumps the version of each dimension that got a new
 * record.
 */
package kd.epm.eb.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The upgrade service ("DimMembPermUpdateService") that moves the old data permissions of members
 * (t_eb_dataperm: model, dimension, user, member, read or write) into the member permission
 * records (eb_membpermmain per model, dimension and user in the data group, for all business
 * models; eb_membpermdetail per member with its permission bits). It runs once: its done-marker
 * (UpdateRecordHelper) is set at the end; deleting the marker lets it run again. A user who
 * already has a record on the dimension keeps it.
 */
public class DimMembPermUpdateServiceImpl {

    private static final Log log = LogFactory.getLog(DimMembPermUpdateServiceImpl.class);
    /**
     * The done-marker is keyed by this name, so a different value would make the upgrade run again
     * where it already ran.
     */
    private static final String SERVICE_NAME = "DimMembPermUpdateServiceImpl";

    public UpgradeResult beforeExecuteSqlWithResult(String project, String version, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The run is skipped with only a log line when the marker exists.
        if (UpdateRecordHelper.hasRecord(SERVICE_NAME)) {
            result.setLog("member permissions already upgraded.");
            return result;
        }
        try {
            result.setLog(upgrade());
            // The marker is added only after upgrade returns normally, so a failed run is tried
            // again later. Groups saved before the failure are then skipped by the existing-record
            // check.
            UpdateRecordHelper.addRecord(SERVICE_NAME);
        } catch (RuntimeException e) {
            log.error("DimMembPermUpdateService failed", e);
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

    private String upgrade() {
        // model|dimension|user -> member -> permission bits
        Map<String, Map<Long, Byte>> oldPerms = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("DimMembPermUpdateService.oldPerm", BgBaseConstant.epm,
                "select fmodel, fdimension, fuser, fmember, fpermtype from t_eb_dataperm")) {
            for (Row row : ds) {
                // Model, dimension and user ids are joined with '|' so one entry collects all of a
                // user's members on a dimension. For example, model 1, dimension 2 and user 3 give
                // the key "1|2|3".
                String key = row.getLong("fmodel") + "|" + row.getLong("fdimension") + "|" + row.getLong("fuser");
                Integer permType = row.getInteger("fpermtype");
                // 写权限含读权限
                byte bits = DimMembPermType.READ.getDivNum();
                // Any other permission type, or null, counts as read only.
                if (permType != null && permType == DataPermTypeEnum.WRITE.getPermNum()) {
                    bits |= DimMembPermType.WRITE.getDivNum();
                }
                Map<Long, Byte> members = oldPerms.computeIfAbsent(key, k -> new LinkedHashMap<>(16));
                Long memberId = row.getLong("fmember");
                // Repeated rows for a member have their bits OR'd together, so a read row plus a
                // write row give READ|WRITE.
                byte merged = (byte) (members.getOrDefault(memberId, (byte) 0) | bits);
                members.put(memberId, merged);
            }
        }
        int records = 0;
        int details = 0;
        Set<Long> dimIds = new LinkedHashSet<>(16);
        // The running user is recorded as the modifier of every new main record.
        Long modifier = UserUtils.getUserId();
        for (Map.Entry<String, Map<Long, Byte>> entry : oldPerms.entrySet()) {
            String[] key = entry.getKey().split("\\|");
            Long modelId = Long.valueOf(key[0]);
            Long dimId = Long.valueOf(key[1]);
            Long userId = Long.valueOf(key[2]);
            // Business control range 0 is the one every new record uses. A user who already has a
            // data record on the dimension gets none of the old members added.
            if (MembPermRecordUtil.getMainPermRecord(modelId, 0L, dimId, userId, PermGroupEnum.DATA) != null) {
                continue;
            }
            DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_membpermmain");
            // The id is set before saving so each detail can take it through main.getPkValue().
            main.set("id", DB.genGlobalLongId());
            main.set("model", modelId);
            main.set("bizctrlrange", 0L);
            main.set("dimension", dimId);
            main.set("user", userId);
            main.set("permgroup", PermGroupEnum.DATA.getNumber());
            main.set("modifier", modifier);
            main.set("modifytime", TimeServiceHelper.now());
            List<DynamicObject> rows = new ArrayList<>(entry.getValue().size());
            // Details are numbered 0, 1, 2 and so on, in the order the old rows first named each
            // member.
            int seq = 0;
            for (Map.Entry<Long, Byte> member : entry.getValue().entrySet()) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_membpermdetail");
                detail.set("mainid", main.getPkValue());
                detail.set("member", member.getKey());
                detail.set("permval", (int) member.getValue());
                detail.set("seq", seq++);
                rows.add(detail);
            }
            // The main record is saved first, then all of its details in one call.
            SaveServiceHelper.save(new DynamicObject[]{main});
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            records++;
            details += rows.size();
            dimIds.add(dimId);
        }
        // Each touched dimension is passed once, and no call is made when nothing was written.
        if (!dimIds.isEmpty()) {
            DimMembPermVerHelper.upateVer4BatDimension(dimIds);
        }
        // For example, two new groups of 3 and 2 members give "2 records, 5 members."
        return "member permissions upgraded: " + records + " records, " + details + " members.";
    }
}
