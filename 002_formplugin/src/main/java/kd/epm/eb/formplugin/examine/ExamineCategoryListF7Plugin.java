/*
 * Shows a dialog that lists leaf examine groups of one business model, leaves out the groups the
 * caller already holds, and returns the ids the user picks to the parent form. When the form is
 * created, the model and business model passed in as custom parameters are copied into form
 * fields. The "currentids" JSON is then parsed and the grid is filled. Filling the grid queries
 * eb_examinecategory, writes one entry row per group with its dimension member scope, and shows
 * only the dimension columns that have a scope. Pressing btnok gathers the selected rows' group
 * ids, returns them as a Set<Long> to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.examine;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 考核组列表弹窗
 */
public class ExamineCategoryListF7Plugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ExamineCategoryListF7Plugin.class);
    protected static final String MODEL_KEY = "model";
    protected static final String BIZ_MODEL = "bizmodel";
    public static final String EB_EXAMINE = "eb_examine";

    /**
     * Prefix of the ten custom dimension column keys, custom0 to custom9, built in getAllDimCols.
     */
    private static final String PRE_CUSTOM = "custom";

    private static final String BIZMODEL_KEY = "bizmodel";

    private static final String EXAMINE_GROUP_LIST = "examinegrouplist";

    private static final String BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, which is why click can cast its event source to Button.
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before getModelId, which reads the model field and throws KDBizException when
        // it is still null.
        initModel();
        if (IDUtils.isEmptyLong(getModelId())) {
            return;
        }
        // Must run before loadExamineGroupList, because getBizModel builds the query filter from
        // this field and throws when it is null.
        initBizModel();
        // 排除已选的考核组
        String currentIdJson = (String) this.getView().getFormShowParameter().getCustomParam("currentids");
        // The parameter is a JSON array of longs, so "[1,2]" becomes {1,2}; these ids are left out
        // of the list.
        Set<Long> currentIds = JsonUtils.readValue(currentIdJson, new TypeReference<Set<Long>>() {});
        loadExamineGroupList(currentIds);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The business model field is shown only when isNewEbForm returns false.
        this.getView().setVisible(!isNewEbForm(), new String[]{BIZMODEL_KEY});
    }

    private void initBizModel() {
        Object businessmodel = this.getView().getFormShowParameter().getCustomParam("businessmodel");
        // A missing parameter leaves the field untouched, so getBizModel later throws.
        if(businessmodel != null ){
            this.getModel().setValue(BIZMODEL_KEY, businessmodel);
        }
    }

    private void initModel() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if(model != null ){
            this.getModel().setValue(MODEL_KEY, model);
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case BTNOK:
                EntryGrid entryGrid = (EntryGrid) this.getControl(EXAMINE_GROUP_LIST);
                int[] rowNums = entryGrid.getSelectRows();
                if (rowNums != null && rowNums.length != 0) {
                    Set<Long> ids = new HashSet<>(rowNums.length);
                    // 返回选中的考核组id
                    for (int row : rowNums) {
                        // Each selected grid index is mapped to its examinegroupid value, read as
                        // a String and parsed to Long; equal ids collapse in the set.
                        Long id = Long.parseLong((String) this.getModel().getValue("examinegroupid", row));
                        ids.add(id);
                    }
                    // The parent receives the Set<Long>, and the dialog closes only after a
                    // non-empty selection.
                    this.getView().returnDataToParent(ids);
                    this.getView().close();
                } else {
                    // With no selected rows the exception is raised and the dialog stays open.
                    throw new KDBizException(ResManager.loadKDString("没有选中行。", "ControlProcessAddPlugin_6", "epm-eb-formplugin"));
                }
                break;
        }
    }

    /**
     * 加载考核组列表
     */
    private void loadExamineGroupList(Set<Long> currentIds) {
        // Keeps groups of the current business model whose id is not in currentIds and that are
        // leaves; results are ordered by level.
        QFilter qf = new QFilter("businessmodel", "=", getBizModel())
                .and("id", "not in", currentIds)
                .and("isleaf", "=", true);
        DynamicObjectCollection examineGroupData = QueryServiceHelper.query("eb_examinecategory", "id,code,name,modifier.name,parent.name,modifydate", qf.toArray(), "level");
        if (CollectionUtils.isEmpty(examineGroupData)) {
            // With no matching groups the grid is cleared and the method returns before column
            // visibility is changed.
            this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
            return;
        }
        Set<Long> ids = examineGroupData.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        Map<Long, Map<String, String>> examineGroupDimMemberScope = ExamineServiceImpl.getInstance().getExamineGroupDimMemberScope(ids);
        // Row writes are grouped between beginInit and endInit, and updateView then refreshes the
        // grid.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(EXAMINE_GROUP_LIST);
        // index[i] is the grid row created for the i-th query record, so i must advance once per
        // record.
        int[] index = this.getModel().batchCreateNewEntryRow(EXAMINE_GROUP_LIST, examineGroupData.size());
        int i = 0;
        for (DynamicObject dynamicObject : examineGroupData) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(EXAMINE_GROUP_LIST, index[i]);
            rowEntity.set("examinegroupid", dynamicObject.getLong("id"));
            rowEntity.set("examinegroupnumber", dynamicObject.getString("code"));
            rowEntity.set("examinegroupname", dynamicObject.getString("name"));
            rowEntity.set("parentgroup", dynamicObject.getString("parent.name"));
            rowEntity.set("groupmodifier", dynamicObject.getString("modifier.name"));
            rowEntity.set("modifydate", dynamicObject.getDate("modifydate"));
            // The scope map for a group is keyed by dimension number, and each value goes into the
            // column named by the lowercased key.
            Map<String, String> dimMemberScopeMap = examineGroupDimMemberScope.get(dynamicObject.getLong("id"));
            if (dimMemberScopeMap == null || dimMemberScopeMap.size() <= 0) {
                // i is advanced here too, so a group without a scope does not shift the rows of
                // later groups.
                i++;
                continue;
            }
            for (Map.Entry<String, String> entry : dimMemberScopeMap.entrySet()) {
                // Keys rejected by SysDimensionEnum.include(key, true) are skipped and get no
                // column value.
                if (!SysDimensionEnum.include(entry.getKey(), true)) continue;
                rowEntity.set(entry.getKey().toLowerCase(), entry.getValue());
            }
            i++;
        }
        this.getModel().endInit();
        this.getView().updateView(EXAMINE_GROUP_LIST);
        showHasDataDimCol(ids);
    }

    private void showHasDataDimCol(Set<Long> groupIds)
    {
        String[] dimCols = getAllDimCols();
        // All dimension columns are hidden first, then only those that have a member scope for the
        // listed groups are shown again.
        this.getView().setVisible(false, dimCols);

        Set<String> hasMemberScopeDim = ExamineServiceImpl.getInstance().getHasMemberScopeDim(groupIds);
        if(hasMemberScopeDim.size() >0)
        {
            this.getView().setVisible(true, hasMemberScopeDim.toArray(new String[0]));
        }
    }

    private String[] getAllDimCols()
    {
        SysDimensionEnum[] values = SysDimensionEnum.values();
        // The array holds one slot per enum value plus ten custom slots. With 8 enum values it has
        // 18 entries, and slots 8 to 17 hold custom0 to custom9.
        String[] dimCols = new String[values.length+10];
        for(int i = 0; i<values.length; i++)
        {
            dimCols[i] = values[i].getNumber().toLowerCase();
        }
        for(int j = 0; j<10; j++)
        {
            dimCols[values.length+j] = PRE_CUSTOM+j;
        }
        return  dimCols;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    /**
     * Returns the business model's id, boxed as Object, for use as the QFilter value.
     */
    private Object getBizModel() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZ_MODEL);
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "", ""));
        }
        return bizModel.getLong("id");
    }

    @Override
    public Long getModelId() {
        DynamicObject curModel = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (curModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "", ""));
        }
        return curModel.getLong("id");
    }

}
