/*
 * Field picker that lists the fields a data-collection setup can refer to and returns the chosen
 * one to the caller. When the form's data is created, buildEntry fills the grid. The first row is
 * always the accounting organization, then an optional account-table row sent in by the caller,
 * then one row per assist type with valuetype 1 or 2. If the caller passed fieldName, the first
 * row with that name is selected. Sure returns the first selected row as a plain map and closes;
 * Cancel only closes.
 */
package kd.epm.eb.formplugin.dataAcquisition.collection;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DataCollectionFieldF7 extends AbstractFormPlugin {

    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_SURE = "btn_sure";
    private static final String ENTRYENTITY = "entryentity";
    private static final String BD_ACCOUNTTABLE = "bd_accounttable";
    private static final String BOS_ORG = "gl_org";
    private static final String BD_ASSTACTTYPE = "bd_asstacttype";
    private static final String GL_ACCOUNTBOOK = "gl_accountbook";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_CANCEL, BTN_SURE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        buildEntry();
        String fieldName = (String) this.getView().getFormShowParameter().getCustomParam("fieldName");
        if(StringUtils.isNotEmpty(fieldName)){
            //获取行数据，的寻找到那一行字段名为传递过来的字段名，使得这一行高亮显示
            DynamicObjectCollection  entity = getModel().getEntryEntity(ENTRYENTITY);
            // Stops at the first row whose name matches, so only one row is pre-selected even when
            // names repeat.
            for (int i = 0; i < entity.size(); i++) {
                String name = entity.get(i).getString("name");
                if( name.equals(fieldName)){
                    EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
                    control.selectRows( i);
                    return;
                }
            }
        }
    }

    /**
     * Left empty, so field edits in the grid trigger no handling here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(BTN_SURE.equals(key)){
            EntryGrid treeEntryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
            int[] selectRows = treeEntryGrid.getSelectRows();
            // With no row selected, a tip is shown and the dialog stays open; with several, only
            // the first is returned.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "DimViewMemberSingleF7_0", "epm-eb-formplugin", new Object[0]));
            }else{
                returnData( selectRows[0]);
                return ;
            }

        }else if(BTN_CANCEL.equals(key)){
            this.getView().close();
        }

    }

    /**
     * Unlike DataCollectionAppList, the map is returned as an object rather than as a Base64
     * string. Its type entry is filled from the row's number column, not from its type column.
     */
    private void returnData(int row){
        DynamicObject object = getModel().getEntryRowEntity(ENTRYENTITY, row);

        Map<String,String> returnMap = new HashMap<>(16);
        returnMap.put("number",object.getString("number"));
        returnMap.put("name",object.getString("name"));
        returnMap.put("id",object.getString("id"));
        returnMap.put("type", object.getString("number"));
        returnMap.put("table",object.getString("table"));
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * 构建下拉时字段内容<br>
     * 包括：核算组织，科目，核算维度
     */
    private void buildEntry() {
        // The accounting-organization row has no number or id from a query; only its name, table
        // gl_org and type are set, so its number is null in the returned map.
        int row = getModel().createNewEntryRow(ENTRYENTITY);
        getModel().setValue("number", null, row);
        getModel().setValue("name", ResManager.loadKDString("核算组织", "DataCollectionFieldF7_0", "epm-eb-formplugin", new Object[0]), row);
        getModel().setValue("table", BOS_ORG, row);
        getModel().setValue("type", ResManager.loadKDString("核算组织", "DataCollectionFieldF7_0", "epm-eb-formplugin", new Object[0]), row);
        // The caller passes the account table as a Base64-serialized DynamicObject under
        // accountform; only when it deserializes to a non-null object does a row with table
        // bd_accounttable get added.
        DynamicObject account = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("accountform"));
        if(account!=null){
            int newEntryRow = getModel().createNewEntryRow(ENTRYENTITY);
            setEntryFieldByNumber(account, newEntryRow);
            getModel().setValue("table", BD_ACCOUNTTABLE, newEntryRow);
            getModel().setValue("type", ResManager.loadKDString("科目表", "DataCollectionFieldF7_1", "epm-eb-formplugin", new Object[0]), newEntryRow);
        }
        // Only assist types whose valuetype is 1 or 2 are listed, each as its own row tagged with
        // table bd_asstacttype.
        QFBuilder qfBuilder = new QFBuilder(new QFilter("valuetype", "in", Arrays.asList("1", "2")));
        DynamicObjectCollection query = QueryServiceHelper.query(BD_ASSTACTTYPE, "id,number,name", qfBuilder.toArray());
        for (DynamicObject dynamicObject : query) {
            int newEntryRow = getModel().createNewEntryRow(ENTRYENTITY);
            setEntryFieldByNumber(dynamicObject, newEntryRow);
            getModel().setValue("table", BD_ASSTACTTYPE, newEntryRow);
            getModel().setValue("type", ResManager.loadKDString("核算维度", "DataCollectionFieldF7_2", "epm-eb-formplugin", new Object[0]), newEntryRow);
        }
    }

    /**
     * Copies number, name and id from any queried or passed-in object into the given row; the
     * caller sets table and type afterwards.
     */
    private void setEntryFieldByNumber(DynamicObject org, int newEntryRow) {
        getModel().setValue("number",  org.getString("number"), newEntryRow);
        getModel().setValue("name", org.getString("name"), newEntryRow);
        getModel().setValue("id", org.getString("id"), newEntryRow);
    }
}
