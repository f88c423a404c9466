/*
 * Static helpers for budget adjustment forms. The isBgm, isEB and isBG checks decide the
 * application scene from the model's report type when a model id is given, and otherwise from the
 * form's app id. setWriteDimMemFilter narrows a query's number filters to members the user may
 * write. The remaining helpers give the template start row and the bill type. The model checks
 * read through ModelCacheContext, and setWriteDimMemFilter calls ModelCacheContext.remove() after
 * its member lookup.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

public class AdjustUtil {

    /**
     * Private, so the class serves only through its static methods.
     */
    private AdjustUtil(){
    }

    /**
     * 是否BGM（含BGMD）应用场景，有模型时按模型判断
     */
    public static boolean isBgm(IFormView view, long modelId){
        // With a model id set, the model's report type decides and the view is not read.
        if(IDUtils.isNotNull(modelId)){
            return isBGMModel(modelId);
        }
        String appnumber = view.getFormShowParameter().getAppId();
        // When the show parameter's app id is none of EB, BG or BGM, the form config's app id is
        // used instead.
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appnumber, view);
        // BGMD counts as BGM here.
        return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD==app;
    }

    /**
     * 判断模型报表类型是否为BGM或BGMD
     */
    public static boolean isBGMModel(long modelId){
        // A zero id returns false without touching the model cache.
        if (modelId == 0){
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);

    }


    /**
     * 是否EB应用场景，有模型时按模型判断
     */
    public static boolean isEB(IFormView view, long modelId){
        if(IDUtils.isNotNull(modelId)){
            return isEBModel(modelId);
        }
        String appnumber = view.getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
        return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appnumber, view);
    }

    /**
     * 判断模型报表类型是否为EB
     */
    public static boolean isEBModel(long modelId){
        if (modelId == 0){
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }


    /**
     * 按维度成员写权限限制编码过滤条件
     */
    public static void setWriteDimMemFilter(List<QFilter> qFilters, Long modelId,Long bizModelId, String dimNumber) {
        // A null permission set returns without adding any filter; an empty set, or one matching
        // no members, still adds a number in filter over an empty set of codes.
        Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId,bizModelId, DataPermTypeEnum.WRITE, true);
        if (writePermMembIds == null){
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCacheHelper.getDimension(dimNumber).getMemberByIds(writePermMembIds);
        Set<String> numbers;
        if (members == null){
            numbers = new HashSet<>(16);
        } else {
            numbers = members.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        }
        // The cache context is released once members are resolved; the rest of the method needs
        // only their codes.
        ModelCacheContext.remove();
        Set<String> numbersQfilter = getNumbersQfilter(qFilters);
        // Existing number in filters are taken out and intersected with the permitted codes: a
        // filter on (A, B) with write access to B and C leaves number in (B).
        if(numbersQfilter.size() > 0){
            numbers.retainAll(numbersQfilter);
        }
        qFilters.add(new QFilter("number", "in", numbers));
    }

    /**
     * 取出并移除已有的 number in 过滤条件，返回其中的编码
     */
    private static Set<String> getNumbersQfilter(List<QFilter> qFilters) {
        Set<String> numbers = new HashSet<>(16);
        // Only plain number in filters with no nests and at least one value are removed. Their
        // deduplicated values are turned into strings and pooled into one set, while every other
        // filter stays in the list.
        qFilters.removeIf( q ->{
               if("number".equals(q.getProperty()) && "in".equals(q.getCP())){
                   List<QFilter.QFilterNest> nests = q.getNests(false);
                   if (nests == null || nests.size() == 0) {
                       Object[] ob = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
                       if (ob != null && ob.length > 0) {
                           for (Object o : ob) {
                               numbers.add(o.toString());
                           }
                           return true;
                       }
                   }
               }
               return false;
        });
        return numbers;
    }

    /**
     * 是否BG应用场景，有模型时按模型判断
     */
    public static boolean isBG(IFormView view,long modelId){
        if(IDUtils.isNotNull(modelId)){
            return isBGModel(modelId);
        }
        String appnumber = view.getFormShowParameter().getAppId();
        if (!ApplicationTypeEnum.EB.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BG.getAppnum().equals(appnumber)
                && !ApplicationTypeEnum.BGM.getAppnum().equals(appnumber)) {
            appnumber = view.getFormShowParameter().getFormConfig().getAppId();
        }
        return ApplicationTypeEnum.BG==ApplicationTypeEnum.getEnumByNumber(appnumber,view);
    }

    /**
     * 判断模型报表类型是否为BG
     */
    public static boolean isBGModel(long modelId){
        if (modelId == 0){
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }



    /**
     * 获取起始行索引
     */
    public static int getBgmStartIndex(long modelId){
       // Template start row index is 16, or 14 for BG models; BGM and EB models keep 16.
       int startIndex = 16; //模板起始行索引
        if (isBGModel(modelId)){
            startIndex = 14;
        }
        return startIndex;
    }

    /**
     * 获取单据类型，未设置时默认为调整
     */
    public static String getFormType(IDataModel dataModel){
        String  formType = (String) dataModel.getValue("billtype");
        // A missing billtype falls back to the adjust bill type's number.
        if(formType==null){
            formType= EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }
}
