/*
 * Builds a report listing the data permissions or management permissions of chosen users or user
 * groups across a model's dimensions. getColumns drops the business-model and include-subordinates
 * columns in manage mode. query reads the report filter and works out which dimensions to cover.
 * It builds one permission tree per user and dimension through DimMembPermUtil, and flattens each
 * tree into rows with PermQueryReportUtil. It then filters the rows by permission item and member,
 * and returns them as an Algo DataSet. formType and userType come from the query's custom
 * parameters and change almost every step.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.utils.PermQueryReportUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class UserPermListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * The class name serves as the key passed to Algo.create.
     */
    private final String     algoKey = this.getClass().getName();
    /**
     * Captions are loaded through ResManager, so they match column captions shown in the current
     * language.
     */
    private final String BIZ_MODEL = ResManager.loadKDString("业务模型", "UserPermListDataPlugin_1", "epm-eb-formplugin");
    private final String INCLUDE = ResManager.loadKDString("包含下级", "UserPermListDataPlugin_1", "epm-eb-formplugin");

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> param = queryParam.getCustomParam();

        String formType = "";
        // With no custom parameters formType stays empty, and every column is kept.
        if(param != null){
            formType = (String) param.get("formType");
        }

        List<AbstractReportColumn> columnList = new ArrayList<>(10);
        if(StringUtils.equals("manage", formType)){
            for (AbstractReportColumn abstractReportColumn : columns) {
                LocaleString caption = abstractReportColumn.getCaption();
                String localeValue = caption.getLocaleValue();

                // Columns are removed by their displayed caption text, so any column showing
                // either caption is dropped, whatever its key.
                if (!BIZ_MODEL.equals(localeValue) && !INCLUDE.equals(localeValue)) {
                    columnList.add(abstractReportColumn);
                }
            }
        }else {
            columnList.addAll(columns);
        }

        return columnList;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {

        Map<String, Object> param = queryParam.getCustomParam();

        String formType = "";
        String userType = "";
        if(param != null){
            // String.valueOf turns a missing key into the text "null", which matches neither
            // "manage" nor "1" or "2".
            formType = String.valueOf(param.get("formType"));
            userType = String.valueOf(param.get("userType"));
        }

        /*
         * 可按用户或用户组查看权限，
         * 并按体系/业务模型/维度/成员/权限项进行过滤。
         */

        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection selectUsers = filterInfo.getDynamicObjectCollection("selectuser");
        DynamicObjectCollection selectUserGroup = filterInfo.getDynamicObjectCollection("selectusergroup");

        DynamicObject selectModel = filterInfo.getDynamicObject("selectmodel");
        // The report type, taken from the model, chooses the row layout and the rules for picking
        // dimensions.
        String reportType = PermQueryReportUtil.getReportType(selectModel.getLong("id"));

        DynamicObject selectBizModel = filterInfo.getDynamicObject("selectbizctrlmodel");

        long modelId = selectModel.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);


        String selectPermItem = filterInfo.getString("selectpermitem");


        // In manage mode the business model and permission item are ignored, so bizModel later
        // becomes 0 and queryType is built from an empty string.
        if(StringUtils.equals("manage", formType)){
            selectBizModel = null;
            selectPermItem = "";
        }



        DynamicObjectCollection selectDimensions = filterInfo.getDynamicObjectCollection("selectdimension");

        List<Long> dimensionIdList = new ArrayList<>(10);
        if(selectDimensions == null){
            // With no dimension chosen, manage mode and the EB and BG report types take every
            // dimension by type. Other types use the business model's dimensions, and with no
            // business model the list stays empty and the report has no rows.
            if (StringUtils.equals("manage", formType) || ApplicationTypeEnum.EB.getIndex().equals(reportType) || ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                dimensionIdList = PermQueryReportUtil.getAllDimensionByType(modelId, formType);
            }else {
                if(selectBizModel != null){
                    dimensionIdList = PermQueryReportUtil.getDimensionListByBizModel(selectBizModel.getLong("id"))
                            .stream()
                            .map(Dimension::getId)
                            .collect(Collectors.toList());
                    List<Long> ids = DimMembPermUtil.getPermControlDim(modelId).stream()
                            .map(BaseCache::getId)
                            .collect(Collectors.toList());
                    // Keeps only ids found in both lists: model dimensions [A,B,C] and controlled
                    // [B,C,D] give [B,C].
                    dimensionIdList.retainAll(ids);
                }
            }
        }else {
            for (DynamicObject selectDimension : selectDimensions) {
                dimensionIdList.add(selectDimension.getLong("id"));
            }
        }


        String selectmember = filterInfo.getString("selectmember");



        long model = selectModel.getLong("id");
        long bizModel = selectBizModel == null ? 0L : selectBizModel.getLong("id");


        Map<String, Set<String>> memberMap = new HashMap<>(16);
        // The member filter is keyed by the number of the first dimension in the list only.
        if(StringUtils.isNotEmpty(selectmember) && dimensionIdList.size() > 0){
            String number = modelCache.getDimension(dimensionIdList.get(0)).getNumber();
            memberMap.put(number,
                    PermQueryReportUtil.getMemberQuery(selectmember));
        }


        Set<String> queryType = PermQueryReportUtil.getQueryType(selectPermItem);

        Algo algo = Algo.create(this.algoKey);
        //构建metadata
        RowMeta rowMeta = PermQueryReportUtil.getRowMeta(reportType, formType);

        //用户和用户的组关联
        Map<UserInfo, List<UserInfo>> userMap = new HashMap<>(16);
        // userType "1" reads the selected users and "2" the selected groups; any other value
        // leaves userMap empty, so the result is an empty data set.
        if(StringUtils.equals("1", userType)){
            for (DynamicObject selectUser : selectUsers) {
                long id = selectUser.getLong("id");
                String number = selectUser.getString("number");
                String name = selectUser.getString("name");
                UserInfo userInfo = new UserInfo(id, number, name, false);
                List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
                userMap.put(userInfo, allRefUserGroupInfo);
            }

        }else if(StringUtils.equals("2", userType)){
            for (DynamicObject selectUser : selectUserGroup) {
                long id = selectUser.getLong("id");
                String number = selectUser.getString("number");
                String name = selectUser.getString("name");
                UserInfo userInfo = new UserInfo(id, number, name, false);
                List<UserInfo> allRefUserGroupInfo = UserUtils.getAllRefUserGropInfo(id);
                userMap.put(userInfo, allRefUserGroupInfo);
            }
        }


        Map<UserInfo, List<DimMembPermTreeNode>> nodeMap = new HashMap<>(16);

        // Manage mode reads management permissions and every other form reads data permissions.
        PermGroupEnum permGroupEnum = StringUtils.equals("manage", formType)
                ? PermGroupEnum.MANAGER
                : PermGroupEnum.DATA;


        for (Map.Entry<UserInfo, List<UserInfo>> entry : userMap.entrySet()) {
            UserInfo key = entry.getKey();
            List<UserInfo> value = entry.getValue();
            for (Long dimensionId : dimensionIdList) {
                // Each tree is built from the related user info list for the user, not from the
                // key itself; it is computed once for each user and dimension pair.
                DimMembPermTreeNode node = DimMembPermUtil.getPermTree(value, model, bizModel, dimensionId, permGroupEnum);
                // Get-or-create: each dimension's node is appended in dimensionIdList order, and
                // null nodes are kept here and skipped later.
                List<DimMembPermTreeNode> list = nodeMap.get(key);
                if (CollectionUtils.isEmpty(list)) {
                    list = new ArrayList<>(10);
                }
                list.add(node);
                nodeMap.put(key, list);
            }
        }

        // LinkedHashMap keeps the rows in the order analysisTreeNode adds them.
        Map<String,List<Object[]>> map = new LinkedHashMap<>(16);
        String modelName = selectModel.getString("name");
        for (Map.Entry<UserInfo, List<DimMembPermTreeNode>> entry : nodeMap.entrySet()) {
            UserInfo key = entry.getKey();
            List<DimMembPermTreeNode> value = entry.getValue();
            for (DimMembPermTreeNode node : value) {

                if(node == null){continue;}

                // The root node's member number is passed on as the dimension label for all rows
                // from this tree.
                String dimension = node.getMembNumber();
                PermQueryReportUtil.analysisTreeNode(key, userMap.get(key), node, dimension, modelName, selectBizModel, map, userType, formType, reportType);
            }
        }







        List<Object[]> list = new ArrayList<>(10);
        // filterDataByPermAndMember fills list from map; an empty map skips it and yields an empty
        // data set.
        if(!map.isEmpty()){
            PermQueryReportUtil.filterDataByPermAndMember(formType, list, map, memberMap, reportType, queryType);
        }

        Iterator<Object[]> iterator = list.iterator();

        // The rows must follow the column layout of rowMeta, since both come from the same
        // reportType and formType.
        return algo.createDataSet(iterator, rowMeta);
    }

}
