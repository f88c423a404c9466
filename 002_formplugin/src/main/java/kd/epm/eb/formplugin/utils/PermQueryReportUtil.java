/*
 * Helpers for a dimension-member permission query report. Two methods attach F7 filters that limit
 * selectable business models and dimensions to one model. getRowMeta defines the output columns.
 * analysisTreeNode walks a permission tree and turns each granted permission of each user into a
 * row matching those columns, grouped by dimension. filterDataByPermAndMember then narrows the
 * rows by selected members and permission names, reading member number and permission name at
 * positions that depend on form type and report type. The other methods parse comma-separated
 * selections and look up model and dimension data.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class PermQueryReportUtil {

    /**
     * Row cap checked in analysisTreeNode and also shown in its error message.
     */
    private static final int EXCEL_LIMIT_DATA_COUNT = 200000;

    /**
     * Registers a listener so each F7 open on the business model field lists only records of the
     * given model, added to any filters the field already carries.
     */
    public static void setBizModelFilter(BasedataEdit bizModel, long model) {
        bizModel.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> qFilters = bizModel.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(10);
            }
            QFilter qFilter = new QFilter("model", QCP.equals, model);
            qFilters.add(qFilter);

            // The cast assumes the F7 opens a list form.
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        });
    }

    public static void setDimensionFilter(BasedataEdit dimension, long model, DynamicObject bizModel, String formType) {
        dimension.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> qFilters = dimension.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(10);
            }
            if ("manage".equals(formType)) {
                // 管理权限排除Metric维度，其余维度均可选
                QFilter number = new QFilter("number", QCP.not_equals, "Metric");
                qFilters.add(number);
            } else {
                // For any form type other than manage, only the dimensions returned by
                // getPermControlDim for the model can be picked.
                List<Long> ids = DimMembPermUtil.getPermControlDim(model).stream().map(BaseCache::getId)
                        .collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", QCP.in, ids);
                qFilters.add(qFilter);
            }
            QFilter qFilter = new QFilter("model", QCP.equals, model);
            // When a business model is chosen and has dimensions, the list is further limited to
            // them; an empty result adds no filter, so every dimension allowed above stays
            // selectable.
            if (bizModel != null) {
                List<Dimension> dimensions = getDimensionListByBizModel(bizModel.getLong("id"));
                if (CollectionUtils.isNotEmpty(dimensions)) {
                    QFilter bizQFilter = new QFilter("id", QCP.in, dimensions.stream().map(Dimension::getId).collect(Collectors.toList()));
                    qFilters.add(bizQFilter);
                }
            }
            qFilters.add(qFilter);

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        });
    }

    public static List<Dimension> getDimensionListByBizModel(long bizModel) {
        DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
        return instance.listDimensionBybizmodelId(bizModel);
    }

    /**
     * Yields 9 columns for manage, 10 for member, and 11 for member on a BGMD report, since
     * bizctrlmodel is added only for BGMD with a non-manage form and includechild only for member;
     * analysisTreeNode builds rows of the same lengths in the same order.
     */
    public static RowMeta getRowMeta(String reportType, String formType) {
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("usertype", DataType.StringType));
        fields.add(new Field("user", DataType.StringType));
        fields.add(new Field("number", DataType.StringType));
        fields.add(new Field("model", DataType.StringType));
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType) && !"manage".equals(formType)) {
            fields.add(new Field("bizctrlmodel", DataType.StringType));
        }
        fields.add(new Field("dimension", DataType.StringType));
        fields.add(new Field("dimnumber", DataType.StringType));
        fields.add(new Field("dimname", DataType.StringType));
        if (StringUtils.equals("member", formType)) {
            fields.add(new Field("includechild", DataType.BooleanType));
        }
        fields.add(new Field("permitem", DataType.StringType));
        fields.add(new Field("permsource", DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Splits a comma list and drops empty pieces, e.g. "1,,3" gives ["1", "3"]; null or empty
     * input gives an empty list.
     */
    public static List<String> getPermItem(String selectPermItem) {
        List<String> permItem = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    permItem.add(s);
                }
            }
        }
        return permItem;
    }

    /**
     * Linear search over the enum; an index with no match raises a business exception rather than
     * returning null.
     */
    public static DimMembPermType getDimMembPerTypeByIndex(int index) {
        for (DimMembPermType value : DimMembPermType.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("权限项不存在", "PermQueryReportUtil_1", "epm-eb-formplugin"));
    }

    /**
     * Maps selected indexes to permission names, skipping empty pieces. With no selection the set
     * holds only the manager name. A non-numeric piece makes Integer.parseInt throw.
     */
    public static Set<String> getQueryType(String selectPermItem) {
        Set<String> types = new HashSet<>(4);
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    types.add(getDimMembPerTypeByIndex(Integer.parseInt(s)).getName());
                }
            }
        } else {
            types.add(DimMembPermType.MANAGER.getName());
        }
        return types;
    }

    /**
     * Splits a comma list of member numbers into a set, so repeats collapse; null or empty input
     * gives an empty set.
     */
    public static Set<String> getMemberQuery(String selectMember) {
        Set<String> memberList = new HashSet<>(16);
        if (StringUtils.isNotEmpty(selectMember)) {
            String[] split = selectMember.split(",");
            memberList.addAll(Arrays.asList(split));
        }
        return memberList;
    }

    /**
     * Recursive and depth first. Rows for this node are added to map under the dimension key, then
     * the total row count across map is checked, then each child is visited with the same map.
     * Position i in userInfoList is the index passed to node.hasPerm and node.canExtends.
     */
    public static void analysisTreeNode(UserInfo currentUserInfo, List<UserInfo> userInfoList, DimMembPermTreeNode node, String dimension, String modelName, DynamicObject selectBizModel, Map<String, List<Object[]>> map, String userType, String formType, String reportType) {
        String userTypeStr = "";
        // userType "1" labels rows as user; any other value, null included, labels them as user
        // group.
        if (StringUtils.equals("1", userType)) {
            userTypeStr = ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin");
        } else {
            userTypeStr = ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin");
        }
        // Every row carries the current user's name and number, even when the permission comes
        // from a group in userInfoList.
        String userNumber = currentUserInfo.getNumber();

        String userName = currentUserInfo.getName();
        for (int i = 0; i < userInfoList.size(); i++) {
            UserInfo userInfo = userInfoList.get(i);
            Map<DimMembPermType, Boolean> permMap = new HashMap<>(16);
            // Manage checks only MANAGER, and member checks READ, WRITE and GIVE; any other form
            // type leaves the map empty, so no rows are added for this user.
            if (StringUtils.equals("manage", formType)) {
                permMap = new HashMap<>(1);
                permMap.put(DimMembPermType.MANAGER, node.hasPerm(DimMembPermType.MANAGER, i));
            } else if (StringUtils.equals("member", formType)) {
                permMap = new HashMap<>(3);
                permMap.put(DimMembPermType.READ, node.hasPerm(DimMembPermType.READ, i));
                permMap.put(DimMembPermType.WRITE, node.hasPerm(DimMembPermType.WRITE, i));
                permMap.put(DimMembPermType.GIVE, node.hasPerm(DimMembPermType.GIVE, i));
            }
            String PREFIX = ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin");
            for (Map.Entry<DimMembPermType, Boolean> entry : permMap.entrySet()) {
                Boolean value = entry.getValue();
                if (value) {
                    if (StringUtils.equals("manage", formType)) {
                        Object[] objects = new Object[9];
                        objects[0] = userTypeStr;
                        objects[1] = userName;
                        objects[2] = userNumber;
                        objects[3] = modelName;
                        objects[4] = dimension;
                        objects[5] = node.getMembNumber();
                        objects[6] = node.getMembName();
                        objects[7] = entry.getKey().getName();
                        // The source column names the group only when the entry is a group whose
                        // number differs from the current user's; otherwise it is left empty.
                        if (!currentUserInfo.getNumber().equals(userInfo.getNumber()) && userInfo.isUserGroup()) {
                            StringBuilder stringBuilder = new StringBuilder(PREFIX);
                            objects[8] = stringBuilder.append("-").append(userInfo.getName()).toString();
                        } else {
                            objects[8] = "";
                        }
                        // map.put is needed because a new list is created when the dimension has
                        // no entry yet.
                        List<Object[]> list = map.get(dimension);
                        if (list == null) {
                            list = new ArrayList<>(10);
                        }
                        list.add(objects);
                        map.put(dimension, list);
                    } else if (StringUtils.equals("member", formType)) {
                        // The business-model column is added for BGMD reports and is empty when no
                        // business model is selected. This shifts member number to index 6 and permission name
                        // to index 9.
                        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
                            Object[] objects = new Object[11];
                            objects[0] = userTypeStr;
                            objects[1] = userName;
                            objects[2] = userNumber;
                            objects[3] = modelName;
                            objects[4] = selectBizModel == null ? "" : selectBizModel.getString("name");
                            objects[5] = dimension;
                            objects[6] = node.getMembNumber();
                            objects[7] = node.getMembName();
                            // canExtends(i) fills the includechild column for this user index.
                            objects[8] = node.canExtends(i);
                            objects[9] = entry.getKey().getName();
                            if (!currentUserInfo.getNumber().equals(userInfo.getNumber()) && userInfo.isUserGroup()) {
                                StringBuilder stringBuilder = new StringBuilder(PREFIX);
                                objects[10] = stringBuilder.append("-").append(userInfo.getName()).toString();
                            } else {
                                objects[10] = "";
                            }
                            List<Object[]> list = map.get(dimension);
                            if (list == null) {
                                list = new ArrayList<>(10);
                            }
                            list.add(objects);
                            map.put(dimension, list);
                        } else {
                            Object[] objects = new Object[10];
                            objects[0] = userTypeStr;
                            objects[1] = userName;
                            objects[2] = userNumber;
                            objects[3] = modelName;
                            objects[4] = dimension;
                            objects[5] = node.getMembNumber();
                            objects[6] = node.getMembName();
                            objects[7] = node.canExtends(i);
                            objects[8] = entry.getKey().getName();
                            if (!currentUserInfo.getNumber().equals(userInfo.getNumber()) && userInfo.isUserGroup()) {
                                StringBuilder stringBuilder = new StringBuilder(PREFIX);
                                objects[9] = stringBuilder.append("-").append(userInfo.getName()).toString();
                            } else {
                                objects[9] = "";
                            }
                            List<Object[]> list = map.get(dimension);
                            if (list == null) {
                                list = new ArrayList<>(10);
                            }
                            list.add(objects);
                            map.put(dimension, list);
                        }
                    }
                }
            }
        }
        // The count covers every row gathered so far across the whole traversal, not just this
        // node. The query therefore stops as soon as the total passes 200000, e.g. at 200001 rows,
        // before any children are visited.
        int dataCount = 0;
        for (List<Object[]> value : map.values()) {
            if (CollectionUtils.isNotEmpty(value)) {
                dataCount += value.size();
            }
        }
        // 限制查询结果的最大行数
        if (dataCount > EXCEL_LIMIT_DATA_COUNT) {
            throw new KDBizException(ResManager.loadResFormat("当前查询条件获取到较大数据量(超过预设上限%1行)，考虑性能问题，不允许继续查询。建议修改查询条件",
                    "PermQueryReportUtil_4", "epm-eb-formplugin", EXCEL_LIMIT_DATA_COUNT));
        }
        List<DimMembPermTreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (DimMembPermTreeNode child : children) {
                analysisTreeNode(currentUserInfo, userInfoList, child, dimension, modelName, selectBizModel, map, userType, formType, reportType);
            }
        }
    }

    /**
     * For manage, dimensions listed in DimMembPermHelper.noCheckDimsOnManPerm are excluded;
     * otherwise every dimension of the model is returned.
     */
    public static List<Long> getAllDimensionByType(long modelId, String formType) {
        List<Long> ids = new ArrayList<>(10);
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        if (StringUtils.equals("manage", formType)) {
            QFilter qFilter = new QFilter("number", QCP.not_in, DimMembPermHelper.noCheckDimsOnManPerm);
            modelQf.and(qFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "id", new QFilter[]{modelQf});
        for (DynamicObject dynamicObject : dynamicObjects) {
            ids.add(dynamicObject.getLong("id"));
        }
        return ids;
    }

    /**
     * Model id 0 returns false without calling the model service.
     */
    public static boolean isBGMDModel(long modelId) {
        return (!(modelId == 0)) && ModelServiceHelper.isBGMDModel(modelId);
    }

    public static Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Appends matching rows to list. memberMap keys are dimension keys as used in map, and a
     * dimension with no selected members or no rows is skipped. With no member selection at all,
     * manage takes every row and member keeps the rows whose permission name is in queryType.
     */
    public static void filterDataByPermAndMember(String formType, List<Object[]> list, Map<String, List<Object[]>> map, Map<String, Set<String>> memberMap, String reportType, Set<String> queryType) {
        if (StringUtils.equals("manage", formType)) {
            if (memberMap.isEmpty()) {
                for (Map.Entry<String, List<Object[]>> entry : map.entrySet()) {
                    list.addAll(entry.getValue());
                }
                return;
            }
            for (Map.Entry<String, Set<String>> memberEntry : memberMap.entrySet()) {
                String key = memberEntry.getKey();
                Set<String> value = memberEntry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                List<Object[]> memberPermList = map.get(key);
                if (memberPermList == null) {
                    continue;
                }
                // Manage rows keep the member number at index 5.
                List<Object[]> collect = memberPermList.stream().filter(objects -> CollectionUtils.isEmpty(value) || value.contains((String) objects[5])).collect(Collectors.toList());
                list.addAll(collect);
            }
        } else {
            if (memberMap.isEmpty()) {
                for (Map.Entry<String, List<Object[]>> entry : map.entrySet()) {
                    List<Object[]> memberPermList = entry.getValue();
                    if (memberPermList == null) {
                        continue;
                    }
                    List<Object[]> collect;
                    // BGMD member rows carry the business-model column at index 4, so the
                    // permission name sits at 9 instead of 8.
                    if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
                        collect = memberPermList.stream().filter(objects -> queryType.contains((String) objects[9])).collect(Collectors.toList());
                    } else {
                        collect = memberPermList.stream().filter(objects -> queryType.contains((String) objects[8])).collect(Collectors.toList());
                    }
                    list.addAll(collect);
                }
            } else {
                for (Map.Entry<String, Set<String>> memberEntry : memberMap.entrySet()) {
                    String key = memberEntry.getKey();
                    Set<String> value = memberEntry.getValue();

                    if (CollectionUtils.isEmpty(value)) {
                        continue;
                    }

                    List<Object[]> memberPermList = map.get(key);
                    if (memberPermList == null) {
                        continue;
                    }
                    List<Object[]> collect;
                    if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
                        // The member number is read at 6 for BGMD rows and at 5 otherwise,
                        // matching the layouts built in analysisTreeNode.
                        collect = memberPermList.stream()
                                .filter(objects -> value.contains((String) objects[6]) && queryType.contains((String) objects[9])).collect(Collectors.toList());
                    } else {
                        collect = memberPermList.stream()
                                .filter(objects -> value.contains((String) objects[5]) && queryType.contains((String) objects[8])).collect(Collectors.toList());
                    }
                    list.addAll(collect);
                }
            }
        }
    }

    public static boolean isBGModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        // Reads the report type through the model cache, creating the cache entry if it is absent.
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);

    }

    public static String getReportType(long modelId) {
        // Returns null when no model with this id is found.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        if (dy != null) {
            return dy.getString("reporttype");
        }

        return null;
    }
}
