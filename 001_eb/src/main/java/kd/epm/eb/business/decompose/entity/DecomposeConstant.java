/*
 * Shared string keys and a few numeric limits for the decomposition screens: field names, tab,
 * button and panel keys, confirmation ids, cache keys and form names. Each String value is a
 * compile-time constant, so javac copies it into every class that reads it, and changing a value
 * means rebuilding those classes. The three Integer limits just above THIS_DECDIMENSION_CACHE (18,
 * 10 and 3) are boxed, so unlike the strings they are not compile-time constants and are read at
 * runtime.
 */
package kd.epm.eb.business.decompose.entity;

/**
 * 界面的常量
 */
public class DecomposeConstant {

    /**
     * Each value is its constant name in lower case with underscores dropped, e.g. HASH_CODE is
     * "hashcode" and SRC_DIMENSIONJSON is "srcdimensionjson".
     */
    public static final String ID = "id";
    public static final String PID = "pid";
    public static final String MODEL = "model";
    public static final String BIZMODEL = "bizmodel";
    public static final String SCHEME = "scheme";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String VALUE = "value";
    public static final String CHANGE = "change";
    public static final String RESULT = "result";
    public static final String RATIO = "ratio";
    public static final String DATATYPE = "datatype";
    public static final String VERSION = "version";
    public static final String STATUS = "status";
    public static final String TASK = "task";
    public static final String HASH_CODE = "hashcode";
    public static final String ACCOUNT = "account";
    public static final String BUDGETPERIOD = "budgetperiod";
    public static final String BUDGETPERIODS = "budgetperiods";
    public static final String SRC_DIMENSIONJSON = "srcdimensionjson";
    public static final String DEC_DIMENSIONJSON = "decdimensionjson";


    /**
     * Tab values keep the tab_ prefix; PENDINGTRIAL, LAST_PERIOD and ENTIEY sit among them without
     * it, and ENTIEY holds "entity".
     */
    public static final String TAB_RESULT = "tab_result";
    public static final String TAB_RATIO = "tab_ratio";
    public static final String TAB_CHANGE = "tab_change";
    public static final String TAB_VALUE = "tab_value";
    public static final String TAB_PENDINGTRIAL = "tab_pendingtrial";
    public static final String PENDINGTRIAL = "pendingtrial";
    public static final String LAST_PERIOD = "last_period";
    public static final String TAB_AGGOPRT = "tab_aggoprt";
    public static final String ENTIEY = "entity";

    /**
     * BIZMODEL_SWITH holds "bizmodelswitch", and ENTITYID_CACHE holds the mixed-case
     * "entityIdCache"; string key comparison is case sensitive, so trace these by their values.
     */
    public static final String LEFT_TREE = "lefttree";
    public static final String LEFT_TREE_CACHE = "lefttreecache";
    public static final String ENTITYID_CACHE = "entityIdCache";
    public static final String SEARCH_AP = "searchap";
    public static final String BIZMODEL_SWITH = "bizmodelswitch";


    /**
     * Button values mostly carry the btn_ prefix, but BTN_DEC_SAVE, BTN_DEC_SUBMIT and
     * BTN_CLEAR_VALUE hold "dec_save", "dec_submit" and "clear_value", and BIZMODEL_CALLBACK holds
     * "bizmodelclick".
     */
    public static final String BTN_START = "btn_start";
    public static final String BTN_CANCEL = "btn_cancel";
    public static final String BTN_DONE = "btn_done";
    public static final String BTN_ISSUE = "btn_issue";
    public static final String BTN_UNIT = "btn_unit";
    public static final String BTN_UNIT4 = "btn_unit4";
    public static final String DECOMPOSE_RESULT = "decompose_result";
    /**
     * UNIT_0 holds the same string "0" as ZERO further down, so a comparison against either cannot
     * tell them apart.
     */
    public static final String UNIT_0 = "0";
    public static final String UNIT_4 = "4";
    public static final String UNIT_CACHE = "unit";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BTN_DEC_SAVE = "dec_save";
    public static final String BTN_DEC_SUBMIT = "dec_submit";
    public static final String BTN_CLEAR_VALUE = "clear_value";
    public static final String BTN_EXPORT = "btn_export";
    public static final String BTN_IMPORT = "btn_import";
    public static final String BIZMODEL_CALLBACK = "bizmodelclick";
    /**
     * DECOMPOSE_LOG and the three FORM_ constants below are the only values here with the eb_
     * prefix.
     */
    public static final String DECOMPOSE_LOG = "eb_decompose_log";
    public static final String DIMENPAGE = "dimenpage";

    public static final String TAB_DECDIM = "tab_decdim";
    public static final String TAB_DIMENSIONJSON = "tab_dimensionjson";


    /**
     * Each confirmation id is its constant name in lower case.
     */
    public static final String CONFIRM_COMPLETE = "confirm_complete";
    public static final String CONFIRM_REFRESH = "confirm_refresh";
    public static final String CONFIRM_MODEL_CHANGE = "confirm_model_change";
    public static final String CONFIRM_TAB_SELECT = "confirm_tab_select";
    public static final String CONFIRM_BIZMODEL_CHANGE = "confirm_bizmodel_change";
    public static final String CONFIRM_TREE_CLICK = "confirm_tree_click";
    public static final String CONFIRM_AGENT_CHANGE = "confirm_agent_change";
    public static final String CONFIRM_SELECT = "confirm_select";
    public static final String CONFIRM_CELL_CLICK = "confirm_cell_click";
    public static final String CONFIRM_ISSUE_CLICK = "confirm_issue_click";
    public static final String CONFIRM_CANCEL_DECOMPOSE = "confirm_cancel_decompose";


    public static final String DIMENSION_ORDER = "dimension_order";
    public static final String CLOSE_IMPORT = "close_import";

    public static final String TARGET_DECDIMENSION = "target_decdimension";
    public static final String TARGET_STATUS = "target_status";
    public static final String TASK_STATUS = "task_status";
    public static final String TARGET_DECDIMENSIONJSON = "target_decdimensionjson";
    /**
     * The text "false", not a boolean, so it only equals strings.
     */
    public static final String FALSE = "false";

    public static final String FLOATMENUAP = "floatmenuap";
    public static final String FLOATMENUITEMAP = "floatmenuitemap";

    public static final String FLEX_FLOAT = "flex_float";
    public static final String ISSUE_FLAG = "issueflag";

    //分解代理角色
    public static final String DECOMPOSE_AGENT = "decompose_agent";

    public static final String SCHEME_TASKPANEL = "scheme_taskpanel";
    public static final String ENTITY_TASKPANEL = "entity_taskpanel";
    public static final String DECOMPOSE_TARGETPANEL = "decompose_targetpanel";

    public static final String SCHEME_TASK_ENTRYENTITY = "scheme_task_entryentity";
    public static final String TASK_ENTRYENTITY = "task_entryentity";
    public static final String TARGET_ENTRYENTITY = "target_entryentity";

    public static final String TREE_ENTRYENTITY = "tree_entryentity";


    //自定义的维度数量
    public static final Integer CUSTOM_DIM_NUM = 18;
    //分解可能的维度数量
    public static final Integer DEC_DIM_NUM = 10;
    //树的最大层级
    public static final Integer TREE_MAX_LEVEL = 3;
    /**
     * Mixed-case values; the second spells Decdimensionjson with a single capital, and lookups by
     * these keys are case sensitive.
     */
    public static final String THIS_DECDIMENSION_CACHE = "thisDecDimensionCache";
    public static final String THIS_DECDIMENSIONJSON_CACHE = "thisDecdimensionjsonCache";

    //分解任务表
    public static final String FORM_DECOMPOSE_TASK = "eb_decompose_task";
    /**
     * The sub form value extends the adjust form value by "sub", so a prefix match on
     * "eb_decomposeadjust" also hits "eb_decomposeadjustsub".
     */
    public static final String FORM_DECOMPOSE_ADJUST = "eb_decomposeadjust";
    public static final String FORM_DECOMPOSE_ADJUST_SUB = "eb_decomposeadjustsub";
    public static final String ZERO = "0";
    public static final String ONE = "1";


    //变化标志缓存
    public static final String CHANGE_FLAG_CACHE = "change_flag_cache";
    public static final String TOOLBARAP = "toolbarap";
    /**
     * "toolbarap1" begins with TOOLBARAP's "toolbarap", so a prefix test for "toolbarap" matches
     * both.
     */
    public static final String DEC_TOOLBARAP = "toolbarap1";
    public static final String TABAP = "tabap";

    public static final String DECOMPOSE_IMPORT = "decompose_import";

    /**
     * Mixed-case value "currentTaskId", unlike most keys here.
     */
    public static final String CURRENT_TASKID = "currentTaskId";


}
