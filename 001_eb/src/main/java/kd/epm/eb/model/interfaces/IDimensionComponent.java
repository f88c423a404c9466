/*
 * Copies a dimension object's own field values into a new dynamic entity by reflection. The entity
 * name comes from getDynaEntityname, which each implementing class supplies. The copy walks the
 * class and each of its superclasses, copying fields by name. Name and description are then
 * swapped for localised text unless hasTransName rules it out.
 */
package kd.epm.eb.model.interfaces;

import java.io.Serializable;
import java.lang.reflect.Field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.base.LanguageUtils;

/**
 * 维度操作服务
 */
public interface IDimensionComponent extends Serializable {
	/**
	 * 获取维度对应的实体名称
	 */
	String getDynaEntityname();
	
	/**
	 * 通过反射将维度属性写入新建的实体对象
	 */
    default DynamicObject initToDyna(){
    	// The new object is of the entity the implementing class names; each copied field is set
    	// on it under the same property name.
    	DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());
        Class<?> clazz = this.getClass();  
        Field nameKey = null;
        Field descriptionKey = null;
        try {
	        // The walk starts at the runtime class and climbs one superclass per pass, stopping
	        // before Object, so inherited fields are copied as well.
	        while(clazz != Object.class ) {  
	            Field[] fields = clazz.getDeclaredFields(); //根据class得到里面属性  
	            for (Field fie : fields){
		            if(fie.isSynthetic()){ //跳过编译器生成的属性
		                continue;  
		            }  
		            // Needed so private fields can be read through fie.get(this).
		            ReflectionUtils.makeAccessible(fie); //将可访问修改成true        
		            String fiename = fie.getName();

                    // nameKey and descriptionKey are not copied; they are remembered across passes
                    // and used only as lookup keys for the localised name and description.
                    if (fiename.equals("nameKey")){
                        nameKey = fie;
                    }else if(fiename.equals("descriptionKey")) {
                        descriptionKey = fie;
                    }else if (!(fiename.equals("children") || fiename.equals("serialVersionUID") || fiename.equals("this$0"))){
		                dyna.set(fiename,fie.get(this));
                    }
                }
                // 需要国际化的维度在此加上国际化属性
                if (hasTransName()){
                    if ( nameKey != null){
                        // The plain name already copied serves as the default text, and nameKey is
                        // the key looked up in the epm-eb-cube resource.
                        dyna.set("name", LanguageUtils.getLocaleValue(dyna.getString("name"),(String)nameKey.get(this), "epm-eb-cube"));
                    }
                    if (descriptionKey != null){
                        dyna.set("description", LanguageUtils.getLocaleValue(dyna.getString("description"),(String)descriptionKey.get(this), "epm-eb-cube"));
                    }
                }
		        clazz = clazz.getSuperclass(); //得到父类,然后赋给自己  
	        }
        } catch (Exception e) {
            // Any reflection or property failure is rethrown as KDBizException carrying only the
            // original message.
            throw new KDBizException(e.getMessage());
        }
        return dyna;
    }

    /**
     * 根据维度的类型判断是否需要处理维度国际化属性。系统内置的年和期间维度不需要处理，其他维度都需要处理。
     */
    default boolean hasTransName(){
        // Returns false only for the BudgetPeriod and Period dimension numbers; every other number
        // returns true.
        return !SysDimensionEnum.BudgetPeriod.getNumber().equals(this.getDimensionNumber()) &&
               !SysDimensionEnum.Period.getNumber().equals(this.getDimensionNumber());
    }

    /**
     * 获取维度编码
     */
    default String getDimensionNumber() {
        // Implementing classes override this so that hasTransName can tell which dimension they
        // are.
        return "";
    }

}
