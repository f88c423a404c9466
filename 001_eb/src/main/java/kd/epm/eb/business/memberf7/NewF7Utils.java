/*
 * Builds member-selection parameters from a dimension record, opens the member picker forms, and
 * turns what the user picked back into the value type the caller asked for. The `singleF7`,
 * `multipleF7` and `multipleF8` factories all go through `createDefaultParam`, which copies the
 * dimension's id, number, name and entity into a `MemberF7Parameter`. The nested openers `F7`,
 * `F8`, `F8Float` and `F9` share one `open` flow and differ only in the show-parameter type and
 * the form id. After the picker closes, `returnData` converts the selection map through
 * `transSelectedRow`, `transObject` or `transMember`, choosing by the parameter's return class
 * name. Member and property data come from the per-model caches, and period variables from
 * `BusinessDataServiceHelper`.
 */
package kd.epm.eb.business.memberf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.RowColDimMember;

import org.jetbrains.annotations.NotNull;

public class NewF7Utils {

	private static final Log log=LogFactory.getLog(NewF7Utils.class);

	/**
	 * Form ids used by the openers: `F7` uses the list, `F8` the range form, `F8Float` the range
	 * template, and `F9` the tree.
	 */
	private static final String DEFAULT_LEAF_LIST = "eb_memberf7";
	private static final String DEFAULT_LEAF_RANGE = "eb_memberf8";
	private static final String DEFAULT_LEAF_RANGE_TEMPLATE = "eb_memberf8_template";
	private static final String DEFAULT_LEAF_TREE = "eb_memberf9";

	/**
	 * Compared with `BeforeF7SelectEvent.getSourceMethod()` in `F7.open`; for these three values
	 * the filters are replaced or the root is excluded.
	 */
	private static final String F7_LOOKUP_LIST = "getLookUpList";
	private static final String F7_SET_BY_ID = "setItemByIdFromClient";
	private static final String F7_SET_BY_NUM = "setItemByNumber";

	/**
	 * Stateless shared opener instances; the static `openF7`/`openF8`/`openF8Float` entry points
	 * delegate to them.
	 */
	public static final NewF7Utils.F7 F7 = new NewF7Utils.F7();
	public static final NewF7Utils.F8 F8 = new NewF7Utils.F8();
	public static final NewF7Utils.F8Float F8Float = new NewF7Utils.F8Float();

	

	/**
	 * Opens without a close callback, so only the field's own handling receives the result.
	 */
	public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
		F7.open(evt, f7Param, null);
	}

	public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
		F7.open(evt, f7Param, closeCallBack);
	}

	public static void openF7(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
		F7.open(view, f7Param, closeCallBack);
	}

	/**
	 * F8即范围设置弹出
	 */
	public static void openF8(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
		F8.open(view, f7Param, closeCallBack);
	}

	/**
	 * Same flow as `openF8`, but it opens the range template form instead of the range form.
	 */
	public static void openF8Float(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
		F8Float.open(view, f7Param, closeCallBack);
	}



	/**
	 * Applies the shared display settings: the whole parameter goes into the custom param
	 * "Member_F7_Param" as JSON, shown modal, with no title and a fixed size. Lookup mode,
	 * multi-select and preselected rows are set only when the show parameter is a
	 * `ListShowParameter`, so the `F8` plain form parameter skips them.
	 */
	private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack){
		//处理初始参数
		showParameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Param));
		// Modal show type is set here for every opener; the public overload below does not set it.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//不显示标题
		showParameter.setShowTitle(false);

		if (showParameter instanceof ListShowParameter) {
			((ListShowParameter) showParameter).setLookUp(true);
			((ListShowParameter) showParameter).setShowUsed(false);
			((ListShowParameter) showParameter).setShowApproved(false); //是否开启 快速过滤中的 '查询' 和  全部,已保存,已提交,已审批

			((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());//单选或多选
		}
		// A null callback leaves any callback already on the show parameter unchanged.
		if (closeCallBack != null) {
			showParameter.setCloseCallBack(closeCallBack);
		}
		//div的宽高
		StyleCss css = new StyleCss();
		// The size is a fixed 1200 by 750 pixels, the same in both overloads.
		css.setWidth("1200px");
		css.setHeight("750px");
		showParameter.getOpenStyle().setInlineStyleCss(css);

		// Preselection runs last, after the multi-select flag is set, because the single-select
		// case adds only one row.
		if (showParameter instanceof ListShowParameter) {
			dealSelectRows((ListShowParameter) showParameter, f7Param);
		}
	}
	
	/**
	 * Sets only the title and size; unlike the private overload it touches no modal style,
	 * callback, filter or selection.
	 */
	public static void dealListShowParameter(@NotNull FormShowParameter parameter) {
		//不显示标题
		parameter.setShowTitle(false);

		//div的宽高
		StyleCss css = new StyleCss();
		css.setWidth("1200px");
		css.setHeight("750px");
		parameter.getOpenStyle().setInlineStyleCss(css);

	} 

	/**
	 * Rebuilds the list's preselected rows from the parameter's selected ids; with null or empty
	 * ids the list opens with nothing selected.
	 */
	private static void dealSelectRows(ListShowParameter showParameter, MemberF7Parameter f7Param){
		ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
		// Cleared first so rows left on a reused show parameter are not kept alongside the new
		// selection.
		selectedRows.clear();

		if (f7Param.getSelectIds() != null && !f7Param.getSelectIds().isEmpty())	{
			if(f7Param.isMultiSelect()){
				selectedRows.addAll(f7Param.selectedListRows());
			}else{
				// Single select keeps just the first row from `selectedListRows()`, which is
				// assumed non-empty whenever select ids are present.
				selectedRows.add(f7Param.selectedListRows().get(0));
			}
		}
	}

	/**
	 * Preselects the field's current value, but only when that value is a single `DynamicObject`;
	 * collections and other values leave the list empty.
	 */
	public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
		ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
		selectedRows.clear();

		if (event.getOriginalValue() instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) event.getOriginalValue();
			selectedRows.add(new ListSelectedRow(obj.getLong("id")));
		}

	}

	/**
	 * Excludes the record whose number equals the dimension number; `F7.open` uses this so the
	 * tree's default root cannot be picked.
	 */
	public static void cantSelectRoot(@NotNull List<QFilter> filters, @NotNull MemberF7Parameter f7Param){
		if(!f7Param.isCanSelectRoot()) {
			filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()));
		}
	}

	/**
	 * Thin factory so callers can build a callback from the plugin and the action id they later
	 * match in the close event.
	 */
	public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId){
		return new CloseCallBack(plugin, actionId);
	}

	/* ----------------------------------- 单选F7参数工具 ------------------------------------ */

	public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull Long dimensionId){
		// Looks the dimension up by id from the cache before building the parameter, then switches
		// off multi-select.
		MemberF7Parameter f7Param = createDefaultParam(modelId, getDimension(dimensionId));
		f7Param.setMultiSelect(false);
		return f7Param;
	}

	public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension){
		MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
		f7Param.setMultiSelect(false);
		return f7Param;
	}

	/**
	 * The return class name later makes `returnData` produce that type instead of a plain `Member`
	 * list.
	 */
	public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName){
		MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
		f7Param.setMultiSelect(false);
		f7Param.setReturnClassName(returnClassName);
		return f7Param;
	}

	/* ----------------------------------- 多选选F7参数工具 ------------------------------------ */

	public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
		// Multi-select needs no extra setting here, so the default built by `createDefaultParam`
		// is returned as is.
		return createDefaultParam(modelId, dimensionId);
	}

	public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
		MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
		f7Param.setReturnClassName(returnClassName);
		return f7Param;
	}

	public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
		return createDefaultParam(modelId, dimension);
	}
	/* ---------------------------- 生成使用"范围设置"F7参数工具 ----------------------------------- */

	public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
		// Builds the range parameter first, then sets the return class, so every range default is
		// kept.
		MemberF7Parameter f8Param = multipleF8(modelId, dimension);
		f8Param.setReturnClassName(returnClassName);
		return f8Param;
	}

	public static MemberF7Parameter multipleF8(@NotNull Long modelId, @NotNull DynamicObject dimension) {
		MemberF7Parameter f8Param = createDefaultParam(modelId, dimension);
		// Function type 1 and the leaf, analyse-member and cut-tree flags are the range-setting
		// defaults used by every `multipleF8` caller.
		f8Param.setFunctionType(1);
		f8Param.setShowLeaf(true);
		f8Param.setShowAnalyseMember(false);
		f8Param.setCutTree(false);
		return f8Param;
	}

	/* ------------------------------------------------------------------------------------------------ */

	private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull Long dimensionId) {
		// Resolves the dimension by id and reuses the `DynamicObject` overload.
		return createDefaultParam(modelId, getDimension(dimensionId));
	}

	/**
	 * The dimension record must carry `id`, `number`, `name` and `membermodel`, which the
	 * `getDimension` lookups load.
	 */
	private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull DynamicObject dimension) {
		MemberF7Parameter f7Param = new MemberF7Parameter();
		f7Param.setModelId(modelId);
		f7Param.setDimensionId(dimension.getLong("id"));
		f7Param.setDimensionNumber(dimension.getString("number"));
		f7Param.setDimensionName(dimension.getString("name"));
		// The `membermodel` field becomes the entity number, which `setCanSelectRoot` and
		// `setShowCusProperty` then test.
		f7Param.setEntityNumber(dimension.getString("membermodel"));

		//设置是否可以选择 dimRoot
		setCanSelectRoot(f7Param);
		//设置是否可以设置 自定义属性 属性范围使用
		setShowCusProperty(f7Param, null);

		return f7Param;
	}

	/**
	 * Only ever turns root selection off; for the user-defined member tree or the budget period
	 * dimension, the parameter's existing value is kept.
	 */
	public static void setCanSelectRoot(MemberF7Parameter f7Param){
		//自定义成员树、预算期间维度可以直接选择根节点
		if(!"epm_userdefinedmembertree".equals(f7Param.entityNumber()) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(f7Param.getDimensionNumber())){
			f7Param.setCanSelectRoot(false);
		}
	}

	/**
	 * Copies the range parameter's open-property flag only for the entity dimension or a
	 * user-defined member tree, and only when a range parameter is given; otherwise the flag is
	 * left as it is.
	 */
	public static void setShowCusProperty(MemberF7Parameter f7Param, RangeF7Param rangeF7){
		if((SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())
				|| "epm_userdefinedmembertree".equals(f7Param.entityNumber()))
				&& rangeF7 != null){
			// 范围时，维度不一定为单一实体维度了，需根据参数上次的是否可选中属性判定

			f7Param.setShowCustomProperty(rangeF7.isOpenProperty());
		}
	}


	/**
	 * Collects the ids of the field's current value into the parameter, so `dealSelectRows` can
	 * preselect them. A null parameter or value does nothing.
	 */
	private static void loadFromBaseDataEdit(MemberF7Parameter f7Param, Object value){
		if(f7Param == null || value == null){
			return;
		}

		//选择数据
		Set<Long> ids = Sets.newLinkedHashSet();
		// A linked hash set keeps the original order and drops duplicate ids, for example rows 5,
		// 7, 5 become {5, 7}.
		if(value instanceof ListSelectedRowCollection){
			ListSelectedRowCollection rows = (ListSelectedRowCollection) value;
			for(ListSelectedRow row : rows){
				ids.add(IDUtils.toLong(row.getPrimaryKeyValue()));
			}
		}else if(value instanceof DynamicObject){
			ids.add(((DynamicObject) value).getLong("id"));
		}else if(value instanceof DynamicObjectCollection){
			DynamicObjectCollection objs = (DynamicObjectCollection) value;
			for(DynamicObject obj : objs){
				// Rows of a multi-value base data collection hold the referenced id under
				// `fbasedataid_id`, not `id`.
				ids.add(obj.getLong("fbasedataid_id"));
			}
		}

		// An empty result leaves any select ids already on the parameter untouched.
		if(!ids.isEmpty()){
			f7Param.setSelectIds(ids);
		}
	}

	/**
	 * Converts a list of members into the requested class: null input returns null and null
	 * elements are skipped. Elements whose runtime class is assignable from `className` are kept
	 * as is; `Member` elements are converted through `toMember`.
	 */
	public static <T> List<?> to(List<?> members, @NotNull Class<?> className){
		if(members == null){
			return null;
		}
		List converted = createList(className, members.size());
		for (Object srcMember : members) {
			if (srcMember == null) {
				continue;
			}
			// Elements that match neither check are silently dropped.
			if (srcMember.getClass().isAssignableFrom(className)) {
				converted.add(srcMember);
			} else if (srcMember.getClass().isAssignableFrom(Member.class)) {
				// A null conversion result is not added, so the output can be shorter than the
				// input.
				T result = toMember((Member) srcMember, className);
				if (result != null) {
					converted.add(result);
				}
			}
		}
		return converted;
	}

	/**
	 * A `ListSelectedRow` target yields a `ListSelectedRowCollection`, so callers can use it as a
	 * selection directly; any other target yields an `ArrayList` sized to the input.
	 */
	private static List createList(@NotNull Class<?> className, int intiSize){
		if(className.isAssignableFrom(ListSelectedRow.class)){
			return new ListSelectedRowCollection();
		}else{
			return new ArrayList<>(intiSize);
		}
	}
	/**
	 * Chooses the conversion by target class; any class other than `ListSelectedRow` or the cache
	 * `Member` throws `IllegalStateException`.
	 */
	private static <T> T toMember(Member member,   @NotNull Class<?> className){
		T result = null;
		if(className.isAssignableFrom(ListSelectedRow.class)){
			result = (T) toListSelectedRow(member);
		}else if(className.isAssignableFrom(kd.epm.eb.common.cache.impl.Member.class)){
			result = (T) toMember(member);
		}else{
			throw new IllegalStateException();
		}
		return result;
	}

	/**
	 * Copies only id, number and name; no data map is set on the row.
	 */
	private static ListSelectedRow toListSelectedRow(Member member){
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(member.getId());
		row.setNumber(member.getNumber());
		row.setName(member.getName());
		return row;
	}

	/**
	 * Builds a cache-model member with only id, number and name filled in.
	 */
	private static kd.epm.eb.common.cache.impl.Member toMember(Member member){
		kd.epm.eb.common.cache.impl.Member target = new kd.epm.eb.common.cache.impl.Member();
		target.setId(member.getId());
		target.setNumber(member.getNumber());
		target.setName(member.getName());
		return target;
	}


	/**
	 * Resolves by the enum's number within the model.
	 */
	public static DynamicObject getDimension(@NotNull Long modelId, @NotNull SysDimensionEnum dimension){
		return getDimension(modelId, dimension.getNumber());
	}

	public static DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber){
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("number", "=", dimensionNumber);

		// Cached single load of the dimension within one model by number; the field list matches
		// what `createDefaultParam` reads.
		return BusinessDataServiceHelper.loadSingleFromCache("epm_dimension", "id,name,number,membermodel,shortnumber", builder.toArray());
	}

	/**
	 * Cached load by primary key, with the same field list as the number lookup.
	 */
	public static DynamicObject getDimension(@NotNull Long dimensionId){
		return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension", "id,name,number,membermodel,shortnumber");
	}


	/**
	 * Matches the key against system dimension numbers ignoring case and returns the enum's own
	 * spelling; a non-system key returns null.
	 */
	public static String getDimNumber(String dimKey){
		SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
		if (dimEnum != null) {
			return dimEnum.getNumber();
		}
		return null;
	}

	/**
	 * Maps member numbers to ids through the model cache. Null numbers or a null cache return
	 * null; an empty collection, an unknown dimension or a null id list give an empty set.
	 */
	public static Set<Long> transMemberNumber(String dimNumber, Collection<String> memberNumbers, IModelCacheHelper modelCacheHelper){
		if(memberNumbers == null || modelCacheHelper == null){
			return null;
		}
		Set<Long> selectRangeIds = Sets.newHashSetWithExpectedSize(memberNumbers.size());
		if (!memberNumbers.isEmpty()) {
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			if (dimension != null) {
				List<Long> memberIds = dimension.getMemberId(memberNumbers);
				if(memberIds != null) {
					selectRangeIds.addAll(memberIds);
				}
			}
		}

		return selectRangeIds;
	}

	/**
	 * Turns the picker's result into the caller's return type. Each map value is one row laid out
	 * as documented on `transSelectedRow`. A null map returns null, and an unknown or unloadable
	 * class name also ends in null.
	 */
	public static Object returnData(@NotNull MemberF7Parameter f7Param, Map<String, List<String>> selectDatas, @NotNull Map<String, Object> dataParams){
		if(selectDatas == null){
			return null;
		}

		// The model cache and dimension are resolved once and shared by every row conversion
		// below.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(f7Param.getModelId());
		Dimension dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());

		Object returnData = null;
		// With no return class name each row becomes a plain `Member`; rows must then hold at
		// least five entries, or `get(4)` throws.
		if(StringUtils.isEmpty(f7Param.getReturnClassName())){
			List<Member> memberList = new ArrayList<>(selectDatas.size());
			for(List<String> select : selectDatas.values()){
				// Column 0 is the id; columns 2 and 1 are passed in that order to the `Member`
				// constructor.
				Member member = new Member(IDUtils.toLong(select.get(0)), select.get(2), select.get(1));
				try{
					// A missing or non-numeric range column is ignored and leaves the member's
					// default range.
					member.setRange(Integer.parseInt(select.get(3)));
				}catch (Exception e){}
				if(f7Param.isView()){
					member.setViewId(f7Param.getViewId());
				}
				// Type "C" rows are property values, marked so that callers can tell them from
				// members.
				if("C".equals(select.get(4))){
					member.setIsProperty(true);
				}
				memberList.add(member);
			}
			returnData = memberList;
		}else{
			// The property cache is needed only on the typed paths, for resolving type "C" rows.
			MemberPropCache propCache = MemberPropCacheService.getOrCreate(f7Param.getModelId());
			try{
				// A class name that cannot be loaded is caught below and logged, and the result
				// stays null.
				Class<?> className = Class.forName(f7Param.getReturnClassName());
				// The assignability checks are tested in this order, so the first matching branch
				// wins.
				if(className.isAssignableFrom(ListSelectedRow.class)){
					ListSelectedRowCollection rows = new ListSelectedRowCollection();
					for(List<String> select : selectDatas.values()){
						ListSelectedRow data = transSelectedRow(select, dimension, propCache, f7Param);
						if(data != null){
							rows.add(data);
						}
					}
					//当前没有选中任何成员
					if(rows.isEmpty()){
						// 清除选中标记
						rows.setClearFlag(true);
					}
					returnData = rows;
				}else if(className.isAssignableFrom(DynamicObject.class)){
					// The ad-hoc type receives the fixed columns plus the metric and
					// return-all-data extras; its fields must match what `transObject` sets.
					DynamicObjectType dt = new DynamicObjectType("PlainObject");
					registerProperty(dt, f7Param);

					// Multi-select returns a collection; single select converts only the first map
					// value and returns null when that row is filtered out.
					if(f7Param.isMultiSelect()){
						DynamicObjectCollection objects = new DynamicObjectCollection();
						for(List<String> select : selectDatas.values()){
							DynamicObject object = transObject(dt, select, dimension, propCache, f7Param);
							if(object != null){
								objects.add(object);
							}
						}
						returnData = objects;
					}else if(!selectDatas.isEmpty()){
						returnData = transObject(dt, selectDatas.values().iterator().next(), dimension, propCache, f7Param);
					}
				}else if(className.isAssignableFrom(DynamicObjectCollection.class)){
					// Always returns a collection, but under single select it stops after the
					// first row that converts.
					DynamicObjectType dt = new DynamicObjectType("PlainObject");
					registerProperty(dt, f7Param);

					DynamicObjectCollection objects = new DynamicObjectCollection();
					for(List<String> select : selectDatas.values()){
						DynamicObject object = transObject(dt, select, dimension, propCache, f7Param);
						if(object != null){
							objects.add(object);
						}

						// Null conversions do not count, so single select skips filtered rows
						// until one is kept.
						if(!f7Param.isMultiSelect() && objects.size() >= 1){
							break;
						}
					}
					returnData = objects;
				}else if(className.isAssignableFrom(RowColDimMember.class)){
					// The float and quick-add-new flags default to false whenever the matching
					// entry in `dataParams` is absent or not a `Boolean`.
					RowColDimMember members = new RowColDimMember();
					Object value = dataParams.get("chkfloat");

					if(value instanceof Boolean){
						members.setFloat((Boolean)value);
					}else{
						members.setFloat(false);
					}
					value = dataParams.get("chkaddnew");
					if(value instanceof Boolean){
						members.setQuickAddNew((Boolean)value);
					}else{
						members.setQuickAddNew(false);
					}
					// A parent given as a `DynamicObject` becomes the default parent member; any
					// other value leaves it unset.
					Object parentValue = dataParams.get("parent");
					if(parentValue instanceof DynamicObject){
						DynamicObject parent = (DynamicObject)parentValue;
						IDimensionMember defaultMember = new DefaultDimMember();
						defaultMember.setId(parent.getLong("id"));
						defaultMember.setNumber(parent.getString("number"));
						defaultMember.setName(parent.getString("name"));
						members.setDefaultParent(defaultMember);
					}

					// Rows that match no member, property value or period variable are dropped.
					for(List<String> select : selectDatas.values()){
						IDimensionMember object = transMember(select, dimension, propCache, f7Param);
						if(object != null){
							members.getMembers().add(object);
						}
					}
					returnData = members;
				}

			}catch (ClassNotFoundException ex){
				// Only `ClassNotFoundException` is caught here; other failures during conversion
				// propagate to the caller.
				log.error(CommonServiceHelper.getStackTraceStr(ex));
			}
		}

		return returnData;
	}

	/**
	 * selectData 格式：0 id，1 编码，2 名称，3 范围，4 类型（A 成员，B 变量，C 属性值），5 属性长编码，6 范围层级
	 */
	private static ListSelectedRow transSelectedRow(List<String> selectData, @NotNull Dimension dimension, @NotNull MemberPropCache propCache, @NotNull MemberF7Parameter f7Param){
		// Null or empty rows are skipped; otherwise the row must hold at least five entries for
		// the type column.
		if(selectData == null || selectData.isEmpty()){
			return null;
		}

		ListSelectedRow selectedRow = new ListSelectedRow();
		String value;

		value = selectData.get(0);
		if(value != null){
			selectedRow.setPrimaryKeyValue(IDUtils.toLong(value));
		}
		value = selectData.get(1);
		if(value != null){
			selectedRow.setNumber(value);
		}
		value = selectData.get(2);
		if(value != null){
			selectedRow.setName(value);
		}

		// The data map carries id, number and name twice over, because `memberid` mirrors the
		// primary key.
		Map<String, Object> dataMap = new HashMap<>(32);
		dataMap.put("id", selectedRow.getPrimaryKeyValue());
		dataMap.put("number", selectedRow.getNumber());
		dataMap.put("name", selectedRow.getName());
		dataMap.put("memberid", selectedRow.getPrimaryKeyValue());

		// Column 4 selects the branch; a member missing from the cache, or any other type, leaves
		// the map without a `type` entry.
		value = selectData.get(4);
		if(StringUtils.equals("A", value)){
			// The cast assumes column 0 was present, so the primary key is a `Long`.
			kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), (Long)selectedRow.getPrimaryKeyValue());
			if(cacheMember != null){
				dataMap.put("type", RangeF7PropertyCataEnum.Member.getIndex());
				// Blank number or name columns are filled from the cached member.
				if(StringUtils.isEmpty(selectedRow.getNumber())){
					selectedRow.setNumber(cacheMember.getNumber());
				}
				if(StringUtils.isEmpty(selectedRow.getName())){
					selectedRow.setName(cacheMember.getName());
				}
				dataMap.put("viewid", f7Param.getViewId());
				dataMap.put("pid", cacheMember.getParentId());
				dataMap.put("longnumber", cacheMember.getLongNumber());
				dataMap.put("level", cacheMember.getLevel());
				dataMap.put("isleaf",cacheMember.isLeaf());
				dataMap.put("aggoprt", cacheMember.getAggType());
				// Aggregation and use flags are added only for the metric dimension.
				if(SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())){
					dataMap.put("isagg", cacheMember.hasAgg()?"1":"0");
					dataMap.put("use", cacheMember.getUse());
				}
				dataMap.put("scope", getScopeStr(selectData.get(3)));
				dataMap.put("dimNumber", f7Param.getDimensionNumber());

				// 范围层级
				if(selectData.size() > 6){
					// A non-numeric range level column is ignored and no `scopelevel` entry is
					// written.
					try{
						dataMap.put("scopelevel", Integer.parseInt(selectData.get(6)));
					}catch (Exception e){}
				}
			}
		}else if(StringUtils.equals("B", value)){
			// Variables carry only type and scope; no cache lookup is made for them.
			dataMap.put("type", RangeF7PropertyCataEnum.Var.getIndex());
			dataMap.put("scope", getScopeStr(selectData.get(3)));
		}else if(StringUtils.equals("C", value)){
			// Property values always use the single-member scope, whatever column 3 holds.
			dataMap.put("type", RangeF7PropertyCataEnum.Property.getIndex());
			dataMap.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
			dataMap.put("longnumber", selectData.get(5));
			// The prop id, number and name are added only when the property value and its property
			// are both found.
			CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(selectedRow.getPrimaryKeyValue()));
			if(propertyValue != null && propertyValue.getProp()!= null){
				dataMap.put("propid", propertyValue.getProp().getId());
				dataMap.put("propnumber", propertyValue.getProp().getNumber());
				dataMap.put("propname", propertyValue.getProp().getName());
			}
		}

		// The map is attached last, after number and name may have been filled from the cache.
		selectedRow.setDataMap(dataMap);

		return selectedRow;
	}

	/**
	 * Registers the columns that `transObject` writes; setting a column that is not registered
	 * here would fail, so the two methods must change together.
	 */
	private static void registerProperty(@NotNull DynamicObjectType dt, @NotNull MemberF7Parameter f7Param){
		dt.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("memberid", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("mid", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("scope", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("scopelevel", Integer.class, 0));
		dt.registerSimpleProperty(new DynamicSimpleProperty("pid", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("viewid", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("type", String.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("propid", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("propnumber", Long.class, null));
		dt.registerSimpleProperty(new DynamicSimpleProperty("propname", Long.class, null));

		// The `use` column exists only for the metric dimension, matching the metric-only write in
		// `transObject`.
		boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());

		if(isMetric){
			dt.registerSimpleProperty(new DynamicSimpleProperty("use", String.class, null));
		}

		// longnumber is always there, as type C always writes it. The other extra fields exist
		// only when all data is requested, and transObject writes them under the same conditions.
		dt.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class, null));
		if(f7Param.isReturnAllData()){
			dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, null));
			dt.registerSimpleProperty(new DynamicSimpleProperty("aggoprt", String.class, null));
			if(isMetric){
				dt.registerSimpleProperty(new DynamicSimpleProperty("isagg", String.class, null));
			}
		}
	}


	/**
	 * selectData 格式：0 id，1 编码，2 名称，3 范围，4 类型（A 成员，B 变量，C 属性值），5 属性长编码，6 范围层级
	 */
	private static DynamicObject transObject(@NotNull DynamicObjectType dt, List<String> selectData, @NotNull Dimension dimension, @NotNull MemberPropCache propCache, @NotNull MemberF7Parameter f7Param){
		// Returns null for a null row, and for a type "A" row whose member is missing from the
		// dimension cache in the current view.
		if(selectData == null){
			return null;
		}
		String value;
		value = selectData.get(0);
		// A null id column becomes 0, which is written into the `id`, `mid` and `memberid` fields
		// alike.
		Long id = value != null ? IDUtils.toLong(value) : 0L;

		DynamicObject result = new DynamicObject(dt);
		result.set("id", id);
		result.set("mid", id);
		result.set("number", selectData.get(1));
		result.set("name", selectData.get(2));
		result.set("memberid", id);
		result.set("viewid", f7Param.getViewId());

		value = selectData.get(4);
		// Type "A" members take their parent id and scope from the cache; with return-all-data set
		// they also take long number, level and aggregation.
		if(StringUtils.equals("A", value)){
			result.set("type", RangeF7PropertyCataEnum.Member.getIndex());
			// The lookup is scoped by the parameter's view id, so a member outside that view is
			// filtered out.
			kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), id);
			if(cacheMember != null){
				result.set("scope", getScopeStr(selectData.get(3)));
				// 范围层级
				if(selectData.size() > 6){
					try{
						result.set("scopelevel", Integer.parseInt(selectData.get(6)));
					}catch (Exception e){}
				}
				result.set("pid", cacheMember.getParentId());

				boolean isMetric = SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber());
				if(isMetric){
					result.set("use", cacheMember.getUse());
				}

				// These writes depend on the same flags that `registerProperty` used to register
				// the fields.
				if(f7Param.isReturnAllData()){
					result.set("longnumber", cacheMember.getLongNumber());
					result.set("level", cacheMember.getLevel());
					result.set("aggoprt", cacheMember.getAggType());
					if(isMetric){
						result.set("isagg", cacheMember.hasAgg()?"1":"0");
					}
				}
			}else {
				// 过滤掉该数据
				return null;
			}
		}else if(StringUtils.equals("B", value)){
			result.set("type", RangeF7PropertyCataEnum.Var.getIndex());
			result.set("scope", getScopeStr(selectData.get(3)));
		}else if(StringUtils.equals("C", value)){
			// The long number for property values comes from column 5 as given, not from the
			// cache.
			result.set("type", RangeF7PropertyCataEnum.Property.getIndex());
			result.set("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
			result.set("longnumber", selectData.get(5));
			CustomPropertyValue propertyValue = propCache.getPropertyValue(id);
			if(propertyValue != null && propertyValue.getProp() != null){
				result.set("propid", propertyValue.getProp().getId());
				result.set("propnumber", propertyValue.getProp().getNumber());
				result.set("propname", propertyValue.getProp().getName());
			}
		}else{
			// An unrecognised type column still yields an object, with an empty type and no scope.
			result.set("type", "");
		}

		return result;
	}

	/**
	 * String form of `getScope`, used for the string-typed `scope` field.
	 */
	public static String getScopeStr(String scopeVal){
		return String.valueOf(getScope(scopeVal));
	}

	/**
	 * Parses the range value and maps it through `RangeEnum`. Null, non-numeric or unknown values
	 * fall back to the single-member scope; for example "x" throws `NumberFormatException`, which
	 * is caught, so `ONLY`'s index is returned.
	 */
	public static int getScope(String scopeVal){
		RangeEnum range = null;
		try{
			range = RangeEnum.getRangeByVal(Integer.parseInt(scopeVal));
		}catch (Exception e){}
		return range != null ? range.getIndex() : RangeEnum.ONLY.getIndex();
	}

	/**
	 * selectData 格式：0 id，1 编码，2 名称，3 范围；id 依次按成员、属性值、期间变量查找
	 */
	private static IDimensionMember transMember(List<String> selectData, @NotNull Dimension dimension, @NotNull MemberPropCache propCache, @NotNull MemberF7Parameter f7Param){
		// Builds a row/column dimension member, trying the id as a cached member, then a property
		// value, then a period variable; an id that matches none of them gives null.
		if(selectData == null || selectData.isEmpty()){
			return null;
		}

		IDimensionMember member = null;
		Long id = IDUtils.toLong(selectData.get(0)); // 成员、属性值、变量的id统一处理
		// A cached member keeps the number and name from the row rather than from the cache.
		kd.epm.eb.common.cache.impl.Member cacheMember = dimension.getMember(f7Param.getViewId(), id);
		if(cacheMember != null){
			member = new DefaultDimMember();
			member.setId(id);
			member.setNumber(selectData.get(1));
			member.setName(selectData.get(2));
			member.setScope(getScope(selectData.get(3)));
			member.setLeaf(cacheMember.isLeaf());
			member.setLongNumber(cacheMember.getLongNumber());
			((DefaultDimMember)member).setType(RangeF7PropertyCataEnum.Member.getIndex());
		}else{
			// For property values the number and name come from the cache, and the scope is fixed
			// to a single member.
			CustomPropertyValue propValue = propCache.getPropertyValue(id);
			if(propValue != null){
				member = new DefaultDimMember();
				member.setId(propValue.getId());
				member.setNumber(propValue.getNumber());
				member.setName(propValue.getName());
				member.setScope(RangeEnum.ONLY.getIndex());
				// The long number joins the property number and value number with '!', so property
				// P1 with value V1 becomes "P1!V1".
				member.setLongNumber(propValue.getProp().getNumber() + '!' + propValue.getNumber());
				((DefaultDimMember)member).setType(RangeF7PropertyCataEnum.Property.getIndex());
			}else{
				// Period variables are loaded from the `eb_periodvariable` entity by id, using the
				// cache.
				DynamicObject varObj = BusinessDataServiceHelper.loadSingleFromCache(id, "eb_periodvariable", "id,number,name");
				if(varObj != null){
					member = new DefaultDimMember();
					member.setId(varObj.getLong("id"));
					member.setNumber(varObj.getString("number"));
					member.setName(varObj.getString("name"));
					member.setScope(getScope(selectData.get(3)));
					// The variable's long number is prefixed with the dimension number, in the
					// same '!' form as property values.
					member.setLongNumber(dimension.getNumber() + '!' + member.getNumber());
					((DefaultDimMember)member).setType(RangeF7PropertyCataEnum.Var.getIndex());
				}
			}
		}
		return member;
	}

	/**
	 * Copies list filters for reuse: `model` and `dimension` filters are dropped, other filters
	 * are kept in order, and null or empty input returns null.
	 */
	public static List<QFilter> filterF7Param(List<QFilter> filters){
		if(filters == null || filters.isEmpty()){
			return null;
		}

		// The kept filters form a new list, but a `dataset` filter's collection value is changed
		// in place.
		List<QFilter> after = new ArrayList<>(filters.size());
		for(QFilter filter : filters){
			// 模型、维度过滤条件丢弃
			if(filter.getProperty().equalsIgnoreCase("model")){
			}else if(filter.getProperty().equalsIgnoreCase("dimension")){
			}else if(filter.getProperty().equalsIgnoreCase("dataset")){
				// 0 is added to a collection-valued `dataset` filter.
				if(filter.getValue() instanceof Collection){
					((Collection)filter.getValue()).add(0L);
				}
				// On reaching a `dataset` filter the method returns the filters kept so far, so
				// neither that filter nor any later one is copied.
				return after;
			}else{
				after.add(filter);
			}
		}
		return after;
	}

	/* *************************************************** 以下封装打开不同样式 ***************************************** */

	public static class F7 {

		/**
		 * Opens from a field's before-select event, with no close callback.
		 */
		public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
			open(evt, f7Param, null);
		}

		/**
		 * Configures the show parameter that the field's event already carries instead of showing
		 * a new form, so the field itself opens the list.
		 */
		public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
			// Parameter validation runs before the source check, so it applies even when the
			// method returns early.
			f7Param.check();
			// Only `BasedataEdit` sources are handled; for any other source the event is left
			// unchanged.
			if (!(evt.getSource() instanceof BasedataEdit)) {
				return;
			}
			BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();

			// The current field value must be copied into the select ids before
			// `dealListShowParameter`, which preselects rows from them.
			loadFromBaseDataEdit(f7Param, evt.getOriginalValue());

			// Assumes the event's show parameter is a list parameter; `F8`'s `getShowParameter`
			// override is not used on this path.
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			showParameter.setFormId(getShowFormId());
			dealListShowParameter(showParameter, f7Param, closeCallBack);

			// Existing list filters are replaced by the parameter's filters, and the field's
			// search filter is then added on top.
			List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
			filters.clear();
			filters.addAll(f7Param.listFilter().toList());

			if (basedataEdit.getSearchFilter() != null) {
				filters.add(basedataEdit.getSearchFilter());
			}

			// The sort order comes from the parameter, so the list follows the member order the
			// parameter defines.
			showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());

			//设置禁止选择成员树默认根节点
			if (NewF7Utils.F7_LOOKUP_LIST.equals(evt.getSourceMethod())
					|| NewF7Utils.F7_SET_BY_ID.equals(evt.getSourceMethod())
					|| NewF7Utils.F7_SET_BY_NUM.equals(evt.getSourceMethod())) {

				// In view mode the normal filters are discarded. The lookup-list call gets an `id
				// = 0` filter and a fuzzy-search listener, while set-by-id and set-by-number
				// restrict to the model and dimension.
				if (f7Param.isView()) {
					filters.clear();
					if (NewF7Utils.F7_LOOKUP_LIST.equals(evt.getSourceMethod())) {
						// Registered on every lookup-list call in view mode.
						filters.add(new QFilter("id", "=", 0L));
						basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(f7Param));
					} else {
						// Lets set-by-id and set-by-number resolve any member of the dimension,
						// with no other filters applied.
						filters.add(new QFilter("model", "=", f7Param.getModelId()));  // 模型ID
						filters.add(new QFilter("dimension", "=", f7Param.getDimensionId()));// 维度ID
					}
				} else {
					// Outside view mode the root is excluded for these three calls only, and only
					// when `isCanSelectRoot` is false.
					NewF7Utils.cantSelectRoot(filters, f7Param);
				}
			}
		}

		/**
		 * Opens a new form from a view; the subclass hooks pick the show-parameter type and the
		 * form id.
		 */
		public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
			f7Param.check();
			FormShowParameter showParameter = getShowParameter();
			// The page id joins the view page id, model id and dimension id; for example view
			// "p1", model 10 and dimension 20 give "p1_10_20", so each model and dimension gets
			// its own page.
			showParameter.setPageId(view.getPageId() + "_" + f7Param.getModelId() + "_" + f7Param.getDimensionId());
			// Display settings are applied before the form id, and the form id comes from the
			// overridable `getShowFormId`.
			dealListShowParameter(showParameter, f7Param, closeCallBack);
			showParameter.setFormId(getShowFormId());

			// Only list parameters receive the bill form, filters and order; a plain
			// `FormShowParameter` from `F8` skips them all.
			if (showParameter instanceof ListShowParameter) {
				((ListShowParameter) showParameter).setBillFormId(f7Param.entityNumber());
				List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
				filters.clear();
				filters.addAll(f7Param.listFilter().toList());

				((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.orderBy());
			}

			// The form is shown only after every setting is applied, and the close callback
			// returns the result to the caller.
			view.showForm(showParameter);
		}

		/**
		 * Subclass hook; the list variant is the one that supports lookup settings, filters and
		 * preselection.
		 */
		protected FormShowParameter getShowParameter(){
			return new ListShowParameter();
		}

		/**
		 * Subclass hook naming the form to open.
		 */
		protected String getShowFormId(){
			return DEFAULT_LEAF_LIST;
		}
	}

	/**
	 * Range setting: a plain form, so the list-only filter, selection and lookup settings are
	 * skipped in the view-based `open`.
	 */
	public static class F8 extends F7{

		@Override
		protected FormShowParameter getShowParameter() {
			return new FormShowParameter();
		}

		@Override
		protected String getShowFormId() {
			return DEFAULT_LEAF_RANGE;
		}
	}

	/**
	 * Same plain-form range flow as `F8`, but opens the template range form.
	 */
	public static class F8Float extends F8{

		@Override
		protected String getShowFormId() {
			return DEFAULT_LEAF_RANGE_TEMPLATE;
		}
	}

	/**
	 * Tree variant: keeps the list show parameter and its filters, and changes only the form id.
	 */
	public static class F9 extends F7{

		@Override
		protected String getShowFormId() {
			return DEFAULT_LEAF_TREE;
		}
	}

}
