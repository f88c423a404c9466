package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Numbers new objects by the code rule of their entity.
 */
public class CodeRuleServiceUtils {

    private CodeRuleServiceUtils() {
    }

    /** The next number of the entity's code rule for the object. */
    public static String getNumber(String entityNumberString, DynamicObject dynamicObject) {
        return CodeRuleServiceHelper.getNumber(entityNumberString, dynamicObject, null);
    }

    /** One new number per object, in order. */
    public static List<String> getNumberStringList(String entityNumberString, List<DynamicObject> dynamicObjectList) {
        // Each object gets its own call, so each number sits at its object's index. An empty list
        // gives an empty list.
        List<String> numberStringList = new ArrayList<>(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            numberStringList.add(getNumber(entityNumberString, dynamicObject));
        }
        return numberStringList;
    }
}
