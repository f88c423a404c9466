/*
 * Collects, for each dimension number, the set of member numbers that a report template covers.
 * Only FixTemplateModel is walked; any other template yields an empty map. Areas whose
 * floatOnWhere is not 0 give their row and column members directly. Floating areas build row
 * dimensions from each float info, column dimensions from template, page and viewpoint members,
 * and column sections from the sheet's column header cells. All floating areas then go to the OLAP
 * service as one request with one query per area, and the returned float values are merged with
 * the column dimensions and the fixed members. Variable placeholders in member numbers are
 * resolved through ReportVarUtil at each step.
 */
package kd.epm.eb.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.floatData.FloatValue;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 *<B>总体说明</B>
 * <p>预算工具类</p>
 */
public class FixReportUtils {

    /**
     * Shared logger; getMemberByTemplateScope writes both the JSON of its result and its timing
     * stats here.
     */
    private static Log log = LogFactory.getLog(FixReportUtils.class);

    /**
     * <p>获取 页面、模板 维度的范围和过滤条件</p>
     *
     * @param reportId       报表
     * @param templateModel  模板模型
     * @param memberPropCache
     * @param pageMembers    页面维度范围
     * @param varValues      变量值
     * @return
     */
    public static Map<String, Set<String>> getMemberByTemplateScope(Long reportId, @NotNull ITemplateModel templateModel,
                                                                    MemberPropCache memberPropCache,
                                                                    @NotNull Map<String, Collection<String>> pageMembers,
                                                                    Map<String, Map<String, String>> varValues) {

        // The begin and end marks frame the float lookup, and the finally block logs them even
        // when getFloatData throws.
        LogStats stats = new LogStats("budget-examine_log:");
        stats.addInfo("begin-float-data.");
        Map<String, Set<String>> floatMembers = null;
        try {
            if (templateModel instanceof FixTemplateModel) {
                floatMembers = getFloatData(reportId, (FixTemplateModel) templateModel, memberPropCache,pageMembers, varValues);

                // The whole result is serialized at info level, so the log entry grows with the
                // number of members in scope.
                log.info(JSON.toJSONString(floatMembers));
            } else {
                // 普通模板或其他模板不取浮动数据
                floatMembers = Collections.emptyMap();
            }
        } finally {
            stats.addInfo("end-float-data.");
            log.info(stats.toString());
        }
        // Never null: the result is either getFloatData's LinkedHashMap or an immutable empty map,
        // which callers must not add to.
        return floatMembers;
    }

    /**
     * <p>根据不同条件 获得浮动数据</p>
     * <p>1.页面维度、分析轴、使用含版本(浮动)</p>
     * <p>2.浮动区域,获得上方列维度的成员</p>
     *
     * @param reportId       报表
     * @param templateModel  模板模型
     * @param pageMembers    页面维度范围
     * @param varValues      变量值
     * @return
     */
    private static Map<String, Set<String>> getFloatData(Long reportId, @NotNull FixTemplateModel templateModel,
                                                         MemberPropCache memberPropCache,
                                                         @NotNull Map<String, Collection<String>> pageMembers,
                                                         Map<String, Map<String, String>> varValues) {
        // 所有区域
        Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
        // 行浮动
        Map<String, List<Dimension[]>> areaFloatRowDims = Maps.newLinkedHashMap();
        // 列浮动
        Map<String, List<Dimension>> areaFloatColDims = Maps.newLinkedHashMap();
        // 浮动规则
        Map<String, List<Member[]>> areaFloatColSections = Maps.newLinkedHashMap();

        // Keys each area by the text before the colon of its range, e.g. "B3:F10" gives "B3". The
        // lookups below use getAreaRangeStart, so the two must give the same text. If two areas
        // share a start cell, the later one wins.
        templateModel.getAreaRanges().forEach(e -> areaIndexMap.put(e.getAreaRange().split(":")[0], e));

        //非浮动维度
        Map<String, Set<String>> noFixMemberMap = Maps.newLinkedHashMap();
        // Kept in a local so the cell-iteration lambda below can resolve variables with it.
        Long modelId=templateModel.getModelId();
        //普通模板或复杂模板得到非浮动维度
        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
            String areaIndex = multiAreaSetting.getAreaRangeStart();

            // Only floatOnWhere 0 takes the floating path; any other value treats the area's row
            // and column members as fixed.
            if (multiAreaSetting.getFloatOnWhere() == 0) {
                //浮动区域：列是否存在浮动,当前区域浮动
                List<Member[]> floatColMembers = getFloatColSection(templateModel.getModelId(),
                        areaIndexMap.get(areaIndex), varValues);
                // An area with no column dimensions or no column member cells is skipped entirely
                // and contributes neither float data nor its fixed row members.
                if (floatColMembers == null || floatColMembers.isEmpty()) {
                    continue;
                }
                List<Dimension[]> floatDimensions = new LinkedList<>();
                // Each float info yields one Dimension[] in the order of its partition's entries.
                // Index j into each returned FloatValue array depends on this order.
                multiAreaSetting.getFloatInfos().forEach(floatInfo -> {
                    RowColPartition rowColPartition = floatInfo.getPartition();
                    List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                    Dimension[] oneFloatRowDims = new Dimension[rowColPartition.getRowColDimensionEntries().size()];
                    for (int i = 0; i < rowColDimensionEntries.size(); i++) {
                        Dimension dimension = new Dimension();
                        dimension.setNumber(rowColDimensionEntries.get(i).getDimension().getNumber());
                        for (IDimensionMember dimensionMember : rowColDimensionEntries.get(i).getMembers()) {
                            //过滤条件为属性时，没有具体的成员编码
                            if (RangeF7PropertyCataEnum.Property.getIndex().equals(dimensionMember.getType())) {
                                // A property filter has no concrete member number, so it is
                                // expanded into the members referenced by that property, each with
                                // ONLY scope. If the cache returns none, this entry adds nothing.
                                Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(), dimensionMember.getLongNumber());
                                if (CollectionUtils.isNotEmpty(refMembers)) {
                                    for (String refMember : refMembers) {
                                        Member member = new Member(dimension);
                                        member.setNumber(refMember);
                                        member.setRange(RangeEnum.ONLY.getIndex());
                                        dimension.add(member);
                                    }
                                }
                            } else {
                                Member member = new Member(dimension);
                                member.setNumber(dimensionMember.getNumber());
                                // 填充成员变量
                                member.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(),
                                        dimension.getNumber(), varValues));
                                member.setRange(dimensionMember.getScope());
                                dimension.add(member);
                            }
                        }
                        oneFloatRowDims[i] = dimension;
                    }
                    floatDimensions.add(oneFloatRowDims);
                });
                //放入map
                areaFloatRowDims.put(areaIndex, floatDimensions);
                // Column dimensions are derived from these row dimensions so that a dimension
                // already on the rows is not queried again as a column.
                areaFloatColDims.put(areaIndex, getFloatColDims(areaIndex, floatDimensions, templateModel,
                        areaIndexMap.get(areaIndex), pageMembers,memberPropCache, varValues));
                //浮动区域的过滤条件
                areaFloatColSections.put(areaIndex, floatColMembers);

                // 浮动区域只计算行非浮动的维度
                multiAreaSetting.getAreaSheet().iteratorECells(cell -> {
                    // Only cells whose user object carries both a dimension number and a member
                    // number count as member cells.
                    if (cell.getUserObject() != null && cell.getUserObject().get("dimnumber") != null
                            && cell.getUserObject().get("number") != null) {
                        String dimNumber = String.valueOf(cell.getUserObject().get("dimnumber"));
                        String memberNumber = String.valueOf(cell.getUserObject().get("number"));
                        // Only row dimensions of the area are recorded here, so a floating area's
                        // fixed row members join the result next to its queried float values.
                        if (multiAreaSetting.getRowdims().contains(dimNumber)) {
                            Set<String> fixMembers = noFixMemberMap.computeIfAbsent(dimNumber, f -> Sets.newLinkedHashSet());
                            memberNumber = ReportVarUtil.getRealDimByVar(modelId, memberNumber, dimNumber, varValues);
                            fixMembers.add(memberNumber);
                        }
                    }
                });
            } else {
                //行列都非浮动
                Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
                if (allDimMembers != null) {
                    // 填充成员变量
                    for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                        Set<String> noFixMember = noFixMemberMap.computeIfAbsent(entry.getKey(), f -> Sets.newLinkedHashSet());
                        for (Member member : entry.getValue()) {
                            // Each member number is variable-resolved first; the LinkedHashSet
                            // drops duplicates across areas and keeps first-seen order.
                            noFixMember.add(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(),
                                    entry.getKey(), varValues));
                        }
                    }
                }
            }
        }
        //存在浮动
        Map<String, Set<String>> floatMember = Maps.newLinkedHashMap();
        // Null or empty here means no area reached the floating path, leaving only column
        // dimensions and fixed members below.
        Map<String, List<List<FloatValue>>> floatValues = getFloatData(reportId, templateModel, areaFloatRowDims, areaFloatColDims,
                areaFloatColSections, varValues);

        if (floatValues != null && !floatValues.isEmpty()) {
            for (Map.Entry<String, List<List<FloatValue>>> areaFloatValue : floatValues.entrySet()) {
                List<List<FloatValue>> floatData = areaFloatValue.getValue();
                // The float values are read against the row dimensions of the same area key; an
                // area without them is skipped.
                List<Dimension[]> floatDimensions = areaFloatRowDims.get(areaFloatValue.getKey());
                if (floatDimensions == null || floatDimensions.isEmpty()) {
                    continue;
                }
                // The i-th value list belongs to the i-th float info, and in each FloatValue
                // element j is the member for dimension j. Example: with dimensions [Account,
                // Entity], a value ["A01","E02"] adds A01 under Account and E02 under Entity.
                int in = floatDimensions.size();
                for (int i = 0; i < in; i++) {
                    Dimension[] _dimensions = floatDimensions.get(i);
                    List<FloatValue> _floatValue = floatData.get(i);
                    int jn = _dimensions.length;
                    for (int j = 0; j < jn; j++) {
                        Dimension dimension = _dimensions[j];
                        Set<String> _members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                        for (FloatValue value : _floatValue) {
                            _members.add(value.getFloatValue()[j]);
                        }
                    }
                }
            }
        }
        //遍历列浮动的维度及成员
        for (List<Dimension> dimensions : areaFloatColDims.values()) {
            // Column dimension members were already variable-resolved in getFloatColDims, so they
            // are added as they are.
            for (Dimension dimension : dimensions) {
                Set<String> _members = floatMember.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
                for (Member member : dimension.getMembers()) {
                    _members.add(member.getNumber());
                }
            }
        }
        //合併两个结果集
        if (!noFixMemberMap.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : noFixMemberMap.entrySet()) {
                Set<String> _members = floatMember.get(entry.getKey());
                if (_members != null) {
                    _members.addAll(entry.getValue());
                } else {
                    floatMember.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return floatMember;
    }

    /**
     * 获取 浮动维度值 集合
     *
     * @param reportId             报表id
     * @param templateModel        模板
     * @param areaFloatRowDims     行浮动维度
     * @param areaFloatColDims     列浮动维度
     * @param areaFloatColSection  列浮动过滤
     * @param varValues            变量值
     * @return Map<String, List<List<FloatValue>>> ，key1 浮动区域索引, key2 不同模式下集合嵌套不同层，数据浮动值
     */
    private static Map<String, List<List<FloatValue>>> getFloatData(Long reportId,
                                                                    @NotNull ITemplateModel templateModel,
                                                                    Map<String, List<Dimension[]>> areaFloatRowDims,
                                                                    Map<String, List<Dimension>> areaFloatColDims,
                                                                    Map<String, List<Member[]>> areaFloatColSection,
                                                                    Map<String, Map<String, String>> varValues) {
        // Returns null when no area is floating; the caller checks for this before reading.
        if (areaFloatRowDims.isEmpty()) {
            return null;
        }
        // 构造请求信息
        Long modelId = templateModel.getModelId();
        Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        // The model cache is fetched or created for this model and passed into the request
        // builder.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        IKDOlapRequest request = KDOlapRequestUtils.of(modelCacheHelper, modelId, busModelId, datasetId, reportId, null,
                templateModel.getDimemsionViews());

        IKDQuery oneQuery = null;
        // Empties the request's query list, so only the per-area queries added below are sent.
        request.getOlapQuery().clearQuery();

        //一个区域一个CubeQuery（必须限制只取行浮动sheet使用的成员）
        for (Map.Entry<String, List<Dimension[]>> entry : areaFloatRowDims.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            //用行浮动信息和列浮动信息获取CubeQuery
            oneQuery = KDOlapRequestUtils.of(entry.getKey(), entry.getValue(), areaFloatColDims.get(entry.getKey()));
            // The column section restricts this area's query to the column member combinations
            // found in its header cells.
            oneQuery.setFloatColSection(areaFloatColSection == null ? null : areaFloatColSection.get(entry.getKey()));
            request.getOlapQuery().addQuery(oneQuery);
        }
        IOlapServiceCaller caller = new OlapServiceCaller();
        // Every area's query goes in one service call. The caller reads the result as area key to
        // one value list per float info.
        return caller.floatData(request);
    }

    /**
     * 获得列浮动的维度
     *
     * @param areaIndex
     * @param floatRowDims
     * @param templateModel
     * @param multiAreaSetting
     * @param pageMembers
     * @param varValues
     * @return
     */
    private static List<Dimension> getFloatColDims(String areaIndex, List<Dimension[]> floatRowDims,
                                                   FixTemplateModel templateModel, IMultiAreaSetting multiAreaSetting,
                                                   @NotNull Map<String, Collection<String>> pageMembers, MemberPropCache memberPropCache,
                                                   Map<String, Map<String, String>> varValues) {

        // Stays empty when there are no row float dimensions.
        List<Dimension> result = new LinkedList<>();
        /**
         模板范围+页面范围
         */
        Map<String, Collection<Member>> allDimMembers = templateModel.retrieveRowColMembersWithScope(areaIndex);
        // Each page member number is variable-resolved and appended to its dimension's collection,
        // which is created when the template has none for it.
        if (pageMembers != null) {
            Collection<Member> members = null;
            for (Map.Entry<String, Collection<String>> entry : pageMembers.entrySet()) {
                members = allDimMembers.computeIfAbsent(entry.getKey(), f -> new ArrayList<>());
                for (String memberNum : entry.getValue()) {
                    String _memberNum = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberNum, entry.getKey(), varValues);
                    members.add(new Member(null,_memberNum,_memberNum));
                }
            }
        }

        /**
         * 视点维度 ->
         * 前面分析轴的查询条件赋值给视点维度
         */
        List<IViewPointDimensionEntry> viewDims = templateModel.getViewpointmembentry();
        if (viewDims != null && !viewDims.isEmpty()) {
            Collection<Member> members = null;
            for (IViewPointDimensionEntry entry : viewDims) {
                members = allDimMembers.computeIfAbsent(entry.getDimension().getNumber(), f -> new ArrayList<>());
                IDimensionMember _member = entry.getMember();
                Member member = new Member(_member.getId());
                member.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), _member.getNumber(),
                        entry.getDimension().getNumber(), varValues));
                member.setName(_member.getName());
                members.add(member);
            }
        }

        /**
         * 一个区域中相同维度，只添加一次
         */
        if(floatRowDims!=null && floatRowDims.size()>0) {
            Set<String> dimNums = Arrays.stream(floatRowDims.get(0)).map(d -> d.getNumber()).collect(Collectors.toSet());
            for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
                String dimNumber = entry.getKey();
                if (dimNums.contains(dimNumber)) {
                    continue;
                }
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNumber);
                entry.getValue().forEach(m -> {
                    // Property filters expand through the property cache just as on the rows.
                    // Plain members are variable-resolved and forced to ONLY scope, whatever scope
                    // the template gave them.
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(m.getType())) {
                        Set<String> refMembers = memberPropCache.getRefMembersByLongNumber(dimension.getNumber(), m.getLongNumber());
                        if (CollectionUtils.isNotEmpty(refMembers)) {
                            for (String refMember : refMembers) {
                                Member member = new Member(dimension);
                                member.setNumber(refMember);
                                member.setRange(RangeEnum.ONLY.getIndex());
                                dimension.add(member);
                            }
                        }
                    } else {
                        Member member = new Member(dimension);
                        member.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), m.getNumber(),
                                dimension.getNumber(), varValues));
                        member.setRange(RangeEnum.ONLY.getIndex());
                        dimension.add(member);
                    }

                });
                // Each dimension not on the rows is added even when no members resolved for it.
                result.add(dimension);
            }
        }

        return result;
    }

    /**
     * 浮动的列区域 维度过滤
     *
     * @param modelId
     * @param multiAreaSetting
     * @return
     */
    public static List<Member[]> getFloatColSection(Long modelId, IMultiAreaSetting multiAreaSetting,
                                                    Map<String, Map<String, String>> varValues) {
        // Returns null for a missing area, which the caller treats like an empty list.
        if (multiAreaSetting == null) {
            return null;
        }
        List<Member[]> result = new LinkedList<>();
        List<String> colDims = multiAreaSetting.getColdims();
        // Without column dimensions there is nothing to restrict, so an empty list is returned.
        if (colDims == null || colDims.isEmpty()) {
            return result;
        }
        ISheet sheet = multiAreaSetting.getAreaSheet();
        List<List<ECell>> allColMemCells = new LinkedList<>();
        // The scan goes column by column, top to bottom, so each column's header cells are listed
        // in row order.
        int colCount = sheet.getRealMaxCols();

        for (int c = 0; c < colCount; c++) {
            List<ECell> colMemCells = new LinkedList<>();
            int rowCount = sheet.getRealMaxRows();
            for (int r = 0; r < rowCount; r++) {
                ECell eCell = sheet.getECellNotAdd(r, c);
                // Null cells are skipped, and a cell counts only when its dimension number is one
                // of the area's column dimensions.
                if (eCell != null && colDims.contains(eCell.getUserObject("dimnumber"))) {
                    colMemCells.add(eCell);
                }
            }
            // A column with no such cells is dropped, so the result has one entry per column
            // carrying header members, not one per sheet column.
            if (colMemCells.size() > 0) {
                allColMemCells.add(colMemCells);
            }
        }

        if (allColMemCells.size() > 0) {
            // One Dimension object per column dimension is shared by every member of that
            // dimension across all columns.
            Map<String, Dimension> dimensionMap = Maps.newLinkedHashMap();
            for (String dimNum : colDims) {
                Dimension dimension = new Dimension();
                dimension.setNumber(dimNum);
                dimensionMap.put(dimNum, dimension);
            }
            for (List<ECell> colMemCells : allColMemCells) {
                // Each array holds one column's member cells in top-to-bottom order. Example:
                // Period Q1 above Version V1 gives [Q1, V1], both variable-resolved.
                Member[] mems = new Member[colMemCells.size()];
                result.add(mems);
                for (int i = 0; i < colMemCells.size(); i++) {
                    String dimNumber = String.valueOf(colMemCells.get(i).getUserObject("dimnumber"));
                    String memNumber = String.valueOf(colMemCells.get(i).getUserObject("number"));
                    Member member = new Member(dimensionMap.get(dimNumber));
                    member.setNumber(ReportVarUtil
                            .getRealDimByVar(modelId, memNumber, dimNumber, varValues));
                    mems[i] = member;
                }
            }
        }
        return result;
    }
}
