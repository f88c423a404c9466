/*
 * Holds the string and integer codes used by the main/sub model control code. These are the form
 * control keys, the sync field names written on sub-model rows, the model-type flags, the
 * operation codes that a caller's controlType map resolves to, and the sync-status codes stored in
 * the sync field. Operation and status codes are compared as strings, so callers must pass these
 * exact values.
 */
package kd.epm.eb.formplugin.sonmodel;

/**
 *- 调用方中相关业务关联的常量
 *- ContextParam：controlType 文件中"OPERATION_"开头
 */
public class BgmdMainSubControlConstant {

    public final static String CONTROL_MESSAGE = "eb_mainsubset";

    public final static String ENTITY_TAG = "entryentity";

    /**
     * This is the default control key returned by BgmdMainSubController.getEntityTag. The selected
     * primary keys for delete and paste/cut checks are read from the list control with this key.
     */
    public final static String BILLLIST_TAG = "billlistap";

    /**
     *- 同步标识字段
     */
    public final static String SUB_SYNC_SIGN = "syncstatus";

    /**
     *- 更新时间
     */
    public final static String SUB_SYNC_DATE = "syncdate";

    /**
     *- 同步的主体系编码字段
     */
    public final static String SUB_SYNC_MAIN_NUMBER = "syncmainnumber";

    /**
     * 主体系 0 子体系 1
     */
    public final static int MODEL_TYPE_MAIN = 0;
    /**
     * BgmdMainSubController compares operation codes with the OPERATION_ strings below, in places
     * as the literals "1", "2" and "6". Changing a value here must therefore be matched there.
     */
    public final static int MODEL_TYPE_SUB = 1;

    ///--------------------------------------操作类型--------------------------------------
    /**
     * 操作类型-新增
     */
    public final static String OPERATION_ADD = "0";

    /**
     * 操作类型-修改
     */
    public final static String OPERATION_UPDATE = "1";

    /**
     * 操作类型-删除
     */
    public final static String OPERATION_DELETE = "2";

    /**
     * 操作类型-同步
     */
    public final static String OPERATION_SYNC = "3";

    /**
     * 操作类型--新增子级
     */
    public final static String OPERATION_ADD_SUB = "4";

    /**
     * 操作类型--粘贴及剪切
     */
    public final static String OPERATION_PASTEANDCUT = "5";

    /**
     * 操作类型--导入
     */
    public final static String OPERATION_IMPORT = "6";

    ///同步状态标识
    /**
     * 空点
     */
    public final static String SYNC_STATUS_NULL = "0";

    /**
     * 相同 √
     */
    public final static String SYNC_STATUS_SAME = "1";

    /**
     * 删除 ●
     */
    public final static String SYNC_STATUS_DELETE = "2";

    /**
     * 更新 ※
     */
    public final static String SYNC_STATUS_UPDATE = "3";

    /**
     * 新增 ＋
     */
    public final static String SYNC_STATUS_ADD_UPDATE = "4";

}
