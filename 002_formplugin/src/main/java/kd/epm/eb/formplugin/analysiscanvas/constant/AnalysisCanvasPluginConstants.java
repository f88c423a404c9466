/*
 * Holds the string keys shared by the analysis canvas plugins. These cover control and button IDs,
 * close-callback identifiers for child forms, model and JSON field names, and dimension-view
 * parameter names. They also cover the events sent to the canvas control and the cache lock
 * prefixes, whose timeout is 30 × 60 = 1800 seconds. Interface members are implicitly public,
 * static and final, so each value is a compile-time constant. CustomItemEvent looks up
 * CTRL_CUSTOM_AP, sends Event names and reads CUSTOM_ITEM by these exact values.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

/**
 * 分析画布常量
 */
public interface AnalysisCanvasPluginConstants {

    /**
     * 画布 控件ID
     */
    String TOOLBAR = "toolbarap";
    /**
     * CustomItemEvent writes every PropsData message to the control with this key.
     */
    String CTRL_CUSTOM_AP = "customcontrolap";

    /**
     * 页面控件ID
     */
    String BTN_OK = "btn_ok";
    String BTN_CANCEL = "btn_cancel";
    String BTN_CLOSE = "btn_close";

    String BTN_NEW = "btn_new";
    String BTN_SAVE = "btn_save";
    String BTN_DEL = "btn_del";
    String BTN_CALC = "btn_calc";
    String BTN_CALC_BASE = "btn_calc_base";
    String BTN_COPY = "btn_copy";
    String BTN_CONFIG = "btn_config";
    String BTN_MODIFY = "btn_modify";
    String BTN_COVER = "btn_cover";
    String BTN_SANDBOX = "btn_sandbox";
    String BTN_PREVIEW = "btn_preview";
    String BTN_CLOSE_PREVIEW = "btn_close_preview";
    String BTN_REFRESH = "btn_refresh";
    String BTN_PUBLISH = "btn_publish";
    String BTN_PUB_CANCEL = "btn_pub_cancel";
    String BTN_IMAGE = "btn_image";
    String BTN_IMG_EDIT = "img_edit";
    String BTN_IMG_DEL = "img_del";
    String BTN_ADD = "btn_add";
    String BTN_EDIT = "btn_edit";
    String BTN_UPLOAD = "btn_upload";

    String BTN_COMMENT = "btn_comment";
    String BTN_ADD_COMMENT = "btn_add_comment";
    String BTN_DEL_COMMENT = "btn_del_comment";
    String BTN_REF_COMMENT = "btn_refresh_comment";

    String LABEL_BOX = "label_box";
    String FIELD_COMMENT = "field_comment";

    String SPLIT_CONTAINER = "splitcontainerap";
    String SPLIT_PANEL_1 = "splitpanelap1";

    /**
     * 页面标识
     */
    String CLOSE_CALLBACK_ADD = "addCloseCallback";
    /**
     * Each callback ID tells the parent which child form closed, so the values must stay distinct.
     * The numbered variants separate two otherwise identical flows, such as the two chart member
     * pickers.
     */
    String CLOSE_CALLBACK_OPEN_DESIGN = "openDesignCloseCallback";
    String CLOSE_CALLBACK_SANDBOX_ADD = "sandboxAddCloseCallback";
    String CLOSE_CALLBACK_QING_CONFIG = "qingConfigCloseCallback";
    String CLOSE_CALLBACK_VAR_CONFIG = "varConfigCloseCallback";
    String CLOSE_CALLBACK_VAR_RANGE = "varRangeCloseCallback";
    String CLOSE_CALLBACK_VAR_MEMBER = "varMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_CONFIG = "chartConfigCloseCallback";
    String CLOSE_CALLBACK_BIZ_CONFIG = "bizConfigCloseCallback";
    String CLOSE_CALLBACK_TAB_CONFIG = "tabConfigCloseCallback";
    String CLOSE_CALLBACK_REPORT_CONFIG = "reportConfigCloseCallback";
    String CLOSE_CALLBACK_DUPONT_CONFIG = "dupontConfigCloseCallback";
    String CLOSE_CALLBACK_REPORT_MEMBER = "reportMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_HOR_RANGE = "chartHorRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_SER_RANGE = "chartSerRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_SOURCE_DIM_MEMBER = "chartSourceDimMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_TARGET_DIM_MEMBER = "chartTargetDimMemberCloseCallback";
    String CLOSE_CALLBACK_CHART_MEMBER = "chartMemberCloseCallback";
    String CLOSE_CALLBACK_UPDATE = "updateCloseCallback";
    String CLOSE_CALLBACK_SELECT_IMG = "selectimgCloseCallback";
    String CLOSE_CALLBACK_SELECT_BOX = "selectBoxCloseCallback";
    String CLOSE_CALLBACK_SET_BACKGROUND_IMG = "selectBackgroundImgCloseCallback";
    String CLOSE_CALLBACK_DROPDOWN_CONFIG = "dropdownConfigCloseCallback";
    String CLOSE_CALLBACK_RELATE_CONFIG = "relateConfigCloseCallback";
    String CLOSE_CALLBACK_TAB_MEMBER = "tabMemberCloseCallback";
    String CLOSE_CALLBACK_MEMBER = "memberCloseCallback";
    String CLOSE_CALLBACK_CHART_LEFT_RANGE = "chartLeftRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_RIGHT_RANGE = "chartRightRangeCloseCallback";
    String CLOSE_CALLBACK_CHART_MEMBER_1 = "chartMemberCloseCallback1";
    String CLOSE_CALLBACK_CHART_MEMBER_2 = "chartMemberCloseCallback2";

    String CLOSE_CALLBACK_DROPDOWN_CONFIG_1 = "dropdownConfigCloseCallback1";
    String CLOSE_CALLBACK_DROPDOWN_CONFIG_2 = "dropdownConfigCloseCallback2";

    String CLOSE_CALLBACK_BIZ_MEMBER = "bizMemberCloseCallback";
    String CLOSE_CALLBACK_BIZ_MEMBER_1 = "bizMemberCloseCallback1";

    /**
     * 单据字段
     */
    String PK_ID = "id";
    /**
     * These keys identify a canvas and its status.
     */
    String CANVAS_ID = "canvasId";
    String CANVAS_STATUS = "canvasStatus";
    // 使用的视图方案
    String USED_BOX_ID = "usedBoxId";
    // model转json必要字段
    String MODEL = "model";
    String DATASET = "dataset";
    String TEMPLATE = "template";
    /**
     * CustomItemEvent.sendQingEvent reads a single item's JSON string under this key.
     */
    String CUSTOM_ITEM = "customItem";
    String CUSTOM_ITEMS = "customItems";
    String PAGE_CONFIG = "pageConfig";
    // 单据列表
    String BILL_LIST = "billlistap";
    // 单据分录
    String ENTRY_ENTITY = "entryentity";
    String ENTRY_ENTITY_1 = "entryentity1";
    String ENTRY_ENTITY_2 = "entryentity2";
    // 视图列表
    String LIST_BOX = "listbox";

    /**
     * 标识
     */
    // 设计器
    String DESIGN_MODE = "designMode";

    /**
     * 标签页签:动-密级维度;可选维度
     * 参数
     */
    String DIMENSION_VIEW = "dimension_view";
    String DIMENSION_VIEW_LEFT = "dimension_view_left";
    String DIMENSION_VIEW_RIGHT = "dimension_view_right";
    String DIMENSION_VIEW_MAIN = "dimension_view_main";
    String DIMENSION_VIEW_SUB = "dimension_view_sub";
    String POSTFIX_SELECT = "_select";
    String POSTFIX_SELECT_1 = "_select_1";
    String POSTFIX_SELECT_2 = "_select_2";

    String POSTFIX_VIEW = "viewId";
    String POSTFIX_VIEW_1 = "viewId_1";

    String SHOW_COMMENT_FLAG = "commentShow";
    String SHOW_BIZ_RULE_PANEL = "showbizrulepanel";

    /**
     * These are the unsuffixed value-dimension field names; ChartConfigConstants defines the same
     * names with suffixes 1 and 2.
     */
    String FIELD_DIM_NAME = "dimname";
    String FIELD_DIM_NUMBER = "dimnumber";
    String FIELD_DIM_MEMBER = "dimmember";
    String FIELD_DIM_MEMBER_ISMULTI = "dimmemberismulti";
    String FIELD_DIM_SELECT = "dimselect";

    // 事件定义
    enum Event {
        /**
         * Each constant carries the name string that CustomItemEvent sends as the eventName of a
         * PropsData message.
         */
        EVENT_CLEAR("clear"),
        EVENT_SAVE("save"),
        EVENT_CALC("calc"),
        EVENT_PUBLISH("publish"),
        EVENT_PREVIEW("preview"),
        EVENT_CLOSE_PREVIEW("closePreview"),
        /**
         * Sent by CustomItemEvent.sendBoxCompareEvent together with a CompareModel payload.
         */
        EVENT_BOX_COMPARE("boxCompare"),
        EVENT_QING_CONFIG("qingConfig"),
        /**
         * Sent by sendQingRefreshEvent with no payload.
         */
        EVENT_QING_REFRESH("qingRefresh"),
        // 变量
        EVENT_VAR_CONFIG("varConfig"),
        // 图表
        EVENT_CHART_CONFIG("chartConfig"),
        // 业务
        EVENT_BIZ_CONFIG("bizConfig"),
        // 标签页
        EVENT_TAB_CONFIG("tabConfig"),
        // 图片
        EVENT_SELECT_IMG("selectimg"),
        // 报表
        EVENT_REPORT_CONFIG("reportConfig"),
        // 杜邦
        EVENT_DUPONT_CONFIG("dupontConfig"),
        // 背景图
        EVENT_SET_BACKGROUND_IMG("setBackgroundImg"),
        // 组合
        EVENT_COMP_CONFIG("compConfig"),
        EVENT_RELATE_CONFIG("relateConfig"),
        // 获取ID
        EVENT_GET_ITEM_ID("getItemId"),
        //查看计算过程
        EVENT_VIEW_COMPUTE_PROCESS("viewComputeProcess");

        /**
         * Set once by the constructor and only read through getName.
         */
        private String name;

        /**
         * Returns the name given to the constructor, not the Java name(): for example,
         * EVENT_CLOSE_PREVIEW yields "closePreview".
         */
        public String getName() {
            return name;
        }

        /**
         * Enum constructors are implicitly private, so the constants listed above are the complete
         * set.
         */
        Event(String name) {
            this.name = name;
        }
    }

    // 缓存相关常量
    /**
     * 锁住分析画布编辑状态
     */
    String ANALYSIS_CANVAS_LOCK = "analysisCanvas:lock:";
    /**
     * 锁住分析画布设计状态
     */
    String ANALYSIS_CANVAS_D_LOCK = "analysisCanvas:dLock:";
    /**
     * 锁超时时间(单位秒)，默认30分钟
     */
    int ANALYSIS_CANVAS_LOCK_TIMEOUT = 30 * 60;
}
