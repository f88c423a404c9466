/*
 * Dialog for choosing orgs for a bill. The entityMap custom param, org number to caption, is
 * spread over checkboxes named checkbox1, checkbox2 and onward in map iteration order. The
 * org-to-checkbox mapping is kept as JSON in the page cache so the confirm click can find each
 * org's checkbox. Confirm returns the bill id, the checked org numbers and their approve plan
 * numbers to the parent, then closes the dialog.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ApproveBillOrgSelPlugin extends AbstractFormPlugin {
    /**
     * Checkbox keys are this prefix plus a 1-based counter.
     */
    private static final String CHECKBOX = "checkbox";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, String> entityMap = getEntityMap();
        int seq = 0;
        Map<String, String> itemMap = new HashMap<>(entityMap.size());
        for (Map.Entry<String, String> entry : entityMap.entrySet()) {
            // seq is pre-incremented, so the first org gets checkbox1 and the second checkbox2;
            // the form needs a checkboxN control for each org.
            itemMap.put(entry.getKey(), CHECKBOX + ++seq);
            FieldEdit control = this.getControl(CHECKBOX + seq);
            control.setCaption(new LocaleString(entry.getValue()));
        }
        // Only the checkboxes assigned to orgs are made visible.
        this.getView().setVisible(true, itemMap.values().toArray(new String[itemMap.size()]));
        // Cached so that itemClick, which runs in a later call, can map org numbers back to
        // checkbox keys.
        getOrCacheItemMap(itemMap);
    }

    /**
     * Stores the given org-to-checkbox map in the page cache, or reads it back when null is passed.
     */
    private Map<String, String> getOrCacheItemMap(Map<String, String> dimItemMap) {
        if (dimItemMap == null) {
            String cacheStr = this.getPageCache().get("dimItemMap");
            if (StringUtils.isNotEmpty(cacheStr)) {
                // Read back from JSON such as {"A":"checkbox1"}; an empty cache gives an empty
                // map.
                dimItemMap = SerializationUtils.fromJsonString(cacheStr, Map.class);
            } else {
                dimItemMap = new HashMap<>(16);
            }
        } else {
            this.getPageCache().put("dimItemMap", SerializationUtils.toJsonString(dimItemMap));
        }
        return dimItemMap;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "confirm":
                Map<String, Object> map = new HashMap<>(16);
                Set<String> selectOrgNumber = getSelectOrgNumber();
                // Data is returned only when at least one org is checked; the dialog closes in
                // both cases.
                if (selectOrgNumber != null) {
                    // billId is passed through unchanged from this dialog's custom params.
                    map.put("billId", this.getView().getFormShowParameter().getCustomParam("billId"));
                    map.put("selectedOrgNumber", selectOrgNumber);
                    map.put("approvePlanNumbers", getApprovePlanNumbers(selectOrgNumber));
                    this.getView().returnDataToParent(map);
                }
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the numbers of the checked orgs, or null when none is checked.
     */
    private Set<String> getSelectOrgNumber() {
        Map<String, String> entityMap = this.getEntityMap();
        Set<String> selOrgs = new HashSet<>(16);
        Map<String, String> itemMap = this.getOrCacheItemMap(null);
        for (String number : entityMap.keySet()) {
            // Each org's checkbox value is read as a Boolean through the cached org-to-checkbox
            // map.
            if ((Boolean) this.getModel().getValue(itemMap.get(number))) {
                selOrgs.add(number);
            }
        }
        if (selOrgs.size() < 1) {
            return null;
        }
        return selOrgs;
    }

    private Map<String, String> getEntityMap() {
        // The entityMap param is JSON mapping org number to the text used as the checkbox caption.
        String entityMap = (String) this.getView().getFormShowParameter().getCustomParam("entityMap");
        return ObjectSerialUtil.parseObject(entityMap,
                new TypeReference<Map<String, String>>() {
                }, new Feature[0]
        );
    }

    /**
     * Collects the approve plan numbers of the selected orgs.
     */
    private Set<String> getApprovePlanNumbers(Set<String> selectOrgNumber) {
        String approvePlanNumbers = (String) this.getView().getFormShowParameter().getCustomParam("entityApprovePlanMap");
        Set<String> planNumbers = new HashSet<>(16);
        // Without the entityApprovePlanMap param, an empty set is returned.
        if (approvePlanNumbers != null) {
            Map<String, Set<String>> entityApprovePlanMap = ObjectSerialUtil.parseObject(approvePlanNumbers,
                    new TypeReference<Map<String, Set<String>>>() {
                    }, new Feature[0]
            );
            for (String number : selectOrgNumber) {
                // Plans of all selected orgs are merged into one set, so a plan shared by two orgs
                // appears once.
                planNumbers.addAll(entityApprovePlanMap.get(number));
            }
        }

        return planNumbers;
    }
}
