package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements
		BeforeF7SelectListener, DynamicPage, IBillPlugin,CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

	private boolean notChange;

	/**
	 * 公共维度集合
	 */
	private static Set<String> publicDimNumbers = new HashSet<>() ;

	/**
	 * 缓存业务模型下数据集维度的编码与名称
	 */
	private void cacheUserdefinedDims(){
		Map<String,String> numberNameMap = new HashMap<>(16);
		QFilter qf =new QFilter("businessmodel", "=", getView().getFormShowParameter().getCustomParam("businessmodel"));
		DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
                "entryentity.datasetdim.number,entryentity.datasetdim.name", qf.toArray());
		if (datasets != null) {
			for (DynamicObject dataset : datasets) {
				String num = dataset.getString("entryentity.datasetdim.number");
				if (StringUtils.isNotBlank(num)) {
					numberNameMap.put(num.toLowerCase(), dataset.getString("entryentity.datasetdim.name"));
				}
			}
		}
		getPageCache().put("bizmodelDims", SerializationUtils.serializeToBase64(numberNameMap));
	}

	/**
	 * 初始化维度列表项
	 * @param modelId
	 */
	private void initDimensionList(Object modelId) {
		Set<Object> hadDimNums = new HashSet<>(16) ;

		Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
		examineFormulaInfoMap.values().forEach(p->{
			hadDimNums.addAll(p.getDynamicInfoCollection().getAllValOfOneProp("dimNum"));
		});

		//用上面项来过滤 ，剩下的用来展现
		QFilter qf = new QFilter("number", "in", publicDimNumbers).and("model","=",modelId);

		qf.and("number","not in",hadDimNums) ;

		DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension",
				"id", qf.toArray());

		if (dims != null) {
			Object[] dimIds = new Object[dims.size()];
			for (int i = 0; i < dims.size(); i++) {
				dimIds[i] = dims.get(i).getLong("id");
			}

			getModel().setValue("dimensionlist", dimIds);
		}
	}

	/**
	 * 初始化公共维度
	 */
	private void initPublicDimensionList() {
		Long examineId = ConvertUtils.toLong(((BaseShowParameter)this.getView().getFormShowParameter()).getPkId());
		String sql = "select fbasedataid from t_eb_examine_dimgrop where fid="+examineId;
		DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null);
		try {
			List<Object> dimsIds = new ArrayList<>(16);
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				dimsIds.add(row.getLong("fbasedataid"));
			}
			if (!dimsIds.isEmpty()) {
				getModel().setValue("dimensionlist", dimsIds.toArray(new Object[] {}));
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}

	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		Object newVal = e.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case "failoverway":
                // 清空容差值
                getModel().setValue("failoverval", null);
                updateFailoverVal(newVal);
				break;
            case "maindimension":
                if (notChange) {
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式及维度范围，是否继续？",
                                "EbExamineEditPlugin_32", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeDimenson", this));

				break;
			case "ebtemplates":
				// 选择模板,刷新维度项
				initTemplate();
				break;
			default:
				if (notChange) {
					return;
				}
				if (EbExamineEditPlugin.isCustomItem(propKey)) {
					// 点击下拉框维度后，获取成员存入formulainfo
					this.handleDimMemberChange(propKey);
				}
				break;
		}
    }

    private void handleDimMemberChange(String propKey) {
		// 修改维度的时候
		List<DimensionItem> dimensionList = this.getAllDims(null, this.getBizModelId());
		dimensionList = dimensionList.stream().filter(x -> x.getFieldKey().equals(propKey)).collect(Collectors.toList());
		if (dimensionList != null && dimensionList.size() > 0) {
			String dimNum = dimensionList.get(0).getNumber();
			String infoString = this.getPageCache().get(propKey);
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(infoString)) {
				return;
			}
			String value = (String) this.getModel().getValue(propKey);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(infoString, List.class);
			Map<String, Object> map = list.get(0);
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			String currentmemberkey = this.getPageCache().get("currentmemberkey");// 判断是哪个公式触发事件
			String optionType = "add";
			DynamicInfoCollection formulaInfo = null;
			ExamineFormulaInfo examineFormulaInfo = null;
			if (!StringUtils.isEmpty(currentmemberkey)) {
				examineFormulaInfo = this.getFormulaInfo().get(currentmemberkey);
				if (examineFormulaInfo != null) {
					formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
				}
				optionType = "formulaEdit";
			}

			if (formulaInfo == null) {
				formulaInfo = new DynamicInfoCollection(
						ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0", "epm-eb-formplugin", new Object[0]),
						new String[] { "id", "number", "name", "dimNum", "templateId", "templateName" }
				);
			}
			DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimensionList.get(0).getNumber());

			if (StringUtils.isEmpty(value)) {
				if (infoObject != null) {
					if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
						formulaInfo.setAccountId(0L);
						formulaInfo.setDatasetId(0L);
					}
					formulaInfo.removeInfoByOneProp("dimNum", dimensionList.get(0).getNumber());
				}
			} else {
				if (infoObject == null) {
					formulaInfo.addInfo(
							new Object[] { Long.parseLong(map.get("id").toString()), map.get("number").toString(),
									map.get("name").toString(), dimNum });
				} else {
					infoObject.setValueByPropName("id", Long.parseLong(map.get("id").toString()));
					infoObject.setValueByPropName("number", map.get("number").toString());
					infoObject.setValueByPropName("name", map.get("name").toString());
				}

				if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
					Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), map.get("number").toString());
					if (account == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请先选择科目。", "ExamineMemberEditPlugin_2", "epm-eb-formplugin", new Object[0]));
						return;
					}
					formulaInfo.setAccountId(account.getId());
					formulaInfo.setDatasetId(account.getDatasetId());
				}
			}
			if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
				this.showFormulaDim(examineFormulaInfo);
			}
			this.newDealFormulaMembBackInfo(formulaInfo, optionType);
		}
    }

	/**
	 * 更新容差值类型
	 */
	private void updateFailoverVal(Object newVal) {
		// 更新数值控件，校验范围
		FieldAp fieldAp = new FieldAp();
		fieldAp.setKey("failoverval");
		fieldAp.setName(new LocaleString(
				ResManager.loadKDString("容差值", "EbExamineEditPlugin_0",
						"epm-eb-formplugin", new Object[0])));
		DecimalField field = new DecimalField();
		field.setKey("failoverval");
		fieldAp.setField(field);
		field.setMustInput(true);
		field.setScale(10);
		field.setZeroShow(true);
		// 绝对值
        if (newVal.equals("A")) {
            field.setDataScope("[0,9999999]");
        } else {
            field.setDataScope("[0,1]");
        }
		this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
	}

    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opType = ((FormOperate) args.getSource()).getType();
		if ("save".equals(opType)) {
			getPageCache().put("datachange", "false");
			ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
			this.getNumberViewMap();

			final Long modelId = getModelId();
			final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
			Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
			//保存成员引用
			final List<MemberQuoteDao> quotes= Lists.<MemberQuoteDao>newLinkedList();
			MemberQuoteDao dao=null;
			Long resourceId = (Long) getModel().getValue("id");
			// 范围
			String rangeStrs = (String) getModel().getValue("rangediminfo");
			if (StringUtils.isNotBlank(rangeStrs)) {
				Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil
						.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {});
				for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
					String dimensionNumber = dimMemberConditionEntry.getKey();
					Dimension dimension = dimensionMap.get(dimensionNumber);
					List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
					if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
						for (MemberCondition memberCondition : dimMemberCondition) {
							String memberNumber = memberCondition.getNumber();
							if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
								DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId)
										.and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
								if (dynamicObject != null) {
									quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
								}
							} else {
								Member member = dimension.getMember(memberNumber);
								if (member != null) {
									quotes.add( new MemberQuoteDao(modelId, 0L, dimension.getId(),member.getId(),  MemberQuoteResourceEnum.Examine,resourceId));
								}
							}
						}
					}
				}
			}
			for (ExamineFormulaInfo examineFormulaInfo:getFormulaInfo().values()) {
				for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
					String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
					String memberNumber = (String) tempList.getValueByPropName("number");
					Dimension dimension = dimensionMap.get(dimensionNumber);
					if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())) {
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId)
								.and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
						if (dynamicObject != null) {
							quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine,resourceId));
						}
					} else {
						Member member = dimension.getMember(memberNumber);
						if (member != null) {
							quotes.add( new MemberQuoteDao(modelId, 0L, dimension.getId(),member.getId(),  MemberQuoteResourceEnum.Examine,resourceId));
						}
					}
				}
			}

			if (!quotes.isEmpty()) {
				DispatchServiceHelper.invokeBizService("epm","eb","MemberQuoteService","save",new Object[]{quotes});
			}
		}
	}

    private Map<String, Long> getNumberViewMap() {
        Map<String, Long> numberViewMap = new HashMap<>(16);
        String sql = "select t2.fnumber,t1.fviewid  from t_eb_viewentry t1  left join t_eb_dimension t2 on t1.fdimensionid=t2.fid  where t1.fid=?";
        Object businessModel = getView().getFormShowParameter().getCustomParam("businessmodel");
        DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, new Object[] { businessModel });
        if (ds != null) {
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    numberViewMap.put(row.getString("fnumber"), row.getLong("fviewid"));
                }
            } finally {
                ds.close();
            }
        }
		return numberViewMap;
	}

	/**
	 * 保存前校验：检查范围中科目维度的所有成员需同属于一个数据集
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (!(args.getSource() instanceof Save)) {
			return;
		}

		final Long modelId = getModelId();
		final IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		// 范围
		String rangeStrs = (String) getModel().getValue("rangediminfo");
		ReportVarUtil.getVarValuesByRule(String.valueOf(ProcessTypeEnum.EXAMINE.getIndex()),modelId);
		if (StringUtils.isNotBlank(rangeStrs)) {
			Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil
					.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {});
			for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
				String dimensionNumber = dimMemberConditionEntry.getKey();
				List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
				// 判断维度的成员是否是同一数据集
				Long datasetIdLong = null;
				if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
					for (MemberCondition memberCondition : dimMemberCondition) {
						if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
							Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberCondition.getNumber());
							Long itemDatasetIdLong = accountMember.getDatasetId();
							if (datasetIdLong == null) {
								datasetIdLong = itemDatasetIdLong;
							} else if(!datasetIdLong.equals(itemDatasetIdLong)) {

								throw new KDBizException(ResManager.loadKDString("检查范围中‘科目’的所有成员需要同属于一个数据集，请检查",
										"EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
							}
						}
						memberCondition.getNumber();
					}
				}
			}
		}

	}


}
