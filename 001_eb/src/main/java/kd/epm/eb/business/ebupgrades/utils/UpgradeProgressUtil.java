/*
 * Reads the newest upgrade record through UpgradesRecordHelper and answers questions about it by
 * sorting its detail records by TaskStatus. It reports the current progress or failure state,
 * whether a new upgrade may start, whether the prerequisite tasks are done and whether rollback
 * failed. Most checks load the record with getMainRecordNew, so they see only records whose
 * operator is the current user; reUpgrade alone uses getMainRecord, which applies no filter.
 * Nothing is kept between calls, so each method reloads the record and tallies the statuses
 * afresh. rollBack passes that same record to UpgradesServiceImpl to undo it.
 */
package kd.epm.eb.business.ebupgrades.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.business.ebupgrades.constants.TaskStatus;
import kd.epm.eb.business.ebupgrades.pojo.DetailRecord;
import kd.epm.eb.business.ebupgrades.pojo.MainRecord;

import org.apache.commons.collections4.CollectionUtils;

public class UpgradeProgressUtil {

    /**
     * 获取上次升级进度
     */
    public static Map<String,Double> getCurrentProgress() {

        // A null model list means only the operator filter applies, so this is the current user's
        // newest record whatever its models.
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(null);
        Map<String,Double> progressMap = new HashMap<>(1);
        double progress = 0D;

        if(mainRecord == null){ //为空 即没开始过任务 没开始过升级
            // HashMap accepts a null key, so a user who has never run an upgrade gets a single
            // entry with key null and value 0.0.
            progressMap.put(null,progress);
            return progressMap;
        }
        Map<String,DetailRecord> detailRecords = mainRecord.getDetailRecords();
        int totalTask = detailRecords.size();

        //成功
        List<DetailRecord> success = new ArrayList<>(10);
        //回滚失败
        List<DetailRecord> rollFailed = new ArrayList<>(10);
        //已回滚
        List<DetailRecord> rolled = new ArrayList<>(10);
        //升级失败
        List<DetailRecord> failed = new ArrayList<>(10);
        //回滚中
        List<DetailRecord> rolling = new ArrayList<>(10);

        // Statuses other than these five, such as NULL for tasks not yet run, still count in
        // totalTask but go into no list.
        detailRecords.values().forEach(detailRecord -> {
            if (detailRecord.getStatus() == TaskStatus.SUCCEED){
                //成功
                success.add(detailRecord);
            }else if (detailRecord.getStatus() == TaskStatus.ROLLFAILED){
                //回滚失败
                rollFailed.add(detailRecord);
            }else if(detailRecord.getStatus() == TaskStatus.ROLLED){
                //已回滚
                rolled.add(detailRecord);
            }else if(detailRecord.getStatus() == TaskStatus.FAILED){
                //升级失败
                failed.add(detailRecord);
            }else if (detailRecord.getStatus() == TaskStatus.ROLLING){
                //回滚中
                rolling.add(detailRecord);
            }
        });

        // The branch order sets the priority, and each branch puts exactly one key. Only the
        // success branch computes a percentage; the others report 0.0. Example: one FAILED, one
        // ROLLED and one SUCCEED, with no ROLLING or ROLLFAILED, fails the first branch and the
        // second (success is not empty) and the third (rollFailed is empty), so it ends as
        // "failed".
        if(CollectionUtils.isNotEmpty(failed) && CollectionUtils.isNotEmpty(rolling)){
            //升级失败回滚中
            progressMap.put("rolling",progress);
        }else
        if(CollectionUtils.isNotEmpty(failed) && CollectionUtils.isEmpty(rollFailed) && CollectionUtils.isNotEmpty(rolled) && CollectionUtils.isEmpty(success)){
            //升级失败已回滚
            progressMap.put("rolled",progress);
        }else
        if(CollectionUtils.isNotEmpty(failed) && CollectionUtils.isNotEmpty(rollFailed) ){
            //回滚部分失败
            progressMap.put("rollFailed",progress);
        }else
        if(CollectionUtils.isNotEmpty(failed)){
            //升级失败未回滚
            progressMap.put("failed",progress);
        }else {
            // Example: 3 SUCCEED out of 4 details gives 3 * 100.0 / 4 = 75.0, and tasks still NULL
            // count against the total. With no details, totalTask is 0 and the double division
            // yields NaN.
            progress = success.size() * 100D / totalTask;
            progressMap.put("success",progress);
        }
        return progressMap;
    }

    /**
     * 是否可以重新升级
     */
    public static boolean reUpgrade(){
        // Unlike the other checks, this loads the newest record of any user, because getMainRecord
        // passes no filter.
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecord();
        if (mainRecord!=null){
            Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
            Collection<DetailRecord> values = detailRecords.values();
            if(CollectionUtils.isNotEmpty(values)){
                List<DetailRecord> collect = values.stream().filter(e -> e.getStatus() == TaskStatus.SUCCEED).collect(Collectors.toList());
                // True only when every detail succeeded. A missing record or an empty detail map
                // returns false.
                return values.size() == collect.size();
            }
        }
        return false;
    }

    /**
     * 是否可以重新升级
     */
    public static boolean reUpgradeTest(List<Long> modelIds){
        // This restricts the search to the current user. When modelIds is non-empty, it also
        // requires the stored JSON model list to equal modelIds serialised the same way, so the
        // ids must be in the same order.
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(modelIds);
        if (mainRecord!=null){
            Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
            Collection<DetailRecord> values = detailRecords.values();
            if(CollectionUtils.isNotEmpty(values)){
                List<DetailRecord> collect = values.stream().filter(e -> e.getStatus() == TaskStatus.SUCCEED).collect(Collectors.toList());
                return values.size() == collect.size();
            }
        }
        return false;
    }

    /**
     * 升级失败
     */
    public static boolean upgradeFailed(){
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(null);
        if (mainRecord!=null){
            Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
            Collection<DetailRecord> values = detailRecords.values();
            if(CollectionUtils.isNotEmpty(values)){
                //回滚失败
                List<DetailRecord> rollFailed = new ArrayList<>(10);
                //升级失败
                List<DetailRecord> failed = new ArrayList<>(10);
                values.forEach(detailRecord -> {
                    if (detailRecord.getStatus() == TaskStatus.ROLLFAILED){
                        //回滚失败
                        rollFailed.add(detailRecord);
                    }else if(detailRecord.getStatus() == TaskStatus.FAILED){
                        //升级失败
                        failed.add(detailRecord);
                    }
                });
                // True when some task failed and none is ROLLFAILED. ROLLING, ROLLED and SUCCEED
                // tasks do not change the answer.
                return CollectionUtils.isNotEmpty(failed) && CollectionUtils.isEmpty(rollFailed);
            }
        }
        return false;
    }

    /**
     * 回滚失败
     */
    public static boolean upgradeRollFailed(){
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(null);
        if (mainRecord!=null){
            Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
            Collection<DetailRecord> values = detailRecords.values();
            if(CollectionUtils.isNotEmpty(values)){
                //成功
                List<DetailRecord> success = new ArrayList<>(10);
                //回滚失败
                List<DetailRecord> rollFailed = new ArrayList<>(10);
                //升级失败
                List<DetailRecord> failed = new ArrayList<>(10);
                //回滚中
                List<DetailRecord> rolling = new ArrayList<>(10);
                values.forEach(detailRecord -> {
                    if (detailRecord.getStatus() == TaskStatus.SUCCEED){
                        //成功
                        success.add(detailRecord);
                    }else
                    if (detailRecord.getStatus() == TaskStatus.ROLLFAILED){
                        //回滚失败
                        rollFailed.add(detailRecord);
                    }else
                    if(detailRecord.getStatus() == TaskStatus.FAILED){
                        //升级失败
                        failed.add(detailRecord);
                    }else
                    if (detailRecord.getStatus() == TaskStatus.ROLLING){
                        //回滚中
                        rolling.add(detailRecord);
                    }});
                // True when some task failed and at least one task failed to roll back, succeeded
                // or is still rolling back. ROLLED tasks are not collected, so a failure whose
                // other tasks are all rolled back returns false.
                return   CollectionUtils.isNotEmpty(failed) &&
                              (CollectionUtils.isNotEmpty(rollFailed) || CollectionUtils.isNotEmpty(success) || CollectionUtils.isNotEmpty(rolling)) ;
            }
        }
        return false;
    }

    /**
     * 是否已完成升级前置任务
     */
    public static boolean doPreUpgrades(List<Long> modelIds){
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(modelIds);
        if (mainRecord!=null){
            Map<String, DetailRecord> detailRecords = mainRecord.getDetailRecords();
            Collection<DetailRecord> values = detailRecords.values();
            if(CollectionUtils.isNotEmpty(values)){
                //成功
                List<DetailRecord> success = new ArrayList<>(10);
                //升级失败
                List<DetailRecord> failed = new ArrayList<>(10);
                values.forEach(detailRecord -> {
                    if (detailRecord.getStatus() == TaskStatus.SUCCEED){
                        //成功
                        success.add(detailRecord);
                    } else if(detailRecord.getStatus() == TaskStatus.FAILED){
                        //升级失败
                        failed.add(detailRecord);
                    }
                });
                // Needs at least one success and no FAILED task. NULL, ROLLING or ROLLED details
                // neither help nor block.
                return   CollectionUtils.isNotEmpty(success) && CollectionUtils.isEmpty(failed) ;
            }
        }
        return false;
    }

    /**
     * 执行回滚
     */
    public static boolean rollBack(){
        MainRecord mainRecord = UpgradesRecordHelper.getMainRecordNew(null);
        if (mainRecord!=null){
            // The result is whatever doRollBack returns. With no record for the current user,
            // nothing is attempted and false comes back.
            return UpgradesServiceImpl.getInstance().doRollBack(mainRecord);
        }
        return false;
    }
}
