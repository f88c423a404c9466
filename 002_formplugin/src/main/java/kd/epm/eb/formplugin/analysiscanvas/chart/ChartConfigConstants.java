package kd.epm.eb.formplugin.analysiscanvas.chart;

/**
 * Field and control keys for the chart configuration forms, used by chart plugins such as
 * BarConfig and PieConfig. As interface fields, all of them are implicitly public, static and
 * final.
 */
public interface ChartConfigConstants {
    /**
     * 图表类型
     */
    public static final String CHART_TYPE = "charttype";
    /**
     * 水平轴
     */
    public static final String HORIZONTAL_DIM = "horizontaldim";
    /**
     * 水平轴范围
     */
    public static final String HORIZONTAL_DIM_RANGE = "herizontaldimrange";
    /**
     * 序列分组
     */
    public static final String SERIAL = "serial";
    /**
     * 序列
     */
    public static final String SERIAL_DIM = "serialdim";
    /**
     * 序列范围
     */
    public static final String SERIAL_DIM_RANGE = "serialdimrange";
    /**
     * 页签分组
     */
    public static final String SOURCE_DIM_MEMBER = "sourcedimmember";
    /**
     * 页签范围
     */
    public static final String TARGET_DIM_MEMBER = "targetdimmember";

    public static final String TAB_AP = "tabap";
    /**
     * 网格多个Y轴
     */
    public static final String HORIZONTAL_AXIS = "horizontalaxis";
    /**
     * The left and right axis keys come in parallel sets: the axis itself, its dimension field and
     * its dimension range field.
     */
    public static final String LEFT_AXIS = "leftaxis";
    public static final String RIGHT_AXIS = "rightaxis";
    public static final String LEFT_AXIS_DIM = "leftaxisdim";
    public static final String RIGHT_AXIS_DIM = "rightaxisdim";
    public static final String LEFT_AXIS_DIM_RANGE = "leftaxisdimrange";
    public static final String RIGHT_AXIS_DIM_RANGE = "rightaxisdimrange";

    // 值维度
    String FIELD_DIM_NAME_1 = "dimname1";
    /**
     * This is the first of two parallel value-dimension field groups. The second repeats the same
     * five names with suffix 2, and both mirror the unsuffixed FIELD_DIM_* keys in
     * AnalysisCanvasPluginConstants.
     */
    String FIELD_DIM_NUMBER_1 = "dimnumber1";
    String FIELD_DIM_MEMBER_1 = "dimmember1";
    String FIELD_DIM_MEMBER_ISMULTI_1 = "dimmemberismulti1";
    String FIELD_DIM_SELECT_1 = "dimselect1";

    String FIELD_DIM_NAME_2 = "dimname2";
    String FIELD_DIM_NUMBER_2 = "dimnumber2";
    String FIELD_DIM_MEMBER_2 = "dimmember2";
    String FIELD_DIM_MEMBER_ISMULTI_2 = "dimmemberismulti2";
    String FIELD_DIM_SELECT_2 = "dimselect2";

}
