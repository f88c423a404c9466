package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * The spread manager of a fixed report: its cells lie in the areas of the template, each with its own header
 * members (areaManager).
 */
public class FixSpreadManager extends EbSpreadManager {

    private static final long serialVersionUID = 1L;

    private List<MultiAreaManager> areaManager = new ArrayList<>(8);
    private Map<String, Set<String>> floatMembers = new HashMap<>(8);

    public List<MultiAreaManager> getAreaManager() {
        return areaManager;
    }

    public void setAreaManager(List<MultiAreaManager> areaManager) {
        this.areaManager = areaManager;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return areaManager;
    }

    /**
     * The first area whose range holds (row, col); the cell's place is counted from the area's first row and
     * column.
     */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        for (MultiAreaManager manager : areaManager) {
            RangeModel range = manager.getAreaRange();
            if (range == null) {
                continue;
            }
            if (row >= range.getY_start() && row <= range.getY_end() && col >= range.getX_start() && col <= range.getX_end()) {
                return new AreaInfo(manager, range.getY_start(), range.getX_start(), row - range.getY_start(), col - range.getX_start());
            }
        }
        return null;
    }

    @Override
    public Map<String, Set<String>> getFloatMembers() {
        return floatMembers;
    }

    public void setFloatMembers(Map<String, Set<String>> floatMembers) {
        this.floatMembers = floatMembers;
    }

    /**
     * The members the float rows or columns of the template's floating areas may take, by dimension number
     * (each member with its scope), kept as the report's float members.
     */
    public Map<String, Set<String>> getMembersWithFloat(FixTemplateModel templateModel) {
        Map<String, Set<String>> result = new HashMap<>(8);
        Long id = getModelId() != null ? getModelId() : templateModel.getModelId();
        IModelCacheHelper cache = id == null ? null : ModelCacheContext.getOrCreate(id);
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            if (setting.getFloatOnWhere() == -1 || setting.getFloatInfos() == null) {
                continue;
            }
            for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    if (entry.getDimension() == null || entry.getMembers() == null) {
                        continue;
                    }
                    String dimNumber = entry.getDimension().getNumber();
                    Long viewId = templateModel.getDimemsionViews() == null ? null : templateModel.getDimemsionViews().get(dimNumber);
                    Set<String> numbers = result.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>(16));
                    for (IDimensionMember member : entry.getMembers()) {
                        numbers.add(member.getNumber());
                        if (cache != null && member.getScope() > 0) {
                            List<Member> scoped = cache.getMember(dimNumber, viewId, member.getNumber(), member.getScope());
                            if (scoped != null) {
                                scoped.forEach(m -> numbers.add(m.getNumber()));
                            }
                        }
                    }
                }
            }
        }
        this.floatMembers = result;
        return result;
    }
}
