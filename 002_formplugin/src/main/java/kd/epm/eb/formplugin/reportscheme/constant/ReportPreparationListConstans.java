/*
 * Holds string keys for the report preparation list page: entity and entry identifiers, control
 * keys for trees, tabs, search and navigation buttons, toolbar and import/export buttons, and
 * dotted field paths on the report process data. One integer sets a cache timeout. The class has
 * no methods and is used only for its static constants.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

public class ReportPreparationListConstans {

    /**
     * Entity identifier for the report preparation page.
     */
    public static final String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
    /**
     * Key of the entry grid that holds the report process rows; MyEntryGridControl writes its
     * batch rows under this same literal.
     */
    public static final String BILLLIST_ENTITY = "billlist_entity";



    /*
     * 控件标识
     */

    public static final String YEAR = "year";
    public static final String VERSION = "version";
    public static final String DATATYPE = "datatype";
    /**
     * Field that opens the query condition dialog on double click.
     */
    public static final String SCHEME_CONDITION = "schemecondition";// 查询条件双击框
    public static final String ORGTREE = "orgtree";
    public static final String TEMPLATETREE = "templatetree";
    public static final String TEMPLATECATALOGTREE = "templatecatalogtree";//模型分类

    public static final String BILL_REPORTPROCESS = "bill_reportprocess";
    public static final String MODELSWITCH = "modelswitch";
    public static final String MODELLABEL = "modellabel";
    public static final String SEARCHAP = "searchap";
    /**
     * The keys ending in "1" name separate controls from the search keys without the suffix.
     */
    public static final String TEM_SEARCHAP = "searchap1";
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final String TEM_SEARCHBEFORE = "searchbefore1";
    public static final String TEM_SEARCHNEXT = "searchnext1";
    /**
     * Keys with the "t" prefix are a third pair of search navigation controls.
     */
    public static final String T_SEARCHBEFORE = "tsearchbefore";
    public static final String T_SEARCHNEXT = "tsearchnext";
    public static final String ORG_COMMIT = "orgcommit";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String FLOATMENUITEMAP = "floatmenuitemap";
    public static final String TOOLBARAP = "toolbarap";

    public static final String BTN_BATCHCOMMIT = "btn_batchcommit";
    public static final String BTN_BATCHOPEN = "btn_batchopen";

    public static final String ORGTAB = "orgtab";
    public static final String TEMPLATETAB = "templatetab";

    /**
     * 进入页面来源
     */
    public static final String ENTERPAGEFROM = "enterPageFrom";

    /*
     * 控件标识
     */
    public static final String CHK_ORGALLCHILD = "orgallchilden";// 全部下级
    /**
     * The value equals 7 × 24 × 3600 = 604800, so it is a count of seconds.
     */
    public static final int CHK_ORGALLCHILDCACHE_TIMEOUT = 604800;// 一周时间

    /**
     * These dotted paths read a field of a referenced object, such as the name of the template a
     * process row points to.
     */
    public static final String TEMPLATE_NAME = "template.name";
    public static final String ENTITY_NAME = "entity.name";
    public static final String STATUS = "status";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODIFIER_NAME = "modifier.name";
    public static final String SUBMITUSER_NAME = "submituser.name";

    /* 导出导入btn标识 */
    public static final String BTN_EXPORT_DATA = "btn_export_data";
    public static final String BTN_EXPORTBYORG = "btn_exportbyorg";
    public static final String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";
    public static final String BTN_EXPORT_TEMPLATE = "btn_export_template";
    public static final String BTN_IMPORT_DATA = "btn_import_data";


}
