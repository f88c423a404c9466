/*
 * Dialog plugin that shows the tasks of one model and business model as a two-level tree and
 * returns the picked task's id, name and number to the parent form. The tree has one parent row
 * per task list, with that list's tasks below it. The task chosen earlier, passed as oldTaskTemp,
 * is located while the rows are built, and its position is cached so afterBindData can expand and
 * select it. A search box stores the matching row indices in the page cache, and the up and down
 * images step through them.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

public class BgTaskTempSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	private static final String dimension = "dimensioncombo";

	private static final String isalls = "isalls";

	protected static final String treeentryentity = "treeentryentity";

	/**
	 * Page cache key for the serialized list of matching row indices, bounded by -1 at both ends.
	 */
	private static final String ROWLIST = "rowlist";

	/**
	 * Page cache key for the serialized index of the row that search navigation currently focuses.
	 */
	private static final String FOCUS = "focus";
	
	public static final String BIZMODEL = "bizmodel";

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { "btnok", "imageup" , "imagedown" });
		this.addItemClickListeners(new String[] { "toolbarap" });
		
		Search search = getControl("searchap");
		search.addEnterListener(new SearchEnterListener () {
			@Override
			public void search(SearchEnterEvent event) {
				if(event.getText() != null && !"".equals(event.getText())) {
					searchMember(event.getText().toLowerCase().trim());
				}else{
					// Clearing the match list makes later up and down clicks show the search
					// prompt instead of stepping.
					getPageCache().put(ROWLIST, null);
					getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BgTaskTempSelectPlugin_6", "epm-eb-formplugin", new Object[0]));
				}
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
		Long bizmodel= IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BIZMODEL));
		String oldTaskTemp = (String) this.getView().getFormShowParameter().getCustomParam("oldTaskTemp");
		QFBuilder qb = new QFBuilder("tasklist.model", "=", modelId );
		qb.add("tasklist.bizmodel", "=", bizmodel);
		// Tasks are filtered by both model and business model and sorted by task list id.
		DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", "id,name,number,tasklist.name,tasklist.id", qb.toArray(),
				"tasklist.id");		
		if (tasks.size() == 0) {
			// With no tasks the OK button is disabled, so the dialog can only be left without a
			// choice.
			this.getView().showTipNotification(ResManager.loadKDString("当前业务模型下暂无任务数据", "BgTaskTempSelectPlugin_7", "epm-eb-formplugin", new Object[0]), 3000);
			this.getView().setEnable(false, "btnok");
		} else {
			IDataModel dataModel = this.getModel();
			dataModel.deleteEntryData(treeentryentity);
			
			DynamicObject pRow = null;
			DynamicObject cRow = null;
			int index = 0;
			int oldTaskTempIndex = -1;
			int oldTaskTempParentIndex = -1;
			
			Map<String, List<DynamicObject>> task2List = mapTask2List(tasks);
			// One row is created per task list plus one per task, so the index walk below fills
			// every row exactly once. For example, list A with two tasks and list B with one give
			// five rows: A at 0, its tasks at 1 and 2, B at 3 and its task at 4. Groups follow the
			// map's iteration order, not the query sort.
			dataModel.batchCreateNewEntryRow(treeentryentity, task2List.size() + tasks.size());
			
			for (Map.Entry<String, List<DynamicObject>> entry : task2List.entrySet()) {
				pRow = dataModel.getEntryRowEntity(treeentryentity, index++);
				pRow.set("isleaf", 0);
				pRow.set("listname", entry.getValue().get(0).getString("tasklist.name"));
				pRow.set("id", entry.getKey());
				pRow.set("pid", 0L);
				// The parent index moves with each new list until the old task is found, then
				// stays on that task's list. In the example, finding the old task at row 2 leaves
				// the parent index at 0.
				if(oldTaskTempIndex == -1) {
					oldTaskTempParentIndex = index-1;
				}
				
				for (DynamicObject task : entry.getValue()) {
					String taskName = task.getString("name");
					String taskId = task.getString("id");
					if(taskId.equals(oldTaskTemp)) {
						oldTaskTempIndex =  index;
					}
					cRow = dataModel.getEntryRowEntity(treeentryentity, index++);

					cRow.set("isleaf", 1);
					cRow.set("taskname", taskName);
					cRow.set("number", task.getString("number"));
					cRow.set("id", taskId);
					cRow.set("pid", pRow.get("id"));
				}
			}
			
			// The value is stored as "child@parent", for example "2@0"; the child part stays -1
			// when the old task is not among the rows.
			getPageCache().put("oldTaskTempIndexInfo", oldTaskTempIndex +"@"+oldTaskTempParentIndex);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String infoStr =  getPageCache().get("oldTaskTempIndexInfo");
		if(infoStr!=null) {
			String[] oldTaskTempIndexInfo = infoStr.split("@");
			// The old task's list is expanded and its row selected only when the old task was
			// found.
			if(!oldTaskTempIndexInfo[0].equals("-1")) {
				TreeEntryGrid treeEntry = this.getControl(treeentryentity);
				treeEntry.expand(Integer.parseInt(oldTaskTempIndexInfo[1]));
				treeEntry.selectRows(Integer.parseInt(oldTaskTempIndexInfo[0]), true);
			}
		}
		
	}

	private void exitAndReturn(final IDataModel model) {
	}

	private void exitAndReturnMul(final IDataModel model) {
	}
	
	/**
	 * Groups tasks by task list id and keeps query order inside each group. The first task of each
	 * group supplies the list name for its parent row.
	 */
	public Map<String, List<DynamicObject>> mapTask2List(DynamicObjectCollection tasks) {
		Map<String, List<DynamicObject>> task2List = new HashMap<>(16);
		List<DynamicObject> taskList = null;
		for (DynamicObject task : tasks) {
			String listId = task.getString("tasklist.id");
			if (!task2List.containsKey(listId)) {
				taskList = new ArrayList<DynamicObject>(16);
				task2List.put(listId, taskList);
			}
			task2List.get(listId).add(task);
		}
		return task2List;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		if (key.equals("btnok")) {
			TreeEntryGrid treeEntry = this.getControl(treeentryentity);
			int[] selectRows = treeEntry.getSelectRows();

			// The parent receives an array of id, task name and number; with no selection only the
			// first slot is set, to "0".
			String[] backData = new String[3];
			if (selectRows.length == 0) {
				backData[0] = "0";
				this.getView().returnDataToParent(backData);
				this.getView().close();
				return;
			}
			// Only the first selected row is used, and a task list row is refused with a tip,
			// leaving the dialog open.
			DynamicObject row = getModel().getEntryRowEntity(treeentryentity, selectRows[0]);
			if (row.getString("isleaf").equals("0")) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择叶子节点", "BgTaskTempSelectPlugin_1", "epm-eb-formplugin", new Object[0]));
			} else {
				backData[0] = row.getString("id");
				backData[1] = row.getString("taskname");
				backData[2] = row.getString("number");

				this.getView().returnDataToParent(backData);
				this.getView().close();
			}
			return;
		}

		if ("imageup".equals(key) || "imagedown".equals(key)) {
			String serial = this.getPageCache().get(ROWLIST);
			if (StringUtils.isEmpty(serial)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "BgTaskTempSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
			if (list == null ) {
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "BgTaskTempSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			
			serial = this.getPageCache().get(FOCUS);
			int focusrow = (Integer) ObjectSerialUtil.deSerializedBytes(serial);

			if("imageup".equals(key))
			{
				// Each click moves one place in the match list from the current focus, and landing
				// on a -1 sentinel means the focus was already at an end. With [-1, 4, 7, -1] and
				// focus 4, up reaches -1 and shows the first-item tip, while down moves to 7.
				focusrow = list.get(list.indexOf(focusrow) - 1);
				if(focusrow == -1)
				{
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "BgTaskTempSelectPlugin_3", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}
			else if("imagedown".equals(key))
			{
				focusrow = list.get(list.indexOf(focusrow)+1);
				if(focusrow == -1)
				{
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "BgTaskTempSelectPlugin_4", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}
			
			// The new focus is saved so the next click steps on from it.
			getPageCache().put(FOCUS,ObjectSerialUtil.toByteSerialized(focusrow));
			
			int[] eids = TreeEntryEntityUtils.focus(getModel(), focusrow);

			TreeEntryGrid treeEntry = this.getControl(treeentryentity);
			treeEntry.expandOne(eids);
			treeEntry.selectRows(focusrow);
			return;
		}
	}
	
	private void searchMember(String text) {

		// -1 marks both ends of the match list so up/down navigation can detect the boundaries
		List<Integer> list = new ArrayList<Integer>(16);
		list.add(-1);
		
		DynamicObjectCollection obj = this.getModel().getEntryEntity(treeentryentity);
		int i = 0;
		for (DynamicObject o : obj) {
			String name = o.getString("taskname");
			String number = o.getString("number");
			// Name and number are joined, with nulls as empty text, and compared
			// case-insensitively. Task list rows set neither field, so only task rows can match.
			if (((name == null ? "" : name) + (number == null ? "" : number)).toLowerCase().contains(text.toLowerCase())){
				list.add(i);
			}
			i++;
		}
		
		list.add(-1);
		
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		int focusrow;

		// More than the two sentinels means at least one match. The first match becomes the focus,
		// and the tree is collapsed before the path to it is opened.
		if (list.size() > 2) {
			
			getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));

			focusrow = list.get(1);
			getPageCache().put(FOCUS,ObjectSerialUtil.toByteSerialized(focusrow));
				
			int[] eids = TreeEntryEntityUtils.focus(getModel(), focusrow);

			treeEntry.collapse(0);
			treeEntry.expandOne(eids);
			treeEntry.selectRows(focusrow);
		}
		else
		{
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "BgTaskTempSelectPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
	}
}
