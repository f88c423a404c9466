package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.DecomposeAgentEnum;
import kd.epm.eb.business.decompose.entity.DecomposeConstant;
import kd.epm.eb.business.decompose.entity.SchemeType;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DecomposeTaskPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, ItemClickListener, TreeNodeClickListener, RowClickEventListener, TabSelectListener, CellClickListener, BeforeF7SelectListener {
    private DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();
    private static final Log log = LogFactory.getLog(DataDecomposeService.class);

    /**
     * Returns the new row's index. Callers pass it on as the insert position for that row's own
     * children.
     */
    private int insertEntryRow(IDataModel dataModel, int index) {
        dataModel.beginInit();
        int startRow = dataModel.insertEntryRow("tree_entryentity", index);
        dataModel.endInit();
        return startRow;
    }

    /**
     * Returns true as soon as one child row has a non-zero tab_change. An empty list gives false.
     */
    private boolean hasNoZeroChild(DynamicObjectCollection entryEntity, List<Integer> children) {
        if (children.isEmpty()) {
            return false;
        }
        boolean hasNotZero = false;
        for (int i : children) {
            DynamicObject child = entryEntity.get(i);
            if (BigDecimal.ZERO.compareTo(child.getBigDecimal("tab_change")) != 0) {
                hasNotZero = true;
                break;
            }
        }

        return hasNotZero;
    }


    private void enableTreeEntryEntityCell(int rootIndex, boolean isAll) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DecDimension decDimension = JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        String decomposeAgent = (String) getModel().getValue("decompose_agent");
        int startIndex = 0;
        if (!isAll) {
            startIndex = rootIndex;
        }

        DynamicObjectCollection entryEntitys = getModel().getEntryEntity("tree_entryentity");
        IFormView view = this.getView();
        IDataModel dataModel = getModel();

        Long entityViewId = getViewId(modelCache, SysDimensionEnum.Entity.getNumber());

        for (int i = startIndex; i < entryEntitys.size(); i++) {
            DynamicObject obj = entryEntitys.get(i);
            long pid = obj.getLong("pid");
            Long id = obj.getLong("id");
            // With isAll false, the loop covers only the rows from rootIndex up to the next
            // top-level row that is not this root. It relies on a root's descendants following it
            // without another root in between.
            if (pid == 0L && !isAll) {
                Long rootId = entryEntitys.get(startIndex).getLong("id");
                if (!id.equals(rootId)) {
                    return;
                }
            }
            // In a finished decomposition every row is locked. Top-level rows are always locked. A
            // lower row with children is editable only while all its children still have a zero
            // change. Lower rows without children keep their existing flag.
            if (DecomposeStatus.DONE.getValue().equals(decDimension.getStatus())) {
                dataModel.setValue("issueflag", "0", i);
            } else if (pid != 0L) {
                String srcdimensionjson = obj.getString("tab_dimensionjson");
                Map<String, String> memberMap = decomposeTaskService.stringtoMap(srcdimensionjson);
                List<Integer> children = getAllChildrenIndex(entryEntitys, id, i);
                if (!children.isEmpty()) {
                    Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, memberMap.get(SysDimensionEnum.Entity.getNumber()));
                    if (entity.isLeaf() && !StringUtils.equals(decDimension.getDimNumber(), SysDimensionEnum.Entity.getNumber())) {
                        dataModel.setValue("issueflag", "0", i);
                    }

                    if (hasNoZeroChild(entryEntitys, children)) {
                        dataModel.setValue("issueflag", "0", i);
                    } else {
                        dataModel.setValue("issueflag", "1", i);
                    }
                }
            } else {
                dataModel.setValue("issueflag", "0", i);
            }

            // Only flagged, non-root rows are opened. Under target, the agent decides which single
            // cell is editable, and last-period or average leaves none. Agents not listed leave
            // the enable state as it was.
            String issueFlag = (String) dataModel.getValue("issueflag", i);
            if (!"1".equals(issueFlag)) {
                view.setEnable(false, i, "tab_change", "tab_result", "tab_ratio");
            } else if (pid != 0L) {
                if (SchemeType.TARGET.getValue().equals(this.getSchemeType())) {
                    if (DecomposeAgentEnum.INPUT.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_ratio");
                        view.setEnable(true, i, "tab_change");
                    } else if (DecomposeAgentEnum.RATIO.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_change");
                        view.setEnable(true, i, "tab_ratio");
                    } else if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent) || DecomposeAgentEnum.AVG.getValue().equals(decomposeAgent)) {
                        view.setEnable(false, i, "tab_result", "tab_change", "tab_ratio");
                    }
                } else if (SchemeType.ADJUST.getValue().equals(this.getSchemeType())) {
                    view.setEnable(true, i, "tab_change", "tab_result");
                }
            }
        }
    }


    /**
     * Logs are keyed by their member number in the given dimension. If a member appears twice, the
     * later log wins.
     */
    private Map<String, DynamicObject> decLogArrayToMap(DynamicObject[] childRows, String dimension) {
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject log : childRows) {
            String srcdimensionjson = log.getString("srcdimensionjson");
            JSONObject srcdimensionJsonObject = JSON.parseObject(srcdimensionjson);
            map.put(srcdimensionJsonObject.getString(dimension), log);
        }
        return map;
    }


    /**
     * A null member gives an empty list. The member is looked up again in its dimension's
     * configured view, so the children follow that view's hierarchy.
     */
    public List<Member> getChildrenByView(IModelCacheHelper modelCacheContext, Member member) {
        if (member == null) {
            return new ArrayList<>(10);
        }
        String dimNumber = member.getDimension().getNumber();
        Long viewId = this.getViewId(modelCacheContext, dimNumber);
        Member member1 = modelCacheContext.getMember(dimNumber, viewId, member.getNumber());
        return member1.getChildren();
    }

    private void expendOneLevel(IDataModel dataModel, IModelCacheHelper modelCacheContext, Member member, Map<String, String> memberMap, int index, DynamicObject rowObj, DynamicObject rootObj, List<Integer> expandIds, boolean loadAll) {
        DecDimension decDimension = JSON.parseObject(getPageCache().get("thisDecDimensionCache"), DecDimension.class);
        List<Member> members = getChildrenByView(modelCacheContext, member);

        int level = rowObj.getInt("level");
        if (members.isEmpty()) {
            return;
        }
        // Expansion stops at TREE_MAX_LEVEL unless loadAll is set. The child level is one deeper
        // than rowObj.
        if (loadAll || level < DecomposeConstant.TREE_MAX_LEVEL) {
            level++;
        } else {
            return;
        }

        String schemeType = this.getSchemeType();
        String decomposeAgent = (String) dataModel.getValue("decompose_agent");
        long rootId = rootObj.getLong("id");
        // Apportioned amounts are cached per root id and scheme type, keyed by member number. A
        // member missing from this map counts as a portion of zero.
        Map<String, String> memberValueMap = this.getApportionMapFromCache(String.valueOf(rootId), schemeType);
        Long pid = rowObj.getLong("id");
        DynamicObject[] childRows = decomposeTaskService.queryDecLogsByPid(pid);
        Map<String, DynamicObject> logMap = decLogArrayToMap(childRows, decDimension.getDimNumber());

        // Children are ordered by seq so the rows follow the member order.
        members = members.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member childMember : members) {
            // memberMap is shared with the caller and every recursive call and is changed in
            // place. Each child overwrites the decomposed dimension's key before the map is
            // serialised into its row. After a recursive call returns, the key holds a
            // descendant's number until the next iteration overwrites it again.
            memberMap.put(decDimension.getDimNumber(), childMember.getNumber());
            // Disabled members are skipped only under the adjust scheme. Members with SKIP
            // aggregation are skipped in every scheme.
            if ((SchemeType.ADJUST.getValue().equals(schemeType) && childMember.isDisable()) || StringUtils.equals(childMember.getAggType(), AggOprtEnum.SKIP.getSign())) {
                continue;
            }
            int rowId = insertEntryRow(dataModel, index);
            DynamicObject row = dataModel.getEntryRowEntity("tree_entryentity", rowId);

            row.set("pid", pid);
            row.set("level", level);
            row.set("tab_dimensionjson", JSON.toJSONString(memberMap));
            row.set("tab_decdim1", childMember.getName());
            row.set("tab_aggoprt", childMember.getAggType());
            row.set("issueflag", "1");
            row.set("isgroupnode", false);
            row.set("disable", this.getDisableStr(childMember));
            BigDecimal pendingtrial = BigDecimal.ZERO;
            BigDecimal portion = BigDecimal.ZERO;
            if (memberValueMap.get(childMember.getNumber()) != null) {
                portion = new BigDecimal(memberValueMap.get(childMember.getNumber()));
            }

            // The root's tab_value is held in the display unit, so it is converted back to the
            // stored unit before being used as the divisor.
            BigDecimal currentTotalAmount = getNewSaveAmount(rootObj.getBigDecimal("tab_value"));
            BigDecimal change = BigDecimal.ZERO;
            long id;
            if (logMap.containsKey(childMember.getNumber())) {
                DynamicObject logObj = logMap.get(childMember.getNumber());
                id = logObj.getLong("id");
                change = logObj.getBigDecimal("change");
                row.set("tab_change", getNewAmount(change));
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    pendingtrial = logObj.getBigDecimal("pendingtrial");
                } else if (SchemeType.TARGET.getValue().equals(schemeType)) {
                    // Change and the total are both in the stored unit, so the ratio does not
                    // depend on the display unit. Example: 250 * 100 / 1000 = 25.000000. A zero
                    // root total makes this divide throw ArithmeticException.
                    row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP));
                }
            } else {
                // No saved log exists, so the row gets a new id. Under adjust, pendingtrial is the
                // OLAP total minus the apportioned portion.
                id = GlobalIdUtil.genGlobalLongId();
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    BigDecimal totalValue = decomposeTaskService.getTotalValueFromOlap(modelCacheContext, JSON.toJSONString(memberMap));
                    pendingtrial = totalValue.subtract(portion);
                    row.set("tab_result", this.getNewAmount(totalValue));
                    row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                }
                if (SchemeType.TARGET.getValue().equals(schemeType)) {
                    row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP));
                    if (DecomposeAgentEnum.LAST_PERIOD.getValue().equals(decomposeAgent)) {
                        BigDecimal lastTotalAmount = getNewSaveAmount(rootObj.getBigDecimal("last_period"));
                        //分母为0时，公式校验除数为空
                        if (BigDecimal.ZERO.compareTo(lastTotalAmount) != 0) {
                            BigDecimal lastPeriodAmount = getLastPeriodAmount(JSON.toJSONString(memberMap), modelCacheContext);
                            // The current total is split in the same proportion as last period.
                            // Example: current total 1000, this member's last period 30,
                            // last-period total 120 gives 1000 * 30 / 120 = 250, and a ratio of
                            // 25.
                            BigDecimal currentPeriodAmount = currentTotalAmount.multiply(lastPeriodAmount).divide(lastTotalAmount, 6, RoundingMode.HALF_UP);
                            row.set("tab_change", this.getNewAmount(currentPeriodAmount));
                            row.set("last_period", this.getNewAmount(lastPeriodAmount));
                            BigDecimal divide = currentPeriodAmount.multiply(new BigDecimal(100)).divide(currentTotalAmount, 6, RoundingMode.HALF_UP);
                            row.set("tab_ratio", divide);
                        }
                    }
                }
            }
            row.set("id", id);
            // For a row without a saved log, change is zero here. So the result becomes
            // pendingtrial and replaces the OLAP total written above. Example: total 500, portion
            // 200 gives pendingtrial 300 and result 300.
            if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                row.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
            }

            // Only non-adjust schemes mark a non-leaf row within the depth limit as a group node.
            if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL) {
                if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                    List<Member> childrens = getChildrenByView(modelCacheContext, childMember);
                    for (Member children : childrens) {
                        if (!children.isDisable()) {
                            break;
                        }
                    }
                } else {
                    row.set("isgroupnode", true);
                }
            }
            // A branch is recursed into only when loading everything or when the new row already
            // has saved child logs. A freshly generated id has none, so new rows stay collapsed.
            // rootObj is passed on unchanged, so every level's ratio uses the root total.
            if (loadAll || decomposeTaskService.queryDecLogsByPid(id).length > 0) {
                if (!childMember.isLeaf() && level < DecomposeConstant.TREE_MAX_LEVEL) {
                    expandIds.add(rowId);
                }
                expendOneLevel(dataModel, modelCacheContext, childMember, memberMap, rowId, row, rootObj, expandIds, loadAll);
            }
        }
    }

    private String getDisableStr(Member member) {
        String disable;
        if (member.isDisable()) {
            disable = ResManager.loadKDString("禁用", "MemberListF7_7", "epm-eb-formplugin");
        } else {
            disable = ResManager.loadKDString("启用", "MemberListF7_8", "epm-eb-formplugin");
        }
        return disable;
    }

    /**
     * This keys the pid's logs by their member number in dimNumber. Collectors.toMap throws
     * IllegalStateException if two logs under one pid share that member.
     */
    private Map<String, DynamicObject> getFromPid(DynamicObject[] dynamicObjects, Long pid, String dimNumber) {
        return Arrays.stream(dynamicObjects).filter(o -> pid.equals(o.getLong("pid")))
                .collect(Collectors.toMap(e -> {
                    String srcdimensionjson = e.getString("srcdimensionjson");
                    Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
                    return srcdimensionMap.get(dimNumber);
                }, e -> e));
    }

    /**
     * This rebuilds the tree only from saved logs, without a depth limit. Rows are appended rather
     * than inserted, and children without a log are skipped. Every row is read-only and goes into
     * expandIds. Ratios are always taken against the same value passed in from the top.
     */
    private void expendOneLevel(IDataModel dataModel, IModelCacheHelper modelCacheContext, List<Integer> expandIds, DynamicObject[] dynamicObjects, Long pid, BigDecimal value, String dimNumber, Member member) {
        Map<String, DynamicObject> logMap = getFromPid(dynamicObjects, pid, dimNumber);
        List<Member> members = getChildrenByView(modelCacheContext, member);
        if (members.isEmpty()) {
            return;
        }
        for (Member childMember : members) {
            DynamicObject dynamicObject = logMap.get(childMember.getNumber());
            if (dynamicObject == null) {
                continue;
            }
            int rowId = dataModel.createNewEntryRow("tree_entryentity");
            DynamicObject row = dataModel.getEntryRowEntity("tree_entryentity", rowId);

            long id = dynamicObject.getLong("id");
            String srcdimensionjson = dynamicObject.getString("srcdimensionjson");
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
            row.set("id", id);
            row.set("pid", pid);
            row.set("tab_dimensionjson", srcdimensionjson);


            // The next level is resolved from the log's dimension JSON, not from childMember.
            Member memberFromJson = decomposeTaskService.getMemberFromJson(modelCacheContext, srcdimensionMap, dimNumber);
            row.set("tab_decdim1", decomposeTaskService.getMemberName(memberFromJson));

            BigDecimal change = dynamicObject.getBigDecimal("value");
            BigDecimal pendingtrial = dynamicObject.getBigDecimal("pendingtrial");

            row.set("tab_change", getNewAmount(change));
            row.set("tab_ratio", change.multiply(new BigDecimal(100)).divide(value, 6, RoundingMode.HALF_UP));
            String schemeType = this.getSchemeType();
            if (SchemeType.ADJUST.getValue().equals(schemeType)) {
                row.set("tab_pendingtrial", this.getNewAmount(pendingtrial));
                row.set("tab_result", this.getNewAmount(pendingtrial.add(change)));
            }
            this.getView().setEnable(false, rowId, "tab_change", "tab_result", "tab_ratio");
            expandIds.add(rowId);
            expendOneLevel(dataModel, modelCacheContext, expandIds, dynamicObjects, id, value, dimNumber, memberFromJson);
        }
    }

    private BigDecimal getLastPeriodAmount(String stringStringMap, IModelCacheHelper modelCacheContext) {
        Map<String, String> hashMap = decomposeTaskService.stringtoMap(stringStringMap);
        Map<String, String> lastMember = decomposeTaskService.getLastMember(hashMap);
        return decomposeTaskService.getValueFromOlap(lastMember, modelCacheContext);
    }

    /**
     * Converts a stored amount to the display unit. "4" divides by 10000 at scale 6, so 123456
     * becomes 12.345600. Any unit other than "0" or "4", including none, gives zero.
     */
    private BigDecimal getNewAmount(BigDecimal value) {
        String unit = this.getPageCache().get("unit");
        //元
        if (StringUtils.equals("0", unit)) {
            return value;
        }
        //万元
        if (StringUtils.equals("4", unit)) {
            return value.divide(new BigDecimal(10000), 6, RoundingMode.HALF_UP);
        }

        return BigDecimal.ZERO;
    }

    /**
     * This is the inverse of getNewAmount: with unit "4", 12.3456 becomes 123456.0000. An unknown
     * or absent unit gives zero, and a ratio division by that total then throws.
     */
    private BigDecimal getNewSaveAmount(BigDecimal value) {
        String unit = this.getPageCache().get("unit");
        //元
        if (StringUtils.equals("0", unit)) {
            return value;
        }
        //万元
        if (StringUtils.equals("4", unit)) {
            return value.multiply(new BigDecimal(10000));
        }

        return BigDecimal.ZERO;
    }

    /**
     * Fills tab_decdim2 onwards with member names for every dimension except dimNumber, which
     * already sits in tab_decdim1. Columns follow the list order. Example: dimensions A, B, C with
     * dimNumber B gives A in tab_decdim2 and C in tab_decdim3.
     */
    private void initTabRowDimen(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions, String dimNumber) {
        IDataModel dataModel = getModel();
        int num = 1;
        for (DecDimension decDimension : decDimensions) {
            Long viewId = this.getViewId(modelCacheContext, decDimension.getDimNumber());
            if (!StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                String decdimKey = "tab_decdim" + (num + 1);
                int rowCount = dataModel.getEntryRowCount("tree_entryentity");
                for (int rowId = 0; rowId < rowCount; rowId++) {
                    DynamicObject entryRowEntity = dataModel.getEntryRowEntity("tree_entryentity", rowId);
                    String srcdimensionjson = entryRowEntity.getString("tab_dimensionjson");
                    JSONObject jsonObject = JSON.parseObject(srcdimensionjson);
                    String memberNumber = jsonObject.getString(decDimension.getDimNumber());
                    Member member = modelCacheContext.getMember(decDimension.getDimNumber(), viewId, memberNumber);
                    entryRowEntity.set(decdimKey, member.getName());
                }
                num++;
            }
        }
    }
}
