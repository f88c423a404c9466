/*
 * Opens the eb_dynamic_entry_entity form as a child of the given view, passing the pojo as JSON
 * under its class name, which is the key DynamicEntryEntityPlugin reads back. Before the pojo is
 * serialized, the show type is settled and a modal size is chosen, so the opened form sees the
 * values actually used. The caller's close callback gets whatever the form returns to its parent.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class DynamicEntryEntityUtils {
    private static final Log log = LogFactory.getLog(DynamicEntryEntityUtils.class);

    public static final String entryentity = "entryentity";

    public static final String ID = "ID";
    public static final String value = "value";
    public static final String number = "number";
    public static final String name = "name";


    public static void openDynamicEntryEntity(IFormView currentFormView,
                                              DynamicEntryEntityPojo dynamicEntryEntityPojo,
                                              CloseCallBack closeCallBack) {
        //构建参数
        if (currentFormView == null
                || dynamicEntryEntityPojo == null) {
            // A null view or pojo opens nothing and reports nothing to the caller.
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(DynamicEntryEntityPlugin.eb_dynamic_entry_entity);
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        String showTypeEnumString = dynamicEntryEntityPojo.getShowTypeEnumString();
        // EnumUtils.getEnum returns null for a null or unknown name, so an unknown value such as
        // "popup" falls back to Modal. The fallback is written into the pojo before serialization.
        ShowType showType = EnumUtils.getEnum(ShowType.class, showTypeEnumString);
        if (showType == null) {
            showType = ShowType.Modal;
            dynamicEntryEntityPojo.setShowTypeEnumString(showType.name());
        }
        formShowParameter.getOpenStyle().setShowType(showType);
        // Width and height are set only for modal display; other show types keep their default
        // size.
        if (ShowType.Modal.equals(showType)) {
            StylePojo stylePojo = dynamicEntryEntityPojo.getStylePojo();
            StyleCss styleCss = new StyleCss();
            // A missing style pojo or a blank width gives 800px, and the height below falls back
            // to 600px the same way.
            styleCss.setWidth(LambdaUtils.get(() -> {
                if (stylePojo == null
                        || StringUtils.isBlank(stylePojo.getWidthString())) {
                    return "800px";
                }
                return stylePojo.getWidthString();
            }));
            styleCss.setHeight(LambdaUtils.get(() -> {
                if (stylePojo == null
                        || StringUtils.isBlank(stylePojo.getHeightString())) {
                    return "600px";
                }
                return stylePojo.getHeightString();
            }));
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // Serialization happens after the show type is settled, so the JSON always carries a valid
        // enum name.
        formShowParameter.setCustomParam(DynamicEntryEntityPojo.class.getName(), JsonUtils.getJsonString(dynamicEntryEntityPojo));
        //设置标题
        String pageTitleString = dynamicEntryEntityPojo.getPageTitleString();
        // A blank title leaves the form's own caption unchanged.
        if (StringUtils.isNotBlank(pageTitleString)) {
            formShowParameter.setCaption(pageTitleString);
        }

        //打开动态界面
        formShowParameter.setCloseCallBack(closeCallBack);
        currentFormView.showForm(formShowParameter);
    }
}
