/*
 * Backs a dialog that creates or edits one enumeration item of a dimension, picking the branch
 * from the operation status the form was opened with. initialize copies the dimension id, and in
 * edit mode the item id, from the show parameters into the page cache, and disables the data type
 * when enum values already point at the item. Clicking bar_add reads those cached ids back,
 * requires a name and data type, checks that the name is unique in the dimension, then saves. An
 * edit also copies the new name and data type onto each linked enum value; both branches return a
 * result string to the parent and close.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 枚举项的新增和编辑
 *
 */
public class EnumItemEditPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Read once in initialize; click relies on it to choose between the create and update
     * branches, and bar_add does nothing for any other status.
     */
    private OperationStatus status = null;

    @Override
    public void initialize(){
        super.initialize();
        this.status = this.getView().getFormShowParameter().getStatus();
        this.addItemClickListeners("toolbarap");


        if (OperationStatus.ADDNEW.equals(status)) {
            //新增时获取枚举项的维度id
            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
            // The cached id is read back in click, where the create branch uses it both for the
            // duplicate check and as the new item's dimension.
            getPageCache().put("dimensionID",dimensionId);
        }

        if (OperationStatus.EDIT.equals(status)) {
            //编辑时获取枚举项的id
            String enumitemID = (String) getView().getFormShowParameter().getCustomParam("enumitemKeyID");
            getPageCache().put("enumitemKeyID",enumitemID);
            //编辑时获取枚举项的维度ID
            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID",dimensionId);
            //判断是否引用了枚举值，如果引用了，就不能编辑数据类型
            QFilter enumValueFilter = new QFilter("enumitemid", "=", enumitemID);
            QFilter[] enumValueFilters = new QFilter[] { enumValueFilter };
            // Only whether rows exist matters here, so just the id column is fetched.
            DynamicObjectCollection enumValues = QueryServiceHelper.query(this.getClass().getName(),"bcm_enumvalue", "id", enumValueFilters, null);
            if (enumValues != null && enumValues.size()!= 0){
                // Blocks changing the data type once enum values use the item; the edit save still
                // copies whatever data type the field holds onto those values.
                this.getView().setEnable(false, "datatype");
            }
        }
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Both toolbar buttons are handled in click; itemClick only defers to the base class.
        this.addClickListeners("bar_cancel","bar_add");
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();

        if(("bar_add").equals(key)) {

            if (OperationStatus.ADDNEW.equals(status)){
                //获取枚举项的输入值
                String fname = Objects.toString(this.getModel().getValue("name"), "");
                String datatype = Objects.toString(this.getModel().getValue("datatype"), "");

                // A null field is read as an empty string, so an untouched field is caught here.
                if(StringUtils.isEmpty(fname.trim()) || StringUtils.isEmpty(datatype.trim())){
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0])); //必录项不能为空。
                }
                String did = this.getPageCache().get("dimensionID");
                // The duplicate check is scoped to the dimension, so the same name in another
                // dimension is allowed; it compares the untrimmed name.
                QFilter q1 = new QFilter("dimension", "=", did);
                QFilter q2 = new QFilter("name", "=",fname);
                QFilter[] qfs = new QFilter[]{q1, q2};
                DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"bcm_enumitem", "id", qfs,null);
                // Throwing stops the click and leaves the dialog open with the user's input.
                if(!dcs.isEmpty()){
                    throw new KDBizException(ResManager.loadKDString("在维度内存在重复的枚举项。", "EnumItemEditPlugin_1", "epm-eb-formplugin", new Object[0])); //在维度内存在重复的枚举项。
                }

                DynamicObject newItem = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");
                newItem.set("name", fname);
                newItem.set("dimension", did);
                newItem.set("datatype", datatype);
                // The model id is read from the show parameters rather than the page cache, so the
                // caller must pass KEY_MODEL_ID when opening the form.
                newItem.set("model", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

                // Persisted through BusinessDataWriter, while the edit branch uses
                // SaveServiceHelper.
                BusinessDataWriter.save(newItem.getDynamicObjectType(), new Object[]{newItem});
                this.getView().returnDataToParent("addSuccess"); //成功，return参数，刷新list
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumItemEditPlugin_2", "epm-eb-formplugin", new Object[0])); //保存成功
                // Marks the model unchanged so closing is not treated as leaving unsaved edits.
                this.getModel().setDataChanged(false);
                this.getView().close();
            }

            else if(OperationStatus.EDIT.equals(status)){
                //获取枚举项列表中用户输入的新枚举项名称name
                String fname = Objects.toString(this.getModel().getValue("name"), "");
                String fdatatype= Objects.toString(this.getModel().getValue("datatype"), "");

                if (StringUtils.isEmpty(fname.trim())) {
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0])); //必录项不能为空。
                }

                if (StringUtils.isEmpty(fdatatype.trim())) {
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0])); //必录项不能为空。
                }

                // 获取需要修改的枚举项id和维度id
                String enumitemKeyID = this.getPageCache().get("enumitemKeyID");
                String did = this.getPageCache().get("dimensionID");
                QFilter q1 = new QFilter("dimension", "=", did);
                // Excluding the item's own id lets an unchanged name pass, e.g. saving item A
                // still named A finds no other row and goes ahead.
                QFilter qf = new QFilter("id", "!=", enumitemKeyID);
                QFilter qf1 = new QFilter("name", "=", fname);
                QFilter[] qfs = new QFilter[]{qf, qf1,q1};
                DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumitem", "name", qfs, null);

                // 判断用户输入的枚举项名称在枚举项列表中是否存在(且是不跟原来的自己重复)
                if (dcs.size() > 0) {
                    // Unlike the create branch, a duplicate here only shows a tip and returns
                    // without saving or closing.
                    this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的枚举项。", "EnumItemEditPlugin_1", "epm-eb-formplugin", new Object[0])); //在维度内存在重复的枚举项。
                } else{
                    DynamicObject newItem = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");
                    // The blank object only supplies the bcm_enumitem type for loadSingle; the
                    // stored item is loaded by its cached id.
                    DynamicObject item = BusinessDataServiceHelper.loadSingle(enumitemKeyID, newItem.getDynamicObjectType());
                    //修改枚举项的名称和数据类型
                    item.set("name",fname);
                    item.set("datatype",fdatatype);
                    DynamicObject[] items = new DynamicObject[] { item };
                    SaveServiceHelper.save(items);

                    //判断枚举值有没有枚举项，有就修改枚举值
                    QFilter enumValueFilter = new QFilter("enumitemid", "=", enumitemKeyID);
                    QFilter[] enumValueFilters = new QFilter[] { enumValueFilter };
                    DynamicObjectCollection enumValues = QueryServiceHelper.query(this.getClass().getName(),"bcm_enumvalue", "id", enumValueFilters, null);
                    DynamicObject valueType = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue");
                    // Runs after the item itself is saved; each linked enum value is loaded and
                    // saved on its own, one save per row.
                    for (int i = 0; i < enumValues.size(); i++){
                        DynamicObject valueItem = BusinessDataServiceHelper.loadSingle(enumValues.get(i).get("id"), valueType.getDynamicObjectType());
                        //修改枚举值的名称和数据类型
                        valueItem.set("name",fname);
                        valueItem.set("datatype",fdatatype);
                        DynamicObject[] valueItems = new DynamicObject[] { valueItem };
                        SaveServiceHelper.save(valueItems);
                    }

                    this.getView().returnDataToParent("editSuccess"); //成功，return参数，刷新list
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEditPlugin_3", "epm-eb-formplugin", new Object[0])); //修改成功
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
            }
        }
        else if ("bar_cancel".equals(key)) {
            // Cancel closes without returning data, so the parent gets no refresh signal.
            getView().close();
        }
    }

    @Override
    public  void  itemClick(ItemClickEvent evt){
        super.itemClick(evt);
    }
}
