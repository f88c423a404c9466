/*
 * Fastjson parser configuration that gives every class assignable to IExpress a new
 * JavaBeanDeserializer built for that class and type, skipping the base lookup; all other classes
 * use the default lookup.
 */
package kd.epm.eb.business.expr.parse;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import kd.epm.eb.business.expr.face.IExpress;

public class ExprParserConfig extends ParserConfig {

	/**
	 * 自定义反序列化
	 */
	@Override
	public ObjectDeserializer getDeserializer(Class<?> clazz, Type type) {
		if (IExpress.class.isAssignableFrom(clazz)) {
			return new JavaBeanDeserializer(this, clazz, type);
		}

		return super.getDeserializer(clazz, type);
	}

}
