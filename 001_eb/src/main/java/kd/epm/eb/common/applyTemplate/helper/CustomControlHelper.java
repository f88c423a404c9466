package kd.epm.eb.common.applyTemplate.helper;

import java.io.Serializable;

public class CustomControlHelper implements Serializable {

    private static final long serialVersionUID = 1L;


    // TODO-MEMBERS: S method createDynamicFlexPanelAp(String) | S method createDynamicFieldAp(String,String,<null>) | S method createDynamicCheckBoxField(String,String) | S method createDynamicEntryAp(String) | S method createEntryFieldAp(String,String,FieldTypeEnum) | S method createDynamicFieldProp(String,String,FieldTypeEnum) | S method createDynamicBaseDataProp(String,String)
}
