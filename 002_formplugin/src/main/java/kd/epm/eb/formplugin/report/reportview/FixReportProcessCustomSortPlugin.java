/*
 * Backs a dialog where the user picks sort dimensions, sort type and order for one area of a fixed
 * report, and hands the result back to the opening form. The caller passes three custom params:
 * sortMap (JSON holding dimList, a list of dimension numbers, and areaIndex), historyInfo (a JSON
 * list of earlier rows) and modelid. afterCreateNewData fills the dimension combo from the model
 * cache and restores those history rows whose dimension is still offered. Clicking btn_ok checks
 * the entry rows and returns a map of areaIndex and a dimList of FixReportSortDiminfoDto in row
 * order, then closes the dialog.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.reportview.dto.FixReportSortDiminfoDto;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 固定报表排序
 */
public class FixReportProcessCustomSortPlugin extends AbstractFormPlugin {

    /**
     * 排序维度编码
     */
    private List<String> sortDimNumber = new ArrayList<>(16);

    @Override
    public void registerListener(EventObject e) {
        // Only btn_ok is registered for clicks, so click() handles no other key.
        super.registerListener(e);
        //注册界面操作事件
        addClickListeners(new String[]{"btn_ok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置维度
        List<String> sortDimNumber = this.getSortDimNumber();
        // getSortDimNumber parses sortMap on first use and keeps the list in the field for later
        // calls.
        if (CollectionUtils.isNotEmpty(sortDimNumber)){
            setDimCombo(sortDimNumber);
        }
        //设置历史数据
        String historyInfoStr = (String)this.getView().getFormShowParameter().getCustomParam("historyInfo");
        if (StringUtils.isNotEmpty(historyInfoStr)){
            // Each history entry is a map with keys dimnumber, sortOrder and orderBy. Entries
            // whose dimnumber is not in the current sort list are dropped, so history [A, X, B]
            // with dimList [A, B] restores two rows, A then B.
            List<Map<String,Object>> historySortInfo = (List<Map<String,Object>>)SerializationUtils.fromJsonString(historyInfoStr, List.class);
            if (CollectionUtils.isNotEmpty(historySortInfo)){
                List<Map<String,Object>> temp = new ArrayList<>(16);
                for (int i = 0; i < historySortInfo.size(); i++){
                    Map<String,Object> map = historySortInfo.get(i);
                    if (sortDimNumber.contains((String) map.get("dimnumber"))){
                        temp.add(map);
                    }
                }
                // All rows are created in one batch, then row i is filled from temp entry i. The
                // writes sit between beginInit and endInit so they happen in the model's init
                // mode.
                this.getView().getModel().batchCreateNewEntryRow("entryentity",temp.size());
                this.getModel().beginInit();
                for (int i = 0; i < temp.size(); i++){
                    Map<String,Object> map = temp.get(i);
                    this.getModel().setValue("dim_combo",(String)map.get("dimnumber"),i);
                    this.getModel().setValue("sort_combo",(String)map.get("sortOrder"),i);
                    this.getModel().setValue("order_combo",(String)map.get("orderBy"),i);
                }
                this.getModel().endInit();
            }
        }
    }
    /**
     * 设置维度下拉框
     * @param sortDimNumber
     */
    private void setDimCombo(List<String> sortDimNumber){
        // Items are labelled with the dimension name and keyed by its number, in sortDimNumber
        // order. Numbers the model cache cannot resolve are skipped, and without a cache helper
        // the combo is left as it is.
        ComboEdit control = (ComboEdit)this.getControl("dim_combo");
        List<ComboItem> items = new ArrayList<>();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (cacheHelper == null){
            return;
        }
        for (String dimNumber : sortDimNumber){
            Dimension dimension = cacheHelper.getDimension(dimNumber);
            if (dimension != null){
                items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {
            //校验维度
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // With no entry rows, the else branch returns an empty dimList for the area. Otherwise
            // rows are checked for a blank dimension and then for duplicates before anything is
            // returned.
            if (CollectionUtils.isNotEmpty(entryentity)){
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dim_combo") == null).findFirst();
                if (dim_combo1.isPresent()){
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。","FixReportProcessCustomSortPlugin_1","epm-eb-formplugin"));
                    return;
                }
                // Duplicates are found by size: rows A, B, A give a set of two, so 3 > 2 and the
                // dialog stays open with an error.
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
                if (entryentity.size() > dim_combo.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项后重试","FixReportProcessCustomSortPlugin_0","epm-eb-formplugin"));
                    return;
                }
                // Each row becomes one DTO built from sort_combo, order_combo, the row's position
                // i+1, dim_combo and true, in that argument order.
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
                for (int i = 0; i < entryentity.size(); i++){
                    DynamicObject dynamicObject = entryentity.get(i);
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo"),dynamicObject.getString("order_combo"),
                            i+1,dynamicObject.getString("dim_combo"),true);
                    sortDiminfoDtos.add(temp);
                }
                // The parent receives a two-key map, areaIndex taken from sortMap and dimList, and
                // the view closes only after the data is returned.
                Map<String, Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex", this.getAreaIndex());
                sortInfo.put("dimList", sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
            }else{
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                Map<String, Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex", this.getAreaIndex());
                sortInfo.put("dimList", sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
            }
        }
    }

    /**
     * 获取modelId
     * @return
     */
    @Override
    public Long getModelId(){
        // Returns 0 when the caller passed no modelid; any other value is converted with
        // IDUtils.toLong.
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid != null){
            return IDUtils.toLong(modelid);
        }
        return 0L;
    }

    public List<String> getSortDimNumber() {
        // sortMap is parsed only while the field is empty, so a non-empty dimList is read once and
        // then reused. An absent sortMap or dimList leaves the empty list in place.
        if (CollectionUtils.isEmpty(sortDimNumber)){
            String sortMap = (String)this.getView().getFormShowParameter().getCustomParam("sortMap");
            if (sortMap != null){
                Map<String, Object> temp = (Map<String, Object>)SerializationUtils.fromJsonString(sortMap, Map.class);
                Object dimList = temp.get("dimList");
                if (dimList != null){
                    sortDimNumber = (List<String>)dimList;
                }
            }
        }
        return sortDimNumber;
    }

    private String getAreaIndex() {
        // sortMap is parsed again on each call. Returns an empty string when sortMap or its
        // areaIndex is absent; otherwise areaIndex is cast to String.
        String sortMap = (String)this.getView().getFormShowParameter().getCustomParam("sortMap");
        if (sortMap != null){
            Map<String, Object> temp = (Map<String, Object>)SerializationUtils.fromJsonString(sortMap, Map.class);
            Object areaIndex = temp.get("areaIndex");
            if (areaIndex != null){
                return (String)areaIndex;
            }
        }
        return "";
    }
}
