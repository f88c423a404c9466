/*
 * Defines the mixin that form, bill, list and base plugins implement to enforce main/sub model
 * control on their operations. isMainSubPlugin gates a screen in two ways: its lowercased entity
 * id must be on a per-plugin-kind whitelist, and a query must show the model has a nonzero level.
 * canDoOperation builds a ControlParam from the caller's controlType, runs the operation-specific
 * checks and hands off to BgmdMainSubControlHelper. updateSubSign runs after a change to flag or
 * renumber matching rows in every sub model. Each hook defaults to an inert value, so a plugin is
 * controlled only once it overrides getBaseName and getControlTypeMap.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;

import org.apache.commons.collections.CollectionUtils;

/**
 * 需要主子体系管控提供的方法
 *(k-v)，controlType表示调用方产生，同一操作，同一实体下，一个controlType代表一种调用方式
 **/
public interface BgmdMainSubController {
    final static  Log log =  LogFactory.getLog(BgmdMainSubController.class);
    /**
     * 是否在数据的调用类型中
     */
    Set<String> mainSubPluginSetBasePlugin =  Sets.newHashSet(
        "eb_applicationscenario"
        ,"epm_accountmembertree"
        ,"epm_audittrialmembertree"
        ,"epm_changetypemembertree"
        ,"epm_currencymembertree"
        ,"epm_entitymembertree"
        ,"epm_metricmembertree"
        ,"epm_userdefinedmembertree"
        ,"epm_versionmembertree"
        ,"eb_templateentity"
        ,"eb_dataset"
        ,"eb_customproperty"
        ,"eb_datasetcatalog"
        ,"eb_templatecatalog"
        ,"epm_dimension"
        ,"eb_viewmember"
    );

    /**
     * This whitelist is used when the implementer is a MainSubAbstractBillPlugin. Entries are
     * compared against the lowercased entity id, so they must be written in lower case.
     */
    Set<String> mainSubPluginSetBillPlugin =  Sets.newHashSet(
        "eb_periodvariable"
        ,"eb_dimensionvariable"
    );

    /**
     * This whitelist is used for MainSubAbstractFormPlugin implementers. Repeated entries such as
     * epm_sysimport_entity collapse into one element of the set.
     */
    Set<String> mainSubPluginSetFormPlugin =  Sets.newHashSet(
       "eb_datasetlist","epm_dimensionmanager","eb_setcustomproperty"
       ,"eb_addbusinessmodel","epm_sysimport_entity"
       ,"eb_examine","eb_appscenariolist","eb_organizationview"
       ,"eb_addanalyzeview","eb_examinecategory"
       ,"eb_accountupdate","epm_sysimport_entity","epm_sysimport_account"
    );

    /**
     * This whitelist is used for MainSubAbstractListPlugin implementers and is matched against the
     * lowercased entity id like the others.
     */
    Set<String> mainSubPluginSetListPlugin =  Sets.newHashSet(
        "eb_bizrulegrouplist2","eb_businessmodellist","eb_examinelist"
        ,"eb_rulemanage4", "epm_variablemanager",
        "eb_templatelist"
    );


    /**
     * 判断当前界面是否是主子体系的管控界面
     *
     * @return 是: true, 不是: false
     */
    default Boolean isMainSubPlugin(IFormView getView) {
        // A null set, where the implementer matches none of the four plugin kinds, yields false.
        // The model query in checkIsMainSubModel runs only when the entity id is in the set,
        // because && short-circuits.
        Set<String> set = getMainSubPluginSet();
        if(CollectionUtils.isNotEmpty(set)){
            return set.contains(getBaseNameByView(getView)) && checkIsMainSubModel();
        }
        return false;
    }

    default Set<String> getMainSubPluginSet(){
        // The instanceof checks run in this order and the first match wins. An implementer that is
        // several of these kinds therefore gets the earlier set.
        if(this instanceof MainSubAbstractBasePlugin){
            return mainSubPluginSetBasePlugin;
        }
        else if(this instanceof MainSubAbstractBillPlugin){
            return mainSubPluginSetBillPlugin;
        }
        else if(this instanceof MainSubAbstractFormPlugin){
            return mainSubPluginSetFormPlugin;
        }
        else if(this instanceof MainSubAbstractListPlugin){
            return mainSubPluginSetListPlugin;
        }
        // Any other implementer gets null, which isMainSubPlugin treats as not controlled.
        return null;
    }

    default String getBaseNameByView(IFormView getView){
        if(getView!=null && getView.getEntityId()!=null){
            // The id is lowercased so mixed-case entity ids still match the lowercase whitelists.
            // A null view or entity id yields "", which matches no entry.
            return getView.getEntityId().toLowerCase();
        }
        return "";
    }
    /**
     * Description 模型信息
     *
     * @return java.lang.Long
     */
    Long getModelId();


    /**
     * Description 检查当前模型是不是主子体系模型
     *
     * @return java.lang.Boolean
     */
    default Boolean checkIsMainSubModel() {
        Long modelId = getModelId();
        // A null or zero id means no model is chosen. Otherwise the result is true only if an
        // epm_model row with this id has a level other than 0.
        if (modelId != null && modelId != 0) {
            QFilter qFilter = new QFilter("id", "=", modelId);
            qFilter.and("level", "!=", 0);
            return QueryServiceHelper.exists("epm_model", qFilter.toArray());
        } else {
            return false;
        }
    }


    ///////////////////////////////////////////////需要调用方提供的方法//////////////////////////////////////////////////

    /**
     * 是否允许操作
     *
     * @param controlType 操作类型
     * @return java.lang.Boolean
     */
    default Boolean canDoOperation(String controlType) {
        // Delegates with null otherParams, which the default getNumbers ignores.
        return canDoOperation(controlType,null);
    }


    /**
     * 是否允许操作
     *
     * @param controlType 操作类型
     * @param otherParams 调用方传入的其他参数
     * @return java.lang.Boolean
     */
    default Boolean canDoOperation(String controlType, Map<String, Object> otherParams){
        //首先判断，当前字段是否属于被管控字段
        if (getModelId() == null || getModelId()==0){
            // With no model selected there is nothing to control, so the operation is allowed.
            return true;
        }
        // An operation is controlled only when the implementer returns a base name and maps
        // controlType to a MainSubControlMsg. With the default hooks both are null, so the method
        // falls through to return true.
        if (!StringUtils.isEmpty(getBaseName(controlType))
            && getControlTypeMap()!=null
            && getControlTypeMap().get(controlType)!=null) {
            //属于被管控对象，获取管控配置
            int modelType = BgmdMainSubControlHelper.getInstance().checkModelType(getModelId());
            MainSubControlMsg mainSubControlMsg = getControlTypeMap().get(controlType);
            // The operation code stored in the MainSubControlMsg decides which checks run, not the
            // caller's controlType key. For example, a key mapped to "2" is treated as a delete.
            ControlParam controlParam = new ControlParam(getModelId(), getBaseName(controlType)
                    , mainSubControlMsg.getControlType(),modelType,getControlField(controlType));
            controlParam.setModelTag(getModelTag());
            controlParam.setDataMete(getDataMeta(controlType));
            controlParam.setAddAndUpdate(getAddAndUpdate());
            // Delete ("2") and paste/cut ("5") both record the selected list ids and let
            // deleteValidate veto. The default deleteValidate always passes.
            if (StringUtils.equals(BgmdMainSubControlConstant.OPERATION_DELETE, mainSubControlMsg.getControlType())
               || StringUtils.equals(BgmdMainSubControlConstant.OPERATION_PASTEANDCUT, mainSubControlMsg.getControlType())){
                //如果是删除，由于在主体系删除的信息，需要判断子体系中是不是存在，则需要再次确认
                controlParam.setDeleteIds(getMainSubSelectRowIds(controlType));
                // A veto throws a business exception rather than returning false, so the caller's
                // operation stops with the message shown to the user.
                if (!deleteValidate(controlParam,controlType)) {
                    throw new KDBizException(ResManager.loadKDString("子体系存在数据，禁止当前操作。","BgmdMainSubControlHelper_2",
                        "epm-eb-formplugin"));
                }
            }
            if (StringUtils.equals(BgmdMainSubControlConstant.OPERATION_ADD, mainSubControlMsg.getControlType())
               || StringUtils.equals(BgmdMainSubControlConstant.OPERATION_UPDATE, mainSubControlMsg.getControlType())){
                //不是导入操作
                Set<String> set = getNumbers(controlType, otherParams);
                // With no numbers to check, the method returns true at once and skips the helper's
                // final canDoOperation.
                if(CollectionUtils.isEmpty(set)){
                    return true;
                }
                Boolean needCheckNumber = needCheckNumber(controlType);
                // This check runs only when the implementer opts in. getCheckNumberQFilter may
                // narrow the query, and a clash of any number in set with the main or any sub
                // model throws.
                if (needCheckNumber) {
                    QFilter qFilter = getCheckNumberQFilter(controlParam,controlType);
                    if(!BgmdMainSubControlHelper.getInstance().checkAllMainSubNumber(qFilter,controlParam.getModelId(),controlParam.getDataMete(),set)){
                        throw new KDBizException(ResManager.loadKDString("与当前体系的主体系或子体系编码相同，不允许新增。","BgmdMainSubControlHelper_3",
                            "epm-eb-formplugin"));
                    }
                }
                // The numbers and both filters are stored on controlParam for the helper's final
                // check.
                controlParam.setNumbers(set);
                controlParam.setAddValidateQFilter(addValidateQFilter(set, controlType));
                controlParam.setCustomQFilter(getCustomQFilter(controlParam,controlType));
            }
            // Only exceptions or side effects of importFileValidate affect the outcome, since its
            // return value is not read here. The same holds for checkSubHasData on add-child ("4")
            // below.
            if (StringUtils.equals(BgmdMainSubControlConstant.OPERATION_IMPORT, mainSubControlMsg.getControlType())) {
                //是导入操作
                importFileValidate(controlParam, otherParams, controlType);
            }
            if(StringUtils.equals(BgmdMainSubControlConstant.OPERATION_ADD_SUB, mainSubControlMsg.getControlType())){
                checkSubHasData(controlParam, controlType);
            }
            // After the operation-specific checks, the helper makes the final allow/deny decision
            // for every controlled operation code.
            return BgmdMainSubControlHelper.getInstance().canDoOperation(controlParam);
        }
        return true;
    }

    /**
     * 修改同步状态
     */
    default void updateSubSign(String controlType, String mainNumber, Set<Long> ids){
        updateSubSign(controlType,Sets.newHashSet(mainNumber),ids);
    }

    /**
     *  修改子体系状态
     * @param controlType 操作类型
     * @param mainNumber 主体系实体编码集合
     * @param ids 已经修改的数据实体Id
     */
    default void updateSubSign(String controlType, Set<String> mainNumber, Set<Long> ids){
        updateSubSign(controlType, mainNumber, ids,null);
    }


    /**
     * Runs after the caller's change, flagging the affected rows in every sub model of the current
     * model. qFilter only narrows the number-based lookup used when ids is empty.
     */
    default void updateSubSign(String controlType, Set<String> mainNumber, Set<Long> ids, QFilter qFilter){
        if (getModelId() == null || getModelId()==0){
            return;
        }
        log.info("BgmdMainSubController updateSubSign condition1 true");
        if (!StringUtils.isEmpty(getBaseName(controlType))
            && getModelId()!=0
            && getControlTypeMap()!=null && (!getControlTypeMap().isEmpty())) {
            log.info("BgmdMainSubController updateSubSign condition2 true");
            if (!StringUtils.isEmpty(controlType)
                && getControlTypeMap().get(controlType)!=null) {
                log.info("BgmdMainSubController updateSubSign condition3 true");
                Boolean needCheckNumber = needCheckNumber(controlType);
                String sign = null;
                // The literal codes mirror the constants. "1" (update) and "6" (import) get
                // SYNC_STATUS_UPDATE, and "2" (delete) gets SYNC_STATUS_DELETE. Any other code,
                // including add "0", leaves sign null, so nothing is written.
                if ("1".equals(getControlTypeMap().get(controlType).getControlType())) {
                    // For updates that opt into number checks, a number that clashes with the main
                    // or any sub model throws before any sub row is touched.
                    if (needCheckNumber && CollectionUtils.isNotEmpty(mainNumber)) {
                        // 这里将本地的编码放置到上下文中，来处理新增问题
                        Set<String> numbers = Sets.newHashSet(mainNumber);
                        if(!BgmdMainSubControlHelper.getInstance().checkAllMainSubNumber(
                            getModelId(),getDataMeta(controlType),numbers)){
                            throw new KDBizException(ResManager.loadKDString("与当前体系的主体系或子体系编码相同，不允许新增。","BgmdMainSubControlHelper_3",
                                "epm-eb-formplugin"));
                        }
                    }
                    //修改
                    sign = BgmdMainSubControlConstant.SYNC_STATUS_UPDATE;
                } else if ("2".equals(getControlTypeMap().get(controlType).getControlType())) {
                    //删除
                    sign = BgmdMainSubControlConstant.SYNC_STATUS_DELETE;
                } else if ("6".equals(getControlTypeMap().get(controlType).getControlType())) {
                    //导入
                    sign = BgmdMainSubControlConstant.SYNC_STATUS_UPDATE;
                }
                log.info("BgmdMainSubController updateSubSign sign :" + sign);
                if (StringUtils.isNotEmpty(sign)) {
                    // Nothing is written when the model has no sub models.
                    Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
                    log.info("BgmdMainSubController updateSubSign subIds :" + SerializationUtils.toJsonString(subIds));
                    if (CollectionUtils.isNotEmpty(subIds)) {
                        // An explicit getDataMeta wins; otherwise the helper derives the entity
                        // name from the base name. A blank result skips the update.
                        String dataMete = getDataMeta(controlType)==null?BgmdMainSubControlHelper.getInstance().getDateMete(getBaseName(controlType)):getDataMeta(controlType);
                        log.info("BgmdMainSubController updateSubSign ：" + controlType 
                            + "," + SerializationUtils.toJsonString(mainNumber) 
                            + "," + SerializationUtils.toJsonString(ids)
                            + "," + SerializationUtils.toJsonString(subIds) 
                            + "," + dataMete);
                        if (StringUtils.isNotEmpty(dataMete)) {
                            // Without caller ids, sub rows are found by main number, optionally
                            // filtered by qFilter, and getDataIdsFromSub is tried if that finds
                            // none. With ids, the set is first widened by getAllChildren and then
                            // mapped to the matching sub-model rows.
                            if (CollectionUtils.isEmpty(ids)) {
                                ids = BgmdMainSubControlHelper.getInstance().getDataIdsByNumber(dataMete, mainNumber, subIds,qFilter);
                                if (CollectionUtils.isEmpty(ids)) {
                                    ids = BgmdMainSubControlHelper.getInstance().getDataIdsFromSub(dataMete, mainNumber, subIds);
                                }
                            } else {
                                ids = getAllChildren(controlType, ids);
                                ids = BgmdMainSubControlHelper.getInstance().getDataIdsByIds(dataMete, ids, subIds);
                            }
                            log.info("BgmdMainSubController updateSubSign ids1：" + SerializationUtils.toJsonString(ids));
                            // In number-check mode the sub rows get a model number instead of a
                            // status. The first element of mainNumber is only tested for
                            // non-emptiness and then replaced by getMainSubModelNumber(), whose
                            // default null means nothing is written. sign is then cleared, so the
                            // final call passes null.
                            if (needCheckNumber) {
                                List<String> list = new ArrayList<>(mainNumber);
                                if(CollectionUtils.isNotEmpty(list)) {
                                    String number = list.get(0);
                                    if(StringUtils.isNotEmpty(number)){
                                        number = getMainSubModelNumber();
                                    }
                                    if(StringUtils.isNotEmpty(number)) {
                                        BgmdMainSubControlHelper.getInstance().updateSubMainNumber(dataMete, ids, number);
                                    }
                                }
                                sign = null;
                            }
                            log.info("BgmdMainSubController updateSubSign ids2：" + SerializationUtils.toJsonString(ids));
                            // Writes sign, which may be null in number-check mode, onto the
                            // resolved sub rows.
                            BgmdMainSubControlHelper.getInstance().updateSubSign(dataMete, sign, ids);
                        }
                    }
                }
            }
        }
    }

    default String getBaseName(String controlType){
        // Returning null keeps the implementer out of every control path; controlled plugins
        // override this per controlType.
        return null;
    }

    /**
     * 获取控制类型
     *
     * @return
     */
    default Map<String, MainSubControlMsg> getControlTypeMap() {
        // Maps the caller's controlType keys to their control messages. A null or empty map
        // disables both canDoOperation's checks and updateSubSign.
        return null;
    }

    /**
     * 当前方法的操作字段，默认返回 null
     *
     * @return
     */
    default String getControlField(String controlType){
        return null;
    }


    /**
     * 列表控件标识，默认返回 billlistap
     *
     * @return
     */
    default String getEntityTag(){
        return BgmdMainSubControlConstant.BILLLIST_TAG;
    }


    /**
     * 获取当前实体对应的实体名称，一个控制类型对应一个实体值
     *
     * @return
     */
    default String getDataMeta(String controlType) {
        return null;
    }

    /**
     * Description: 获取多选行的Id
     *
     * @return java.util.Set<java.lang.Long>
     */
    default Set<Long> getMainSubSelectRowIds(String controlType){
        // Returns an empty set when the implementer is neither a form nor a list plugin. Otherwise
        // it reads the primary keys of the rows selected in the list control named by getEntityTag
        // and converts each with IDUtils.toLong.
        Set<Long> ids = new HashSet<>(16);
        IFormView formView = null;
        if(this instanceof AbstractFormPlugin){
            formView = ((AbstractFormPlugin)this).getView();
        }else if(this instanceof  AbstractListPlugin){
            formView = ((AbstractListPlugin)this).getView();
        }
       if(formView == null){
           return ids;
       }
       BillList billList = formView.getControl(getEntityTag());
        Object[] selectids = billList.getSelectedRows().getPrimaryKeyValues();
        for(Object selectid : selectids){
            ids.add(IDUtils.toLong(selectid));
        }
        return ids;
    }

    /**
     * 当前实体的编码字段名
     * @return
     */
    default String getMainNumberKey(){
        return "number";
    }
    /**
     * 当前实体中模型字段的标识
     * @return
     */
    default String getModelTag(){
        return "model";
    }

    /**
     * Reads the one value of the getMainNumberKey field from the current view's model, so the
     * default set holds at most one element. otherParams is not used here; only overriding
     * implementations can supply several numbers.
     */
    default Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numbers = new HashSet<>(16);
        if(this instanceof AbstractFormPlugin){
            numbers.add((String)((AbstractFormPlugin)this).getView().getModel().getValue(getMainNumberKey()));
        }else if(this instanceof  AbstractListPlugin){
            numbers.add((String)((AbstractListPlugin)this).getView().getModel().getValue(getMainNumberKey()));
        }else if(this instanceof AbstractBasePlugin){
            numbers.add((String)((AbstractBasePlugin)this).getView().getModel().getValue(getMainNumberKey()));
        }
        return numbers;
    }


    /**
     * Description: 新增校验的附加过滤条件
     *
     * @return
     */
    default QFilter addValidateQFilter(Set<String> set,String controlType) {
        return null;
    }

    /**
     * modify:是否增量处理
     * @return
     */
    default Boolean getAddAndUpdate(){
        return false;
    }

    /**
     * 导入模型-的时候的校验，以及导入进来的数据，新增或者更新则是当前模型的数据
     * @param controlParam
     * @param otherParams
     */
    default Boolean importFileValidate(ControlParam controlParam, Map<String, Object> otherParams,String controlType){
        return true;
    }
    /**
     * 删除时的校验
     * @param controlParam
     */
    default Boolean deleteValidate( ControlParam controlParam,String controlType){
        return true;
    }

    /**
     * 删除时判断主体系中删除的，在子体系中是不是都删除了，如果没有删除，则不允许删除
     * @param controlParam
     * @return
     */
    default Object[] checkAllDataFromMainDeleteIds(ControlParam controlParam) {
        // Only the number field of the rows about to be deleted is read. Sub rows are then matched
        // by number across all sub models, not by id.
        QFilter qFilter = new QFilter("id", "in", controlParam.getDeleteIds());
        DynamicObjectCollection mains = QueryServiceHelper.query(controlParam.getDataMete(), getMainNumberKey(), qFilter.toArray());
        if (CollectionUtils.isNotEmpty(mains)) {
            Set<Long> subIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(getModelId());
            if (CollectionUtils.isNotEmpty(subIds)) {
                Set<String> numbers = new HashSet<>(16);
                mains.forEach(e -> numbers.add(e.getString(getMainNumberKey())));
                QFilter allSubQFilter = new QFilter("model", "in", subIds);
                allSubQFilter.and(getMainNumberKey(), "in",numbers);
                // Sub rows whose sync status is a single space are excluded from the result.
                allSubQFilter.and(BgmdMainSubControlConstant.SUB_SYNC_SIGN, "!=", " ");
                DynamicObjectCollection subs = QueryServiceHelper.query(controlParam.getDataMete(),"id",allSubQFilter.toArray());
                if (CollectionUtils.isNotEmpty(subs)) {
                    // Copies the ids of the matching sub rows. null is returned instead of an
                    // empty array when there are no main rows, no sub models or no matching sub
                    // rows.
                    Object[] result = new Object[subs.size()];
                    for(int i=0;i<subs.size();i++){
                        result[i] = subs.get(i).getLong("id");
                    }
                    return result;
                }else{
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 获取需要一并处理的子级数据id，默认返回传入的ids
     * @param controlType
     * @param ids
     * @return
     */
    default Set<Long> getAllChildren(String controlType, Set<Long> ids){
        // Returns the input unchanged by default. Overrides can add descendant ids so that
        // updateSubSign flags them too.
        return ids;
    }

    /**
     * 是否需要检验编码相同
     * @param controlType 导入时不需要
     * @return
     */
    default Boolean needCheckNumber(String controlType){
        // The default false skips both number-clash checks and the renumbering branch in
        // updateSubSign.
        return  false;
    }

    /**
     *
     * 需要返回主子体系中的命名
     *
     * @return
     */
    default String getMainSubModelNumber(){
        // updateSubSign writes this value as the number on sub rows; the default null means no
        // number is written.
        return null;
    }

    /**
     * 需要返回主子体系中的ID
     *
     * @return
     */
    default Set<Long> getMainSubModelId(){
        return null;
    }

    /**
     * 主子体系是否是联动的
     *
     * @return
     */
    default Boolean mainSubNeedEnabled(){
        return false;
    }

    /**
     * 新增子级时检查子体系是否存在数据
     *
     * @param controlParam
     */
    default Boolean checkSubHasData( ControlParam controlParam,String controlType){
        return false;
    }

    /**
     * Description: 获取自定义的编码判断查询条件
     * @return kd.bos.orm.query.QFilter
     **/
    default QFilter getCustomQFilter(ControlParam controlParam,String controlType) {
        return null;
    }

    /**
     * This is an extra filter passed to checkAllMainSubNumber during the add/update clash check,
     * and it is null by default.
     */
    default QFilter getCheckNumberQFilter(ControlParam controlParam,String controlType) {
        return null;
    }
}
