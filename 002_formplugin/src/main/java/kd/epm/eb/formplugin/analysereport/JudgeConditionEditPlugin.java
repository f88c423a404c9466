/*
 * Backs the edit form for a judge condition, whose entry rows form groups that each end at a row
 * with isend set. Each row that starts a group has a blank, disabled connector; later rows in the
 * group default to "|". Only end rows can edit the display fields. The row event handlers and
 * lockCell keep these rules in step as rows are added, deleted or re-flagged. On save, the form
 * checks the number, name and entry, compares referenced dimensions if the condition is quoted
 * elsewhere, and passes the referenced dimension group ids to the save operation before the parent
 * form gets the entity.
 */
package kd.epm.eb.formplugin.analysereport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteCheck;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.RefDimStrInfo;
import kd.epm.eb.common.analysereport.pojo.quote.VarQuoteInfo;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;

/**
 * 指标条件编辑
 */
public class JudgeConditionEditPlugin extends AbstractBasePlugin {
    /**
     * Maps each column that needs a value to its localized label; LinkedHashMap keeps the order in
     * which labels appear in the empty-value message.
     */
    private static Map<String, String> columnKey = new LinkedHashMap<>(16);
    private static final String entryKey = "entryentity";


    static {
        columnKey.put("connector", ResManager.loadKDString("连接符", "JudgeConditionEditPlugin_0", "epm-eb-formplugin"));
        columnKey.put("source", ResManager.loadKDString("源指标", "JudgeConditionEditPlugin_1", "epm-eb-formplugin"));

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        int rowIndex = e.getRowIndex();
        FieldEdit source = (FieldEdit) e.getSource();
        String key = source.getKey();
        // The last row must stay an end row. For example, with 3 rows a change at rowIndex 2
        // satisfies 2+1==3, so the postback is cancelled and the cell is refreshed to show its old
        // value.
        if ("isend".equals(key) && rowIndex + 1 == getModel().getEntryRowCount(entryKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据最后一行，必须以结束行结尾。", "JudgeConditionEditPlugin_7", "epm-eb-formplugin"));
            e.setCancel(true);
            this.getView().updateView("isend", rowIndex);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
        this.getModel().setValue("bizmodel", this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        // Row 0 always starts a group, so its connector starts blank.
        this.getModel().setValue("connector","", 0);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (!isEdit()) {
            AnalyseRptCommonService.copyAdd(this.getView(), this.getModel());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so lockCell sees the loaded rows and the source/compare filters use
        // the bound model and business model.
        setDimCombationFilter();
        lockCell();


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // 保存校验
        if ("save".equals(key)) {
            // Short-circuits, so the entry is only checked once the number and name pass, and at
            // most one failure message is shown.
            boolean iscancel = !isValidatorOk() || !volidateEntryEntity(args);
            args.setCancel(iscancel);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Only reached after a save that was not cancelled, so the parent form receives
            // validated data.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
        }
    }

    /**
     * 名称校验
     *
     * @return
     */
    private boolean checkNameOk() {
        String name = getModel().getValue("name").toString();
        return AnalyseRptCommonService.nameFormatCheck(name, this.getView());
    }

    /**
     * 校验通过
     *
     * @return
     */
    private boolean isValidatorOk() {
        String number = getModel().getValue("number").toString();
        // Format is checked first; uniqueness is scoped to the model, business model and form id,
        // and passes the record's own id.
        boolean isCheck = AnalyseRptCommonService.numberFormatCheck(number, this.getView())
                && AnalyseRptCommonService.numberOnlyCheck(number, this.getModelId(), (Long) this.getValue("bizmodel", "id"), this.getView().getFormShowParameter().getFormId(), this.getView(), (Long) getValue("id", null));
        return isCheck && checkNameOk();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is handled. A new row that starts a group gets a blank, locked
        // connector.
        int row = e.getRowDataEntities()[0].getRowIndex();
        if (row == 0 || (boolean) this.getModel().getValue("isend", row - 1)) {
            this.getModel().setValue("connector","", row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"connector"});
        } else {
            // Otherwise the new row continues the group before it, so its connector defaults to
            // "|" and stays editable.
            this.getModel().setValue("connector","|", row);
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"connector"});
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int rowIndex = e.getRowIndexs()[0];
        // Only the first selected row is recorded, as "1" or "0". Its isend value can no longer be
        // read once afterDeleteRow runs.
        this.getPageCache().put("deleteRow", (Boolean) getModel().getValue("isend", rowIndex) ? "1" : "0");
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int rowIndex = e.getRowIndexs()[0];
        IDataModel iDataModel = getModel();
        IFormView iFormView = getView();
        boolean isend = "1".equals(this.getPageCache().get("deleteRow"));
        if (isend) {
            // 删除行是结束行，将上一行设置为结束行
            if (rowIndex > 0) {
                // Deleting row 0 leaves no earlier row to promote.
                iDataModel.setValue("isend", Boolean.TRUE, rowIndex - 1);
            }

        } else {
            // 删除行是 连接符是否需要置灰。
            if (rowIndex < iDataModel.getEntryRowCount(entryKey)
                    && (rowIndex - 1 < 0 || (boolean) iDataModel.getValue("isend", rowIndex - 1))) {
                // The row that moved into rowIndex now starts a group. The rowIndex < count check
                // skips the case where the last row was deleted. For example, deleting index 3 of
                // 4 rows leaves a count of 3, so nothing changes.
                iDataModel.setValue("connector","", rowIndex);
                iFormView.setEnable(Boolean.FALSE, rowIndex, new String[]{"connector"});
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        if ("isend".equals(name)) {
            // Only the first entry of the change set is handled; setEndRow reapplies the group
            // rules around that row.
            this.setEndRow(changeData.getRowIndex());
        }

    }


    @Override
    public Long getModelId() {
        // Reads the model basedata field, which is filled from the "model" custom parameter on new
        // data.
        return (Long) this.getValue("model", "id");
    }

    /**
     * 限制引用维度范围过滤
     */
    private void setDimCombationFilter() {
        // Limits source and compare to dimension combinations of the same model and business model
        // that also match the metric-type filter.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("bizmodel", "=", this.getValue("bizmodel", "id"));
        qFilter.and(AnalyseReportUtil.getInstance().getMetricTypeQFilter());
        BasedataEdit dimCombation = (BasedataEdit) this.getControl("source");
        dimCombation.setQFilter(qFilter);
        dimCombation = (BasedataEdit) this.getControl("compare");
        dimCombation.setQFilter(qFilter);
    }

    private boolean isEdit() {
        return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();
    }

    /**
     * 根据当前结束标志 设显示内容和显示方式
     *
     * @param index
     */
    private void setEndRow(int index) {
        IDataModel iDataModel = getModel();
        IFormView iFormView = getView();
        int count = getModel().getEntryRowCount(entryKey);
        Boolean isend = (Boolean) iDataModel.getValue("isend", index);
        // 非结束行，清空显示内容
        if (!isend) {
            // A non-end row shows nothing, so its display values are cleared.
            iDataModel.setValue("worddisplay", "", index);
            iDataModel.setValue("warngraph", "", index);
            iDataModel.setValue("numberdisplay", "", index);
            // 下一行，连接符可编辑
            if ((index + 1) <= count) {
                // The next row now continues this group, so it gets the "|" connector and becomes
                // editable.
                iDataModel.setValue("connector","|", (index + 1));
                iFormView.setEnable(Boolean.TRUE, (index + 1), new String[]{"connector"});
            }

        } else {
            // 下一行，连接符置灰
            if ((index + 1) < count) {
                // The next row now starts a new group, so its connector is cleared and locked.
                iDataModel.setValue("connector","", (index + 1));
                iFormView.setEnable(Boolean.FALSE, (index + 1), new String[]{"connector"});
            }


        }
        // 显示字段仅结束行可编辑
        iFormView.setEnable(isend, index, new String[]{"worddisplay", "numberdisplay", "warngraph", "warncolor"});
    }


    /**
     * 保存时，验证条件分录数据
     */
    private boolean volidateEntryEntity(BeforeDoOperationEventArgs args) {
        // Stops at the first failing check and shows one message; on success it stores the
        // dimension strings and writes the group ids into the operation option.
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryKey);
        if (entryentity.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("条件分录不能为空。", "JudgeConditionEditPlugin_9", "epm-eb-formplugin"));
            return false;
        }

        int rowIndex = 0;
        // Labels are collected per row, but the method returns at the first row that has any, so
        // the message lists only one row.
        List<String> nonColumn = new ArrayList<>(16);
        DynamicObject row;
        VarQuoteInfo varQuoteInfo = new VarQuoteInfo();
        for (int i = 0; i < entryentity.size(); i++) {
            row = entryentity.get(i);
            rowIndex = i + 1;
            for (Map.Entry<String, String> entry : columnKey.entrySet()) {
                String key = entry.getKey();
                //是否为空：条件起始行的连接符允许为空
                if (("connector".equals(key) && (i == 0 || entryentity.get(i - 1).getBoolean("isend")))
                        || (row.get(key) != null && row.get(key).toString().length() != 0)) {
                    // A connector may be empty on a group-start row. For example, i=1 after an end
                    // row passes with a blank connector. Any other column needs a non-null value
                    // whose string form is not empty.
                    continue;
                }
                nonColumn.add(entry.getValue());
            }
            //收集引用的指标维度组合
            varQuoteInfo.addDimGroupId(row.getLong("source.id"));
            varQuoteInfo.addDimGroupId(row.getLong("compare.id"));
            if (nonColumn.size() > 0) {
                // rowIndex is 1-based for the user, and the empty columns are joined with "、".
                this.getView().showTipNotification(ResManager.loadResFormat("条件分录第%1行存在空值 ：%2", "JudgeConditionEditPlugin_12", "epm-eb-formplugin", rowIndex, String.join("、", nonColumn)));
                return false;
            }
        }
        // Turns the collected dimension groups into the parameter and function dimension strings
        // used in the quote comparison.
        RefDimStrInfo refDimNumsByQuote = AnalyseReportUtil.getInstance().getRefDimNumsByQuote(varQuoteInfo, getModelId(), (Long) this.getValue("bizmodel", "id"));
        Long id = (Long) getValue("id", null);
        boolean noUsePermission = true;
        QuoteCheck quoteCheck = QuoteCheck.get();
        // Asks whether this condition, by its own id, is referenced as a JUDGECONDITION member
        // within the model.
        QuoteCheckResult checkResult = quoteCheck.checkQuoteResult(new CheckQuote(getModelId(), 0L, Sets.newHashSet(id), MemberTypeEnum.JUDGECONDITION));

        // A referenced condition may not change its parameter or function dimensions. Every
        // difference is listed, and the save is blocked if any exists.
        if (checkResult.isHasQuote()) {
            String oldRefParamDimNums = (String) getValue("refparamdimnums", null);
            String oldRefFuncDimNums = (String) getValue("reffunctiondimnums", null);

            StringBuilder sb = new StringBuilder();
            if (!oldRefParamDimNums.equals(refDimNumsByQuote.getRefParamDims())) {
                sb.append(ResManager.loadResFormat("参数维度发生变化[%1->%2]", "", "epm-eb-opplugin", oldRefParamDimNums, refDimNumsByQuote.getRefParamDims()))
                        .append('\n');
                noUsePermission = false;
            }
            if (!oldRefFuncDimNums.equals(refDimNumsByQuote.getRefFunctionDims())) {
                sb.append(ResManager.loadResFormat("函数维度发生变化[%1->%2]", "", "epm-eb-opplugin", oldRefFuncDimNums, refDimNumsByQuote.getRefFunctionDims()))
                        .append('\n');
                noUsePermission = false;
            }
            if (!noUsePermission) {
                this.getView().showTipNotification(sb.toString());
                return false;
            }
        }
        // Stored only after the quote check passes, so the next save compares against these
        // values.
        getModel().setValue("refparamdimnums", refDimNumsByQuote.getRefParamDims());
        getModel().setValue("reffunctiondimnums", refDimNumsByQuote.getRefFunctionDims());

        // Drops null and 0 ids so that only real dimension group references are serialized.
        varQuoteInfo.getRefDimGroupIds().removeIf(dimGroupId -> dimGroupId == null || dimGroupId.equals(0L));
        FormOperate formOperate = (FormOperate) args.getSource();
        // The ids are passed as a JSON string in the operation's option variable
        // "conditionRefDimGroupIds".
        formOperate.getOption().setVariableValue("conditionRefDimGroupIds", SerializationUtils.toJsonString(varQuoteInfo.getRefDimGroupIds()));
        return true;
    }

    private void lockCell() {
        IFormView view = this.getView();
        // For each row, disables the connector on group-start rows and the display fields on
        // non-end rows. The cells list is reused, so it is cleared after each row.
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryKey);
        List<String> cells = new ArrayList<>(4);
        for (int i = 0; i < entryentity.size(); i++) {
            if (i == 0 || entryentity.get(i - 1).getBoolean("isend")) {
                cells.add("connector");
            }
            if (!entryentity.get(i).getBoolean("isend")) {
                cells.add("worddisplay");
                cells.add("numberdisplay");
                cells.add("warngraph");
            }
            view.setEnable(Boolean.FALSE, i, cells.toArray(new String[0]));
            cells.clear();
        }
    }
}
