/*
 * Shows a grid of the registered fields for the bill that has focus in the parent page, preselects
 * the rows that match the field's current value, and hands the chosen rows back to the parent when
 * OK is pressed. The bill id and name come from the parent's page cache, and the "clickkey" show
 * parameter decides which field type is listed. afterCreateNewData fills the grid in list order,
 * and afterBindData rebuilds the same list so that list indexes line up with grid rows. On OK,
 * write-off keys return the selection in the result map; every other key writes it into the
 * ControlProcessInfo held in the parent's cache.
 */
package kd.epm.eb.formplugin.fieldselect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.StringUtils;
import kd.epm.eb.business.controlprocess.ControlProcessParasUtil;
import kd.epm.eb.business.controlprocess.ParaInfo;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.formplugin.control.controlprocess.replace.ControlProcessInfo;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;

/**
 * 控制处理字段选择页面
 *
 */
public class FileldSelectPlugin extends AbstractFormPlugin {


    private static final String DATAKEY = "values";

    // 控制获取的实体数据
    private static final String ENTRYKEY = "entryentity";

    // 是否只能选择一个
    private static final String OnlyOne = "onlyOne";

    /**
     * Full-width comma in the preselected value is turned into SPLIT_EN before splitting, so "a，b"
     * and "a,b" give the same tokens.
     */
    private static final String SPLIT_CN = "，";

    private static final String SPLIT_EN = ",";

    /**
     * Loaded lazily from the parent cache by getInfo, changed in click, then written back by
     * cacheInfo.
     */
    private ControlProcessInfo info;

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[] { "button_close", "button_ok" });// 表单面板的事件处理
    }

    /**
     * 根据单据获取数据的key
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent page must have cached "entryfocusid"; Long.valueOf fails if that value is
        // missing or not numeric.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);

        Long entryfocusid = Long.valueOf(pageCache.get("entryfocusid"));
        String entryfocusname = pageCache.get("entryfocusname");
        String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");
        BillFieldTypeEmum billfieldtype = this.getType(clickkey);

        List<ParaInfo> bizregs = this.getOneRegBills(entryfocusid, entryfocusname, billfieldtype);

        // null comes back when the cache has no entry for the bill or none for this field type; an
        // empty list shows no tip and just leaves the grid empty.
        if (bizregs == null ) {
            this.getView().showTipNotification(ResManager.loadResFormat("当前无可选数据，请先进行%1单据的控制字段注册。", "FileldSelectPlugin_0", "epm-eb-formplugin",entryfocusname));
        }

        // Old rows are cleared first so the grid holds only the current list and is not appended
        // to.
        this.getModel().deleteEntryData(ENTRYKEY);
        if (bizregs != null && !bizregs.isEmpty()) {
            // Rows are created in one batch and then filled by index, so grid row i is bizregs[i],
            // which afterBindData depends on.
            this.getModel().batchCreateNewEntryRow(ENTRYKEY, bizregs.size());
            for(int i=0;i<bizregs.size();i++){
                ParaInfo paraInfo=bizregs.get(i);
                DynamicObject rowobj = this.getModel().getEntryEntity(ENTRYKEY).get(i);
                rowobj.set("name", paraInfo.getName());
                rowobj.set("number", paraInfo.getNumber());
                rowobj.set("fieldtype", paraInfo.getType());
                rowobj.set("id", paraInfo.getFid());

            }
        }
        this.getView().updateView(ENTRYKEY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYKEY);
        String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        Long entryfocusid = Long.valueOf(pageCache.get("entryfocusid"));
        String entryfocusname = pageCache.get("entryfocusname");
        BillFieldTypeEmum billfieldtype = this.getType(clickkey);

        // Rebuilt from the same cache and key, so index i here points to the same grid row created
        // in afterCreateNewData.
        List<ParaInfo> bizregs = this.getOneRegBills(entryfocusid, entryfocusname, billfieldtype);
        if(bizregs != null && bizregs.size() > 0){
            // A "<clickkey>!number" parameter is matched against numbers; without it, the plain
            // clickkey parameter is matched against names.
            Object clickObject = this.getView().getFormShowParameter().getCustomParam(clickkey+"!number");
            boolean isNumber = true;
            if (clickObject == null) {
                clickObject = this.getView().getFormShowParameter().getCustomParam(clickkey);
                isNumber = false;
            }
            if (clickObject != null) {
                String clickObjectStr = clickObject.toString();
                String replace = clickObjectStr.replace(SPLIT_CN, SPLIT_EN);
                if (!StringUtils.isEmpty(replace)) {
                    // Example: "A， B" becomes "A, B" and splits into ["A", " B"]; each token is
                    // trimmed when compared, so both can match.
                    String[] split = replace.trim().split(SPLIT_EN);
                    int[] ints = new int[split.length];
                    // -1 marks tokens with no matching row, and those are filtered out before rows
                    // are selected.
                    Arrays.fill(ints, -1);
                    // Every token is checked against every row; if two rows share a name or
                    // number, the later row index is the one kept for that token.
                    for (int i=0;i<bizregs.size();i++) {
                        ParaInfo paraInfo = bizregs.get(i);
                        for (int k=0; k<split.length; k++) {
                            String name = paraInfo.getName();
                            if (isNumber) {
                                name = paraInfo.getNumber();
                            }
                            if(split[k].trim().equals(name)){
                                ints[k] = i;

                            }
                        }
                    }
                    entryGrid.selectRows(Arrays.stream(ints).filter(x -> x >= 0).toArray(), 0);
                }
            }
        }

    }

    /**
     * 获取对应的注册参数
     * @param billid
     * @param entryfocusname 聚焦的实体名称
     * @param billfield
     * @return
     */
    private List<ParaInfo> getOneRegBills(Long billid, String entryfocusname, BillFieldTypeEmum billfield) {
        // Uses this form's own page cache and maps bill id, then field type number, to the
        // registered parameter list.
        Map<Long, Map<String, List<ParaInfo>>> regbills = ControlProcessParasUtil.getRegBillsFromCache(this.getPageCache());
        if (regbills.size()==0 || regbills.get(billid)==null) {
            return null;
        }

        return regbills.get(billid).get(billfield.getNumber());
    }

    /**
     * The four write-off keys all map to WRITEOFFFIELD; any other key, including unknown ones,
     * falls back to CONTROLVALUE.
     */
    private BillFieldTypeEmum getType(String key) {
        switch (key) {
            case "takeoperation":
                return BillFieldTypeEmum.TAKEOPERATION;
            case "runoperation":
                return BillFieldTypeEmum.RUNOPERATION;
            case "returnoperation":
                return BillFieldTypeEmum.RETURNOPERATION;
            case "clearoperation":
                return BillFieldTypeEmum.CLEAROPERATION;
            case "writeoffsourcebill":
            case "writeoffentry":
            case "writeoffvalue":
            case "writeoffsourcebillentry":
                return BillFieldTypeEmum.WRITEOFFFIELD;
            default:
                return BillFieldTypeEmum.CONTROLVALUE;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("button_ok".equals(key)) {
            EntryGrid entry = (EntryGrid) this.getControl(ENTRYKEY);
            int[] rows = entry.getSelectRows();
            // Only the string "true" enforces single selection; throwing stops the method before
            // anything is returned, while zero selected rows passes and yields an empty list.
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam(OnlyOne)) && rows.length > 1) {
                throw new KDBizException(ResManager.loadKDString("当前只能选择一行数据。","FileldSelectPlugin_1", "epm-eb-formplugin", new Object[0]));
            }

            int index = getClickRow();
            String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");
            List<SimpleObject> valueList = new ArrayList<>(16);

            String number;
            String name;
            String fid;
            DynamicObjectCollection rowobjs = this.getModel().getEntryEntity(ENTRYKEY);
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                name = rowobjs.get(row).getString("name");
                number = rowobjs.get(row).getString("number");
                fid =rowobjs.get(row).getString("id");
                // The grid's id column must hold a numeric string, or Long.parseLong throws.
                SimpleObject simpleObject = new SimpleObject(Long.parseLong(fid), name, number);
                valueList.add(simpleObject);
            }
            Map<String, Object> returnvalue = new HashMap<>(16);
            returnvalue.put("clickkey", clickkey);
            returnvalue.put("clickrow", index);
            // Write-off selections go back only in the result map; the other keys are stored in
            // the shared process info at the clicked row.
            if(!Arrays.asList("writeoffsourcebill", "writeoffentry", "writeoffvalue", "writeoffsourcebillentry").contains(clickkey)) {
                info = getInfo();
                info.updateRowInfo(index,clickkey,valueList);
                // Writing the info back to the parent cache is what makes the update visible to
                // the parent; otherwise it would stay in this plugin's copy.
                cacheInfo();
            } else {
                returnvalue.put("value", valueList);
            }
            this.getView().returnDataToParent(returnvalue);
            this.getView().getParentView().setReturnData(returnvalue);
            this.getView().close();
        }

    }

    /**
     * Deserializes the Base64 "controlprocessinfo" entry from the parent cache on first use and
     * reuses that object afterwards.
     */
    public ControlProcessInfo getInfo() {
        if (info == null) {
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            String serializedInfo = pageCache.get("controlprocessinfo");
            info = (ControlProcessInfo) SerializationUtils.deSerializeFromBase64(serializedInfo);
        }
        return info;
    }

    public void cacheInfo() {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put("controlprocessinfo", SerializationUtils.serializeToBase64(info));
    }

    /**
     * The "clickrow" parameter is cast to Integer and unboxed, so it must be present and be an
     * Integer.
     */
    public int getClickRow() {
        return (Integer) this.getView().getFormShowParameter().getCustomParam("clickrow");
    }

}
