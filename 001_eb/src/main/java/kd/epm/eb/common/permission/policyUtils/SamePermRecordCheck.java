/*
 * Turns the page's member rows into the record to save. When every row names a distinct member, it
 * hands that record to the args together with its control range and the stored main record it
 * replaces. A dimension not found in the model cache passes the check without setting any record.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * Builds the record to save from the member rows (one detail per member, in row order, the
 * permission value from the rows' check boxes) and finds the stored record it replaces; a member
 * listed in two rows stops the save.
 */
public class SamePermRecordCheck implements IMembPermSaveCheck {

    private final List<DimMembPermType> permTypes;

    public SamePermRecordCheck(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    @Override
    public boolean check(PermSaveArgs args, IFormView view, IDataModel model) {
        Dimension dimension = ModelCacheContext.getOrCreate(args.getModelId()).getDimension(args.getDimNum());
        if (dimension == null) {
            return true;
        }
        PermGroupEnum group = args.isManagerForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;
        // Management records and an unset control range both use 0, so the lookup and the new
        // record share that key.
        Long range = group == PermGroupEnum.MANAGER || args.getBizCtrlRangeId() == null ? 0L : args.getBizCtrlRangeId();
        DimMembPermRecord stored = MembPermRecordUtil.getMainPermRecord(args.getModelId(), range, dimension.getId(), args.getTargetUserId(), group);
        // Reusing the stored id makes the save replace that record; the saving user and the
        // current time become its modifier and modify time.
        DimMembPermRecord record = new DimMembPermRecord(stored == null ? null : stored.getId(), args.getModelId(), dimension.getId(),
                args.getTargetUserId(), range, group, args.getCurrentUserId(), new Timestamp(TimeServiceHelper.now().getTime()));
        Set<String> repeated = new HashSet<>(4);
        int seq = 0;
        for (DynamicObject row : model.getEntryEntity(MEMBER_ENTRY)) {
            long memberId = row.getLong("membid");
            // ORs the divNum of each checked box, e.g. checked boxes with divNums 1 and 4 give 5.
            byte permVal = 0;
            for (DimMembPermType permType : permTypes) {
                if (row.getBoolean(permType.getBoxKey())) {
                    permVal |= permType.getDivNum();
                }
            }
            // The first row of a member wins; later rows only record their member number. Seq does
            // not advance for them, so the kept details are numbered 0, 1, 2 and so on without
            // gaps.
            if (record.getDetailRecords().containsKey(memberId)) {
                repeated.add(row.getString("membnum"));
                continue;
            }
            // Each detail carries the stored record's id (null for a new record) and the row's own
            // id as its entry id.
            record.getDetailRecords().put(memberId, new DimMembPermDetailRecord(record.getId(), row.getLong("id"), memberId, permVal, seq++));
        }
        if (!repeated.isEmpty()) {
            // The numbers come from a set, so each appears once and not in row order.
            args.getCheckErrorMsg().add(ResManager.loadResFormat("维度成员%1存在重复记录。", "SamePermRecordCheck_0", "epm-eb-common", String.join("、", repeated)));
            return false;
        }
        args.setToSavePermRecrod(record);
        args.getRefBizCtrlRangeIds().add(range);
        if (stored != null) {
            args.getRefMainRecordIds().add(stored.getId());
        }
        return true;
    }
}
