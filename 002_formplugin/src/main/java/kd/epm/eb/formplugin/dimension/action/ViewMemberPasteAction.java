/*
 * Moves a previously cut view member and its whole subtree under the currently selected view
 * member. beforeAction reads the cut member, a Base64-serialized DimManagerInfo kept in the page
 * cache under "cutViewMemberIds", and rejects the paste on any mismatch in model, dimension or
 * view, a missing or leaf target, a conflict in the nearest real ancestor, a move into its own
 * subtree, or an unchanged parent. If every check passes it raises an OK/Cancel confirm tied to
 * the plugin under "pasteMemberConfirmBack". doAction then rewrites longnumber, level, parent and
 * dseq, saves them in a new transaction, clears the cache entry, and afterAction refreshes the
 * tree and writes an operation log.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.MemberInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

public class ViewMemberPasteAction extends MemberPermAction{

	public ViewMemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,@NotNull DimManagerInfo dimInfo) {
		super(view, plugin, dataModel, pageCache, dimInfo);
	}

	/**
	 * Returns true because this action completes through a callback: beforeAction ends by showing
	 * a confirm dialog instead of pasting directly.
	 */
	@Override
	public boolean isCallBack() {
		return true;
	}

	@Override
	public void beforeAction() {

		super.beforeAction();			
		// If the base check has already failed, none of the paste checks below apply.
		if(!this.isBeforeAction()){
			return;
		}
		
		String cutMemberCache = this.getPageCache().get("cutViewMemberIds");
		if (StringUtils.isEmpty(cutMemberCache)) {
			this.setBeforeAction(false);
			this.getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimensionManagerList_18", "epm-eb-formplugin"));
			return;			
		}
		DimManagerInfo dimInfo = this.getDimInfo();
		ModelInfo modelInfo = dimInfo.getModel();
		DimensionInfo dimensionInfo = dimInfo.getDimension();
		MemberInfo selectMemberInfo = dimInfo.getMember();
		long modelId = modelInfo.getId();
		long dimensionId = dimensionInfo.getId();
		String dimensionNumber = dimensionInfo.getNumber();
		DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
		// Model, dimension and view are checked in that order, and each mismatch stops with its
		// own message and clears the before-action flag.
		if (cutMemberInfo.getModel().getId() != modelId) {
			this.setBeforeAction(false);
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前体系(%1)与剪切成员的体系(%2)不一致。", "DimensionManagerList_67", "epm-eb-formplugin",
					this.getDimInfo().getModel().getNumber(), cutMemberInfo.getModel().getNumber()));
			return;
		}
		if (cutMemberInfo.getDimension().getId() != dimensionId) {
			this.setBeforeAction(false);
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前维度(%1)与剪切成员的维度(%2)不一致。", "DimensionManagerList_68", "epm-eb-formplugin", dimensionNumber,
					cutMemberInfo.getDimension().getNumber()));
			return;
		}
		if(!IDUtils.equals(cutMemberInfo.getViewId(), dimInfo.getViewId())){
			this.setBeforeAction(false);
			this.getView().showTipNotification(ResManager.loadResFormat(
					"当前视图(%1)与剪切成员的视图(%2)不一致。", "DimensionManagerList_78", "epm-eb-formplugin", 
					this.getDimInfo().getView().getName(),cutMemberInfo.getView().getNumber()));
			return;
		}
		// The cut member is read again by view and number, so a member removed since it was cut is
		// caught here.
		QFilter cutQfilter = new QFilter("view", QCP.equals, cutMemberInfo.getViewId())
				.and(new QFilter("number", QCP.equals, cutMemberInfo.getMember().getNumber()));
		DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,parent.number,longnumber,membersource",cutQfilter.toArray());
		if (cutMember == null) {
			this.setBeforeAction(false);
			this.getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
			return;
		}
		QFilter selectQfilter = new QFilter("view", QCP.equals, dimInfo.getViewId()).and(new QFilter("number", QCP.equals, selectMemberInfo.getNumber()));
		DynamicObject selectMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,longnumber,membersource,isleaf",selectQfilter.toArray());
		if (selectMember == null) {
			this.setBeforeAction(false);
			this.getView().showMessage(ResManager.loadKDString("成员不存在，请选择其他成员。", "DimMemBaseAction_50", "epm-eb-cube"));
			return;
		}
		// A leaf target is refused because the paste would give it a child.
		if (selectMember.getBoolean("isleaf")) {
			this.setBeforeAction(false);
			this.getView().showMessage(ResManager.loadKDString("明细成员不允许新增下级。", "DimMemBaseAction_49", "epm-eb-cube"));
			return;
		}
		
		//校验公共维度成员上下级
		String selectRealMember =null;
		// A real member (membersource "0") is its own reference. Otherwise the deepest real
		// ancestor is taken from its longnumber with its own segment dropped; for example, A!B!C
		// with C not real looks up A and B and returns the deeper of the two whose membersource is
		// "0".
		if("0".equals(selectMember.getString("membersource"))){
			selectRealMember = selectMember.getString("number");
		}else{
			String[] selectNumbers = selectMember.getString("longnumber").split("!");
			selectRealMember =this.getFirstRealMemberNumber(this.removeLastOne(selectNumbers),dimInfo.getViewId());
		}
		
		// The cut member's own segment is always dropped, so its reference is the nearest real
		// ancestor above it. This must equal the target's reference, otherwise the paste would
		// conflict with the base view.
		String [] numbers = cutMember.getString("longnumber").split("!");
		String cutRealParentMember = this.getFirstRealMemberNumber(this.removeLastOne(numbers),cutMemberInfo.getViewId());
		
		if(!StringUtils.equals(cutRealParentMember, selectRealMember)){
			this.setBeforeAction(false);
			this.getView().showMessage(ResManager.loadKDString("粘贴后与基准视图冲突，不允许粘贴。", "DimMemBaseAction_52", "epm-eb-cube"));
			return;
		}
		
	
		String cutLongNumber = cutMember.getString("longnumber");
		String selectLongNumber = selectMember.getString("longnumber");
		// 仅当选中成员是剪切成员自身或其下级时拒绝
		if ((selectLongNumber + "!").startsWith(cutLongNumber + "!")) {
			this.setBeforeAction(false);
			this.getView()
					.showTipNotification(ResManager.loadKDString("不可将剪切成员粘贴到自身或自身下级成员下。", "DimMemBaseAction_9", "epm-eb-cube"));
			return;
		}
		// Pasting under the member's current parent would change nothing, so it is rejected.
		if (StringUtils.equals(selectMember.getString("number"), cutMember.getString("parent.number"))) {
			this.setBeforeAction(false);
			this.getView().showTipNotification(ResManager.loadKDString("剪切的成员的上级未改变。", "DimMemBaseAction_54", "epm-eb-cube"));
			return;
		}

		// Every failed check returns early, so this point is reached only with the flag still set.
		if (this.isBeforeAction()) {
			String msg = ResManager.loadKDString("是否确定将剪切的成员及其所有下级成员粘贴为当前选择的成员的下级成员？",
					"DimensionManagerList_20", "epm-eb-formplugin");
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("pasteMemberConfirmBack", this.getPlugin()));
		}
	}
	

	private String[] removeLastOne(String[] selectNumbers){
		// A longnumber with a single segment gives an empty array, because split never returns
		// fewer than one element.
		return Arrays.copyOf(selectNumbers, selectNumbers.length-1);
	}
	
	
	/**
	 * 获取给定编号中层级最深的实际成员(membersource为0)的编号
	 * @param numbers 成员编号
	 * @param viewId 视图ID
	 */
	private String getFirstRealMemberNumber(String[] numbers,Long viewId){
		QFilter qFilter = new QFilter("view", QCP.equals, viewId)
				.and(new QFilter("number", QCP.in, numbers));
		// Sorting by level descending means the first real member found is the deepest one in the
		// chain. The method returns null when none of the numbers is a real member.
		DynamicObjectCollection members = QueryServiceHelper.query("eb_viewmember", "", qFilter.toArray(),"level desc");
		for(DynamicObject dynamicObject : members){
			if("0".equals(dynamicObject.getString("membersource"))){
				return dynamicObject.getString("number");
			}
		}
		return null;
	}
	
	@Override
	public void doAction() {		
		super.doAction();
		// The paste runs only if the base step left the do-action flag set.
		if(!this.isDoAction()){
			return;
		}
		this.memberPaste();
	}

	private void memberPaste() {
		// 取出缓存中的剪切成员信息
		String cutMemberCache = this.getPageCache().get("cutViewMemberIds");
		if (StringUtils.isEmpty(cutMemberCache)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先剪切成员。", "DimMemBaseAction_41", "epm-eb-cube"));
			return;
		}
		DimManagerInfo dimInfo = this.getDimInfo();
		DimManagerInfo cutMemberInfo = (DimManagerInfo) SerializationUtils.deSerializeFromBase64(cutMemberCache);
		// Every query here uses the cut member's view ID; beforeAction already required it to
		// equal the current view.
		Long viewId = cutMemberInfo.getViewId();
		QFilter cutQfilter = new QFilter("view", QCP.equals, viewId)
				.and(new QFilter("number", QCP.equals, cutMemberInfo.getMember().getNumber()));
		DynamicObject cutMember = QueryServiceHelper.queryOne("eb_viewmember", "id,number,longnumber",cutQfilter.toArray());
		if (cutMember == null) {
			this.setBeforeAction(false);
			this.getView().showMessage(ResManager.loadKDString("剪切的成员不存在。", "DimMemBaseAction_48", "epm-eb-cube"));
			return;
		}

		// 剪切成员自身及其所有下级
		String cutLongNumber = cutMember.getString("longnumber");
		// The exact longnumber matches the cut member and the "!%" prefix matches all its
		// descendants. Ordering by level puts every parent before its children, so load[0] is the
		// cut member.
		QFilter qFilter = new QFilter("view", QCP.equals, viewId)
				.and(new QFilter("longnumber", QCP.equals, cutLongNumber)
						.or(new QFilter("longnumber", QCP.like, cutLongNumber + "!%")));
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_viewmember",
				"id,number, longnumber, parent, level, dseq, modifytime, modifier", qFilter.toArray(), "level");
		if (load == null || load.length == 0) {
			this.getStats().addInfo("load is null.");
			return;
		}
		Map<Long, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(load.length);
		for (DynamicObject object : load) {
			memberMap.put(object.getLong("id"), object);
		}
		// The root is looked up by the cached ID; if that ID is not among the loaded rows, nothing
		// is saved.
		DynamicObject _cutMember = memberMap.get(cutMemberInfo.getMember().getId());
		if (_cutMember == null) {
			this.getView().showTipNotification(ResManager.loadKDString("找不到剪切成员，请刷新后重试。", "DimensionManagerList_35", "epm-eb-formplugin"));
			return;
		}
		//获取当前成员
		MemberInfo currMember = this.getDimInfo().getMember();
		// For example, with the target at A!B (level 2) whose children's largest dseq is 3, a cut
		// member X becomes A!B!X at level 3 with dseq 4.
		_cutMember.set("longnumber", currMember.getLongnumber() + "!" + _cutMember.getString("number"));
		_cutMember.set("level", currMember.getLevel() + 1);
		_cutMember.set("parent", currMember.getId());
		_cutMember.set("dseq", this.getDSeq(currMember.getId()) + 1);
		int in = load.length;
		// Each child's parent sits earlier in the level order and is the same instance held in the
		// map, so its longnumber and level are already updated when the child reads them. For
		// example, Y under X becomes A!B!X!Y at level 4.
		for (int i = 1; i < in; i++) {
			DynamicObject _child = load[i];
			DynamicObject _parent = memberMap.get(_child.getDynamicObject("parent").getLong("id"));
			_child.set("longnumber", _parent.getString("longnumber") + "!" + _child.getString("number"));
			_child.set("level", _parent.getInt("level") + 1);
		}
		// The subtree save and the target's isleaf update share one new transaction. Any exception
		// marks it for rollback and is rethrown as KDBizException with the original message.
		try (TXHandle tx = TX.requiresNew("pasteMember")) {
			try {
				SaveServiceHelper.save(load);
				//更新当前成员的isleaf
				QFilter sFilter = new QFilter("view", QCP.equals, dimInfo.getViewId())
						.and(new QFilter("number", QCP.equals, currMember.getNumber()));
				DynamicObject member = BusinessDataServiceHelper.loadSingle("eb_viewmember", "id,number,isleaf",sFilter.toArray());
				if(member != null){
					member.set("isleaf", false);
					SaveServiceHelper.save(new DynamicObject[] { member });
				}
			} catch (Exception ex) {
				log.error("member-paste-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			}
		}
		// The cache entry is removed only after a successful save, so the same cut cannot be
		// pasted twice.
		if (this.isBeforeAction()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("粘贴成功。", "DimensionManagerList_36", "epm-eb-formplugin"));
		}
		this.getPageCache().remove("cutViewMemberIds");
	}

	/**
	 * Returns the largest dseq among the member's children, using a descending sort limited to one
	 * row, or 0 when it has none. Adding 1 to this places the pasted member last.
	 */
	private int getDSeq(long memberId) {
		QFBuilder builder = new QFBuilder();
		builder.add("parent", QCP.equals, memberId);
		int seq = 0;
		try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", "eb_viewmember",
				"dseq", builder.toArrays(), "dseq desc", 1)) {
			if (ds != null && ds.hasNext()) {
				seq = ds.next().getInteger("dseq");
			}
		}
		return seq;
	}

	@Override
	public void afterAction() {
		super.afterAction();
		// 刷新成员
		if (this.getPlugin() instanceof BaseDimensionManager) {
			((BaseDimensionManager) this.getPlugin()).refreshMember();
		}

		String opName = ResManager.loadKDString("维度成员粘贴", "MemberPasteAction_0", "epm-eb-formplugin");
		String opDescription = ResManager.loadResFormat("维度-%1，粘贴维度成员及子成员-(%2)", "MemberPasteAction_1","epm-eb-formplugin", 
				this.getDimInfo().getDimension().getName(),
				this.getDimInfo().getMember().getName() + '-' + this.getDimInfo().getMember().getNumber());
		this.writeLog(opName, opDescription);
	}
}
