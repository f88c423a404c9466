/*
 * Static helpers for the budget task page. They cover approve-bill lock checks on a report
 * process, task-state queries on eb_task, the page's memory of the user's last F7 member choices,
 * F7 control-key tests, an org permission check, tree expansion and map inversion. The F7 helpers
 * share one page cache: cacheUserSelectF7 and cacheDimF7 write lastselect_ keys, which the
 * getUserSelectF7FromCache overloads read later. Entity choices are also kept per report, under
 * keys prefixed with current_report_id.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算任务编制界面的辅助方法
 */
public class BgTaskExecuteHelper {

    /**
     * 判断是否被审批告知单锁定
     * 该方式无法识别 由eb_reportbalancereq驱动生成的对账告知单
     *
     * @param reportProcessId
     * @return 0：不被锁定   1、2、3：被锁定的不同状态
     */
    public static int isExistApproveBill(long reportProcessId) {
        // The process status is mapped first: 3 gives 1 and 5 gives 2. For any other status the
        // matching approve bill is looked up, and a bill status of "C" gives 3; anything else
        // gives 0.
        ApproveBillQuery query = new ApproveBillQuery();
        int status = query.getProcessStatus(reportProcessId);
        switch (status) {
            case 3:
                return 1;
            case 5:
                return 2;
            default:
                if ("C".equals(getBillStatus(reportProcessId))) {
                    return 3;
                }
        }
        return 0;
    }

    public static String getBillStatus(long reportProcessId) {
        //先判断报表的状态
        QFilter reportProcessQFilter = new QFilter("id", "=", reportProcessId);
        // The eb_approvebill match uses the template, org, version, datatype and period of this
        // eb_reportprocess row. An empty string comes back when either the process or the bill is
        // missing.
        DynamicObject reportProcess = QueryServiceHelper.queryOne("eb_reportprocess",
                "version,datatype,period,entity,template", reportProcessQFilter.toArray());
        if (reportProcess == null) {
            return "";
        } else {
            QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportProcess.getLong("template"));
            approveBillQFilter.and("eborgid", "=", reportProcess.getLong("entity"));
            approveBillQFilter.and("dim_version", "=", reportProcess.getLong("version"));
            approveBillQFilter.and("dim_datatype", "=", reportProcess.getLong("datatype"));
            approveBillQFilter.and("dim_period", "=", reportProcess.getLong("period"));
            DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
            if (approveBill == null) return "";
            return approveBill.getString("billstatus");
        }
    }

    /**
     * 判断任务是否关闭
     *
     * @param taskid
     * @return
     */
    public static boolean isTaskClosed(Long taskid) {
        // Returns the result of an existence query for this id with isclosed equal to false. A
        // null id returns false without querying.
        if (taskid != null) {
            return QueryServiceHelper.exists("eb_task", new QFilter[]{new QFilter("id", "=", taskid), new QFilter("isclosed", "=", false)});
        }
        return false;
    }

    /**
     * Collects the names of rows in subTaskIds whose isclosed is false and joins them with a
     * full-width comma. Duplicate names collapse, and the join order follows HashSet iteration.
     * Null or empty input returns an empty string without a query.
     */
    public static String isTaskClosed(Set<Long> subTaskIds) {
        String closeTaskNameStr = "";
        if (CollectionUtils.isEmpty(subTaskIds)) {
            return closeTaskNameStr;
        }
        Set<String> closeTaskNameSet = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "name", new QFilter[]{new QFilter("id", "in", subTaskIds), new QFilter("isclosed", "=", false)});
        if (null != query && query.size() > 0) {
            for (DynamicObject object : query) {
                closeTaskNameSet.add(object.getString("name"));
            }
        }
        if (closeTaskNameSet.size() > 0) {
            closeTaskNameStr = String.join("，", closeTaskNameSet);
        }
        return closeTaskNameStr;
    }

    /**
     * 用户缓存用户上次操作的 F7

     * @param formView
     * @param dimOrF7Key
     * @param memberNumber
     */
    public static void cacheUserSelectF7(IFormView formView, String dimOrF7Key, String memberNumber) {
        // The control key is first turned into a dimension number, so the value lands under
        // lastselect_<dim> whether an ebf7_ key or a plain dimension number is passed.
        if (formView == null || StringUtils.isEmpty(dimOrF7Key)) {
            return;
        }
        String dimNumber = getDimNumberFromF7Key(formView, dimOrF7Key);
        cacheDimF7(formView, dimNumber, memberNumber);
    }

    public static void cacheDimF7(IFormView formView, String dimNumber, String memberNumber) {
        if (formView == null || StringUtils.isEmpty(dimNumber)) {
            return;
        }
        IPageCache pageCache = formView.getService(IPageCache.class);
        // For the Entity dimension the value is stored a second time under the report id plus this
        // key. With report id 42 that key is 42lastselect_ followed by the Entity number, so each
        // report keeps its own org.
        pageCache.put("lastselect_" + dimNumber, memberNumber);
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            pageCache.put(pageCache.get("current_report_id") + "lastselect_" + dimNumber, memberNumber);
        }
    }

    /**
     * 从缓存中获取出某个维度对应的 memberNumber
     *
     * @param formView
     * @param dimNumber
     * @return
     */
    public static String getUserSelectF7FromCache(IFormView formView, String dimNumber, boolean isFirstOpen) {
        // For Entity, the lookup order is: the per-report key; then the page-wide lastselect_ key,
        // but only when isFirstOpen is true, copying it into the per-report key when found; then
        // current_org. Other dimensions read only lastselect_<dim> and may return null.
        IPageCache pageCache = formView.getService(IPageCache.class);
        String f7Value = null;
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            String reportLastSelectEntity = pageCache.get("current_report_id") + "lastselect_" + dimNumber;
            f7Value = pageCache.get(reportLastSelectEntity);
            if (StringUtils.isEmpty(f7Value)) {
                //第一次打开，取任务上次取的值
                if (isFirstOpen) {
                    f7Value = pageCache.get("lastselect_" + dimNumber);
                    if (StringUtils.isNotEmpty(f7Value)) {
                        //缓存为报表的值
                        pageCache.put(reportLastSelectEntity, f7Value);
                    }
                }
                if (StringUtils.isEmpty(f7Value)) {
                    f7Value = pageCache.get("current_org");
                }
            }
        } else {
            f7Value = pageCache.get("lastselect_" + dimNumber);
        }
        return f7Value;
    }

    /**
     * Same lookup with isFirstOpen false, so Entity goes straight from the per-report key to
     * current_org.
     */
    public static String getUserSelectF7FromCache(IFormView formView, String dimNumber) {
        return getUserSelectF7FromCache(formView, dimNumber, false);
    }

    /**
     * 从缓存中获取这个人上次 f7 的所有选择数据
     *
     * @param formView
     * @return
     */
    public static Map<String, Long> getUserSelectF7FromCache(IFormView formView) {
        // Scans every page cache entry and strips the lastselect_ prefix to get the dimension
        // number. Per-report Entity keys begin with the report id, so they are not picked up. A
        // value that is not a decimal long makes Long.valueOf throw NumberFormatException.
        IPageCache pageCache = formView.getService(IPageCache.class);
        String dimNumber = null;
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        for (Map.Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (e.getKey().startsWith("lastselect_") && e.getValue() != null) {
                dimNumber = e.getKey().substring("lastselect_".length());
                f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
            }
        }
        return f7KeyValues;
    }

    /**
     * 从f7key 换到 dimnumber
     * @param formView
     * @param f7Key
     * @return
     */
    public static String getDimNumberFromF7Key(IFormView formView, String f7Key) {

        // The key is returned unchanged unless it starts with ebf7_ and f7_mapping_cache is
        // present. In that case it is replaced by the mapped value, which is null when the key has
        // no mapping.
        String dimNumber = f7Key;

        if (formView == null || StringUtils.isEmpty(f7Key)) {
            return dimNumber;
        }
        IPageCache pageCache = formView.getService(IPageCache.class);
        //显示f7
        if (f7Key.startsWith("ebf7_")) {
            String f7serial = pageCache.get("f7_mapping_cache");
            if (StringUtils.isNotEmpty(f7serial)) {
                Map<String, String> dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
                dimNumber = dim_f7Key.get(f7Key);
            }
        }
        return dimNumber;
    }

    public static boolean isBcmF7Key(String ctrlKey) {
        // True for keys that start with bcm_ or eb_ and contain membertree anywhere, for example
        // eb_entity_membertree.
        return (ctrlKey != null && (ctrlKey.startsWith("bcm_") || ctrlKey.startsWith("eb_")) && ctrlKey.contains("membertree"));
    }

    public static boolean isEbF7Key(String ctrlKey) {
        return (ctrlKey != null && ctrlKey.startsWith("ebf7_"));
    }

    public static boolean isF7Key(String ctrlKey) {
        return BgTaskExecuteHelper.isBcmF7Key(ctrlKey) || isEbF7Key(ctrlKey);
    }

    /**
     * 判断该组织是否有权限
     *
     * @param modelId
     * @param busModelId
     * @param orgNumber
     * @return
     */
    public static boolean isNopermOrg(Long modelId, Long busModelId, String orgNumber) {
        // Returns false for a null or zero model id, an empty org number, or a user with root
        // permission on the model. Otherwise it is true only when the org number is in the Entity
        // no-permission set built for this model and business model.
        if (modelId == null || modelId == 0 || StringUtils.isEmpty(orgNumber)) {
            return false;
        }
        boolean isHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), modelId);
        if (isHasRootPerm) {
            return false;
        }
        IMemberPermCache memberPermCache = MemberPermCacheServiceHelper.build(null, modelId, busModelId, new String[]{SysDimensionEnum.Entity.getNumber()});
        Set<String> noPermOrgs = memberPermCache.getNopermMems(SysDimensionEnum.Entity.getNumber());
        return (noPermOrgs != null && noPermOrgs.contains(orgNumber));

    }

    /**
     * Marks the node opened and recurses with level minus one while level is above zero. Level 0
     * opens only this node; level 2 opens it plus two levels of descendants.
     */
    public static void spreadTreeNodes(TreeNode treenode, int level) {
        if (treenode != null) {
            treenode.setIsOpened(true);
            if (treenode.getChildren() != null && level > 0) {
                List<TreeNode> nodes = treenode.getChildren();
                for (TreeNode t : nodes) {
                    spreadTreeNodes(t, level - 1);
                }
            }
        }
    }

    public static void hideExamineBtn(IFormView view, long modelId) {
    }

    /**
     * 将map转化成K，V反转，即value作为K，key作为V
     *
     * @param map
     * @return
     */
    public static Map<String, String> convertKVMap(Map<String, String> map) {
        // Swaps keys and values in a LinkedHashMap that keeps the input's iteration order. When
        // two keys share a value the later one wins, so {a=1, b=1} gives {1=b}. Null or empty
        // input gives an empty map.
        Map<String, String> result = new LinkedHashMap<>(16);
        if (map == null || map.size() == 0) {
            return result;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

}
