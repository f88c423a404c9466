/*
 * Reads and writes the current user's column hide and freeze settings for apply templates, stored
 * as rows of eb_apusertemplateformat scoped by model, template and user. Both read methods turn
 * each stored row into a FormatColumn keyed by its column key, one grouped by template and one for
 * a single template. saveFormat replaces the user's rows for one template by deleting the old rows
 * and saving the new ones in one transaction. The class is a singleton reached through getInstance
 * and holds no per-call state.
 */
package kd.epm.eb.formplugin.applybill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

public class BgUserTemplateFormatService {
    private final static Log log = LogFactory.getLog(BgUserTemplateFormatService.class);
    /**
     * Eagerly built single instance; the private constructor below keeps callers on getInstance.
     */
    private static BgUserTemplateFormatService instance = new BgUserTemplateFormatService();

    private BgUserTemplateFormatService() {
    }

    public static BgUserTemplateFormatService getInstance() {
        return instance;
    }

    /**
     * 获取当前用户在各申报模板上的列隐藏/冻结设置
     */
    public Map<Long, Map<String, FormatColumn>> getTemplateColumnsFormat(List<Long> templateIds, Long modelId) {
        // The user filter uses the current session user, so each user sees only their own
        // settings.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("applytemplate", "in", templateIds);
        qfBuilder.add("user", "=", UserUtils.getUserId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_apusertemplateformat",
                "id,applytemplate,columnkey,column,ishide,isfreeze", qfBuilder.toArrays());
        Map<Long, Map<String, FormatColumn>> map = new HashMap<>();

        for (DynamicObject object : dynamicObjects) {
            FormatColumn column = new FormatColumn();
            Long applyTemplateId = object.getLong("applytemplate");
            column.setKey(object.getString("columnkey"));
            column.setTitle(object.getString("column"));
            // Visible is the inverse of the stored hide flag; both flags are cast and unboxed, so
            // a null flag value would throw here.
            column.setVisible(!(Boolean) object.get("ishide"));
            column.setFreeze((Boolean) object.get("isfreeze"));

            // Groups columns by template; a duplicate column key within one template keeps the
            // last row read.
            Map<String, FormatColumn> keyColumn = map.computeIfAbsent(applyTemplateId, k -> new HashMap<>());
            keyColumn.put(column.getKey(), column);
            map.put(applyTemplateId, keyColumn);
        }
        return map;
    }

    /**
     * Same query and row mapping as the multi-template read, but returns a flat map for one
     * template; a duplicate column key keeps the later row.
     */
    public Map<String, FormatColumn> getSingleTemplateColumnsFormat(Long applyTemplateId, Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("applytemplate", "=", applyTemplateId);
        qfBuilder.add("user", "=", UserUtils.getUserId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_apusertemplateformat",
                "id,applytemplate,columnkey,column,ishide,isfreeze", qfBuilder.toArrays());

        Map<String, FormatColumn> map = new HashMap<>();
        for (DynamicObject object : dynamicObjects) {
            FormatColumn column = new FormatColumn();
            String columnkey = object.getString("columnkey");
            column.setKey(columnkey);
            column.setTitle(object.getString("column"));
            column.setVisible(!(Boolean) object.get("ishide"));
            column.setFreeze((Boolean) object.get("isfreeze"));

            map.put(columnkey, column);
        }
        return map;
    }

    /**
     * Only rows whose hide or freeze text is "true" are stored, e.g. hide "true" with freeze
     * "false" is kept while a row with both "false" is dropped. A column with no stored row is
     * therefore read back as visible and not frozen.
     */
    public void saveFormat(List<DynamicObject> dynamicObjects, Long modelId, Long templateId) {

        // 构造用户历史记录数据
        List<DynamicObject> result = new ArrayList<>();
        for(DynamicObject dynamicObject : dynamicObjects) {
            if ("true".equals(dynamicObject.getString("hide")) || "true".equals(dynamicObject.getString("freeze"))) {
                DynamicObject obj = getNewDynamicObject("eb_apusertemplateformat");
                obj.set("model", modelId);
                obj.set("applytemplate", templateId);
                obj.set("user", UserUtils.getUserId());
                obj.set("column", dynamicObject.get("columnname"));
                obj.set("ishide", dynamicObject.get("hide"));
                obj.set("isfreeze", dynamicObject.get("freeze"));
                obj.set("columnkey", dynamicObject.getString("columnkey"));

                result.add(obj);
            }
        }
        // 删除用户历史记录数据后保存新数据
        try (TXHandle tx = TX.required()) {
            try {
                deleteFormat(modelId, UserUtils.getUserId(), templateId);

                SaveServiceHelper.save(result.toArray(new DynamicObject[result.size()]));
            } catch (Throwable e1) {
                log.error(e1);
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    public void deleteFormat(Long modelId, Long userId, Long applyTemplateId) {
        // With no model or user the method returns without deleting anything.
        if (modelId == null || userId == null) {
            return;
        }
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("user", "=", userId);
        QFilter qf3 = new QFilter("applytemplate", "=", applyTemplateId);
        // All three filters must match, so only this user's rows for this model and template are
        // removed.
        DeleteServiceHelper.delete("eb_apusertemplateformat", new QFilter[]{qf1, qf2, qf3});
    }

    private DynamicObject getNewDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
