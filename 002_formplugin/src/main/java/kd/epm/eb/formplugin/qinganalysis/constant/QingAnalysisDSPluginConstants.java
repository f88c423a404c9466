/*
 * Holds the control keys, page-cache keys, callback names and default dimension lists shared by
 * the Qing analysis data-source forms, plus static checks that sort control keys and pool panels.
 * Custom item keys are built as "cus_item_" + global id + "_t" by createDtoKey, and isCustomItem
 * and isCustomItemConfigField recognise keys of that shape. The panel checks compare against the
 * POOL_* keys, and canMove2TextPanel combines the ENABLE_TEXT_FIELDS list with the member-tree
 * lookup from SysDimensionEnum. The constants are read directly, so the class needs no instance
 * and no call order.
 */
package kd.epm.eb.formplugin.qinganalysis.constant;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;

public interface QingAnalysisDSPluginConstants {

    String BTN_SAVE = "btn_save";
    String BTN_NEW = "btn_new";
    String BTN_DEL = "btn_del";
    String BTN_COPY = "btn_copy";

    String BTN_QING = "btn_qing";
    String BTN_PREVIEW = "btn_preview";
    String BTN_REFRESH = "btn_refresh";
    String BTN_PUBLISH = "btn_publish";
    String BTN_PUB_CANCEL = "btn_pub_cancel";


    String BTN_ADD_LINE = "btn_addline";
    String BTN_DEL_LINE = "btn_delline";

    String BTN_IMPORT = "btn_import";
    String BTN_EXPORT = "btn_export";
    String BTN_DOWN_TEMP = "btn_downtemp";

    // 字段配置
    String BTN_SURE = "btn_ok";
    String VALUE_FIELD_CONFIG = "btn_valueconfig";

    String KEY_ATTACHMENT_PANEL = "attachment";

    // 导入方式 1-新增  2-覆盖
    String IMPORT_TYPE = "importtype";
    String IMPORT_ADD = "1";
    String IMPORT_COVER = "2";


    // tag columns
    String CONFIG_KEY = "config_key";
    String CONFIG_NAME = "config_name";
    String CONFIG_DATA = "config_data";


    String PK_ID = "id";
    String MODEL = "model";
    String BIZ_MODEL = "bizmodel";
    String DATASET = "dataset";

    // model
    String DS_NAME = "name";
    String DS_STATUS = "status";
    String DS_FEMPTY = "filterempty";

    String ALL_DIM = "all_dim";
    String DATA_MODEL = "data_model";

    String POSTFIX_SELECT = "_select";
    String POSTFIX_VALUE = "_t";

    String PREFIX_CUSTOM_ITEM = "cus_item_";

    /**
     * A null key gives false; otherwise the key must carry the "cus_item_" prefix and must not end
     * in "_id". For example, "cus_item_88_t" passes and "cus_item_88_id" fails.
     */
    static boolean isCustomItem(String controlKey) {
        if (controlKey == null) {
            return false;
        }

        return controlKey.startsWith(PREFIX_CUSTOM_ITEM)
                && !controlKey.endsWith("_id");
    }

    static boolean isCustomItemHideField(String panel) {
        return POOL_HIDE.equals(panel);
    }

    static boolean isCustomItemValueField(String panel) {
        return POOL_VALUE.equals(panel);
    }

    static boolean isCustomItemTextField(String panel) {
        return POOL_TEXT.equals(panel);
    }

    /**
     * Only keys ending in "_t" pass, so every key from createDtoKey counts as a config field while
     * a custom key with another suffix does not.
     */
    static boolean isCustomItemConfigField(String key) {
        return isCustomItem(key) && key.endsWith(POSTFIX_VALUE);
    }

    /**
     * A dimension may go to the text panel if it is one of the four listed system dimensions or if
     * its member tree model is the user-defined one; any other dimension stays out.
     */
    static boolean canMove2TextPanel(String dimNumber) {
        // 文本维度
        if (ENABLE_TEXT_FIELDS.contains(dimNumber)) {
            return true;
        }

        // 自定义维度
        return isUserDefineDimension(dimNumber);
    }

    static boolean isUserDefineDimension(String dimNumber) {
        return "epm_userdefinedmembertree"
                .equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
    }

    /**
     * The global long id makes each key distinct, and the prefix and suffix make the result pass
     * both isCustomItem and isCustomItemConfigField.
     */
    static String createDtoKey() {
        return PREFIX_CUSTOM_ITEM + GlobalIdUtil.genGlobalLongId() + POSTFIX_VALUE;
    }

    // config
    String DIMENSION_VIEW = "dimension_view";

    String POOL_HIDE = "hidepool";
    String POOL_TEXT = "textpool";
    String POOL_VALUE = "valuepool";

    String POOL_VALUE_CONF = "valueconfigpool";

    String POOL_VALUE_FIELD = "valuePoolField";
    String IMPORT_FILE = "importFile";

    String PREVIEW_SPREAD = "previewspread";
    String PREVIEW_SPREAD_PANEL = "spreadpanel";
    int PREVIEW_MAX_ROW = 1000;

    String BILL_LIST = "billlistap";
    String ENTRY_CONFIG = "configentry";
    String TOOLBAR = "toolbarap";

    String CLOSE_CALLBACK_ADD = "addCloseCallback";
    String CLOSE_CALLBACK_CONFIG = "configCloseCallback";
    String CLOSE_CALLBACK_IMPORT = "importCloseCallback";

    String EXPORT_TEMP_PATH = "qinganalysis/valueFieldConfig.xlsx";

    int MAX_TEXT_FIELDS = 5;
    // 文本维度配置
    List<String> ENABLE_TEXT_FIELDS = Lists.newArrayList(
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber());

    /**
     * Holds the same entries as ENABLE_TEXT_FIELDS except InternalCompany, so each default text
     * dimension is also allowed in the text panel.
     */
    List<String> DEFAULT_TEXT_FIELDS = Lists.newArrayList(
            SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber());

    List<String> DEFAULT_VALUE_FIELDS = Lists.newArrayList(
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(),
            SysDimensionEnum.Metric.getNumber());

    /**
     * ImmutableMap from dimension number to member number; put calls on it throw at runtime.
     */
    Map<String, String> DEFAULT_MEMBER = ImmutableMap.of(
            SysDimensionEnum.InternalCompany.getNumber(), "ICNone",
            SysDimensionEnum.Currency.getNumber(), "CNY",
            SysDimensionEnum.AuditTrail.getNumber(), "ATTotal");
}
