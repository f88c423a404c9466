/*
 * Column for a field whose base-data type is chosen per row by a separate type field. On import it
 * reads that type field from the same row object, looks up the matching data type among the type
 * property's item types, and stores a new object of that type holding only the number. On export
 * it shows a number–name pair, using the keys of the stored object's own type rather than those
 * set at configuration.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.StringUtils;

public class ItemClassCol extends BaseDataCol{

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        String itemClassTypeName = getItemClassTypeName();
        // The type column must already be written into dyObj, so it has to be set before this
        // column; an empty type value fails the row.
        String refBaseDataKey = dyObj.getString(itemClassTypeName);
        if (StringUtils.isEmpty(refBaseDataKey)){
            throw new KDBizException(ResManager.loadKDString("关联的基础资料类型为空","ItemClassCol_1","epm-eb-business"));
        }
        ItemClassTypeProp classTypeProp = (ItemClassTypeProp) dyObj.getDynamicObjectType().getProperty(itemClassTypeName);
        // The type value is used as the key into the item type map, so it must be one of the keys
        // the type property defines.
        DynamicObjectType itemType = classTypeProp.getItemTypes().get(refBaseDataKey);
        DynamicObject baseDataObj = new DynamicObject(itemType);
        // The number key comes from the new object's own type, which getNumProp casts to
        // BasedataEntityType.
        baseDataObj.set(getNumProp(baseDataObj), val);
        dyObj.set(getRealKey(), baseDataObj);
    }


    @Override
    protected Object getVal2Show(Object val) {
        DynamicObject obj = (DynamicObject) val;
        String numProp = getNumProp(obj);
        String nameProp = getNameProp(obj);
        String num = obj.getString(numProp);
        String name = obj.getString(nameProp);
        Pair<String, String> value = new Pair<>(num, name);
        return value;
    }

    @Override
    public String getNameProp() {
        return super.getNameProp();
    }

    /**
     * Returns the name of the companion type property from the ItemClassProp, or null when no
     * property is configured.
     */
    public String getItemClassTypeName(){
        String typeName = null;
        ItemClassProp prop = (ItemClassProp) getProp();
        if (prop != null){
            typeName = prop.getTypePropName();
        }
        return typeName;
    }

    @Override
    public boolean isCombineQ() {
        return super.isCombineQ();
    }

    public String getNameProp(DynamicObject obj) {
        BasedataEntityType basedataEntityType = (BasedataEntityType) obj.getDynamicObjectType();
        return basedataEntityType.getNameProperty();
    }
    public String getNumProp(DynamicObject obj) {
        BasedataEntityType basedataEntityType = (BasedataEntityType) obj.getDynamicObjectType();
        return basedataEntityType.getNumberProperty();
    }
}
