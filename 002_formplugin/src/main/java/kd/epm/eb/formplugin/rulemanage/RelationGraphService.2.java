package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxParent;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphShowBoxTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Relation graph service: builds the relation graph model for data tracking,
 * handles the biz-rule jump action and opens the graph on a form.
 */
public class RelationGraphService {
    private static final Log log = LogFactory.getLog(RelationGraphService.class);

	
	/**
	 * Only NODE_JUMP_TO_BIZ_RULE is handled; every other interaction type is ignored. The rule is
	 * always opened read-only.
	 */
	public static void bizRuleActionMethod(RelationGraphPlugin relationGraphPlugin,CustomEventArgs customEventArgs,RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum) {
		
		switch(relationGraphInteractionTypeEnum) {
			case NODE_JUMP_TO_BIZ_RULE:{
				
				//跳转报表取值规则.
				
				try {
					JsonNode jsonNode=JsonUtils.readTree(customEventArgs.getEventArgs());
					
					OpenRulePojo openRulePojo=new OpenRulePojo();
					openRulePojo.setReadonlyBoolean(true);
					
					RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)), RelationGraphNodeDataCellPojo.class);
					// A cell id in the event takes precedence. The rule id is read from the
					// model's action only when no cell is sent.
					if(relationGraphNodeDataCellPojo!=null) {
						// 来源于规则查询.
						openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphNodeDataCellPojo.getIdString()));
					}else {
						// 来源于动作查询.
						RelationGraphModelPojo relationGraphModelPojo=JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
						RelationGraphActionPojo relationGraphActionPojo=relationGraphModelPojo.getRelationGraphActionPojo();
						openRulePojo.singleRuleIdLong(ObjUtils.getLong(relationGraphActionPojo.getIdString()));
					}
					
					RuleUtils.openRule(relationGraphPlugin.getView(), openRulePojo);
				} catch (Throwable throwable) {
					// The same generated key is written to the log and shown in the tip, so the
					// user's message can be matched to the stack trace.
					String uuidIdWithDataString=StrUtils.getUuidIdWithDataString();
					log.warn(uuidIdWithDataString, throwable);
					relationGraphPlugin.getView().showTipNotification(ResManager.loadResFormat("出现异常，请查看日志：%1", "RelationGraphPlugin_19", "epm-eb-formplugin", uuidIdWithDataString));
				}
				
				break;
			}
			default:{
				break;
			}
		}
	}

    /**
     * 取得当前关系链.
     */
    public static RelationGraphModelPojo getCurrentRelationGraphModelPojo(ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = new ArrayList<>(16);
        // The empty list is handed to getRelationGraphNodePojo together with the node request. Its
        // items are read only after that call returns, by the show-box block and the custom
        // parameters.
        RelationGraphNodePojo relationGraphNodePojo = getRelationGraphNodePojo(reportShowBizRuleBo, relationGraphDataTrackingItemPojoList, modelIdLong);
        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 焦点节点.
        relationGraphModelPojo.setFocusNodeIdString(relationGraphNodePojo.getIdString());
        // 图形标题.
        relationGraphModelPojo.setTitleString(ResManager.loadKDString("数据追踪", "RelationGraphPlugin_35", "epm-eb-formplugin"));

        // 填充数据.
        {
            RelationGraphDataPojo relationGraphDataPojo = new RelationGraphDataPojo();
            relationGraphModelPojo.setRelationGraphDataPojo(relationGraphDataPojo);
            List<RelationGraphNodePojo> relationGraphNodePojoList = new ArrayList<>(16);
            // The graph data holds exactly one node: the focus node returned above.
            relationGraphNodePojoList.add(relationGraphNodePojo);
            relationGraphDataPojo.setRelationGraphNodePojoList(relationGraphNodePojoList);
        }

        // 处理维度及成员信息显示.
        {
            RelationGraphShowBoxParent relationGraphShowBoxParent = new RelationGraphShowBoxParent();
            relationGraphModelPojo.setRelationGraphShowBoxParent(relationGraphShowBoxParent);
            // 启用自定义框显示.
            relationGraphShowBoxParent.setEnableMourceBoxBoolean(true);
            List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = new ArrayList<>(16);
            relationGraphShowBoxParent.setRelationGraphShowBoxPojoList(relationGraphShowBoxPojoList);

            LambdaUtils.run(() -> {
                // Only CELL-type tracking items get a dimension and member box.
                List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = relationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toList());
                for (RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo : cellRelationGraphDataTrackingItemPojoList) {
                    Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
                    // A CELL item with no dimension map gets no show box and no member list. It
                    // also cannot supply member information for the left value later on.
                    if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                        continue;
                    }

                    List<MemberPojo> memberPojoList = new ArrayList<>(16);
                    // The list is attached before it is filled. The loop below adds one MemberPojo
                    // per dimension entry, and those entries end up in the serialized tracking
                    // data.
                    cellRelationGraphDataTrackingItemPojo.setMemberPojoList(memberPojoList);

                    relationGraphShowBoxPojoList.add(LambdaUtils.get(() -> {
                        RelationGraphShowBoxPojo relationGraphShowBoxPojo = new RelationGraphShowBoxPojo();
                        relationGraphShowBoxPojo.setTypeString(RelationGraphShowBoxTypeEnum.MOURCE.name());
                        relationGraphShowBoxPojo.setIdString(cellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());

                        // The message string below is HTML produced by ElementUtils, so the box is
                        // marked as HTML content.
                        relationGraphShowBoxPojo.setBoxStyleTypeString("HTML");

                        List<ElementPojo> elementPojoList = new ArrayList<>(16);

                        // 根节点.
                        ElementPojo elementPojo1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            StylePojo stylePojo1 = new StylePojo();
                            elementPojo.setStylePojo(stylePojo1);
                            // 视觉上不换行.
                            stylePojo1.setWhiteSpaceString("nowrap");
                            // 边缘空间5px.
                            stylePojo1.setPaddingString("5px");
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });

                        // 访问DOM的成员变量作为外部变量,必须为final.
                        // 根节点的子节点1, 维度信息标题.
                        ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            // Each element records its parent, and ElementUtils builds the nesting
                            // from these links. In elementPojoList a parent is always added before
                            // its children.
                            elementPojo.setParentElementPojo(elementPojo1);

                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                        LambdaUtils.get(() -> {
                            ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                            StylePojo stylePojo1 = new StylePojo();
                            elementPojo.setStylePojo(stylePojo1);

                            // 高度20px.
                            stylePojo1.setLineHeightString("20px");
                            stylePojo1.setHeightString("20px");

                            elementPojo.setValueString(ResManager.loadKDString("维度信息", "RelationGraphPlugin_48", "epm-eb-formplugin"));
                            elementPojo.setParentElementPojo(elementPojo1Sub1);
                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });

                        // 计算维度及成员的最大宽度.
                        Integer maxDimensionNumberStringCssLengthInteger = 0;
                        Integer maxMemberNumberStringCssLengthInteger = 0;

                        List<ElementPojo> dimensionElementPojoList = new ArrayList<>(16);
                        List<ElementPojo> memberElementPojoList = new ArrayList<>(16);

                        // The view map is resolved once per cell and reused for every member
                        // lookup in the loop.
                        Map<String, Long> viewMap = OlapUtils.getViewMap(modelIdLong, dimensionAndMemberNumberMap);
                        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                            String dimensionNumberString = entry.getKey();
                            String memberNumberString = entry.getValue();
                            Integer dimensionNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(dimensionNumberString);
                            if (dimensionNumberStringCssLengthInteger > maxDimensionNumberStringCssLengthInteger) {
                                maxDimensionNumberStringCssLengthInteger = dimensionNumberStringCssLengthInteger;
                            }
                            Integer memberNumberStringCssLengthInteger = RelationGraphUtils.getCssLength(memberNumberString);
                            if (memberNumberStringCssLengthInteger > maxMemberNumberStringCssLengthInteger) {
                                maxMemberNumberStringCssLengthInteger = memberNumberStringCssLengthInteger;
                            }

                            // 访问DOM的成员变量作为外部变量,必须为final.
                            final ElementPojo elementPojo1Sub1Subn = LambdaUtils.get(() -> {
                                // 创建行节点, 包含维度及成员节点.
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                StylePojo stylePojo1 = new StylePojo();
                                elementPojo.setStylePojo(stylePojo1);

                                // 高度20px.
                                stylePojo1.setLineHeightString("20px");
                                stylePojo1.setHeightString("20px");

                                elementPojo.setParentElementPojo(elementPojo1Sub1);

                                elementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            final Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            // 维度节点.
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(dimension.getName());

                                StylePojo stylePojo = new StylePojo();
                                stylePojo.setDisplayString("inline-block");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);

                                elementPojoList.add(elementPojo);
                                dimensionElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            // 成员节点.
                            final Member member = OlapUtils.getMember(modelIdLong, dimensionNumberString, viewMap, memberNumberString);
                            // 访问DOM的成员变量作为外部变量,必须为final.
                            LambdaUtils.get(() -> {
                                ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                                elementPojo.setValueString(member.getName());

                                StylePojo stylePojo = new StylePojo();
                                stylePojo.setDisplayString("inline-block");
                                elementPojo.setStylePojo(stylePojo);
                                elementPojo.setParentElementPojo(elementPojo1Sub1Subn);

                                elementPojoList.add(elementPojo);
                                memberElementPojoList.add(elementPojo);
                                return elementPojo;
                            });

                            MemberPojo memberPojo = new MemberPojo();
                            memberPojoList.add(memberPojo);

                            DimensionPojo dimensionPojo = new DimensionPojo();
                            memberPojo.setDimensionPojo(dimensionPojo);
                            // The DimensionPojo and MemberPojo values come from the model cache
                            // and the OLAP lookup, not from the numbers in the map, so ids and
                            // names match the model.
                            dimensionPojo.setDimensionNumberString(dimension.getNumber());
                            dimensionPojo.setDimensionIdLong(dimension.getId());
                            dimensionPojo.setDimensionNameString(dimension.getName());

                            memberPojo.setMemberIdLong(member.getId());
                            memberPojo.setMemberNumberString(member.getNumber());
                            memberPojo.setMemberNameString(member.getName());
                        }

                        // 上面已经计算完最大宽度, 重新设置每一个节点的宽度为最大宽度.
                        for (ElementPojo elementPojo : dimensionElementPojoList) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            // 最大宽度+20px.
                            stylePojo.setWidthString((maxDimensionNumberStringCssLengthInteger + 20) + "px");
                        }
                        for (ElementPojo elementPojo : memberElementPojoList) {
                            StylePojo stylePojo = elementPojo.getStylePojo();
                            // 最大宽度+20px.
                            stylePojo.setWidthString((maxMemberNumberStringCssLengthInteger + 20) + "px");
                        }

                        // 自定义框的内容及样式.
                        relationGraphShowBoxPojo.setMessageString(ElementUtils.getString(elementPojoList, false));
                        StylePojo stylePojo = new StylePojo();
                        // Box width is the two widest texts plus 10px, with a floor of 300px. For
                        // example, 80 + 120 + 10 = 210, which is raised to 300px; 200 + 150 + 10 =
                        // 360 stays as is.
                        int widthInt = maxDimensionNumberStringCssLengthInteger + maxMemberNumberStringCssLengthInteger + 10;
                        if (widthInt < 300) {
                            // 最小是300px.
                            widthInt = 300;
                        }
                        stylePojo.setWidthString(widthInt + "px");
                        // Height is one 20px title row, plus one 20px row per dimension, plus 10px
                        // for the 5px padding on top and bottom. For example, 3 dimensions give (3
                        // + 1) * 20 + 10 = 90px.
                        stylePojo.setHeightString(((dimensionAndMemberNumberMap.size() + 1) * 20 + 10) + "px");

                        relationGraphShowBoxPojo.setStylePojo(stylePojo);

                        return relationGraphShowBoxPojo;
                    }));
                }
            });

        }

        // 加入自定义参数.
        {
            Map<String, String> customParamMap = new LinkedHashMap<>(16);
            RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = new RelationGraphDataTrackingPojo();
            relationGraphDataTrackingPojo.setModelIdLong(modelIdLong);
            relationGraphDataTrackingPojo.setRelationGraphDataTrackingItemPojoList(relationGraphDataTrackingItemPojoList);

            // Serialization has to come after the show-box block. That block is what attaches a
            // MemberPojo list to each CELL item, and the left-value lookup in
            // openRelationGraphByReportShowBizRuleBo reads those lists back from this JSON.
            customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
            relationGraphModelPojo.setCustomParamMap(customParamMap);
        }
        return relationGraphModelPojo;
    }

    public static void openRelationGraphByReportShowBizRuleBo(IFormView formView, ReportShowBizRuleBo reportShowBizRuleBo, Long modelIdLong) {
        RelationGraphModelPojo relationGraphModelPojo = getCurrentRelationGraphModelPojo(reportShowBizRuleBo, modelIdLong);

        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();

        ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
            Map<String, Object> formCustomParamMap = formView.getFormShowParameter().getCustomParams();
            if (MapUtils.isEmpty(formCustomParamMap)) {
                return null;
            }
            Object reportOrTaskPojoJsonStringObject = formCustomParamMap.get(ReportOrTaskPojo.class.getName());
            if (!(reportOrTaskPojoJsonStringObject instanceof String)) {
                return null;
            }

            String reportOrTaskPojoJsonString = (String) reportOrTaskPojoJsonStringObject;
            if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
                return null;
            }
            // The report or task JSON is copied into the graph parameters as a side effect. This
            // happens only when the form parameter holds a non-blank string; any other value
            // leaves the map unchanged, and the graph title stays as built.
            customParamMap.put(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
            return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
        });
        LambdaUtils.run(() -> {
            if (reportOrTaskPojo == null) {
                return;
            }
            // The report or task title is used as the graph title only when report or task data
            // was supplied.
            relationGraphModelPojo.setGraphTitleString(reportOrTaskPojo.getTitleString());
        });

        // This copy is rebuilt from the JSON stored in customParamMap, not taken from the object
        // built in getCurrentRelationGraphModelPojo. Edits to it reach the opened graph only when
        // it is serialized back into the map, which line 360 does.
        RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
        LambdaUtils.run(() -> {
            // 处理维度及成员显示(左值)
            RelationGraphDataTrackingItemPojo leftRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean()));
            if (leftRelationGraphDataTrackingItemPojo == null) {
                return;
            }

            // This inner run has its own error handler. A failure while building the info HTML is
            // shown as a tip and logged, but the left-value cell still gets its background colour
            // afterward.
            LambdaUtils.run(() -> {
                String infoHtmlString = RelationGraphService.getFirstInfoHtmlString(formView.getPageId(), modelIdLong, leftRelationGraphDataTrackingItemPojo.getMemberPojoList(), reportOrTaskPojo);
                relationGraphModelPojo.setInfoHtmlString(infoHtmlString);
                leftRelationGraphDataTrackingItemPojo.setInfoHtmlString(infoHtmlString);
                // 更新关系链自定义参数.
                customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
            }, throwable -> {
                // Falls back to the exception's toString when the message is blank, so the tip is
                // never empty.
                log.info(ThrowableHelper.printError(throwable));
                String messageString = throwable.getMessage();
                if (StringUtils.isBlank(messageString)) {
                    messageString = throwable.toString();
                }
                formView.showTipNotification(messageString);
            });

            // 修改左值单元格背景色
            RelationGraphNodeDataCellPojo targetRelationGraphNodeDataCellPojo = LambdaUtils.get(() -> {
                List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();

                for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
                    // Only the node whose id matches the left item's node is searched. Within it,
                    // the first cell with a matching cell id is returned.
                    if (!leftRelationGraphDataTrackingItemPojo.getCurrentNodeIdString().equals(relationGraphNodePojo.getIdString())) {
                        continue;
                    }

                    List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
                    for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
                        List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
                        for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
                            if (leftRelationGraphDataTrackingItemPojo.getCurrentCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())) {
                                return relationGraphNodeDataCellPojo;
                            }
                        }
                    }
                }
                return null;
            });
            if (targetRelationGraphNodeDataCellPojo == null) {
                return;
            }
            // 修改单元格背景色为灰色.
            StylePojo stylePojo = targetRelationGraphNodeDataCellPojo.getStylePojo();
            // A cell may have no style yet, so one is created before the background is set. This
            // keeps any style the cell already has.
            if (stylePojo == null) {
                stylePojo = new StylePojo();
                targetRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
            }
            stylePojo.setBackgroundColorString("#E1E7EE");
        });

        {
            // 节点默认关闭.
            relationGraphModelPojo.setClickToExpandBoolean(true);
            // 禁用右键菜单.
            relationGraphModelPojo.setDisableContextmenuBoolean(true);
        }

        // The graph is opened last, so the title, the info HTML, the highlighted cell and the
        // updated custom parameters are all included.
        RelationGraphUtils.openRelationGraph(formView, relationGraphModelPojo);
    }

}
