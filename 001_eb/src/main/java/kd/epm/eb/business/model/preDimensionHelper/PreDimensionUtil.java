/*
 * resolveDimemTrees returns at most two roots, metric then budget period, and an empty list for EB
 * models. Each root is set up the same way by initRoot. getDimension queries the model's dimension
 * once per tree, and the metric root and all its children share that object. Metric children
 * follow PreMetricEnum order.
 */
package kd.epm.eb.business.model.preDimensionHelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.business.model.entity.MetricMemTree;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;

/**
 * 预置维度树：按模型解析应用预置的维度成员树（度量：根成员及 PreMetricEnum 的预置度量；预算期间：根成员，
 * presetYears 为真时由模型的起始年、预置年数和期间类型生成年及期间）。
 * 维度对象取模型已有的维度，没有时按 SysDimensionEnum 新建（不保存，由调用方保存成员时一并处理）。
 */
public class PreDimensionUtil {

    private static final String DIMENSION_ENTITY = "epm_dimension";

    private final DynamicObject model;

    private final ApplicationTypeEnum appType;

    /**
     * Picks the budget period root class and decides whether that root is a leaf.
     */
    private final boolean presetYears;

    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum appType, boolean presetYears) {
        this.model = model;
        this.appType = appType;
        this.presetYears = presetYears;
    }

    /**
     * 解析预置维度树：每个元素是一棵维度成员树的根（AbstractDimensionMemTree），调用方再 initSpecialTrees 展开特殊结构
     */
    public List<IDimensionComponent> resolveDimemTrees() {
        List<IDimensionComponent> trees = new ArrayList<>(2);
        // 度量与预算期间只属于预算管理类应用，费用预算（EB）模型没有这两个维度
        if (appType == ApplicationTypeEnum.EB) {
            return trees;
        }
        trees.add(resolveMetricTree());
        trees.add(resolveBudgetPeriodTree());
        return trees;
    }

    private IDimensionComponent resolveMetricTree() {
        DynamicObject dimension = getDimension(SysDimensionEnum.Metric);
        MetricMemTree root = new MetricMemTree(model, dimension);
        initRoot(root, SysDimensionEnum.Metric);
        // Children are numbered from 1 in enum order, one for each constant.
        int seq = 1;
        for (PreMetricEnum preMetric : PreMetricEnum.values()) {
            MetricMemTree metric = new MetricMemTree(model, dimension);
            metric.setNumber(preMetric.name());
            metric.setName(getMetricName(preMetric));
            metric.setParent(root.getId());
            metric.setLevel(root.getLevel() + 1);
            metric.setDseq(seq++);
            // For example, the child Money gets the longnumber <dimension number>!Money, since the
            // root's longnumber is the dimension number.
            metric.setLongnumber(root.getLongnumber() + "!" + metric.getNumber());
            // 金额、数量可以汇总，单价不汇总
            metric.setAggoprt(preMetric == PreMetricEnum.UnitPrice ? AggOprtEnum.SKIP.getSign() : AggOprtEnum.ADD.getSign());
            metric.setDatatype(preMetric == PreMetricEnum.Amount
                    ? MetricDataTypeEnum.NONMONETARY.getIndex() : MetricDataTypeEnum.CURRENCY.getIndex());
            // Set together with the aggoprt above: UnitPrice gets SKIP and 0, every other metric
            // gets ADD and 1.
            metric.setIsagg(preMetric == PreMetricEnum.UnitPrice ? "0" : "1");
            metric.setUse(MetricUseEnum.Prepare.getIndex());
            root.getChildren().add(metric);
        }
        // The root is a leaf only if PreMetricEnum had no constants; otherwise it keeps false from
        // initRoot.
        root.setIsleaf(root.getChildren().isEmpty());
        return root;
    }

    private IDimensionComponent resolveBudgetPeriodTree() {
        DynamicObject dimension = getDimension(SysDimensionEnum.BudgetPeriod);
        BudgetPeriodMemTree root = presetYears ? new BudgetPeriodMemTree(model, dimension) : new RootBudgetPeriodTree(model, dimension);
        initRoot(root, SysDimensionEnum.BudgetPeriod);
        // Overrides initRoot's false, so the root is a leaf only when no years are preset.
        root.setIsleaf(!presetYears);
        return root;
    }

    private void initRoot(AbstractDimensionMemTree root, SysDimensionEnum dim) {
        root.setNumber(dim.getNumber());
        root.setName(dim.getChineseName());
        root.setLongnumber(dim.getNumber());
        // Parent 0, level 1 and dseq 1 mark the tree's root.
        root.setParent(0L);
        root.setLevel(1);
        root.setDseq(1);
        root.setAggoprt(AggOprtEnum.ADD.getSign());
        root.setIsleaf(false);
    }

    private String getMetricName(PreMetricEnum preMetric) {
        switch (preMetric) {
            case Money:
                return "金额";
            case UnitPrice:
                return "单价";
            default:
                // Any constant other than Money and UnitPrice, Amount included, gets the quantity
                // label.
                return "数量";
        }
    }

    /**
     * 模型下已有的维度对象；没有时按系统维度新建
     */
    private DynamicObject getDimension(SysDimensionEnum dim) {
        // Looks up by model id and the system dimension's number, reading only the listed fields.
        QFilter filter = new QFilter("model", "=", model.getLong("id"));
        filter.and("number", "=", dim.getNumber());
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(DIMENSION_ENTITY, "id,number,name,membermodel,model", filter.toArray());
        // The new object is not saved here, and each call for a missing dimension builds a
        // separate one.
        if (dimension == null) {
            dimension = BusinessDataServiceHelper.newDynamicObject(DIMENSION_ENTITY);
            dimension.set("number", dim.getNumber());
            dimension.set("name", dim.getChineseName());
            dimension.set("membermodel", dim.getMemberTreemodel());
            dimension.set("model", model);
        }
        return dimension;
    }

    /**
     * 只有根成员的预算期间树：年和期间由升级任务按旧年度成员补入，不按模型参数展开
     */
    private static class RootBudgetPeriodTree extends BudgetPeriodMemTree {

        private static final long serialVersionUID = 1L;

        RootBudgetPeriodTree(DynamicObject model, Object dimension) {
            super(model, dimension);
        }

        /**
         * Empty, so the caller's expansion step adds no years or periods under this root.
         */
        @Override
        public void initSpecialTrees() {
        }
    }
}
