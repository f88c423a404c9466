package kd.epm.eb.formplugin.examine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.analysiscanvas.report.IReportHelper;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin
        implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {
    String BGTEMPLATE_INFO = "bgtemplate_info";
    /**
     * 模板的英文标识
     */
    private static String TEMPLATE_MODEL = "TemplateModel";

    private void showDynaTemplate(DynamicObject dyna) {           // 动态模板
        this.getView().setVisible(true, "flexpanelap10");
        BgTemplate templateBaseInfo = new BgTemplate();
        // The Predicate guards optional properties: a field counts as present only if the entity
        // type declares it and its value is non-null, so templates without "model" or
        // "templateCatalog" fall back to 0 instead of dereferencing a missing object.
        Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        // An empty data unit is stored as "0", so the template info never carries an empty unit.
        templateBaseInfo.setDataunit(kd.bos.util.StringUtils.isEmpty(dyna.getString("dataunit")) ? "0" : dyna.getString("dataunit"));
        templateBaseInfo.setDatasetID(Long.valueOf(dyna.getLong("dataset.id")));
        templateBaseInfo.setModelID(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
        templateBaseInfo.setCatalog(defaultIfNotExist(pexist, "templateCatalog", 0L, () -> dyna.getDynamicObject("templateCatalog").getLong("id")));
        templateBaseInfo.setStatus(dyna.getString("templatestatus"));
        templateBaseInfo.setIsReadOnly(dyna.getBoolean("isreadonly") ? "1" : "0");
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        templateBaseInfo.setFloatcalculate(dyna.getBoolean("floatcalculate") ? "1" : "0");
        DynamicObjectCollection dynamicObjectCollection = dyna.getDynamicObjectCollection("dimrelationinfo2");
        List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dyna.getLong("dataset.id")));
        templateBaseInfo.setDimMemDefaultDisplayType(dyna.getInt("dimmemdefaultdisplaytype"));
        String data = (String) dyna.get("data");
        templateBaseInfo.setVarBase((String) dyna.get("varbaseforeb"));
        // The page id joins the current page id, the template id and the current time, so
        // reopening the same template yields a fresh child page rather than reusing one already
        // open.
        String pageId = this.getView().getPageId() + templateBaseInfo.getId() + System.currentTimeMillis();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(getView().getPageId());
        // The child form receives this page id twice, as its parent page and as
        // "RealParentPageId", so it can still reach this form when its own parent page is a
        // different one.
        formShowParameter.setCustomParam("RealParentPageId", getView().getPageId());
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("eb_dynamictemp_examine");
        StyleCss css = new StyleCss();
        css.setHeight("100%");

        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap10");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));

        formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
        // The template info travels as a byte-serialized custom parameter, so BgTemplate and
        // everything set on it must stay serializable.
        formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        formShowParameter.setCustomParam("varbaseforeb", (String) dyna.get("varbaseforeb"));
        formShowParameter.setCustomParam(TEMPLATE_MODEL, data);
        formShowParameter.setCustomParam("parentpageid", getView().getPageId());
        formShowParameter.setCustomParam("templateid", dyna.getString("id"));
        formShowParameter.setCustomParam("parentform", "examine");

        getView().showForm(formShowParameter);

    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    private ITemplateModel getTemplateModel(String temId) {
        if (StringUtils.isEmpty(temId)) {
            return null;
        }
        // Only the template model is used; the string half of the returned pair is ignored.
        Pair<ITemplateModel, String> templateModel = IReportHelper.getTemplateModel(temId);
        return templateModel.getLeft();
    }

    // 固定模板的预览
    public void showPreviewForm(DynamicObject dyna) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin"));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // This plugin is serialized into the child form's parameters, which is why the class
        // implements Serializable; every field it holds must stay serializable too.
        formShowParameter.setCustomParam("parentplugin", ObjectSerialUtil.toByteSerialized(this));
        this.getView().setVisible(true, "flexpanelap10");
        formShowParameter.setCustomParam("parentform", "examine");
        formShowParameter.setCustomParam("templateid", dyna.getLong("id"));
        formShowParameter.setCustomParam("spreadserial", dyna.getString("spreadserial"));
        // A blank template id yields no model, and then the template info and template JSON are
        // left out and the preview gets only the id and spread serial.
        ITemplateModel templateModel = getTemplateModel(dyna.getString("id"));
        if (templateModel != null) {
            formShowParameter.setCustomParam(BGTEMPLATE_INFO, ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            formShowParameter.setCustomParam(TEMPLATE_MODEL, FixtemplateSerializerUtil.toJson(templateModel));
        }

        StyleCss css = new StyleCss();
        css.setHeight("100%");
        formShowParameter.setFormId("eb_fixtemppreview_examine");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap10");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);

        getView().showForm(formShowParameter);

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The default listener behaviour runs first, then the tree is dispatched by control key:
        // "treeviewap2" fills in member info, any other tree opens a template.
        TreeNodeClickListener.super.treeNodeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("treeviewap2".equals(key)) {
            // A blank node id or one ending in "_D" is skipped before the id is parsed as a long,
            // so these nodes never reach Long.valueOf.
            String nodeId = evt.getNodeId().toString();
            if (StringUtils.isBlank(nodeId)) {
                return;
            } else {
                if (nodeId.endsWith("_D")) {
                    return;//以_D结尾的节点，不处理
                }
            }
            //右侧部分
            DynamicInfoCollection membInfo = new DynamicInfoCollection(
                    ResManager.loadKDString(
                            "勾稽成员信息",
                            "ExamineServiceHelper_1",
                            "epm-eb-business",
                            new Object[0]),
                    new String[]{"id", "number", "name", "dimNum"});
            Member member = this
                    .getIModelCacheHelper()
                    .getMember(this.getMainDimensionNumber(),
                            Long.valueOf(evt.getNodeId().toString()));
            // An id with no cached member still sends an empty info collection to the back-fill
            // step.
            if (member != null) {
                membInfo.addInfo(member.getId(), member.getNumber(),
                        member.getName(), member.getDimension().getNumber());
                // 科目成员，设置数据集和科目
                if (SysDimensionEnum.Account.getNumber()
                        .equals(member.getDimension().getNumber())) {
                    membInfo.setDatasetId(member.getDatasetId());
                    membInfo.setAccountId(member.getId());
                }
            }
            // 回填成员信息
            this.newDealFormulaMembBackInfo(membInfo, "add");

        } else {
            String nodeId = evt.getNodeId().toString();
            // Here the node id must be a numeric template id; a non-numeric id makes Long.valueOf
            // throw.
            DynamicObject tempDy = QueryServiceHelper.queryOne("eb_templateentity", "id,name,templatetype", new QFilter("id", "=", Long.valueOf(nodeId)).toArray());
            handleTabs(tempDy);
        }
    }

    /**
     * 其他维度成员选择F7回调
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        // A cancelled or empty selection returns early, so the existing range conditions are kept
        // and the custom refresh is not invoked.
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        // Each range whose dimension number matches gets a new condition list, replacing its
        // earlier conditions rather than adding to them.
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                // Whether a member is a variable is worked out from its number within the given
                // dimension, not read from the returned row.
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            }
        }
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 单位维度编辑页回调
     */
    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0)
            return;
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        // Only the Entity dimension range is rewritten; every other range keeps its conditions.
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber()))
                continue;
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(dynamicObject.getString("number"));
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                // Unlike the other dimension callbacks, entity conditions also store the long
                // number.
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                String type = dynamicObject.getString("type");
                // A row counts as a property condition only when its "type" equals the Property
                // category index; any other type, including null, gives false.
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"),
                        SysDimensionEnum.Entity.getNumber()));
            }

        }
        invokeCustom(examineModelPojo, getView());
    }

    /**
     * 指标维度编辑页回调
     */
    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        // Only the first selected row is used, so the metric range holds at most one condition
        // even if several rows come back.
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                // The metric range's list is replaced before the member is looked up; if the
                // member is not in the model cache the range ends up empty rather than keeping its
                // old condition.
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                Map<String, Object> dataMap = listSelectedRow.getDataMap();
                Long memberidLong = Convert.toLong(dataMap.get("memberid"));
                Member member = getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), memberidLong);
                if (member != null) {
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                    memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                    memberCondition.setName(String.valueOf(dataMap.get("name")));
                    // A metric condition is always set to the ONLY range, whatever scope the
                    // selection carried.
                    memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")),
                            SysDimensionEnum.Metric.getNumber()));
                    examineRangeMemberConditionList.add(memberCondition);
                }
            }
        }

        // The custom refresh runs even when no range matched, using the unchanged model.
        invokeCustom(examineModelPojo, getView());
    }

}
