/*
 * Collects the ids of template entities that belong to one model and to a set of datasets, leaving
 * out templates in interim status. The business-model overload first looks up that model's
 * datasets and then hands them to the list overload. Both return a new mutable set, which is empty
 * when nothing matches.
 */
package kd.epm.eb.formplugin.template.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.utils.DatasetServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateHelper {

    /**
     * 查询下面的模板
     */
    public static Set<Long> queryTemplateId(Long modelId, Long businessModelId){
        List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelId);
        // A business model with no datasets returns an empty set at once, so the dataset "in"
        // filter is never built from an empty or null list.
        if(CollectionUtils.isEmpty(dataSetIdByBizModelId)) {
            return new HashSet<>(16);
        }
        return queryTemplateId(modelId, dataSetIdByBizModelId);
    }

    /**
     * 查询下面的模板
     */
    public static Set<Long> queryTemplateId(Long modelId, List<Long> dataSetList){
        Set<Long> result = new HashSet(16);

        // 排除临时状态的模板
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dataset", "in", dataSetList);
        qFilter.and("templatestatus", "!=", TemplateStatus.INTERIM.getValue());

        // Only the id field is loaded; a null or empty load result returns the empty set
        // unchanged.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity", "id", qFilter.toArray());
        if(null == load || load.length == 0){
            return result;
        }
        for(DynamicObject dynamicObject : load){
            Long templateId = dynamicObject.getLong("id");
            result.add(templateId);
        }
        return result;
    }
}
