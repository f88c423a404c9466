package kd.epm.eb.formplugin.examine;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

/**
 * Edit plugin for a check (examine) model; it draws the check groups and dimension ranges as HTML
 * for the custom control "customcontrolap" and routes clicks back through that control.
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, Serializable {

    /**
     * Builds the markup from examineModelPojo, caches the model as JSON in the page cache under
     * "examineModelPojo", and sends the markup to the custom control's "updateModelPojo" method. A
     * tip is shown whenever any group or range uses the main dimension.
     */
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {
        // Read once before the loops; both the group loop and the range loop compare dimension
        // numbers against it to decide whether to show the tip.
        String mainDimensionNumber = getMainDimensionNumber();

        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        //拼接展示的HTML
        AtomicReference<String> msg = new AtomicReference<>("");

        // Each element is added to elementPojoList as it is made, so list order is output order. A
        // parent must be added before its children, and siblings appear in the order they are
        // added.
        String htmlString = (String) LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            // Root wrapper for both rows. In view status it is dimmed to 0.6 opacity and pointer
            // events are turned off, so none of the onclick handlers below can fire.
            ElementPojo zeroElementPojo = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setUniqueKeyString("ORIGIN_STRING");
                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);
                stylePojo.setWidthString("100%");
                if (isViewStatus()) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }
                stylePojo.setBackgroundColorString("white");
                stylePojo.setWhiteSpaceString("nowrap");
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //勾稽分组行容器
            ElementPojo elementPojo1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("30px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //勾稽分组标题
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("勾稽分组", "EbExamineEditPlugin_37", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            //判断是否有【说明：：“勾稽关联维度”不允许在检查范围中设置请在勾稽公式中设置】的情况


            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {

                //分组容器
                ElementPojo elementPojo1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //文本内容
                ElementPojo elementPojo1Sub1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString(examineGroup.getName());
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    //增加事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // The client reads key/value pairs in order from getMap: event name, then
                        // "examineGroup" and its Base64 payload. A new argument must keep that
                        // pairing.
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));", "clickExamineGroup", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("{");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Keys are dimension numbers. They are looked up in the model cache for the label,
                // so each key must be a dimension the cache knows.
                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    // This only records the tip message. The group is still drawn.
                    if (entry.getKey().equals(mainDimensionNumber)) {
                        msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                        String dimName = "";
                        // showType "1" shows names, "2" shows numbers, and any other value,
                        // including null, shows "name:number".
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }
                        elementPojo.setValueString(dimName + "(");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    // No delete icon per member inside a group; a group is removed whole by the
                    // icon below.
                    for (MemberCondition memberCondition : entry.getValue()) {
                        ElementPojo pojo1 = (ElementPojo) LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }
                            // getRange must be a numeric string, because Integer.parseInt throws
                            // on anything else. The int must also map to a RangeEnum value.
                            // Example output: "Name,range-name".
                            elementPojo.setValueString(name + "," + RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());
                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);
                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }

                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        elementPojo.setValueString(")");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("}");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //删除按钮
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.create("i");
                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));", "delExamineGroup", examineGroup.getId()));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //添加空格
                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("&nbsp");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

            }

            //加号
            LambdaUtils.get(() -> {
                ElementPojo elementPojo1 = ElementUtils.create("i");
                List<String> classStringList = new ArrayList<>(16);
                classStringList.add("el-icon-circle-plus-outline");
                classStringList.add("padding_right_5px");
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo1.setStylePojo(stylePojo);
                elementPojo1.setClassStringList(classStringList);
                elementPojo1.setParentElementPojo(elementPojo1Sub1);
                elementPojoList.add(elementPojo1);
                return elementPojo1;
            });

            //增加勾稽分组按钮
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("增加勾稽分组", "EbExamineEditPlugin_38", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub1);
                //增加事件
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    //页面ID
                    eventPojo.setPageIdString(formView.getPageId());
                    //自定义控件的KEY
                    eventPojo.setCustomControlKeyString("customcontrolap");
                    //阻止默认事件
                    eventPojo.setPreventDefaultBoolean(true);
                    //触发自定义控件的方法名称
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}'));", "addExamineGroup"));

                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                elementPojo.setAttributeMap(attributeMap);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围行容器
            ElementPojo elementPojo1Sub2 = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("30px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");
                stylePojo.setWhiteSpaceString("normal");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围标题
            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("维度范围", "EbExamineEditPlugin_39", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {

                // Same main-dimension check as in the group loop; it sets the same message.
                if (examineRangePojo.getNumberString().equals(mainDimensionNumber)) {
                    msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                //维度容器
                ElementPojo elementPojo1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub2);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //文本内容
                ElementPojo elementPojo1Sub1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }

                    elementPojo.setValueString(dimName);
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    //增加事件
                    Map<String, String> attributeMap = new LinkedHashMap<>(16);
                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        //页面ID
                        eventPojo.setPageIdString(formView.getPageId());
                        //自定义控件的KEY
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        //阻止默认事件
                        eventPojo.setPreventDefaultBoolean(true);
                        //触发自定义控件的方法名称
                        eventPojo.setMethodNameString("windowFrontMethodProxy");
                        EvalPojo evalPojo = new EvalPojo();
                        List<String> evalStringList = new ArrayList<>(16);
                        // Sends the full range pojo, Base64 of its JSON, under the key
                        // "examineRangePojo" to the "clickExamineRangePojo" handler.
                        evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));", "clickExamineRangePojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))));

                        evalPojo.setEvalStringList(evalStringList);
                        eventPojo.setEvalPojo(evalPojo);
                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });
                    elementPojo.setAttributeMap(attributeMap);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("{");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Unlike in groups, the member name and the range name are separate elements here,
                // so each member can carry its own delete icon.
                for (MemberCondition memberCondition : examineRangePojo.getExamineRangeMemberConditionList()) {
                    ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }
                        elementPojo.setValueString(name + ",");
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = (ElementPojo) LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                        // Same parse rule as for groups: getRange must be a numeric string that
                        // matches a RangeEnum value.
                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        elementPojo.setValueString(rangeByVal.getName());
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    //删除按钮
                    ElementPojo pojo1 = (ElementPojo) LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            //页面ID
                            eventPojo.setPageIdString(formView.getPageId());
                            //自定义控件的KEY
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            //阻止默认事件
                            eventPojo.setPreventDefaultBoolean(true);
                            //触发自定义控件的方法名称
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            // The member is identified by both the dimension number and the member
                            // id, so the same member id under another dimension is not affected.
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));", "delMember", examineRangePojo.getNumberString(), memberCondition.getId()));
                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }


                LambdaUtils.get(() -> {
                    ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    elementPojo.setValueString("}");
                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });


                //删除按钮
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString()) && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())) {
                    LambdaUtils.get(() -> {
                        ElementPojo elementPojo = ElementUtils.create("i");
                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);
                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);
                        Map<String, String> attributeMap = new LinkedHashMap<>(16);
                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            //页面ID
                            eventPojo.setPageIdString(formView.getPageId());
                            //自定义控件的KEY
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            //阻止默认事件
                            eventPojo.setPreventDefaultBoolean(true);
                            //触发自定义控件的方法名称
                            eventPojo.setMethodNameString("windowFrontMethodProxy");
                            EvalPojo evalPojo = new EvalPojo();
                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));", "delDimension", examineRangePojo.getNumberString()));

                            evalPojo.setEvalStringList(evalStringList);
                            eventPojo.setEvalPojo(evalPojo);
                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });
                        elementPojo.setAttributeMap(attributeMap);
                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }

            // Wrapper for the plus icon and the add link, so both share the colour and inline
            // layout of this wrapper.
            ElementPojo elementPojo2 = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo1Sub2);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });
            //加号
            LambdaUtils.get(() -> {
                ElementPojo elementPojo1 = ElementUtils.create("i");
                List<String> classStringList = new ArrayList<>(16);
                classStringList.add("el-icon-circle-plus-outline");
                classStringList.add("padding_right_5px");
                elementPojo1.setClassStringList(classStringList);
                elementPojo1.setParentElementPojo(elementPojo2);
                elementPojoList.add(elementPojo1);
                return elementPojo1;
            });

            LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setValueString(ResManager.loadKDString("增加维度", "EbExamineEditPlugin_40", "epm-eb-formplugin", new Object[0]));
                StylePojo stylePojo = new StylePojo();
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(elementPojo2);
                //增加事件
                Map<String, String> attributeMap = new LinkedHashMap<>(16);
                // addDimension sends no arguments; the client decides which dimension to add.
                LambdaUtils.run(() -> {
                    EventPojo eventPojo = new EventPojo();
                    //页面ID
                    eventPojo.setPageIdString(formView.getPageId());
                    //自定义控件的KEY
                    eventPojo.setCustomControlKeyString("customcontrolap");
                    //阻止默认事件
                    eventPojo.setPreventDefaultBoolean(true);
                    //触发自定义控件的方法名称
                    eventPojo.setMethodNameString("windowFrontMethodProxy");
                    EvalPojo evalPojo = new EvalPojo();
                    List<String> evalStringList = new ArrayList<>(16);
                    evalStringList.add(StrUtils.format("vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}'));", "addDimension"));

                    evalPojo.setEvalStringList(evalStringList);
                    eventPojo.setEvalPojo(evalPojo);
                    attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                });
                elementPojo.setAttributeMap(attributeMap);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            // The second argument false is passed to ElementUtils.getString for this element list;
            // the resulting string becomes the control's Vue HTML.
            return ElementUtils.getString(elementPojoList, false);
        });

        // Builds a colour picker bound to commonComponentModelPojo.prefabricatedValueString. The
        // result is kept in htmlString1, and only htmlString is put on the model below.
        String htmlString1 = (String) LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            ElementPojo zeroElementPojo = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                elementPojo.setClassStringList(Lists.newArrayList("block"));
                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //颜色选择器
            ElementPojo elementPojo1Sub1 = (ElementPojo) LambdaUtils.get(() -> {
                ElementPojo elementPojo = ElementUtils.create("el-color-picker");
                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");
                elementPojo.setAttributeMap(attributeMap);
                StylePojo stylePojo = new StylePojo();
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);
                elementPojo.setParentElementPojo(zeroElementPojo);
                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            return ElementUtils.getString(elementPojoList, false);
        });
        // Shown once per call even if several groups or ranges use the main dimension, since the
        // later ones only overwrite the same text.
        if (StringUtils.isNotEmpty(msg.toString())) {
            this.getView().showTipNotification(msg.toString());
        }

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        commonComponentModelPojo.setVueHtmlString(htmlString);
        StylePojo rootStylePojo = new StylePojo();
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);
        // Saved before the control is updated, so handlers for the client events can read the
        // model that matches what is on screen.
        this.getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));
        // Null fields are left out of the JSON, so the empty root style adds no style keys that
        // could override the control's defaults.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap"), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
    }

}
