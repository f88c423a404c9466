/*
 * Narrows the dimension manager's member queries to one dataset. Both the full member tree query
 * and the on-expand child query get an extra dataset filter for the Account dimension. The chosen
 * dataset and the tab are kept in the page cache, so they survive between requests.
 */
package kd.epm.eb.formplugin.dataset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

/**
 * 数据集页面：数据集的科目（Account 维度）成员树及其成员操作。数据集由表单参数 dataSetId 给出（或由页面选中后
 * {@link #setDataSetId(Long)}），科目成员按其所属数据集过滤；其他维度与维度管理一致。
 */
public class DataSetListPlugin extends BaseDimensionManager {

    private static final String CACHE_DATASET_ID = "dataSetId";
    private static final String CACHE_MEMBER_TAB = "memberTab";

    /** 当前数据集：页面缓存中的，否则打开时传入的 */
    public Long getDataSetId() {
        // The cached id wins over the opening parameter, so a dataset chosen later replaces the
        // one the page opened with.
        String cached = getPageCache().get(CACHE_DATASET_ID);
        if (StringUtils.isNotEmpty(cached)) {
            return IDUtils.toLong(cached);
        }
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam(CACHE_DATASET_ID));
    }

    public void setDataSetId(Long dataSetId) {
        getPageCache().put(CACHE_DATASET_ID, dataSetId == null ? null : String.valueOf(dataSetId));
    }

    /** 记录当前是否在成员页签（成员操作后回到成员页签） */
    public void setTab(boolean memberTab) {
        getPageCache().put(CACHE_MEMBER_TAB, String.valueOf(memberTab));
    }

    public boolean isMemberTab() {
        // Nothing cached counts as the member tab; only a stored "false" means otherwise.
        return !"false".equals(getPageCache().get(CACHE_MEMBER_TAB));
    }

    /** 成员变动后重新加载成员树，并聚焦到当前成员 */
    public void refreshMembers() {
        refreshMember();
    }

    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // Applied after the base filters, so it only narrows the model and dimension query.
        addDataSetFilter(builder, dimInfo);
        return builder;
    }

    @Override
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        QFBuilder builder = super.getQueryChildrenBuilder(dimInfo, parent);
        addDataSetFilter(builder, dimInfo);
        return builder;
    }

    private void addDataSetFilter(QFBuilder builder, DimManagerInfo dimInfo) {
        Long dataSetId = getDataSetId();
        // Other dimensions, or no dataset, leave the query as the base class built it.
        if (IDUtils.isNotNull(dataSetId) && dimInfo.getDimension() != null
                && SysDimensionEnum.Account.getNumber().equals(dimInfo.getDimension().getNumber())) {
            // 根成员（第一级）不属于任何数据集，保留它以挂接科目
            builder.add(new QFilter("dataset", "=", dataSetId).or(new QFilter("level", "=", 1)));
        }
    }
}
