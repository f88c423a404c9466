/*
 * Finds each canvas item of type "report", reads the template id from its config under
 * reportModel.tempId, loads that template's stored data from eb_templateentity, and keeps the
 * serialized data string in the view's page cache under "report_" plus the item id. When an item
 * has no usable id or its template has no data, build removes that key instead. getTemplateModel
 * runs the query and also parses the data into a template model, but build uses only the string
 * half of the pair.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

/**
 * 画布报表组件：按组件配置的模板构造报表的虚拟视图（模板模型存入页面缓存，键为 report_组件ID）。
 */
public interface IReportHelper {

    String REPORT_TYPE = "report";
    /**
     * Keys are this prefix joined with the item id, so an item with id 42 is cached under
     * "report_42".
     */
    String CACHE_PREFIX = "report_";

    /**
     * 为各报表组件构造虚拟视图：读取组件配置（c.reportModel.tempId）的模板，把模板模型放入页面缓存。
     */
    static void build(List<CustomItem> itemList, IFormView view) {
        if (itemList == null || view == null) {
            return;
        }
        for (CustomItem item : itemList) {
            // Items of another type and items without a config are skipped, and their cache
            // entries are left untouched.
            if (!REPORT_TYPE.equals(item.getType()) || item.getC() == null) {
                continue;
            }
            JSONObject reportModel = item.getC().getJSONObject("reportModel");
            Long tempId = reportModel == null ? null : IDUtils.toLong(reportModel.get("tempId"));
            if (IDUtils.isEmptyLong(tempId)) {
                // Removing the key here means a report whose template id was cleared no longer
                // reads data from the cache.
                view.getPageCache().remove(CACHE_PREFIX + item.getId());
                continue;
            }
            Pair<ITemplateModel, String> templateModel = getTemplateModel(tempId);
            if (templateModel.getRight() == null) {
                view.getPageCache().remove(CACHE_PREFIX + item.getId());
            } else {
                view.getPageCache().put(CACHE_PREFIX + item.getId(), templateModel.getRight());
            }
        }
    }

    /**
     * 模板的模型及其序列化串（eb_templateentity.data）；模板不存在或无数据时两者皆为 null。
     */
    static Pair<ITemplateModel, String> getTemplateModel(Object templateId) {
        Long id = IDUtils.toLong(templateId);
        if (IDUtils.isEmptyLong(id)) {
            return Pair.of(null, null);
        }
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "id,data",
                new QFilter("id", "=", id).toArray());
        String data = template == null ? null : template.getString("data");
        // A missing row and an empty data column both give (null, null), so build only needs to
        // test the right side.
        if (StringUtils.isEmpty(data)) {
            return Pair.of(null, null);
        }
        // The pair holds the parsed model and the raw string it was parsed from; build caches only
        // the string.
        return Pair.of(FixtemplateSerializerUtil.read(data), data);
    }
}
