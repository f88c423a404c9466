/*
 * Static helpers for an approval bill's dimension settings. They expand chosen member ranges into
 * cached members, build ApproveTempPojo records from entry rows or defaults, trim dimension lists,
 * load a model's dimensions, parse a JSON map and read the workflow's current node name. No
 * mutable state is shared: each method works only on its arguments and platform services.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ApproveBill.ApproveTempPojo;

public class ApproveCommon {
		public static final String CON_PRE = "dim_";

		public static final String CON_CTL_MODEL = "modelid";

		public static final String CON_FORMID_APPROVEBILL="eb_approvebill";

		//FY7 个维度F7默认值设置
	    public static final List<String> Alldimsion = Lists.newArrayList("dim_entity","dim_datatype");


		public static final String CON_PERIODID="periodid";

		public static final String CON_DATATYPEID="dataTypeId";
		public static final String CON_VERSIONID = "versionid";

		private static final String CON_NUMBER = "number";

		/**
		 * 获取各维度选中的范围下的成员
		 *
		 * @param map        维度和各维度选中的成员范围
		 * @param orgViewId  组织视图
		 * @param lngModelID 组织视图和维度使用方案的模型
		 * @return 各维度下成员id
		 */
		public static List<Long> getListMemberFromScope(List<ApproveTempPojo> map, Long orgViewId, Long lngModelID) {
			// Member ids keep the order of the ranges given; a member covered by two overlapping
			// ranges appears twice.
			List<Member> members = getListMember(map,orgViewId, lngModelID);
			List<Long> ids = new ArrayList<>(members.size());
			for (Member member : members) {
				ids.add(member.getId());
			}
			return ids;
		}

		/**
		 * An org view id of 0 is treated the same as null. The view is passed only for the Entity
		 * dimension (matched case-insensitively), and every other dimension is resolved with a
		 * null view. Null or empty results for a range are skipped, and the model object is
		 * fetched from the cache for each pojo.
		 */
		public static List<Member> getListMember(List<ApproveTempPojo> map, Long orgViewId, Long lngModelID) {
			if (orgViewId != null && orgViewId.compareTo(0L) == 0) {
				orgViewId = null;
			}
			List<Member> memberList = new ArrayList<Member>(16);
			for (ApproveTempPojo approveTempPojo : map) {
				Model model = ModelCacheContext.getOrCreate(lngModelID).getModelobj();
				String dimKey = approveTempPojo.getDimension();
				Long viewId = orgViewId;
				//如果不是组织维度，传组织视图为null
				if ( !dimKey.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber())) {
					viewId = null;
				}
				List<Member> members = ModelCacheServiceHelper.getMember(model, approveTempPojo.getDimension(),viewId, approveTempPojo.getDimNumber(),
						approveTempPojo.getScope());
				if (members != null && !members.isEmpty() && members.size() > 0) {
					memberList.addAll(members);
				}
			}
			return memberList;
		}

		/**
		 * Copies the list into an array of the same size, keeping its order.
		 */
		public static String[] SetAlldimsionValue(List<String> allDimsionCtrl) {
			String[] DimsionListener = new String[allDimsionCtrl.size()];
			for (int i = 0; i < allDimsionCtrl.size(); i++) {
				DimsionListener[i] = allDimsionCtrl.get(i);
			}
			return DimsionListener;
		}

		/**
		 * Matches the eight listed system dimensions case-insensitively and returns the enum's own
		 * spelling, so any casing of the Entity key yields SysDimensionEnum.Entity's number. Any
		 * other text, including custom dimensions, returns null.
		 */
		public static String getDimNumber(String text){
			if(text.equalsIgnoreCase(SysDimensionEnum.Entity.getNumber())){
				return SysDimensionEnum.Entity.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.Account.getNumber())){
				return SysDimensionEnum.Account.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.AuditTrail.getNumber())){
				return SysDimensionEnum.AuditTrail.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.ChangeType.getNumber())){
				return SysDimensionEnum. ChangeType.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.InternalCompany.getNumber())){
				return SysDimensionEnum.InternalCompany.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.Scenario.getNumber())){
				return SysDimensionEnum.Scenario.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.Process.getNumber())){
				return SysDimensionEnum.Process.getNumber();
			}else if(text.equalsIgnoreCase(SysDimensionEnum.DataType.getNumber())){
				return SysDimensionEnum.DataType.getNumber();
			}
			return null;
		}


		//获取值
		public static List<ApproveTempPojo> getSaveDimList(ApproveTempPojo atp, DynamicObjectCollection docs){
			// Builds one pojo per row. Dimension id, name and key are copied from atp, and member
			// id, scope, number, name and parent come from columns mid1, filltypevalue1, mnum1,
			// mname1 and pid1.
			List<ApproveTempPojo> messageList = new ArrayList<>(16);
			for (DynamicObject doc :  docs){
				ApproveTempPojo approveTempPojo = new ApproveTempPojo();
				approveTempPojo.setDimensionId( atp.getDimensionId());
				approveTempPojo.setDimensionName(atp.getDimensionName());
				approveTempPojo.setDimension(atp.getDimension());
				approveTempPojo.setDimid(doc.getString("mid1"));
				approveTempPojo.setScope(doc.getInt("filltypevalue1"));
				approveTempPojo.setDimNumber(doc.getString("mnum1"));
				approveTempPojo.setDimName(doc.getString("mname1"));
				approveTempPojo.setPid(doc.getString("pid1"));
				messageList.add(approveTempPojo);
			}
			return messageList;
		}

		/**
		 * 设置默认的维度成员
		 * @param defaultValue1
		 * @param doc
		 * @param number
		 */
		public static void setValueToDimensionDefault(DynamicObject doc, Map<String, List<ApproveTempPojo>> defaultValue1, String number){
			// Stores a one-element list under "dim_" plus the number, replacing any earlier
			// default for that key. The doc id serves as both dimension id and member id, the
			// scope is ALL_EXCLUDE and the parent is empty. A number that getDimNumber does not
			// know leaves the dimension key null.
			List<ApproveTempPojo> messageList = new ArrayList<>(16);
			ApproveTempPojo approveTempPojo = new ApproveTempPojo();
			approveTempPojo.setDimensionId(doc.getString("id"));
			approveTempPojo.setDimension(getDimNumber(number));
			approveTempPojo.setDimid(doc.getString("id"));
			approveTempPojo.setDimName(doc.getString("name"));
			approveTempPojo.setDimNumber(doc.getString("number"));
			approveTempPojo.setScope(RangeEnum.ALL_EXCLUDE.getIndex());
			approveTempPojo.setPid("");
			messageList.add(approveTempPojo);
			defaultValue1.put(CON_PRE + number,messageList);
		}


		/**
		 * 只保留组织和科目维度，移除其余维度
		 * @param dcs
		 */
		public static void removeNoNeedDimension(DynamicObjectCollection dcs){
			// The comparison is case-sensitive, so only numbers spelled exactly "Entity" or
			// "Account" survive. Rows are removed through the iterator so the collection can be
			// changed while it is walked.
			List<String> dimension = Lists.newArrayList("Entity","Account");
			Iterator<DynamicObject> iterator = dcs.iterator();
			while (iterator.hasNext()) {
				DynamicObject doc = iterator.next();
				if (!dimension.contains(doc.getString("number"))){
					iterator.remove();
				}
			}
		}

		//获取体系下的所有维度
		public static DynamicObjectCollection getIntiDimension(Long modelId){
			// Returns every dimension of the model from epm_dimension, sorted by dseq.
			String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
			QFilter fmodelid = new QFilter("model","=",modelId);
			QFilter[] filters = { fmodelid};
			return 	QueryServiceHelper.query("epm_dimension",
					selectFields, filters, "dseq");
		}

		/**
		 * FY7，默认科目和组织的默认值
		 * @param modelId
		 * @return
		 */
		public static DynamicObjectCollection setDimensionF7DefaultselectValue(String modelId){
			// Dimension numbers are lower-cased before comparing with "entity" and "account", and
			// matching ids go into defaultDimesion. The caller receives the full, unfiltered
			// dimension collection rather than that array.
			List<String> f7SelectDimsion = Lists.newArrayList("entity","account");
			String[] defaultDimesion;
			DynamicObjectCollection docs = getIntiDimension(Long.parseLong(modelId));
			defaultDimesion= new String[f7SelectDimsion.size()];
			int i = 0;
			for (DynamicObject doc : docs){
				if (f7SelectDimsion.contains(doc.getString("number").toLowerCase())){
					defaultDimesion[i] = doc.getString("id");
					i++;
				}
			}
			if (defaultDimesion.length == 0) {
				throw new KDBizException(ResManager.loadKDString("没有相关维度，请确认是否选择体系。", "ApproveCommon_0", "epm-eb-formplugin",
						new Object[0]));
			}
			return docs;
		}

		/**
		 * fy 版本JSON转为Map
		 * @param strJson
		 * @return
		 */
		public static Map<String, String> getFYVerstionMapFromJson(String strJson) {
			// Null or blank input returns null rather than an empty map; anything else is
			// deserialized as a Map.
			if(strJson==null || strJson.trim().length()==0)
			{
				return null;
			}
			return SerializationUtils.fromJsonString(strJson, Map.class);
		}


		/**
		 * 获取当前单据提交审批后的节点名称
		 */
		public static String getCurrentNodeName(String pkId){
			String currentNodeName = "";
			// Returns "" when the workflow reports no status. Otherwise it returns the first
			// non-empty node name for pkId, or the last name checked if all are empty.
			Map<String, List<BizProcessStatus>> map = WorkflowServiceHelper.getBizProcessStatus(new String[] { pkId });
			if (map == null || map.size() == 0)
			{
				return "";
			}

			List<BizProcessStatus> processStatuses = map.get(pkId);

			for (BizProcessStatus processStatus : processStatuses)
			{
				currentNodeName = processStatus.getCurrentNodeName();
				if (!currentNodeName.isEmpty())
				{
					break;
				}
			}

			return currentNodeName;
		}
}
