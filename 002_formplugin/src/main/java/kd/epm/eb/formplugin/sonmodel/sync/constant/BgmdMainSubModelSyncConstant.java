/*
 * Shared constants for main/sub model sync: the localized description shown in the dialog, string
 * codes for change types and sync results, and a map from change codes to localized change names
 * that a static block fills.
 */
package kd.epm.eb.formplugin.sonmodel.sync.constant;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public class BgmdMainSubModelSyncConstant {
    /**
     * Built at class initialisation; the plugin calls loadKDString on it to get the text in the
     * current language.
     */
    public static final MultiLangEnumBridge SYNC_DESC = getSyncDesc();

    /**
     * 新增
     */
    public static final String ADD_CHANGE_TYPE = "0";

    /**
     * 删除
     */
    public static final String DELETE_CHANGE_TYPE = "1";

    /**
     * 修改
     */
    public static final String MODIFY_CHANGE_TYPE = "2";

    /**
     * 新增并且修改编码
     */
    public static final String ADD_MODIFY_CHANGE_TYPE = "3";

    /**
     * 新增数据标识
     */
    public static final String ADD_CHANGE = "4";

    /**
     * 修改标识
     */
    public static final String ADD_MODIFY_CHANGE = "5";


    /**
     * 同步成功
     */
    public static final String SYNC_SUCCESS = "0";

    /**
     * 同步失败
     */
    public static final String SYNC_FAILED = "1";

    public static final String SYNC_NOT = "2";



    private static MultiLangEnumBridge getSyncDesc() {
        return new MultiLangEnumBridge("同步说明：\n" +
                "1、增量同步：系统会自动比对上一次构建子体系或主体系同步子体系与当前时间主体系的差异，差异包括新增、修改、删除，按增量同步。\n" +
                " 2、修改同步方案同步：系统会自动按照不同模块勾选差异，用户也可以选择未同步的范围进行同步。", "BgmdMainSubModelSyncConstant_1", "epm-eb-formplugin");
    }

    /**
     * The static block fills this map once, when the class loads, with text already resolved, so
     * the entries keep the language that was active at that moment.
     */
    public static final Map<String, String> CHANGE_TYPE_DESC_MAP = new HashMap<>();

    static {
        // The keys are the literals "2" and "3" plus ADD_CHANGE ("4") and ADD_MODIFY_CHANGE ("5");
        // looking up any other code gives null.
        CHANGE_TYPE_DESC_MAP.put("2", getDeleteChangeDesc());

        CHANGE_TYPE_DESC_MAP.put("3", getModifyChangeDesc());

        CHANGE_TYPE_DESC_MAP.put(ADD_CHANGE, getAddChangeDesc());

        CHANGE_TYPE_DESC_MAP.put(ADD_MODIFY_CHANGE, getAddModifyChangeDesc());
    }

    /**
     * 获取删除变化描述
     */
    public static String getDeleteChangeDesc() {
        // Each getter builds a new bridge and resolves it on every call, so direct calls follow
        // the current language, unlike the map entries.
        return new MultiLangEnumBridge("删除", "BgmdMainSubModelSyncConstant_2", "epm-eb-formplugin").loadKDString();
    }

    /**
     * 获取修改变化描述
     */
    public static String getModifyChangeDesc() {
        return new MultiLangEnumBridge("修改", "BgmdMainSubModelSyncConstant_3", "epm-eb-formplugin").loadKDString();
    }

    /**
     * 获取新增并且修改编码
     */
    public static String getAddModifyChangeDesc() {
        return new MultiLangEnumBridge("新增_修改编码", "BgmdMainSubModelSyncConstant_4", "epm-eb-formplugin").loadKDString();
    }

    /**
     * 获取新增变化描述
     */
    public static String getAddChangeDesc() {
        return new MultiLangEnumBridge("新增", "BgmdMainSubModelSyncConstant_5", "epm-eb-formplugin").loadKDString();
    }
}
