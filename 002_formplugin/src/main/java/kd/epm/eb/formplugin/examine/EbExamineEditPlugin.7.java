package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

    private boolean notChange;

    private List<Dimension> bizAllDims;

    private void initDBStrToInfoModel() {
        IDataModel dataModel = this.getModel();
        String dimRangeStr = (String) dataModel.getValue("rangediminfo");
        String formulaStr = (String) dataModel.getValue("formula");
        if (!StringUtils.isBlank(dimRangeStr)) {
            DynamicInfoCollection dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin",
                    new Object[0]), new String[]{"id", "number", "lowNumber", "name", "showCtrlKey", "members"});
            // Range is stored as dimension number to member conditions; the map's iteration order
            // decides the dimtextN keys.
            Map<String, List<MemberCondition>> dimMembNumMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            }, new Feature[0]);
            DynamicInfoCollection dimMembInfos = null;
            int count = 0;
            List<MemberCondition> membList = null;
            for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
                String dimNum = entry.getKey();
                membList = entry.getValue();
                dimMembInfos = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin",
                        new Object[0]), new String[]{"id", "number", "name", "pid", "scope"});
                // Each dimension gets its own control key, dimtext0, dimtext1 and so on, in map
                // order.
                String showKey = "dimtext" + count++;
                for (MemberCondition memb : membList) {
                    dimMembInfos.addInfo(new Object[]{memb.getId(), memb.getNumber(), memb.getName(), "", memb.getRange()});
                }
                dimInfo.addInfo(new Object[]{null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos});
            }
            Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(dimMembNumMap, this.getModelId());
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                String dimNum = (String) dim.getValueByPropName("number");
                DynamicInfoCollection membFullInfo = dimMembFullInfo.get(dimNum);
                DynamicInfoCollection membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
                DynamicInfoCollection.InfoObject fullMemb = null;
                for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
                    String membNum = (String) memb.getValueByPropName("number");
                    // Period variables are not ordinary members, so their name and id are read
                    // from eb_periodvariable rather than the member lookup.
                    if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable",
                                "id,name",
                                new QFilter("model", "=", this.getModelId()).and("number", "=", membNum).toArray());
                        memb.setValueByPropName("name", dynamicObject.getString("name"));
                        memb.setValueByPropName("id", dynamicObject.getString("id"));
                        continue;
                    }
                    // Assumes every stored member number is still found for its dimension; a
                    // removed member gives null and the next line throws.
                    fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
                    memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
                    memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
                }
            }
            // 缓存适用范围
            updateDimRangeCache(dimInfo);
        }
        // 将公式字符串转为对象缓存列表才显示
        this.newChangeFormulaStr2Map(formulaStr);
    }

    /**
     * 解析公式字符串，缓存公式信息并重建公式文本控件
     */
    private void newChangeFormulaStr2Map(String formulaStr) {
        // 获取公式中的维度和成员
        List<String> membInfoStrList = new ArrayList<String>(10);
        // Returns the formula text with member details replaced by markers and fills
        // membInfoStrList; the two must stay in step for the parse below.
        formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
        // 整理每一条公式信息
        List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<ExamineFormulaInfo>(10);
        Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(examineFormulaInfos, membInfoStrList);
        // 获取模板id与名称的对应关系
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(this.getModelId());
        // 整理维度和成员号之后，获取成员的信息
        Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, this.getModelId());
        // 将公式信息列表解析为标签列表
        char[] newChars = formulaStr.toCharArray();
        int count = 0;
        String showKey = null;
        ExamineFormulaInfo formMember = null;
        Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<>();
        StringBuilder showVal = new StringBuilder();
        DynamicInfoCollection.InfoObject dimMembInfo = null;
        StringBuilder sb = new StringBuilder();
        Boolean isParam = true; // 是否处于普通文本中
        for (int i = 0; i < formulaStr.length(); i++) {
            // A '#' opens a formula member marker; markers are matched to examineFormulaInfos in
            // order, so the count of '#' must not exceed the parsed list or get() throws.
            if (newChars[i] == '#') {
                isParam = false;
                formMember = examineFormulaInfos.get(count++);
                // 生成唯一的标签key
                showKey = "formult" + System.currentTimeMillis() + count;
                memberMap.put(showKey, formMember);
                if (formMember.getTemplateId() != null) {
                    String templateName = (String) templateInfoMap.get(formMember.getTemplateId());
                    formMember.setTemplateName(templateName);
                    showVal.append(templateName).append('|');
                }
                // 读取各个维度的成员实际名称
                for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection()
                        .getValues()) {
                    String dimN = (String) memb.getValueByPropName("dimNum");
                    // Dataset entries carry no member looked up in dimMembFullInfo, so they are
                    // skipped before the lookup.
                    if ("dataset".equalsIgnoreCase(dimN)) {
                        continue;
                    }
                    String membN = (String) memb.getValueByPropName("number");
                    dimMembInfo = (DynamicInfoCollection.InfoObject) ((DynamicInfoCollection) dimMembFullInfo.get(dimN))
                            .getInfoByOneProp("number", membN);
                    String name = (String) dimMembInfo.getValueByPropName("name");
                    String id = (String) dimMembInfo.getValueByPropName("id");
                    memb.setValueByPropName("name", name);
                    memb.setValueByPropName("id", id);
                    // Only the main dimension contributes to the label, e.g. "Template|Entity|Dept
                    // A" once the last '|' is removed.
                    if (dimN.equals(getMainDimensionNumber())) {
                        // 显示业务对象
                        Dimension dimension = this.getIModelCacheHelper().getDimension(dimN);
                        showVal.append(dimension.getName());
                        showVal.append('|');
                        showVal.append(name);
                        showVal.append('|');
                    }
                }
                // The trailing '|' added after each part is cut off here; this assumes at least
                // one part was appended, otherwise substring gets -1 and throws.
                sb.append("{\"").append(showKey).append("\",\"").append(showVal.substring(0, showVal.length() - 1)).append("\"}");
                showVal.setLength(0);
                // 跳过标记后的字符
                i = i + 4;
                continue;
            }
            // A 'K' outside plain text closes the marker and returns to copying characters; a 'K'
            // inside plain text is copied like any other character.
            if (!isParam && newChars[i] == 'K') {
                isParam = true;
                continue;
            }
            if (isParam) {
                sb.append(newChars[i]);
                continue;
            } else {
                // Inside a marker each pass advances i by two, so marker characters are consumed
                // in pairs until a 'K' is met on an even step.
                i++;
            }
        }
        // Account members also fix which dataset a formula uses; the dataset id stored here is
        // later read by showFormulaDim to decide which dimension controls are shown.
        if(dimMembFullInfo.get("Account") != null){
            QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
            DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id",qf.toArray());

            for(ExamineFormulaInfo val : memberMap.values()){
                for(DynamicObject account : accounts){
                    long accountId = account.getLong("id");
                    Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
                    // A formula without an Account entry maps to 0, which matches no queried
                    // account id, so its account and dataset stay unset.
                    Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(valOfOnePropByAnotherProp.toString());
                    if(accountId == currAccountId){
                        val.getDynamicInfoCollection().setAccountId(accountId);
                        val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
                        break;
                    }
                }
            }
        }
        updataFormulaInfoCache(memberMap);
        CustomControl control = (CustomControl) this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", sb.toString());
        if (isViewStatus()) {
            data.put("isView", "true");
        }
        control.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        String key = e.getEventArgs();
        e.getEventArgs();
        switch (actionName) {
            case "clickExamineRangePojo":
                JsonNode jsonNode = JsonUtils.readTree(e.getEventArgs());
                ExamineRangePojo examineRangePojo = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()), ExamineRangePojo.class);
                this.showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0L, examineRangePojo);
                break;
            case "clickExamineGroup":
                JsonNode examineGroupJson = JsonUtils.readTree(e.getEventArgs());
                ExamineGroup examineGroup = JsonUtils.readValue(StrUtils.getBase64unEncodeString(examineGroupJson.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()), ExamineGroup.class);
                this.showExamineGroupEditF7(examineGroup);
                break;
            case "membEdit":
                JSONObject param = JSONObject.parseObject(e.getEventArgs());
                String currentMemberKey = param.getString("currentKey");
                this.getPageCache().put("currentmemberkey", currentMemberKey);
                this.showFormulaDim((ExamineFormulaInfo) this.getFormulaInfo().get(currentMemberKey));
                // 查看状态下禁用公式范围面板
                if (this.isViewStatus()) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"flexpanelap13"});
                }
                Tab tab = this.getView().getControl("tabap2");
                String tab2ActivityKey = this.getPageCache().get("tab2_activity_key");
                if ("formlascope".equals(tab2ActivityKey)) {
                    tab.selectTab("formlascope");
                }
                tab.activeTab("formlascope");
                break;
            case "getNewText":
                String newFormulaStr = String.valueOf(e.getEventArgs());
                // Line breaks, control characters and spaces are stripped so the text matches the
                // stored marker form.
                newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                dealNewTextCommand(newFormulaStr);
                break;
            case "refreshCache":
                String formulaStr = String.valueOf(e.getEventArgs());
                formulaStr = formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                updateFormulaCacheFromHtml(formulaStr);
                break;
            case "delMember":
                JsonNode jsonNode1 = JsonUtils.readTree(e.getEventArgs());
                String dimNumber = jsonNode1.get("dimNumber").textValue();
                String memberId = jsonNode1.get("memberId").textValue();
                String json = (String) this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
                for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
                    if (examineRangePojo1.getNumberString().equals(dimNumber)) {
                        List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
                        // Removes every condition with this id from the matching dimension; other
                        // dimensions are left unchanged.
                        examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
                        examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                    }
                }
                this.invokeCustom(examineModelPojo, this.getView());
                // Marks the form as edited so leaving the page can ask to keep changes.
                this.getPageCache().put("datachange", "true");
                break;
            case "delExamineGroup":
                JsonNode ExamineGroupJsonNode1 = JsonUtils.readTree(e.getEventArgs());
                String id = ExamineGroupJsonNode1.get("id").textValue();
                String delExamineGroupjson = (String) this.getPageCache().get("examineModelPojo");
                ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(delExamineGroupjson, ExamineModelPojo.class);
                // Group ids are compared as strings because the event passes the id as text.
                Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
                delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                this.invokeCustom(delExamineGroupModelPojo, this.getView());
                this.getPageCache().put("datachange", "true");
                break;
            case "addDimension":
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
                QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
                // 业务模型下的维度
                Set<String> addDims = this.getAllDims(null, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                // 去掉主维度
                Object maindimension = this.getModel().getValue("maindimension");
                if (maindimension != null) {
                    // The main dimension value is expected as "x-number"; only the part after the
                    // first '-' is removed.
                    String[] s = maindimension.toString().split("-");
                    if (s != null && s.length > 1) {
                        addDims.remove(s[1]);
                    }
                }

                String json1 = (String) this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo1 = JsonUtils.readValue(json1, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList1 = examineModelPojo1.getExamineDimensionExamineRangePojoList();

                if (examineDimensionExamineRangePojoList1 != null && !examineDimensionExamineRangePojoList1.isEmpty()) {
                    addDims.removeAll(examineDimensionExamineRangePojoList1.stream().map(x -> x.getNumberString()).collect(Collectors.toSet()));
                }

                Set<ExamineGroup> examineGroups1 = examineModelPojo1.getExamineGroupExamineRangePojoList();
                if (examineGroups1 != null && !examineGroups1.isEmpty()) {
                    for (ExamineGroup examineGroup1 : examineGroups1) {
                        if (examineGroup1.getDimMemberRangeMap() != null) {
                            addDims.removeAll(examineGroup1.getDimMemberRangeMap().keySet());
                        }
                    }
                }

                // If nothing is left, the "in" filter gets an empty set and the list shows no
                // dimension.
                qfBuilder.add(new QFilter("number", "in", addDims));
                showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));
                showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
                this.getView().showForm(showParameter);
                break;
            case "delDimension":
                JsonNode jsonNode2 = JsonUtils.readTree(e.getEventArgs());
                String dimNumber1 = jsonNode2.get("dimNumber").textValue();
                String json2 = (String) this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo2 = JsonUtils.readValue(json2, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList2 = examineModelPojo2.getExamineDimensionExamineRangePojoList();
                examineDimensionExamineRangePojoList2 = examineDimensionExamineRangePojoList2.stream().filter(x -> !x.getNumberString().equals(dimNumber1)).collect(Collectors.toList());
                examineModelPojo2.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList2);
                this.invokeCustom(examineModelPojo2, this.getView());
                this.getPageCache().put("datachange", "true");
                break;
            case "closeTab":
                this.closeTabs(Collections.singleton(key));
                break;
            case "closeTabs":
                Set<String> keys = new HashSet<>(16);
                Object keys_obj = JSONUtils.parse(key, Object.class);
                if (keys_obj instanceof List) {
                    List key_list = (List) keys_obj;
                    Object id_obj;
                    for (Object item : key_list) {
                        // Entries without an "id" or that are not maps are ignored; if none remain
                        // no tab is closed.
                        if (item instanceof Map && null != (id_obj = ((Map) item).get("id"))) {
                            keys.add(String.valueOf(id_obj));
                            continue;
                        }
                    }
                }
                if (keys.size() > 0) {
                    this.closeTabs(keys);
                }
                break;
            case "addExamineGroup":
                this.showExamineGroupListF7();
                break;
            case "f(x)":
            default:
                break;
        }
    }

    /**
     * 显示公式所需维度钩子
     */
    private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo) {

        if (examineFormulaInfo == null) {
            return;
        }

        // The dataset id comes from the Account lookup in newChangeFormulaStr2Map and limits which
        // dimension controls are visible.
        long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
        //过滤出当前数据集的维度
        Set<String> dataSetDims = this.getAllDims(datasetId, null).stream().map(x -> x.getNumber()).collect(Collectors.toSet());

        // Business model dimensions are loaded once per plugin instance and reused on later edits.
        if (bizAllDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }

        this.getView().setVisible(true, new String[]{"flexpanelap811"});
        // Set before values are cleared and filled so change handlers can tell these programmatic
        // writes apart from user edits.
        notChange = true;
        for (Dimension dimension : bizAllDims) {
            String controlKey = getControlKey(dimension);
            // 清空原有选择
            this.getModel().setValue(controlKey, (Object) null);
            if (dataSetDims.contains(dimension.getNumber())) {
                this.getView().setVisible(true, new String[]{controlKey});
            } else {
                this.getView().setVisible(false, new String[]{controlKey});
            }
            if (examineFormulaInfo != null && examineFormulaInfo.getDynamicInfoCollection() != null && !examineFormulaInfo.getDynamicInfoCollection().isEmpty()) {
                List<Map<String, Object>> list = new ArrayList<>(examineFormulaInfo.getDynamicInfoCollection().getValues().size());
                StringBuilder sb = new StringBuilder();
                for (DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                    if (dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())) {
                        HashMap<String, Object> map = new HashMap<>(16);
                        map.put("id", infoObject.getValueByPropName("id").toString());
                        map.put("number", infoObject.getValueByPropName("number").toString());
                        map.put("name", infoObject.getValueByPropName("name").toString());
                        sb.append(infoObject.getValueByPropName("name").toString()).append(",");
                        list.add(map);
                    }
                }
                // Selected members are cached per control key as JSON so the picker can restore
                // the current selection.
                this.getPageCache().put(controlKey, SerializationUtils.toJsonString(list));
                if (StringUtils.isNotEmpty(sb.toString())) {
                    // Names are joined with commas and the final comma dropped, e.g. "A,B,"
                    // becomes "A,B".
                    this.getModel().setValue(controlKey, sb.substring(0, sb.length() - 1));
                }
                // 公式名称
                this.getModel().setValue("formulaname", getFormulaName(examineFormulaInfo));
            }
        }
        this.getView().updateView("flexpanelap13");
    }

    /**
     * 获取维度唯一字段
     */
    private String getControlKey(Dimension dimension) {
        // The key combines member model and sequence, so each dimension maps to a fixed custom
        // control.
        return "cus_item_" + dimension.getMemberModel() + dimension.getSeq();
    }

    private String getFormulaName(ExamineFormulaInfo examineFormulaInfo) {
        StringBuilder showVal = new StringBuilder();
        if (examineFormulaInfo.getTemplateName() != null) {
            showVal.append(examineFormulaInfo.getTemplateName()).append('|');
        }
        // 显示业务对象
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(getMainDimensionNumber());
        // Without a main dimension only the template part is returned, still ending with its '|'.
        if (dimension == null) {
            return showVal.toString();
        }
        showVal.append(dimension.getName()).append('|');
        for (DynamicInfoCollection.InfoObject info : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
            if (getMainDimensionNumber().equals(info.getValueByPropName("dimNum"))) {
                showVal.append((String) info.getValueByPropName("name"));
                showVal.append('|');
            }
        }
        // Drops the final '|'; an empty name list still leaves the dimension name, so the string
        // is never empty here.
        return showVal.substring(0, showVal.length() - 1);
    }

}
