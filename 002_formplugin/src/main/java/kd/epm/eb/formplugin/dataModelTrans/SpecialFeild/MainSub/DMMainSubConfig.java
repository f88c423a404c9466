/*
 * Holds the fixed lists that the main/sub model transfer code consults: physical table names that
 * belong to main/sub models, form ids exported in full, form ids refreshed when a main model syncs
 * to its sub-models, and the two smaller form id sets for template and examine handling. The sets
 * are static, while noNeedQuerys is an instance map filled once when the single instance is built,
 * mapping four structure and member tables to their "parent" field. The export service uses
 * mainSubAllData through isNeedAllTransForm; other readers take these values by name.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;

/**
 * The sets are public static final but are ordinary mutable HashSets, so anything added to one is
 * seen by every user of this class for the life of the JVM. mainSubModelFields holds t_eb_ table
 * names, whereas the later sets hold form ids, mostly taken from DataModelTransEnum.getFormID.
 * subModelCanEditNumberFormIdSet and subModelSyncSpecials both contain the examine form id, with
 * templates in the first and rule sets in the second.
 */
public class DMMainSubConfig {


    /**
     * 主子成员一体的专有表ID
     */
    public static final Set<String> mainSubModelFields = Sets.newHashSet( // 模板
            "t_eb_template"
            // 分录
            , "t_eb_model", "t_eb_examine", "t_eb_periodvariable", "t_eb_applicationscenario"
            , "t_eb_businessmodel", "t_eb_viewentry", "t_eb_scenarioentry"
            // 多数据包
            , "t_eb_dataset"
            // 维度
            , "t_eb_structofaccount", "t_eb_structofent", "t_eb_structofbperiod", "t_eb_structofversion", "t_eb_structofcurrency"
            , "t_eb_structofaudittrial", "t_eb_structofchangetype", "t_eb_structoficentity", "t_eb_structofdatetype", "t_eb_structofmetric", "t_eb_structofdefined"
            , "t_eb_customproperty", "t_eb_custompropertyvalue", "t_eb_dimensionrelation", "t_eb_dimmemberrelation"
            // 业务规则集
            , "t_eb_bizruleset"
            , "t_eb_dimensionview", "t_eb_memberpropertyvalue", "t_eb_viewmember"
            , "t_eb_datasetcatalog"
            // 模板分类
            , "t_eb_templatecatalog"
            // 校验方案分类
            , "t_eb_examinecategory"
            // 维度变量
            ,"t_eb_dimensionvariable"
    );

    /**
     * 主子成员一体全量导出
     */
    public static final Set<String> mainSubAllData = Sets.newHashSet( //自定义属性
            "eb_customproperty"
            //自定义属性值
            , "eb_custompropertyvalue"
            //应用情景
            , "eb_applicationscenario"
            //维度变量
            , "eb_dimensionvariable"
            //期间变量
            ,"eb_periodvariable"
            //变量集
            ,DataModelTransEnum.variableset.getFormID()
    );
    /**
     * 需要同步最新版本的formId
     * <p>
     * 应用情景
     * 数据集
     * 校验方案
     * 维度(期间,币种,审计轨迹,变动类型,核对维度,期间类型,度量,公司)
     * 分析维度(分析维度:自定义字段，维度视图，层次视图)
     * 校验方案分类
     * 维度变量
     */
    public static final Set<String> subModelSyncFormIds = Sets.newHashSet(
            //模型(名字,DB元数据)
            DataModelTransEnum.model.getFormID()
            //校验方案
            , DataModelTransEnum.examine.getFormID()
            //模板(名字,元数据)
            , DataModelTransEnum.templateentity.getFormID()
            //期间变量
            , DataModelTransEnum.periodvariable.getFormID()
            //应用情景
            , DataModelTransEnum.applicationscenario.getFormID()
            //业务模型(名字,维度关联)
            , DataModelTransEnum.bizmodel.getFormID()
            //账户
            , DataModelTransEnum.Account.getFormID()
            //数据集
            , DataModelTransEnum.dataset.getFormID()
            //规则集
            , DataModelTransEnum.bizruleset.getFormID()
            //公司
            , DataModelTransEnum.Entity.getFormID()
            //预算期间
            , DataModelTransEnum.BudgetPeriod.getFormID()
            //版本
            , DataModelTransEnum.Version.getFormID()
            //币种
            , DataModelTransEnum.Currency.getFormID()
            //审计轨迹
            , DataModelTransEnum.AuditTrail.getFormID()
            //变动类型
            , DataModelTransEnum.ChangeType.getFormID()
            //核对维度
            , DataModelTransEnum.InternalCompany.getFormID()
            //期间类型
            , DataModelTransEnum.DataType.getFormID()
            //度量
            , DataModelTransEnum.Metric.getFormID()
            //自定义字段
            , DataModelTransEnum.userdefine.getFormID()
            //自定义属性
            , DataModelTransEnum.customproperty.getFormID()
            //自定义属性值
            , DataModelTransEnum.custompropertyvalue.getFormID()
            //维度视图
            , DataModelTransEnum.dimensionview.getFormID()
            //维度成员
            , DataModelTransEnum.viewmember.getFormID()
            //数据集分类
            , DataModelTransEnum.datasetcatalog.getFormID()
            //模板分类
            , DataModelTransEnum.templatecatalog.getFormID()
            //校验方案分类
            , DataModelTransEnum.examinecategory.getFormID()
            //维度变量
            ,DataModelTransEnum.dimensionvariable.getFormID()
    );

    /**
     * 子模型同步且模板和校验方案不能修改编码
     * isSubModelSync
     * 主模型同步子模型-场景标识的模板不能改编码
     */
    public static final Set<String> subModelCanEditNumberFormIdSet = Sets.newHashSet(
            //模板(名字,元数据)
            DataModelTransEnum.templateentity.getFormID()
            //校验方案
            , DataModelTransEnum.examine.getFormID()
    );


    /**
     * 子模型同步，导入处理的单据
     * bizruleset
     * 增加校验方案
     */
    public static final Set<String> subModelSyncSpecials = Sets.newHashSet(
            //规则集
            DataModelTransEnum.bizruleset.getFormID()
            //校验方案
            , DataModelTransEnum.examine.getFormID());
    /**
     * 全局变量
     */
    public Map<String, String> noNeedQuerys = new HashMap<>(16);


    /**
     * The holder class is loaded on the first getInstance call, so the constructor, and with it
     * initGlobalVar, runs once and only then.
     */
    private static class InnerClass {
        private static DMMainSubConfig instance = new DMMainSubConfig();
    }

    public static DMMainSubConfig getInstance() {
        return DMMainSubConfig.InnerClass.instance;
    }

    private DMMainSubConfig() {
        // noNeedQuerys must be filled here because it is an instance field; the static sets are
        // ready before any instance exists.
        initGlobalVar();
    }

    private void initGlobalVar() {
        // Keys are physical table names in the same t_eb_ form as mainSubModelFields, each mapped
        // to "parent"; e.g. get("t_eb_structofent") gives "parent", and a table not listed gives
        // null. The map is shared by all callers of getInstance, so a change to it affects every
        // later lookup.
        noNeedQuerys.put("t_eb_structofent", "parent");
        noNeedQuerys.put("t_eb_viewmember", "parent");
        noNeedQuerys.put("t_eb_structofdefined", "parent");
        noNeedQuerys.put("t_eb_structofaccount", "parent");
    }
}
