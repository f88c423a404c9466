/*
 * Lists, for one model, the organizations each of its tasks was distributed to. The model comes
 * either from the KEY_MODEL_ID custom parameter when new data is created or from a later change of
 * the model field. Both paths call queryDistOrgs, which clears the taskdist entry and refills it
 * from the model's task lists and their task-org records.
 */
package kd.epm.eb.formplugin.task;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.utils.PluginUtils;

public class BgTaskDistDetailPlugin extends AbstractBasePlugIn {

	private static final String TASK_DIST_LIST = "taskdist";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String _modelId = (String) PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID");
		if( _modelId != null ){
			// Long.valueOf throws NumberFormatException if the parameter is not decimal digits.
			Long modelId = Long.valueOf(_modelId);
			
			getModel().setValue("model", modelId);
			queryDistOrgs(modelId);
		}
	}

	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if( "model".equals(propName) ){
			ChangeData[] changeData = e.getChangeSet();
			if( changeData != null && changeData.length > 0 ){
				DynamicObject model = (DynamicObject)changeData[0].getNewValue();
				if( model != null ){
					queryDistOrgs(model.getLong("id"));
				}
			}
		}
	}

	protected void queryDistOrgs(Long modelId) {
		IDataModel dataModel = getModel();
		// Clearing first means that a model with no task lists or no distributions leaves the grid
		// empty instead of showing the previous model's rows.
		dataModel.deleteEntryData(TASK_DIST_LIST);
		
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", modelId);
		// Only the keys of this map, the task list ids, are used afterwards.
		Map<Object, DynamicObject> taskPacks = BusinessDataServiceHelper.loadFromCache("eb_tasklist", "id", builder.toArrays());
		if( taskPacks != null && ! taskPacks.isEmpty() ){
			builder.clear();
			builder.add("task", "in", taskPacks.keySet());
			// Sorting by task number and then organization long number keeps each task's
			// organizations next to each other in the grid.
			DynamicObjectCollection distOrgs = QueryServiceHelper.query("eb_taskorg", "id,task.name,task.number,distorg.name,distorg.longnumber",builder.toArrays(), "task.number, distorg.longnumber");
			if( distOrgs != null && ! distOrgs.isEmpty() ){
				// All rows are created in one batch first, then filled in query order through the
				// running index.
				dataModel.batchCreateNewEntryRow(TASK_DIST_LIST, distOrgs.size());
			
				int index = 0;
				DynamicObject entry = null;
				for(DynamicObject distOrg : distOrgs){
					entry = dataModel.getEntryRowEntity(TASK_DIST_LIST, index++);
					entry.set("taskname", distOrg.getString("task.name"));
					entry.set("distorgname", distOrg.getString("distorg.name"));
				}
			}
		}
	}

}
