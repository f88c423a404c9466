/*
 * Drives the variable entry of a form that implements it. initVarEntry rebuilds the rows from the
 * variables used by the page's dimension groups, keeping chosen values and prefilling empty ones
 * from the user's last values. openVarValSelForm opens a single-select budget period member picker
 * for the current row, and fillBackVarVal writes a picked member into that same row.
 * dealPropChange keeps varvalid in step with varvaltext, and selValInfo reads the entry back as
 * variable id text to value objects. All state lives in the view's model; the implementing class
 * supplies the view, the model ids, the user record and the dimension-variable map.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 变量赋值：页面的变量分录（varentryentity：varitem 期间变量，varvalid 变量值即预算期间成员 id，varvaltext 其名称）
 * 由页面所引用维度组用到的变量生成，点击 varvaltext 选择变量值（回调标识 VarValSel）。
 */
public interface VarValSettingHandler {

    /**
     * Entry key used by every method here; its rows carry varitem, varvalid and varvaltext.
     */
    String VAR_ENTRY = "varentryentity";

    /**
     * Action id given to the F7 close callback in openVarValSelForm.
     */
    String ACTION_VAR_VAL_SEL = "VarValSel";

    IFormView getView();

    Long getModelId();

    Long getBizModelId();

    /** 变量 id -> 上次所用的变量值 id，变量值未选时用以预填。 */
    Map<Long, Long> getVarValUserRecord();

    /** 页面引用的维度组 id -> 其所用的变量 id。 */
    Map<Long, Set<Long>> getDimVarInfo();

    /** 是否以用户上次所用的变量值预填。 */
    default boolean loadUserRecord() {
        return true;
    }

    /** 为变量分录的当前行打开预算期间成员单选 F7。 */
    default void openVarValSelForm(IFormPlugin plugin) {
        IDataModel model = getView().getModel();
        int row = model.getEntryCurrentRowIndex(VAR_ENTRY);
        // With no rows or no current row there is no target row for a picked value, so nothing is
        // opened.
        if (row < 0 || model.getEntryRowCount(VAR_ENTRY) == 0) {
            return;
        }
        Long modelId = getModelId();
        DynamicObject dimension = NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod);
        kd.epm.eb.common.member.f7.MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, dimension);
        Long bizModelId = getBizModelId();
        // A null or 0 business model id means none; only a non-zero id is set on the F7 parameter.
        if (bizModelId != null && bizModelId != 0L) {
            f7Param.setBusModelId(bizModelId);
        }
        NewF7Utils.openF7(getView(), f7Param, NewF7Utils.closeCallBack(plugin, ACTION_VAR_VAL_SEL));
    }

    /** 所选预算期间成员回填到变量分录的当前行。 */
    default void fillBackVarVal(ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        IDataModel model = getView().getModel();
        int row = model.getEntryCurrentRowIndex(VAR_ENTRY);
        if (row < 0) {
            return;
        }
        // Only the first selected row is used, matching the single-select picker.
        ListSelectedRow selected = rows.get(0);
        Object pk = selected.getPrimaryKeyValue();
        // A missing primary key becomes 0, the same value the entry uses for no value.
        Long varValId = pk == null ? 0L : Long.valueOf(pk.toString());
        String text = selected.getName();
        // When the selection carries no name, it is looked up in the model cache under the budget
        // period dimension; an unknown member leaves the text null.
        if (text == null && varValId != 0L) {
            Member member = ModelCacheContext.getOrCreate(getModelId()).getMember(SysDimensionEnum.BudgetPeriod.getNumber(), varValId);
            text = member == null ? null : member.getName();
        }
        model.setValue("varvalid", varValId, row);
        model.setValue("varvaltext", text, row);
    }

    /** 清空变量值文本时同时清空变量值。 */
    default void dealPropChange(PropertyChangedArgs e) {
        if (!"varvaltext".equals(e.getProperty().getName())) {
            return;
        }
        for (ChangeData change : e.getChangeSet()) {
            Object newValue = change.getNewValue();
            // Blank after trimming counts as cleared, so "  " also resets varvalid to 0 on that
            // row.
            if (newValue == null || newValue.toString().trim().isEmpty()) {
                getView().getModel().setValue("varvalid", 0L, change.getRowIndex());
            }
        }
    }

    /** 分录上的变量及变量值：变量 id -> 其行（变量值未选为 0）。 */
    default Map<String, List<MemberVarValObj>> selValInfo() {
        DynamicObjectCollection entryRows = getView().getModel().getEntryEntity(VAR_ENTRY);
        Map<String, List<MemberVarValObj>> info = new LinkedHashMap<>(entryRows.size());
        for (DynamicObject row : entryRows) {
            long varId = row.getLong("varitem.id");
            // Rows without a variable are skipped and never reach the map.
            if (varId == 0L) {
                continue;
            }
            // A variable that appears on several rows gets one list with one value object per row.
            info.computeIfAbsent(String.valueOf(varId), k -> new ArrayList<>(1))
                    .add(new MemberVarValObj(varId, row.getLong("varvalid")));
        }
        return info;
    }

    /**
     * 按页面引用的变量重建变量分录：保留已选的变量值，未选的以用户上次所用的值预填。
     *
     * @return true 分录有变化
     */
    default boolean initVarEntry(Long modelId) {
        Set<Long> varIds = new LinkedHashSet<>(16);
        Map<Long, Set<Long>> dimVarInfo = getDimVarInfo();
        if (dimVarInfo != null) {
            // Variables from all dimension groups are merged in insertion order; a variable shared
            // by two groups appears once.
            dimVarInfo.values().forEach(varIds::addAll);
        }
        DynamicObjectCollection entryRows = getView().getModel().getEntryEntity(VAR_ENTRY);
        Map<Long, Long> current = new LinkedHashMap<>(entryRows.size());
        for (DynamicObject row : entryRows) {
            // If two rows hold the same variable, the later row's value wins.
            current.put(row.getLong("varitem.id"), row.getLong("varvalid"));
        }
        Map<Long, Long> userRecord = loadUserRecord() ? getVarValUserRecord() : null;
        Map<String, List<MemberVarValObj>> varValObjs = new LinkedHashMap<>(varIds.size());
        // Order matters: an entry holding [A, B] while the page uses [B, A] counts as changed and
        // is rebuilt, although the same variables are present.
        boolean changed = !new ArrayList<>(current.keySet()).equals(new ArrayList<>(varIds));
        for (Long varId : varIds) {
            Long varValId = current.get(varId);
            // Only a missing or 0 value is prefilled; a value already chosen is kept and the user
            // record is ignored for that variable.
            if ((varValId == null || varValId == 0L) && userRecord != null && userRecord.get(varId) != null) {
                varValId = userRecord.get(varId);
                changed = true;
            }
            List<MemberVarValObj> list = new ArrayList<>(1);
            // A variable with neither a current nor a remembered value gets 0.
            list.add(new MemberVarValObj(varId, varValId == null ? 0L : varValId));
            varValObjs.put(String.valueOf(varId), list);
        }
        // When the order matches and nothing was prefilled, the entry and the view are left as
        // they are.
        if (!changed) {
            return false;
        }
        // The rows are rebuilt into the existing entry collection, then only the entry is redrawn.
        AnalyseReportUtil.getInstance().buildVarEntryRows(varValObjs, entryRows, ModelCacheContext.getOrCreate(modelId));
        getView().updateView(VAR_ENTRY);
        return true;
    }
}
