package kd.epm.eb.formplugin.rulemanage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Builds flat lists of front-end div elements for the relation graph's tracking panels. Each list
 * starts with a root and a heading, then one bordered block per report process. Tree structure is
 * carried only by parent references, and every parent is added to the list before its children.
 */
public class RelationGraphService {

    //region -------------------<< Data-Tracking Data >>-------------------
    /**
     * 获取前端元素[报表编制]数据集合
     *
     * @param matchedReportProcessPojoList 报表流程集合
     * @param pageIdString                 页面标识
     * @return 前端元素集合
     */
    @SuppressWarnings("unused")
    public static List<ElementPojo> getReportElementPojoList(
            final List<ReportProcessPojo> matchedReportProcessPojoList,
            final String pageIdString) {

        //region 参数校验
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            // Returns null rather than an empty list when there is nothing to show, so callers
            // must handle null.
            return null;
        }
        //endregion

        //region 构造参数
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
        // 数据根
        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        // This heading hangs off the root, so it always renders above the first block.
        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        //endregion

        //region 循环构造所有节点
        int sizeInt = matchedReportProcessPojoList.size();
        // Each report process produces six elements in a fixed order: the block, a title, the
        // clickable number, the name, the organization and the status. For example, two processes
        // give 2 + 2 × 6 = 14 elements.
        for (int i = 0; i < sizeInt; i++) {
            @SuppressWarnings("unused")
            int iInt = i;
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(iInt);
            // This bordered block groups one process's rows. Padding is set here once, so the
            // child rows carry no padding of their own.
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 2px");
                stylePojo.setPaddingLeftString("10px");
                elementPojo.setParentElementPojo(dataRootElementPojo);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // Only the gap between blocks gets a top margin. The first block sits directly under
            // the heading.
            if (iInt != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("报表编制", "RelationGraphPlugin_50", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // The template number is the only interactive row. Its unique key REPORT_NUMBER lets
            // the front end tell it apart from the plain text rows.
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                elementPojo.setUniqueKeyString("REPORT_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                // region 事件点击
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // The whole process object is serialized to JSON and Base64-encoded before it
                    // goes into a single-quoted JavaScript literal. Base64 output holds no quotes
                    // or backslashes, so any template or member name survives inside the eval
                    // string. The receiving side must decode it before parsing.
                    evalStringList.add(
                            StrUtils.format(
                                    "vm.$options.methods.invoke(" +
                                            "vm.CommonUtils.getMap(" +
                                            "vm.CommonUtils.EVENT_NAME_STRING, '{}', " +
                                            "'relationGraphModelPojo', vm.$data.relationGraphModelPojo, " +
                                            "'reportProcessPojo', '{}'" +
                                            ")" +
                                            ");",
                                    RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
                                    StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                            )
                    );
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移入
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = '#E1E7EE';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移出
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = 'unset';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                elementPojo.setAttributeMap(attributeMap);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadResFormat(
                        "报表名称:%1",
                        "RelationGraphPlugin_63",
                        "epm-eb-formplugin",
                        new Object[]{reportProcessPojo.getTemplatePojo().getTemplateNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // The organization shown is the member whose dimension number equals the Entity system
            // dimension's number. Members with no dimension are skipped by the filter.
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 获取 编制组织成员POJO
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(
                        reportProcessPojo.getMemberPojoList(),
                        itemMemberPojo ->
                                itemMemberPojo != null
                                        && itemMemberPojo.getDimensionPojo() != null
                                        && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                elementPojo.setValueString(ResManager.loadResFormat(
                        "编制组织:%1",
                        "RelationGraphPlugin_51",
                        "epm-eb-formplugin",
                        new Object[]{entityMemberPojo.getMemberNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // A status shows a name only when it is non-blank, numeric and equal to some
                // BgTaskStateEnum number. Every other case falls through to the "unknown" label.
                String statusString = LambdaUtils.get(() -> {
                    // region 获取状态
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString())
                            || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
                        return null;
                    }
                    // Matching compares strings exactly, so the stored status must use the same
                    // textual form as the enum number. A number that is numerically equal but
                    // written differently finds no match.
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(
                            BgTaskStateEnum.values(),
                            item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum != null) {
                        return bgTaskStateEnum.getName();
                    } else {
                        return null;
                    }
                    // endregion
                });
                // Both a null and a blank enum name are replaced by the localized "unknown" text,
                // so the status row is never empty.
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin", new Object[0]);
                }
                elementPojo.setValueString(ResManager.loadResFormat(
                        "状态:%1",
                        "RelationGraphPlugin_74",
                        "epm-eb-formplugin",
                        new Object[]{statusString}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
        //endregion

        //region 返回结果
        return dataElementPojoList;
        //endregion
    }
    //endregion

    //region -------------------<< Task-Tracking Data >>-------------------

    /**
     * 获取前端元素[任务执行]数据集合
     *
     * @param reportOrTaskPojo           报表或任务（数据追踪节点）
     * @param modelIdLong                模型标识
     * @param dimensionAndMemberNumberMap （维度：成员）集合
     * @param pageIdString               页面标识
     * @return 前端元素集合
     */
    @SuppressWarnings("unused")
    public static List<ElementPojo> getTaskDataElementPojoList(
            final ReportOrTaskPojo reportOrTaskPojo,
            final Long modelIdLong,
            final Map<String, String> dimensionAndMemberNumberMap,
            final String pageIdString) {

        //region 参数校验
        if ((reportOrTaskPojo == null)
                || !ProcessTypeEnum.TASK.name().equals(reportOrTaskPojo.getTypeString())) {
            return null;
        }
        //endregion

        List<ReportProcessPojo> matchedReportProcessPojoList = getMatchedReportProcessPojoList(
                modelIdLong,
                dimensionAndMemberNumberMap,
                ProcessTypeEnum.TASK);

        return getTaskDataElementPojoList(matchedReportProcessPojoList, pageIdString);
    }

    /**
     * 获取前端元素[任务执行]数据集合
     *
     * @param matchedReportProcessPojoList 报表流程集合
     * @param pageIdString                 页面标识
     * @return 前端元素集合
     */
    public static List<ElementPojo> getTaskDataElementPojoList(
            final List<ReportProcessPojo> matchedReportProcessPojoList,
            final String pageIdString) {

        //region 参数校验
        if (matchedReportProcessPojoList == null || matchedReportProcessPojoList.isEmpty()) {
            // Returns null rather than an empty list on null or empty input, matching the report
            // variant.
            return null;
        }
        //endregion

        //region 构造参数
        List<ElementPojo> dataElementPojoList = new ArrayList<>(16);
        // The root goes in first so later elements can reference it as a parent while the list
        // stays in parent-before-child order.
        ElementPojo dataRootElementPojo = LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setBackgroundColorString("white");
            stylePojo.setWhiteSpaceString("nowrap");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        LambdaUtils.get(() -> {
            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
            elementPojo.setValueString(ResManager.loadKDString("所属报表", "RelationGraphPlugin_49", "epm-eb-formplugin", new Object[0]));
            elementPojo.setParentElementPojo(dataRootElementPojo);
            StylePojo stylePojo = new StylePojo();
            elementPojo.setStylePojo(stylePojo);
            stylePojo.setHeightString("30px");
            stylePojo.setLineHeightString("30px");
            stylePojo.setFontSizeString("15px");
            stylePojo.setFontWeightString("600");
            dataElementPojoList.add(elementPojo);
            return elementPojo;
        });
        //endregion

        //region 循环构造所有节点
        int sizeInt = matchedReportProcessPojoList.size();
        // Each process again yields six elements in a fixed order. The front end rebuilds nesting
        // from the parent references, not from list position alone.
        for (int i = 0; i < sizeInt; i++) {
            @SuppressWarnings("unused")
            int iInt = i;
            ReportProcessPojo reportProcessPojo = matchedReportProcessPojoList.get(iInt);
            // This block has no padding of its own. Left padding is applied on each child row
            // below, so any new row needs the same 5px to stay aligned.
            ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setBorderString("#F4F4F4 solid 1px");
                elementPojo.setParentElementPojo(dataRootElementPojo);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // The top margin applies only from the second block on, which keeps the first block
            // flush under the heading.
            if (iInt != 0) {
                elementPojo2.getStylePojo().setMarginTopString("5px");
            }
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("我执行的任务", "RelationGraphPlugin_54", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setFontWeightString("600");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // The unique key TASK_NUMBER distinguishes this clickable row from the text rows in
            // the task panel.
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(reportProcessPojo.getTemplatePojo().getTemplateNumberString());
                elementPojo.setUniqueKeyString("TASK_NUMBER");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                // region 事件点击
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    // The click dispatches the same interaction type used by the report panel,
                    // with the Base64-encoded process JSON as its payload. The receiving handler
                    // therefore treats task and report clicks alike.
                    evalStringList.add(
                            StrUtils.format(
                                    "vm.$options.methods.invoke(" +
                                            "vm.CommonUtils.getMap(" +
                                            "vm.CommonUtils.EVENT_NAME_STRING, '{}', " +
                                            "'relationGraphModelPojo', vm.$data.relationGraphModelPojo, " +
                                            "'reportProcessPojo', '{}'" +
                                            ")" +
                                            ");",
                                    RelationGraphInteractionTypeEnum.DATA_TRACKING_JUMP_TO_REPORT_NUMBER.name(),
                                    StrUtils.getBase64EncodeString(JsonUtils.getJsonString(reportProcessPojo))
                            ));
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移入
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = '#E1E7EE';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseover", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                // region 事件-移出
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    eventPojo.setPageIdString(pageIdString);
                    eventPojo.setPreventDefaultBoolean(true);
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add("event.target.style.backgroundColor = 'unset';");
                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onmouseout", EventUtils.getEventFunctionString(eventPojo));
                });
                // endregion
                elementPojo.setAttributeMap(attributeMap);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadResFormat(
                        "报表名称:%1",
                        "RelationGraphPlugin_63",
                        "epm-eb-formplugin",
                        new Object[]{reportProcessPojo.getTemplatePojo().getTemplateNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            // The organization row uses the member whose dimension number equals the Entity system
            // dimension's number.
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // 获取 编制组织成员POJO
                MemberPojo entityMemberPojo = LambdaUtils.getTarget(
                        reportProcessPojo.getMemberPojoList(),
                        itemMemberPojo ->
                                itemMemberPojo != null
                                        && itemMemberPojo.getDimensionPojo() != null
                                        && SysDimensionEnum.Entity.getNumber().equals(itemMemberPojo.getDimensionPojo().getDimensionNumberString()));
                elementPojo.setValueString(ResManager.loadResFormat(
                        "编制组织:%1",
                        "RelationGraphPlugin_51",
                        "epm-eb-formplugin",
                        new Object[]{entityMemberPojo.getMemberNameString()}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                // Status resolution follows the report panel. A blank, non-numeric or unmatched
                // value falls back to the localized "unknown" label.
                String statusString = LambdaUtils.get(() -> {
                    // region 获取状态
                    if (StringUtils.isBlank(reportProcessPojo.getStatusString())
                            || !NumberUtils.isCreatable(reportProcessPojo.getStatusString())) {
                        return null;
                    }
                    BgTaskStateEnum bgTaskStateEnum = LambdaUtils.getTarget(
                            BgTaskStateEnum.values(),
                            item -> item.getNumber().equals(reportProcessPojo.getStatusString()));
                    if (bgTaskStateEnum != null) {
                        return bgTaskStateEnum.getName();
                    } else {
                        return null;
                    }
                    // endregion
                });
                if (StringUtils.isBlank(statusString)) {
                    statusString = ResManager.loadKDString("未知", "RelationGraphPlugin_75", "epm-eb-formplugin", new Object[0]);
                }
                elementPojo.setValueString(ResManager.loadResFormat(
                        "状态:%1",
                        "RelationGraphPlugin_74",
                        "epm-eb-formplugin",
                        new Object[]{statusString}));
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#b2b2b2");
                stylePojo.setHeightString("25px");
                stylePojo.setLineHeightString("25px");
                stylePojo.setFontSizeString("10px");
                stylePojo.setPaddingLeftString("5px");
                elementPojo.setParentElementPojo(elementPojo2);
                dataElementPojoList.add(elementPojo);
                return elementPojo;
            });
        }
        //endregion

        //region 返回结果
        return dataElementPojoList;
        //endregion
    }
    //endregion
}
