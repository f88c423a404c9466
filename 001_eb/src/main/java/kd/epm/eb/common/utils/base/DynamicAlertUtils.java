package kd.epm.eb.common.utils.base;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.StylePojo;

/**
 * Opens the dynamic alert dialog (eb_dynamic_alert) with its pojo passed as JSON under the pojo's class name.
 */
public class DynamicAlertUtils {

    /** The form of the alert dialog (its plugin is DynamicAlertPlugin). */
    public static final String FORM_ID = "eb_dynamic_alert";

    private DynamicAlertUtils() {
    }

    public static void openDynamicAlert(IFormView formView, DynamicAlertPojo dynamicAlertPojo) {
        openDynamicAlert(formView, dynamicAlertPojo, null);
    }

    /**
     * Opens the alert as a modal dialog, sized by the pojo's style (460px by 350px when none is given), titled by its
     * page title; the close call back (if any) gets what the dialog returns. A null view or pojo opens nothing.
     */
    public static void openDynamicAlert(IFormView formView, DynamicAlertPojo dynamicAlertPojo, CloseCallBack closeCallBack) {
        if (formView == null || dynamicAlertPojo == null) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StylePojo stylePojo = dynamicAlertPojo.getStylePojo();
        StyleCss styleCss = new StyleCss();
        // The width and height fall back separately: a missing style, or a blank side, gives 460px
        // or 350px for that side alone.
        styleCss.setWidth(stylePojo == null || StringUtils.isBlank(stylePojo.getWidthString()) ? "460px" : stylePojo.getWidthString());
        styleCss.setHeight(stylePojo == null || StringUtils.isBlank(stylePojo.getHeightString()) ? "350px" : stylePojo.getHeightString());
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The pojo travels as JSON under its class name, so whatever reads it must use the same
        // key. Moving or renaming DynamicAlertPojo changes that key.
        formShowParameter.setCustomParam(DynamicAlertPojo.class.getName(), JsonUtils.getJsonString(dynamicAlertPojo));
        // Without a page title, the form keeps its own caption.
        if (StringUtils.isNotBlank(dynamicAlertPojo.getPageTitleString())) {
            formShowParameter.setCaption(dynamicAlertPojo.getPageTitleString());
        }
        if (closeCallBack != null) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        formView.showForm(formShowParameter);
    }
}
