/*
 * Works out which member numbers a user may pick in an Excel report-query F7 for one dimension,
 * and lists a dataset's dimension ids. getReportQueryF7Scope has ExcelReportQueryDesigner build
 * the F7 selection event, which also writes the dimension view id into out_params. queryScope then
 * takes the list filters from that event and drops the view filter. It reads member numbers from
 * the dimension's member tree unless queryDimensions reports a view with usage "0". When a source
 * "0" dimension view exists for that dimension in the model, matching eb_viewmember numbers are
 * appended. Numbers are de-duplicated and keep first-seen order.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ExcelReportQuery {

    /**
     * 获取F7选择维度成员的范围
     */
    public List<String> getReportQueryF7Scope(Map<String, Object> param){
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        // A missing F7Key value throws a NullPointerException here.
        String F7Key = param.get(ExcelReportQueryCommon.KEY_F7Key).toString();

        // getF7Select fills this map with the key "viewId", which queryScope passes on to
        // queryDimensions.
        Map<String, Long> out_params = new HashMap<>(16);
        BeforeF7SelectEvent event = new ExcelReportQueryDesigner().getF7Select(modelId, dataSetId, F7Key, out_params);
        return queryScope(modelId, F7Key, event, out_params);

    }

    public List<Long> getDimenstionsByDataSet(Map<String, Object> param){
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));

        // Returns null when the model cache or the dataset's dimension list is absent; otherwise
        // the ids in the cache's order.
        IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
        if(mocalCache == null){
            return null;
        }

        List<Dimension> dimens = mocalCache.getDimensionList(dataSetId);
        if(dimens == null){
            return null;
        }

        List<Long> returns = new ArrayList<>(16);
        dimens.forEach(e-> returns.add(e.getId()));
        return returns;
    }


    /**
     * 收集模型下维度视图对应的维度编码；当前视图的usage为0时返回false
     */
    private boolean queryDimensions(Long modelId, Set<String> dimensions, Map<String, Long> params){
        Long viewId = 0l;
        // With no view id the method returns true without collecting any dimension numbers, so
        // queryScope later skips the eb_viewmember pass.
        if (params == null || params.size() ==0){
            return true;
        }
        viewId = params.get("viewId");

        // Only dimension views of this model whose source is "0" are read.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("source", "=", "0");

        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,usage,dimension.number", qFilter.toArray());
        if (query == null){
            return true;
        }
        // Dimension numbers are gathered row by row; reaching the view that matches viewId with
        // usage "0" returns false at once, so rows after it are not added.
        for (DynamicObject q : query ) {
            dimensions.add(q.getString("dimension.number"));
            if (viewId.compareTo(q.getLong("id")) ==0  && q.getString("usage").compareTo("0") ==0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 查询维度可选范围
     */
    private List<String> queryScope(Long modelId, String F7Key, BeforeF7SelectEvent event, Map<String, Long> params){
        // Returns null when the event has no show parameter or the list has no filter parameter;
        // otherwise the list may still be empty.
        if (null == event ||  null == event.getFormShowParameter())
            return null;
        List<String> returns = new ArrayList<>(16);

        ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
        if(listShowParameter.getListFilterParameter() == null){
            return null;
        }
        Set<String> dimensions = new HashSet<>(16);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        //直接移除View过滤
        for (int i = 0; i < filters.size(); i++) {
            // Only the first filter whose property is "view", in any letter case, is removed; the
            // remaining filters serve both member queries below.
            QFilter qFilter = filters.get(i);
            if(qFilter.getProperty().toUpperCase().compareTo("VIEW")==0){
                filters.remove(i);
                break;
            }
        }

        // The member form is resolved from the F7 key, ignoring case, through SysDimensionEnum.
        String formId = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(F7Key);

        // A false result skips the member-tree query, but the view-member query below can still
        // run.
        if (queryDimensions(modelId, dimensions, params)){

            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId,
                    "id,number ", filters.toArray(new QFilter[0]) , null)){
                if(dataSet!=null){
                    String number;
                    while (dataSet.hasNext()){
                        Row row = dataSet.next();
                        number = row.getString("number");
                        // List.contains keeps first-seen order at the cost of a linear scan per
                        // row.
                        if(!returns.contains(number))
                            returns.add(number);
                    }
                }
            }
        }

        // Without a collected view for this dimension, only the member-tree numbers are returned.
        if (!dimensions.contains(F7Key))
            return returns;

        // The same filters are applied to eb_viewmember, and new numbers are appended after the
        // tree members.
        formId = "eb_viewmember";
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formId,
                "id,number ", filters.toArray(new QFilter[0]) , null)){
            if(dataSet!=null){
                String number;
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    number = row.getString("number");
                    if(!returns.contains(number))
                        returns.add(number);
                }
            }
        }
        return returns;
    }
}
