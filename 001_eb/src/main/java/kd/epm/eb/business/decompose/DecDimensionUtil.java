/*
 * Builds and maintains the ordered list of dimensions a decomposition steps through.
 * getDecDimensionListFromSrc turns a dimension-to-member JSON object into DecDimension entries,
 * and getDecDimensionFromSrc serializes that list. setThisDecDimension later rewrites one entry's
 * status and agent inside the JSON array, and getPreviousDecDimen steps back one place in the
 * list. The other helpers write the current dimension onto a log object and find the dataset of
 * the account member. Every method is static and keeps no state between calls.
 */
package kd.epm.eb.business.decompose;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 分解维度的相关方法类
 */
public class DecDimensionUtil {

    /**
     * 根据传入的维度获取维度对应的视图
     *
     * @param scheme    当前方案
     * @param dimNumber 维度的编码
     * @return 视图ID，方案为空时返回0
     */
    private static Long getViewId(IModelCacheHelper modelCacheContext, DynamicObject scheme, String dimNumber) {
        // With no scheme there is no business model to look up, so view id 0 goes to the member
        // lookup instead.
        if (scheme == null) {
            return (long) 0;
        }
        return modelCacheContext.getViewByBusModelAndDimNumber(scheme.getLong("bizmodel_id"), dimNumber);
    }

    /**
     * 根据传入的维度成员Json获取可以分解的（非叶子、非审计追踪）维度，顺序为：实体，科目，期间，其他维度
     *
     * @param srcDimensionJson 传入的维度成员Json
     * @return java.lang.String  可以分解的维度Json
     */
    public static String getDecDimensionFromSrc(IModelCacheHelper modelCacheContext, String srcDimensionJson, DynamicObject scheme) {
        return JSON.toJSONString(getDecDimensionListFromSrc(modelCacheContext, srcDimensionJson, scheme));
    }



    /**
     * 根据传入的维度成员Json获取可以分解的（非叶子、非审计追踪）维度，顺序为：实体，科目，期间，其他维度
     *
     * @param srcDimensionJson 传入的维度成员Json
     * @return 可以分解的维度集合
     */
    public static List<DecDimension> getDecDimensionListFromSrc(IModelCacheHelper modelCacheContext, String srcDimensionJson, DynamicObject scheme) {
        // Each key is taken as a dimension number and each value, through toString, as that
        // dimension's member number.
        JSONObject srcDimension = JSON.parseObject(srcDimensionJson);
        List<DecDimension> decDimensionList = new LinkedList<>();
        DecDimension decDimension;
        for (Map.Entry<String, Object> entry : srcDimension.entrySet()) {
            String dimensionNumber = entry.getKey().toString();
            String memberNumber = entry.getValue().toString();
            Long viewId = getViewId(modelCacheContext, scheme, dimensionNumber);
            // A member the cache does not resolve is skipped, as are leaf members and any member
            // of the audit trail dimension; every kept entry starts with status WAIT and agent
            // INPUT.
            Member member = modelCacheContext.getMember(dimensionNumber, viewId, memberNumber);
            //非叶子，非审计追踪
            if (member != null
                    && !member.isLeaf()
                    && !SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber)) {

                decDimension = new DecDimension(dimensionNumber, memberNumber,
                        TaskStatus.WAIT.getValue(), DecomposeAgentEnum.INPUT.getValue());
                decDimensionList.add(decDimension);
            }
        }

        // Reorders the kept entries: the first entity entry, then every account entry, then the
        // first budget period entry, then all others in kept order. A JSON object holds each key
        // once, so each dimension appears at most once and nothing is duplicated or lost. Example:
        // kept [X, Entity, BudgetPeriod, Account] becomes [Entity, Account, BudgetPeriod, X].
        List<DecDimension> list = new LinkedList<>();

        for (DecDimension decDimension1 : decDimensionList) {
            if (SysDimensionEnum.Entity.getNumber().equals(decDimension1.getDimNumber())) {
                list.add(decDimension1);
                break;
            }
        }

        for (DecDimension decDimension1 : decDimensionList) {
            if (SysDimensionEnum.Account.getNumber().equals(decDimension1.getDimNumber())) {
                list.add(decDimension1);
            }
        }
        for (DecDimension decDimension1 : decDimensionList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension1.getDimNumber())) {
                list.add(decDimension1);
                break;
            }
        }


        for (DecDimension decDimension1 : decDimensionList) {

            if (!SysDimensionEnum.Entity.getNumber().equals(decDimension1.getDimNumber()) &&
                    !SysDimensionEnum.Account.getNumber().equals(decDimension1.getDimNumber())
                    && !SysDimensionEnum.BudgetPeriod.getNumber().equals(decDimension1.getDimNumber())) {
                list.add(decDimension1);
            }
        }
        return list;
    }


    /**
     * 设置当前分解维度
     *
     * @param decdimensionjson  可以进行分解的维度
     * @param thisDecDimension  需要设置的当前分解维度
     * @return java.lang.String  返回整个维度集合的Json
     */
    public static String setThisDecDimension(String decdimensionjson, DecDimension thisDecDimension) {
        // Each element is parsed into a DecDimension and re-added, so the result keeps the input's
        // length and order. Only entries whose dimension number equals the target's take its
        // status and agent, and their member stays as it was. If nothing matches, the array comes
        // back re-serialized but otherwise unchanged.
        JSONArray fromJsonArray = JSONArray.parseArray(decdimensionjson);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < fromJsonArray.size(); i++) {
            DecDimension decDimension = JSON.parseObject(fromJsonArray.getString(i), DecDimension.class);
            if (StringUtils.equals(decDimension.getDimNumber(), thisDecDimension.getDimNumber())) {
                decDimension.setStatus(thisDecDimension.getStatus());
                decDimension.setAgent(thisDecDimension.getAgent());
            }
            jsonArray.add(decDimension);
        }
        return JSON.toJSONString(jsonArray);
    }


    /**
     * 给日志实体设值当前分解维度
     *
     * @param log          日志实体
     * @param decDimension 当前分解维度
     */
    public static void setDecDimension(DynamicObject log, DecDimension decDimension) {
        // A null dimension writes the string "0" to both fields rather than leaving the earlier
        // values in place.
        if (decDimension != null) {
            //设置正在分解的维度成员
            log.set("dimension", decDimension.getDimNumber());
            log.set("dimmember", decDimension.getDimMember());
        } else {
            log.set("dimension", "0");
            log.set("dimmember", "0");
        }
    }


    /**
     * 根据传入的可以分解的维度集合和当前分解维度找到当前维度的上一个分解维度
     *
     * @param decDimension   当前分解维度
     * @param decDimensions  可以分解的维度集合
     * @return kd.epm.eb.business.decompose.entity.DecDimension
     */
    public static DecDimension getPreviousDecDimen(DecDimension decDimension, List<DecDimension> decDimensions) {
        // The loop does not stop at a match, so if a dimension number occurs more than once the
        // last occurrence decides. With [Entity, Account, BudgetPeriod], current Account yields
        // the Entity entry; current Entity yields null, and so does a dimension not in the list.
        DecDimension previousDecDimen = null;
        for (int i = 0; i < decDimensions.size(); i++) {
            if (StringUtils.equals(decDimension.getDimNumber(), decDimensions.get(i).getDimNumber())) {
                if (i == 0) {
                    previousDecDimen = null;
                } else {
                    previousDecDimen = decDimensions.get(i - 1);
                }
            }
        }
        return previousDecDimen;
    }


    /**
     * 根据传入的维度成员中的科目，找出数据集
     *
     * @param modelCache 模型缓存上下文
     * @param memberMap  传入的维度和成员
     * @return 数据集ID
     */
    public static Long getDatasetId(IModelCacheHelper modelCache, Map<String, String> memberMap) {
        // Only the account entry of the map matters. An empty map, or a missing or null account
        // value, gives 0 without touching the cache. Otherwise the member is looked up by
        // dimension and member number only, and its dataset id is returned.
        String accountNumber = SysDimensionEnum.Account.getNumber();
        //不为空且包含科目
        if (!memberMap.isEmpty() && memberMap.get(accountNumber) != null) {
            Member account = modelCache.getMember(accountNumber, memberMap.get(accountNumber));
            return account.getDatasetId();
        }
        return (long) 0;
    }

}
