package kd.epm.eb.formplugin.examine;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod , TabSelectListener, TreeNodeClickListener, Serializable {
	
	/**
	 * 业务模型维度
	 */
	private List<Dimension> bizAllDims;

	/**
	 * Rewrites a formula so that every member reference written as {"key"} becomes the placeholder
	 * $$pp$$, appending the matching info for each key found in formulaMembInfo to formulaMembs in
	 * order of appearance. Example: IF({"A"}>0,{"B"},0) becomes IF($$pp$$>0,$$pp$$,0).
	 */
	private String dealFormulaStr(String formulaStr, Map<String, ExamineFormulaInfo> formulaMembInfo,
			List<ExamineFormulaInfo> formulaMembs) {
		char[] formulaChar = formulaStr.toCharArray();
		char p1 = '{';
		char p2 = '"';
		char e1 = '"';
		char e2 = '}';
		StringBuilder newStr = new StringBuilder();
		StringBuilder memberKeyChar = new StringBuilder();
		int strLength = formulaStr.length();
		for (int i = 0; i < strLength; i++) {
			if (formulaChar[i] == p1 && i + 1 < strLength && formulaChar[i + 1] == p2) {
				boolean matched = false;
				for (int j = i + 2; j < strLength; j++) {
					if (formulaChar[j] == e1 && j + 1 < strLength && formulaChar[j + 1] == e2) {
						i = j + 1;
						matched = true;
						break;
					} else if (formulaChar[j] == p1 && j + 1 < strLength && formulaChar[j + 1] == p2) {
						// A new {" before the closing "} means the first reference is
						// unterminated. Setting i to j - 1 lets the loop's i++ land on the new {"
						// so it is scanned as its own reference.
						i = j - 1;
						break;
					} else {
						memberKeyChar.append(formulaChar[j]);
					}
				}
				// A key with no entry in formulaMembInfo still becomes $$pp$$ but adds nothing to
				// formulaMembs, so formulaMembs can hold fewer items than there are placeholders.
				if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
					formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
				}
				// An unterminated reference is written back unchanged, so its text then fails the
				// invalid-character check below.
				if (matched) {
					newStr.append("$$pp$$");
				} else {
					newStr.append(p1);
					newStr.append(p2);
					newStr.append(memberKeyChar);
				}
				memberKeyChar.setLength(0);
			} else {
				newStr.append(formulaChar[i]);
			}
		}
		// An empty or whitespace-only formula is rejected before the validity check.
		if (StringUtils.isBlank(newStr.toString())) {
			throw new KDBizException(ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin"));
		}
		// 公式检验
		String finalStr = newStr.toString().replaceAll("\\$\\$pp\\$\\$", "")// 公式成员
				.replaceAll("'([^'])*'", "")// 单引号内字符串
				.replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "")// 运算符、括号、比较符和数字
				.replaceAll("@NOTNULL", "").replaceAll("IF", "").replaceAll("OR", "").replaceAll("AND", "")
				.replaceAll(",", "").trim();
		
		// Reaching this line means the formula contained only allowed tokens. The rewritten string
		// with placeholders is returned, not the stripped one.
		if (!finalStr.equals("")) {
			throw new KDBizException(ResManager.loadResFormat("公式存在无效字符：%1", "EbExamineEditPlugin_4",
					"epm-eb-formplugin", finalStr));
		}
		return newStr.toString();
	}
	
	/**
	 * Reads the range dimension list from the page cache. If nothing is cached, or the cached
	 * value deserializes to null, an empty collection with the fixed columns is returned, so the
	 * result is never null.
	 */
	private DynamicInfoCollection getDimRangeInfo() {
		DynamicInfoCollection dimInfo = null;
		String dimCacheStr = getPageCache().get("dimrange_cache");
		if (dimCacheStr != null) {
			dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(dimCacheStr);
		}
		if (dimInfo == null) {
			dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), new String[] { "id", "number", "lowNumber","name", "members" });
		}
		return dimInfo;
	}
	
	/**
	 * Passing null removes the cache entry, and the next read then starts from an empty
	 * collection.
	 */
	private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
		if (dimInfo != null) {
			this.getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
		} else {
			this.getPageCache().remove("dimrange_cache");
		}
	}

	/**
	 * Click keys are numbered dimtext0 through dimtext(n-1), one per cached range dimension. Three
	 * dimensions give dimtext0, dimtext1 and dimtext2.
	 */
	private void addDimClickListener() {
		DynamicInfoCollection dimInfo = getDimRangeInfo();
		if (dimInfo != null && !dimInfo.isEmpty()) {
			int dimCount = dimInfo.getValues().size();
			String[] dimKeys = new String[dimCount];
			for (int i = 0; i < dimCount; i++) {
				dimKeys[i] = "dimtext" + i;
			}
			addClickListeners(dimKeys);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if(key.equals("searchbefore")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList", "treeviewapFocus", "treeviewapOldNodeCache", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap", "treeviewapCacheKey", "treeviewapList", "treeviewapFocus", "treeviewapOldNodeCache", TreeSearchUtil.SearchBtnStatus.RIGHT));
		}else if(key.equals("searchbefore1")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap1", "treeviewapCacheKey1", "treeviewapList1", "treeviewapFocus1", "treeviewapOldNodeCache1", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext1")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap1", "treeviewapCacheKey1", "treeviewapList1", "treeviewapFocus1", "treeviewapOldNodeCache1", TreeSearchUtil.SearchBtnStatus.RIGHT));
		}else if(key.equals("searchbefore2")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2", "treeviewapList2", "treeviewapFocus2", "treeviewapOldNodeCache2", TreeSearchUtil.SearchBtnStatus.LEFT));
		}else if(key.equals("searchnext2")) {
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap2", "treeviewapCacheKey2", "treeviewapList2", "treeviewapFocus2", "treeviewapOldNodeCache2", TreeSearchUtil.SearchBtnStatus.RIGHT));
		} else if (isCustomItem(key)) {
			// The business model dimensions are loaded once on the first custom item click and
			// then reused for the life of the plugin.
			if(bizAllDims == null) {
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
				bizAllDims = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
			}
			//维度
			String dimKey = getCurrentDimNumber(key);
			Set<Long> selectIds = Sets.newLinkedHashSet();
			// The page cache under the clicked key holds a JSON list of maps with an "id" field.
			// These ids preselect members in the F7 in their original order.
			String _oldValueStr = this.getPageCache().get(key);
			if (kd.bos.util.StringUtils.isNotEmpty(_oldValueStr)) {
				try {
					List<Map<String, Object>> _list = SerializationUtils.fromJsonString(_oldValueStr, List.class);
					if (_list != null && !_list.isEmpty()) {
						for (Map<String, Object> _entry : _list) {
							selectIds.add(IDUtils.toLong(_entry.get("id")));
						}
					}
				} catch (Exception e2) {
					// 缓存值无法解析时不回显已选成员
				}
			}
			
			openSingleViewpointF7(getModelId(), dimKey, selectIds, new CloseCallBack(this, key));
			
		}
	}
	
	
	/**
	 * Opens a single-select member F7 for one dimension with variables shown and no permission
	 * check. It does nothing when the model id or the callback is null.
	 */
	public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, CloseCallBack closeCallBack) {
		if(modelid == null || closeCallBack == null) {
			return;
		}
		Long businessModelId = getBizModelId();
		
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, NewF7Utils.getDimension(modelid, dimKey));
		f7Param.setShowVariable(true);
		f7Param.setHideDecompose(false);
		if (IDUtils.isNotNull(businessModelId)) {
			f7Param.setBusModelId(businessModelId);
		}
		// The root of the Account dimension cannot be selected.
		if ("Account".equals(dimKey)) {
			f7Param.setCanSelectRoot(false);
		}
		f7Param.setSelectIds(oldValues);
		f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
		f7Param.setReturnAllData(true);
		f7Param.setVerifyPermission(false);
		f7Param.setCutTree(false);
		NewF7Utils.openF7(getView(), f7Param, closeCallBack);
	}
	
	/**
	 * The business model id is taken from the page cache first. Otherwise it comes from the show
	 * parameter and is cached as a string. A missing parameter is cached as the text "null", which
	 * Long.parseLong rejects on the next call.
	 */
	private Long getBizModelId() {
		String bizModel = this.getPageCache().get("businessmodel");
		if(bizModel == null || bizModel.isEmpty()) {
			Long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");
			this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
			return bizModelId;
		}else {
			return Long.parseLong(bizModel);
		}
	}
	

	@SuppressWarnings("unchecked")
	private void showMulTiF7(String key,String number,long rootid, ExamineRangePojo examineRangePojo) {
		long modelId = getModelId();
		this.getPageCache().put("KEY_MODEL_ID", modelId + "");
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
		long bizModelId = (Long) getView().getFormShowParameter().getCustomParam("businessmodel");
		DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
		// InternalCompany uses the Entity dimension's view entries, because views are looked up by
		// dimension number.
		String tempNumber = SysDimensionEnum.InternalCompany.getNumber().equalsIgnoreCase(number)? SysDimensionEnum.Entity.getNumber(): number;
		List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> tempNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
		Set<Long> ids = null;
		List<MemberCondition> membersRange;
		if(examineRangePojo == null){
			// For the intercompany dimension the member list is cached under the dimension number
			// rather than under the clicked key.
			String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber()) ? number : key;
			List<Map<String, String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), List.class);
			membersRange = new ArrayList<>(membColl.size());
			for (Map<String, String> map : membColl) {
				MemberCondition memberCondition = new MemberCondition(map.get("number"), map.get("name"), "", map.get("scope"));
				if(TemplateVarCommonUtil.checkIsVar(map.get("number"), number)){
					memberCondition.setVariable(true);
				}
				membersRange.add(memberCondition);
			}
		}else{
			membersRange = examineRangePojo.getExamineRangeMemberConditionList();
			if(membersRange!=null){
				// The selected ids are collected before they are blanked below. Each id must parse
				// as a long.
				ids = membersRange.stream().map(x->Long.valueOf(x.getId())).collect(Collectors.toSet());
			}
		}
		if (CollectionUtils.isNotEmpty(membersRange)) {
			for (MemberCondition memberCondition : membersRange) {
				// The ids are cleared after they are copied, so the condition list passed to the
				// F7 holds no member ids.
				memberCondition.setId("");
			}

		}
		// A view id of 0 means the business model has no view for this dimension, and only the
		// first matching view is used.
		Long viewid = 0L;
		if (views != null && views.size() > 0) {
			viewid = views.get(0);
		}
		this.getPageCache().put("dimNumber", number);
		// Metrics are chosen one leaf at a time, and text, date and enum metrics are excluded from
		// the list.
		if (SysDimensionEnum.Metric.getNumber().equals(number)) {
			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
			f7Param.setBusModelId(bizModel.getLong("id"));
			f7Param.setOnlySelLeaf(true);
			//排除文本、日期、枚举类型
			List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(), MetricDataTypeEnum.ENUM.getIndex());
			f7Param.addCustomFilter(new QFilter("datatype", "not in", notNumber) );
			if (ids != null && !ids.isEmpty()) {
				f7Param.setSelectIds(ids);
			}
			NewF7Utils.openF7(getView(), f7Param, closeCallBack);
		} else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
			RangeF7Param param = new RangeF7Param();
			param.setBizModelId(bizModelId);
			param.setCloseCallBack(closeCallBack);
			param.setqFilters(qFilters);
			param.setSign(number);
			param.setOpenProperty(true);
			param.setQueryDecompose(true);
			param.setNeedPermCheck(true);
			param.setIsNeedVar("isNeedVar");
			param.setCon_list(membersRange);
			FormShowParameter formShowParameter = new FormShowParameter();
			param.setShowParameter(formShowParameter);
			CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
		} else {
			RangeF7Param param = new RangeF7Param();
			param.setEnableView(false);
			param.setCloseCallBack(closeCallBack);
			param.setNeedPermCheck(true);
			param.setBizModelId(bizModelId);
			param.setCon_list(membersRange);
			param.setIsNeedVar("isNeedVar");
			CustomF7utils.openCustomF7Range(getModelId(), number, viewid, getView(), param);
		}
	}

	/**
	 * The view-only result is cached only when true. A false result queries eb_examine again on
	 * every call.
	 */
	private boolean isViewStatus() {
		String status = this.getPageCache().get("isViewStatus");
		if (StringUtils.isEmpty(status)) {
			BaseShowParameter formShow = (BaseShowParameter) this.getView().getFormShowParameter();
			QFilter qf = new QFilter("status", "=", true)
					.and(new QFilter("id", "=", ConvertUtils.toLong(formShow.getPkId())));
			// A record whose status is true opens read-only, with its save, add and edit buttons
			// hidden.
			boolean forbiddenStatus = QueryServiceHelper.exists("eb_examine", qf.toArray());
			if (forbiddenStatus) {
				formShow.setStatus(OperationStatus.VIEW);
				this.getView().setVisible(false, "barsave","baraddnew","formuladimedit", "bardimedit");
				this.getPageCache().put("isViewStatus", "true");
				return true;
			}
		}else if ("true".equals(status)) {
			return true;
		}
		return false;
	}

	@Override
	public void afterLoadData(EventObject e) {
		String gropId = this.getModel().getDataEntity().getString("group.id");
		DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
		// When the multi-group field is empty it is filled from the single group field, so that
		// initDimRange can read the group ids.
		if(mutigroup==null || mutigroup.isEmpty()){
			this.getModel().setValue("mutigroup",new Object[]{gropId});
		}
		this.getPageCache().put("groupId", gropId);
		long modelId = getModelId();
		initTree(modelId,null);
		this.buildDimList();
		this.initDimMemberTree();
		this.initTemplate();
		Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
		this.initDimList(dimension.getId(), modelId);
		this.initDBStrToInfoModel();
		this.initPublicDimensionList();
		FormShowParameter formShow = this.getView().getFormShowParameter();
		formShow.getStatus();
		// Marks the data as unchanged after the setup calls, so that values they set do not count
		// as user edits.
		getModel().setDataChanged(false);
		this.cacheUserdefinedDims();
		this.updateFailoverVal(getModel().getValue("failoverway"));
		initDimRange();
	}

	/**
	 * Builds the range model from the remark color, the selected groups and the per-dimension
	 * member conditions stored as JSON in rangediminfo, then passes it to the custom control.
	 */
	private void initDimRange() {
		ExamineModelPojo examineModelPojo = new ExamineModelPojo();
		examineModelPojo.setRemarkColor((String) this.getModel().getValue("remarkcolor"));
		DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
		Set<Long> ids = (Set<Long>) rows.stream().map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids));
		String rangediminfo = (String) this.getModel().getValue("rangediminfo");
		Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String,List<MemberCondition>>>() {
		}, new Feature[0]);
		List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
		examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
			ExamineRangePojo examineRangePojo = new ExamineRangePojo();
			// The pojo is added before the dimension is looked up. A number with no matching
			// dimension still leaves an empty pojo in the list.
			examineDimensionExamineRangePojoList.add(examineRangePojo);
			Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
			if(dimension==null){
				continue;
			}
			examineRangePojo.setIdString(dimension.getId().toString());
			examineRangePojo.setNameString(dimension.getName());
			examineRangePojo.setNumberString(dimension.getNumber());
			examineRangePojo.setExamineRangeMemberConditionList(parseDimRangeMap.get(dimension.getNumber()));
		}
		invokeCustom(examineModelPojo, this.getView());
	}


}
