/*
 * Shows a small edit form whose single text field, keyed message, is created at runtime from a
 * DynamicEditPojo found in the form's show parameters. The platform hooks each add one piece.
 * getEntityType registers a matching text property on a cloned entity type, and
 * loadCustomControlMetas sends the client the field's layout. beforeBindData and onGetControl make
 * the server side aware of the control, and afterCreateNewData fills in the title and text. On OK,
 * the cached pojo, carrying the edited text, is returned to the parent form as JSON and the form
 * closes.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DynamicEditPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynamicEditPlugin.class);

    /**
     * Keys of the form and its controls; message also names the runtime field and its property.
     */
    public static final String eb_dynamic_edit="eb_dynamic_edit";
    public static final String image_flex="image_flex";
    public static final String title_flex="title_flex";
    public static final String title="title";
    public static final String message_flex="message_flex";
    public static final String message="message";
    public static final String btncancel="btncancel";
    public static final String btnok="btnok";

    @Override
    public void initialize() {
        addClickListeners( "btnok");
    }



    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        Object contentString = e.getFormShowParameter().getCustomParam(DynamicEditPojo.class.getName());

        e.getFormShowParameter().setCustomParam(DynamicEditPojo.class.getName(), contentString);
    }



    @Override
    public void beforeBindData(EventObject e) {
        DynamicEditPojo dynamicEditPojo = KdUtils.getParameterPojo( getView().getFormShowParameter(),DynamicEditPojo.class);
        // Adds the runtime field to the message_flex container and indexes it, so the view can
        // look the new control up by key.
        Container container = (Container)getView().getControl(message_flex);
        container.getItems().addAll(getFlexPanelAp(dynamicEditPojo).buildRuntimeControl().getItems());
        getView().createControlIndex(container.getItems());
    }

    @Override
    public void setView(IFormView formView) {
        // Each runtime control built here is given the incoming view before super.setView stores
        // it.
        DynamicEditPojo dynamicEditPojo = KdUtils.getParameterPojo( formView.getFormShowParameter(),DynamicEditPojo.class);
        List<Control> controlList = getFlexPanelAp(dynamicEditPojo).buildRuntimeControl().getItems();
        for(Control control:controlList){
            control.setView(formView);
        }
        super.setView(formView);

    }



    @Override
    public void onGetControl(OnGetControlArgs e) {
        // When the platform asks for the message key, it gets a TextEdit bound to this model and
        // view, since that field is added at runtime.
        if(message.equals(e.getKey())){
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(e.getKey());
            textEdit.setModel(getModel());
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    @Override
    public void afterCreateNewData( EventObject e) {
        DynamicEditPojo dynamicEditPojo = KdUtils.getParameterPojo( getView().getFormShowParameter(),DynamicEditPojo.class);
        // The pojo is cached in the page cache because the OK handler reads it from there instead
        // of from the show parameters.
        CacheUtils.put(getPageCache(), dynamicEditPojo);
        // A blank title or message leaves that field at its default.
        if (StringUtils.isNotBlank(dynamicEditPojo.getTitleString())) {
            getModel().setValue(title, dynamicEditPojo.getTitleString());
        }
        if (StringUtils.isNotBlank(dynamicEditPojo.getMessageString())) {
            getModel().setValue(message, dynamicEditPojo.getMessageString());
        }
    }


    @Override
    public void click(EventObject evt) {
        final Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case btnok:
                LambdaUtils.run( () -> {
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    // Only the message text is replaced on the cached pojo; every other property
                    // goes back to the parent as it was received.
                    DynamicEditPojo dynamicEditPojo = CacheUtils.get(getPageCache(),DynamicEditPojo.class);
                    dynamicEditPojo.setMessageString(ObjUtils.getString(getModel().getValue("message")));
                    returnDataToParentPojo.setParamString(JsonUtils.getJsonString(dynamicEditPojo));
                    getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));
                    getView().close();
                });
                break;

        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        DynamicEditPojo dynamicEditPojo = KdUtils.getParameterPojo( formShowParameter,DynamicEditPojo.class);
        // Client metadata for message_flex: its id plus the items of the built panel, so the
        // browser renders the same field the server registers.
        Map<String,Object> mapEntry = new HashMap<>(2);
        mapEntry.put("id",message_flex);
        mapEntry.put("items",getFlexPanelAp(dynamicEditPojo).createControl().get("items"));
        e.getItems().add(mapEntry);
    }


    /**
     * Builds a panel holding one field whose id and key, and those of its text field, are message.
     * This matches the property name registered in getEntityType so the model can bind them. The
     * field spans the full width and fires update events. It takes the pojo's maximum length only
     * when one is given; with null, the text field's default applies.
     */
    public static FlexPanelAp getFlexPanelAp(DynamicEditPojo dynamicEditPojo){
        FlexPanelAp flexPanleAp = new FlexPanelAp();
        flexPanleAp.setKey(message_flex);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(message);
        fieldAp.setKey(message);
        fieldAp.setName(new LocaleString(ResManager
                .loadKDString("请输入值", "DynamicEditPlugin_2",
                        "epm-eb-formplugin")));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        TextField textField = new TextField();
        textField.setId(message);
        textField.setKey(message);
        if(dynamicEditPojo.getMaxLenthInteger()!=null){
            textField.setMaxLength(dynamicEditPojo.getMaxLenthInteger());
        }
        fieldAp.setField(textField);
        flexPanleAp.getItems().add(fieldAp);
        return flexPanleAp;
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        // The original entity type is cloned rather than changed, and the clone is handed to the
        // platform; a clone failure is rethrown as a KDException.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        DynamicEditPojo dynamicEditPojo = KdUtils.getParameterPojo( getView().getFormShowParameter(),DynamicEditPojo.class);
        TextProp textProp = new TextProp();
        textProp.setName(message);
        textProp.setDisplayName(new LocaleString(ResManager
                .loadKDString("请输入值", "DynamicEditPlugin_2",
                        "epm-eb-formplugin")));
        // The property is not stored in a database. Its max length follows the same pojo value as
        // the field, so both limits agree.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        if(dynamicEditPojo.getMaxLenthInteger()!=null){
            textProp.setMaxLenth(dynamicEditPojo.getMaxLenthInteger());
        }
        newMainType.registerSimpleProperty(textProp);
        e.setNewEntityType(newMainType);
    }
}
