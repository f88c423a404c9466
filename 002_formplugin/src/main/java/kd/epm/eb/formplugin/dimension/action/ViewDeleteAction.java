/*
 * Deletes the selected dimension view, together with every view below it in the view tree and the
 * members those views hold. beforeAction rejects a view with a null id and refuses a view that is
 * referenced; otherwise it asks for a Yes/No confirmation tagged "delViewConfirmBack". For an
 * intercompany entity dimension, beforeAction skips the confirmation and calls deleteICView at
 * once. doAction checks references again and then runs deleteView. deleteView removes the views
 * and their members in a new transaction, then removes the matching IC_ views and any
 * analysis-view members no view still uses. afterAction rebuilds the view tree.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;

import org.jetbrains.annotations.NotNull;

/**
 * @description :  删除视图
 */
public class ViewDeleteAction extends BaseOperationAction {

	public ViewDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	@Override
	public boolean isCallBack() {
		return true;
	}

	@Override
	public void beforeAction() {
		super.beforeAction();
		// The base class may already have vetoed the action, so nothing below runs in that case.
		if (!isBeforeAction()) {
			return;
		}

		Long viewId = getDimInfo().getViewId();
		// A null view id is treated as the system preset view, which cannot be deleted, so the
		// action stops with a tip.
		if (IDUtils.isNull(viewId)) {
			this.setBeforeAction(false);
			getView().showTipNotification(ResManager.loadKDString("不可删除系统预置视图内容", "DimensionManagerList_10", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// For an intercompany entity dimension the normal flow is switched off, so no confirmation
		// is shown and doAction does not delete. Instead deleteICView runs immediately.
		if (((BaseDimensionManager) getPlugin()).isICEntity(getDimInfo())) {
			this.setBeforeAction(false);
			//往来实体
			deleteICView();
			return;
		}
		// 被引用的视图不可删除
		if (this.checkDimQuote()) {
			this.setBeforeAction(false);
			return;
		}
		// Every branch that vetoes the action has already returned, so reaching this point means
		// the confirmation should be shown.
		if (isBeforeAction()) {
			//删除视图有二次确认
			getView().showConfirm(ResManager.loadKDString("删除该视图的同时会删除其包含的所有视图成员，是否继续删除？", "DimensionManagerList_11", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("delViewConfirmBack"));
		}


	}

	/**
	 * Builds a VIEW-type reference check for the current model, dimension and view. When a
	 * reference exists, it shows the checker's detail message and returns true. Both beforeAction
	 * and doAction call it, so a reference that appears while the prompt is open still blocks the
	 * deletion.
	 */
	private boolean checkDimQuote() {
		CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModelId(), getDimInfo().getDimensionId(), getDimInfo().getViewId(), MemberTypeEnum.VIEW);
		QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
		if (check.isHasQuote()) {
			getView().showMessage(ResManager.loadKDString("视图已被引用，不可删除", "ViewDeleteAction_0", "epm-eb-formplugin", new Object[0]),
					check.getMsg(), MessageTypes.Default);
		}
		return check.isHasQuote();
	}

	@Override
	public void doAction() {
		super.doAction();
		// This repeats the reference check at execution time, because the confirmation may come
		// back some time after the first check.
		if (this.checkDimQuote()) {
			this.setDoAction(false);
		}
		if (isDoAction()) {
			deleteView();
		}
	}

	/**
	 * Deletes the views in the subtree of the focused tree node, not just the single view held in
	 * dimInfo.
	 */
	private void deleteView() {
		Long modelId = getDimInfo().getModelId();
		Long dimensionId = getDimInfo().getDimensionId();
		String modelNumber = getDimInfo().getModel().getNumber();
		String dimensionNumber = getDimInfo().getDimension().getNumber();
		String viewNumber = getDimInfo().getView().getNumber();
		TreeView viewTree = (TreeView) ((BaseDimensionManager) this.getPlugin()).getControl("viewtree");
		String focusNodeId = viewTree.getTreeState().getFocusNodeId();
		// The tree is rebuilt from the Base64 snapshot in the page cache under "viewTreeCache".
		// The focused node must exist in that snapshot for the id collection below to work.
		TreeNode viewTreeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(getPageCache().get("viewTreeCache"));
		TreeNode treeNode = viewTreeNode.getTreeNode(focusNodeId, 20);
		List<Long> viewIds = new LinkedList<>();
		//找到当前被选中的视图节点，包含在当前视图的所有的下层视图都删除
		getViewTreeId(treeNode, viewIds);
		List<String> viewNumbers = new LinkedList<>();
		// Only the selected view's own number is collected here, so deleteRefICView targets just
		// its IC_ counterpart and not those of the descendant views.
		viewNumbers.add(getDimInfo().getView().getNumber());
		String pNodeId = treeNode.getParentid();
		// The permission version is updated on the parent view, unless the node is top-level
		// (parent null or "0"), in which case the node's own id is used. For example, node "101"
		// under parent "55" gives 55, while node "101" under "0" gives 101.
		Long pViewId = pNodeId != null && !pNodeId.equals("0") ? Long.valueOf(pNodeId) : Long.valueOf(treeNode.getId());
		// Everything below, including the IC view and member cleanup, shares one new transaction.
		// Any exception marks a rollback and is rethrown as KDBizException with the same message.
		try (TXHandle tx  = TX.requiresNew("deleteView")) {
			try {
				QFilter model = new QFilter("model", "=", modelId);
				// The model filter is paired with the id list so that only views of the current
				// model are deleted.
				QFilter filter = new QFilter("id", "in", viewIds);
				// 删除eb_dimensionview
				DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{filter, model});
				//记录操作日志
				String op = ResManager.loadKDString("体系：%1, 维度 :%2, 删除视图：", "DimensionManagerList_30", "epm-eb-formplugin", new Object[]{modelNumber, dimensionNumber, viewNumber});
				writeLog(ResManager.loadKDString("删除视图", "DimensionManagerList_31", "epm-eb-formplugin", new Object[0]), op);
				// 删除eb_viewmember(或者删除t_eb_changetypemembertree)
				QFBuilder builder = new QFBuilder();
				builder.add("model", "=", modelId);
				builder.add("dimension", "=", dimensionId);
				builder.add("view", "in", viewIds);
				// Change-type dimensions keep their view members in epm_changetypemembertree;
				// other dimensions keep them in eb_viewmember.
				if (((BaseDimensionManager) this.getPlugin()).isChangeType(getDimInfo())) {
					DeleteServiceHelper.delete("epm_changetypemembertree", builder.toArray());
				} else {
					DeleteServiceHelper.delete("eb_viewmember", builder.toArray());
				}
				// 针对组织维度视图，删除对应的往来视图
				this.deleteRefICView(viewNumbers);
				// 清理不再被视图引用的分析视图成员
				this.clearViewMember();
				DimMembPermVerHelper.updateVer4MembChanged(pViewId, modelId, dimensionId, "updatePermVer4viewDel");
				getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
			} catch (Exception ex) {
				log.error("deleteView-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			} finally {
				// The finally block calls CubeUtils.deleteView for every collected id whatever the
				// outcome, including after a rollback.
				viewIds.forEach(viewId -> {
					CubeUtils.get().deleteView(modelId,dimensionId, viewId);
				});
			}
		}

	}

	/**
	 * Walks the tree depth-first and adds each node before its children. For example, a root 10
	 * with children 11 (which has child 12) and 13 gives [10, 11, 12, 13]. Each node id must parse
	 * as a Long.
	 */
	private void getViewTreeId(TreeNode treeNode, List<Long> viewIds) {
		viewIds.add(Long.valueOf(treeNode.getId()));
		List<TreeNode> children = treeNode.getChildren();
		if (children != null) {
			Iterator iterator = children.iterator();

			while (iterator.hasNext()) {
				TreeNode child = (TreeNode) iterator.next();
				this.getViewTreeId(child, viewIds);
			}
		}
	}

	private void deleteRefICView(List<String> viewNumbers) {
		// Only the Entity system dimension has IC_ counterpart views, so any other dimension
		// returns here.
		if (!getDimInfo().getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
			return;
		}
		// Each number gets the "IC_" prefix; for example, view "V01" maps to "IC_V01".
		List<String> icViewNumbers = new ArrayList(viewNumbers.size());
		viewNumbers.forEach(viewNumber -> {
			icViewNumbers.add("IC_" + viewNumber);
		});
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", getDimInfo().getModelId());
		builder.add("number", "in", icViewNumbers);
		List<Long> icViewIds = new ArrayList(icViewNumbers.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet("", "eb_dimensionview", "id", builder.toArrays(), null);) {
			if (ds != null) {
				Iterator iterator = ds.iterator();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					icViewIds.add(row.getLong("id"));
				}
			}
		}
		// Deletes the IC views and their eb_viewmember rows only when a matching view was found.
		// Called from deleteView, this runs inside that method's transaction.
		if (icViewIds.size() > 0) {
			DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{new QFilter("id", "in", icViewIds)});
			DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("model", "=", getDimInfo().getModelId()), new QFilter("view", "in", icViewIds)});
		}
	}

	/**
	 * Runs only for the entity member tree model and epm_userdefinedmembertree. It gathers the
	 * dimension's ANALYZE_VIEW-source members from the member table, drops those still listed in
	 * t_eb_viewmember under any view, and deletes the rest. For example, candidates {1, 2, 3} with
	 * only 2 still referenced leaves {1, 3} to delete.
	 */
	private void clearViewMember() {
		String memberModel = getDimInfo().getDimension().getMembermodel();
		if (SysDimensionEnum.Entity.getMemberTreemodel().equals(memberModel) || "epm_userdefinedmembertree".equals(memberModel)) {
			QFBuilder builder = new QFBuilder();
			builder.add("model", "=", getDimInfo().getModelId());
			builder.add("dimension", "=", getDimInfo().getDimensionId());
			builder.add("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid from ", new Object[0]).append(SysDimensionEnum.getMemberTableByNumber(getDimInfo().getDimension().getNumber()), new Object[0]).append(" where fmodelid = ?", new Object[]{getDimInfo().getModelId()});
			sql.append(" and fdimensionid = ?", new Object[]{getDimInfo().getDimensionId()});
			sql.append(" and fmembersource = ?", new Object[]{MemberSourceEnum.ANALYZE_VIEW.getIndex()});
			Set<Long> memberIds = Sets.newLinkedHashSet();
			try( DataSet ds = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql)){
				if (ds != null) {
					Iterator iterator = ds.iterator();
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						memberIds.add(row.getLong("fid"));
					}

				}
			}
			if (!memberIds.isEmpty()) {
				sql = new SqlBuilder();
				// At this point the deleted views' member rows are already gone, so only members
				// still used by some remaining view are found here.
				sql.append("select distinct fmemberid from t_eb_viewmember where ", new Object[0]).appendIn("fmemberid", memberIds.toArray());
				try( DataSet ds1 = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql);){
					if (ds1 != null) {
						Iterator iterator = ds1.iterator();
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							memberIds.remove(row.getLong("fmemberid"));
						}
					}
				}

				if (!memberIds.isEmpty()) {
					DeleteServiceHelper.delete(getDimInfo().getDimension().getMembermodel(), new QFilter[]{new QFilter("id", "in", memberIds)});
				}
			}
		}
	}

	/**
	 * Deletes every view of the intercompany dimension that has no Entity-dimension counterpart,
	 * not only the selected one. For example, Entity views V1 and V2 give IC_V1 and IC_V2, so IC
	 * views IC_V1 and IC_V3 lead to deleting IC_V3 only. On failure the exception is rethrown, so
	 * the tree reload at the end does not run.
	 */
	protected void deleteICView() {
		Long modelId = getDimInfo().getModelId();
		Long ICEntityId = getDimInfo().getDimensionId();
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("dimension.number", "=", "Entity");
		Map<Object, DynamicObject> entityViews = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,number", builder.toArray());
		List<String> entityViewNumbers = entityViews.values().stream().map(v -> "IC_" + v.getString("number")).collect(Collectors.toList());
		builder.clear();
		builder.add("model", "=", modelId);
		builder.add("dimension", "=", ICEntityId);
		Map<Object, DynamicObject> icEntityViews = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id,number", builder.toArray());
		List<Long> delIcViewIds = icEntityViews.values().stream().filter(v ->
				!entityViewNumbers.contains(v.getString("number"))
		).map(v -> v.getLong("id")).collect(Collectors.toList());
		// When every IC view still has a matching Entity view, the method only shows a tip and
		// changes nothing.
		if (delIcViewIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有可删除的往来组织视图。", "DimensionManagerList_60", "epm-eb-formplugin", new Object[0]));
			return;
		}
		try (TXHandle tx = TX.requiresNew("delIcAsynView")){
			try {
				//1、删除eb_dimensionview
				DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{new QFilter("id", "in", delIcViewIds)});
				//2、删除eb_viewmember
				DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("view", "in", delIcViewIds)});

				getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
			} catch (Exception ex) {
				log.error("deleteICView-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			} finally {
				delIcViewIds.forEach(delIcviewId -> {
					CubeUtils.get().deleteView(modelId, ICEntityId, delIcviewId);
				});
			}
		}


		((DimensionManagerList) getPlugin()).initViewTree();
	}

	@Override
	public void afterAction() {
		// Rebuilds the view tree so that the deleted views disappear from it.
		super.afterAction();
		((DimensionManagerList) getPlugin()).initViewTree();


	}
}
