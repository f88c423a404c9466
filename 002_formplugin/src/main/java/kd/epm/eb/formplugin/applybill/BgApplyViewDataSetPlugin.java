/*
 * Drives the view settings dialog for occupied data. It turns the ROWDIMINFO pairs into checkboxes
 * "dim1".."dimN" and checks the one matching DEFAULTDIMCOLUMN. The checkbox-key-to-column map and
 * the last checked key are kept in the page cache. Property changes make the dimension checkboxes,
 * and also the directchild/alldetail pair, act as single-choice groups. A page-cache flag stops
 * the handler from reacting to its own setValue calls. On confirm, the chosen column and view way
 * go back to the parent as JSON and the dialog closes.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.ViewDataWayEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 预算申报单版面 "查看占用数据" 弹框的 查看设置界面的插件
 */
public class BgApplyViewDataSetPlugin extends AbstractFormPlugin {

    /**
     * Checkbox keys are this prefix plus a 1-based sequence, and propertyChanged routes every
     * property starting with it to the dimension handler.
     */
    private static final String dimItemPreKey = "dim";

    private static final String directChildItem = "directchild";

    private static final String alldetailItem = "alldetail";

    @Override
    public void afterCreateNewData(EventObject e) {
        initDimList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bnt_conform");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("bnt_conform".equals(key)) {
            backDataAndClose();
        }
    }

    private void backDataAndClose() {
        String lastCheckItem = getOrCacheLastCheckItem(null);
        // Unboxed below, so the directchild field must hold a non-null Boolean when confirming.
        Boolean isDirect = (Boolean) getValue(directChildItem, null);
        Map<String, String> result = new HashMap<>(2);
        Map<String, String> itemMap = getOrCacheItemMap(null);
        // The cached map turns the last checked key, e.g. "dim2", back into the column id taken
        // from that pair's p1.
        result.put("viewDimColumn", itemMap.get(lastCheckItem));
        // true gives the DIRECTCHILD number, false or unchecked gives ALLDETAIL.
        result.put("viewWay", isDirect? ViewDataWayEnum.DIRECTCHILD.getNumber() : ViewDataWayEnum.ALLDETAIL.getNumber());
        getView().returnDataToParent(SerializationUtils.toJsonString(result));
        getView().close();
    }

    /**
     * 初始化列维度
     */
    private void initDimList() {
        String dimStr = (String) getView().getFormShowParameter().getCustomParam("ROWDIMINFO");
        // Each pair carries the column id in p1 and the display name in p2.
        List<Pair<String, String>> dimInfo = SerializationUtils.fromJsonStringToList(dimStr, Pair.class);
        String defaultDimColumn = (String) getView().getFormShowParameter().getCustomParam("DEFAULTDIMCOLUMN");
        int seq = 1, dimCount = dimInfo.size();
        Map<String, String> dimItemMap = new HashMap<>(dimCount);
        for (Pair<String, String> dim : dimInfo) {
            // The third pair gets key "dim3", so a checkbox control with that key must exist on
            // the form.
            String itemKey = dimItemPreKey + seq;
            dimItemMap.put(itemKey, dim.p1);
            FieldEdit fieldEdit = (FieldEdit) getControl(itemKey);
            fieldEdit.setCaption((new LocaleString(dim.p2)));
            // Captions longer than four characters are cut, e.g. "ABCDEF" shows as "ABCD...".
            if (StringUtils.isNotEmpty(dim.p2) && dim.p2.length() > 4) {
                fieldEdit.setCaption((new LocaleString(dim.p2.substring(0, 4) + "...")));
            }
            if (dim.p1.equals(defaultDimColumn)) {
                this.getModel().setValue(itemKey, Boolean.TRUE);
                getOrCacheLastCheckItem(itemKey);
            }
            seq++;
        }
        // Only the checkboxes actually used are made visible.
        this.getView().setVisible(true, dimItemMap.keySet().toArray(new String[dimCount]));
        // 需要缓存KEY到COL_DIM的映射，在设置框点击确定按钮时用于返回关联的列维ID
        getOrCacheItemMap(dimItemMap);
    }

    /**
     * A null argument reads the map from the page cache, giving an empty map if nothing is cached.
     * A non-null argument writes that map to the cache and returns it.
     */
    private Map<String, String> getOrCacheItemMap(Map<String, String> dimItemMap) {
        if (dimItemMap == null) {
            String cacheStr = getPageCache().get("dimItemMap");
            if (StringUtils.isNotEmpty(cacheStr)) {
                dimItemMap = SerializationUtils.fromJsonString(cacheStr, Map.class);
            } else {
                dimItemMap = new HashMap<>(16);
            }
        } else {
            getPageCache().put("dimItemMap", SerializationUtils.toJsonString(dimItemMap));
        }
        return dimItemMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Skips changes made by the handlers below while they hold the suppress flag.
        if (!needDealPropChange()) {
            return;
        }
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();
        if (propName.startsWith(dimItemPreKey)) {
            dealDimItemChange(propName, (Boolean) newVal);
        } else if (directChildItem.equals(propName)) {
            // 当选择直接下级，则detail项取反
            dealWayItemChange(propName, false, (Boolean) newVal);
        } else if (alldetailItem.equals(propName)) {
            // 当选择明细，则直接下级项取反
            dealWayItemChange(propName, true, (Boolean) newVal);
        }
    }

    /**
     * A null argument reads the cached key, which may be null before any check. A non-null
     * argument stores that key and returns it.
     */
    private String getOrCacheLastCheckItem(String itemKey) {
        if (itemKey == null) {
            itemKey = getPageCache().get("LastCheckItem");
        } else {
            getPageCache().put("LastCheckItem", itemKey);
        }
        return itemKey;
    }

    /**
     * With dim1 checked, checking dim2 caches dim2 and sets dim1 to false. Unchecking dim2 leaves
     * the cache at dim2 and sets dim2 back to true, so one dimension always stays checked once any
     * has been.
     */
    private void dealDimItemChange(String key, boolean newVal) {
        String lastCheckItem = getOrCacheLastCheckItem(null);
        if(newVal) {
            getOrCacheLastCheckItem(key);
        }
        // 取消上一次选中的复选
        // 注意：用户改变单选框勾选时 修改单选框导致会触发propertyChanged事件的触发，而在propertyChanged修改其他单选按钮，也会同样触发propertyChanged事件，会造成重复处理
        // 需要增加处理标记，非用户操作的单选框属性变更不做响应
        setNeedDealPropChange(false);
        if (lastCheckItem != null) {
            getModel().setValue(lastCheckItem, !newVal);
        }
        setNeedDealPropChange(true);
    }

    /**
     * Checking directchild sets alldetail to false, and the reverse works the same way. Unchecking
     * either one sets that same field back to true, so exactly one of the two stays checked.
     */
    private void dealWayItemChange(String key, boolean isAllDetail, boolean newVal){
        String lastKey;
        if (newVal) {
            if (isAllDetail) {
                lastKey = directChildItem;
            } else {
                lastKey = alldetailItem;
            }
        } else {
            lastKey = key;
        }
        setNeedDealPropChange(false);
        getModel().setValue(lastKey, !newVal);
        setNeedDealPropChange(true);
    }

    /**
     * The flag's presence in the page cache means "suppress", and removing it turns handling back
     * on.
     */
    private void setNeedDealPropChange(boolean needDeal) {
        if (needDeal) {
            getPageCache().remove("NeedDealPropChange");
        } else {
            getPageCache().put("NeedDealPropChange", "true");
        }
    }

    private boolean needDealPropChange() {
        String needDealPropChange = getPageCache().get("NeedDealPropChange");
        return StringUtils.isEmpty(needDealPropChange);
    }

}
