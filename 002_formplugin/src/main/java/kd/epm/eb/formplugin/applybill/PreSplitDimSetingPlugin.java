/*
 * Lets the user reorder the dimension columns passed as a JSON list in the "dimColumnInfo" show
 * parameter. On create, the rows are filled from that list and the numbers of locked dimensions
 * are stored in the page cache. The move-up and move-down operations read them back to cancel
 * moves that would shift a locked dimension. Confirm maps each grid row back to its original
 * column object by dimension number and returns the reordered list as JSON.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.applybill.DimensionColumnObj;
import kd.epm.eb.common.utils.StringUtils;

public class PreSplitDimSetingPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("moveentryup".equals(operateKey)) {
            checkUp(args);
        } else if ("moveentrydown".equals(operateKey)) {
            checkDown(args);
        }
    }

    /**
     * Only the first selected row is checked, and a selected row is required. A locked dimension
     * cannot be moved down.
     */
    public void checkDown(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        String dimNum = (String)this.getModel().getValue("dimnumber", selectRows[0]);
        Set<String> lockNums = getLockNums();
        if (lockNums.contains(dimNum)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前维度不允许下移","PreSplitDimSetingPlugin_1","epm-eb-formplugin",  new Object[0]));
        }

    }

    public void checkUp(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // At the top row there is nothing above, so no check is made. Otherwise the move is
        // cancelled when the row above is locked. For example, with a locked dimension at row 0,
        // selecting row 1 and moving up would swap it past row 0, so the move is cancelled.
        int index = selectRows[0];
        if (index > 0) {
            String dimNum = (String)this.getModel().getValue("dimnumber", index - 1);
            Set<String> lockNums = getLockNums();
            if (lockNums.contains(dimNum)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前维度不允许上移","PreSplitDimSetingPlugin_2","epm-eb-formplugin",  new Object[0]));
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<DimensionColumnObj> dimColInfoFromForm = getDimColInfoFromForm();
        Set<String> lockNums = new HashSet<>(16);
        if(dimColInfoFromForm != null && dimColInfoFromForm.size() > 0){
            // Existing rows are cleared first, so the new rows take indexes 0 to n-1 matching the
            // list positions.
            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", dimColInfoFromForm.size());
            for (int i = 0, len = dimColInfoFromForm.size(); i < len; i++){
                DimensionColumnObj dimensionColumnObj = dimColInfoFromForm.get(i);
                this.getModel().setValue("dimnumber",dimensionColumnObj.getDimNumber(), i);
                this.getModel().setValue("dimname",dimensionColumnObj.getDimName(), i);
                this.getModel().setValue("coltitle",dimensionColumnObj.getColName(), i);
                if(dimensionColumnObj.isLock()){
                    lockNums.add(dimensionColumnObj.getDimNumber());
                }
            }
        }
        // The lock set is cached even when empty, so getLockNums always finds a value after
        // creation.
        this.getPageCache().put("lockNums", SerializationUtils.toJsonString(lockNums));
    }
    private Set<String> getLockNums(){
        String cacheStr = this.getPageCache().get("lockNums");
        if(StringUtils.isNotEmpty(cacheStr)){
            // The JSON array is read back as a Set of dimension numbers; a missing cache entry
            // gives an empty set.
            return SerializationUtils.fromJsonString(cacheStr, Set.class);
        }
        return new HashSet<>(16);
    }

    private List<DimensionColumnObj> getDimColInfoFromForm() {
        String paramStr = (String) this.getView().getFormShowParameter().getCustomParam("dimColumnInfo");
        if (StringUtils.isNotEmpty(paramStr)) {
            return SerializationUtils.fromJsonStringToList(paramStr, DimensionColumnObj.class);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey =((Control) evt.getSource()).getKey();
        if("btn_confirm".equals(itemKey)){
            List<DimensionColumnObj> dimColInfoFromForm = getDimColInfoFromForm();
            if(dimColInfoFromForm == null){
                return;
            }
            // Keyed by dimension number; a duplicate number in the parameter makes
            // Collectors.toMap throw IllegalStateException.
            Map<String, DimensionColumnObj> columnObjMap = dimColInfoFromForm.stream().collect(Collectors.toMap(DimensionColumnObj::getDimNumber, d -> d));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            List<DimensionColumnObj> newColumnList = new ArrayList<>(entryEntity.size());
            // Grid order after the user's moves decides the result order. Each entry is the
            // original object with its names and lock flag, and a number not found in the
            // parameter adds null.
            for(DynamicObject row : entryEntity){
                String dimNum = row.getString("dimnumber");
                DimensionColumnObj dimensionColumnObj = columnObjMap.get(dimNum);
                newColumnList.add(dimensionColumnObj);
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(newColumnList));
            this.getView().close();
        }
    }

}
