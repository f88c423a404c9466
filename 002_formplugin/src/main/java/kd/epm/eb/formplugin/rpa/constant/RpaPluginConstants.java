/*
 * Holds shared string keys for the RPA form plugins: toolbar button item keys, the bill list
 * control key, entity field names, page-cache and show-parameter keys, callback action ids, report
 * cell data keys, and a resource path for an entity reference spreadsheet.
 */
package kd.epm.eb.formplugin.rpa.constant;

public interface RpaPluginConstants {
    String BTN_SAVE = "btn_save";
    String BTN_NEW = "btn_new";
    String BTN_DEL = "btn_del";
    String BTN_SURE = "btn_ok";
    String SAVE = "save";
    String CLOSE = "close";
    String BTN_ADD = "btn_add";
    String BTN_DELETE = "btn_delete";
    String BTN_MODIFY = "btn_modify";
    String BTN_MOVE = "btn_move";
    String BTN_COPY = "btn_copy";
    String BTN_ENABLE = "btn_enable";
    String BTN_DISABLE = "btn_disable";
    /**
     * Also matched in RpaTaskLogListPlugin.itemClick, where the sync button falls through into
     * this refresh case.
     */
    String BTN_REFRESH = "btn_refresh";
    String BTN_EXPORT = "btn_export";
    String BTN_DOWN_TEMP = "btn_downtemp";
	String BTN_IMPORT = "btn_import";
    String BTN_RPA = "btn_rpa";
    String BTN_SHEET_MAPPING = "btn_sheetmapping";
    String BTN_ENTITY = "btn_entity";
    String BTN_ADD_CATE = "btn_addcate";
    String BTN_DELETE_CATE = "btn_deletecate";
    String BTN_MODIFY_CATE = "btn_modifycate";
    String BTN_LOG = "btn_log";
    String BTN_SHOW_LOG = "btn_showlog";
    String BTN_SYNC_TASK_LOG = "btn_synctasklog";

    /**
     * This control key is used both to read the selected rows and to refresh the task log grid.
     */
    String BILL_LIST = "billlistap";
    String PK_ID = "id";
    String NUMBER = "number";
    /**
     * Used as a QFilter field name in the task log list filter, alongside the literal "scheme".
     */
    String MODEL = "model";
    String BIZ_MODEL = "bizmodel";
    String DATASET = "dataset";
    /**
     * Serves as both a show-parameter name and a page-cache key; the task log list also writes the
     * literal "schemeId" to the cache, which this value matches.
     */
    String RPA_SCHEME_ID = "schemeId";
    String DATA_TYPE = "datatype";
    String VERSION = "version";
    String PERIOD = "period";
    String ENTITY = "entity";
    String TEMPLATE = "template";
    String RPA_INTEGRATION = "rpaintegration";
    String INTEGRATION_ID = "integrationId";
    String CATE_ID = "cateId";
    String SHEET_MAPPING_ID = "sheetMappingId";
    /**
     * Generic close-callback action id; the task log list uses its own "taskLogCloseCallback"
     * instead.
     */
    String CLOSE_CALLBACK = "closeCallback";
    String DELETE_CONFIRM = "deleteConfirm";
    String EB_REPORT_CELL_DATA = "eb_report_cell_data";
    String EB_REPORT_CELL_DATA_1 = "eb_report_cell_data_1";
    String JQ_REPORT_CELL_DATA = "jq_report_cell_data";
    String JQ_REPORT_CELL_DATA_1 = "jq_report_cell_data_1";
    String EB_CACHE_DATA = "eb_cache_data";
    String LIGHT_ROWS = "light_rows";
    String LIGHT_COLS = "light_cols";
    /**
     * Relative resource path of the entity reference spreadsheet template.
     */
    String EXPORT_TEMP_PATH = "rpa/rpaEntityRef.xlsx";
    String EXPORT_FILE_NAMES = "exportFileNames";

}
