/*
 * Column for the type selector of such a field. It is validated like a drop-down, and its
 * configuration succeeds only when every item type is a base-data type with an existing number
 * property.
 */
package kd.epm.eb.business.billimpexp.col;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ItemClassTypeProp;

public class ItemClassTypeCol extends ComboCol{

    @Override
    public boolean initConfig(IDataEntityProperty prop) {
        boolean result = super.initConfig(prop);
        if (result) {
            ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
            Map<String, DynamicObjectType> itemTypes = typeProp.getItemTypes();
            // One unusable type rejects the whole column, since ItemClassCol needs a number
            // property for whichever type a row picks. An empty type map passes.
            for (DynamicObjectType objectType:itemTypes.values()) {
                if(objectType instanceof BasedataEntityType) {
                    BasedataEntityType basedataEntityType = (BasedataEntityType)objectType;
                    String numProp = basedataEntityType.getNumberProperty();
                    if(numProp==null||basedataEntityType.getProperty(numProp)==null){
                        result = false;
                        break;
                    }
                }else{
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
