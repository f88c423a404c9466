/*
 * Shows a list of conflicting rows decoded from the Base64 "infos" show parameter, where each item
 * is a string map carrying at least a template and a row index. The items are regrouped by
 * template, with duplicates dropped and each group ordered by numeric row index, then written into
 * the entry grid. On the button click the selected rows are turned into a map from template id to
 * distinct row numbers. That map is sent back to the parent serialized as Base64, and the dialog
 * closes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 申报模版编辑/新建-冲突行提示框
 */
public class ConflictRowTipPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_clear");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDimsVisible();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String infos = (String) formShowParameter.getCustomParam("infos");
        List<Map<String, String>> showInfos = (List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(infos);
        //排序
        List<Map<String, String>> showInfoInSort = sortByTemplateAndRowIndex(showInfos);
        for (int i = 0; i < showInfoInSort.size(); i++) {
            // Rows are appended one by one, so the entry row index equals the position i in the
            // sorted list.
            this.getModel().createNewEntryRow("entryentity");
            Map<String, String> showInfo = showInfoInSort.get(i);
            //页签
            setColValue(i, showInfo, DataType.LongType, "template", "conflictentity");
            //单据编号
            setColValue(i, showInfo, DataType.StringType, "rowindex", "conflictbillno");
        }
    }

    /**
     * Only the order inside a template is sorted. Templates follow HashMap iteration order, and
     * identical maps under the same template are kept once.
     */
    private List<Map<String, String>> sortByTemplateAndRowIndex(List<Map<String, String>> showInfos) {
        List<Map<String, String>> showInfoInSort = new ArrayList<>(16);
        // K-页签，V-展示信息
        Map<String, List<Map<String, String>>> showInfoInTemplate = new HashMap<>(16);
        // 整理好每个页签中的数据
        for (Map<String, String> showInfo : showInfos) {
            String template = showInfo.get("template");
            List<Map<String, String>> list = showInfoInTemplate.computeIfAbsent(
                    template, k -> new ArrayList<>(16));
            // 去除重复数据
            if (!list.contains(showInfo)) {
                list.add(showInfo);
            }
        }

        // Each template group is sorted by row index before being appended.
        showInfoInTemplate.values().forEach(e -> showInfoInSort.addAll(sortWithRowIndex(e)));

        return showInfoInSort;
    }

    private List<Map<String, String>> sortWithRowIndex(List<Map<String, String>> showInfoInTemplate) {
        List<Map<String, String>> showInfoInSort = new ArrayList<>(16);
        // K-行号，V-展示信息
        Map<String, List<Map<String, String>>> showInfoInRowIndex = new HashMap<>(16);
        // 整理每个页签中信息
        for (Map<String, String> showInfo : showInfoInTemplate) {
            String template = showInfo.get("rowindex");
            List<Map<String, String>> list = showInfoInRowIndex.computeIfAbsent(
                    template, k -> new ArrayList<>(16));
            // 去除重复数据
            if (!list.contains(showInfo)) {
                list.add(showInfo);
            }
        }
        // 循环将 rowindex较小的 加入待返回的 showInfoInSort
        int size = showInfoInRowIndex.size();
        for (int i = 0; i < size; i++) {
            String minIndex = getMinIndex(showInfoInRowIndex);
            // Removing the key after each pick lets the next getMinIndex call find the next
            // smallest.
            showInfoInSort.addAll(showInfoInRowIndex.remove(minIndex));
        }
        return showInfoInSort;
    }

    private String getMinIndex(Map<String, List<Map<String, String>>> showInfoInRowIndex) {
        // An empty map yields null; the caller loops only as many times as there are keys, so this
        // is never reached with an empty map.
        String minIndex = null;
        for (Map.Entry<String, List<Map<String, String>>> showInfo : showInfoInRowIndex.entrySet()) {
            String key = showInfo.getKey();
            // 初始化最小
            if (minIndex == null) {
                minIndex = key;
                continue;
            }
            // 按数值比较行号
            if (ConvertUtils.toLong(key) < ConvertUtils.toLong(minIndex)) {
                minIndex = key;
            }
        }
        return minIndex;
    }

    /**
     * Each key is both the lookup key in the info map and the field name in the entry row. Null or
     * empty values leave the field untouched, and types other than Long or String are ignored.
     */
    private void setColValue(int i, Map<String, String> showInfo, DataType type, String... keys) {
        for (String key : keys) {
            String value = showInfo.get(key);
            if (!StringUtils.isEmpty(value)) {
                if (DataType.LongType.equals(type)) {
                    this.getModel().setValue(key, ConvertUtils.toLong(value), i);
                } else if (DataType.StringType.equals(type)) {
                    this.getModel().setValue(key, value, i);
                }
            }
        }
    }

    private void setDimGroup(String dimGroup, int i) {
    }

    private void setDimsVisible() {
        // Hides the controls dim1 to dim6.
        for (int i = 1; i < 7; i++) {
            this.getView().setVisible(false, "dim" + i);
        }
    }

    /**
     * btn_clear is the only click listener registered, so any click here returns the selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<Long, List<Integer>> retData = new HashMap<>(16);
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // With no selection an empty map is still returned to the parent.
        if (rows != null && rows.length != 0) {
            for (int row : rows) {
                DynamicObject template = (DynamicObject) this.getModel().getValue("template", row);
                if (template == null) {
                    continue;
                }
                long templateId = template.getLong("id");
                Object rowindex = this.getModel().getValue("rowindex", row);
                if (rowindex == null) {
                    continue;
                }
                List<Integer> rowList = retData.computeIfAbsent(
                        templateId, k -> new ArrayList<>(16));
                // Row indexes must be numeric text; a non-numeric value makes parseInt throw.
                Integer clearRow = Integer.parseInt(rowindex.toString());
                if (!rowList.contains(clearRow)) {
                    rowList.add(clearRow);
                }
            }
        }
        this.getView().returnDataToParent(SerializationUtils.serializeToBase64(retData));
        this.getView().close();
    }
}
