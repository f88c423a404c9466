package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.Reset;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 *
 * <h2>预算执行分析</h2>
 * <h3>预算执行分析界面入口</h3>
*/
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin {

    /**
     * An empty range map means nothing was passed in by the caller. In that case the ranges are
     * rebuilt, from the current panel when filterInfo is null or from filterInfo otherwise, and
     * the scheme id is added before the result is serialized into schemefilter_tag.
     */
    private void setSchemeFilterJson(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
        // 1. set schemeFilter panel member data
        if (dimRanges.size() == 0) {
            Map<String, List<Long>> queryDimRange;
            if (filterInfo == null) {
                queryDimRange = this.getQueryDimRange();
                // Total information is added only when reading from the live panel, not when the
                // ranges come from filterInfo.
                this.addTotalInfos(queryDimRange);
            } else {
                queryDimRange = this.getQueryDimRangeByFilterInfo(filterInfo);
            }
            this.addSchemeId(queryDimRange);
            this.setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(queryDimRange));
        } else {
            this.setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
        }
    }

    private Map<String, List<Long>> getQueryDimRangeByFilterInfo(FilterInfo filterInfo) {
        Map<String, List<Long>> queryDimRange = new HashMap<>(16);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        for (Map.Entry<String, String> entry : queryParam.entrySet()) {
            String controlKey = entry.getKey();
            FilterItemInfo filterItem = filterInfo.getFilterItem(controlKey);
            if (filterItem == null) {
                continue;
            }
            Object filterItemValue = filterItem.getValue();
            // A multi-select value arrives as a List and a single-select value as a Long. Any
            // other type is left out of the map.
            if (filterItemValue instanceof List) {
                queryDimRange.put(entry.getValue(), (List<Long>) filterItemValue);
            } else if (filterItemValue instanceof Long) {
                queryDimRange.put(entry.getValue(), Collections.singletonList(filterItem.getLong()));
            }
        }
        return queryDimRange;
    }

    private void addSchemeId(Map<String, List<Long>> queryDimRange) {
        DynamicObject curScheme = getCurScheme(null);
        // The scheme id is stored under "pkId" so it travels with the dimension ranges.
        // setSavedMembers skips this key when restoring.
        queryDimRange.put("pkId", Collections.singletonList(curScheme.getLong("id")));
    }

    private Map<String, List<Long>> getEnjoyDimRange() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String data = (String)formShowParameter.getCustomParam("data");
        // When there is no "data" parameter, an empty map is returned, which makes
        // setSchemeFilterJson rebuild the ranges itself.
        if (StringUtils.isEmpty(data)) {
            return new HashMap<>(16);
        }
        Map<String, List<Long>> dimRanges = (Map<String, List<Long>>) SerializationUtils.fromJsonString(data, Map.class);
        return dimRanges;
    }

    /**
     * method for setting panel's members after loading filterSchemeView
     * @param dimRanges for setting
     * @param filterInfo tag flag for populating into filterSchemeView
     */
    private void setSavedMembers(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
        Dimension dimension = ((Dimension) this.getSchemeDimension().getColDimensions().get(0));
        for (Map.Entry<String, List<Long>> dimRange : dimRanges.entrySet()) {
            String key = dimRange.getKey();
            List<Long> memberIds = dimRange.getValue();
            if ("pkId".equals(key)) {
                continue;
            }
            // These keys hold scalar settings rather than dimension members. amountrange is stored
            // as 1 for checked, so any other value restores as unchecked.
            if ("range_after".equals(key) || "range_pre".equals(key) || "amountrange".equals(key)) {
                // deal with special fieldEdit control: rangemin or rangemax
                if (memberIds.size() == 0) {
                    continue;
                }
                if ("amountrange".equals(key)) {
                    setValue(filterInfo, "amountrange", Convert.toInt(memberIds.get(0)) == 1);
                } else {
                    setValue(filterInfo, key, memberIds.get(0));
                }
                continue;
            }
            if (memberIds.size() == 0) {
                continue;
            }

            String fieldKey = "panel_" + key.toLowerCase();

            IDataEntityProperty property = getModel().getProperty(fieldKey);
            // A multi-select field receives every id, while a single-select field receives only
            // the first one.
            if (property instanceof MulBasedataProp) {
                setValue(filterInfo, fieldKey, memberIds.toArray());
                // members of the column dimension
                if (key.equals(dimension.getNumber())) {
                    getPageCache().put("colMembers_change",
                            SerializationUtils.serializeToBase64(getColMembers(memberIds, key)));
                }
            } else {
                setValue(filterInfo, fieldKey, memberIds.get(0));
            }

        }
        getView().setVisible(showTotal(), "totalpanel");
    }

    /**
     * A non-null filterInfo collects the value as a filter item. Otherwise the value is written
     * straight to the form model.
     */
    private void setValue(FilterInfo filterInfo, String property, Object value) {
        if (filterInfo != null) {
            filterInfo.addFilterItem(property, value);
        } else {
            getModel().setValue(property, value);
        }
    }

    private List<Member> getColMembers(List<Long> memberIds, String number) {
        List<Member> tmp = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        memberIds.forEach(e -> tmp.add(Member.loadFormCache(modelCacheHelper.getMember(number, e))));
        // 数据权限 处理 列维度
        Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(number, this.getModelId(), this.getBizModelId(), DataPermTypeEnum.READ, true);
        // A null permission set means no restriction applies, so all requested members are
        // returned.
        if (permMemberIds == null) {
            return tmp;
        }
        List<Member> members = new ArrayList<>(16);
        for (Member member : tmp) {
            Long id = member.getId();
            if (permMemberIds.contains(id)) {
                members.add(member);
            }
        }
        return members;
    }

    private Long getBizModelId() {
        return ExecuteAnalyseUtil.getInstance().getBizModelId(this.getDataSetId());
    }

    private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap, Long dataSetId, int amount, boolean isCol) {
        DynamicKeyMapping dynamicKeyMapping = this.getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        for (Dimension dimension : dimensions) {
            List<Member> members = dimension.getMembers();
            String number = dimension.getNumber();
            List<Member> mergeMembers = mergeMembers(members, specialMemberMap, number, dataSetId);
            String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(number, queryParam);
            //用于colMembers的修改
            Member minPeriodMember = null;
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
                // 预置年度
                List<String> preSetYears = getPreSetYears();
                List<Member> filteredMembers = filterMembersByYear(mergeMembers, preSetYears);
                if (filteredMembers.size() == 0) {
                    // If no member falls within the preset years, the earliest period is taken
                    // from all merged members instead. It stays null only when the dimension has
                    // no members.
                    minPeriodMember = getMinPeriodMember(mergeMembers);
                } else {
                    minPeriodMember = getMinPeriodMember(filteredMembers);
                }
                getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
            }
            if (amount == 1) {
                if (mergeMembers.size() == 0) {
                    continue;
                }
                Long memberId = mergeMembers.get(0).getId();
                // For the budget period dimension, the earliest period overrides the first merged
                // member as the default.
                if (minPeriodMember != null) {
                    memberId = minPeriodMember.getId();
                }
                // When there are several data types, "Actual" is skipped and the first other
                // member is chosen. With exactly one member, that member is kept even if it is
                // "Actual".
                if (SysDimensionEnum.DataType.getNumber().equals(number) && mergeMembers.size() != 1) {
                    // first data type that is not "Actual"
                    for (Member mergeMember : mergeMembers) {
                        String memberNumber = mergeMember.getNumber();
                        if (!"Actual".equals(memberNumber)) {
                            memberId = mergeMember.getId();
                            break;
                        }
                    }
                }
                setValue(filterInfo, controlKey, memberId);
                continue;
            }

            int size = mergeMembers.size();
            List<Member> members_col = new ArrayList<>(16);
            List<Long> memberIds = new ArrayList<>(16);
            // Without a period override, at most `amount` members are taken in list order. For the
            // budget period dimension, only the single earliest period is used, whatever the
            // amount.
            if (minPeriodMember == null) {
                for (int i = 0; i < size && i < amount; i++) {
                    Member member = mergeMembers.get(i);
                    memberIds.add(member.getId());
                    members_col.add(member);
                }
            } else {
                memberIds.add(minPeriodMember.getId());
                members_col.add(minPeriodMember);
            }
            // A filterInfo receives the id list itself, while the model setter is given an array
            // for its multi-select field.
            if (filterInfo != null) {
                setValue(filterInfo, controlKey, memberIds);
            } else {
                setValue(null, controlKey, memberIds.toArray());
            }
            // The chosen column-dimension members are stored in the page cache for later column
            // building.
            if (isCol) {
                getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
            }
        }
    }

    private List<String> getPreSetYears() {
        List<String> preSetYears = new ArrayList<>(16);
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear", new QFilter[]{
                new QFilter("id", "=", this.getModelId())
        });
        String startYearSeq = model.getString("startfy");
        int firstYear = 1997;
        // startfy is a 1-based sequence counted from 1997, so a value of 1 gives FY1997 and 28
        // gives FY2024. The presetyear loop then yields that many consecutive "FY" numbers.
        int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
        int presetYear = model.getInt("presetyear");
        for (int i = 0; i< presetYear; i++) {
            preSetYears.add("FY" + (startYear + i) );
        }
        return preSetYears;
    }

    private List<Member> filterMembersByYear(List<Member> mergeMembers, List<String> preSetYears) {
        List<Member> filterMembers = new ArrayList<>(16);
        for (Member mergeMember : mergeMembers) {
            String number = mergeMember.getNumber();
            String[] split = number.split("\\.");
            // Only the part of the number before the first "." is matched against the preset
            // years, so "FY2024.Q1" counts as FY2024.
            if (preSetYears.contains(split[0])) {
                filterMembers.add(mergeMember);
            }
        }
        return filterMembers;
    }

    private Member getMinPeriodMember(List<Member> filteredMembers) {
        String minMemberNumber = null;
        Member minMember = null;
        for (Member filteredMember : filteredMembers) {
            String number = filteredMember.getNumber();
            if (minMemberNumber == null) {
                minMemberNumber = number;
                minMember = filteredMember;
            } else {
                // Members are compared by number as plain strings, not as dates. The earliest
                // period wins only while numbers share a fixed-width format such as "FY2024.M01".
                if (minMemberNumber.compareTo(number) > 0) {
                    minMemberNumber = number;
                    minMember = filteredMember;
                }
            }
        }
        return minMember;
    }

    private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
        List<Member> memberList = new ArrayList<>(16);
        Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(dataSetId);
        Long viewIdByDim = ExecuteAnalyseUtil.getInstance().getViewIdByDim(number, bizModelId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long modelId = this.getModelId();
        Set<Long> permIds = DimMembPermHelper.getPermMembIds(number, modelId, bizModelId, DataPermTypeEnum.READ, true);
        List<String> specMemberList = null;
        if (specialMemberMap != null) {
            specMemberList = specialMemberMap.get(number);
        }
        List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
        members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange())));
        int curLevel = 99;
        // Only the Account dimension is further narrowed to members belonging to the data set.
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            filterByDataSet(memberCache, dataSetId);
        }
        for (kd.epm.eb.common.cache.impl.Member member : memberCache) {
            // A null permission set means no permission filter. A null special list means every
            // number is accepted.
            if (permIds != null) {
                if (!permIds.contains(member.getId())) {
                    continue;
                }
            }
            if (specMemberList != null) {
                if (!specMemberList.contains(member.getNumber())) {
                    continue;
                }
            }
            // keep only the members on the topmost level found
            int level = member.getLevel();
            // A lower level number starts a new top level, so earlier shallower-looking matches
            // are discarded. The result holds only the members sharing the smallest level seen,
            // and 99 is the starting bound.
            if (level < curLevel) {
                curLevel = level;
                memberList.clear();
                memberList.add(Member.loadFormCache(member));
            } else if (level == curLevel) {
                memberList.add(Member.loadFormCache(member));
            }

        }
        return memberList;
    }

    private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
        QFilter qFilter = new QFilter("dataset", "=", dataSetId);
        DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter});
        // An empty query clears the cache here, but execution continues. The id set below is then
        // empty, so the list stays empty either way.
        if (members.size() == 0) {
            memberCache.clear();
        }
        Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
        memberCache.clear();
        for (kd.epm.eb.common.cache.impl.Member member : tmp) {
            Long id = member.getId();
            if (memberIds.contains(id)) {
                memberCache.add(member);
            }
        }
    }

    private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo) {

        String number = dimension.getNumber();
        // default amount range checked
        setValue(filterInfo, "amountrange", true);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        String minPeriodMemberJson = this.getPageCache().get("minPeriodMember");
        this.getPageCache().remove("minPeriodMember");
        // The minimum period is read and then removed from the page cache, so this method depends
        // on setDefaultValue having run first for the budget period dimension. A second call would
        // find no cached value.
        Member minPeriodMember = (Member) SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
        kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
        if (maxMember == null) {
            throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        String maxMemberNumber = maxMember.getNumber();
        // Builds the first period of the same block by replacing the last two characters of the
        // top member's number with "01" (for example, a number ending "12" becomes one ending
        // "01"). This assumes the number ends in a two-digit sequence, and an error is thrown if
        // no member has the rebuilt number.
        String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";
        kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
        if (minMember == null) {
            throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", minMemberNumber));
        }
        setValue(filterInfo, "range_pre", minMember.getId());
        setValue(filterInfo, "range_after", maxMember.getId());
        this.getPageCache().put("needTotal", "true");

        this.getPageCache().put("needTotal_change", "true");
    }

    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
                continue;
            }
            String number = retMember.getNumber();
            // Uses <= so that on equal numbers the later member in the list replaces the earlier
            // one. The member with the lexicographically largest number is returned, or null for
            // an empty list.
            if (number.compareTo(member.getNumber()) <= 0) {
                retMember = member;
            }
        }
        return retMember;
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // dynamic build filter panel
        Container container = (Container)this.getControl("querypanel");


        FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(null, getSchemeDimension());
        List<Control> fieldEdits1 = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits1) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }


    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // When check fails, every operation is cancelled before the reset handling below runs.
        if (check(null)) {
            args.setCancel(true);
            return;
        }

        // 重置
        Object source = args.getSource();
        if (source instanceof Reset) {
            // 取消平台默认实现
            args.setCancel(true);
            // 清空所有F7
            Set<String> allF7Keys = this.getAllF7Keys();
            allF7Keys.forEach(e -> this.getModel().setValue(e, null));

            this.getPageCache().remove("isReset");
        }
    }



    @Override
    public void registerListener(EventObject e) {
        // fieldEdit listener
        ReportFilter reportFilter = getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);

        Set<String> allF7Keys = this.getAllF7Keys();
        // The range fields are not part of the F7 key set, yet they still need the F7 select
        // listener.
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        addF7SelectListener(this::beforeF7Select, allF7Keys.toArray(new String[0]));

        // toolbar listener
        addItemClickListeners("toolbarap");

        // dynamic row cell listener
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity1");
        //  self load need total
        if (this.isFilterSchemeLoadOp()) {
            this.getPageCache().put("isReset", "true");
        }
        EntryAp dynamicEntryAp = getEntryAp(null, getSchemeDimension(), getSchemeColSettings(null));
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();

        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Child controls inside a container also need the view set, or they cannot render.
            if (fieldEdit instanceof Container) {
                Container container = (Container) fieldEdit;
                List<Control> items = container.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }
            }
        }


        entryGrid.addCellClickListener(new CellClickListener() {
            // 点击行维度列时展开或收起子成员，点击可联查的列时打开查询分析页面
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Column key "0" and header row -1 are ignored.
                if ("0".equals(fieldKey)) {
                    return;
                }
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(),
                        colKeyMap);
                if (!rowDimControlKeys.contains(controlKey)){
                    String colKey = colKeyMap.get(controlKey);
                    if(StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        String colMember;
                        // The column member is recovered from the field key by removing the
                        // "entryentity_" prefix and the "_" + colKey suffix. Drill-down opens only
                        // for column types listed in canClickRows.
                        colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if(preColType!=null && ExecAnalyseConstant.canClickRows.contains(preColType)){
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }else {
                    // A click on a row dimension column expands or collapses that row's children.
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex);
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {
                return;
            }
        });

    }
}
