/*
 * Checks spreadsheet formula parameters against a budget model and decides whether a cell may be
 * hand-filled. Results go into a map keyed by the formula's query key: a null value means the key
 * passed, and a value made of "Err!" followed by a message means it failed. checkParams is the
 * shared first stage: it checks the required keys, parses the short-number@member pairs, merges
 * them over the filter dimensions and trims them to the account member's dataset. It then checks
 * the members and the dimension set. checkCellAllowEntered adds the entry checks, which stop at
 * the first failure. Cache helpers fetched through loadDimensionMap stay cached per thread until
 * clearCache runs.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils;

import org.apache.commons.lang3.StringUtils;

public class ExcelCheckUtil {

    public static final String MODEL_ID_KEY = "ModelId";
    public static final String DATASET_ID_KEY = "DataSetId";
    public static final String QUERY_KEY = "QueryKey";
    public static final String DIMENSION_MEMBER_KEY = "DimensionMembers";
    public static final String FORMULAS_KEY = "Formulas";
    public static final String FORMULA_DIM_MEMBERS_KEY = "FormulaDimMembers";
    public static final String VALUE_KEY = "Value";
    public static final String[] NOT_ALLOW_EMPTY_PARAM1 = {DIMENSION_MEMBER_KEY, FORMULAS_KEY};
    /**
     * checkParams requires these three keys to be present; a value counts as empty when it is null
     * or its toString is empty.
     */
    public static final String[] NOT_ALLOW_EMPTY_PARAM2 = {MODEL_ID_KEY, QUERY_KEY, FORMULA_DIM_MEMBERS_KEY};

    /**
     * Per-thread map from model id to cache helper, filled lazily by getModelCacheHelper and
     * dropped only by clearCache.
     */
    private static ThreadLocal<Map<Long,IModelCacheHelper>> modelCache=new ThreadLocal<>();
    /**
     * FormulaDimMembers holds pairs separated by DIM_SEPARATOR, each a dimension short number and
     * a member number joined by MEM_SEPARATOR, e.g. "a@m1,b@m2"; DIM_SEPARATOR also joins several
     * permission messages into one.
     */
    public static final String DIM_SEPARATOR = ",";
    public static final String MEM_SEPARATOR = "@";

    public static final String ERROR_PRE = "Err!";

    /**
     * The caller passes in an empty dimensions map, and it comes back holding the merged,
     * dataset-trimmed dimension members. The result map holds at most the query key, or
     * params.toString() when a required key was missing.
     */
    public static Map<String, Object> checkCellAllowEntered(Map<String, Object> params, Map<String, String> dimensions, Map<String, String> filterDimMap) {
        Map<String, Object> checkResults = new HashMap<String, Object>(16);

        //校验公式参数
        boolean paramFlag = checkParams(params, dimensions, filterDimMap, checkResults);
        if (!paramFlag) {
            return checkResults;
        }
        // These casts rely on checkParams having confirmed the keys are present; a ModelId that is
        // not a Long fails here with ClassCastException.
        Long modelId = (Long) getValueT(params, MODEL_ID_KEY);
        String key = (String) getValueT(params, QUERY_KEY);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // checkParams has already resolved this account member, so getMember returns a member here
        // and its dataset drives all later checks.
        Long datasetId = modelCacheHelper.getMember(accountNumber, dimensions.get(accountNumber)).getDatasetId();
        //校验是否可以填写
        boolean isValid = checkDimensionsAllowEntered(checkResults, key, modelCacheHelper, datasetId, dimensions);
        if (!isValid) {
            return checkResults;
        }
        // A null value under the key marks success; an error recorded earlier under the key is
        // kept.
        checkResults.putIfAbsent(key, null);

        return checkResults;
    }

    /**
     * 查询/写入 公式参数检查
     *
     * @param formula       公式
     * @param out_dimensions      维度信息
     * @param filterDimMap  筛选维度
     * @param out_CheckResults 校验结果
     * @return true：校验通过；false：校验不通过
     */
    private static boolean checkParams(Map<String, Object> formula, Map<String, String> out_dimensions, Map<String, String> filterDimMap,
                                       Map<String, Object> out_CheckResults) {

        //参数非空校验
        boolean paramValid = checkParamValid(out_CheckResults, formula, NOT_ALLOW_EMPTY_PARAM2);
        if (!paramValid) {
            return false;
        }
        String accountNumber = SysDimensionEnum.Account.getNumber();

        Long modelId = (Long) getValueT(formula, MODEL_ID_KEY);
        String key = (String) getValueT(formula, QUERY_KEY);
        // Pre-marks the key as passing, so that any later error simply overwrites the entry and
        // the key is always present once this point is reached.
        out_CheckResults.put(key, null);

        // check modelId
        if (checkModelIsExist(out_CheckResults, modelId, key)) {
            return false;
        }

        // 加载 参数成员信息
        String dimensionStr = (String) getValueT(formula, FORMULA_DIM_MEMBERS_KEY);
        //loadDimensionMap 返回的map不为空
        //筛选维度(filterDimMap)与参数中的维度合并
        out_dimensions.putAll(loadDimensionMap(modelId, dimensionStr,filterDimMap, key, out_CheckResults));

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // check account参数:必须存在且不能为科目维度本身
        String accountMemberStr = out_dimensions.get(accountNumber);
        // Rejects a missing account and the literal "ACCOUNT" in any letter case, which is not
        // accepted as an account member.
        if (StringUtils.isEmpty(accountMemberStr) || accountMemberStr.equalsIgnoreCase("ACCOUNT")) {
            returnCheckResults(out_CheckResults, key, ResManager.loadKDString("没有设置科目或者科目找不到对应的数据集。", "ExcelCheckUtil_1", "epm-eb-formplugin"));
            return false;
        }

        // check 维度成员参数
        paramValid = checkDimenMemberParam(out_CheckResults, key, out_dimensions, modelCacheHelper);
        if (!paramValid) {
            return false;
        }
        // 由科目成员获取数据集
        Member accountMember = modelCacheHelper.getMember(accountNumber, accountMemberStr);
        Long datasetId = accountMember.getDatasetId();

        // check 和实际的 数据集定义的是否一致
        paramValid = checkDimensionConsistent(out_CheckResults, key, out_dimensions, modelCacheHelper, datasetId);
        if (!paramValid) {
            return false;
        }

        return true;
    }

    /**
     * Returns true, after recording an error, when the model id is null or not a valid id per
     * IDUtils; false means the id is usable.
     */
    public static boolean checkModelIsExist(Map<String, Object> checkResults, Long modelId, String key){
        if(IDUtils.isNull(modelId)){
            returnCheckResults(checkResults,key,ResManager.loadKDString("体系不能为空。", "ExcelCheckUtil_3", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Stops at the first dimension whose member is empty or unknown in the model cache, so only
     * that one is reported.
     */
    private static boolean checkDimenMemberParam(Map<String, Object> checkResults, String queryKey, Map<String, String> dimensions, IModelCacheHelper modelCacheHelper) {
        Iterator<Map.Entry<String, String>> iterator = dimensions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String dimenNumber = entry.getKey();
            String dimenMember = entry.getValue();
            if (StringUtils.isEmpty(dimenMember)) {
                returnCheckResults(checkResults, queryKey, String.format(ResManager.loadKDString("参数[%1$s]的成员不能为空。", "ExcelCheckUtil_14", "epm-eb-formplugin"), dimenNumber));
                return false;
            }
            Member member = modelCacheHelper.getMember(dimenNumber, dimenMember);
            if (member == null) {
                returnCheckResults(checkResults, queryKey, String.format(ResManager.loadKDString("参数[%1$s]的成员[%2$s]不存在。", "ExcelCheckUtil_15", "epm-eb-formplugin"), dimenNumber, dimenMember));
                return false;
            }
        }
        return true;
    }

    /**
     * The returned map is never null, though it can be empty. Parsed pairs are put after the
     * filter dimensions, so a parsed member replaces a filter member for the same dimension.
     */
    public static Map<String, String> loadDimensionMap(Long modelId, String dimensionStr, Map<String, String> filterDimMap,  String key, Map<String, Object> checkResults) {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        Map<String, String> dimensionMap = new HashMap<>(20);
        //先放入筛选维度
        if(filterDimMap!=null&&filterDimMap.size()>0){
            dimensionMap.putAll(filterDimMap);
        }
        dimensionMap.putAll(loadDimensionMapByShortNumberStr(modelCacheHelper, dimensionStr, key, checkResults));
        // 只保留 数据集参数
        String accountMember = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        // When the account is absent or unresolvable, the map is returned untrimmed and
        // checkParams reports the problem.
        if (accountMember == null) {
            return dimensionMap;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountMember);
        if (member == null) {
            return dimensionMap;
        }
        Long datasetId = member.getDatasetId();
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        Set<String> dimenSet = Stream.of(dimensionNums).collect(Collectors.toSet());

        // 仅保留 当前数据集的维度
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            if (!dimenSet.contains(dimenKey)) {
                iterator.remove();
            }
        }
        return dimensionMap;
    }

    /**
     * Looks up the helper in this thread's map and, on a miss, creates it with
     * ModelCacheContext.getOrCreate and stores it. The thread-local is set only when a new helper
     * is added.
     */
    public static IModelCacheHelper getModelCacheHelper(Long modelId){
        Map<Long, IModelCacheHelper> cacheHelperMap = modelCache.get();
        if(cacheHelperMap==null){
            cacheHelperMap=new HashMap<>(16);
        }
        IModelCacheHelper modelCacheHelper = cacheHelperMap.get(modelId);
        if(modelCacheHelper==null){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            cacheHelperMap.put(modelId,modelCacheHelper);
            modelCache.set(cacheHelperMap);
        }
        return modelCacheHelper;
    }
    /**
     * Must run after each request on the thread, or helpers from one call stay cached for the next
     * call on that thread.
     */
    public  static void clearCache(){
        modelCache.remove();
    }

    /**
     * Example: "a@m1,b@m2" becomes {dimension number for short number a: m1, dimension number for
     * short number b: m2}. Lookup is case-insensitive because both sides are lowercased with
     * Locale.ENGLISH.
     */
    public static Map<String, String> loadDimensionMapByShortNumberStr(IModelCacheHelper modelCacheHelper, String dimensionStr, String queryKey, Map<String, Object> checkResults) {
        Map<String, String> dimensionMap = new HashMap<>(30);
        Map<String, String> dimensionShortNumberMap = loadDimensionShortNumberMap(modelCacheHelper);
        String[] split = dimensionStr.split(DIM_SEPARATOR);
        // String.split drops trailing empty strings, so only a string made of commas alone, e.g.
        // ",,", gives an empty array here.
        if (split.length == 0) {
            return dimensionMap;
        }
        for (String dimAndMemStr : split) {
            String[] dimAndMemArr = dimAndMemStr.split(MEM_SEPARATOR);
            // A pair such as "a@b@c" (3 parts) or "a" (1 part) is recorded as an error and
            // skipped. Each error overwrites the last, so only the final bad pair's message
            // remains.
            if (dimAndMemArr.length != 2) {
                returnCheckResults(checkResults, queryKey, String.format(ResManager.loadKDString("参数中的[%1$s]格式不正确。", "ExcelCheckUtil_15", "epm-eb-formplugin"), dimAndMemStr));
                continue;
            }
            String dimen = dimensionShortNumberMap.get(dimAndMemArr[0].toLowerCase(Locale.ENGLISH));
            String member = dimAndMemArr[1];
            dimensionMap.put(dimen, member);
        }
        return dimensionMap;
    }

    /**
     * Maps each dimension's lowercased short number to its dimension number; if two short numbers
     * collide after lowercasing, the one put later wins.
     */
    private static Map<String, String> loadDimensionShortNumberMap(IModelCacheHelper modelCacheHelper) {
        List<Dimension> dimensionList = modelCacheHelper.getDimensions().entrySet().stream().
                filter(entry -> entry != null && entry.getValue() != null).map(entry -> entry.getValue()).collect(Collectors.toList());
        // Sized for the dimension count divided by the HashMap default load factor, so filling it
        // does not force a resize.
        Map<String, String> resultMap = new HashMap<>((int) (dimensionList.size() * 1.75 + 1));
        for (Dimension dimension : dimensionList) {
            resultMap.put(dimension.getShortNumber().toLowerCase(Locale.ENGLISH), dimension.getNumber());
        }
        return resultMap;
    }

    /**
     * 是否可填
     *
     * @param dimensions        维度成员
     * @param modelCacheHelper  模型助手
     * @param key               查询key
     * @param checkResults      校验错误信息
     * @return true 可以填写； false 不可以填写
     */
    private static boolean checkDimensionsAllowEntered(Map<String, Object> checkResults, String key, IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimensions) {
        // The checks run in a fixed order, each one recording its own message under the key. The
        // first failing check ends the run, so later checks are skipped and only one reason is
        // reported.
        Long modelId = modelCacheHelper.getModelobj().getId();
        long busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        //维度权限
        boolean flag = checkDimPermNotOk(checkResults, key, dimensions, modelId, busModelId);
        if (flag) {
            return false;
        }

        // 所有维度， 是否明细非末级  必须选择明细
        flag = cellIsLeafByDataset(dimensions, modelCacheHelper, datasetId, key, checkResults);
        if (!flag) {
            return false;
        }

        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        // 是否设置数据锁定
        flag = CommonCheckUtil.checkDataLock(modelId, bizModelId, dimensions);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("当前维度组合已被数据锁定，不允许手工录入数据。", "ExcelCheckUtil_7", "epm-eb-formplugin"));
            return false;
        }

        // 是否在滚动预算内
        flag = CommonCheckUtil.checkRollBudget(modelId, dimensions);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("数据类型滚动预算滚动期间以前的数据，不允许手工录入数据。", "ExcelCheckUtil_8", "epm-eb-formplugin"));
            return false;
        }


        // 检查 ChangeType：占用、执行下不可填写
        flag = CommonCheckUtil.checkChangeType(dimensions);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("占用、执行下，不允许手工录入数据。", "ExcelCheckUtil_9", "epm-eb-formplugin"));
            return false;
        }

        // 是否自动抵消线索
        flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper, dimensions, AuditTrailUseEnum.AUTO_OFFSET);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("自动抵消线索，不允许手工录入数据。", "ExcelCheckUtil_10", "epm-eb-formplugin"));
            return false;
        }

        // 是否业务规则计算出来的维度组合
        flag = CommonCheckUtil.checkRules(modelCacheHelper, dimensions);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("业务规则计算出来的维度组合，不允许手工录入数据。", "ExcelCheckUtil_11", "epm-eb-formplugin"));
            return false;
        }

        // 是否审批调整线索
        flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper, dimensions, AuditTrailUseEnum.DECOMPOSE);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("审批调整线索下，不允许手工录入数据。", "ExcelCheckUtil_12", "epm-eb-formplugin"));
            return false;
        }

        // 是否含有虚拟节点
        flag=ShowBizRuleUtils.containVirtualMemberBoolean(dimensions,modelCacheHelper);
        if (flag) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("含有虚拟节点，不允许手工录入数据。", "ExcelCheckUtil_12", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Collects every dimension whose member the user cannot write to, in iteration order, and
     * reports them together as one message; returns true when at least one failed.
     */
    private static boolean checkDimPermNotOk(Map<String, Object> checkResults, String key, Map<String, String> dimensions, long modelId, long busModelId) {
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(32);
        Set<String> tags = new LinkedHashSet<>();
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            // Caches the WRITE permission set per dimension, including a null result, so each
            // dimension is queried at most once.
            if (!permissionMap.containsKey(entry.getKey())) {
                Set<String> _permissions = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, busModelId, DimMembPermType.WRITE, true);
                if (_permissions != null) {
                    permissionMap.put(entry.getKey(), new HashSet<String>(_permissions));
                } else {
                    permissionMap.put(entry.getKey(), null);
                }

            }
            Set<String> permissions = permissionMap.get(entry.getKey());
            // A null permission set imposes no restriction; a non-null set must contain the member
            // number.
            if (permissions != null && ! permissions.contains(entry.getValue())) {
                tags.add(String.format(ResManager.loadKDString("当前用户没有(%1$s)维度的成员写入权限", "ExcelCheckUtil_15", "epm-eb-formplugin"), entry.getKey()));
            }
        }
        // Example: Entity and Account both failing give the two formatted messages joined by ",",
        // stored after the "Err!" prefix.
        if (tags.size() > 0) {
            returnCheckResults(checkResults, key, StringUtils.join(tags, DIM_SEPARATOR));
            return true;
        }
        return false;
    }

    /**
     * A member is looked up in the view the dataset uses for its dimension; a member found there
     * that is not a leaf blocks entry, and a member that cannot be found is not treated as a
     * failure.
     */
    public static boolean cellIsLeafByDataset(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper, Long datasetId,
                                               String key, Map<String, Object> checkResults) {
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            Long viewByDataSetAndDimNumber = iModelCacheHelper.getViewByDataSetAndDimNumber(datasetId, entry.getKey());
            Member member = iModelCacheHelper.getMember(entry.getKey(), viewByDataSetAndDimNumber, entry.getValue());
            if (member != null && !member.isLeaf()) {
                returnCheckResults(checkResults,key,String.format(ResManager.loadKDString("维度[%1$s]成员[%2$s]为非明细维度，不允许手工录入数据。",
                        "ExcelCheckUtil_6", "epm-eb-formplugin"), member.getDimension().getNumber(),member.getNumber()));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查维度一致性
     * @param checkResults  检查结果
     * @param key 公式key
     * @param dimensions 参数维度信息
     * @param modelCacheHelper 模型缓存信息
     * @return true:参数维度和实际维度信息一致;false:参数维度和实际维度信息不一致
     */
    private static boolean checkDimensionConsistent(Map<String, Object> checkResults, String key, Map<String, String> dimensions,
                                                   IModelCacheHelper modelCacheHelper,  Long datasetId) {
        // The count check comes first. When the counts differ, the message names each dataset
        // dimension that the parameters lack, using the dimension name and falling back to the
        // number when the dimension is unknown.
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        Set<String> paramDimens = dimensions.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        // Example: dataset [Account, Entity, Period] and parameters {Account, Entity} give 2 ≠ 3,
        // so the message names the Period dimension.
        if (dimensionNums == null || paramDimens.size() != dimensionNums.length) {
            // 维度数量不一致，提示参数中缺少的维度
            Set<String> dimensionSet = Stream.of(dimensionNums).filter(dimen -> !paramDimens.contains(dimen)).map(dimensionNumber -> {
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
                if (dimension == null) {
                    return dimensionNumber;
                }
                return dimension.getName();
            }).collect(Collectors.toSet());
            String join = String.join(DIM_SEPARATOR, dimensionSet);
            returnCheckResults(checkResults, key, String.format(ResManager.loadKDString("缺少维度[%1$s]信息。",
                    "ExcelCheckUtil_4", "epm-eb-formplugin"), join));

            return false;
        }

        // Counts are equal here, so any parameter dimension outside the dataset means the sets
        // differ; the first one found is reported.
        Set<String> dimenSet = new HashSet<>(Arrays.asList(dimensionNums));
        for (String paramDimen : paramDimens) {
            if (!dimenSet.contains(paramDimen)) {
                returnCheckResults(checkResults, key, String.format(ResManager.loadKDString("参数维度成员与实际业务规则对应的维度成员不一致,差异维度【%1$s】。",
                        "ExcelCheckUtil_5", "epm-eb-formplugin"), paramDimen));
                return false;
            }

        }
        return true;
    }

    /**
     * 参数非空校验
     * @param checkResults 校验结果
     * @param params 参数列表
     * @param paramKeys 校验数据key值
     * @return true:校验结果正确；false：校验结果错误
     */
    public static boolean checkParamValid(Map<String, Object> checkResults, Map<String, Object> params, String[] paramKeys) {
        for (String paramKey : paramKeys) {
            Object obj = params.get(paramKey);
            if (obj == null || StringUtils.isEmpty(obj.toString())) {
                // The error is keyed by params.toString() because the query key itself may be the
                // missing parameter.
                returnCheckResults(checkResults, params.toString(), String.format(ResManager.loadKDString("参数【%1$s】不能为空。",
                        "ExcelCheckUtil_0", "epm-eb-formplugin"), paramKey));
                return false;
            }
        }
        return true;
    }

    /**
     * The message is formatted with any extra arguments and stored as "Err!" immediately followed
     * by the text, replacing anything already under the key.
     */
    private static void returnCheckResults(Map<String, Object> checkResults, String key, String msg, String... format) {
        String errMsg = String.format(msg, format);
        checkResults.put(key, StringUtils.join(new String[]{ERROR_PRE, errMsg}));
    }

    /**
     * The cast is unchecked, so a value of the wrong type fails at the caller's own cast or
     * assignment, not here.
     */
    public static <T> T getValueT(Map<String, Object> param, String key) {
        Object obj = param.get(key);
        if (obj == null) {
            return null;
        }
        return (T) obj;
    }

    /**
     * Runs only the parameter stage of the checks. The caller reads the merged dimensions from
     * out_dimensions and the outcome from the returned map, since the boolean result is discarded.
     */
    public static Map<String, Object>  checkGetVParam(Map<String, Object> formula, Map<String, String> filterDimMap, Map<String, String> out_dimensions){
        Map<String, Object> checkResults = new HashMap<String, Object>(16);
        checkParams(formula,out_dimensions,filterDimMap,checkResults);
        return checkResults;
    }

}
