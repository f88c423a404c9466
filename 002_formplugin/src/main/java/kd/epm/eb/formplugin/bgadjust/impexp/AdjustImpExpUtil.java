/*
 * Static helpers for importing and exporting budget adjustment bills and adjustment schemes. They
 * supply required and hidden column lists, and build maps from "customdim1", "customdim2"… keys to
 * custom dimensions, drawn from the model, the business model or an account's dataset. They also
 * add F7 filters, list the members a user may write (cached in the form's page cache), group entry
 * rows by a "!!"-joined key to set ordersign and finaldata, write import errors into the first
 * Excel column and download the workbook, and expand rule tokens of the form "number!!scope" into
 * member numbers. The map from getCustomDimMap is the shared input: getCustomDimsByDataset,
 * setHiddenEntryData, getRowCustomDim, getRowCustomDimMap and getCustomDimNumber all rely on its
 * customdimN keys matching entry field names, so it has to be built first.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * description: 调整单、调整方案导入导出工具类
 */
public class AdjustImpExpUtil {

    //功能中区分调整单单据类型
    public static final String BILL_TYPE_ADJUST = "1";
    public static final String BILL_TYPE_ADJPST = "2";

    /**
     * Caps the characters written into one error cell by writeLog2Sheet; longer joined messages
     * are cut to their first 1000 characters.
     */
    private static final int maxInfoSize = 1000;

    /**
     * 导入必录列
     *
     * @return
     */
    public static List<String> getMustInputColumns() {
        // A new mutable list is returned on every call, so callers may add or remove entries
        // without affecting later calls; base-data columns use the "field.number" form, while
        // adjustdata is the plain amount field.
        List<String> mustInputColumns = new ArrayList<>(4);
        mustInputColumns.add("entity.number");
        mustInputColumns.add("account.number");
        mustInputColumns.add("period.number");
        mustInputColumns.add("adjustdata");
        return mustInputColumns;
    }

    /**
     * BGM导入必录列
     *
     * @return
     */
    public static List<String> getBgmMustInputColumns() {
        // Differs from getMustInputColumns by also requiring metric and by using budgetperiod in
        // place of period.
        List<String> mustInputColumns = new ArrayList<>(5);
        mustInputColumns.add("entity.number");
        mustInputColumns.add("account.number");
        mustInputColumns.add("metric.number");
        mustInputColumns.add("budgetperiod.number");
        mustInputColumns.add("adjustdata");
        return mustInputColumns;
    }

    /**
     * 导出模板默认隐藏的列
     *
     * @return
     */
    public static List<String> getHeadHiddenColumns() {
        // Head fields left out of the exported template; a fresh list each call, so callers can
        // extend it safely.
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");
        headHiddenColumns.add("bizmodel");
        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("multperiod");

        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");
        headHiddenColumns.add("datatype");
        headHiddenColumns.add("changetype");
        headHiddenColumns.add("budgetbalance");

        return headHiddenColumns;
    }

    /**
     * 调整单默认隐藏列
     *
     * @return
     */
    public static List<String> getDetailHiddenColumns() {
        // Hides metric and budgetperiod, which the period-keyed bill does not use, along with the
        // computed fields ordersign, finaldata and budgetdata.
        List<String> detailHiddenColumns = new ArrayList<>(16);
        detailHiddenColumns.add("metric");
        detailHiddenColumns.add("ordersign");
        detailHiddenColumns.add("adjexplain");
        detailHiddenColumns.add("budgetdata");
        detailHiddenColumns.add("finaldata");
        detailHiddenColumns.add("submitvalue");
        detailHiddenColumns.add("budgetperiod");
        detailHiddenColumns.add("budgetbalance");
        return detailHiddenColumns;
    }

    /**
     * 调整单导出模板默认隐藏的列
     *
     * @return
     */
    public static List<String> getBgmHeadHiddenColumns() {
        // Unlike getHeadHiddenColumns, this list hides year but leaves bizmodel, datatype,
        // changetype and budgetbalance visible in the template.
        List<String> headHiddenColumns = new ArrayList<>(16);
        headHiddenColumns.add("applier");
        headHiddenColumns.add("company");
        headHiddenColumns.add("department");
        headHiddenColumns.add("position");
        headHiddenColumns.add("billno");
        headHiddenColumns.add("billstatus");
        headHiddenColumns.add("billtype");
        headHiddenColumns.add("applydate");
        headHiddenColumns.add("model");

        headHiddenColumns.add("budgetperiods");
        headHiddenColumns.add("year");
        headHiddenColumns.add("multperiod");
        headHiddenColumns.add("handler");
        headHiddenColumns.add("dealdate");
        headHiddenColumns.add("bgmcontroldim");
        headHiddenColumns.add("adjustrule");
        headHiddenColumns.add("dataset");

        return headHiddenColumns;
    }

    /**
     * 调整单默认隐藏列
     *
     * @return
     */
    public static List<String> getBgmDetailHiddenColumns() {
        // Hides period instead of budgetperiod and leaves metric and finaldata visible, the
        // reverse of getDetailHiddenColumns.
        List<String> detailHiddenColumns = new ArrayList<>(16);
        detailHiddenColumns.add("ordersign");
        detailHiddenColumns.add("adjexplain");
        detailHiddenColumns.add("budgetdata");
        detailHiddenColumns.add("submitvalue");
        detailHiddenColumns.add("period");
        detailHiddenColumns.add("budgetbalance");
        return detailHiddenColumns;
    }

    /**
     * 获取模型维度自定义维度列表
     *
     * @param modelId
     * @return key:控制项， value：维度信息
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        // Keys are assigned by position, so the same dimension can get a different customdimN key
        // here than in getCustomDimsByBizModel if the business model omits some dimensions.
        Map<String, Dimension> customDimMap = new HashMap<>(16);

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("issysdimension", "=", "0");
        // Only non-system dimensions of the model are read, ordered by dseq, so the numbering
        // follows display order.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");

        // Numbering starts at 1 so keys match entry field names such as customdim1, which other
        // methods read with getDynamicObject(key).
        int seq = 1;
        for (DynamicObject customDim : dims) {
            String id = customDim.getString("id");
            String number = customDim.getString("number");
            String shortNum = customDim.getString("shortnumber");
            String name = customDim.getString("name");

            Dimension dimension = new Dimension();
            dimension.setId(Long.valueOf(id));
            dimension.setNumber(number);
            dimension.setName(name);
            dimension.setShortNumber(shortNum);

            // Example: custom dimensions A, B, C in dseq order give customdim1→A, customdim2→B,
            // customdim3→C; each Dimension carries only id, number, name and short number.
            customDimMap.put("customdim" + seq++, dimension);
        }
        return customDimMap;
    }

    /**
     * 获取业务模型自定义维度列表
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> customDimMap = new HashMap<>(16);
        // Reads from the model cache instead of querying, and keeps the order in which the cache
        // lists the business model's dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());

        for (Dimension dimension : dimensionList) {
            // Preset dimensions are dropped before numbering, so only custom dimensions consume
            // customdimN keys.
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        // Same numbering as getCustomDimsByModel, applied to the business model's custom
        // dimensions only.
        int seq = 1;
        for (Dimension dimension : customDimList) {
            customDimMap.put("customdim" + seq++, dimension);
        }

        return customDimMap;
    }

    /**
     * 根据数据集获取自定义维度
     *
     * @param modelId
     * @param datasetId
     * @return
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        // Returns the subset of customDimMap whose dimension ids occur among the dataset's
        // non-preset dimensions, keeping the original customdimN keys so entry field lookups still
        // line up.
        Map<String, Dimension> rowCustomDimMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());

        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }

        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            // Linear scan of customDimMap for each dataset dimension; the first key with the same
            // id is taken, and dataset dimensions absent from customDimMap are dropped.
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                // Compared with equals on boxed Long values, so ids match by value.
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }

        // The result is a HashMap, so callers iterating it see key order set by hashing; the order
        // is the same for the same key set.
        return rowCustomDimMap;
    }

    /**
     * 获取调整单和调整方案导出编制者默认值——取指定用户的部门、岗位、公司
     *
     * @param userid
     * @return
     */
    public static Map<String, String> getUserInfo(Long userid) {
        // These "0" defaults are returned when the user has no entry rows, no department or no
        // resolvable company.
        String positionId = "0";
        String departmentId = "0";
        String companyId = "0";
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userid, "bos_user");
        // Only the first row of the user's entryentity collection is read; later rows are ignored.
        DynamicObjectCollection userEntity = user.getDynamicObjectCollection("entryentity");
        if (userEntity != null && userEntity.size() > 0) {
            DynamicObject userObj = userEntity.get(0);
            positionId = userObj.getString("position");
            DynamicObject dptObj = userObj.getDynamicObject("dpt");
            if (dptObj != null) {
                departmentId = dptObj.getString("id");
            }
            // When dpt is null, departmentId stays "0", which is not empty, so the company lookup
            // still runs with id 0.
            if (StringUtils.isNotEmpty(departmentId)) {
                Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(departmentId));
                if (companyMap != null) {
                    Object id = companyMap.get("id");
                    if (id != null) {
                        companyId = String.valueOf(id);
                    }
                }
            }
        }

        // All three values are string ids, under the keys position, department and company.
        Map<String, String> userMap = new HashMap<>(3);
        userMap.put("position", positionId);
        userMap.put("department", departmentId);
        userMap.put("company", companyId);

        return userMap;
    }

    /**
     * 判断字符串是否仅由数字组成
     *
     * @param value
     * @return
     */
    public static boolean isNumber(String value) {
        // The pattern is compiled on every call, and matches() requires the whole string to be
        // digits: "0012" passes, "12a" and "-1" fail.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(value).matches();
    }

    /**
     * 日志记录（导入生成单据日志）
     *
     * @param savedBillobjs
     */
    public static void saveOperateLog(Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {

        // Nothing is appended when no bills were saved, so logInfo keeps its prior text.
        if (savedBillobjs.size() == 0) {
            return;
        }
        // The ";" separates this note from text already in logInfo.
        logInfo.append(";");
        // The range is formed from the first and last bills in the collection's iteration order,
        // not from the lowest and highest numbers; example: B001, B002, B003 give a range text
        // built from B001 and B003.
        List<DynamicObject> billList = Lists.newArrayList(savedBillobjs);
        String billNumbers;
        if (billList.size() == 1) {
            billNumbers = billList.get(0).getString("billno");
        } else {
            String firstBillNo = billList.get(0).getString("billno");
            String lastBillNo = billList.get(billList.size() - 1).getString("billno");
            billNumbers = ResManager.loadResFormat("%1到%2", "OverallBudgetAdjustImportPlugin_14", "epm-eb-formplugin", new Object[]{firstBillNo, lastBillNo});
        }
        String desc = ResManager.loadResFormat("生成单据编号: %1", "OverallBudgetAdjustImportPlugin_15", "epm-eb-formplugin", new Object[]{billNumbers});
        logInfo.append(desc);
    }

    /**
     * 调整单导入添加F7过滤条件
     *
     * @param qFilterList
     * @param baseDataKey
     * @param modelId
     */
    public static void setBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, Long modelId) {

        // Maps the base-data form key to a system dimension; for every system dimension except
        // Sandbox, members are restricted to this model and to level above 1, which leaves out
        // level-1 members.
        SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(baseDataKey);
        if (null != enumByMemberTreemodel && enumByMemberTreemodel != SysDimensionEnum.Sandbox) {
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("level", ">", 1));
        } else if ("eb_businessmodel".equals(baseDataKey)
                || "eb_dataset".equals(baseDataKey)) {
            qFilterList.add(new QFilter("model", "=", modelId));
        }
    }

    /**
     * 获取自定义维度（BGM-业务模型维度; BG-业务模型维度；EB-模型维度）
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Map<String, Dimension> getCustomDimMap(Long modelId, Long bizModelId) {
        Map<String, Dimension> customDimMap;
        //BGM、BG取业务模型维度
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            customDimMap = AdjustImpExpUtil.getCustomDimsByBizModel(modelId, bizModelId);
        } else {
            customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        }
        return customDimMap;
    }

    /**
     * 给单据分录设置隐藏字段
     * 1.生成分录唯一key值，格式为：entity!!account!!metric!!customdim1!!customdim2...
     * 2.按唯一key分组
     * 3.设置排序标识和最终值
     *
     * @param adjdetailentity
     * @param modelId
     * @param customDimMap
     * @param periodKey
     * @param numberList
     */
    public static void setHiddenEntryData(DynamicObjectCollection adjdetailentity, Long modelId, Map<String, Dimension> customDimMap,
                                          String periodKey, List<String> numberList) {
        // Distinct period numbers in first-seen order; a row's position here becomes the second
        // part of its ordersign.
        List<String> periodNums = new ArrayList<>(adjdetailentity.size());
        // LinkedHashMap keeps groups in first-seen order, so the group counter below follows the
        // entry order.
        Map<String, List<DynamicObject>> billDetailMap = new LinkedHashMap<>(adjdetailentity.size());
        // Non-BG models use the full map for every row; BG and BGM models replace it per row with
        // the account's dataset subset.
        Map<String, Dimension> rowCustomDimMap = customDimMap;
        //单据分录数据
        for (DynamicObject billDetail : adjdetailentity) {
            StringBuilder rowCustomDims = new StringBuilder();
            //1.添加分录唯一key值 entity!!account!!metric!!customdim1!!customdim2...
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            // The key starts with entity!!account!!; metric is appended only for BG and BGM
            // models, and each custom dimension adds "!!" plus its member number.
            rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!");
            //获取度量
            if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
                String metricNumber = billDetail.getString("metric.number");
                rowCustomDims.append(metricNumber);
                //按科目所属数据集获取自定义维度
                Long accountId = billDetail.getLong("account.id");
                Long datasetId = AdjustHelper.getDatasetId(accountId);
                // Narrowing to the account's dataset keeps dimensions the dataset does not have
                // out of the key.
                rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
            }
            //获取自定义维度
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
                // An empty custom-dimension field adds nothing to the key.
                if (customDimObj != null) {
                    rowCustomDims.append("!!").append(customDimObj.getString("number"));
                }
            }

            //2.将分录数据按照唯一key分组【分录唯一key值相同的】
            if (billDetailMap.containsKey(rowCustomDims.toString())) {
                List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                detailBillList.add(billDetail);
            } else {
                List<DynamicObject> detailBillList = new ArrayList<>(adjdetailentity.size());
                detailBillList.add(billDetail);
                billDetailMap.put(rowCustomDims.toString(), detailBillList);
            }

            // periodKey names the period field, for example "period" or "budgetperiod", so the
            // same code serves both bill kinds.
            String periodNum = billDetail.getString(periodKey + ".number");
            if (!periodNums.contains(periodNum)) {
                periodNums.add(periodNum);
            }
        }

        //指定了期间编码列表时按其顺序排序
        if (CollectionUtils.isNotEmpty(numberList)) {
            periodNums = numberList;
        }

        //3.同组分录的orderSign相同
        int i = 0;
        for (Map.Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
            List<DynamicObject> billDetailList = billEntry.getValue();
            for (DynamicObject billDetail : billDetailList) {
                String periodNumber = billDetail.getString(periodKey + ".number");
                int index = periodNums.indexOf(periodNumber);
                billDetail.set("ordersign", i + ":" + (index + 1));
                //最终值取调整值
                billDetail.set("finaldata", billDetail.getString("adjustdata"));
            }
            i++;
        }
    }

    /**
     * 获取单据分录的分录key值（格式：period!!entity!!account!!metric!!customdim1!!customdim2...）
     *
     * @param billDetail
     * @param customDimMap
     * @return
     */
    public static String getRowCustomDim(DynamicObject billDetail, Long modelId, Map<String, Dimension> customDimMap) {
        // Unlike the key in setHiddenEntryData, this one starts with the period number and always
        // includes metric; a null metric number is appended as the text "null".
        StringBuilder rowCustomDims = new StringBuilder();
        // BG and BGM models keep the period in budgetperiod; other models in period.
        String periodKey = "period";
        if (AdjustUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            periodKey = "budgetperiod";
        }
        String periodNumber = billDetail.getString(periodKey + ".number");
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        String metricNumber = billDetail.getString("metric.number");
        // Example: P1!!E1!!A1!!M1 followed by "!!C1" for each filled custom dimension in the
        // dataset subset.
        rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
        //按科目所属数据集获取自定义维度
        Long accountId = billDetail.getLong("account.id");
        // The dataset narrowing runs for every model type here, not only for BG and BGM as in
        // setHiddenEntryData.
        Long datasetId = AdjustHelper.getDatasetId(accountId);
        Map<String, Dimension> rowCustomDimMap = AdjustImpExpUtil.getCustomDimsByDataset(modelId, datasetId, customDimMap);
        for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if (customDimObj != null) {
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }
        return rowCustomDims.toString();
    }

    /**
     * 获取缓存动态对象
     *
     * @param adjdetail
     * @param entryEntityKeys
     * @return
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys) {
        // A null collection yields null rather than an empty map, so callers must check for null.
        if (null == adjdetail) {
            return null;
        }
        Map<Object, DynamicObject> cacheDynamicObject = new HashMap<>(16);
        //按实体类型汇总分录中引用的基础资料ID，用于批量从缓存加载
        Map<DynamicObjectType, Set<Object>> needQueryObj=new HashMap<>(16);
        for (DynamicObject dynamicObject : adjdetail) {
            for (String entryEntityKey : entryEntityKeys) {
                Object o = dynamicObject.get(entryEntityKey);
                // Only base-data references are gathered; plain values and nulls in the listed
                // fields are skipped.
                if(o instanceof DynamicObject){
                    DynamicObjectType dynamicObjectType = ((DynamicObject) o).getDynamicObjectType();
                    Object id= ((DynamicObject) o).get("id");
                    Set<Object> longs = needQueryObj.get(dynamicObjectType);
                    if(longs==null){
                        longs=new HashSet<>(16);
                    }
                    // The set removes ids referenced by several rows, so each object is requested
                    // once.
                    longs.add(id);
                    needQueryObj.put(dynamicObjectType,longs);
                }
            }
        }
        for (Map.Entry<DynamicObjectType, Set<Object>> entry : needQueryObj.entrySet()) {
            DynamicObjectType key = entry.getKey();
            Set<Object> value = entry.getValue();
            // Results of all types merge into one map keyed by id; if two types share an id, the
            // type loaded later overwrites the earlier object.
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(value.toArray(), key);
            cacheDynamicObject.putAll(objectDynamicObjectMap);
        }
        return cacheDynamicObject;
    }

    /**
     * 将错误信息写入excel。
     *
     * @param sheet 要写入的sheet对象。
     * @param errorRow 错误信息。
     * @param hasError 是否存在错误。
     */
    public static void writeLog2Sheet(Sheet sheet, Map<Integer, Set<String>> errorRow, boolean hasError) {
        // With no errors the sheet is left untouched, including its column layout.
        if (errorRow.isEmpty()) {
            return;
        }
        // 错误信息写入第1列
        int errorInfoCols = 0;
        int lastRowNum = sheet.getLastRowNum();
        // Makes sure a header row exists before the header cell is written.
        if (lastRowNum < 0 || sheet.getRow(0) == null) {
            sheet.createRow(0);
        }

        CellStyle redStyle = POIUtils.getErrorStyle(sheet.getWorkbook());
        // Error cells do not wrap, so multi-line messages stay on one row height.
        redStyle.setWrapText(false);

        // With hasError false, all columns shift right by one and a new header cell is created at
        // column 0; with true, column 0 is taken to already hold error info and its header cell is
        // reused, so calling twice with false shifts twice.
        if (!hasError) {
            //原有列往后移一列，空出错误信息列
            WriteExcelUtil.moveColumns(sheet, 0, 1);
        }

        //设置表头错误信息样式
        sheet.setColumnWidth(errorInfoCols, 8000);

        Cell firstCell;
        if (hasError) {
            firstCell = sheet.getRow(0).getCell(errorInfoCols);
        } else {
            firstCell = sheet.getRow(0).createCell(errorInfoCols);
        }
        String ERROR_MESSAGE = ResManager.loadKDString("错误信息", "ImportLogger_1", "epm-eb-business");
        firstCell.setCellValue(ERROR_MESSAGE);

        // Read after the shift, so row indices outside 0 to this value are ignored.
        int endRowIndex = sheet.getLastRowNum();
        StringBuilder sb = new StringBuilder();
        // errorRow keys are zero-based sheet row indices, the same as getRow uses.
        errorRow.forEach((rowIndex, infos) -> {
            if (rowIndex < 0 || rowIndex > endRowIndex) {
                return;
            }
            // Each message goes on its own line; example: 1200 joined characters are cut to the
            // first 1000.
            infos.forEach(infoStr -> sb.append(infoStr).append('\n'));
            String errorInfo;
            if (sb.length() > maxInfoSize) {
                errorInfo = sb.substring(0, maxInfoSize);
            } else {
                errorInfo = sb.toString();
            }
            // Indices of rows missing from the sheet are skipped silently.
            Row row1 = sheet.getRow(rowIndex);
            if (row1 != null) {
                // createCell replaces any cell already at column 0, so earlier error text for that
                // row is discarded.
                Cell cell = row1.createCell(errorInfoCols);
                if (cell != null) {
                    cell.setCellStyle(redStyle);
                    cell.setCellValue(errorInfo);
                }
            }
            // One StringBuilder is shared by every row in the lambda, so it has to be cleared
            // before the next row.
            sb.setLength(0);
        });
    }

    /**
     * 获取导入单据分录的自定义维度编码
     *
     * @param colKey
     * @param customDimMap
     * @return
     */
    public static String getCustomDimNumber(String colKey, Map<String, Dimension> customDimMap) {
        // Returns an empty string when no key prefixes colKey.
        String customDimNumber = "";
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            // The added "." keeps "customdim1" from matching "customdim10.number"; example: colKey
            // "customdim2.number" matches "customdim2." and returns that dimension's number.
            String customDimKey = customDimEntry.getKey() + ".";
            Dimension customDim = customDimEntry.getValue();
            if (colKey.startsWith(customDimKey)) {
                customDimNumber = customDim.getNumber();
                break;
            }
        }
        return customDimNumber;
    }

    /**
     * BGM调整方案添加f7过滤条件
     *
     * @param qFilterList
     * @param baseDataKey
     */
    public static void setBGMAndBGQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId, Long bizModelId) {
        // The filter depends on the base-data key; keys not listed here add no filter.
        if ("epm_datatypemembertree".equals(baseDataKey)) {
            // Data types are limited to members whose long number starts with DataType!Budget.
            qFilterList.add(new QFilter("longnumber", "like", "DataType!Budget%"));
        } else if ("epm_versionmembertree".equals(baseDataKey)) {
            // Versions flagged isactual = 1 are excluded.
            qFilterList.add(new QFilter("isactual", "!=", "1"));
        } else if ("epm_changetypemembertree".equals(baseDataKey)) {
            // Change types with these three numbers are always excluded from selection.
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            //BGMD走调整单使用，不能选择被引用构造的数据变更类型
            Member actualChangesMember = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                // For BGMD models all leaf members under ActualChanges are excluded as well.
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qFilterList.add(new QFilter("number", "not in", noIn));
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            // Restricted to the custom dimension whose key prefixes colKey, using the
            // business-model or model map chosen by getCustomDimMap; with no match the number is
            // empty.
            qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, getCustomDimMap(modelId, bizModelId))));
        }
    }

    /**
     * 获取用户操作权限的维度成员
     *
     * @param iFormView
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Map<String, List<String>> getPermDimMembers(IFormView iFormView, Long modelId, Long bizModelId) {
        // Only the Account branch uses this cache helper.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The result is stored per model in the page cache as a base64 string; the key holds only
        // modelId, so the cached map is reused for any bizModelId on the same page.
        String bgm_dim_key = "bgm_dim_" + modelId;
        String bgmDims = iFormView.getPageCache().get(bgm_dim_key);
        if (bgmDims != null) {
            return (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(bgmDims);
        }
        Map<String, List<String>> permDimMemberMap = new HashMap<>(16);
        // Reads the listed system dimensions plus every non-system dimension of the model, ordered
        // by dseq.
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "BudgetPeriod", "Version", "Currency",
                "Metric", "ChangeType", "DataType");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("number", "in", dimNumbers).or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel", qfBuilder.toArray(), "dseq");
        for (DynamicObject dimensionObj : dimensionList) {
            String dimensionNumber = dimensionObj.getString("number");
            // Members the user may write; a null set is treated below as no restriction.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, bizModelId, DataPermTypeEnum.WRITE, true);
            // Accounts are taken from the model's leaf members, limited to datasets of the
            // business model, then to write-permitted ids.
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                Model modelCache = modelCacheHelper.getModelobj();
                List<Member> accountMemberList = modelCache.getDimension("Account").getLeafMembers();
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
                List<Member> accountMembers = accountMemberList.stream().filter(e -> datasetIds.contains(e.getDatasetId())).collect(Collectors.toList());
                accountMembers.removeIf(member -> writePermMembIds != null && !writePermMembIds.contains(member.getId()));
                permDimMemberMap.put(dimensionNumber, accountMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            } else {
                List<String> memberList = new ArrayList<>(16);
                Long userId = UserUtils.getUserId();
                DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, bizModelId, userId, dimensionNumber);
                // A dimension with no permission tree or no children is left out of the map, so
                // callers find no key rather than an empty list.
                if (permTree == null || CollectionUtils.isEmpty(permTree.getChildren())) {
                    continue;
                }
                List<DimMembPermTreeNode> children = permTree.getChildren();
                for (DimMembPermTreeNode child : children) {
                    parsePermTree(memberList, child, writePermMembIds);
                }
                permDimMemberMap.put(dimensionNumber, memberList);
            }
        }
        // The map is cached only after every dimension is processed.
        iFormView.getPageCache().put(bgm_dim_key, SerializationUtils.serializeToBase64(permDimMemberMap));
        return permDimMemberMap;
    }

    /**
     * 递归获取有权限的明细维度成员
     *
     * @param memberList
     * @param child
     * @param writePermMembIds
     */
    public static void parsePermTree(List<String> memberList, DimMembPermTreeNode child, Set<Long> writePermMembIds) {
        // A node counts as a leaf when its children list is empty; inner nodes add nothing
        // themselves. Example: A→{A1,A2} with permitted ids {A1} yields [A1].
        List<DimMembPermTreeNode> children = child.getChildren();
        if (children.size() > 0) {
            for (DimMembPermTreeNode child1 : children) {
                parsePermTree(memberList, child1, writePermMembIds);
            }
        } else if (writePermMembIds == null || writePermMembIds.contains(child.getMembId())) {
            memberList.add(child.getMembNumber());
        }
    }

    /**
     * 根据视图ID匹配维度成员
     *
     * @param dimNum
     * @param viewId
     * @param memId
     * @param modelCacheHelper
     * @return
     */
    public static Member getMember(String dimNum, Long viewId, Long memId, IModelCacheHelper modelCacheHelper) {
        // viewId 0 means no view and keeps the plain lookup; any other value replaces it with the
        // member as seen through that view.
        Member member = modelCacheHelper.getMember(dimNum, memId);
        if (viewId != 0L) {
            member = modelCacheHelper.getMember(dimNum, viewId, memId);
        }
        return member;
    }

    /**
     * 调整单添加f7过滤条件
     *
     * @param qFilterList
     * @param baseDataKey
     */
    public static void setEBQueryFilter(List<QFilter> qFilterList, String baseDataKey, String colKey, Long modelId) {
        // EB bills get the version and entity rules used for BGM but no data-type or change-type
        // filters, and custom dimensions always come from the whole model.
        if ("epm_versionmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("isactual", "!=", "1"));
        } else if ("epm_entitymembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("number", "!=", "RatePreset"));
        } else if ("epm_userdefinedmembertree".equals(baseDataKey)) {
            qFilterList.add(new QFilter("dimension.number", "=", getCustomDimNumber(colKey, AdjustImpExpUtil.getCustomDimsByModel(modelId))));
        }
    }

    /**
     * 获取用户操作权限的维度成员
     *
     * @param iFormView
     * @param modelId
     * @return
     */
    public static Map<String, List<String>> getEBPermDimMembers(IFormView iFormView, Long modelId) {
        // A separate "eb_dim_" key, so EB and BGM results for the same model do not overwrite each
        // other.
        String bgm_dim_key = "eb_dim_" + modelId;
        String bgmDims = iFormView.getPageCache().get(bgm_dim_key);
        if (bgmDims != null) {
            return (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(bgmDims);
        }
        Map<String, List<String>> permDimMemberMap = new HashMap<>(16);
        // EB models use Year and Period instead of BudgetPeriod, and leave out Metric, ChangeType
        // and DataType.
        List<String> dimNumbers = Arrays.asList("Entity", "Account", "Year", "Period", "Version", "Currency");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("number", "in", dimNumbers).or(new QFilter("issysdimension", "=", Boolean.FALSE)));
        DynamicObjectCollection dimensionList = QueryServiceHelper.query("epm_dimension", "id,number,name,membermodel", qfBuilder.toArray(), "dseq");
        for (DynamicObject dimensionObj : dimensionList) {
            String dimensionNumber = dimensionObj.getString("number");
            // Business model 0 is passed for EB, and Account gets no dataset filtering here,
            // unlike getPermDimMembers.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, 0L, DataPermTypeEnum.WRITE, true);
            List<String> memberList = new ArrayList<>(16);
            Long userId = UserUtils.getUserId();
            DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, 0L, userId, dimensionNumber);
            if (permTree == null || CollectionUtils.isEmpty(permTree.getChildren())) {
                continue;
            }
            List<DimMembPermTreeNode> children = permTree.getChildren();
            for (DimMembPermTreeNode child : children) {
                parsePermTree(memberList, child, writePermMembIds);
            }
            permDimMemberMap.put(dimensionNumber, memberList);
        }
        iFormView.getPageCache().put(bgm_dim_key, SerializationUtils.serializeToBase64(permDimMemberMap));
        return permDimMemberMap;
    }

    /**
     * 大数转化为字符串
     *
     * @param entryGroup
     * @param entryRow
     * @param row
     */
    public static void scaleBigDecimal(BillColGroup entryGroup, DynamicObject entryRow, Row row) {
        // Only DecimalCol columns are rewritten; other cells keep what was already written.
        for (ExcelCol col : entryGroup.getBaseCols().values()) {
            Object val = col.getVal(entryRow);
            if (col instanceof DecimalCol) {
                // The value must be a String that BigDecimal can parse; any other type fails the
                // cast.
                BigDecimal data = new BigDecimal((String) val);
                Cell cell = row.getCell(col.getColIndex(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                //处理大数计数法（科学计数法）
                cell.setCellValue(data.setScale(2, RoundingMode.HALF_UP).toString());
            }
        }
    }

    /**
     * 获取同一分录下的所有数据行
     *
     * @param detailObjMap
     * @param modelId
     * @param customDimMap
     * @return
     */
    public static Map<String, List<Integer>> getRowCustomDimMap(Map<Integer, DynamicObject> detailObjMap, Long modelId,
                                                                 Map<String, Dimension> customDimMap) {
        // Groups row indices by the getRowCustomDim key, so rows sharing period, entity, account,
        // metric and custom dimensions land together; example: rows 3 and 7 with equal keys give
        // [3, 7], in detailObjMap iteration order.
        Map<String, List<Integer>> fileCustomDimMap = new HashMap<>(detailObjMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            Integer key = entry.getKey();
            DynamicObject value = entry.getValue();
            String rowCustomDim = getRowCustomDim(value, modelId, customDimMap);
            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (integers == null) {
                integers = new ArrayList<>(10);
            }
            integers.add(key);
            fileCustomDimMap.put(rowCustomDim, integers);
        }
        return fileCustomDimMap;
    }

    /**
     * 下载导入错误信息文件
     * @param view
     * @param returnData
     * @param errorRow
     * @param hasError
     */
    public static void downErrorFile(IFormView view, Map<String, Object> returnData, Map<Integer, Set<String>> errorRow, boolean hasError) {
        // The workbook is expected under "sheets"; without it nothing is written or downloaded.
        Object sheets = returnData.get("sheets");
        if (sheets != null) {
            // Only the first sheet receives error text, though the whole workbook is downloaded.
            Sheet sheet = ((Workbook) sheets).getSheetAt(0);
            AdjustImpExpUtil.writeLog2Sheet(sheet, errorRow, hasError);
            WriteExcelUtil.downFile(view, (Workbook) sheets, ResManager.loadKDString("调整明细分录引入错误信息.xlsx", "BaseEbAdjustBillEditPlugin_38", "epm-eb-formplugin"));
        }
    }

    /**
     * 根据调整方案业务场景规则，获取所有适用的科目编码
     *
     * @param entityNumber
     * @param adjustRuleInfo
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static Set<String> getAllAccountNumber(String entityNumber, DynamicObjectCollection adjustRuleInfo, Long modelId, Long bizModelId) {
        // accountSet holds raw rule tokens "number!!scope"; accountNumberSet holds the final
        // member numbers.
        Set<String> accountSet = new HashSet<>(16);
        Set<String> accountNumberSet = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // The entity view of the business model is used to limit entities matched by property
        // value.
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, SysDimensionEnum.Entity.getNumber());
        if (adjustRuleInfo == null) {
            return null;
        }
        // A rule applies when its entity tokens, separated by ";", expand to include entityNumber,
        // or when entityNumber is empty; rules with no entity apply to every entity.
        for (DynamicObject ruleDetail : adjustRuleInfo) {
            Set<String> entityMemSet = new HashSet<>(16);
            String entityMemberStr = ruleDetail.getString("entity");
            if (StringUtils.isNotEmpty(entityMemberStr)) {
                String[] dimMemberArr = entityMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    entityMemSet.addAll(getEntityMemberNumberSet(modelCacheHelper, memberPropCache, perDimMem, viewId));
                }
                if (StringUtils.isEmpty(entityNumber) || entityMemSet.contains(entityNumber)) {
                    String dimMemberStr = ruleDetail.getString("account");
                    // An empty account field means every account member of the rule's dataset; an
                    // applicable rule with neither account nor dataset makes the whole method
                    // return null.
                    if (StringUtils.isEmpty(dimMemberStr)) {
                        DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                        if (dataset == null) {
                            return null;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                        accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                        continue;
                    }
                    String[] accMemberArr = dimMemberStr.split(";");
                    accountSet.addAll(Arrays.asList(accMemberArr));
                }
            } else {
                String dimMemberStr = ruleDetail.getString("account");
                if (StringUtils.isEmpty(dimMemberStr)) {
                    DynamicObject dataset = ruleDetail.getDynamicObject("dataset");
                    if (dataset == null) {
                        return null;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                    accountNumberSet.addAll(dimension.getAllMembersByDataSetId(dataset.getLong("id")).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
                    continue;
                }
                String[] accMemberArr = dimMemberStr.split(";");
                accountSet.addAll(Arrays.asList(accMemberArr));
            }
        }

        // Each token is split into a member number and an integer scope passed to getMember;
        // example: "A100!!3" adds the numbers returned by getMember(Account, "A100", 3).
        for (String dimMem : accountSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                accountNumberSet.addAll(memberNumbers);
            }
        }

        return accountNumberSet;
    }

    public static Set<String> getEntityMemberNumberSet(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimMem, Long viewId) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        Set<String> dimMemNums = new HashSet<>(16);
        // Tokens have the form "number!!type", with a third "!!scope" part for the member type.
        String[] dimMemArr = dimMem.split("!!");
        String memNum = dimMemArr[0];
        String type = dimMemArr[1];

        // For the property type, memNum names a property value looked up as "Entity!" plus memNum;
        // members carrying it are kept only if they also belong to the view.
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber() + "!" + memNum);
            List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), propertyValue.getId());
            if (membersByPropValues != null) {
                Set<String> memberNumbers = membersByPropValues.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                List<Member> allMembers = dimension.getAllMembers(viewId);
                Set<String> allMemberNumber = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                memberNumbers.retainAll(allMemberNumber);
                dimMemNums.addAll(memberNumbers);
            }
        } else if (RangeF7PropertyCataEnum.Member.getIndex().equals(type)) {
            // For the member type, the third part is the scope passed to getMember; other types
            // leave the set empty.
            int memScope = Integer.parseInt(dimMemArr[2]);
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);
            }
        }
        return dimMemNums;
    }

    /**
     * 获取模型下的自定义维度信息（编码、名称和默认成员等）
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static DynamicInfoCollection getCustomDimsInfoCache(Long modelId, Long bizModelId) {
        // For the custom dimensions found, a default member is looked up as a member with
        // membersource true whose number ends in "None"; its id and number are stored on the
        // matching dimension info, and if several match, the last one wins.
        DynamicInfoCollection customDimInfo = AdjustHelper.buildCustomDimInfo(modelId, bizModelId);
        if (!customDimInfo.isEmpty()) {
            List<Object> id = customDimInfo.getAllValOfOneProp("id");
            List<Long> dimensions = new ArrayList<>(id.size());
            id.forEach(e -> dimensions.add(Convert.toLong(e, 0L)));
            QFBuilder qb = new QFBuilder("dimension", "in", dimensions);
            qb.add("membersource", "=", true);
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree",
                    "id,dimension,number", qb.toArray());
            for (DynamicObject member : defMembers) {
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                DynamicInfoCollection.InfoObject infoOb = customDimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }

        return customDimInfo;
    }

    /**
     * key is the rule field holding custom-dimension tokens; returns the expanded member numbers
     * from every rule that applies to accountNumber.
     */
    public static Set<String> getAllCustomDimNumbers(String key, DynamicObjectCollection ruleDetailList, String accountNumber, IModelCacheHelper modelCacheHelper,
                                                     Long modelId, Long bizModelId) {
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache(modelId, bizModelId);
        // Serialized once here and deserialized again in getCurrentDimNum for each token.
        String customDimStr = SerializationUtils.serializeToBase64(customDimInfo);
        for (DynamicObject ruleDetail : ruleDetailList) {
            Set<String> accountMemSet = new HashSet<>(16);
            // Rules with account tokens apply only when accountNumber is non-empty and lies in
            // their expanded account set; rules without account apply always, and an applicable
            // rule with an empty key field makes the method return null.
            String accountMemberStr = ruleDetail.getString("account");
            if (StringUtils.isNotEmpty(accountMemberStr)) {
                String[] dimMemberArr = accountMemberStr.split(";");
                for (String perDimMem : dimMemberArr) {
                    String[] dimMemArr = perDimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memNum, memScope);
                    if (memberList != null) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        accountMemSet.addAll(memberNumbers);
                    }
                }
                if (StringUtils.isNotEmpty(accountNumber)) {
                    if (accountMemSet.contains(accountNumber)) {
                        String dimMemberStr = ruleDetail.getString(key);
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                }
            } else {
                String dimMemberStr = ruleDetail.getString(key);
                if (StringUtils.isEmpty(dimMemberStr)) {
                    return null;
                }
                String[] accMemberArr = dimMemberStr.split(";");
                dimMemSet.addAll(Arrays.asList(accMemberArr));
            }
        }

        for (String dimMem : dimMemSet) {
            String[] dimMemArr = dimMem.split("!!");
            String memNum = dimMemArr[0];
            int memScope = Integer.parseInt(dimMemArr[1]);

            // The control key is "adj" followed by key; when it lacks "custom", currentDimNum is
            // null.
            String currentDimNum = getCurrentDimNum("adj" + key, customDimStr);
            if (StringUtils.isEmpty(customDimStr)) {
                return dimMemNums;
            }
            List<Member> memberList = modelCacheHelper.getMember(currentDimNum, memNum, memScope);
            if (memberList != null) {
                List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                dimMemNums.addAll(memberNumbers);
            }
        }
        return dimMemNums;
    }

    public static String getCurrentDimNum(String ctrlKey, String customDimStr) {
        String dimNum = null;
        // Only control keys containing "custom" are resolved, by returning the dimension number
        // whose controlkey equals ctrlKey; others give null.
        if (ctrlKey.contains("custom")) {
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        }
        return dimNum;
    }

}
