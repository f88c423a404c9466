package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

	private DynamicObject		scheme				= null;
	private SchemeDimension		schemeDimension		= null;
	private final List<SchemeColSetting> schemeColSettings = new ArrayList<>( 16 );


	/**
	 * Returns true when any selected member number equals the dimension key, which is how the root
	 * member is recognised.
	 */
	private boolean containsRootMember( DynamicObjectCollection dimMembers, String dimKey ){
		for( DynamicObject dimMember : dimMembers ){
			String memberNumber = dimMember.getString( "fbasedataid.number" );
			if( dimKey.equals( memberNumber ) ){
				return true;
			}
		}
		return false;
	}


	/**
	 * 获取累计数范围内的期间
	 */
	private void getAmountPeriods( AnalyseQueryParameter queryParameter ) {
		Set<String> amountPeriod = new HashSet<>( 16 );
		Object amountRange = getModel().getValue( "amountrange" );
		// Cumulative periods are only collected when totals are shown and the range option is on;
		// otherwise an empty set is still passed on so the query never sees null.
		if ( showTotal() && Convert.toBool( amountRange, false ) ) {
			Object period_pre = getModel().getValue( "range_pre" );
			Object period_after = getModel().getValue( "range_after" );
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( getModelId() );
			String minNumber = getMinOrMaxPeriodNumber( period_pre, modelCacheHelper, true );
			String maxNumber = getMinOrMaxPeriodNumber( period_after, modelCacheHelper, false );
			// A null bound means the selected value was neither a DynamicObject nor a String, or a
			// non-leaf period had no detail members.
			if ( minNumber == null || maxNumber == null ) {
				throw new KDBizException( ResManager.loadKDString( "累计数范围设置错误，请重新选择", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[ 0 ] ) );
			}
			// Period numbers are compared as strings, so the range is only valid when numbers sort
			// in time order, as fixed-width codes do; a start after the end is rejected.
			if ( minNumber.compareTo( maxNumber ) > 0 ) {
				throw new KDBizException( ResManager.loadKDString( "累计数范围设置错误，请重新选择", "ExecuteAnalyseReportPlugin_12", "epm-eb-formplugin", new Object[ 0 ] ) );
			}

			Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
			// The upper bound of the cumulative range is stored under "amountRange" in the shared
			// max-month map of the query parameter.
			maxMonthMap.put( "amountRange", maxNumber );

			amountPeriod.add( minNumber );
			amountPeriod.add( maxNumber );
			amountPeriod.addAll( getBetweenPeriods( modelCacheHelper, minNumber, maxNumber ) );

			// Both casts in cacheTotal hold here because getMinOrMaxPeriodNumber returned non-null
			// values, which for the form values means they were DynamicObjects or Strings; a
			// String value would fail the cast.
			cacheTotal(period_pre, period_after);

			putCache( "amountPeriods", amountPeriod );
		}

		queryParameter.setAmountPeriods( amountPeriod );
	}

	private void cacheTotal( Object period_pre, Object period_after ){
		Map<String, String> periodRange = new HashMap<>( 16 );
		periodRange.put( "range_pre", ( (DynamicObject) period_pre ).getString( "number" ) );
		periodRange.put( "range_after", ( (DynamicObject) period_after ).getString( "number" ) );
		putCache( "periodRange", periodRange );
	}

	/**
	 * 获取最小期间、最大期间
	 */
	private String getMinOrMaxPeriodNumber( Object period, IModelCacheHelper modelCacheHelper, boolean isMin ) {
		if ( period == null ) {
			throw new KDBizException( ResManager.loadKDString( "累计数范围不能设置为空，请重新选择", "ExecuteAnalyseReportPlugin_13", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		String memberNumber;
		if ( period instanceof DynamicObject ) {
			DynamicObject periodDynamic = (DynamicObject) period;
			boolean isLeaf = periodDynamic.getBoolean( "isleaf" );
			if ( isLeaf ) {
				return periodDynamic.getString( "number" );
			}
			memberNumber = periodDynamic.getString( "number" );
		} else if ( period instanceof String ) {
			// A String value is looked up as a budget period number in the model cache; its result
			// is used without a null check, so the number must exist in the model.
			kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), period.toString() );

			if ( member.isLeaf() ) {
				return member.getNumber();
			}
			memberNumber = member.getNumber();
		} else {
			return null;
		}
		// For a non-leaf period the bound is taken from its detail members: the smallest number
		// when isMin is true, the largest otherwise. An empty member list yields null.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), memberNumber, RangeEnum.ALL_DETAIL.getIndex() );
		String periodNumber = null;
		for ( kd.epm.eb.common.cache.impl.Member member : members ) {
			String number = member.getNumber();
			if ( periodNumber == null ) {
				periodNumber = number;
			} else {
				if ( isMin && periodNumber.compareTo( number ) > 0 ) {
					periodNumber = number;
				} else if ( !isMin && periodNumber.compareTo( number ) < 0 ) {
					periodNumber = number;
				}
			}
		}
		return periodNumber;
	}

	/**
	 * 范围之间的所有月度
	 */
	private Set<String> getBetweenPeriods( IModelCacheHelper modelCacheHelper, String minNumber, String maxNumber ) {
		SchemeDimension schemeDimension = getSchemeDimension();
		// The period dimension is looked up among the column dimensions only; a scheme without it
		// in the columns fails with an error.
		Dimension dimension = getPeriodDimension( schemeDimension.getColDimensions() );
		if ( dimension == null ) {
			throw new KDBizException( ResManager.loadKDString( "获取期间维度失败", "ExecuteAnalyseReportPlugin_14", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		Set<String> periods = new HashSet<>( 16 );
		List<Member> members = dimension.getMembers();
		members.forEach( e -> {
			List<kd.epm.eb.common.cache.impl.Member> detailMembers = modelCacheHelper.getMember( SysDimensionEnum.BudgetPeriod.getNumber(), e.getNumber(), RangeEnum.ALL_DETAIL.getIndex() );
			// Only periods strictly between the bounds are taken here; the bounds themselves are
			// added by the caller, so the result set holds the full inclusive range without
			// depending on whether a bound is a detail member of a column period.
			detailMembers.stream().filter( k -> k.getNumber().compareTo( minNumber ) > 0 && k.getNumber().compareTo( maxNumber ) < 0 ).forEach( k -> {
				periods.add(k.getNumber());
			});
		} );
		return periods;
	}

	/**
	 * 更新主表格的列
	 */
	private void updateGridColumns() {
		// The column layout comes from the scheme settings and the dimension key mapping; that
		// mapping is cached afterwards so later lookups by key match the rebuilt columns.
		List<SchemeColSetting> schemeColSettings = getSchemeColSettings( null );
		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		EntryAp entryAp = getEntryAp( dynamicKeyMapping, getSchemeDimension(), schemeColSettings );
		ExecuteAnalyseUtil.getInstance().updateGridColumns( entryAp, getView(), "entryentity1" );
		cacheDimKeyToMap( dynamicKeyMapping );
	}

	/**
	 * 控件打开F7时，需要限定可选范围
	 */
	public void beforeF7Select( BeforeF7SelectEvent event ) {
		// F7 opening is cancelled when check(null) returns true.
		if ( check( null ) ) {
			event.setCancel( true );
			return;
		}
		String controlKey = event.getProperty().getName();

		DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
		Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();

		String dimKey = queryParam.get( controlKey );
		String afterRange = null;
		boolean isPreRange = false, isAfterRange = false;
		// The two range fields are not in the panel key mapping, so they are mapped to the budget
		// period dimension here and flagged so their selectable range is limited below.
		if ( dimKey == null && ( controlKey.equals( "range_pre" ) || controlKey.equals( "range_after" ) ) ) {
			dimKey = SysDimensionEnum.BudgetPeriod.getNumber();
			if ( "range_pre".equals( controlKey ) ) {
				isPreRange = true;
				Object range_after = getModel().getValue( "range_after" );
				if ( range_after instanceof DynamicObject ) {
					afterRange = ((DynamicObject) range_after).getString( "number" );
				}
			} else {
				isAfterRange = true;
			}
		}

		long dataSetId = getDataSetId();
		Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId( dataSetId );

		// Controls that map to no dimension keep the default F7 behaviour.
		if ( dimKey == null ) {
			return;
		}
		Object source = event.getSource();
		if ( source instanceof BasedataEdit ) {
			BasedataEdit basedataEdit = (BasedataEdit) source;
			Long modelId = getModelId();
			MemberF7Parameter f7Param = NewF7Utils.singleF7( modelId, NewF7Utils.getDimension( modelId, dimKey ), ListSelectedRow.class.getName() );
			if ( basedataEdit instanceof MulBasedataEdit ) {
				f7Param.setMultiSelect( true );
			}

			f7Param.setBusModelId( bizModelId );
			f7Param.setDatasetId( dataSetId );
			f7Param.setCanSelectRoot( false );
			// Root nodes stay unselectable for system dimensions; only custom dimensions allow the
			// root.
			if(SysDimensionEnum.getEnumByNumber( dimKey ) == null){//非标准维度允许选择根节点
				f7Param.setCanSelectRoot( true );
			}

			if(!isPreRange && !isAfterRange){
				f7Param.setSelectRangeIds( getViewDimMembers( dimKey, bizModelId ) );
			} else {
				QFilter rangeQFilter;
				if(isPreRange){
					// The start field is limited to the months of the year of the chosen end
					// period, up to that period. afterRange is null when no end period is chosen
					// yet.
					rangeQFilter = getPreRangeQFilter( afterRange, modelId );
				} else {
					// The end field is limited by the largest single-year member instead, and
					// fails when none is found.
					String singleYearMaxMember = getSingleYearMaxMember();
					if ( singleYearMaxMember == null ) {
						throw new KDBizException( "error" );
					}
					rangeQFilter = getPreRangeQFilter( singleYearMaxMember, modelId );
				}
				f7Param.addCustomCommFilter( rangeQFilter );
			}

			List<QFilter> cusFilters = new ArrayList<>();
			// When the page cache holds a special member list for this dimension, the F7 is
			// restricted to those numbers as well.
			addSpecialQFilter( cusFilters,dimKey);
			if(!cusFilters.isEmpty()){
				f7Param.addCustomCommFilter( cusFilters );
			}

			NewF7Utils.openF7( event, f7Param );
		}
	}


	/**
	 * 额外分析条件特殊过滤
	 */
	private void addSpecialQFilter(List<QFilter> qs,String dimKey){

		Map<String, List<String>> specialMemberMap = getSpecialMemberMap();
		// A missing or empty cached map means no extra filter applies.
		if(specialMemberMap == null){
			return;
		}
		List<String> memberList = specialMemberMap.get( dimKey );
		if(memberList == null){
			return;
		}
		qs.add( new QFilter( "number", "in", memberList ) );
	}

	private Map<String, List<String>> getSpecialMemberMap(){
		String specialMemberMapJson = getPageCache().get( "specialMemberMap" );
		if(StringUtils.isEmpty( specialMemberMapJson )){
			return null;
		}
		Map<String,List<String>> specialMemberMap = (Map<String, List<String>>)SerializationUtils.fromJsonString( specialMemberMapJson, HashMap.class );
		if(specialMemberMap.size() == 0){
			return null;
		}
		return specialMemberMap;
	}

	private long getDataSetId(){
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object dataset = formShowParameter.getCustomParam( "dataset" );
		return ConvertUtils.toLong( dataset );

	}



	private QFilter getPreRangeQFilter(String afterRange, long modelId){
		//从最大明细期间同年的01期到该期间
		String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMember( periodNumber, afterRange, RangeEnum.ALL_DETAIL.getIndex() );
		kd.epm.eb.common.cache.impl.Member maxMember =  getMaxMember(members);
		if(maxMember == null){
			throw new KDBizException(ResManager.loadKDString( "获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[ 0 ] ));
		} else {
			String maxMemberNumber = maxMember.getNumber();

			// Builds the first period of the same year by replacing the last two characters with
			// "01"; for a maximum of "FY2024.M09" the filter covers "FY2024.M01" to "FY2024.M09".
			// This relies on period numbers ending in a two-digit month.
			String minMemberNumber = maxMemberNumber.substring( 0, maxMemberNumber.length() - 2 ) + "01";

			QFilter qFilter = new QFilter( "number", ">=", minMemberNumber );
			qFilter.and( "number", "<=", maxMemberNumber );
			return qFilter;
		}
	}





	/**
	 * 获取分析条件中包含的所有当前维度的成员ID
	 */
	private Set<Long> getViewDimMembers( String dimKey, Long bizModelId ) {
		Set<Long> idSet = Sets.newLinkedHashSet();
		Long modelId = getModelId();
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( modelId );

		SchemeDimension schemeDimension = getSchemeDimension();
		// Dimensions with no members are filled in first so that the range lookup below has
		// members to expand.
		replaceEmptyDimensionMembers(schemeDimension);

		Dimension dimension = getContainDimension( schemeDimension, dimKey );
		// A dimension absent from rows, columns and page yields an empty set, so nothing is
		// selectable.
		if(dimension == null){
			return idSet;
		}
		Long viewId = ExecuteAnalyseUtil.getInstance().getViewIdByDim( dimKey, bizModelId );
		List<Member> members = dimension.getMembers();
		for ( Member member : members ) {
			// Each scheme member is expanded by its own range within the view of the business
			// model, and the IDs are gathered in order without duplicates.
			List<kd.epm.eb.common.cache.impl.Member> memberList = modelCacheHelper.getMember( dimKey, viewId, member.getNumber(), member.getRange() );
			memberList.forEach( e -> idSet.add( e.getId() ) );
		}
		return idSet;
	}

	/**
	 * 查找当前维度在何处
	 */
	private Dimension getContainDimension( SchemeDimension schemeDimension, String dimKey ) {
		// Rows are searched first, then columns, then page dimensions; the first match wins.
		Dimension dimension = getDimension( schemeDimension.getRowDimensions(), dimKey );
		if ( dimension == null ) {
			dimension = getDimension( schemeDimension.getColDimensions(), dimKey );
			if ( dimension == null ) {
				dimension = getDimension( schemeDimension.getPageDimensions(), dimKey );
			}
		}
		return dimension;
	}

	private Dimension getDimension( List<Dimension> dimensions, String dimKey ) {
		return ExecuteAnalyseUtil.getInstance().getDimension( dimensions, dimKey );
	}

	/**
	 * 获取当前方案
	 */
	public DynamicObject getCurScheme( FormShowParameter formShowParameter) {
		if(formShowParameter == null){
			formShowParameter = getView().getFormShowParameter();
		}
		// The scheme is resolved once per plugin instance: from the serialized "scheme" parameter
		// if present, otherwise it is loaded by "schemeId" and written back to the parameter so
		// later requests skip the database load.
		if ( scheme == null ) {
			String schemeJson = (String) formShowParameter.getCustomParam( "scheme" );
			if ( StringUtils.isNotEmpty( schemeJson ) ) {
				scheme = (DynamicObject) SerializationUtils.deSerializeFromBase64( schemeJson );
			} else {
				Object schemeId = formShowParameter.getCustomParam( "schemeId" );
				scheme = BusinessDataServiceHelper.loadSingle( schemeId, "eb_execschemeentity" );
				formShowParameter.setCustomParam( "scheme", SerializationUtils.serializeToBase64( scheme ) );
			}
		}
		return scheme;
	}

	private Long getSchemeId() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Object schemeId = formShowParameter.getCustomParam( "schemeId" );
		return ConvertUtils.toLong( schemeId );
	}

	private SchemeDimension getSchemeDimension( String memberJson ) {
		SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64( memberJson );
		if ( schemeDimension == null ) {
			throw new KDBizException( ResManager.loadKDString( "获取维度成员信息失败", "ExecuteAnalyseReportPlugin_15", "epm-eb-formplugin", new Object[ 0 ] ) );
		}
		return schemeDimension;
	}

	/**
	 * 获取维度成员信息
	 */
	public SchemeDimension getSchemeDimensionFromParam( FormShowParameter formShowParameter) {
		// Built once from the scheme's memberjson; a null result from deserializing raises an
		// error.
		if ( schemeDimension == null ) {
			DynamicObject curScheme = getCurScheme( formShowParameter);
			schemeDimension = getSchemeDimension( curScheme.getString( "memberjson" ) );
		}
		return schemeDimension;
	}

	/**
	 * 缓存中获取维度成员信息
	 */
	public SchemeDimension getSchemeDimension() {
		// The page cache is read before the form parameter so that changes stored by
		// cacheSchemeDimension survive between requests, since the field itself is set again per
		// instance.
		if ( schemeDimension == null ) {
			String schemeDimensionJson = getPageCache().get( "schemeDimension" );
			if ( StringUtils.isNotEmpty( schemeDimensionJson ) ) {
				schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64( schemeDimensionJson );
			} else {
				schemeDimension = getSchemeDimensionFromParam( null );
				cacheSchemeDimension( schemeDimension );
			}
		}
		return schemeDimension;
	}

	/**
	 * 缓存
	 */
	public void cacheSchemeDimension( SchemeDimension schemeDimension ){
		this.schemeDimension = schemeDimension;
		// The field and the page cache are updated together so the same request and later ones see
		// the same dimensions.
		getPageCache().put( "schemeDimension", SerializationUtils.serializeToBase64( schemeDimension ) );
	}

	/**
	 * 获取方案列设置
	 */
	private List<SchemeColSetting> getSchemeColSettings( FormShowParameter formShowParameter ) {
		// Column settings are loaded once and kept in the list; when no scheme is found, id 0 is
		// used.
		if(schemeColSettings.size() == 0){
			DynamicObject curScheme = getCurScheme(formShowParameter);
			long schemeId = 0;
			if(curScheme != null){
				schemeId = curScheme.getLong("id");
			}
			schemeColSettings.addAll( ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById( schemeId ) );
		}
		return schemeColSettings;
	}

	public Long getModelId( FormShowParameter formShowParameter) {
		if(formShowParameter == null){
			formShowParameter = getView().getFormShowParameter();
		}
		return ConvertUtils.toLong( formShowParameter.getCustomParam( "model" ) );
	}

	@Override
	public Long getModelId(){
		return getModelId( null );
	}

	@Override
	public void onGetControl( OnGetControlArgs e ) {
		super.onGetControl( e );
		String controlKey = e.getKey();
		// Controls are matched by key prefix or suffix, in this order; a key matching several
		// patterns goes to the first branch.
		if ( controlKey.equals( "entryentity1" ) ) {
			//主表格控件初始化
			initEntityControl( e );
		} else if ( controlKey.startsWith( "panel_" ) ) {
			//查询条件控件初始化
			initPanelItemControl( e );
		} else if ( controlKey.equals( "querypanel" ) ) {
			//查询条件面板初始化
			initPanelControl( e );
		} else if ( controlKey.startsWith( "entryentity_" ) ) {
			//主表格成员控件初始化
			initEntityItemControl( e );
		} else if(controlKey.endsWith( "_path" )){
			// Keys ending in "_path" become clickable labels with this plugin as the click
			// listener.
			Label label = new Label();
			label.setKey( controlKey );
			label.setView( getView() );
			label.setModel( getModel() );
			label.addClickListener( this );
			e.setControl( label );
		}

	}
}
