/*
 * Reads a property from DynamicObject data by a dotted path, walking one segment at a time through
 * nested objects and collections. The single-object getProp and the two collection methods recurse
 * into each other. The object form resolves the first segment and passes the rest of the path to
 * whichever overload fits the value it found. The collection forms run the path on each element
 * and collect the non-null results into a new list.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.utils.StringUtils;

public class ModelPropUtils {
	
	public static Object getProp(DynamicObject model, String prop){
		Object value = null;
		if(model == null || StringUtils.isEmpty(prop)){
			return value;
		}
		
		// The whole path is tried first as a direct key, and only a null result leads to
		// splitting; for "org.number" the head is "org" and the remainder is "number".
		Object propValue = model.get(prop);
		if(propValue != null){
			return propValue;
		}else{
			String[] props = prop.split("\\.");
			if(props != null && props.length > 0){
				Object _value = model.get(props[0]);
				if(props.length == 1){
					value = _value;
				}else{
					int index = prop.indexOf(".");
					if(index >= 0 && prop.length() > index){
						String _prop = prop.substring(index + 1);
						if(_prop != null){
							if(_value instanceof DynamicObject){
								value = getProp((DynamicObject)_value, _prop);
							}else if(_value instanceof DynamicObjectCollection){
								value = getProp((DynamicObjectCollection)_value, _prop);
							}else if(_value instanceof Collection){
								// Elements of a plain Collection that are not DynamicObject give
								// no value and are skipped.
								value = getPropByCollection((Collection)_value, _prop);
							}else{
								value = null;
							}
						}
						
					}
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Returns an empty list, never null, for null or empty input.
	 */
	public static Collection<Object> getProp(DynamicObjectCollection models, String prop){
		Collection<Object> values = new ArrayList<Object>();
		if(models == null || models.isEmpty() || StringUtils.isEmpty(prop)){
			return values;
		}
		
		Object value = null;
		for(DynamicObject model : models){
			value = getProp(model, prop);
			if(value != null){
				values.add(value);
			}
		}
		
		return values;
	}
	
	public static Collection<Object> getPropByCollection(Collection<Object> colls, String prop){
		Collection<Object> values = new ArrayList<Object>();
		if(colls == null || colls.isEmpty() || StringUtils.isEmpty(prop)){
			return values;
		}
		
		Object value = null;
		for(Object obj : colls){
			value = null;
			if(obj instanceof DynamicObject){
				value = getProp((DynamicObject)obj, prop);
			}
			if(value != null){
				values.add(value);
			}
		}
		
		return values;
	}

}
