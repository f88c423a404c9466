/*
 * Builds the execution schemes the data gather will run. It loads the enabled eb_collectionexecute
 * records for the model and gathers their collect-scheme IDs. Those IDs are loaded through
 * DataGatherCollectSchemeService, and the caller's organisation numbers are expanded into all
 * their Entity members. Each execution scheme then receives the param and its matching collect
 * schemes, and each match gets its ledger periods and organisation intersection set. The steps run
 * in this order inside getDataTransExcuteScheme, and the param's organisation set is replaced in
 * place.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.datagather.GlobalVar;

public class DataGatherExecuteSchemeService {
    private static final Log log = LogFactory.getLog(DataGatherExecuteSchemeService.class);

    private static class InnerClass {
        private static DataGatherExecuteSchemeService instance = new DataGatherExecuteSchemeService();
    }

    public static DataGatherExecuteSchemeService getInstance() {
        return InnerClass.instance;
    }

    private DataGatherExecuteSchemeService() {
    }

    /**
     * 获取数据集成的执行方案相关信息
     * 1- 查询执行方案信息；
     * 2- 查询采集方案信息；
     * 3- 将采集方案组装到执行方案中；
     *
     * @param excuteSchemeIds
     * @return
     */
    public List<DataGatherExecuteScheme> getDataTransExcuteScheme(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
        // No IDs gives null rather than an empty list; callers must handle both.
        if (excuteSchemeIds == null || excuteSchemeIds.size() == 0) {
            return null;
        }

        // 1- 获取执行方案信息；
        DataGatherCommon.doLogWithTime(0L, "begin queryExcuteSchemes:" + excuteSchemeIds.toString(), log);
        // Throws KDBizException when no record is found. It can still return an empty list when
        // every record is disabled or has no entry rows.
        List<DataGatherExecuteScheme> excuteSchemes = queryExcuteSchemes(modelID, excuteSchemeIds);

        // 汇总所有执行方案对应的采集方案ID
        DataGatherCommon.doLogWithTime(0L, "begin getAllCollectSchemeIDs:" + excuteSchemeIds.toString(), log);
        // IDs are not deduplicated, so a collect scheme shared by two execution schemes appears
        // twice in this list.
        List<Long> allCollectSchemeIDs = getAllCollectSchemeIDs(excuteSchemes);

        // 2- 获取采集方案信息；
        DataGatherCommon.doLogWithTime(0L, "begin getDataTransCollectScheme:" + excuteSchemeIds.toString(), log);
        List<DataGatherCollectScheme> collectionSchemes = DataGatherCollectSchemeService.getInstance().
                getDataTransCollectScheme(modelID, allCollectSchemeIDs, param);

        //处理组织的下级数据
        getHandOrgsLevel(modelID, param);


        // 3- 汇总所有的执行方案,通过采集方案信息和执行方案信息进行组装
        DataGatherCommon.doLogWithTime(0L, "begin setCollectSchemes:" + excuteSchemeIds.toString(), log);
        setCollectSchemes(excuteSchemes,collectionSchemes,param);
        return excuteSchemes;
    }

    /**
     * 获取所有组织的下级共同组成的集合
     * @param param
     */
    private void getHandOrgsLevel(Long modelID,DataGatherHandCallParam param) {
        // With no param or no organisation numbers, the param is left as it is.
        if (param==null|| param.getOrgNums()==null || param.getOrgNums().size()==0){
            return;
        }
        Set<String> orgs = param.getOrgNums();
        Set<String> allOrgs = new HashSet<>(DataGatherCommon.initSize);
        IModelCacheHelper model = ModelCacheContext.getOrCreate(modelID);
        // 所有传入的组织列表
        for (String org : orgs){
            // Each organisation is looked up in the Entity dimension with the ALL range.
            // Collecting into a set means an organisation reached through two inputs, such as a
            // child also listed itself, is kept once.
            List<Member> members = ModelCacheServiceHelper.getMember(model.getModelobj(), SysDimensionEnum.Entity.getNumber(), org, RangeEnum.ALL.getIndex());
            for (Member member : members){
                allOrgs.add(member.getNumber());
            }
        }
        param.setOrgNums(allOrgs);
    }
    /**
     * 查询eb_collectionexecute的执行方案信息
     *
     * @param excuteSchemeIds 执行方案IDs
     * @return
     */
    private List<DataGatherExecuteScheme> queryExcuteSchemes(Long modelID, List<Long> excuteSchemeIds) {
        String selectFields = "id,number,name,model,startdate,enddate,executeplan," +
                "status,fetch,remind,entryentity.project,entryentity.order";

        // Both conditions must hold, so an ID that belongs to another model is not loaded.
        QFilter qFilter = new QFilter("id", "in", excuteSchemeIds);
        qFilter.and(new QFilter("model", "=", modelID));

        String formID = "eb_collectionexecute";
        List<DataGatherExecuteScheme> returns = new ArrayList<>(DataGatherCommon.initSize);
        DynamicObject[] dataRows = BusinessDataServiceHelper.load(formID, selectFields, qFilter.toArray());
        if (dataRows == null || dataRows.length == 0) {
            DataGatherCommon.doLogWithTime(0L, " queryExcuteSchemes: null or 0" + excuteSchemeIds.toString(), log);
            throw new KDBizException(ResManager.loadKDString("没有获取到执行方案！", "DataGatherExecuteSchemeService_0" , "epm-eb-business"));
        } else {
            DataGatherCommon.doLogWithTime(0L, " queryExcuteSchemes.size:" + dataRows.length, log);
        }
        // Read once before the loop; when non-null it overrides every loaded scheme's own fetch
        // setting.
        Integer fetch = GlobalVar.fetch.get();
        for (DynamicObject dataRow : dataRows) {
            // Disabled schemes are skipped before any field is read.
            if (dataRow.getBoolean("status") == false) {    //根据状态进行过滤
                continue;
            }
            DataGatherExecuteScheme scheme = new DataGatherExecuteScheme();
            scheme.setModelID(modelID);
            scheme.setModelShowNumber(dataRow.getString("model.shownumber"));
            scheme.setModelNumber(dataRow.getString("model.number"));
            scheme.setModelName(dataRow.getString("model.name"));
            scheme.setID(dataRow.getLong("id"));
            scheme.setNumber(dataRow.getString("number"));
            scheme.setName(dataRow.getString("name"));
            scheme.setStatus(dataRow.getBoolean("status"));
            scheme.setStartDate(dataRow.getDate("startdate"));
            scheme.setEndDate(dataRow.getDate("enddate"));
            // fetch有值时优先使用，否则取方案上的设置
            scheme.setFetchPeriod(fetch != null ? fetch : dataRow.getInt("fetch"));
            scheme.setRemindNote(dataRow.getBoolean("remind"));
            scheme.setExecutePlan(dataRow.getString("executeplan"));
            List<Long> colSchemes = getCollectionSchemeIDsBySingleExcute(dataRow);
            // Schemes without collect-scheme entries are dropped here, so the later steps only see
            // schemes with at least one ID.
            if (colSchemes != null && colSchemes.size() != 0) {
                scheme.setCollectSchemeIDs(colSchemes);
                returns.add(scheme);
            }
        }
        return returns;
    }


    /**
     * 解析单个执行方案对应的所有采集方案
     *
     * @param dataRow
     * @return
     */
    private List<Long> getCollectionSchemeIDsBySingleExcute(DynamicObject dataRow) {
        if (dataRow == null) {
            return null;
        }
        DynamicObjectCollection dt = (DynamicObjectCollection) dataRow.get("entryentity");
        if (dt == null) {
            return null;
        }
        List<Long> returns = new ArrayList<Long>(DataGatherCommon.initSize);
        for (int i = 0; i < dt.size(); i++) {
            // One collect-scheme ID per entry row, in entry-row order; that order later decides
            // the order of the attached collect schemes.
            Long collectionSchemeID = dt.get(i).getLong("project.id");
            returns.add(collectionSchemeID);
        }
        return returns;
    }

    /**
     * 将采集方案设置到每个执行方案中，同时设置前台调用参数
     *
     * @param excuteSchemes     所有的执行方案
     * @param collectionSchemes 所有的采集方案
     */
    private void setCollectSchemes(List<DataGatherExecuteScheme> excuteSchemes, List<DataGatherCollectScheme> collectionSchemes,
                                   DataGatherHandCallParam param) {
        // Either early return leaves every execution scheme without the param and without
        // collect-scheme infos.
        if (excuteSchemes == null || excuteSchemes.size() == 0) {
            DataGatherCommon.doLogWithTime(0L, "excuteSchemes or 0 ", log);
            return;
        }
        if (collectionSchemes == null || collectionSchemes.size() == 0) {
            DataGatherCommon.doLogWithTime(0L, "collectionSchemes：null or 0 ", log);
            return;
        }
        DataGatherCommon.doLogWithTime(0L, "collectionSchemes.size: " + collectionSchemes.size(), log);
        for (DataGatherExecuteScheme excuteScheme : excuteSchemes) {
            // 设置前台调用参数，便于后续处理
            excuteScheme.setHandCallParam(param);
            List<Long> collectSchemeIds = excuteScheme.getCollectSchemeIDs();
            if (collectSchemeIds == null || collectSchemeIds.size() == 0) {
                continue;
            }
            excuteScheme.setCollectSchemeInfos(getcollectSchemeInfos(excuteScheme, collectSchemeIds, collectionSchemes, param));
        }
    }


    /**
     * 获取单个执行方案对应的所有采集方案信息
     *
     * @param excuteScheme      单个执行方案
     * @param collectSchemeIds  单个执行方案对应的收集方案
     * @param collectionSchemes 所有的收集方案
     * @return
     */
    private List<DataGatherCollectScheme> getcollectSchemeInfos(DataGatherExecuteScheme excuteScheme, List<Long> collectSchemeIds,
                                                                List<DataGatherCollectScheme> collectionSchemes, DataGatherHandCallParam param) {
        if (collectSchemeIds == null || collectSchemeIds.size() == 0
                || collectionSchemes == null || collectionSchemes.size() == 0) {
            return null;
        }
        List<DataGatherCollectScheme> returns = new ArrayList<DataGatherCollectScheme>(DataGatherCommon.initSize);
        // The outer loop follows the execution scheme's ID order, so IDs [5,7] against a loaded
        // list ordered 7,5 give [5,7]. A repeated ID adds the same object twice.
        for (Long collectSchemeId : collectSchemeIds) {
            for (DataGatherCollectScheme collectionScheme : collectionSchemes) {
                if (collectionScheme.getID().equals(collectSchemeId)) {
                    // 设置GL的归集期间
                    DataGatherGLDATAQueryService.getInstance().setGlGatherPeriods(excuteScheme, collectionScheme, param);
                    // 设置执行方案和采集方案组织的交集信息
                    DataGatherCollectSchemeService.getInstance().setExcuteAndCollectOrgMix(excuteScheme, collectionScheme);
                    returns.add(collectionScheme);
                }
            }
        }
        return returns;
    }

    /**
     * 返回所有的执行方案对应的所有收集方案的ID合集；
     *
     * @param excuteSchemes
     * @return
     */
    private List<Long> getAllCollectSchemeIDs(List<DataGatherExecuteScheme> excuteSchemes) {
        // Returns null for no schemes, which is passed on to getDataTransCollectScheme.
        if (excuteSchemes == null || excuteSchemes.size() == 0) {
            return null;
        }
        List<Long> returns = new ArrayList<Long>(DataGatherCommon.initSize);
        for (DataGatherExecuteScheme colScheme : excuteSchemes) {
            List<Long> singleScheme = colScheme.getCollectSchemeIDs();
            if (singleScheme == null || singleScheme.size() == 0) {
                continue;
            }
            // Lists are appended as they are; for example, schemes [1,2] and [2,3] give [1,2,2,3].
            returns.addAll(singleScheme);
        }
        return returns;
    }
}
