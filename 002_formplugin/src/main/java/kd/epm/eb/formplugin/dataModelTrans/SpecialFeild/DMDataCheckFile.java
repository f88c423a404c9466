/*
 * Checks rows read from a data-model JSON file during import and records why a row cannot be
 * imported. checkJsonDataIsValid validates view-member references and reports each failure through
 * logValiadData, which builds its message from getMainTableNumber and getRepairInfo. For main
 * tables in SKIPTABLE, those calls can mark the row skipped and collect its main-table ID in the
 * inner param's error-ID set, but only when the import's skip-error-data option is on.
 * doDelErrMainTableDatas later maps the collected IDs to target IDs and deletes them in one batch,
 * so it belongs after that main table's rows are checked.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubCheck;
import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubSpecial;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelUtil;

/**
 * <pre>
 *	@className	DMDataCheckFile
 *	@description	数据检查
 * </pre>
 */
public class DMDataCheckFile {

	private static final Log log = LogFactory.getLog(DMDataCheckFile.class);

	/**
	 * Main tables whose unresolved references lead to skipping the row and recording its
	 * main-table ID, instead of only flagging error data; both actions also need the
	 * skip-error-data option.
	 */
	private static final Set<String> SKIPTABLE = Sets.newHashSet(
			"t_eb_template", "t_eb_bizruleset", "t_eb_broadcase",
			"t_eb_examine", "t_eb_offsetrule",
			"t_eb_currencyconvertschem",
			"t_eb_dimensionrelation",
			"t_eb_customproperty",
			"t_eb_diffanalyzescheme",
			"t_eb_structofaccount"
			
			);

	/**
	 * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
	 * lazily and without explicit locking.
	 */
	private static class InnerClass {
		private static DMDataCheckFile instance = new DMDataCheckFile();
	}

	public static DMDataCheckFile getInstance(){
		return InnerClass.instance;
	}

	private DMDataCheckFile(){}


	/**
	 * 当前行在json文件中重复或者是垃圾数据，跳过并提示
	 * @param innerParam
	 * @param globlaParams
	 */
	public void logValiadData(DataModelInnerParam innerParam,
			DataModelGlobalParam globlaParams) {

		//当前行直接跳过不处理
		innerParam.getCurrentLine().setSkip(true);


		// Only main-table rows produce a tip; rows of sub-tables are just skipped silently.
		if(!DataModelUtil.isMainTable(innerParam.getCurrentLine().getTableName())){
			return;
		}

		String fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNUMBER");
		// getString yields null when the key is absent, so a row without FNUMBER is identified by
		// its FNAME instead.
		if(fnumber==null){
			fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNAME");
		}

		// Prefixes the table's display name from getChineseName, so the tip reads like "<name>
		// 【<number>】".
		fnumber = StringUtils.join(new String[]{
				getChineseName(innerParam),
				StringUtils.isEmpty(fnumber)?"":" 【",
				fnumber+"】"});

		String errorInfo =
				String.format(ResManager
						.loadKDString(
								"%1$s,在json文件中重复或者是垃圾数据，自动跳过。",
								"DMSpecialFeildImport_1",
								"epm-eb-formplugin"), fnumber);
		// Goes to the must-show tips list, not the ordinary tips used by the other logValiadData
		// overload.
		innerParam.getResult().getTipInfosMust().add(errorInfo);
	}

	/**
	 * 字段的值在关联表中找不到对应的数据时，记录提示信息并返回原值
	 */
	public Long logValiadData(Long value,
			String partTableName,
			String curTableName,
			String fieldName,
			DataModelInnerParam innerParam,
			DataModelGlobalParam globlaParams,
			boolean isRubish
		) {

		// 如果主表ID，同步不需要更新
		if(DMMainSubCheck.getInstance().isSyncNotNeedUpdate(value.toString(), innerParam)){
			// The value is returned unchanged on both paths; this method only reports and never
			// rewrites the reference. The early return just suppresses the tip and sync log.
			return IDUtils.toLong(value);
		}

		// The duplicate-or-junk sentence fills the %6$s slot only when the caller passes isRubish;
		// otherwise that slot stays empty.
		String rubish = "";
		if(isRubish){
			rubish = ResManager.loadKDString("在垃圾数据或重复数据中。", "DMSpecialFeildImport_1",
					"epm-eb-formplugin");
		}

		// Both helpers have side effects: getRepairInfo sets the error flag or skips the row, and
		// getMainTableNumber may add IDs to the error-ID set.
		String repairInfo = getRepairInfo(innerParam);
		String number = getMainTableNumber(innerParam,globlaParams);


		String errorInfo =
				String.format(ResManager
						.loadKDString(
								"%1$s 表 %2$s 的字段 %3$s 中的值 %4$s ,不在表  %5$s 中.%6$s %7$s",
								"DMSpecialFeildImport_1",
								"epm-eb-formplugin"),
								number,
								curTableName, fieldName, value,partTableName,
								rubish,
								repairInfo);
		// Added to the ordinary tips and then also written to the sync log for the current table.
		innerParam.getResult().getTipInfos().add(errorInfo);

		// 记录同步日志信息
		DMMainSubSpecial.getInstance().setSyncLogInfo(errorInfo,innerParam,curTableName);

		return IDUtils.toLong(value);
	}




	// 获取修理的信息
	private String getRepairInfo(DataModelInnerParam innerParam) {

		// Chooses the repair advice by main table. For example, with skip-error-data on, a
		// t_eb_template row is skipped and the advice offers skipping it this time. With the
		// option off, the import is flagged as having error data.
		String mainTableName = innerParam.getCurrentLine().getMainTableName();
		if (SKIPTABLE.contains(mainTableName)) {
			setSkip(innerParam);
			String tipInfoHead = "";
			if(innerParam.getImportParam().isSkipErrData()) {
				tipInfoHead = ResManager.loadResFormat("本次跳过该 %1,或者",
                        "DMSpecialFeildImport_1", "epm-eb-formplugin",
						getChineseName(innerParam));
			}else {
				innerParam.getResult().setHasErrorData(true);
			}
			return ResManager.loadResFormat("【修复建议】：%1在源体系重新选择相应维度后保存。",
                    "DMSpecialFeildImport_1", "epm-eb-formplugin",tipInfoHead);
		} else if ("t_eb_viewmember".equalsIgnoreCase(mainTableName)) {
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加",
                    "DMSpecialFeildImport_1", "epm-eb-formplugin");
		}else if (innerParam.getCurrentLine().getTableName().equalsIgnoreCase("t_eb_membersaveselect")) {
			innerParam.getResult().setHasErrorData(true);
			return ResManager.loadKDString("【修复建议】：在源体系删除该视图下所有明细成员后重新添加",
                    "DMSpecialFeildImport_1", "epm-eb-formplugin");
		}

		// Any other table flags error data and reports that it cannot be repaired in place.
		innerParam.getResult().setHasErrorData(true);
		return ResManager.loadKDString("修复不了,需要新建体系", "DMSpecialFeildImport_1",
				"epm-eb-formplugin");
	}

	/**
	 * 获取主表编码：中文名称 + number
	 * 本表在跳过的列表中，记录错误ID
	 */
	public String getMainTableNumber(DataModelInnerParam innerParam,
			DataModelGlobalParam globlaParams) {

		// Stays empty for sub-table rows whose main table is not in SKIPTABLE, so their label is
		// just the table's display name.
		String fnumber = "";

		//如果是主表，则直接从json中获取即可
		if (DataModelUtil.isMainTable(innerParam.getCurrentLine().getTableName())) {
			fnumber = innerParam.getCurrentLine().getLineJsonObj().getString("FNUMBER");

			// 本表在跳过的列表中，记录错误ID
			if (SKIPTABLE.contains(
					innerParam.getCurrentLine().getMainTableName())) {
				// A main-table row records its own FID as a bad ID, which later sub-table rows and
				// doDelErrMainTableDatas rely on.
				addTableErrIds(innerParam,
						innerParam.getCurrentLine().getLineJsonObj().getLong("FID"));
			}

			//如果是主表的子表，则需要从其它地方查询
		} else {
			if (SKIPTABLE.contains(
					innerParam.getCurrentLine().getMainTableName())) {

				// A sub-table row finds its parent main-table ID through a column chosen by table
				// name. If that parent is already recorded as bad, the row is skipped too.
				String fidField = DataModelTransEnum.getFIDName(innerParam.getCurrentLine().getTableName());
				Long fid = innerParam.getCurrentLine().getLineJsonObj().getLong(fidField);
				if (innerParam.getCurMainTableErrIds().contains(fid)) {
					setSkip(innerParam);
				}

				// Each case records the parent ID. Template and default tables read the number
				// from the first special map keyed by the ID string; bizruleset and broadcase read
				// it from the second map through getNumberFromSpecMap.
				switch (innerParam.getCurrentLine().getMainTableName()) {
				case "t_eb_template":
					addTableErrIds(innerParam, fid);
					fnumber = (globlaParams
							.getSpecialMapFromJson().get(0))
							.get(fid.toString()).toString();
					break;
				case "t_eb_bizruleset":
					addTableErrIds(innerParam, fid);
					fnumber = getNumberFromSpecMap(fidField, innerParam,
							globlaParams);
					break;
				case "t_eb_broadcase":
					addTableErrIds(innerParam, fid);
					fnumber = getNumberFromSpecMap(fidField, innerParam,
							globlaParams);
					break;

				default:
					// 其它的表从特殊Map中获取编码
					addTableErrIds(innerParam, fid);
					// If the special map list is null, the number is left empty instead of looked
					// up.
					fnumber = globlaParams
							.getSpecialMapFromJson() == null ? ""
									: (globlaParams
											.getSpecialMapFromJson().get(0))
											.get(fid.toString()).toString();
					break;
				}
			}
		}

		// Example: number "ABC" gives "<name> 【ABC】", while an empty number gives just "<name>".
		fnumber = StringUtils.isEmpty(fnumber) ? "" : " 【" + fnumber + "】";
		return getChineseName(innerParam) + fnumber;
	}


	/**
	 * <pre>
	 * 	 get Table Chinese Name
	 * </pre>
	 *
	 * @param innerParam
	 */
	private String getChineseName(DataModelInnerParam innerParam) {
		String mainTableName = innerParam.getCurrentLine().getMainTableName();

		// 特殊处理：名称变更记录使用 t_eb_structofent 的名称
		if ("t_eb_entitynamerecord".equals(mainTableName)) {
			mainTableName = "t_eb_structofent";
		}

		// Looks the display name up by main table name, falling back to the row's form ID when the
		// table has no enum entry.
		DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(mainTableName);
		if (enumByTableName == null) {
			enumByTableName = DataModelTransEnum.getEnumByFormID(innerParam.getCurrentLine().getFormID());
		}
		return enumByTableName.getChineseName();
	}

	/**
	 * <pre>
	 *	 get number from special Map
	 * </pre>
	 */
	private String getNumberFromSpecMap(String fieldName, DataModelInnerParam innerParam,DataModelGlobalParam globlaParams) {
		// The second map exists only when the list has more than one element. Missing lists or
		// missing keys both give "".
		if (globlaParams.getSpecialMapFromJson().size() > 1) {
			if ((globlaParams
					.getSpecialMapFromJson().get(1))
					.get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName)) != null) {
				return (globlaParams
						.getSpecialMapFromJson().get(1))
						.get(innerParam.getCurrentLine().getLineJsonObj().getString(fieldName)).toString();
			}
		}
		return "";
	}

	/**
	 * 删除主表的错误数据
	 * @param innerParam
	 */
	public void doDelErrMainTableDatas(DataModelInnerParam innerParam,
			DataModelGlobalParam globlaParams) {

		// Nothing was collected, so no delete is issued or logged.
		if (innerParam.getCurMainTableErrIds().size() == 0) {
			return;
		}

		DataModelUtil.doLog("DMDataCheckFile.doDelErrDatas: ", log);

		// 1、对主表的错误数据进行删除
		String sqlDel = "delete from " + innerParam.getCurrentLine().getMainTableName()
				+ " where fid = ? ";

		// The collected IDs come from the JSON file, so they are translated to their target-side
		// IDs before the delete.
		List<Object[]> valueDelLst = getDelIDs(innerParam, globlaParams);

		// The SQL is stored for the import log before it runs, so the log also holds statements
		// for rows that end up deleted.
		logDeleteSql(innerParam, sqlDel, valueDelLst);

		DataModelImportJsonService jsonService = new DataModelImportJsonService(innerParam);
		if (valueDelLst != null && valueDelLst.size() > 0) {
			jsonService.doSaveBatch(sqlDel, valueDelLst);
		}
	}


	/**
	 * 加载删除的sql，支持导入日志
	 */
	private void logDeleteSql(DataModelInnerParam innerParam, String sqlDel, List<Object[]> valueDelLst) {
		// Kept only when isSpecSqlBatch holds for this import. Entries are keyed by SQL text, so a
		// later call on the same main table replaces the earlier parameter list.
		if(DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam())){
			innerParam.getResult().getSqlValues().put(sqlDel, valueDelLst);
		}
	}

	/**
	 * 获取要清除的ID
	 */
	private List<Object[]> getDelIDs(DataModelInnerParam innerParam,
			DataModelGlobalParam globlaParams) {

		Set<Long> errDelIds = innerParam.getCurMainTableErrIds();

		List<Object[]> returns = new ArrayList<>(errDelIds.size());
		Set<Long> temps = new HashSet<>(errDelIds.size());

		// Each source ID is mapped to its target ID; null, zero and already-seen targets are
		// dropped. Example: sources 11 and 12 both mapping to 500 give one row {500}, and a source
		// mapping to 0 gives none.
		for (Long errDelId : errDelIds) {
			Long newId = DataModelImportGetNewValue.getInstance().getTargetValue(errDelId.toString(),
					innerParam.getCurrentLine().getMainTableName(), globlaParams, innerParam);

			if(newId != null && newId.compareTo(0L)!=0 && !temps.contains(newId)){
				returns.add(new Object[]{newId});
			}
			temps.add(newId);
		}

		return returns;
	}

	/**
	 * Only t_eb_viewmember rows are checked; every other table passes. For a view-member row, only
	 * the check matching the current field name applies. A failure flags error data, reports the
	 * value, and returns false.
	 */
	public boolean checkJsonDataIsValid(DataModelInnerParam innerParam,DataModelGlobalParam globlaParams){

		String tableName = innerParam.getCurrentLine().getTableName();

		// 获取还需要导入的json数据
		Set<String> columnNames = innerParam.getCurrentLine().getTableEntity().getColumns();
		JSONObject jsonbj = innerParam.getCurrentLine().getLineJsonObj();

		// 视图
		if ("t_eb_viewmember".equalsIgnoreCase(tableName)) {

			String fieldName = innerParam.getCurrentLine().getFieldName();
			Long jsonModelId = IDUtils.toLong(
					DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMODELID",columnNames));
			// The model in the JSON row must equal the source model ID of this import.
			if (fieldName.equalsIgnoreCase("FMODELID")
					&& jsonModelId.compareTo(innerParam.getImportParam().getFromModelID())!=0) {

				innerParam.getResult().getTipInfos().add(ResManager.loadResFormat(
						"json文件中的表 t_eb_viewmember 的体系  %1,不是源体系%2。",
						"DMSpecialFeildImport_1", "epm-eb-formplugin",
						jsonModelId, innerParam.getImportParam().getFromModelID()));

				innerParam.getResult().setHasErrorData(true);
				return false;
			}

			Long jsonViewId = IDUtils.toLong(
					DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FVIEWID",columnNames));

			// The view must appear among the dimension views read from the JSON file.
			if (fieldName.equalsIgnoreCase("FVIEWID")
					&& !globlaParams.getNumberJsonMap().get("t_eb_dimensionview")
					.containsKey(jsonViewId)) {

				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonViewId,
						"t_eb_dimensionview",
						"t_eb_viewmember", "FViewId",
						innerParam, globlaParams, false);
				return false;
			}

			Long jsonDimensionlId = IDUtils.toLong(
					DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FDIMENSIONID",columnNames));
			if (fieldName.equalsIgnoreCase("FDIMENSIONID")
					&& !globlaParams.getDimenstionMap().containsKey(jsonDimensionlId)) {
				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonDimensionlId,
						"t_eb_dimenstion",
						"t_eb_viewmember", "FDIMENSIONID",
						innerParam, globlaParams, false);
				return false;
			}

			Long jsonMemberId = IDUtils.toLong(
					DataModelCommon.getInstance().getFieldValueFromJson(jsonbj, "FMEMBERID",columnNames));
			// The member table is resolved from the row's dimension. A member is rejected when
			// that table has no member set or the set lacks the ID.
			String memberTable = globlaParams.getDimenstionMap().get(jsonDimensionlId);
			if (fieldName.equalsIgnoreCase("FMEMBERID")
					&& (globlaParams.getMemberJsonMap().get(memberTable) == null
					// 可能存在删除成员，但是沒有及时更新 t_eb_viewmember这张表里面的值
					|| !globlaParams.getMemberJsonMap().get(memberTable)
					.contains(jsonMemberId)
					)

					) {
				innerParam.getResult().setHasErrorData(true);
				logValiadData(jsonMemberId,
						memberTable,
						"t_eb_viewmember", "FMEMBERID",
						innerParam, globlaParams, false);
				return false;
			}

		}
		return true;
	}

	/**
	 * Both helpers below do nothing unless the import is set to skip error data.
	 */
	private void setSkip(DataModelInnerParam innerParam) {
		if(innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurrentLine().setSkip(true);
		}
	}

	private void addTableErrIds(DataModelInnerParam innerParam, Long fid) {
		if(innerParam.getImportParam().isSkipErrData()) {
			innerParam.getCurMainTableErrIds().add(fid);
		}
	}
}
