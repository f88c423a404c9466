/*
 * Edits a shared-dimension record: the caller passes a model, the dimension picker is limited to
 * that model, and a multi-select member F7 picks a member range. Each picked member is expanded by
 * its scope into entry rows. The raw picks are stored as JSON in a tag field and in page cache,
 * keyed by member-tree form plus the dimension's dseq, so reopening the F7 shows the last
 * selection. A bill picker list fills bill, app and cloud, and a field-selection form then returns
 * the field number and name. Changing the model, dimension or bill clears the data that depends on
 * it, and a save checks the number rule first and then locks the number.
 */
package kd.epm.eb.formplugin.scheme;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to both the
 * dimension and bill basedata edits, and beforeF7Select can then set up each picker.
 */
public class EbShareDimensionDataPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String SELECTDIMENSIONRANG = "selectdimensionrang";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MODEL = "model";
    private static final String DIMENSION = "dimension";
    private static final String APP = "app";
    private static final String CLOUD = "cloud";
    private static final String BILL = "bill";
    private static final String FIELD = "field";

    /**
     * Key of the field holding the JSON list of picked members, each with number, name, id, parent
     * and scope, exactly as picked and before scope expansion.
     */
    private static final String DIMENSIONRANGE = "dimensionrangejson_tag";
    public static final String EB_ADDINSIDEBILL = "eb_addinsidebill";
    public static final String FIELDNUMBER = "fieldnumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        //体系字段设为只读
        this.getView().setEnable(Boolean.FALSE, MODEL);
        //上游界面传值，选中体系
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        // With no model param the model field stays empty and, having just been disabled, cannot
        // be filled by hand.
        if (modelId != null) {
            this.getModel().setValue(MODEL, modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //编辑态，根据体系带出维度
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            this.addDimensionFilter(model);

            //设置缓存的维度成员值
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
            String jsonString = (String) this.getModel().getValue(DIMENSIONRANGE);
            setDimensionRangeCache(dimension, jsonString);
        } else if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            //新增状态，编码字段可编辑
            this.getView().setEnable(Boolean.TRUE, "number");
        }
        // Runs for every status; saveandnew is enabled again only after a successful save in
        // afterDoOperation.
        this.getView().setEnable(Boolean.FALSE, "saveandnew", MODEL);
    }

    @Override
    public void click(EventObject evt) {
        // Routes the two click-listened controls registered in registerListener to their popups.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (SELECTDIMENSIONRANG.equals(key)) {
            this.showDimensionRangForm();
        } else if (FIELD.equals(key)) {
            this.showSelectFieldForm();
        }
    }

    private void showSelectFieldForm() {
        DynamicObject bill = (DynamicObject) this.getModel().getValue(BILL);
        // A field can only be picked within a chosen bill, so a missing bill stops the popup with
        // a business exception.
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("未选择单据", "EbShareDimensionDataPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fieldselectform");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("billNumber", bill.getString("number"));
        formShowParameter.setCustomParam("billName", bill.getString("name"));
        // The chosen field comes back to closedCallBack under the action id "selectField".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectField"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * @description 选择维度成员值
     */
    private void showDimensionRangForm() {

        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        // The member range depends on the dimension, so the popup refuses to open without one.
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("未选择维度", "EbShareDimensionDataPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        String number = dimension.getString("number");
        String memberTree;
        //根据维度编码获取对应的m层级树编码
        HashMap<String, String> dimensionMemberTreeMap = getDimensionMemberTreeMap();
        // Every SysDimensionEnum number maps to its own member-tree form. Any other number, such
        // as that of a user-defined dimension, finds no entry and falls back to
        // epm_userdefinedmembertree.
        memberTree = dimensionMemberTreeMap.get(number);
        if (StringUtils.isEmpty(memberTree)) {
            memberTree = "epm_userdefinedmembertree";
        }
        //构建f7框
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        // Multi-select F8 for the current model and the dimension resolved from its number. Asking
        // for DynamicObjectCollection matches the cast made in closedCallBack for "dimrang".
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(
                model.getLong("id"),
                NewF7Utils.getDimension(model.getLong("id"), number),
                DynamicObjectCollection.class.getName());
        //回写选择状态
        String rangeStr = getPageCache().get(memberTree + dimension.getString("dseq"));
        if (StringUtils.isNotEmpty(rangeStr)) {
            // Stored scope may read back as an Integer or a String. Strings are converted with
            // NewF7Utils.getScope, and members whose scope is neither are left out of the
            // preselection.
            List<Map<String, Object>> members = SerializationUtils.fromJsonString(rangeStr, List.class);
            if (members != null) {
                // A linked map keeps the preselected members in stored order. Ids are stored as
                // strings, so IDUtils.toLong converts them.
                Map<Long, Integer> memberScopeMap = Maps.newLinkedHashMapWithExpectedSize(members.size());
                for (Map<String, Object> member : members) {
                    Object scope = member.get("scope");
                    if (scope instanceof Integer) {
                        memberScopeMap.put(IDUtils.toLong(member.get("id")), (Integer) scope);
                    } else if (scope instanceof String) {
                        memberScopeMap.put(IDUtils.toLong(member.get("id")), NewF7Utils.getScope((String) scope));
                    }
                }
                f8Param.setSelectIds(memberScopeMap);
            }
        }
        // The picked members return to closedCallBack under "dimrang", which hands them to
        // dealReturnData.
        NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "dimrang"));
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit dimension = (BasedataEdit) this.getControl(DIMENSION);
        dimension.addBeforeF7SelectListener(this);
        BasedataEdit bill = (BasedataEdit) this.getControl(BILL);
        bill.addBeforeF7SelectListener(this);
        this.addClickListeners(SELECTDIMENSIONRANG, FIELD);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) e.getSource();
        // Sets the "noNeedDefaultQFilter" custom parameter on the show parameter to null.
        baseShowParameter.setCustomParam("noNeedDefaultQFilter", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A new model invalidates the dimension and its members, so clearData runs before the
        // dimension filter is pointed at the new model.
        if (MODEL.equals(name)) {
            clearData();
            DynamicObject model = (DynamicObject) e.getProperty().getValue(this.getModel().getDataEntity());
            addDimensionFilter(model);

        } else if (DIMENSION.equals(name)) {
            // Only the entry rows are removed here; the stored range JSON and page cache entry
            // stay as they are.
            this.getModel().deleteEntryData(ENTRYENTITY);
        } else if (BILL.equals(name)) {
            // Field, field number, app and cloud belong to the previous bill and are reset before
            // the new bill's app and cloud are looked up.
            this.getModel().setValue(FIELD, "");
            this.getModel().setValue(FIELDNUMBER, "");
            this.getModel().setValue(APP, null);
            this.getModel().setValue(CLOUD, null);
            this.getModel().setDataChanged(false);
            DynamicObject dynamicObject = (DynamicObject) e.getProperty().getValue(this.getModel().getDataEntity());
            if (dynamicObject != null) {
                this.dealWithBillCloseCallBack(dynamicObject.getString("id"));
            }
        }
    }

    private void addDimensionFilter(DynamicObject model) {
        // A null model leaves the dimension control's current filters untouched.
        if (model == null) {
            return;
        }
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(DIMENSION);
        List<QFilter> qFilters = basedataEdit.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>(1);
        }
        // Any earlier filters are cleared, so the control keeps exactly one model filter.
        qFilters.clear();
        qFilters.add(new QFilter("model", "=", IDUtils.toLong((model.getPkValue()))));
        basedataEdit.setQFilters(qFilters);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (BILL.equals(name)) {
            // The standard bill picker is replaced by the eb_addinsidebill list, opened modal at
            // 1200 by 680 in add-new status. Its result returns under "bill".
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "bill"));
            listShowParameter.setFormId(EbShareDimensionDataPlugin.EB_ADDINSIDEBILL);
            listShowParameter.setCaption(ResManager.loadKDString("单据选择列表", "EbShareDimensionDataPlugin_3", "epm-eb-formplugin", new Object[0]));
            listShowParameter.setStatus(OperationStatus.ADDNEW);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setHeight("680");
            css.setWidth("1200");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            beforeF7SelectEvent.setFormShowParameter(listShowParameter);
        } else if (DIMENSION.equals(name)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
            // Without a model the dimension list would be unfiltered, so the F7 is cancelled with
            // a tip instead.
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择体系", "EbShareDimensionDataPlugin_4", "epm-eb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
            // 自定义条件过滤
            List<QFilter> qFilterList = qFilters;
            // Filters are appended to the list's own filter list, keeping the dimension list
            // within the current model.
            qFilterList.add(new QFilter("model", "=", model.getLong("id")));

            Set<String> hideEbDims = new HashSet<>();
            hideEbDims.add(SysDimensionEnum.Process.getNumber());
            hideEbDims.add(SysDimensionEnum.Scenario.getNumber());
            hideEbDims.add(SysDimensionEnum.DataType.getNumber());
            // The Process, Scenario and DataType system dimensions are kept out of the picker.
            qFilterList.add(new QFilter("number", "not in", hideEbDims));

        }
    }


    /**
     * @description 获取维度编码和M层级程的对应map
     */

    private HashMap<String, String> getDimensionMemberTreeMap() {

        // The number-to-member-tree map is built from SysDimensionEnum once per page and cached as
        // Base64 under "memberTreeMap"; later calls deserialize it instead.
        String cachedMemberTreeMap = getPageCache().get("memberTreeMap");
        HashMap<String, String> memberTreeMap = new HashMap<>(16);
        if (StringUtils.isEmpty(cachedMemberTreeMap)) {
            SysDimensionEnum[] values = SysDimensionEnum.values();
            for (SysDimensionEnum value : values) {
                memberTreeMap.put(value.getNumber(), value.getMemberTreemodel());
            }
            this.getPageCache().put("memberTreeMap", SerializationUtils.serializeToBase64(memberTreeMap));
        } else {
            memberTreeMap = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(cachedMemberTreeMap);
        }
        return memberTreeMap;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing a popup without returning data leaves the form unchanged for all three actions.
        if (returnData == null) {
            return;
        }
        if ("dimrang".equals(actionId)) {
            // The old rows are deleted before the new selection is expanded; dealReturnData also
            // deletes them itself.
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.dealReturnData((DynamicObjectCollection) returnData);
        } else if (BILL.equals(actionId)) {
            // Only the first selected row of the bill list is used, and setting it triggers the
            // BILL branch of propertyChanged.
            this.getModel().setValue(BILL, ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        } else if ("selectField".equals(actionId)) {
            //处理选择字段的回调
            DynamicObject data = (DynamicObject) returnData;
            String number = data.getString("number");
            String name = data.getString("name");
            // The changed flag is cleared after the number is written, so only the name assignment
            // leaves the form marked as changed.
            this.getModel().setValue(FIELDNUMBER, number);
            this.getModel().setDataChanged(false);
            this.getModel().setValue(FIELD, name);
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // Only a successful Save locks the number and re-enables saveandnew; failed saves and
        // other operations leave them as they are.
        if (afterDoOperationEventArgs.getSource() instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().setEnable(Boolean.FALSE, "number");
            this.getView().setEnable(Boolean.TRUE, "saveandnew");

        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) args.getSource();
            String operation = operate.getOperateKey();
            // checkNumberRule returns a message when the number breaks the rule. A non-empty
            // message aborts the save through the exception.
            if ("save".equals(operation)) {
                String number = (String) this.getModel().getValue("number");
                String checkNumber = NumberCheckUtils.checkNumberRule(number);
                if (StringUtils.isNotEmpty(checkNumber)) {
                    throw new KDBizException(checkNumber);
                }
            }
        }
    }

    /**
     * Turns the F7 result into one entry row per distinct member number. The unexpanded picks are
     * also saved as JSON in the field and page cache.
     */
    private void dealReturnData(DynamicObjectCollection data) {
        this.getModel().deleteEntryData(ENTRYENTITY);

        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        DynamicObject dimension = (DynamicObject) this.getModel().getValue(DIMENSION);
        String dimNumber = dimension.getString("number");

        Model cacheModel = ModelCacheContext.getOrCreate(model.getLong("id")).getModelobj();

        List<HashMap<String, Object>> cacheDimensionData = new ArrayList<>(data.size());

        // The insertion-ordered set tracks every number already given a row across all picks, so a
        // member reached twice gets only one row.
        Set<String> memberNums = Sets.newLinkedHashSetWithExpectedSize(data.size());

        for (DynamicObject dynamicObject : data) {
            HashMap<String, Object> memberRow = new HashMap<>(4);
            String num = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            String id = dynamicObject.getString("id");
            int scope = dynamicObject.getInt("scope");
            String pid = dynamicObject.getString("pid");
            memberRow.put("number", num);
            memberRow.put("name", name);
            memberRow.put("id", id);
            memberRow.put("parent", pid);
            memberRow.put("scope", scope);
            cacheDimensionData.add(memberRow);
            // A scope equal to 10 adds only the picked member itself. Any other scope asks the
            // model cache for the members it covers under that dimension.
            if (scope == BigDecimal.TEN.intValue()) {

                if (memberNums.add(num)) {
                    //直接更新的num不存在
                    int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, newEntryRow);
                    entryRowEntity.set("dimensionnumber", num);
                    entryRowEntity.set("dimensionname", name);
                }
            } else {
                // 按照层级
                List<Member> members = ModelCacheServiceHelper.getMember(cacheModel, dimNumber, num, scope);
                // A scope that yields no members adds no rows, but the pick is still kept in the
                // JSON.
                if (members == null || members.isEmpty()) {
                    continue;
                }

                Set<String> toAddNums = members.stream().map(Member::getNumber).collect(Collectors.toSet());
                // 去除现有
                toAddNums.removeAll(memberNums);

                if (!toAddNums.isEmpty()) {
                    int index = 0;
                    // 新增行
                    int[] rowIndexes = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, toAddNums.size());
                    // toAddNums is an unordered set, so rows are filled by walking the members
                    // list, keeping the cache's order; index walks the pre-created rows.
                    for (Member treeMember : members) {
                        if (toAddNums.contains(treeMember.getNumber())) {
                            int rowIndex = rowIndexes[index++];
                            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                            rowEntity.set("dimensionnumber", treeMember.getNumber());
                            rowEntity.set("dimensionname", treeMember.getName());
                        }
                    }
                    memberNums.addAll(toAddNums);
                }
            }
        }

        // The JSON holds every pick with its original scope, not the expanded members, so
        // showDimensionRangForm can preselect exactly what was picked.
        String jsonString = SerializationUtils.toJsonString(cacheDimensionData);
        // Writes the tag field between beginInit and endInit, as clearData does, and then clears
        // the changed flag.
        this.getModel().beginInit();
        this.getModel().setValue(DIMENSIONRANGE, jsonString);
        this.getModel().endInit();
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRYENTITY);


        //保存维度成员值
        setDimensionRangeCache(dimension, jsonString);
    }

    /**
     * Looks up the bill's form metadata for its bizappid, then that app's bizcloud, and writes
     * them back to the form.
     */
    private void dealWithBillCloseCallBack(String primaryKeyValue) {
        //反显应用、云


        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        QFilter[] qFilters = {qFilter};
        DynamicObject bill = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", qFilters);
        String bizappid = bill.getString("bizappid");
        QFilter qFilter1 = new QFilter("id", "=", bizappid);
        QFilter[] qFilters1 = {qFilter1};
        DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", qFilters1);
        // Cloud is set only when the app row is found; app and bill are always written.
        if (bizapp != null) {
            String bizcloud = bizapp.getString("bizcloud");
            this.getModel().setValue(CLOUD, bizcloud);
        }
        this.getModel().setValue(APP, bizappid);
        this.getModel().setValue(BILL, primaryKeyValue);
    }

    /**
     * 切换体系时清除维度成员值
     */
    private void clearData() {
        // Entries, dimension and range are cleared between beginInit and endInit, then the changed
        // flag is cleared and each control is refreshed.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(ENTRYENTITY);
        this.getModel().setValue(DIMENSION, null);
        this.getModel().setValue(DIMENSIONRANGE, null);
        this.getModel().endInit();
        this.getModel().setDataChanged(false);

        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(DIMENSION);
        this.getView().updateView(DIMENSIONRANGE);

    }

    /**
     * Builds the key with the same fallback that showDimensionRangForm uses to read it. Example: a
     * dimension number not in SysDimensionEnum gives "epm_userdefinedmembertree" followed by its
     * dseq.
     */
    private void setDimensionRangeCache(DynamicObject dimension, String jsonString) {
        String memberTreemodel;
        String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getString("number"));
        if (StringUtils.isEmpty(memberTreemodelByNumber)) {
            // 与读取缓存时使用的默认成员树一致
            memberTreemodel = "epm_userdefinedmembertree";
        } else {
            memberTreemodel = memberTreemodelByNumber;
        }
        //保存维度成员值
        getPageCache().put(memberTreemodel + dimension.getString("dseq"), jsonString);
    }
}
