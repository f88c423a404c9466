/*
 * Static helpers for the model-transfer import. They write log lines prefixed
 * "epm_dataModel_import:", classify tables through DataModelTransEnum, and convert a value to the
 * Java type that matches its database column type. They also map text onto the canonical system
 * dimension numbers and build unsaved error-log records. getFieldByInfo also reports each column's
 * data type through DataModelLogUtil before converting.
 */
package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 *
 * 描述：模型迁移导入工具类
 *
 */
public class DataModelUtil {

	/**
	 * 输出执行时间
	 * @param beginTime
	 * @param info
	 * @param log
	 */
	public static void doLogTimeEnd(final long beginTime, final String info, final Log log) {
		// Elapsed time is measured with nanoTime and converted to milliseconds; a start taken
		// 2,500,000 ns earlier logs 2.
		final String logInfo = StringUtils.join(new Serializable[]{"epm_dataModel_import:", info, ":", TimeUnit.NANOSECONDS.toMillis(System
				.nanoTime() - beginTime), " || ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
		log.info(logInfo);
	}

	/**
	 * 输出日志
	 * @param info
	 * @param log
	 */
	public static void doLog(final String info, final Log log) {
		// The user name is joined straight after info with no separator, and RequestContext.get()
		// must return a context.
		log.info(StringUtils.join(new String[]{"epm_dataModel_import:", info, RequestContext.get().getUserName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())}));
	}

	/**
	 * 判断表名是否为一级表
	 * @param table
	 * @return
	 */
	public static Boolean isMainTable(final String table) {
		// includeTableName is checked first, so getEnumByTableName runs only for known tables; the
		// result is true only when the flag equals 1.
		return DataModelTransEnum.includeTableName(table) && DataModelTransEnum.getEnumByTableName(table).getIsMainTable() == 1;
	}

	/**
	 * 字符串都转大写处理
	 * @param fieldValue
	 * @return
	 */
	public static String getUpperOrLowerFieldValue(String fieldValue){
		// isCaseUpperOrLower returns false, so every value is upper-cased here; a null value
		// throws a NullPointerException.
		if ( ! isCaseUpperOrLower() ){
			return fieldValue.toUpperCase();
		}
		else {
			return fieldValue;
		}
	}

	/**
	 * 是否大小写敏感
	 * @return
	 */
	private static boolean isCaseUpperOrLower() {
		return false;
	}

	public static Object getFieldByInfo(DataModelInnerParam innerParam, final DataModelCurrentLine currentLine, final FieldInfo fieldInfo, final Object field) {
		// The data type is lower-cased with the default locale before the prefix tests below.
		final String dataType = fieldInfo.getDataType().toLowerCase(Locale.getDefault());

		// Adds a column-type entry to the import result when isSpecSqlBatch is on.
		DataModelLogUtil.doSizeLog(innerParam,currentLine,fieldInfo);

		if (dataType != null) {
			// "int8" and "int16" are tested before the general "int" prefix, so "int8" gives a
			// Long, while "int4" and "integer" give an Integer.
			if (dataType.startsWith("bigint") || dataType.startsWith("int8") || dataType.startsWith("int16")) {
				return Convert.toLong(field);
			} else if (dataType.startsWith("char") || dataType.startsWith("varchar") || dataType.startsWith("bpchar")) {
				return Convert.toStr(field);
			} else if (dataType.startsWith("int") || dataType.startsWith("tinyint")) {
				return Convert.toInt(field);
			} else if (dataType.startsWith("smallint")) {
				return Convert.toInt(field);
			} else if (dataType.startsWith("timestamp")) {
				// Timestamps are returned unchanged.
				return field;
			} else if (dataType.startsWith("numeric")) {
				return Convert.toBigDecimal(field);
			} else if (dataType.startsWith("text")) {
				return Convert.toStr(field);
			}
		}
		// Any type not matched above, such as "bytea", returns the value unconverted.
		return field;
	}

	/**
	 * Matches without regard to case and returns the canonical number, so "entity" gives
	 * SysDimensionEnum.Entity's number. Returns null when nothing matches; a null text throws.
	 */
	public static String getDimNumber(String text) {
		//默认维度编码和系统字段对应 一样
		if (text.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber()))
			return SysDimensionEnum.Entity.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Account.getNumber()))
			return SysDimensionEnum.Account.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber()))
			return SysDimensionEnum.AuditTrail.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber()))
			return SysDimensionEnum.ChangeType.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber()))
			return SysDimensionEnum.InternalCompany.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Scenario.getNumber()))
			return SysDimensionEnum.Scenario.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Process.getNumber()))
			return SysDimensionEnum.Process.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber()))
			return SysDimensionEnum.DataType.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Version.getNumber()))
			return SysDimensionEnum.Version.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Currency.getNumber()))
			return SysDimensionEnum.Currency.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.Metric.getNumber()))
			return SysDimensionEnum.Metric.getNumber();
		if (text.equalsIgnoreCase(SysDimensionEnum.BudgetPeriod.getNumber()))
			return SysDimensionEnum.BudgetPeriod.getNumber();

		return null;
	}


	public static DynamicObject createErrLog(final DataModelImportParam importParam, final String metename, final String basedata, final String ExceptionString) {

		// A null target model id is stored as 0.
		long modelid=importParam.getToModelID() == null ? 0 : importParam.getToModelID();
		// Only builds the "eb_tansmodelerrlogs" record; it is not saved here.
		final DynamicObject log = BusinessDataServiceHelper
				.newDynamicObject("eb_tansmodelerrlogs");
		log.set("tomodel", modelid);
		log.set("toModelNumber", importParam.getToModelNumber());
		log.set("info", getInfo(importParam));
		log.set("metename", metename);
		log.set("basedata", basedata);
		log.set("errinfo", ExceptionString);
		log.set("createtime", new Date());
		log.set("creator", UserUtils.getUserId());

		return log;
	}

	private static String getInfo(DataModelImportParam importParam) {
		boolean isMainSub=importParam.getMainSubImportParam().isMainSubModel();
		boolean isSync=importParam.getMainSubImportParam().getSubSync();

		// For import type T with main-sub and sync both set, the result is "T!mainSub!!sync!";
		// each flag that is off adds nothing.
		return StringUtils.join(new String[]{importParam.getImportType(), isMainSub ? "!mainSub!" : "", isSync ? "!sync!" : ""});
	}

}
