/*
 * Creates, edits or views one examine category record (eb_examinecategory) under a tree node
 * handed in through the form's custom parameters, together with an entry that holds one
 * member-scope row per dimension of the business model. On open, afterCreateNewData reads the
 * clicked node, loads the stored record in edit or view mode, and then fills in entry rows for
 * dimensions that have none. The member scope button opens a range F7 for the selected row, and
 * closedCallBack writes the chosen members back as display text plus JSON. The OK button validates
 * and saves inside a transaction, then rebuilds the member quote records for the saved id.
 * saveCategory hands that id to click through the page cache key "currId".
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 考核组定义插件
 *
 */
public class ExamineCategoryAddPlugin extends MainSubAbstractFormPlugin {

    //按钮
    private static final String BUTTON_OK = "button_ok";
    //业务模型
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    //分录
    private static final String ENTRYENTITY = "entryentity";
    //成员范围
    private static final String MEMBERSCOPE = "memberscope";
    /**
     * Custom parameter that decides whether the entry can be edited in edit or view mode: the
     * entry grid is enabled only when its value is the string "0", and locked for any other value,
     * including null.
     */
    private static final String LOCK_SIGN = "needLockMemberScope";
    //考核组实体
    private static final String EB_EXAMINECATEGORY = "eb_examinecategory";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent field is always read-only because the parent comes from the clicked tree node
        // and is never chosen on this form.
        super.afterCreateNewData(e);

        //设置上级不可编辑
        getView().setEnable(false, "parentshow");

        // The serialized TreeNode under "clickNodePageParam" plays two roles. In add mode it is
        // the future parent, so its name is shown as the parent. In edit or view mode it is the
        // record itself, so parentshow is overwritten below with the stored "parent.name".
        FormShowParameter customParam = super.getView().getFormShowParameter();
        //获取选择的树节点
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
        //设置上级
        String parentName = ((LinkedHashMap) clickNode.getData()).get("name").toString();
        // The node data is cast to a LinkedHashMap and must contain "name", or the toString call
        // throws.
        getModel().setValue("parentshow", parentName);
        //判断当前是编辑还是查看
        if (Objects.equals(OperationStatus.EDIT, customParam.getStatus()) || Objects.equals(OperationStatus.VIEW, customParam.getStatus())) {
            //获取选择的树节点数据
            String clickId = clickNode.getId();
            //根据选择的树节点 加载对应的数据
            DynamicObject editObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(clickId), EB_EXAMINECATEGORY);
            //设置编码
            getModel().setValue("code", editObj.get("code"));
            //设置名称
            getModel().setValue("name", editObj.getString("name"));
            //设置分录
            getModel().setValue(ENTRYENTITY, editObj.getDynamicObjectCollection(ENTRYENTITY));
            //设置上级
            getModel().setValue("parentshow", editObj.getString("parent.name"));
            //编码不可编辑
            getView().setEnable(false, "code");

            // 标识符什么值, 锁定就是什么
            getView().setEnable("0".equals(customParam.getCustomParam(LOCK_SIGN)), ENTRYENTITY);
            //数据已经存在，设置标识符
            getPageCache().put("isSave","1");
        }
        // Runs after the stored entry was copied into the model, so rows already saved are kept
        // and only dimensions without a row are appended.
        initDimMemberScope();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are routed to click: the OK button and the member scope field, which opens the
        // F7.
        addClickListeners(BUTTON_OK, MEMBERSCOPE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the control that raised the event selects the branch. Unknown keys are
        // ignored.
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            //确定
            case BUTTON_OK:
                // In view mode OK only closes the form; nothing is validated or saved.
                OperationStatus status = super.getView().getFormShowParameter().getStatus();
                if (Objects.equals(OperationStatus.VIEW, status)) {
                    getView().close();
                    return;
                }
                boolean isSaveSuccess;

                // TX.required runs saveCategory in a transaction. Any exception is logged, the
                // transaction is marked for rollback, and only the message is rethrown as a
                // KDBizException, so the form stays open.
                try (TXHandle th = TX.required("saveCategory")){
                    try {
                        isSaveSuccess = saveCategory();
                    }catch(Exception e){
                        writeLog(ResManager.loadKDString("保存", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin", new Object[0]),
                                ResManager.loadKDString("分类保存失败", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin", new Object[0]));
                        th.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // saveCategory returns false after it has shown a validation tip, and in that case
                // the form stays open and quotes are left untouched.
                if (isSaveSuccess) {
                    Long modelId = this.getModelId();
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    List<MemberQuoteDao> quotes = Lists.newLinkedList();
                    Map<String, List<MemberCondition>> dimRangeInfo = this.getDimRangeInfo();
                    // "currId" was put into the page cache by saveCategory just before its save,
                    // so it holds the id of the record saved in this click, new or existing.
                    final String currId = this.getPageCache().get("currId");
                    final long resourceId = Long.parseLong(currId);
                    // dimRangeInfo only contains rows whose scope is not empty, keyed by dimension
                    // number in row order.
                    for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
                        final String dimNum = entry.getKey();
                        final Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        final List<MemberCondition> rangeInfos = entry.getValue();
                        if (rangeInfos != null && !rangeInfos.isEmpty()) {
                            for (MemberCondition rangeInfo : rangeInfos) {
                                final String memberNum = rangeInfo.getNumber();
                                // Numbers recognised as template variables are looked up in
                                // eb_periodvariable by model, dimension id and number, and are
                                // quoted with type VARIABLE. Variables not found are skipped
                                // without error.
                                if (TemplateVarCommonUtil.checkIsVar(memberNum, dimNum)) {
                                    final DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNum).toArray());
                                    if (dynamicObject != null) {
                                        // 保存变量关联
                                        quotes.add(new MemberQuoteDao(modelId,
                                            0L, dimension.getId(), dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE,
                                            MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                } else {
                                    // Ordinary members are resolved through the model cache, and
                                    // numbers no longer in the dimension are skipped.
                                    final Member member = dimension.getMember(memberNum);
                                    if (member != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(),
                                            MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                }
                            }
                        }
                    }

                    // All existing quotes of this examine group are deleted before the new set is
                    // saved, so members removed from the scope lose their quote. When no quote was
                    // built, only the delete runs.
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), Lists.newArrayList(resourceId)});
                    if (!quotes.isEmpty()) {
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
                    }
                    // The form closes only when the save and the quote refresh got this far
                    // without throwing.
                    getView().close();
                }
                break;
            case MEMBERSCOPE:
                memberScopeClick();
                break;
            default:
                break;
        }
    }

    /**
     * Validates code, then name, then uniqueness, and only then saves. Each failed check shows a
     * tip and returns false without writing anything. Returns true after a new record or an edited
     * record was saved and the examine group cache of the model was cleared.
     */
    private boolean saveCategory() {
        //获取编码
        String code = (String) getModel().getValue("code");
        if (!checkCode(code)) {
            return false;
        }
        //获取名称
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if (!checkName(name)) {
            return false;
        }
        FormShowParameter customParam = getView().getFormShowParameter();
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
        String clickId = clickNode.getId();
        // The clicked node's "level" gives the new node's level, e.g. a clicked node at level 3
        // yields level 3 + 1 = 4.
        String clickLevel = ((LinkedHashMap) clickNode.getData()).get("level").toString();
        long modelId = getModelId();
        // The business model id is unboxed from the custom parameter, so a missing value throws
        // here.
        long businessModelId = (Long) customParam.getCustomParam(BUSINESS_MODEL_KEY);
        //如果是新增
        if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
            //唯一性校验
            if (!checkUniqueCodeAndName(code, name.toString(), modelId, businessModelId)) {
                return false;
            }
            //新增节点
            DynamicObject newNode = BusinessDataServiceHelper.newDynamicObject(EB_EXAMINECATEGORY);
            //设置id
            newNode.set("id", DBServiceHelper.genGlobalLongId());
            //设置模型
            newNode.set("model", modelId);
            //设置业务模型
            newNode.set("businessModel", businessModelId);
            //设置isleaf
            newNode.set("isleaf", 1);
            //设置编码
            newNode.set("code", code);
            //设置名称
            newNode.set("name", name);
            //设置父节点
            newNode.set("parent", Long.parseLong(clickId));
            //设置级次
            newNode.set("level", Integer.parseInt(clickLevel) + 1);
            // 创建人
            newNode.set("creater", UserUtils.getUserId());
            // 创建日期
            newNode.set("createdate", TimeServiceHelper.now());
            //设置分录
            newNode.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
            // 设置维度范围
            newNode.set("rangediminfo", reduceDimRange2DBStr());
            // The new id is cached before the save so that click can build the member quotes with
            // it afterwards.
            getPageCache().put("currId", newNode.getString("id"));
            // After the child is saved, a parent whose level is not "2" is reloaded, marked as
            // non-leaf (isleaf 0) and stamped with the modifier and the modify date. A level-2
            // parent is left as it is.
            SaveServiceHelper.save(new DynamicObject[]{newNode});
            //如果父节点级次不是2，修改父节点isleaf属性
            if (!"2".equals(clickLevel)) {
                //加载父节点
                DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickId), EB_EXAMINECATEGORY);
                //设置父节点isleaf
                parentNode.set("isleaf", 0);
                parentNode.set("modifier", UserUtils.getUserId());
                // 修改日期
                parentNode.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{parentNode});
            }
            writeLog(ResManager.loadKDString("新增", "ExamineCategoryAddPlugin_2", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1,新增成功", "ExamineCategoryAddPlugin_4", "epm-eb-formplugin", new Object[]{code}));
        } else {
            //先查询是否存在  业务模型+名称 or 业务模型+编码，查询出来的数据不等于当前数据，则不让其保存
            QFilter qf = new QFilter("name", QCP.equals, name.toString()).or(new QFilter("code", QCP.equals, code));
            // In edit mode, a name or code match within the same model and business model blocks
            // the save only when it belongs to another record. The record's own row is allowed, so
            // saving unchanged values still passes.
            QFilter qfModel = new QFilter("model", QCP.equals, modelId).and("businessmodel", QCP.equals, businessModelId);
            DynamicObjectCollection categorys = QueryServiceHelper.query(EB_EXAMINECATEGORY, "id", new QFilter[] {qf, qfModel});
            if (categorys != null && categorys.stream().anyMatch(c -> c.getLong("id") != Long.parseLong(clickId))){
                getView().showTipNotification(ResManager.loadKDString("该编码/名称在已存在，请重新编辑。", "ExamineCategoryAddPlugin_11", "epm-eb-formplugin", new Object[0]));
                return false;
            }
            //加载当前树节点
            DynamicObject editNode = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickId), EB_EXAMINECATEGORY);
            //设置名称
            editNode.set("name", super.getModel().getValue("name"));
            //修改人
            editNode.set("modifier", UserUtils.getUserId());
            //修改日期
            editNode.set("modifydate", TimeServiceHelper.now());
            //设置维度范围和分录
            editNode.set("rangediminfo", reduceDimRange2DBStr());
            // Only name, modifier, modify date, the compressed range string and the entry are
            // written back. The code is not updated, since it is read-only in edit mode.
            editNode.set(ENTRYENTITY, getModel().getEntryEntity("entryentity"));
            getPageCache().put("currId", editNode.getString("id"));
            SaveServiceHelper.save(new DynamicObject[]{editNode});
            writeLog(ResManager.loadKDString("修改", "ExamineCategoryAddPlugin_5", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadResFormat("编号%1,修改成功", "ExamineCategoryAddPlugin_6", "epm-eb-formplugin", new Object[]{code}));
        }

        // Cleared after both the add path and the edit path, so later readers of examine groups
        // for this model reload the saved data.
        ExamineServiceImpl.getInstance().clearExamineGroupCache(modelId);

        return true;
    }

    /**
     * Used only for new records: any existing category in the same model and business model whose
     * name or code equals the input is a conflict, because no own id needs excluding yet.
     */
    private boolean checkUniqueCodeAndName(String code, String name, long modelId, long businessModelId) {
        // 检查名称或编码是否已存在
        QFilter qf = new QFilter("name", QCP.equals, name).or(new QFilter("code", QCP.equals, code));
        QFilter qfModel = new QFilter("model", QCP.equals, modelId).and("businessmodel", QCP.equals, businessModelId);
        DynamicObjectCollection categorys = QueryServiceHelper.query(EB_EXAMINECATEGORY, "id,model.name", new QFilter[] {qf, qfModel});
        if (categorys != null && categorys.size()>0){
            getView().showTipNotification(ResManager.loadKDString("该编码/名称已存在，请重新编辑。", "ExamineCategoryAddPlugin_11", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 名称校验
     */
    private boolean checkName(OrmLocaleValue name) {
        // A null or blank name is rejected first, so the regex below never sees null.
        if (name == null || StringUtils.isBlank(name.toString())){
            getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // Allows 1 to 50 characters from ASCII letters, digits and the CJK range U+4E00 to U+9FA5.
        // Spaces, underscores and punctuation fail, e.g. "Sales2024" passes while "Sales 2024" is
        // rejected.
        String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
        // 字符验证
        boolean ismatch = Pattern.matches(regex, name.toString());
        if (!ismatch) {
            getView().showTipNotification(ResManager.loadKDString("名称只能输入中文、英文和数字。", "ExamineCategoryAddPlugin_9", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 编码校验，只允许字母、数字、下划线
     */
    private boolean checkCode(String code) {
        if (StringUtils.isBlank(code)){
            getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        // Pattern.matches must match the whole string, so no anchors are needed. For example
        // "A_01" passes, while "A-01" or a code longer than 50 characters fails.
        String regex = "[A-Za-z0-9_]{1,50}";
        if (!Pattern.matches(regex, code)){
            getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "BgmdModelSaveValidator_6","epm-eb-cube", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public String getBizAppId() {
        // The application id comes from the show parameter that opened this form.
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public Long getModelId() {
        // The model id is the "model" custom parameter. A missing value yields null, and the
        // Long.valueOf or unboxing steps in callers then throw.
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

    /**
     * 初始化成员范围 因为没有多少维度，所以先全部查询
     */
    private void initDimMemberScope() {
        // 查询业务模型
        final Long bizModelId = getBizModelId();
        // 获取缓存
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        // 业务模型下的维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);

        // 分录中 已存在的维度
        Set<String> existDimNums = new HashSet<>(16);
        // 分录中 需要删除的行
        List<Integer> emptyRows = new ArrayList<>(10);

        // 将存在的成员范围数据信息显示给用户看
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        // Rows with a dimension number are kept, and their stored JSON is turned into display
        // text. Rows without a dimension number are collected for deletion as seq - 1, because seq
        // is 1-based and deleteEntryRows takes 0-based indexes.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("dimnumber");
                if (StringUtils.isNotEmpty(dimNumber)) {
                    existDimNums.add(dimNumber);
                    String memberScopeJson = object.getString("memberscopejson");
                    //设置用于展示的成员范围
                    if (StringUtils.isNotEmpty(memberScopeJson)) {
                        List<MemberCondition> members =
                            kd.epm.eb.common.utils.ObjectSerialUtil.parseObject(memberScopeJson, new TypeReference<List<MemberCondition>>() {
                            }, new Feature[0]);
                        if (CollectionUtils.isNotEmpty(members)){
                            // The list's toString without its surrounding brackets becomes the
                            // display text, e.g. "[A, B]" is shown as "A, B".
                            String memberScopeShow = members.toString();
                            object.set(MEMBERSCOPE, memberScopeShow.substring(1, memberScopeShow.length() - 1));
                        }
                    }
                }else {
                    // 标记需要删除的
                    emptyRows.add(object.getInt("seq")-1);
                }
            }
        }
        // 删除多余的行
        if (emptyRows.size() > 0){
            // Empty rows are removed before counting the rows to add, so they are not counted as
            // existing dimensions.
            getModel().deleteEntryRows(ENTRYENTITY, emptyRows.stream().mapToInt(Integer::intValue).toArray());
        }

        // 新增行
        if (dimensionList.size() - existDimNums.size() > 0){
            // The number of rows to create is the business model's dimension count minus the
            // distinct numbers already present, e.g. 6 dimensions with 4 present creates 2 rows.
            // beginInit/endInit wrap the filling, and updateView then refreshes the grid. The new
            // row indexes are used in dimension-list order, one for each dimension not yet
            // present.
            getModel().beginInit();
            int[] indexs = getModel().batchCreateNewEntryRow(ENTRYENTITY,
                dimensionList.size() - existDimNums.size());
            int i = 0;
            for (Dimension dimension : dimensionList) {
                if (!existDimNums.contains(dimension.getNumber())){
                    DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, indexs[i]);
                    rowEntity.set("dimname", dimension.getName());
                    rowEntity.set("dimnumber", dimension.getNumber());
                    i++;
                }
            }
            getModel().endInit();
            getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * 成员范围添加 按钮点击
     */
    private void memberScopeClick() {
        // The dimension of the selected row decides the F7 to open. The entity dimension gets the
        // organisation variant with property selection, and any other dimension gets the generic
        // range F7. Both use the view found for that business model and dimension.
        Long bizModelId = getBizModelId();
        int curRow = getCurFocusRow();
        String dimNumber = (String) getModel().getValue("dimnumber", curRow);
        // 实体视图查询F7过滤
        Long viewId = getModelCacheHelper().getViewByBusModelAndDimNumber(bizModelId, dimNumber);

        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            // 实体 单独处理
            openOrgSelect(viewId, curRow);
        } else {
            showMulTiF7(dimNumber, viewId, curRow);
        }
    }

    /**
     * Opens the shared range F7 with the row's current scope preselected. For the Metric
     * dimension, metrics of text, date or enum data type are filtered out through a not_in filter
     * on "datatype".
     */
    private void showMulTiF7(String number, Long viewId, int curRow) {
        Long bizModelId = getBizModelId();
        RangeF7Param param = new RangeF7Param();
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            // The parameter's filter list may be null, so a new list is created before the metric
            // filter is added.
            List<QFilter> qFilterList = param.getqFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(),
                    MetricDataTypeEnum.ENUM.getIndex());
            qFilterList.add(new QFilter("datatype", QCP.not_in, notNumber));
            param.setqFilters(qFilterList);
        }
        // F7 回调监听
        param.setEnableView(false);
        // The action id MEMBERSCOPE makes closedCallBack route the F7 result to
        // memberScopeAfterSelect.
        param.setCloseCallBack(new CloseCallBack(this, MEMBERSCOPE));
        param.setNeedPermCheck(true);
        param.setBizModelId(bizModelId);
        //查询当前成员范围
        param.setCon_list(getCurDimMemberScope(curRow));

        param.setUserRange(getUserRange());
        // Only this generic path sets the variable option, so variables can appear in non-entity
        // scopes. The entity path leaves it unset.
        param.setIsNeedVar("isNeedVar");
        //调用公共自定义F7方法
        CustomF7utils.openCustomF7Range(getModelId(), number, viewId, this.getView(), param);
    }

    /**
     * 单独处理实体
     */
    private void openOrgSelect(Long viewId, int curRow) {
        // Entity variant of showMulTiF7: no metric filter and no variable option, but property
        // selection is switched on and an empty FormShowParameter is passed along. The callback id
        // is the same, so the result is handled identically.
        CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        // 业务模型
        param.setBizModelId(this.getBizModelId());
        param.setOpenProperty(true);
        param.setEnableView(false);
        // 添加权限
        param.setNeedPermCheck(true);
        // 设置当前范围
        param.setCon_list(getCurDimMemberScope(curRow));
        // 设为可使用状态
        param.setUserRange(getUserRange());
        FormShowParameter formShowParameter = new FormShowParameter();
        param.setShowParameter(formShowParameter);

        // 公共自定义F7实体
        CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewId, getView(), param);
    }

    /**
     * Returns a fresh list of fixed usage codes that both F7 variants pass as the user range.
     */
    private List<String> getUserRange() {
        List<String> useRange = new ArrayList<>(10);
        useRange.add("10");
        useRange.add("40");
        useRange.add("50");
        useRange.add("90");
        useRange.add("110");
        return useRange;
    }

    /**
     * 获取当前选择行的行号
     */
    private int getCurFocusRow () {
        // Only the first selected row is used, and with no selection the method falls back to row
        // 0.
        EntryGrid control = (EntryGrid) getControl(ENTRYENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return 0;
        }
        return selectRows[0];
    }

    /**
     * 获取当前维度范围
     */
    private List<MemberCondition> getCurDimMemberScope(int row) {
        // A missing or empty JSON gives an empty list. Otherwise every parsed condition gets an
        // empty id, both for preselection in the F7 and for the data that getDimRangeInfo
        // collects.
        Object memberScopeJson = getModel().getValue("memberscopejson", row);
        if (memberScopeJson == null || StringUtils.isEmpty(memberScopeJson.toString())) {
            return new ArrayList<>(0);
        }
        List<MemberCondition> memberConditions =
            kd.epm.eb.common.utils.ObjectSerialUtil.parseObject(memberScopeJson.toString(), new TypeReference<List<MemberCondition>>() {}, new Feature[0]);
        // 范围查询 ID设置为空
        memberConditions.forEach(e -> e.setId(""));
        return memberConditions;
    }

    /**
     * F7回调执行事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only results with action id MEMBERSCOPE are handled here. Other callbacks go only to the
        // superclass.
        super.closedCallBack(event);
        if (MEMBERSCOPE.equals(event.getActionId())) {
            this.memberScopeAfterSelect(event);
        }
    }

    private void memberScopeAfterSelect(ClosedCallBackEvent evt) {
        // A null result, e.g. when the F7 is closed without confirming, leaves the row unchanged.
        // An empty collection clears the scope instead.
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null) {
            // Read without a row index, like the setValue calls below, so the values apply to the
            // model's current entry row.
            String dimNumber = (String)getModel().getValue("dimnumber");
            List<MemberCondition> members = new ArrayList<>(10);
            for (DynamicObject returnDatum : returnData) {
                int scope = returnDatum.getInt("scope");
                String name = returnDatum.getString("name");
                String number= returnDatum.getString("number");
                String type= returnDatum.getString("type");
                String longNumber= returnDatum.getString("longnumber");
                // Each returned row becomes a condition of number, name, an empty third argument
                // and scope as text. The id comes from "mid", the variable flag from checkIsVar
                // for this dimension, and the property flag is set when "type" equals the Property
                // index.
                MemberCondition memberCondition = new MemberCondition(number, name, "",String.valueOf(scope));
                memberCondition.setId(returnDatum.getString("mid"));
                memberCondition.setLongnumber(longNumber);
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                members.add(memberCondition);
            }
            //动态显示成员范围
            if (members.size() >0){
                String memberScopeShow = members.toString();
                getModel().setValue(MEMBERSCOPE,memberScopeShow.substring(1, memberScopeShow.length() - 1));
                getModel().setValue("memberscopejson", SerializationUtils.toJsonString(members));
            } else {
                getModel().setValue(MEMBERSCOPE, null);
                getModel().setValue("memberscopejson", null);
            }
            getModel().setValue("scopemodifier", UserUtils.getUserId());
            getModel().setValue("scopemodifytime", TimeServiceHelper.now());
        }
    }

    /**
     * Encodes every scoped dimension as "(dim|number!range,number!range)" with no separator
     * between dimensions. The trailing comma is overwritten with ')', e.g. dimension "Entity" with
     * members A range 10 and B range 20 gives "(Entity|A!10,B!20)". When no row has a scope, the
     * result is an empty string.
     */
    private String reduceDimRange2DBStr() {
        // 压缩成字符串存库
        Map<String, List<MemberCondition>> dimRangeInfo = this.getDimRangeInfo();
        StringBuilder dimInfoStr = new StringBuilder();
        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
            String dimNum = entry.getKey();
            List<MemberCondition> rangeInfos = entry.getValue();
            dimInfoStr.append('(');
            dimInfoStr.append(dimNum);
            dimInfoStr.append('|');
            if (rangeInfos != null && !rangeInfos.isEmpty()) {
                for (MemberCondition rangeInfo : rangeInfos) {
                    String memberNum = rangeInfo.getNumber();
                    String range = rangeInfo.getRange();
                    dimInfoStr.append(memberNum);
                    dimInfoStr.append('!');
                    dimInfoStr.append(range);
                    dimInfoStr.append(',');
                }
            } else {
                dimInfoStr.append(" ,");
            }
            dimInfoStr.setCharAt(dimInfoStr.length() - 1, ')');
        }
        return dimInfoStr.toString();
    }

    /**
     * Iterates over all entry rows and skips rows with an empty scope. The LinkedHashMap keeps row
     * order, and when two rows carry the same dimension number, the later row replaces the earlier
     * one.
     */
    private Map<String, List<MemberCondition>> getDimRangeInfo() {
        // 按维度收集分录中的成员范围
        final Map<String, List<MemberCondition>> dimRangeInfo = new LinkedHashMap<>(16);
        final int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < rowCount; i++) {
            List<MemberCondition> curDimMemberScope = getCurDimMemberScope(i);
            if (CollectionUtils.isNotEmpty(curDimMemberScope)) {
                String dimNumber = (String) getModel().getValue("dimnumber", i);
                dimRangeInfo.put(dimNumber, curDimMemberScope);
            }
        }
        return dimRangeInfo;
    }

    /**
     * 监听用户选择成员范围
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes of the memberscope display field matter. The row comes from the first entry
        // of the change set.
        String key = e.getProperty().getName();
        if (MEMBERSCOPE.equals(key)){
            // 成员范围被清空时 同步清空当前行的成员范围json
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = getModel().getValue(MEMBERSCOPE, rowIndex);
            // When the display text is cleared by hand, the JSON is cleared too, so
            // getDimRangeInfo and the saved range string do not keep the old members.
            if (value == null || StringUtils.isEmpty(value.toString())) {
                getModel().setValue("memberscopejson", null);
            }
        }
    }

    /**
     * Same custom parameter that saveCategory unboxes as businessModelId.
     */
    private Long getBizModelId() {
        //前端 获取预设参数
        FormShowParameter customParam = getView().getFormShowParameter();
        return (Long) customParam.getCustomParam(BUSINESS_MODEL_KEY);
    }
    private IModelCacheHelper getModelCacheHelper() {
        // The cache helper is looked up or created for the current model id on each call.
        return ModelCacheContext.getOrCreate(this.getModelId());
    }
}
