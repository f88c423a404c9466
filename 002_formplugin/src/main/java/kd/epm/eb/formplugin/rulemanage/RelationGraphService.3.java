package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MethodPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataAreaPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataRowPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphTypeEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 关系图
 */
public class RelationGraphService {


    /**
     * 构建 业务规则节点
     *
     * @param relationGraphDataTrackingItemPojoList 级联查找
     */
    public static RelationGraphNodePojo getRelationGraphNodePojo(ReportShowBizRuleBo reportShowBizRuleBo, List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList, Long modelIdLong) {
        // The model cache is used only to look up each dimension's seq when ordering the dimension
        // and member map of a cell.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        //公式集合
        List<FormulaPojo> formulaPojoList = RuleManageQueryOp.getFormulaPojoList(reportShowBizRuleBo.getId());

        //组成公式的元素map<memberKey,成员> 单元格生成时用
        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = RelationGraphService.getReportShowBizRuleMemberBoMap(reportShowBizRuleBo);

        //左成员keyString
        String leftMemberKeyString = reportShowBizRuleBo.getLeftMember().getMemberKey();

        RelationGraphNodePojo relationGraphNodePojo = new RelationGraphNodePojo();
        //节点id
        LambdaUtils.run(() -> {
            // The node id is generated once, before any cell is built, because every CELL tracking
            // item below copies it as its current node id.
            relationGraphNodePojo.setIdString(StrUtils.getUuidIdWithDataString());

            //添加级联查找items层使用
            RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
            // The tracking list is owned by the caller and filled as a side effect. The NODE item
            // is added first, and then one CELL item is added per member cell in formula order.
            // Later items refer back to this node id, so the id must be set before any cell items
            // are created.
            relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
            relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.NODE.name());
            relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
        });

        //节点配置对象
        RelationGraphNodeDataPojo relationGraphNodeDataPojo = new RelationGraphNodeDataPojo();
        relationGraphNodePojo.setRelationGraphNodeDataPojo(relationGraphNodeDataPojo);
        //节点数据区域
        RelationGraphNodeDataAreaPojo relationGraphNodeDataAreaPojo = new RelationGraphNodeDataAreaPojo();
        relationGraphNodeDataPojo.setRelationGraphNodeDataAreaPojo(relationGraphNodeDataAreaPojo);
        //节点行集合
        List<RelationGraphNodeDataRowPojo> relationGraphNodeDataRowPojoList = new ArrayList<>(16);
        relationGraphNodeDataAreaPojo.setRelationGraphNodeDataRowPojoList(relationGraphNodeDataRowPojoList);

        //第0行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
            //样式 设置框线
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                stylePojo.setBorderBottomString("#b2b2b2 dashed 1px");
                stylePojo.setPaddingString("5px");
            });

            // Adding the row before its cells are filled is fine, because the row holds the cell
            // list by reference.
            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            //获取行集合下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);

            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);
            //生成单元格pojo
            for (FormulaPojo formulaPojo : formulaPojoList) {
                //单元格数据
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);

                //keystring
                ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = reportShowBizRuleMemberBoMap.get(formulaPojo.getKeyString());

                //若不为成员  如 + - 号等
                if (reportShowBizRuleMemberBo == null) {
                    StylePojo stylePojo = new StylePojo();
                    relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                    stylePojo.setColorString("black");
                    relationGraphNodeDataCellPojo.setValueString(formulaPojo.getValueString() + "</br>" + formulaPojo.getValueString());
                    continue;
                }
                //单元格id
                LambdaUtils.run(() -> {
                    // Each member cell gets a fresh id, and the matching CELL tracking item is
                    // keyed by this id together with the node id. A click on the cell can then be
                    // traced back to its dimension members.
                    relationGraphNodeDataCellPojo.setIdString(StrUtils.getUuidIdWithDataString());
                    //添加级联查找items层使用
                    RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = new RelationGraphDataTrackingItemPojo();
                    relationGraphDataTrackingItemPojoList.add(relationGraphDataTrackingItemPojo);
                    relationGraphDataTrackingItemPojo.setTypeString(RelationGraphDataTrackingTypeEnum.CELL.name());
                    relationGraphDataTrackingItemPojo.setCurrentNodeIdString(relationGraphNodePojo.getIdString());
                    relationGraphDataTrackingItemPojo.setCurrentCellIdString(relationGraphNodeDataCellPojo.getIdString());

                    //设置 维度 成员
                    Map<String, String> sortedDimensionAndMemberNumberMap = LambdaUtils.get(() -> {
                        //先按 维度成员排序
                        Map<String, String> dimensionAndMemberNumberMap = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
                        // A null or empty map is passed through unchanged, so the tracking item
                        // may receive null here.
                        if (MapUtils.isEmpty(dimensionAndMemberNumberMap)) {
                            return dimensionAndMemberNumberMap;
                        }
                        //过滤科目维度
                        List<Dimension> dimensionList = new ArrayList<>(16);
                        for (String dimensionNumberString : dimensionAndMemberNumberMap.keySet()) {
                            //为科目维度  跳过
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                continue;
                            }
                            //根据number 查询维度信息
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            if (dimension == null) {
                                // If any non-account dimension number is unknown to the model
                                // cache, the original map is returned as is, unsorted and with the
                                // account entry wherever it already was, so callers cannot rely on
                                // the sorted order in that case.
                                return dimensionAndMemberNumberMap;
                            }
                            dimensionList.add(dimension);
                        }
                        List<Dimension> sortedDimensionList = dimensionList.stream()
                                .sorted(Comparator.comparing(BaseCache::getSeq))
                                .collect(Collectors.toList());


                        // A LinkedHashMap keeps insertion order, which is the only thing that
                        // carries the sort to the tracking item. Account goes first when present,
                        // then the other dimensions by ascending seq. For example, with seq values
                        // Entity 3 and Period 1, the order is Account, Period, Entity.
                        Map<String, String> newDimensionAndMemberNumberMap = new LinkedHashMap<>(16);

                        if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Account.getNumber())) {
                            newDimensionAndMemberNumberMap.put(SysDimensionEnum.Account.getNumber(), dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
                        }
                        for (Dimension dimension : sortedDimensionList) {
                            newDimensionAndMemberNumberMap.put(dimension.getNumber(), dimensionAndMemberNumberMap.get(dimension.getNumber()));
                        }
                        //返回排序好的map
                        return newDimensionAndMemberNumberMap;
                    });
                    relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberMap(sortedDimensionAndMemberNumberMap);

                    relationGraphDataTrackingItemPojo.setNameString(reportShowBizRuleMemberBo.getName());

                    //若是左成员 设置为true
                    if (formulaPojo.getKeyString().equals(leftMemberKeyString)) {
                        relationGraphDataTrackingItemPojo.setLeftBoolean(true);
                    }
                    //维度与成员集合
                    relationGraphDataTrackingItemPojo.setDimensionAndMemberNumberSetMap(reportShowBizRuleMemberBo.getDimToMemMap());
                });
                //单元格 设置颜色 和 cursor
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                stylePojo.setColorString("#5582F3");
                stylePojo.setCursorString("pointer");
                stylePojo.setTextAlignString("center");

                //成员名称  左右成员配置名称
                String nameString = reportShowBizRuleMemberBo.getName();
                //keystring ->名称
                formulaPojo.setValueString(nameString);
                //单元格数值
                String valueString = LambdaUtils.get(() -> {
                    //已填报的值 originValueObject
                    if (reportShowBizRuleMemberBo.getOriginValueObject() != null) {
                        return KdUtils.getNumberString(reportShowBizRuleMemberBo.getOriginValueObject(), true);
                    } else if (reportShowBizRuleMemberBo.getValue() != null) {
                        return KdUtils.getNumberString(reportShowBizRuleMemberBo.getValue(), true);
                    }
                    return "0";
                });
                // The cell text is two lines, with the name above the number, separated by an HTML
                // line break. This assumes the front end renders the value as HTML.
                relationGraphNodeDataCellPojo.setValueString(nameString + "</br>" + valueString);

                //单元格类型
                relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_MEMBER.name()));

                //监听事件集合
                List<MethodPojo> methodPojoList = new ArrayList<>(3);
                relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

                //监听 鼠标进入
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseover");
                    methodPojoList.add(methodPojo);
                });
                //监听 鼠标离开
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseout");
                    methodPojoList.add(methodPojo);
                });
                //监听单击
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("click");
                    // A click on a member cell raises CLICK_CELL, which is tied to the CELL
                    // tracking item through the cell id set above.
                    methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.CLICK_CELL.name());
                    methodPojoList.add(methodPojo);
                });

            }
        });


        //第1行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();

            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                stylePojo.setPaddingString("5px 5px 0 5px");
            });

            //获取此行下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则编码:", "RelationGraphPlugin_43", "epm-eb-formplugin"));
            });

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getNumber());
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataCellPojo.setStylePojo(stylePojo);
                stylePojo.setCursorString("pointer");
                stylePojo.setColorString("#5582F3");
                relationGraphNodeDataCellPojo.setTypeStringList(Lists.newArrayList(RelationGraphTypeEnum.BACKGROUND_COLOR.name(), RelationGraphTypeEnum.RULE_NUMBER.name()));
                //监听事件集合
                List<MethodPojo> methodPojoList = new ArrayList<>(3);
                relationGraphNodeDataCellPojo.setMethodPojoList(methodPojoList);

                //业务规则id
                relationGraphNodeDataCellPojo.setIdString(ObjUtils.getString(reportShowBizRuleBo.getId()));

                //监听 鼠标进入
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseover");
                    methodPojoList.add(methodPojo);
                });
                //监听 鼠标离开
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("mouseout");
                    methodPojoList.add(methodPojo);
                });
                //监听单击
                LambdaUtils.run(() -> {
                    MethodPojo methodPojo = new MethodPojo();
                    methodPojo.setListenMethodNameString("click");
                    // A click on the rule code raises NODE_JUMP_TO_BIZ_RULE instead of CLICK_CELL.
                    methodPojo.setEventNameString(RelationGraphInteractionTypeEnum.NODE_JUMP_TO_BIZ_RULE.name());
                    methodPojoList.add(methodPojo);
                });
            });
        });

        //第2行
        LambdaUtils.run(() -> {
            //节点数据行
            RelationGraphNodeDataRowPojo relationGraphNodeDataRowPojo = new RelationGraphNodeDataRowPojo();
            LambdaUtils.run(() -> {
                StylePojo stylePojo = new StylePojo();
                relationGraphNodeDataRowPojo.setStylePojo(stylePojo);
                stylePojo.setPaddingString("5px");
            });

            relationGraphNodeDataRowPojoList.add(relationGraphNodeDataRowPojo);
            //获取此行下的 节点数据单元格集合
            List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList = new ArrayList<>(16);
            relationGraphNodeDataRowPojo.setRelationGraphNodeDataCellPojoList(relationGraphNodeDataCellPojoList);

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                relationGraphNodeDataCellPojo.setValueString(ResManager.loadKDString("规则名称:", "RelationGraphPlugin_47", "epm-eb-formplugin"));
            });

            //单元格Pojo
            LambdaUtils.run(() -> {
                RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = new RelationGraphNodeDataCellPojo();
                relationGraphNodeDataCellPojoList.add(relationGraphNodeDataCellPojo);
                relationGraphNodeDataCellPojo.setValueString(reportShowBizRuleBo.getName());
            });
        });

        return relationGraphNodePojo;
    }

    /**
     * 将左右成员按memberKey组成map
     */
    public static Map<String, ReportShowBizRuleMemberBo> getReportShowBizRuleMemberBoMap(ReportShowBizRuleBo reportShowBizRuleBo) {
        ReportShowBizRuleMemberBo leftReportShowBizRuleMemberBo = reportShowBizRuleBo.getLeftMember();

        List<ReportShowBizRuleMemberBo> rightReportShowBizRuleMemberBoList = reportShowBizRuleBo.getRightMembers();

        Map<String, ReportShowBizRuleMemberBo> reportShowBizRuleMemberBoMap = new LinkedHashMap<>(16);

        // memberkey存键
        reportShowBizRuleMemberBoMap.put(leftReportShowBizRuleMemberBo.getMemberKey(), leftReportShowBizRuleMemberBo);

        // An empty right-member list gives a map that holds only the left member.
        for (ReportShowBizRuleMemberBo reportShowBizRuleMemberBo : rightReportShowBizRuleMemberBoList) {
            reportShowBizRuleMemberBoMap.put(reportShowBizRuleMemberBo.getMemberKey(), reportShowBizRuleMemberBo);
        }

        return reportShowBizRuleMemberBoMap;
    }


}
