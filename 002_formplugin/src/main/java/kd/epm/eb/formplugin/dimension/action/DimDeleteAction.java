/*
 * Deletes a user-defined dimension from a model in the dimension manager. beforeAction rejects
 * preset or referenced dimensions. For new-style models it also rejects dimensions whose default
 * dataset is used by templates or business rules. It then asks the user to confirm under the
 * callback id delDimConfirmBack. doAction repeats the preset and reference checks and calls
 * deleteDim, which removes members, permission records, view data, the dimension row and OLAP cube
 * dimensions inside one new transaction. afterAction refreshes the manager tree, writes the
 * operation log and tells CubeUtils the dimension is gone.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 删除维度
 */
public class DimDeleteAction extends BaseOperationAction {

    public DimDeleteAction(@NotNull IFormView view,
                           @NotNull IFormPlugin plugin,
                           @NotNull IDataModel dataModel,
                           @NotNull IPageCache pageCache,
                           @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Returns true, so the caller treats this action as finished through a callback; beforeAction
     * ends with a confirmation box rather than deleting anything directly.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The base check runs first; if it has already failed, nothing below runs and neither a
        // message nor a confirmation is shown.
        super.beforeAction();
        if(!this.isBeforeAction()) {
            return;
        }
        DimManagerInfo dimInfo = this.getDimInfo();
        boolean isSysDimension = dimInfo.getDimension().isSysDimension();
        // Preset (system) dimensions are refused before any quote lookup, so only custom
        // dimensions can reach the confirmation.
        if(isSysDimension){
            this.getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。","DimensionManagerList_7", "epm-eb-formplugin", new Object[0]));
            this.setBeforeAction(false);
            return;
        }
        // A referenced dimension clears the before-action flag, and the final isBeforeAction check
        // then suppresses the confirmation; checkDimQuote has already shown the reasons.
        if(this.checkDimQuote()) {
            this.setBeforeAction(false);
        }
        long modelId = dimInfo.getModelId();
        // For new-style models the model's default dataset is checked for use in budget templates,
        // business rules and declaration templates; each failing check shows its own message and
        // returns before the confirmation.
        if(NewEbAppUtil.isNewEbModel(modelId)){
            DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            long dataSetId = defaultDataSet.getLong("id");
            if(DatasetCheckUtil.checkQutoByTemplate(modelId, dataSetId)) {
                this.getView().showMessage(ResManager.loadKDString("数据集已被预算模板引用，不可删除维度",
                        "DataSetListPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if(DatasetCheckUtil.checkQutoByBizrule(modelId, dataSetId)) {
                this.getView().showMessage(ResManager.loadKDString("数据集已被业务规则引用，不可删除维度", "DataSetListPlugin_70", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if(DatasetCheckUtil.checkQutoByApllyTemplate(modelId, dataSetId)) {
                this.getView().showMessage(ResManager.loadKDString("数据集已被预算申报模板引用，不可删除维度",
                        "DataSetListPlugin_72", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // The flag is still set only when the base check passed and the dimension is not
        // referenced, and only then is the confirmation shown; the user's answer comes back
        // through the delDimConfirmBack callback.
        if(this.isBeforeAction()) {
            String description = ResManager.loadKDString("删除该自定义维度的同时会删除其包含的所有维度成员，是否继续删除？", "DimensionManagerList_8", "epm-eb-formplugin", new Object[0]);
            this.getView().showConfirm(description, MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDimConfirmBack"));
        }
    }

    /**
     * Builds a quote query that uses the dimension id as both the target id and the member id,
     * with type DIMENSION. When references exist, it shows them in the message details and returns
     * true so callers can cancel.
     */
    private boolean checkDimQuote() {
        CheckQuote checkQuote = QuoteBuilder.build(
                this.getDimInfo().getModel().getId(),
                this.getDimInfo().getDimension().getId(),
                this.getDimInfo().getDimension().getId(),
                MemberTypeEnum.DIMENSION);

        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if(check.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("维度已被引用，不可删除",
                    "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                    check.getMsg(),
                    MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        // The preset and quote checks are repeated here, so a dimension that became referenced
        // after the confirmation is still not deleted.
        super.doAction();
        boolean isSysDimension = this.getDimInfo().getDimension().isSysDimension();
        if(isSysDimension){
            this.getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。","DimensionManagerList_7", "epm-eb-formplugin", new Object[0]));
            this.setDoAction(false);
            return;
        }
        if(this.checkDimQuote()) {
            this.setDoAction(false);
        }
        if(this.isDoAction()) {
            this.deleteDim();
        }
    }

    /**
     * The model and dimension filters limit the member, view-member and dimension-view deletes to
     * this dimension; the dimension row itself is deleted by its id.
     */
    private void deleteDim() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", this.getDimInfo().getModel().getId());
        builder.add("dimension", "=", this.getDimInfo().getDimension().getId());
        QFilter[] filters = builder.toArrays();
        IModelCacheHelper modelCache = this.getModelCache(this.getDimInfo().getModel().getId());
        Model model=modelCache.getModelobj();
        //删除维度成员、成员权限、视图成员及维度
        try (TXHandle tx = TX.requiresNew("delDim")) {
            try {
                DeleteServiceHelper.delete(this.getDimInfo().getDimension().getMembermodel(), filters);
                this.getStats().add("over-delete-member.");
                MembPermRecordUtil.delPermRecordByDim(this.getDimInfo().getDimension().getId());
                this.getStats().add("over-delete-member-permission.");
                DeleteServiceHelper.delete("eb_viewmember", filters);
                DeleteServiceHelper.delete("eb_dimensionview", filters);
                this.getStats().add("over-delete-view-member.");
                DeleteServiceHelper.delete("epm_dimension", new QFilter[]{new QFilter("id", "=", this.getDimInfo().getDimension().getId())});
                this.getStats().add("over-delete-dim.");
                Long modelId = model.getId();

                // For models built by EB, the dimension is also dropped from the model's cube,
                // using a dataset built from the model id and number. The group control rules are
                // then stripped of the dimension.
                if(model.isModelByEB()){
                    ShrekOlapServiceHelper.dropCubeDimension(modelCache.getModelobj(), new Dataset(modelId, model.getNumber()), this.getDimInfo().getDimension().getNumber());
                    this.getStats().add("over-delete-shrek-dim.");
                    this.updateGroupControlRuleGroupDimsByEb(modelId);
                }

                // For new-style models, the view entries and dataset-dimension rows holding this
                // dimension id are deleted with direct SQL on the epm route. When the model has no
                // default dataset, the method returns here and skips the success notification.
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel",null);
                    if(defaultDataSet!=null){
                        String deleteViewSql="delete from t_eb_viewentry where fdimensionid = ?";
                        DB.execute(BgBaseConstant.epm, deleteViewSql, new Object[]{this.getDimInfo().getDimension().getId()});
                        String deleteSql="delete from t_eb_datasetdim where fdatasetdim = ?";
                        DB.execute(BgBaseConstant.epm, deleteSql, new Object[]{this.getDimInfo().getDimension().getId()});

                        //shrek删除维度
                        if(ShrekOlapServiceHelper.needDMLOlap(defaultDataSet.getDynamicObject("model"))){
                            // The cube drop uses a dataset built from the default dataset's id and
                            // number, the view ids of its business model and the cached dimension.
                            // It runs only when needDMLOlap returns true for the dataset's model.
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                            Dataset dataset = new Dataset(defaultDataSet.getLong("id"), defaultDataSet.getString("number"));
                            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(defaultDataSet.getLong("businessmodel.id")));
                            dataset.addDimension(modelCacheHelper.getDimension(this.getDimInfo().getDimension().getId()));
                            ShrekOlapServiceHelper.dropCubeDimensions(model, dataset);
                            this.getStats().add("over-delete-shrek-dim.");
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception ex) {
                log.error("delete-dim-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Loads the model's control rules whose group value is above zero. From each rule it removes
     * every group-dimension entry and every condition-range entry that points at the deleted
     * dimension; for example, a rule grouped by dimensions A and D keeps only A when D is deleted.
     * All loaded rules are saved back together, changed or not, and nothing is saved when none are
     * found.
     */
    private void updateGroupControlRuleGroupDimsByEb(Long modelId) {
        //查询体系下的分组控制规则
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
        if (CollectionUtils.isNotEmpty(groupControlRuleCollection)) {
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
            for (DynamicObject groupControlRule : groupControlRuleList) {
                //分组维度
                DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
                groupDims.removeIf(groupDim -> groupDim.getDynamicObject("groupdim").getLong("id") == this.getDimInfo().getDimension().getId());
                //条件范围维度
                DynamicObjectCollection oboMemRanges = groupControlRule.getDynamicObjectCollection("obomemranges");
                oboMemRanges.removeIf(oboMemRange -> oboMemRange.getDynamicObject("obodim").getLong("id") == this.getDimInfo().getDimension().getId());
            }
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterAction() {
        // The tree and member list are rebuilt only when the owning plugin is a
        // BaseDimensionManager; other plugins get only the log entry and the CubeUtils call.
        super.afterAction();
        if (this.getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) this.getPlugin()).initDimensionTree(BaseDimensionManager.EnumTime.A);
            ((BaseDimensionManager) this.getPlugin()).refreshMember();
        }
        String opName = ResManager.loadKDString("删除维度", "DimensionManagerList_26", "epm-eb-formplugin", new Object[0]);
        // The model number and the dimension number fill the two placeholders of the log text.
        String opDescription = ResManager.loadResFormat("体系：(%1)删除维度：(%2)", "DimensionManagerList_24", "epm-eb-formplugin", new Object[]{this.getDimInfo().getModel().getNumber(), this.getDimInfo().getDimension().getNumber()});
        this.writeLog(opName, opDescription);
        // Finally tells CubeUtils the dimension was deleted, keyed by model id and dimension id.
        CubeUtils.get().deleteDimension(this.getDimInfo().getModel().getId(), this.getDimInfo().getDimension().getId());
    }

}
