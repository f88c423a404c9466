/*
 * Holds the shared string keys and enums for analysis canvas code: model and component type names,
 * chart type names, listener parameter names, cache keys, cell type flags, and saved-status codes.
 * The Status, BoxStatus and BoxType enums carry the string code each constant stands for. CalcType
 * and OptType turn a name string back into an enum constant and fall back to a default when
 * nothing matches.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Arrays;
import java.util.Optional;

/**
 * Every field declared here is implicitly public static final, so a class that implements this
 * interface can use the constants without a prefix.
 */
public interface AnalysisCanvasConstants {

    /**
     *  灵活模型类型
     */
    String MODEL_VAR       = "varModel";
    String MODEL_CHART     = "chartModel";
    String MODEL_BIZ       = "bizModel";
    String MODEL_TAB       = "tabModel";
    String MODEL_SELECT    = "selectModel";
    String MODEL_REPORT    = "reportModel";
    String MODEL_DUPONT    = "dupontModel";
    /**
     *  灵活模型查询组件类型
     */

    /** 切片器 **/
    String TYPE_SLIDER      = "slider";
    /** 图表 **/
    String TYPE_CHART       = "chart";
    /** 业务指标 **/
    String TYPE_BIZINDICATOR= "bizindicator";
    /** 报表 **/
    String TYPE_TABLE       = "table";
    /** 下拉选择器 灵活模型组件 **/
    String TYPE_SELECT      = "select";
    /** 灵活查询多维 灵活模型组件**/
    String TYPE_REPORT      = "report";
    /** 杜邦 **/
    String TYPE_DUPONT      = "dupont";
    String TYPE_DUPONT_NODE = "dupontnode";
    String TYPE_DUPONT_SYMBOL = "dupontsymbol";
    /** TAB **/
    String TYPE_TAB         = "tab";
    /** 二级Tab **/
    String TYPE_SUB_TAB     = "subtab";

    /** 图片 **/
    String TYPE_IMAGE      = "image";

    /**
     * 图表类型
     */
    /**
     * 柱图
     */
    String CHART_BAR          = "bar";
    /**
     * 折线图
     */
    String CHART_LINE         = "line";
    /**
     * 饼图
     */
    String CHART_PIE          = "pie";
    /**
     * 环形图
     */
    String CHART_ANNULAR      = "annular";
    /**
     * 进度条
     */
    String CHART_PROGRESS     = "progress";
    /**
     * 柱折混合图
     */
    String CHART_BARLINE      = "barLine";
    /**
     * 排序柱图
     */
    String CHART_SORT_BAR      = "sortbar";


    /**
     * 画布监听器
     */
    /**
     * 监听参数 OptType
     */
    String CALC_PARAM = "calcParam";
    /**
     * 监听参数
     */
    String CALC_TYPE = "calcType";


    /**
     * 空间常量cache Key
     */
    String VIEW_AREA = "viewArea";
    /**
     * 表格管理器常量cache Key
     */
    String SPREAD_MANAGER_CACHE_KEY = "spreadManagerCacheKey";
    /**
     * 报表模板模型常量cache Key
     */
    String TEMPLATE_MODEL_CACHE_KEY = "templateModelCacheKey";
    /**
     * 报表模板常量cache Key
     */
    String TEMPLATE_BASE_CACHE_KEY = "templateBaseCacheKey";

    /**
     * 专用字段变更属性值字段名称
     */
    String CHANGE_MEMBER_VALUE = "_v";

    /**
     * 跟踪标识
     */
    String TRACE_ID = "traceId";

    /**
     * 表格单元格类型
     */
    int CELL_NOT_LEAF = 0, CELL_IS_LEAF = 1, CELL_DATA_LOCK = 2, CELL_HAS_RULE = 4;

    /**
	 * 创建方式
	 */
	public static enum SerialType {
		/**
		 * 文件夹
		 */
		BOX,
		/**
		 * 维度
		 */
		DIM
	}

    /**
     * 状态
     */
    public static enum Status {

        /**
         * 保存
         */
        SAVE("1"),
        /**
         * 发布
         */
        RELEASE("2");
        /**
         * The string code returned by getValue: "1" for SAVE and "2" for RELEASE. The field is
         * package-private and not final, so code in this package could change it.
         */
        String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 文件夹状态
     */
    public static enum BoxStatus {

        /**
         * 已激活
         */
        ACTIVATED("1"),
        /**
         * 未激活
         */
        UNACTIVATED("2");
        /**
         * The string code for each folder state: "1" for ACTIVATED and "2" for UNACTIVATED.
         */
        String value;

        BoxStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 文件夹类型
     */
    public static enum BoxType {
        /**
         * 基础
         */
        BASE("1"),
        /**
         * 沙盒
         */
        SANDBOX("2"),

        /**
         * This semicolon ends the constant list after the trailing comma on SANDBOX. Any new
         * constant must go before it.
         */
        ;
        String value;

        BoxType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 计算参数类型
     */
    public static enum CalcType {
        /**
         * 基础 首次初始化
         */
        BASE,
        /**
         * 计算 处理计算公式等增量
         */
        CALC,
        ;

        /**
         * Matches the exact, case-sensitive constant name. "CALC" gives CALC, but "calc", an
         * unknown name or null all give BASE, because equals with null returns false. The method
         * never returns null.
         */
        public static CalcType find(String type) {
            Optional<CalcType> optional = Arrays.stream(values()).filter(k -> k.name().equals(type)).findFirst();
            return optional.orElse(BASE);
        }
    }

    /**
     * 交互类型
     */
    public static enum OptType {
        /**
         * ALL is the default that find returns when no name matches.
         */
        ALL,
        /**
         * 钻取
         */
        DRILL,
        /**
         * 虚拟钻取
         */
        VIRTUAL,
        /**
         * 选择器变更
         */
        SELECTOR_CHANGE,
        /**
         * 关联查询
         */
        REL_QUERY,
        ;

        /**
         * Uses the same exact-name match as CalcType.find, but the default is ALL. For example,
         * "DRILL" gives DRILL, while "drill" or null gives ALL.
         */
        public static OptType find(String type) {
            Optional<OptType> optional = Arrays.stream(values()).filter(k -> k.name().equals(type)).findFirst();
            return optional.orElse(ALL);
        }
    }




}
