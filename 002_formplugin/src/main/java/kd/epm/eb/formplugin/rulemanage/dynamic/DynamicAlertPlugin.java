/*
 * Drives a pop-up alert whose content arrives as a DynamicAlertPojo, serialized to JSON in the
 * form's custom parameters and keyed by that class's name. On creation, the pojo's operation type
 * picks the layout: a full-message read-more view, a single acknowledge button, or OK and cancel
 * buttons. The read-more link opens a second alert from the same pojo. OK hands the pojo's return
 * parameter back to the parent form before closing.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 消息提示控制器
 *
 */
public class DynamicAlertPlugin extends AbstractListPlugin{

    private static final Log log = LogFactory.getLog(DynamicAlertPlugin.class);

    /**
     * Control and field keys of the alert form; they must match the form's layout.
     */
    public static final String eb_dynamic_alert="eb_dynamic_alert";
    public static final String image_flex="image_flex";
    public static final String title_flex="title_flex";
    public static final String title="title";
    public static final String description_flex="description_flex";
    public static final String description="description";
    public static final String message_flex="message_flex";
    public static final String message="message";
    public static final String read_more_flex="read_more_flex";

    @Override
    public void initialize() {
        addClickListeners("read_more","know","btncancel","btnok");
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom parameter is expected to be a JSON string; it is cast before parsing.
        Object contentString = getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());

        DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String) contentString, DynamicAlertPojo.class);

        // In read-more mode only the message area stays visible, with the complete text and no
        // truncation.
        if ( "read_more".equals(dynamicAlertPojo.getOperationTypeString()) ) {
            getView().setVisible(false, image_flex,title_flex,description_flex);
            getView().setVisible(false, read_more_flex);
            getView().setVisible(false, "btncancel","btnok");

            getModel().setValue(message,dynamicAlertPojo.getMessageString());
            return;
        }

        // "know" keeps only the acknowledge button; any other operation type keeps OK and cancel
        // instead.
        if ( "know".equals(dynamicAlertPojo.getOperationTypeString()) ) {
            getView().setVisible(false, "btncancel","btnok");
        } else {
            getView().setVisible(false, "know");
        }

        getModel().setValue(title,dynamicAlertPojo.getTitleString());
        getModel().setValue(description,dynamicAlertPojo.getDescriptionString());

        // A blank message hides both the message area and the read-more link.
        if(StringUtils.isBlank(dynamicAlertPojo.getMessageString())){
            getView().setVisible(false, message_flex,read_more_flex);
            return;
        }
        // Messages up to 100 characters are shown whole and need no read-more link. Longer ones
        // show their first 100 characters plus an ellipsis, so a 150-character text appears as 103
        // characters with the link left visible.
        if(dynamicAlertPojo.getMessageString().length() <=100){
            getModel().setValue(message,dynamicAlertPojo.getMessageString());
            getView().setVisible(false, read_more_flex);
        }else{
            getModel().setValue(message,dynamicAlertPojo.getMessageString().substring(0,100)+"...");
        }

    }


    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "read_more":
                LambdaUtils.run( () -> {
                    // Reopens the same pojo as a 960 by 580 pixel read-more alert, which
                    // afterCreateNewData then lays out with only the full message.
                    String contentString = getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                    DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue(contentString, DynamicAlertPojo.class);
                    dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("查看更多", "DynamicAlertPlugin_1", "epm-eb-formplugin", new Object[0]));
                    dynamicAlertPojo.setOperationTypeString("read_more");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setWidthString("960px");
                    stylePojo.setHeightString("580px");
                    dynamicAlertPojo.setStylePojo(stylePojo);
                    DynamicAlertUtils.openDynamicAlert(getView(), dynamicAlertPojo);
                });
                break;
            case "btnok":
                LambdaUtils.run( () -> {
                    // The parent receives JSON holding the button key "btnok" and the pojo's
                    // return-back parameter, and then the alert closes.
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    Object contentString = getView().getFormShowParameter().getCustomParam(DynamicAlertPojo.class.getName());
                    DynamicAlertPojo dynamicAlertPojo = JsonUtils.readValue((String)contentString, DynamicAlertPojo.class);
                    returnDataToParentPojo.setParamString(dynamicAlertPojo.getReturnBackParamString());
                    getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                    getView().close();
                });
                break;

        }

    }



}
