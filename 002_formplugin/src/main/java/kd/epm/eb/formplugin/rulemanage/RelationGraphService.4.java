package kd.epm.eb.formplugin.rulemanage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.graph.ext.RelationGraphShowBoxPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphActionPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.reportshowbizrule.ShowBizRuleUtils;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles interactions on the relation graph's data-tracking view. Each case reads the graph model
 * sent by the front end together with the tracking state kept in the page cache, changes them, and
 * either pushes the model back or opens another page.
 */
public class RelationGraphService {

	//数据追踪交互方法
	public static void dataTrackingActionMethod(RelationGraphPlugin relationGraphPlugin
			,CustomEventArgs customEventArgs
			,RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum){
		// Dispatches on the interaction type. Any type not listed here does nothing.
		switch (relationGraphInteractionTypeEnum) {
			//单元格点击
			case CLICK_CELL:
				// Cell click. This toggles the cell's follow-on node, builds that node on the
				// first click, highlights the chosen cell, writes the tracking state back to the
				// cache and re-renders the graph.
				LambdaUtils.run(()->{
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
					RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
					// The tracking state lives as JSON in the page cache under the class name. It
					// is read fresh on every click and written back near the end, so every change
					// made below only lasts if that write happens.
					Map<String,String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",new TypeReference<Map<String,String>>(){});
					RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
					// Finds the clicked cell's tracking item by matching the cell id. If no item
					// matches, every step below returns early and only the info text and highlight
					// reset happen.
					RelationGraphDataTrackingItemPojo cellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && item.getCurrentCellIdString().equals(relationGraphActionPojo.getCellIdString()));
					
					//处理模型自带的提示文字
					LambdaUtils.run(()->{
						// The info text is cleared first, so a click on an untracked cell shows no
						// text left over from an earlier click.
						relationGraphModelPojo.setInfoHtmlString(null);
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						// The info HTML is built once and stored on the tracking item. Later
						// clicks on the same cell reuse the stored text.
						if(StringUtils.isBlank(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString())){
							ReportOrTaskPojo reportOrTaskPojo = LambdaUtils.get(() -> {
								// The report or task context is optional. An empty map or a blank
								// entry gives null, which is what gets passed on.
								if (MapUtils.isEmpty(customParamMap)) {
									return null;
								}
								String reportOrTaskPojoJsonString = customParamMap.get(ReportOrTaskPojo.class.getName());
								if (StringUtils.isBlank(reportOrTaskPojoJsonString)) {
									return null;
								}
								return JsonUtils.readValue(reportOrTaskPojoJsonString, ReportOrTaskPojo.class);
							});
							cellRelationGraphDataTrackingItemPojo.setInfoHtmlString(getInfoHtmlString(relationGraphPlugin.getView().getPageId(),relationGraphDataTrackingPojo.getModelIdLong()
									,cellRelationGraphDataTrackingItemPojo,reportOrTaskPojo));
						}
						relationGraphModelPojo.setInfoHtmlString(cellRelationGraphDataTrackingItemPojo.getInfoHtmlString());
					});
					
					//处理后续的节点，只需要显示到1层即可
					LambdaUtils.run(()->{
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						// The visible node set is rebuilt from the nodes shown now. The full graph
						// data holds every node ever built, and the shown data is derived from it
						// by id.
						Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
						// Toggle. If the follow-on node is already shown, it is hidden along with
						// everything reachable after it in the full graph. Otherwise it is added
						// back.
						if(currentNodeIdStringSet.contains(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString())){
							//如果已经展开了，则点击后收起该节点及其所有后续节点
							currentNodeIdStringSet.remove(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
							MutableGraph<String> currentGraph = RelationGraphUtils.getWithoutDefaultRootGraph(relationGraphModelPojo.getFullRelationGraphDataPojo());
							currentNodeIdStringSet.removeAll(RelationGraphUtils.getLaterGraphNodeIdStringSet(currentGraph,cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString()));
						}else{
							// When the later node id is still blank, this adds a blank id to the
							// set. The next step then builds the node and adds its real id.
							currentNodeIdStringSet.add(cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString());
						}
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
					});

					//展开单元格后续的节点
					LambdaUtils.run(()->{
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						//左侧的单元格不做处理
						if(RelationGraphDataTrackingTypeEnum.CELL.name().equals(cellRelationGraphDataTrackingItemPojo.getTypeString()) &&
								BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getLeftBoolean())){
							return;
						}

						//如果已经展开过规则，也不做处理
						String laterNodeIdString = cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();
						// A non-blank later node id means the node was already built. The toggle
						// step above has handled the click, so nothing is built again.
						if(StringUtils.isNotBlank(laterNodeIdString)){
							return;
						}

						//如果之前标记过后续未查找到规则，就不进行规则处理了
						if(BooleanUtils.isTrue(cellRelationGraphDataTrackingItemPojo.getWithoutNextNodeBoolean())){
							relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
							return;
						}

						Map<String, String> dimensionAndMemberNumberMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();

						//获取维度对应的视图
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						//如果是集合的情况，因为应该不会存在层级的情况，所以如果数量对不上，就直接成员不做处理了，然后如果集合对应的成员多于1个，也认为不做处理
						Boolean normalMemberBoolean = LambdaUtils.get(()->{
							if(MapUtils.isNotEmpty(dimensionAndMemberNumberSetMap)){
								// If the set map has more dimensions than the single-member map,
								// some set has no single value to match, so the cell is not plain.
								if(dimensionAndMemberNumberSetMap.size()>dimensionAndMemberNumberMap.size()){
									return false;
								}
								for (Map.Entry<String,Set<String>> entry : dimensionAndMemberNumberSetMap.entrySet()){
									Set<String> memberNumberStringSet = entry.getValue();
									if(memberNumberStringSet.size()>1 ||
											!memberNumberStringSet.contains(dimensionAndMemberNumberMap.get(entry.getKey()))){
										return false;
									}
								}
							}

							//如果所有的dimensionAndMemberNumberMap都是子成员，就直接根据模型找规则了，不需要汇总了
							boolean allLeafBoolean = LambdaUtils.get(()->{
								for (Map.Entry<String,String> entry : dimensionAndMemberNumberMap.entrySet()){
									Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), entry.getKey(), viewMap, entry.getValue());
									// This assumes every dimension member resolves. A null member
									// here throws inside this lambda.
									if(!member.isLeaf()){
										return false;
									}
								}
								return true;
							});
							// A non-leaf cell is still treated as plain unless its metric member
							// aggregates. Only an aggregating metric sends it down the
							// value-listing path.
							if(!allLeafBoolean){
								// 若是聚合展示的成员，不处理后续规则
								Member metricMember = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber(), viewMap, dimensionAndMemberNumberMap.get(SysDimensionEnum.Metric.getNumber()));
								if(metricMember!=null &&
										metricMember.hasAgg()){
									return false;
								}
							}

							return true;
						});

						//如果是普通的明细点击，那即使没有规则也直接后续做规则就行了
						//否则要处理
						if(normalMemberBoolean){
							//选择的就是后续规则的整合
							LambdaUtils.run(()->{
								//找到对应的规则
								ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(dimensionAndMemberNumberMap, relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
								if(rightReportShowBizRuleBo==null){
									cellRelationGraphDataTrackingItemPojo.setWithoutNextNodeBoolean(true);
									relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
									return;
								}
								//最终会获得一个RelationGraphModelPojo，然后根据这个来进行处理
								RelationGraphModelPojo targetRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());

								LambdaUtils.run(()->{
									//从targetRelationGraphModelPojo中拿出节点直接合并即可
									RelationGraphNodePojo targetRelationGraphNodePojo = targetRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0);
									relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(targetRelationGraphNodePojo);
									RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
									relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
									relationGraphLinkPojo.setToString(targetRelationGraphNodePojo.getIdString());
									relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
									Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
									currentNodeIdStringSet.add(targetRelationGraphNodePojo.getIdString());
									relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
								});

								//数据追踪pojo进行合并
								RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(targetRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
								LambdaUtils.run(()->{
									List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
									if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)){
										return;
									}
									//全部合并进来
									relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(targetRelationGraphDataTrackingItemPojoList);
									RelationGraphDataTrackingItemPojo laterNodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList, item -> RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()));
									if(laterNodeRelationGraphDataTrackingItemPojo!=null){
										// The first NODE item of the rule graph becomes this
										// cell's follow-on node. The toggle step uses it on later
										// clicks.
										cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(laterNodeRelationGraphDataTrackingItemPojo.getCurrentNodeIdString());
									}

									RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(targetRelationGraphDataTrackingItemPojoList
											, item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && BooleanUtils.isTrue(item.getLeftBoolean()));
									if(leftCellRelationGraphDataTrackingItemPojo!=null){
										// The left-side cells of the follow-on rule are recorded
										// on the clicked cell. The set is created lazily and keeps
										// insertion order.
										Set<String> laterNodeLeftCellIdStringSet = cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
										if(laterNodeLeftCellIdStringSet==null){
											laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
											cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
										}
										laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
									}
								});

								//提示窗口合并
								LambdaUtils.run(()->{
									if(targetRelationGraphModelPojo.getRelationGraphShowBoxParent()==null){
										return;
									}
									List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = targetRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
									if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)){
										return;
									}
									// This assumes the current model already has a show-box parent
									// whenever the rule model has show boxes to merge.
									relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
								});

							});
							// Stops here so the value-listing path below runs only for cells that
							// are not plain.
							return;
						}

						//下面是没有规则的情况
						OlapPojo olapPojo = new OlapPojo();
						olapPojo.setModelIdLong(relationGraphDataTrackingPojo.getModelIdLong());
						olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
						olapPojo.setLeafMemberBoolean(true);
						List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo, getAnalysisContext(relationGraphPlugin.getView()));
						if(CollectionUtils.isEmpty(cellPojoList)){
							relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
							return;
						}
						
						//生成对应的后续节点
						RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
						LambdaUtils.run(()->{
							// The node id is generated on the server. The tracking item and the
							// link both refer to it.
							relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());
							RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
							relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
							relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(16);
							relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

							LambdaUtils.run(()->{
								RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
								LambdaUtils.run(()->{
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									stylePojo.setPaddingString("5px 5px 0 5px");
									stylePojo.setPositionString("relative");
								});
								relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(2);
								relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									String valueString = cellRelationGraphDataTrackingItemPojo.getNameString();
									if(StringUtils.isBlank(valueString)){
										valueString = ResManager.loadKDString("维度成员", "RelationGraphPlugin_55", "epm-eb-formplugin", new Object[]{});
									}
									relationGraphNodeDataCellPojo.setValueString(valueString);
								});
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
									stylePojo.setColorString("#b2b2b2");
									stylePojo.setPositionString("absolute");
									stylePojo.setRightString("0");
									relationGraphNodeDataCellPojo.setValueString(ResManager.loadResFormat("共%1个数据","RelationGraphPlugin_56" , "epm-eb-formplugin" , new Object[]{cellPojoList.size()}));
								});

								LambdaUtils.run(()->{
									String rowValueString = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList().stream().map(item -> item.getValueString()).collect(Collectors.joining());
									// The minimum row width is the measured text width plus 20px,
									// and never less than 150px. For example, a text width of 100
									// gives 150px, and 200 gives 220px.
									int lengthInt = RelationGraphUtils.getCssLength(rowValueString).intValue()+20;
									if(lengthInt<150){
										lengthInt = 150;
									}
									relationGraphNodeDataRowPojo.getStylePojo().setMinWidthString(lengthInt+"px");
								});
							});
							LambdaUtils.run(()->{
								RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
								relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);

								LambdaUtils.run(()->{
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									stylePojo.setPaddingString("5px");
								});

								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
								relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
								LambdaUtils.run(()->{
									RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
									relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
									StylePojo stylePojo = new StylePojo();
									relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
									stylePojo.setCursorString("pointer");
									stylePojo.setColorString("#5582F3");
									// Clicking this cell sends RULE_SELECT_DIMENSION_COMBINATION
									// back to this method. The mouseover and mouseout listeners
									// drive the background-color highlight.
									relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("选择维度聚合","RelationGraphPlugin_57" , "epm-eb-formplugin" , new Object[]{}));
									List<MethodPojo> methodPojoList = new ArrayList<>(16);
									relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);
									relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name()));
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("mouseover");
										methodPojoList.add(methodPojo);
									});
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("mouseout");
										methodPojoList.add(methodPojo);
									});
									LambdaUtils.run(()->{
										MethodPojo methodPojo = new MethodPojo();
										methodPojo.setListenMethodNameString("click");
										methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.RULE_SELECT_DIMENSION_COMBINATION.name());
										methodPojoList.add(methodPojo);
									});
								});
							});
						});

						// The follow-on id is set before the node is attached, so the highlight
						// step below finds the new node.
						cellRelationGraphDataTrackingItemPojo.setLaterNodeIdString(relationGraphNodePojo.getIdString());

						RelationGraphDataTrackingItemPojo newRelationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
						relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().add(newRelationGraphDataTrackingItemPojo);

						// The NODE item shares its member maps with the cell item and keeps the
						// queried cells. The dimension-selection page is built from these later.
						newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap());
						newRelationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(cellRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap());
						newRelationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
						newRelationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
						newRelationGraphDataTrackingItemPojo.setCellPojoList(cellPojoList);

						// With exactly one underlying cell, its rule is resolved right away and
						// shown inside the intermediate node, so no selection step is needed.
						if(cellPojoList.size()==1){
							LambdaUtils.run(()->{
								//找到对应的规则
								ReportShowBizRuleBo rightReportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(cellPojoList.get(0).getDimensionAndMemberStringMap(), relationGraphDataTrackingPojo.getModelIdLong(), getAnalysisContext(relationGraphPlugin.getView()));
								if(rightReportShowBizRuleBo==null){
									relationGraphPlugin.getView().showTipNotification(ResManager.loadKDString("未匹配到业务规则", "RelationGraphPlugin_59", "epm-eb-formplugin", new Object[]{}));
									return;
								}
								//最终会获得一个RelationGraphModelPojo，然后根据这个来进行处理
								RelationGraphModelPojo itemRelationGraphModelPojo = getCurrentRelationGraphModelPojo(rightReportShowBizRuleBo, relationGraphDataTrackingPojo.getModelIdLong());

								//展示图接着显示到该节点上
								Map<String, RelationGraphModelPojo> itemRelationGraphModelPojoMap = new LinkedHashMap<>(16);
								// The rule graph is stored under key "0", the index of the single
								// cell.
								itemRelationGraphModelPojoMap.put(ObjUtils.getString(0),itemRelationGraphModelPojo);
								newRelationGraphDataTrackingItemPojo.setItemRelationGraphModelPojoMap(itemRelationGraphModelPojoMap);

								//数据追踪pojo进行合并
								RelationGraphDataTrackingPojo targetRelationGraphDataTrackingPojo = JsonUtils.readValue(itemRelationGraphModelPojo.getCustomParamMap().get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

								List<RelationGraphDataTrackingItemPojo> targetRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList();
								if(CollectionUtils.isEmpty(targetRelationGraphDataTrackingItemPojoList)){
									return;
								}
								//只拿出单元格的来合并即可
								List<RelationGraphDataTrackingItemPojo> cellRelationGraphDataTrackingItemPojoList = targetRelationGraphDataTrackingItemPojoList.stream().filter(item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())).collect(Collectors.toList());
								relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList().addAll(cellRelationGraphDataTrackingItemPojoList);
								RelationGraphDataTrackingItemPojo leftCellRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(cellRelationGraphDataTrackingItemPojoList, item -> BooleanUtils.isTrue(item.getLeftBoolean()));
								if(leftCellRelationGraphDataTrackingItemPojo!=null){
									Set<String> laterNodeLeftCellIdStringSet = cellRelationGraphDataTrackingItemPojo.getLaterNodeLeftCellIdStringSet();
									if(laterNodeLeftCellIdStringSet==null){
										laterNodeLeftCellIdStringSet = new LinkedHashSet<>(16);
										cellRelationGraphDataTrackingItemPojo.setLaterNodeLeftCellIdStringSet(laterNodeLeftCellIdStringSet);
									}
									laterNodeLeftCellIdStringSet.add(leftCellRelationGraphDataTrackingItemPojo.getCurrentCellIdString());
								}

								//提示窗口合并
								LambdaUtils.run(()->{
									if(itemRelationGraphModelPojo.getRelationGraphShowBoxParent()==null){
										return;
									}
									List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList = itemRelationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList();
									if(CollectionUtils.isEmpty(relationGraphShowBoxPojoList)){
										return;
									}
									relationGraphModelPojo.getRelationGraphShowBoxParent().getRelationGraphShowBoxPojoList().addAll(relationGraphShowBoxPojoList);
								});

								//如果是这里找到的，则把规则节点的行追加到该节点后面，并在其第一行上方增加一条横线
								LambdaUtils.run(()->{
									List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodePojo.getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
									List<RelationGraphNodeDataRowPojo> targetRelationGraphNodeDataRowPojoList = itemRelationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().get(0).getRelationGraphNodeDataPojo().getRelationGraphNodeDataAreaPojo().getRelationGraphNodeDataRowPojoList();
									// The rule node's rows are appended to this node, and the
									// first appended row gets a top border as a separator. The
									// rule node itself is never added to the graph.
									relationGraphNodeDataRowPojoList.addAll(targetRelationGraphNodeDataRowPojoList);
									RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = targetRelationGraphNodeDataRowPojoList.get(0);
									StylePojo stylePojo = relationGraphNodeDataRowPojo.getStylePojo();
									if(stylePojo==null){
										stylePojo = new StylePojo();
										relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
									}
									stylePojo.setBorderTopString("#b2b2b2 solid 1px");
								});

							});
						}
						//把新添加的节点进行挂载，然后重新渲染一遍就行了
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphNodePojoList().add(relationGraphNodePojo);
						RelationGraphLinkPojo relationGraphLinkPojo = new RelationGraphLinkPojo();
						relationGraphLinkPojo.setFromString(relationGraphActionPojo.getIdString());
						relationGraphLinkPojo.setToString(relationGraphNodePojo.getIdString());
						relationGraphModelPojo.getFullRelationGraphDataPojo().getRelationGraphLinkPojoList().add(relationGraphLinkPojo);
						// The new node is linked from the clicked node and added to the shown set,
						// then the shown data is rebuilt from the full graph.
						Set<String> currentNodeIdStringSet = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList().stream().map(RelationGraphNodePojo::getIdString).collect(Collectors.toSet());
						currentNodeIdStringSet.add(relationGraphNodePojo.getIdString());
						relationGraphModelPojo.setRelationGraphDataPojo(RelationGraphUtils.getRelationGraphDataPojo(relationGraphModelPojo.getFullRelationGraphDataPojo(),currentNodeIdStringSet));
					});

					//给获取到的明细单元格调整颜色，并把其它的都调整颜色为正常
					//然后把后续的节点也全部调整颜色，这样就能够显示目前选择的规则情况了
					LambdaUtils.run(()->{
						if(cellRelationGraphDataTrackingItemPojo==null){
							return;
						}
						String laterNodeIdString = cellRelationGraphDataTrackingItemPojo.getLaterNodeIdString();

						RelationGraphNodePojo nextRelationGraphNodePojo = null;
						RelationGraphNodeDataCellPojo currentRelationGraphNodeDataCellPojo = null;
						List<RelationGraphNodePojo> relationGraphNodePojoList = relationGraphModelPojo.getRelationGraphDataPojo().getRelationGraphNodePojoList();
						// Every node and cell background is reset first. Then only the follow-on
						// node and the clicked cell are highlighted, so one selection is visible
						// at a time.
						for (RelationGraphNodePojo relationGraphNodePojo : relationGraphNodePojoList) {
							RelationGraphNodeDataPojo relationGraphNodeDataPojo = relationGraphNodePojo.getRelationGraphNodeDataPojo();
							if(relationGraphNodeDataPojo==null){
								continue;
							}
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = relationGraphNodeDataPojo.getRelationGraphNodeDataAreaPojo();
							if(relationGraphNodeDataAreaPojo==null){
								continue;
							}

							if(StringUtils.isNotBlank(laterNodeIdString) && laterNodeIdString.equals(relationGraphNodePojo.getIdString())){
								nextRelationGraphNodePojo = relationGraphNodePojo;
							}

							//节点背景颜色为自动
							if(relationGraphNodeDataAreaPojo.getStylePojo()!=null){
								relationGraphNodeDataAreaPojo.getStylePojo().setBackgroundColorString(null);
							}
							List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = relationGraphNodeDataAreaPojo.getRelationGraphNodeDataRowPojoList();
							for (RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo : relationGraphNodeDataRowPojoList) {
								List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = relationGraphNodeDataRowPojo.getRelationGraphNodeDataCellPojoList();
								for (RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo : relationGraphNodeDataCellPojoList) {
									// This matches the clicked cell by id across all nodes. If ids
									// repeat, the last match wins.
									if(relationGraphActionPojo.getCellIdString().equals(relationGraphNodeDataCellPojo.getIdString())){
										currentRelationGraphNodeDataCellPojo = relationGraphNodeDataCellPojo;
									}
									//单元格背景颜色为自动
									if(relationGraphNodeDataCellPojo.getStylePojo()!=null){
										relationGraphNodeDataCellPojo.getStylePojo().setBackgroundColorString(null);
									}
									// The lock flag is cleared on every cell, so only the cell
									// highlighted below keeps its background when the view
									// updates.
									relationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(null);
								}
							}
						}

						//后续节点背景高亮
						RelationGraphNodePojo finalNextRelationGraphNodePojo = nextRelationGraphNodePojo;
						LambdaUtils.run(()->{
							if(finalNextRelationGraphNodePojo==null){
								return;
							}
							RelationGraphNodeDataPojo relationGraphNodeDataPojo1 = finalNextRelationGraphNodePojo.getRelationGraphNodeDataPojo();
							if(relationGraphNodeDataPojo1==null){
								return;
							}
							RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo1 = relationGraphNodeDataPojo1.getRelationGraphNodeDataAreaPojo();
							if(relationGraphNodeDataAreaPojo1==null){
								return;
							}
							StylePojo stylePojo = relationGraphNodeDataAreaPojo1.getStylePojo();
							if(stylePojo==null){
								stylePojo = new StylePojo();
								relationGraphNodeDataAreaPojo1.setStylePojo(stylePojo);
							}
							stylePojo.setBackgroundColorString("#E1E7EE");
						});

						//当前单元格背景高亮，并标记在更新时背景不再变化
						RelationGraphNodeDataCellPojo finalCurrentRelationGraphNodeDataCellPojo = currentRelationGraphNodeDataCellPojo;
						LambdaUtils.run(()->{
							if(finalCurrentRelationGraphNodeDataCellPojo==null){
								return;
							}
							StylePojo stylePojo = finalCurrentRelationGraphNodeDataCellPojo.getStylePojo();
							if(stylePojo==null){
								stylePojo = new StylePojo();
								finalCurrentRelationGraphNodeDataCellPojo.setStylePojo(stylePojo);
							}
							stylePojo.setBackgroundColorString("#E1E7EE");
							finalCurrentRelationGraphNodeDataCellPojo.setNotUpdateBackgroundColorBoolean(true);
						});

					});

					// The tracking state changes made above are saved here. If an exception is
					// thrown earlier inside this lambda, the cache keeps the old state.
					customParamMap.put(RelationGraphDataTrackingPojo.class.getName(), JsonUtils.getJsonString(relationGraphDataTrackingPojo));
					CacheUtils.put(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",customParamMap);

					//检查并整理关系图
					RelationGraphUtils.checkAndReorganize(relationGraphModelPojo);

					//进行刷新
					List<String> evalStringList = new ArrayList<>(16);
					// The show-box list is emptied before the model is set, so boxes from the
					// previous model do not stay on screen.
					evalStringList.add("Vue.set(vm.$data, 'relationGraphShowBoxPojoList', [])");
					// The model is serialized without null fields and injected into the page
					// script, then the update method is called.
					evalStringList.add(StrUtils.format("Vue.set(vm.$data, 'relationGraphModelPojo', {});",JsonUtils.getWithoutNullJsonString(relationGraphModelPojo)));
					//执行更新
					evalStringList.add("vm.$options.methods.updateRelationGraphByVueData();");
					EventPojo eventPojo = new EventPojo();
					eventPojo.setPreventDefaultBoolean(true);
					EvalPojo evalPojo = new EvalPojo();
					evalPojo.setConsoleBoolean(true);
					evalPojo.setEvalStringList(evalStringList);
					eventPojo.setEvalPojo(evalPojo);
					RuleJsUtils.invokeCustom(relationGraphPlugin.getCustomControl(), customEventArgs.getEventName(),"eval",EventUtils.getEventEvalString(eventPojo),null);
				});

				break;
			//点击链接跳转到对应的报表
			case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:
				LambdaUtils.run(()->{
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					// The report process is sent as Base64-encoded JSON. It is decoded before it
					// is read into the object.
					String base64ReportProcessPojoJsonString = jsonNode.get(FrontUtils.getNameString(ReportProcessPojo.class)).asText();
					String reportProcessPojoJsonString = StrUtils.getBase64unEncodeString(base64ReportProcessPojoJsonString);
					ReportProcessPojo reportProcessPojo = JsonUtils.readValue(reportProcessPojoJsonString, ReportProcessPojo.class);
					ReportOpenUtil.openReoprt(relationGraphPlugin.getView(),reportProcessPojo);
				});
				break;
			//打开维度聚合选择页面，展示维度成员的组合
			case RULE_SELECT_DIMENSION_COMBINATION:
				// Opens a dialog that lists the values behind an intermediate node, with one
				// column per dimension that differs across those values.
				LambdaUtils.run(()->{
					JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
					RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphModelPojo.class)), RelationGraphModelPojo.class);
					RelationGraphActionPojo relationGraphActionPojo = relationGraphModelPojo.getRelationGraphActionPojo();
					Map<String,String> customParamMap = CacheUtils.get(relationGraphPlugin.getPageCache(), "CUSTOM_PARAM_MAP",new TypeReference<Map<String,String>>(){});
					RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);

					RelationGraphDataTrackingItemPojo nodeRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.NODE.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getCurrentNodeIdString()));

					// Only NODE items carry the queried cells. Any other action id is ignored.
					if(nodeRelationGraphDataTrackingItemPojo==null){
						return;
					}

					List<CellPojo> cellPojoList = nodeRelationGraphDataTrackingItemPojo.getCellPojoList();
					if(CollectionUtils.isEmpty(cellPojoList)){
						return;
					}

					IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(relationGraphDataTrackingPojo.getModelIdLong());

					// The "value" column always comes first. The dimension columns follow in the
					// order they are found.
					Map<String,String> headerMap = new LinkedHashMap<>(16);
					headerMap.put("value",ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin", new Object[]{}));
					//目前找到所有的父成员，确认哪些维度是需要展示的
					LambdaUtils.run(()->{
						Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
						if(MapUtils.isEmpty(dimensionAndMemberNumberMap) && MapUtils.isEmpty(dimensionAndMemberNumberSetMap)){
							return;
						}
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						// A dimension gets a column when its single member is not a leaf, because
						// its leaf values then differ from row to row.
						dimensionAndMemberNumberMap.forEach((dimensionNumberString,memberNumberString)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null){
								return;
							}
							Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), dimensionNumberString, viewMap, memberNumberString);
							if(member!=null && !member.isLeaf()){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
						// This is the same set-size check as the next block. The containsKey
						// checks keep it from adding a column twice.
						dimensionAndMemberNumberSetMap.forEach((dimensionNumberString,memberNumberStringSet)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null || headerMap.containsKey(dimension.getNumber())){
								return;
							}
							if(CollectionUtils.isEmpty(memberNumberStringSet)){
								return;
							}
							if(memberNumberStringSet.size()>1){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});
					//成员集合中有多个成员的维度也需要展示
					LambdaUtils.run(()->{
						Map<String, Set<String>> dimensionAndMemberNumberSetMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberSetMap();
						if(MapUtils.isEmpty(dimensionAndMemberNumberSetMap)){
							return;
						}
						dimensionAndMemberNumberSetMap.forEach((dimensionNumberString,memberNumberStringSet)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null || headerMap.containsKey(dimension.getNumber())){
								return;
							}
							if(CollectionUtils.isEmpty(memberNumberStringSet)){
								return;
							}
							if(memberNumberStringSet.size()>1){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});
					//如果都没找到，就把所有的都加进去
					LambdaUtils.run(()->{
						// If no dimension column was added, every dimension that resolves to a
						// member is shown instead, so the rows can still be told apart.
						if(headerMap.size()>1){
							return;
						}
						Map<String, String> dimensionAndMemberNumberMap = nodeRelationGraphDataTrackingItemPojo.getDimensionAndMemberNumberMap();
						if(MapUtils.isEmpty(dimensionAndMemberNumberMap)){
							return;
						}
						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberNumberMap);
						dimensionAndMemberNumberMap.forEach((dimensionNumberString,memberNumberString)->{
							Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
							if(dimension==null){
								return;
							}
							Member member = OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(), dimensionNumberString, viewMap, memberNumberString);
							if(member!=null){
								headerMap.put(dimensionNumberString,dimension.getName());
							}
						});
					});

					DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
					// The page title comes from the cell that produced this node. This assumes
					// such a cell item exists, because a null result throws here.
					RelationGraphDataTrackingItemPojo previousRelationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingPojo.getRelationGraphDataTrackingItemPojoList(), item ->
							RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && relationGraphActionPojo.getIdString().equals(item.getLaterNodeIdString()));
					List<String> stringList = new ArrayList<>(2);
					stringList.add(previousRelationGraphDataTrackingItemPojo.getNameString());
					stringList.add(ResManager.loadKDString("维度聚合选择", "RelationGraphPlugin_72", "epm-eb-formplugin", new Object[]{}));
					dynamicEntryEntityPojo.setPageTitleString(String.join("-",stringList));
					dynamicEntryEntityPojo.setHeaderMap(headerMap);
					List<Map<String, String>> rowMapList = new ArrayList<>(16);
					dynamicEntryEntityPojo.setRowMapList(rowMapList);
					for (CellPojo cellPojo : cellPojoList){
						Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();

						Map<String,String> rowMap = new LinkedHashMap<>(16);
						rowMap.put("value",cellPojo.getValueString());

						rowMapList.add(rowMap);

						Map<String,Long> viewMap = OlapUtils.getViewMap(relationGraphDataTrackingPojo.getModelIdLong(),dimensionAndMemberStringMap);
						dimensionAndMemberStringMap.forEach((keyString,valueString)->{
							// Only dimensions that have a column are filled in. Each member number
							// is shown by its member name.
							if(MapUtils.isEmpty(headerMap) || !headerMap.containsKey(keyString)){
								return;
							}
							rowMap.put(keyString, OlapUtils.getMember(relationGraphDataTrackingPojo.getModelIdLong(),keyString,viewMap,valueString).getName());
						});
					}
					Map<String,String> paramMap = new LinkedHashMap<>(16);
					// The action is passed to the dialog. The model is cached so the close
					// callback can apply the user's choice to it.
					paramMap.put(RelationGraphActionPojo.class.getName(), JsonUtils.getJsonString(relationGraphActionPojo));
					dynamicEntryEntityPojo.setParamMap(paramMap);

					CacheUtils.put(relationGraphPlugin.getPageCache(), RelationGraphModelPojo.class.getName(), relationGraphModelPojo);

					DynamicEntryEntityUtils.openDynamicEntryEntity(relationGraphPlugin.getView(),dynamicEntryEntityPojo,new CloseCallBack(relationGraphPlugin, "btnok"));
				});
				break;
			default:
				break;
		}
	}
}
