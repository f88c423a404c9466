/*
 * Reads a business unit's three control flags from t_eb_startparamter. It follows the fparent
 * chain until a row names no parent or names itself, and caches the result by org id.
 * getManagerParam checks the cache first and clones the array both when storing and when returning
 * it, so a caller changing its array cannot alter the cached one. The is* helpers read the flags
 * by position and give false for a null or too-short array.
 */
package kd.epm.eb.common.utils.control;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 管控参数（t_eb_startparamter，按业务单元保存）：[0]管控启用？[1]提示管控？[2]显示超标信息？
 * 业务单元没有自己的参数而填了所属上级时，沿用上级的参数；都没有时三项都开启。
 * 结果按业务单元缓存（参数清除时 CacheServiceHelper.clearShowControlParam 一并清掉）。
 */
public class BgContParamUtils {

    /**
     * Caps how many parent hops are followed, so a cycle of parents such as A→B→A ends after 32
     * steps with the all-true defaults instead of looping.
     */
    private static final int MAX_PARENT_DEPTH = 32;

    private BgContParamUtils() {
    }

    /**
     * The control parameters of the business unit that the bill belongs to.
     *
     * @param entityNumber the bill's entity (the parameters are kept per business unit)
     * @param orgId the business unit
     * @return [0] control enabled, [1] over-budget use not allowed, [2] show the over-budget message
     */
    public static boolean[] getManagerParam(String entityNumber, Long orgId) {
        String key = CacheServiceHelper.SHOW_CONTROL_PARAM + "_" + orgId;
        boolean[] cached = CacheServiceHelper.get(key, boolean[].class);
        if (cached != null) {
            return cached.clone();
        }
        boolean[] param = queryParam(orgId);
        CacheServiceHelper.put(key, param.clone());
        return param;
    }

    private static boolean[] queryParam(Long orgId) {
        Long current = orgId;
        for (int depth = 0; IDUtils.isNotNull(current) && depth < MAX_PARENT_DEPTH; depth++) {
            // Checked on each hop; when the table does not exist, the walk ends and the all-true
            // defaults are returned.
            if (!DB.exitsTable(BgBaseConstant.epm, "t_eb_startparamter")) {
                break;
            }
            Long parent = null;
            boolean[] own = null;
            try (DataSet ds = DB.queryDataSet("BgContParamUtils.getManagerParam", BgBaseConstant.epm,
                    "select fshowebbalance, fshowcheckmempermission, fshowbeyondmessage, fparent from t_eb_startparamter where forgid = ?",
                    new Object[] { current })) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    parent = row.getLong("fparent");
                    own = new boolean[] { isTrue(row.get("fshowebbalance")), isTrue(row.get("fshowcheckmempermission")),
                            isTrue(row.get("fshowbeyondmessage")) };
                }
            }
            // A hop with no row ends the walk with the all-true defaults. For example, unit 10 has
            // a row with parent 20, and 20 has no row: the result is {true, true, true}.
            if (own == null) {
                break;
            }
            // 所属上级未填写则与业务单元一致，填写则与所属上级一致
            if (IDUtils.isNull(parent) || parent.equals(current)) {
                // The flags of a row are returned only when its parent is empty or is the unit
                // itself. For example, unit 10 with parent 20 gets 20's flags when 20's row has no
                // parent.
                return own;
            }
            current = parent;
        }
        return new boolean[] { true, true, true };
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Accepts "1" or "true" in any case after trimming; "0", "Y" and null all read as false.
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /** 是否启用管控 */
    public static boolean isControl(boolean[] param) {
        return param != null && param.length > 0 && param[0];
    }

    /** 管控时：true 不允许超标使用；false 允许超标使用，提示超标信息 */
    public static boolean isShowCheckMemPermission(boolean[] param) {
        return param != null && param.length > 1 && param[1];
    }

    /** 不管控时：true 显示超标信息；false 忽略超标信息 */
    public static boolean isShowBeyondMessage(boolean[] param) {
        return param != null && param.length > 2 && param[2];
    }
}
