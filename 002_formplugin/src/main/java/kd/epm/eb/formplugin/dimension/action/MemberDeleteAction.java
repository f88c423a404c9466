/*
 * Deletes a dimension member and everything under it, in three phases run by the base action.
 * beforeAction validates the selection and asks the user to confirm. doAction checks references
 * again and performs the deletion, and afterAction refreshes the owning form and writes the
 * operation log. The deletion runs in its own transaction and removes member rows, fixes the
 * parent's leaf flag and main/sub sign, drops matching internal-company rows for entity trees, and
 * clears permission records and property references. After commit, the OLAP cubes are synced and a
 * factory-change event is posted. deleteMember fills the memberIds and memberNumbers fields, and
 * afterAction reads them later for the log and the cube cache.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubControlHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Concrete delete step for a member in the dimension manager; the inherited view, plugin, model,
 * page cache and DimManagerInfo supply the selected model, dimension and member.
 */
public class MemberDeleteAction extends MemberPermAction {
	/**
	 * 删除的维度成员IDs
	 */
	private List<Long> memberIds = null;
	/**
	 * Numbers of the deleted members, kept in the same order as memberIds. Both stay null until
	 * deleteMember runs.
	 */
	private List<String> memberNumbers = null;

	public MemberDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	@Override
	public boolean isCallBack() {
		// Returns true because beforeAction ends by opening a confirm dialog whose callback id is
		// delMemberConfirmBack, so the delete proceeds through that callback.
		return true;
	}

	@Override
	public void beforeAction() {
		super.beforeAction();
		// Stops here if the parent class has already vetoed the action.
		if (!isBeforeAction()) {
			return;
		}

		int level = getDimInfo().getMember().getLevel();
		// Level 1 or below is the dimension root, so a member at level 1 is refused.
		if (level <= 1) {
            getView().showTipNotification(ResManager.loadKDString("不可删除维度成员根节点", "DimMemBaseAction_2", "epm-eb-cube", new Object[0]));
			setBeforeAction(false);
			return;
		}

		String memberSource = getDimInfo().getMember().getMembersource();
		// Preset members (membersource equal to PRESET's index) cannot be removed.
		if (MemberSourceEnum.PRESET.getIndex().equals(memberSource)) {
            getView().showTipNotification(ResManager.loadKDString("不可删除预置成员", "DimMemBaseAction_3", "epm-eb-cube", new Object[0]));
			setBeforeAction(false);
			return;
		}

		long modelId = getDimInfo().getModelId();
		long viewId = getDimInfo().getViewId();
		long selectMemberId = getDimInfo().getMemberId();
		// The Entity dimension gets two extra checks: report-process usage and internal-company
		// references.
		boolean hasEntityDim = SysDimensionEnum.Entity.getNumber().equals(getDimInfo().getDimension().getNumber());
		// 这里先检验组织是否被下达报表引用，如果引用则提示不能删除
		if(hasEntityDim && ReportProcessAggService.getInstance().checkEntityIsHasRptProcess(modelId,viewId,Collections.singleton(selectMemberId))){
			setBeforeAction(false);
			getView().showTipNotification(
					ResManager.loadKDString("删除的组织已被下达生成报表，不允许删除。","","epm-eb-formplugin", new Object[0])
					);
			return;
		}

		// The check covers the member's children too and ignores ViewMember references, so
		// membership in a view alone does not block the delete at this point.
		CheckQuote checkQuote = QuoteBuilder.build(modelId, getDimInfo().getDimensionId(), selectMemberId);
		checkQuote.setCheckChild(true);
		checkQuote.addExclude(MemberQuoteResourceEnum.ViewMember);
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
		if(quote.isHasQuote()){
			setBeforeAction(false);
            getView().showMessage(
					ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube", new Object[0]),
					quote.getMsg(),
					MessageTypes.Default);
			return;
		}
		// Only applies to the entity dimension when no view is selected; internal-company members
		// with the same numbers as the entity subtree must also be unreferenced.
		if (hasEntityDim && IDUtils.isNull(viewId)) {
			quote = checkICMemberQuote();
			if (quote != null && quote.isHasQuote()){
				setBeforeAction(false);
				getView().showMessage(
						ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube", new Object[0]),
						quote.getMsg(),
						MessageTypes.Default
				);
				return;
			}
		}

		if (isBeforeAction()) {
            String description = ResManager.loadKDString("将会删除当前成员及其所有下级成员，是否继续删除？", "DimensionManagerList_14",
					"epm-eb-formplugin", new Object[0]);
			// Nothing is deleted here; the delete runs only after the plugin receives the OK from
			// this dialog.
			getView().showConfirm(description, MessageBoxOptions.OKCancel,
 					new ConfirmCallBackListener("delMemberConfirmBack", getPlugin()));
		}
	}

	/**
	 * Collects the numbers of the cached entity member's getAllMembers list and maps them to
	 * InternalCompany member ids by number. It then runs a reference check on those ids. It
	 * returns null when the member is not in the cache, the model has no InternalCompany
	 * dimension, or no numbers match.
	 */
	private QuoteCheckResult checkICMemberQuote() {
		long modelId = getDimInfo().getModelId();
		long selectMemberId = getDimInfo().getMemberId();
		IModelCacheHelper modelCache = getModelCache(modelId);
		Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
		Member member = entityDim.getMember(selectMemberId);
		if (member == null)
			return null;

		List<Member> members = member.getAllMembers();
		List<String> numbers = new LinkedList<>();
		members.forEach(m -> {
			numbers.add(m.getNumber());
		});
		Dimension icDim = modelCache.getDimension(SysDimensionEnum.InternalCompany.getNumber());
		if (icDim != null) {
			List<Long> memberIds = icDim.getMemberId(numbers);
			if (!memberIds.isEmpty()) {
				CheckQuote checkQuote = QuoteBuilder.build(modelId, icDim.getId(), memberIds);
				return MemberQuote.get().checkQuoteResult(checkQuote);
			}
		}
		return null;
	}

	@Override
	public void doAction() {
		// Runs after the user confirms; the parent's doAction may already have cleared the
		// doAction flag.
		super.doAction();

		// 校验选中的成员是否有引用
		CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId(),
				getDimInfo().getMember().getId());
		// Unlike the check in beforeAction, this one does not exclude ViewMember, so a view
		// reference now blocks the delete too.
		checkQuote.setCheckChild(true);
		QuoteCheckResult quote = MemberQuote.get().checkQuoteResult(checkQuote);
		if(quote.isHasQuote()){
            getView().showMessage(ResManager.loadKDString("维度成员已被引用，不可删除", "DimMemBaseAction_22", "epm-eb-cube", new Object[0]),
					quote.getMsg(),
				MessageTypes.Default);
			setDoAction(false);
		}

		// Covers both a veto from the parent class and a failed reference check above.
		if (!isDoAction()) {
			return;
		}

		LogStats stats = new LogStats("budget-log : ");
		stats.addInfo("begin-delete-member.");
		// The finally block makes sure the end marker and the collected stats are logged even when
		// deleteMember throws.
		try {
			deleteMember(stats);
		}finally {
			stats.addInfo("end-delete-member.");
			log.info(stats.toString());
		}
	}

	/**
	 * Loads the selected subtree, deletes it and its related data in a new transaction, then syncs
	 * OLAP and posts a change event outside that transaction.
	 */
	private void deleteMember(LogStats stats) {
		long selectMemberId = getDimInfo().getMember().getId();
		long modelId = getDimInfo().getModel().getId();
		long dimensionId = getDimInfo().getDimension().getId();
		String entityNumber = getDimInfo().getDimension().getMembermodel();

		// For the Account dimension, each member's dataset id and number are also loaded so
		// syncOlapMember can group cube updates by dataset.
		String fields = SysDimensionEnum.Account.getNumber().equals(getDimInfo().getDimension().getNumber()) ?
				"id,number,dataset.id,dataset.number" : "id,number";
		List<Map<String, Object>> children = DimensionServiceHelper.getAllChildrenObject(entityNumber, modelId, dimensionId, selectMemberId, fields, true);
		// Both lists are sized from the query result and filled by index, so position i in each
		// list describes the same member.
		memberIds = Lists.newArrayListWithExpectedSize(children.size());
		memberNumbers = Lists.newArrayListWithExpectedSize(children.size());
		for (Map<String, Object> child : children) {
			memberIds.add((Long) child.get("id"));
			memberNumbers.add((String) child.get("number"));
		}
		//删除维度成员
		try (TXHandle tx = TX.requiresNew("deleteMember")) {
			// A new transaction is used, so it commits or rolls back on its own. Any Throwable is
			// logged, marks a rollback and is rethrown as a KDBizException carrying only the
			// message.
			try {
				DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter("id", "in" ,memberIds)});
				stats.add("over-delete-member.");

				//成员树表更新根据查询结果更新父级节点的是否末级
				DimensionServiceHelper.updateIsLeafByParentId(getDimInfo().getMember().getParentId(),modelId,dimensionId,entityNumber);
				stats.add("over-update-parent-leaf.");

				//更新主体从签
				updateMainSubSign();

				//同时是实体树才删除内部公司树>>>>>>>>>>>>>>>>>>>>>>>
				if ("epm_entitymembertree".equals(entityNumber) && !memberNumbers.isEmpty()) {
					// Internal-company rows are matched to the deleted entity members by model and
					// number, not by id.
					QFBuilder builder = new QFBuilder();
					builder.add("model", "=", modelId);
					builder.add("number", "in", memberNumbers);
					List<Long> icIds = Lists.newArrayListWithExpectedSize(memberNumbers.size());
					// Parents go into a set so that a parent shared by several matches is updated
					// once.
					Set<Long> parentIds = Sets.newHashSetWithExpectedSize(2);
					Long icDimensionId = 0L;
					try (DataSet ds = QueryServiceHelper.queryDataSet("queryICIds", "epm_icmembertree",
							"id,parent,dimension", builder.toArray(), null)) {
						if (ds != null) {
							for (Row row : ds) {
								icIds.add(row.getLong("id"));
								parentIds.add(row.getLong("parent"));
								// icDimensionId ends up as the dimension of the last row read; it
								// stays 0 when nothing matched.
								icDimensionId = row.getLong("dimension");
							}
						}
					}
					//delete
					BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("epm_icmembertree"), icIds.toArray());
					//update icmember isleaf
					DimensionServiceHelper.updateIsLeafByParentId(parentIds.toArray(new Long[0])
							, modelId, icDimensionId, "epm_icmembertree");
					//update property
					CustomPropertyUtils.deletePropertyByRef(icIds);
					stats.add("over-delete-IC-member.");
				}
				//同时是实体树才删除内部公司树<<<<<<<<<<<<<<<<<<<<<<

				//删除授权记录
				MembPermRecordUtil.delDetailRecordByMembIds(memberIds);
				stats.add("over-delete-member-permission.");
				CustomPropertyUtils.deletePropertyByRef(memberIds);
				stats.add("over-delete-member-propertyRef.");
			} catch (Throwable ex) {
				log.error("delete-member-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			}finally {
				// Runs in finally, so the dimension version is bumped whenever any ids were
				// collected, even if the transaction was rolled back.
				if (memberIds.size() > 0) {
					// 更新维度版本号
					CubeUtils.updateDimensionVersion(modelId, dimensionId);
				}
			}
		}

		// Runs after the transaction block has closed, so the cube sync is not part of the
		// rollback.
		syncOlapMember(children);
		stats.add("over-sync-shrek.");

		// This local set shadows the field and holds only the parent id, which is what the
		// factory-change event receives.
		Set<Long> memberIds = Collections.singleton(getDimInfo().getMember().getParentId());
		Long userId = UserUtils.getUserId();
		String traceId = RequestContext.get().getTraceId();
		// The event is posted asynchronously, so its handlers run after this method returns.
		EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimensionId, memberIds, userId, traceId));
		stats.add("over-factory-change-shrek.");
	}

	/**
	 * If the parent now has no children, rows with the parent's number in the sub models
	 * (getAllSubIds) get their sub sign updated to "3". It needs a non-empty member entity, a
	 * nonzero parent id and at least one sub model.
	 */
	private void updateMainSubSign(){
		//若删除的父节点只有当前节点一个子节点，需要查询是否需要更新是否子主体从签
		DimManagerInfo dimManagerInfo = this.getDimInfo();
		if (dimManagerInfo != null) {
			Long modelId = dimManagerInfo.getModel().getId();
			Long parentId = dimManagerInfo.getMember().getParentId();
			String dataMeta = dimManagerInfo.getDimension().getMembermodel();
			Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelId);
			if (StringUtils.isNotEmpty(dataMeta) && parentId != 0L
					&& allSubIds != null && allSubIds.size() > 0
					&& mainSubCheckIsLeaf(dataMeta, parentId)) {
				QFilter qFilter = new QFilter("id", "=", parentId);
				DynamicObject dynamicObject = QueryServiceHelper.queryOne(dataMeta, "number", qFilter.toArray());
				if (dynamicObject != null) {
					qFilter = new QFilter("model", "in", allSubIds);
					qFilter.and("number", "=", dynamicObject.getString("number"));
					DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
					if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
						Set<Long> ids = new HashSet<>(16);
						dynamicObjects.forEach(e -> {
							ids.add(e.getLong("id"));
						});
						BgmdMainSubControlHelper.getInstance().updateSubSign(dataMeta, "3", ids);
					}
				}
			}
		}
	}

	/**
	 * Returns true when no row names parentId as its parent, meaning the parent has become a leaf
	 * after the delete.
	 */
	private Boolean mainSubCheckIsLeaf(String dataMeta, Long parentId){
		QFilter qFilter = new QFilter("parent", "=", parentId);
		return !QueryServiceHelper.exists(dataMeta, qFilter.toArray());
	}

	private void syncOlapMember(List<Map<String, Object>> members){
		// There is nothing to drop when the deleted subtree is empty.
		if (members == null || members.isEmpty()) {
			return;
		}
		long modelId = getDimInfo().getModel().getId();
		String dimNum = getDimInfo().getDimension().getNumber();
		List<String> memberNumbers = new ArrayList<>(members.size());
		members.forEach(m -> memberNumbers.add((String) m.get("number")));

		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
		// Skips cube changes entirely when needDMLOlap reports that the model does not need them.
		if (!ShrekOlapServiceHelper.needDMLOlap(model)) {
			return;
		}
		List<Dataset> deleteDataSets;
		List<Dataset> updateDataSets;
		// For Account in a model where isBgmd is true, datasets come from the members themselves
		// and are deduplicated by id in first-seen order. For example, members in datasets A, B, A
		// give [A, B], and that list is used for both dropping and updating.
		if (SysDimensionEnum.Account.getNumber().equals(dimNum) && getDimInfo().getModel().isBgmd()) {
			Map<Long, Dataset> datasetsById = new LinkedHashMap<>();
			members.forEach(m -> datasetsById.computeIfAbsent((Long) m.get("dataset.id"),
					f -> new Dataset((Long) m.get("dataset.id"), (String) m.get("dataset.number"))));
			deleteDataSets = new ArrayList<>(datasetsById.values());
			updateDataSets = new ArrayList<>(datasetsById.values());
		} else {
			// Otherwise, the datasets to drop from and to update come from the model for this
			// dimension.
			deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNum);
			updateDataSets = DatasetServiceHelper.getDatasets(model, dimNum);
		}

		Model modelObj = Model.of(model);
		ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
		// Removes every deleted member number from the cubes of the delete datasets.
		ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNum, memberNumbers);

		String entityNumber = getDimInfo().getDimension().getMembermodel();
		String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
		long parentId = getDimInfo().getMember().getParentId();
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields, new QFilter[]{
				new QFilter("id", "=", parentId)
		});
		List<DynamicObject> children;
		if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
			// Account children are queried within the first update dataset's id; other dimensions
			// query children by parent in the member entity.
			children = DimensionServiceHelper.queryAccountChildren(selectFields, parentId, updateDataSets.get(0).getId());
		} else {
			children = DimensionServiceHelper.queryChildren(selectFields, parentId, entityNumber);
		}
		// Drops any row whose number equals the deleted member's number, so the parent rebuilt
		// below does not list it.
		children = children.stream().filter(d -> !getDimInfo().getMember().getNumber().equals(d.getString("number")))
				.collect(Collectors.toList());
		//更新方案
		ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, dimNum, Member.of(parent, children, SysDimensionEnum.Account.getNumber().equals(dimNum)), config);

		// Entity deletions are mirrored into InternalCompany cubes. The same numbers are dropped,
		// then the fixed parents ICOEntity and ICEntity are rebuilt from their current children.
		if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
			//update internal company
			deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, SysDimensionEnum.InternalCompany.getNumber());
			updateDataSets = DatasetServiceHelper.getDatasets(model, SysDimensionEnum.InternalCompany.getNumber());
			ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, SysDimensionEnum.InternalCompany.getNumber(), memberNumbers);

			//internal company tree
			parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", getDimInfo().getModel().getId(), "ICOEntity", selectFields);
			// Children are read again from the internal-company tree after its rows were deleted
			// in deleteMember.
			children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
			//update
			ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(), Member.of(parent, children, false), config);

			//internal tree
			parent = DimensionServiceHelper.queryMemberByNumber("epm_icmembertree", getDimInfo().getModel().getId(), "ICEntity", selectFields);
			// Same rebuild as above, applied to the ICEntity parent.
			children = DimensionServiceHelper.queryChildren(selectFields, parent.getLong("id"), "epm_icmembertree");
			//update
			ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, SysDimensionEnum.InternalCompany.getNumber(), Member.of(parent, children, false), config);
		}
	}

	@Override
	public void afterAction() {
		super.afterAction();
		// The two plugin-type checks are independent; each one refreshes the member display and
		// clears the cache of the plugin type it matches.
		if (getPlugin() instanceof BaseDimensionManager) {
			((BaseDimensionManager)getPlugin()).refreshMember();
			((BaseDimensionManager)getPlugin()).clearCache();
		}
		if (getPlugin() instanceof DataSetListPlugin) {
			((DataSetListPlugin) getPlugin()).refreshMembers();
			((DataSetListPlugin) getPlugin()).clearCache();
		}

		getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_71", "epm-eb-formplugin", new Object[0]), 1000);

		String opName = ResManager.loadKDString("删除维度成员", "DimensionManagerList_32", "epm-eb-formplugin", new Object[0]);
		String opDescription = ResManager.loadResFormat("删除(%1)维度的成员", "DimensionManagerList_33", "epm-eb-formplugin",
				new Object[]{ getDimInfo().getModel().getNumber() });
		// The deleted numbers are joined with commas and appended directly to the description in
		// the log entry.
		String opDetail = StringUtils.join(memberNumbers, ',');
		writeLog(opName, opDescription+opDetail);

		// 发布cubemember事件
		long modelId = getDimInfo().getModel().getId();
		long dimensionId = getDimInfo().getDimension().getId();
		// viewId falls back to 0 when no view is selected.
		long viewId = (getDimInfo().getView() != null ? getDimInfo().getView().getId() : 0L);
		// memberIds is still null if deleteMember never ran; otherwise those ids are removed from
		// the cube member cache for this model, dimension and view.
		if(memberIds != null) {
			CubeUtils.get().deleteMember(modelId, dimensionId, viewId, memberIds.toArray(new Long[0]));
		}
	}
}
