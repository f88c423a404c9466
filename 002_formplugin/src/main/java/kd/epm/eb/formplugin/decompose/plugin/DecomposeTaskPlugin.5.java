package kd.epm.eb.formplugin.decompose.plugin;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.BgNumberCell;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.DynamicObjectUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 任务分解下达界面
 */
public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener,
		TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {

	private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
	private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

	/**
	 * The logger is named after DataDecomposeService, so entries from this plugin appear under
	 * that class.
	 */
	private static final Log log = LogFactory.getLog(DataDecomposeService.class);

	/**
	 * 下达
	 */
	private void issue() {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		EntryGrid taskEntryGrid = this.getView().getControl("target_entryentity");
		int[] selectRows = taskEntryGrid.getSelectRows();
		if (selectRows.length < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5", "epm-eb-formplugin"));
			return;
		}
		List<Long> taskIdList = new LinkedList<>();
		for (int fromRowId : selectRows) {
			Long taskId = (Long) taskEntryGrid.getModel().getValue("targetid", fromRowId);
			taskIdList.add(taskId);
		}
		DynamicObject[] tasks = decomposeTaskService.queryTaskByIds(taskIdList);
		for (DynamicObject task : tasks) {
			// Any one selected task that is not START aborts the whole batch. Statuses already set
			// in this loop are only in memory and are not saved.
			if (TaskStatus.START.getValue().intValue() != task.getInt("status")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能下达处理中的任务", "DecomposeTaskPlugin_7", "epm-eb-formplugin"));
				return;
			}
			String decdimensionjson = task.getString("decdimensionjson");
			List<DecDimension> decDimensions = JSONArray.parseArray(decdimensionjson, DecDimension.class);
			// Only the entity dimension must be DONE here; other dimensions may still be
			// undecomposed.
			for (DecDimension decDimension : decDimensions) {
				// 判断维度是否分解完,实体维未分解不可下达
				if (SysDimensionEnum.Entity.getNumber().equals(decDimension.getDimNumber())
						&& !DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
					this.getView().showTipNotification(
							ResManager.loadKDString("组织维度未分解，不可下达。", "DecomposeTaskPlugin_9", "epm-eb-formplugin"));
					return;
				}
			}
			// This status change is persisted only by the save at the end of the method. The early
			// return on unsubmitted logs below leaves it unsaved.
			task.set("status", TaskStatus.DONE.getValue());

			DynamicObjectUtil.init2Update(task);
		}

		// 数据是否提交
		QFilter qFilter1 = new QFilter("task", "in", taskIdList);
		qFilter1.and("submitflag", "=", "0");
		// A single unsubmitted log (submitflag "0") for any selected task blocks the issue before
		// any child task is built.
		if (QueryServiceHelper.exists("eb_decompose_log", qFilter1.toArray())) {
			this.getView().showTipNotification(
					ResManager.loadKDString("分解数据未提交，请先提交分解数据。", "DecomposeTaskPlugin_11", "epm-eb-formplugin"));
			return;
		}

		// 遍历任务 获取 日志数据 生成子任务 保存日志
		IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(this.getModelId());
		Long entityViewId = this.getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());

		Map<Long, Long> idMap = new HashMap<>(16);

		for (DynamicObject task : tasks) {
			DynamicObject[] logs = decomposeTaskService.queryIssueLogsByTaskId(task.getLong("id"));
			DynamicObjectCollection newTasksFromLog = new DynamicObjectCollection();
			// This loop variable shadows the static logger within the loop.
			for (DynamicObject log : logs) {
				// 生成日志对应的子任务 待下达
				String srcdimensionjson = log.getString("srcdimensionjson");
				List<DecDimension> list = DecDimensionUtil.getDecDimensionListFromSrc(modelCacheContext,
						srcdimensionjson, scheme);
				// 没有父节点，不是下级的节点，只保存分解过程
				if (list.size() > 0) {
					Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
					Member entityMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap,
							SysDimensionEnum.Entity.getNumber(), entityViewId);
					DynamicObject newTask = BusinessDataServiceHelper.newDynamicObject("eb_decompose_task");
					// 保存日志对应的id和子任务id
					long newTaskId = GlobalIdUtil.genGlobalLongId();
					// The log id is used as the key because adjust sub-entries are matched to it
					// by their own id further down.
					idMap.put(log.getLong("id"), newTaskId);
					newTask.set("id", newTaskId);
					newTask.set("scheme", this.getModel().getValue("scheme"));
					newTask.set("entity", entityMember.getId());
					newTask.set("value", log.getBigDecimal("value"));
					// New child tasks start as CANCEL. buildIssueTask switches only the ones it
					// reaches to WAIT.
					newTask.set("status", TaskStatus.CANCEL.getValue());
					// Map.hashCode is the sum of the entry hashes, so it does not depend on the
					// key order in the JSON.
					newTask.set("hashcode", srcdimensionMap.hashCode());
					newTask.set("srcdimensionjson", AdjustUtil.toJsonString(srcdimensionMap));
					String decdimensionjson = DecDimensionUtil.getDecDimensionFromSrc(modelCacheContext,
							srcdimensionjson, scheme);
					newTask.set("decdimensionjson", decdimensionjson);
					DynamicObjectUtil.init4Update(newTask);
					newTasksFromLog.add(newTask);
				}
			}

			// 更新任务状态
			DynamicObjectUtil.init4Update(task);

			// 保存已分解任务日志节点下达子任务
			issueChildEntity(modelCacheContext, task, newTasksFromLog, scheme);
		}

		// 更新调整日志对应的任务id
		if (idMap.size() > 0) {
			// Filters on sub-entry ids equal to log ids, so only subs recorded in idMap get a task
			// id.
			QFilter qFilter = new QFilter("eb_decomposeadjustsub.id", "in", idMap.keySet());
			DynamicObject[] adjusts = BusinessDataServiceHelper.load("eb_decomposeadjust",
					"id,eb_decomposeadjustsub.decomposetask", qFilter.toArray());
			for (DynamicObject adjust : adjusts) {
				DynamicObjectCollection subs = adjust.getDynamicObjectCollection("eb_decomposeadjustsub");
				for (DynamicObject sub : subs) {
					long adjustId = sub.getLong("id");
					Long taskId = idMap.get(adjustId);
					sub.set("decomposetask", taskId);
				}
			}
			if (adjusts.length > 0) {
				SaveServiceHelper.save(adjusts);
			}
		}

		// The parent tasks are saved after their child tasks and the adjust records.
		SaveServiceHelper.save(tasks);

		long schemeId = scheme.getLong("id");

		// 刷新左侧树
		buildLeftTreeData(this.getModelId(), this.getBizModelId(), true);

		List<Integer> statusList = new ArrayList<>(10);
		statusList.add(TaskStatus.WAIT.getValue());
		statusList.add(TaskStatus.START.getValue());

		String schemeType = scheme.getString("type");
		// The scheme is marked FINISHED only when none of its tasks is still WAIT or START.
		if (!decomposeTaskService.existsTaskByStatus(schemeId, statusList)) {
			decomposeTaskService.updateSchemeStatus(schemeId, EffStatus.FINISHED);
			if (StringUtils.equals(schemeType, SchemeType.ADJUST.getValue())) {
				// 调整方案全部分解完，更新调整记录状态
				AdjustUtil.updateRecordStatus(schemeId);
			}
		}
	}

	/**
	 * 集合是否存在日志
	 */
	private boolean isEntityHasLog(DynamicObjectCollection newTasksFromLog, Long id) {
		for (DynamicObject log : newTasksFromLog) {
			if (id.equals(log.getLong("entity"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断组织纬度是否有下级，无下级生成子任务节点
	 */
	private void buildIssueTask(IModelCacheHelper modelCacheContext, DynamicObjectCollection collection,
			DynamicObjectCollection newTasksFromLog, Map<String, String> srcdimensionMap, DynamicObject scheme) {
		// Recursive walk down the entity hierarchy. srcdimensionMap is changed in place, so after
		// the call it holds the last entity member visited.
		Long entityViewId = this.getViewId(modelCacheContext, SysDimensionEnum.Entity.getNumber());
		Member entityMember = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap,
				SysDimensionEnum.Entity.getNumber(), entityViewId);
		List<Member> members = this.getChildrenByView(modelCacheContext, entityMember);
		// On a leaf entity, logs for that entity are activated. A leaf with no log adds nothing.
		if (members.size() < 1) {
			// 是否有分解记录
			if (isEntityHasLog(newTasksFromLog, entityMember.getId())) {
				for (DynamicObject log : newTasksFromLog) {
					if (entityMember.getId().equals(log.getLong("entity"))) {
						log.set("status", TaskStatus.WAIT.getValue());
					}
				}
			}
		} else {
			for (Member member : members) {
				srcdimensionMap.put(SysDimensionEnum.Entity.getNumber(), member.getNumber());
				DynamicObjectCollection adjustTasks = new DynamicObjectCollection();
				// Only adjust schemes reuse existing tasks for the same scheme and dimension
				// combination.
				if (SchemeType.ADJUST.getValue().equals(scheme.getString("type"))) {
					// 可能已经有任务了
					adjustTasks = decomposeTaskService.queryTaskBYSchemeAndHashCode(scheme.getLong("id"),
							srcdimensionMap);
				}
				boolean thisMemberHasTask = false;
				if (null != adjustTasks && adjustTasks.size() > 0) {
					// 已有任务
					collection.addAll(adjustTasks);
					thisMemberHasTask = true;
				}
				if (isEntityHasLog(newTasksFromLog, member.getId())) {
					thisMemberHasTask = true;
					// 是否有分解记录
					for (DynamicObject log : newTasksFromLog) {
						if (member.getId().equals(log.getLong("entity"))) {
							log.set("status", TaskStatus.WAIT.getValue());
						}
					}
				}
				// The walk goes one level deeper only when this member has neither an existing
				// task nor a log.
				if (!thisMemberHasTask) {
					buildIssueTask(modelCacheContext, collection, newTasksFromLog, srcdimensionMap, scheme);
				}
			}
		}
	}

	/**
	 * 保存已分解任务日志节点下达子任务 合并调整子任务
	 */
	private void issueChildEntity(IModelCacheHelper modelCacheContext, DynamicObject task,
			DynamicObjectCollection newTasksFromLog, DynamicObject scheme) {
		Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(task.getString("srcdimensionjson"));
		DynamicObjectCollection adjustTasks = new DynamicObjectCollection();
		// adjustTasks is filled by the walk with tasks that already exist for lower-level
		// entities.
		buildIssueTask(modelCacheContext, adjustTasks, newTasksFromLog, srcdimensionMap, scheme);
		if (newTasksFromLog.size() < 1 && adjustTasks.size() < 1) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("下达成功，无下级任务。", "DecomposeTaskPlugin_3", "epm-eb-formplugin"));
			return;
		}
		Iterator<DynamicObject> iterator = newTasksFromLog.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			boolean flag = false;
			for (DynamicObject adjust : adjustTasks) {
				// 合并调整任务
				adjust.set("status", TaskStatus.WAIT.getValue());
				// A new task with the same dimension combination as an existing task is merged
				// into it. For example, an existing value of 100 plus a new value of 30 gives 130,
				// and the new task is dropped.
				if (AdjustUtil.isEqualJsonStr(next.getString("srcdimensionjson"),
						adjust.getString("srcdimensionjson"))) {
					BigDecimal value = adjust.getBigDecimal("value");
					adjust.set("value", value.add(next.getBigDecimal("value")));
					flag = true;
					break;
				}
			}
			if (flag) {
				iterator.remove();
			}
		}

		// Saved even when empty; only the new tasks left after merging are saved below.
		SaveServiceHelper.save(adjustTasks.toArray(new DynamicObject[0]));
		// 保存子任务
		if (newTasksFromLog.size() > 0) {
			SaveServiceHelper.save(newTasksFromLog.toArray(new DynamicObject[0]));
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("下达成功，已生成下级分解任务。", "DecomposeTaskPlugin_2", "epm-eb-formplugin"));
	}

	/**
	 * olap保存
	 */
	private void olapSave(DynamicObjectCollection entryEntity, IModelCacheHelper modelCacheContext) {
		Long modelId = this.getModelId();
		LinkedList<BgNumberCell> list = new LinkedList<>();
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("scheme");
		String type = scheme.getString("type");
		for (DynamicObject entryRowEntity : entryEntity) {
			long pid = entryRowEntity.getLong("pid");
			BigDecimal value = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_value"));
			String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
			Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
			Long datasetId = DecDimensionUtil.getDatasetId(modelCacheContext, memberMap);
			// 父级，全清、全量处理
			if (pid == 0) {
				BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, value);
				if (SchemeType.TARGET.getValue().equals(type)) {
					log.warn("目标分解开始删除明细，维度组合：" + memberMap.toString());
					dataDecomposeService.delDetail(modelId, datasetId, memberMap);
				} else {
					log.warn("调整分解开始回退明细，维度组合：" + bgNumberCell.getMemberMap().toString());
					dataDecomposeService.portionRebackDetailFromEntityInput(modelId, bgNumberCell);
				}
			} else {
				BigDecimal change = getNewSaveAmount(entryRowEntity.getBigDecimal("tab_change"));
				// 改动的维度下达才处理
				String issueFlag = entryRowEntity.getString("issueflag");
				// Child rows are written only when their change is non-zero and issueflag is "1".
				// Other child rows are left untouched.
				if (BigDecimal.ZERO.compareTo(change) != 0 && StringUtils.equals(issueFlag, "1")) {
					BgNumberCell bgNumberCell = new BgNumberCell(datasetId, memberMap, change);
					list.add(bgNumberCell);
				}

			}

		}
		// 设置数据审计事件为调整分解
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
		if (SchemeType.TARGET.getValue().equals(type)) {
			dataDecomposeService.avgToDetail(modelId, list);
		} else {
			// 调整向单下级按比例录入的效果
			dataDecomposeService.portionToDetailFromEntityInput(modelId, list);
		}
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	/**
	 * 页签切换
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		// The selected tab is cached even when it equals the current one. Only reloading the data
		// is skipped.
		this.getPageCache().put("selectTab", tabKey);
		String currentTab = this.getPageCache().get("currentTab");
		// 页面切换相同时不处理
		if (tabKey.equals(currentTab)) {
			return;
		}
		initTabData(tabKey);
	}

	/**
	 * 刷新左侧树和当前页签数据
	 */
	private void refreshTabData() {
		// 刷新左侧树
		buildLeftTreeData(this.getModelId(), this.getBizModelId(), false);
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		initTabData(currentTab);
	}

	/**
	 * 获取任务
	 */
	private DynamicObject getTask(Long taskId) {
		DynamicObject task = decomposeTaskService.queryTaskById(taskId);
		// Turns a missing task into a business error for the user instead of returning null.
		if (task == null) {
			throw new KDBizException(
					ResManager.loadResFormat("任务不存在。", "DecomposeTaskPlugin_29", "epm-eb-formplugin"));
		}
		return task;
	}

}
